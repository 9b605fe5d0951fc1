/*
 * Singleton that builds the assistant-style "thinking" row of a chat. The row is a resized avatar
 * beside a blue spinner; it is appended to the chat pane and also returned to the caller.
 */
package com.jaltarex.agent.helper;

import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ThinkingIndicatorHelper {

    private static final ThinkingIndicatorHelper INSTANCE = new ThinkingIndicatorHelper();
    /**
     * Created once and shared by every row. A JavaFX node has only one parent, so adding the
     * spinner to a new row moves it out of the previous one.
     */
    private ProgressIndicator thinkingIndicator;

    private ThinkingIndicatorHelper() {
    }

    public static ThinkingIndicatorHelper getInstance() {
        return INSTANCE;
    }

    public HBox createThinkingRow(ImageView avatar, Pane chatContainer) {

        if (thinkingIndicator == null) {
            thinkingIndicator = new ProgressIndicator();
            thinkingIndicator.setPrefSize(30, 30);
            thinkingIndicator.setStyle("-fx-progress-color: #3498db;");
        }

        HBox messageRow = new HBox(10);
        messageRow.getStyleClass().add("ASSISTANT");
        messageRow.setAlignment(Pos.CENTER_LEFT);

        // The caller's ImageView is resized in place, so it keeps the 40x40 fit afterwards.
        avatar.setFitWidth(40);
        avatar.setFitHeight(40);

        messageRow.getChildren().addAll(avatar, thinkingIndicator);
        chatContainer.getChildren().add(messageRow);

        return messageRow;
    }

}
