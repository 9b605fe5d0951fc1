/*
 * Static navigation helpers that switch the visible screen. One opens the search-outcomes view,
 * owned by the window of a given pane, and hands it the stored supplier results. The other reloads
 * chat history through a background service and shows the main chat view only after that load
 * succeeds.
 */
package com.jaltarex.agent.helper;

import com.jaltarex.agent.controller.SearchOutcomesController;
import com.jaltarex.agent.service.ChatHistoryService;
import com.jaltarex.agent.views.MainChatView;
import com.jaltarex.agent.views.SearchOutcomesView;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.storage.DataStorage;
import com.jaltarex.records.SupplierInfo;

import java.time.OffsetDateTime;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableMap;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class SwitchHelper {

    /**
     * The pane must already be in a scene, because its window becomes the owner of the new view.
     * Any failure, including a null scene, is rethrown as an unchecked exception.
     */
    public static void switchToSearchOutcome(Pane chatContainer) {
        try {
            SearchOutcomesView searchOutcomesView = SearchOutcomesView.getInstance();
            Parent view = searchOutcomesView.getSearchOutcomesView();
            searchOutcomesView.showSearchOutcomesView(view, chatContainer.getScene().getWindow());

            SearchOutcomesController controller = searchOutcomesView.getSearchOutcomesController();
            ObservableMap<OffsetDateTime, List<SupplierInfo>> supplierInfos = DataStorage.getMapSupplierInfos();
            // Deferred with runLater so the controller processes the results after the view has
            // been shown and the current UI event has finished.
            Platform.runLater(() -> controller.handleSearchOutcomes(supplierInfos));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void switchToMainChat(Pane pane) {
        ChatHistoryService chatHistoryService = ChatHistoryService.getInstance();
        chatHistoryService.setUserValidate(UserContextHolder.getInstance().getUserValidate());
        // Each call replaces the success handler, so only the most recent pane receives the view.
        // If the load fails, nothing is shown.
        chatHistoryService.setOnSucceeded(event -> {
            MainChatView mainChatView = MainChatView.getInstance();
            Parent view = mainChatView.getMainChatView();
            mainChatView.showMainChatView(view, pane);
        });
        // restart cancels any load still running and starts a fresh one, so repeated calls do not
        // run overlapping loads.
        chatHistoryService.restart();
    }
}
