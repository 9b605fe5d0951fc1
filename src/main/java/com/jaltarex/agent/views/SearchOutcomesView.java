/*
 * Lazily loads the search outcomes screen from FXML, keeping both the root and the controller that
 * FXMLLoader created for it. It then switches a stage to that screen while keeping the stage's
 * current size. getSearchOutcomesController returns null until getSearchOutcomesView has loaded
 * the view.
 */
package com.jaltarex.agent.views;

import com.jaltarex.agent.controller.SearchOutcomesController;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

public class SearchOutcomesView {

    // direct instance
    private static final SearchOutcomesView INSTANCE = new SearchOutcomesView();

    private Parent searchOutcomesView;

    private SearchOutcomesController searchOutcomesController;

    private SearchOutcomesView() {}

    public static SearchOutcomesView getInstance() {
        return INSTANCE;
    }

    public SearchOutcomesController getSearchOutcomesController() {
        return searchOutcomesController;
    }

    public Parent getSearchOutcomesView() {
        if (searchOutcomesView == null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass()
                        .getResource("/com/jaltarex/agent/views/search-outcome-view.fxml"));
                searchOutcomesView = loader.load();
                // Taken from the same loader, so it matches the cached root; it is set only after
                // a successful load.
                searchOutcomesController = loader.getController();
            } catch (Exception e) {
                throw new RuntimeException("Failed to load search outcomes view", e);
            }
        }
        return searchOutcomesView;
    }

    public void showSearchOutcomesView(Parent searchOutcomesView, Window window) {
        Stage stage = (Stage) window;

        // Save current dimensions before switching scenes
        double currentWidth = stage.getWidth();
        double currentHeight = stage.getHeight();

        // Reuses the scene the root already belongs to, since a root cannot join a second scene.
        Scene scene = searchOutcomesView.getScene();
        if (scene == null) {
            scene = new Scene(searchOutcomesView);
        }
        stage.setTitle("Procurement Agent AI - Search Outcomes");

        // Preserve the window dimensions when switching views
        // Only set dimensions if they were previously valid
        if (currentWidth > 0 && currentHeight > 0) {
            stage.setWidth(currentWidth);
            stage.setHeight(currentHeight);
        }

        stage.setScene(scene);
        stage.setResizable(true);
        stage.centerOnScreen();
        stage.show();
    }

}
