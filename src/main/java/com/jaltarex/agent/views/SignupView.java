/*
 * Loads the sign-up screen from FXML once, keeps its root, and shows it in a given window as a
 * fixed-size, centered stage, adding the application icon when the stage has none.
 */
package com.jaltarex.agent.views;

import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

public class SignupView {

    // direct instance
    private static final SignupView INSTANCE = new SignupView();

    private Parent signupView;

    private SignupView() {}

    public static SignupView getInstance() {
        return INSTANCE;
    }

    public Parent getSignupView() {
        if (signupView == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass()
                        .getResource("/com/jaltarex/agent/views/signup-view.fxml"));
                signupView = loader.load();
            } catch (Exception e) {
                throw new RuntimeException("Error loading signup-view.fxml", e);
            }
        }
        return signupView;
    }

    public void showSignupView(Parent signupView, Window window) {
        // A root can belong to only one scene, so a scene attached earlier is reused rather than
        // replaced.
        Scene scene = signupView.getScene();
        if (scene == null) {
            scene = new Scene(signupView);
        }

        // The window must be a Stage or the cast fails; the icon is added only to an empty icon
        // list to avoid duplicates.
        Stage stage = (Stage) window;
        stage.setTitle("Procurement Agent - Sign Up");
        ObservableList<Image> icons = stage.getIcons();
        if (icons.isEmpty()) {
            icons.add(new Image(Objects.requireNonNull(getClass()
                    .getResource("/com/jaltarex/agent/images/procurement_icon.png")).toExternalForm()));
        }
        stage.setScene(scene);
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.show();
    }

}
