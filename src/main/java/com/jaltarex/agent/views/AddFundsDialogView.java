/*
 * Shows a modal, transparent Add Funds dialog whose Submit button starts the shared funding
 * request service in the background and then closes the dialog. A glow indicator obtained for the
 * parent pane stays visible while the request runs. The success and failure handlers hide the
 * indicator and open a second modal notification with the outcome. Both dialogs load the same
 * classpath stylesheet, and display blocks until the Add Funds stage closes.
 */
package com.jaltarex.agent.views;

import com.jaltarex.agent.helper.LoadGlowIndicatorHelper;
import com.jaltarex.agent.service.UserFundingRequestService;

import java.net.http.HttpClient;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddFundsDialogView {

    private static final AddFundsDialogView INSTANCE = new AddFundsDialogView();

    private static final String DESCRIPTION_TEXT =
            "Test Mode: Real payment processing is currently disabled.\n" +
                    "Click 'Submit' to send a request to keep using the application.\n\n" +
                    "Note: No actual charges will be processed.\n";

    /**
     * Shown when the service returns true; FAILED_SUBMIT_FUNDING is shown both for a false value
     * and for a failed task.
     */
    public static final String SUCCEEDED_SUBMIT_FUNDING = "Succeeded to submit funding request.\nYou application will be considered within 12 hours.\n";
    public static final String FAILED_SUBMIT_FUNDING = "Failed to submit funding request";

    /**
     * Shared singleton service; each Submit click registers new success and failure handlers on
     * it, replacing those from earlier clicks.
     */
    private final UserFundingRequestService userFundingRequestService = UserFundingRequestService.getInstance();

    private AddFundsDialogView() {}

    public static AddFundsDialogView getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new dialog on each call and blocks the caller in showAndWait until Submit or Cancel
     * closes it; parent is used only to place the loading indicator.
     */
    public void display(Pane parent) {
        Stage stage = new Stage();
        // APPLICATION_MODAL blocks input to all other windows while the dialog is open.
        // TRANSPARENT removes the native decorations, so the CSS-styled layout on a transparent
        // fill forms the visible frame.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        // Header
        Label label = new Label("Add Funds");
        label.getStyleClass().add("header-label");

        // Test Mode Notice
        Label descLabel = new Label(DESCRIPTION_TEXT);
        descLabel.getStyleClass().add("description-label");
        descLabel.setWrapText(true);
        descLabel.setPrefWidth(450);

        // Buttons
        Button submitButton = new Button("Submit");
        submitButton.getStyleClass().add("next-button");
        submitButton.setMinWidth(100);

        Button cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().add("cancel-button");
        cancelButton.setMinWidth(100);

        HBox buttons = new HBox(10, cancelButton, submitButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        submitButton.setOnAction(event -> {
            // The indicator is placed on the parent pane, so it stays visible after this dialog
            // closes a few lines below.
            Arc glowIndicator = LoadGlowIndicatorHelper.getInstance().loadGlowIndicator(parent);
            // A new client on each click replaces whatever client the service kept from an earlier
            // run.
            userFundingRequestService.setHttpClient(HttpClient.newHttpClient());

            // Runs on the FX thread when the task completes. A false value means a non-200
            // response or a caught exception, because the task reports those as false rather than
            // failing.
            userFundingRequestService.setOnSucceeded(workerStateEvent -> {
                if (Boolean.TRUE.equals(userFundingRequestService.getValue())) {
                    glowIndicator.setVisible(false); // Hide the loading indicator
                    showNotificationDialog("Success", SUCCEEDED_SUBMIT_FUNDING);
                } else {
                    glowIndicator.setVisible(false); // Hide the loading indicator
                    showNotificationDialog("Error", FAILED_SUBMIT_FUNDING);
                }
            });

            // Reached only when the task's call method throws, such as from the user-context calls
            // outside its try block, so the failure text is reused here.
            userFundingRequestService.setOnFailed(workerStateEvent -> {
                glowIndicator.setVisible(false); // Hide the loading spinner
                showNotificationDialog("Info", FAILED_SUBMIT_FUNDING);});

            // restart cancels any run still in progress and starts a fresh task, so a second click
            // does not hit the IllegalStateException that start throws when the service is not
            // ready.
            userFundingRequestService.restart();
            // Closing here ends showAndWait in display while the request keeps running; the
            // notification opens later from one of the handlers.
            stage.close();
        });
        cancelButton.setOnAction(e -> stage.close());

        // Layout
        VBox layout = new VBox(15, label, descLabel, buttons);
        layout.setPadding(new Insets(20));
        layout.setPrefHeight(Region.USE_COMPUTED_SIZE);
        layout.getStyleClass().add("funds-label");

        // Scene + styling
        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);
        // Fails with NullPointerException if the stylesheet is missing from the classpath.
        String cssPath = Objects.requireNonNull(
                getClass().getResource("/com/jaltarex/agent/views/css/topic-dialog-style.css")
        ).toExternalForm();
        scene.getStylesheets().add(cssPath);

        stage.setScene(scene);
        stage.centerOnScreen();
        layout.requestFocus();
        stage.showAndWait();
    }

    /**
     * Opens a separate modal, undecorated notification with one OK button and blocks the calling
     * handler until it is closed; each call builds new nodes.
     */
    private void showNotificationDialog(String title, String message) {
        Stage dialogStage = new Stage();
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initStyle(StageStyle.TRANSPARENT);

        // Dialog content
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("header-label");

        Label messageLabel = new Label(message);
        messageLabel.getStyleClass().add("description-label");
        messageLabel.setWrapText(true);
        messageLabel.setPrefWidth(320);

        Button okButton = new Button("OK");
        okButton.getStyleClass().add("next-button");
        okButton.setOnAction(e -> dialogStage.close());

        // Layout
        HBox buttonBox = new HBox(okButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(15, titleLabel, messageLabel, buttonBox);
        layout.setPadding(new Insets(20));
        layout.getStyleClass().add("popup-container");

        // Scene + styling
        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);

        String cssPath = Objects.requireNonNull(
                getClass().getResource("/com/jaltarex/agent/views/css/topic-dialog-style.css")
        ).toExternalForm();
        scene.getStylesheets().add(cssPath);

        dialogStage.setScene(scene);
        dialogStage.centerOnScreen();
        dialogStage.showAndWait();
    }
}
