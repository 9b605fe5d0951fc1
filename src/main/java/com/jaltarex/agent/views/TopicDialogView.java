/*
 * Prompts for a new topic in a modal, undecorated dialog and returns the entered text, or null
 * when the dialog is cancelled or closed without Next. A TextFormatter filter caps the field at 50
 * characters. display blocks in showAndWait until a button closes the stage, then returns the
 * value the Next handler captured.
 */
package com.jaltarex.agent.views;

import java.util.Objects;
import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TopicDialogView {

    private static final TopicDialogView INSTANCE = new TopicDialogView();

    private TopicDialogView() {}

    public static TopicDialogView getInstance() {
        return INSTANCE;
    }

    /**
     * Builds and shows a new Stage on each call, so it must run on the FX application thread.
     * Pressing Next with an empty field returns an empty string, not null.
     */
    public String display() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Label label = new Label("Enter New Topic");
        label.getStyleClass().add("header-label");

        Label descLabel = new Label("Enter a topic or describe what you want to discuss with the AI. Try to be clear for the best results.\n");
        descLabel.getStyleClass().add("description-label");
        descLabel.setWrapText(true);
        descLabel.setPrefWidth(350);

        TextField topicInput = new TextField();
        topicInput.setPromptText("e.g., Office supplies for headquarters in Berlin");
        topicInput.setPrefWidth(300);

        Button nextButton = new Button("Next");
        nextButton.getStyleClass().add("next-button");

        Button cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("cancel-button");

        // Reject edits that would make the topic longer than 50 characters
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // getControlNewText is the whole text after the edit, so a paste is judged as a unit:
            // with 48 characters present, a 2-character paste gives 50 and is kept, while a
            // 3-character paste gives 51 and is dropped entirely rather than truncated.
            String newText = change.getControlNewText();
            if (newText.length() <= 50) {
                return change;
            }
            // Returning null rejects the change, leaving the field's text as it was.
            return null;
        };
        topicInput.setTextFormatter(new TextFormatter<>(filter));

        // A one-element array lets the Next lambda store the result, because lambdas can only
        // capture effectively final locals; it stays null unless Next is pressed.
        String[] result = {null};

        nextButton.setOnAction(e -> {
            result[0] = topicInput.getText();
            stage.close();
        });

        cancelButton.setOnAction(e -> stage.close());

        HBox buttons = new HBox(10, cancelButton, nextButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(15, label, descLabel, topicInput, buttons);
        layout.setPadding(new Insets(20));
        layout.setPrefHeight(Region.USE_COMPUTED_SIZE);
        layout.getStyleClass().add("popup-container");

        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);
        String cssPath = Objects.requireNonNull(
                getClass().getResource("/com/jaltarex/agent/views/css/topic-dialog-style.css")
        ).toExternalForm();
        scene.getStylesheets().add(cssPath);

        stage.setScene(scene);
        stage.centerOnScreen();
        layout.setCursor(Cursor.HAND);
        layout.requestFocus();
        // showAndWait returns only after the stage closes, so result[0] is read after any Next
        // handler has already run.
        stage.showAndWait();

        return result[0];
    }

}
