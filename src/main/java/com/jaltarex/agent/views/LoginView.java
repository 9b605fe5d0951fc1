/*
 * Loads the login screen from FXML once, keeps its root, and shows it in a given window as a
 * fixed-size stage titled for login. getLoginView does the lazy load, and showLoginView reuses the
 * root's existing scene when it has one.
 */
package com.jaltarex.agent.views;

import java.io.IOException;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

public class LoginView {

    // direct instance
    private static final LoginView INSTANCE = new LoginView();

    private Parent loginView;

    private LoginView() {}

    public static LoginView getInstance() {
        return INSTANCE;
    }

    /**
     * A load failure is rethrown unchecked and leaves the cache null, so a later call tries the
     * load again.
     */
    public Parent getLoginView() {
        if (loginView == null) {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(
                        getClass().getResource("/com/jaltarex/agent/views/login-view.fxml")
                );
                loginView = fxmlLoader.load();
            } catch (IOException e){
                throw new RuntimeException("Error loading login-view.fxml", e);
            }
        }
        return loginView;
    }

    public void showLoginView(Parent loginView, Window window) {
        // A root node can belong to only one scene, so a root that was shown before keeps its
        // scene and is reused rather than wrapped in a new Scene.
        Scene scene = loginView.getScene();
        if (scene == null) {
            scene = new Scene(loginView);
        }

        // The window must be a Stage or the cast fails. The icon is added only when the stage has
        // none, so repeated view switches do not stack duplicate icons.
        Stage stage = (Stage) window;
        ObservableList<Image> icons = stage.getIcons();
        if (icons.isEmpty()) {
            icons.add(new Image(Objects.requireNonNull(getClass()
                    .getResource("/com/jaltarex/agent/images/procurement_icon.png")).toExternalForm()));
        }
        stage.setTitle("Procurement Agent - Login");
        stage.setScene(scene);
        stage.setResizable(false);
        stage.show();
    }

}
