/*
 * Lazily loads the main chat screen from FXML, keeps its root, and switches the stage that owns a
 * given pane to it. The FXML is resolved against ProcurementApplication's class. Showing the view
 * makes the stage resizable, centers it and consumes window close requests.
 */
package com.jaltarex.agent.views;

import com.jaltarex.agent.app.ProcurementApplication;

import java.io.IOException;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class MainChatView {

    private static final MainChatView INSTANCE = new MainChatView();

    private Parent mainChatView;

    private MainChatView() {}

    public static MainChatView getInstance() {
        return INSTANCE;
    }

    public Parent getMainChatView() {
        if (mainChatView == null) {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(ProcurementApplication.class
                        .getResource("/com/jaltarex/agent/views/main-chat-view.fxml"));
                // If loading throws, the field stays null, so the next call tries the load again.
                mainChatView = fxmlLoader.load();
            } catch (IOException e) {
                throw new RuntimeException("Error loading main-chat-view.fxml", e);
            }
        }
        return mainChatView;
    }

    public void showMainChatView(Parent mainChatView, Pane pane) {
        // A root can belong to only one scene, so a scene attached earlier is reused.
        Scene scene = mainChatView.getScene();
        if (scene == null) {
            scene = new Scene(mainChatView);
        }

        // The target stage is found through the pane's scene, so the pane must already be in a
        // scene shown in a Stage.
        Stage stage = (Stage) pane.getScene().getWindow();
        stage.setTitle("AI Procurement Agent");
        ObservableList<Image> icons = stage.getIcons();
        if (icons.isEmpty()) {
            icons.add(new Image(Objects.requireNonNull(getClass()
                    .getResource("/com/jaltarex/agent/images/procurement_icon.png")).toExternalForm()));
        }
        // Consuming every close request means the window's close button never closes this stage.
        stage.setOnCloseRequest(Event::consume);
        stage.setScene(scene);
        stage.setResizable(true);
        stage.centerOnScreen();
        stage.show();
    }
}
