package com.jaltarex.agent.helper;

import java.util.Objects;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DialogAlertHelper {

    private DialogAlertHelper(){}

    /**
     * Creates a confirmation dialog for deleting a procurement topic.
     * Includes detailed information about the deletion consequences.
     *
     * @param topicToRemove The name of the topic to be deleted
     * @param conversationHistoryBox The combo box whose window owns the dialog
     * @return Alert A configured alert dialog
     */
    public static Alert deleteDialogAlert(String topicToRemove, ComboBox<String> conversationHistoryBox){
        // The topic is passed as an argument, not as the format string, so a % inside a topic name
        // is printed literally.
        String message = """
                Are you sure you want to delete %s?
                This will permanently clear all associated messages,
                and you won't be able to continue this specific conversation.
                
                If your procurement tasks for this topic are complete, you can safely delete it.
                """;
        String context = String.format(message, topicToRemove);

        Alert confirmationDialog = createDialogAlert("Delete Topic", "Delete Topic?", context);

        // The combo box must already belong to a scene, or getScene() returns null here. The owner
        // must also be set before the dialog is shown.
        confirmationDialog.initOwner(conversationHistoryBox.getScene().getWindow());

        if (confirmationDialog.getDialogPane().getScene() != null){
            confirmationDialog.getDialogPane().getScene().setFill(Color.TRANSPARENT);
        }

        return confirmationDialog;
    }

    /**
     * Creates an informational dialog for unsupported email providers.
     * Shows a message that only Gmail is currently supported.
     *
     * @return Alert A configured alert dialog with a single OK button
     */
    public static Alert emailProviderNotSupportedDialogAlert(){
        String context = """
                Currently, only Gmail is supported for email handling.
                Your all correspondence will be handled via gmail account: support@mailer.example.
                """;

        Alert providerNotSupported = createDialogAlert("Provider not supported", "Unsupported Email Provider", context);

        // With no owner, the dialog is not tied to any application window.
        providerNotSupported.initOwner(null);

        if (providerNotSupported.getDialogPane().getScene() != null){
            providerNotSupported.getDialogPane().getScene().setFill(Color.TRANSPARENT);
        }

        ButtonType confirmation = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // A NONE alert starts with no buttons, so this single OK is the only way to close it.
        providerNotSupported.getButtonTypes().setAll(confirmation);

        return providerNotSupported;

    }

    /**
     * Helper method to create the alert dialog.
     *
     * @param title The display title of the alert dialog window.
     * @param header The main heading text shown at the top of the dialog.
     * @param context The detailed message content displayed in the dialog body.
     * @return Alert A configured alert dialog with a transparent stage and custom styling applied.
     */
    private static Alert createDialogAlert(String title, String header, String context){

        // AlertType.NONE adds no default buttons. Callers decide which buttons appear.
        Alert alert = new Alert(Alert.AlertType.NONE);
        // The cast relies on the dialog pane already having a scene and window at construction.
        Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
        // This must run before the stage is shown.
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(context);

        // This fails fast with an exception if the stylesheet is missing from the classpath.
        alert.getDialogPane().getStylesheets().addAll(Objects.requireNonNull(DialogAlertHelper.class.getResource("/com/jaltarex/agent/views/css/delete-dialog-style.css")).toExternalForm());
        alert.getDialogPane().getStyleClass().add("modern-dialog");

        return alert;
    }

}
