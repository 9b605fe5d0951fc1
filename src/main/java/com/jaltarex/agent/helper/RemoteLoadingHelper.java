/*
 * Drives startup: splash windows, a remote version check, an optional update download, and the
 * launch of the main application. checkForUpdates waits for UpdateVersionService. A result equal
 * to 1.1.0, or a failed check, closes the splash and starts the app, while any other version shows
 * an update dialog. Choosing to update opens a progress splash and a daemon thread that runs
 * RemoteVersionUploader, with UpdateProgressSplash.updateProgress as its callback. Declining, or
 * an exception during the download, starts the app instead. Starting the app always goes through
 * Platform.runLater, so it runs on the JavaFX thread whichever thread requests it.
 */
package com.jaltarex.agent.helper;

import com.jaltarex.agent.Launcher;
import com.jaltarex.agent.RemoteVersionUploader;
import com.jaltarex.agent.app.ProcurementApplication;
import com.jaltarex.agent.service.UpdateVersionService;

import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.jetbrains.annotations.NotNull;

public class RemoteLoadingHelper {

    /**
     * Shows a spinner splash immediately and returns its stage so the caller can close it, as
     * checkForUpdates does.
     */
    public static Stage showSplashScreenSpinner(String labelText) {
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: rgba(18, 18, 18, 0.85); -fx-background-radius: 15;");

        Pane spinnerPane = new Pane();
        spinnerPane.setPrefSize(90, 90);
        spinnerPane.setMinSize(90, 90);
        spinnerPane.setMaxSize(90, 90);

        LoadGlowIndicatorHelper.getInstance().loadGlowIndicator(spinnerPane);

        // Every child of the 90-pixel pane is shifted by 45, half its size, in both directions.
        for (Node node : spinnerPane.getChildren()) {
            node.setTranslateX(45);
            node.setTranslateY(45);
        }

        Label statusLabel = createStyledLabel(labelText, 14);

        VBox vbox = new VBox(20, spinnerPane, statusLabel);
        vbox.setAlignment(Pos.CENTER);
        root.getChildren().add(vbox);

        return createAndShowSplashStage(root);
    }

    /**
     * Starts at 0 and 0%. The returned object keeps the bar and the percent label so that progress
     * updates can reach them.
     */
    public static UpdateProgressSplash showSplashScreenProgress(String initialText) {
        StackPane root = new StackPane();
        root.setStyle("-fx-background-color: rgba(18, 18, 18, 0.85); -fx-background-radius: 15;");

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(260);
        progressBar.setStyle("-fx-accent: #0078D4; -fx-control-inner-background: rgba(255, 255, 255, 0.1); -fx-text-box-border: transparent;");

        Label percentageLabel = createStyledLabel("0%", 18);
        Label statusLabel = createStyledLabel(initialText, 13);

        VBox vbox = new VBox(12, percentageLabel, progressBar, statusLabel);
        vbox.setAlignment(Pos.CENTER);
        root.getChildren().add(vbox);

        Stage splashStage = createAndShowSplashStage(root);

        return new UpdateProgressSplash(splashStage, progressBar, percentageLabel);
    }


    /**
     * Takes the spinner stage so it can be closed, and the service handlers run on the JavaFX
     * thread once the check ends. start only works while the shared service is in its ready state,
     * so a second call on the same instance throws.
     */
    public static void checkForUpdates(Stage splashStage) {
        UpdateVersionService updateVersionService = UpdateVersionService.getInstance();
        updateVersionService.setOnSucceeded(_ -> {

            String remoteVersion = updateVersionService.getValue();
            RemoteVersionUploader.setRemoteVersion(remoteVersion);

            // 1.1.0 is the version the update dialog reports as current, so only an exact match
            // skips the dialog. Any other string, older or newer, offers the update.
            if (remoteVersion.equals("1.1.0")) {
                splashStage.close();
                launchMainApp();
            } else {
                splashStage.close();
                // Exceptions from the dialog are printed to standard error.
                try {
                    showUpdateDialog(RemoteVersionUploader.getRemoteVersion());
                } catch (Exception e) {
                    System.err.println("Failed to show update dialog: " + e.getMessage());
                }
            }
        });

        // A failed check does not block startup, and the app launches as if it were up to date.
        updateVersionService.setOnFailed(_ -> {
            splashStage.close();
            launchMainApp();
        });
        updateVersionService.start();
    }

    /**
     * Blocks in showAndWait until the user picks. Update Now starts the download, and any other
     * result launches the app.
     */
    private static void showUpdateDialog(String latestVersion) throws Exception {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Update Available");
        alert.setHeaderText("A new version of Procurement Agent is available!");
        alert.setContentText(String.format(
                "Current Version: %s\nLatest Version: %s\nWould you like to download and install the update now?\n",
                "1.1.0", latestVersion
        ));

        ButtonType buttonYes = new ButtonType("Update Now");
        ButtonType buttonNo = new ButtonType("Later (Launch App)");

        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Objects.requireNonNull(Launcher.class.getResourceAsStream("/com/jaltarex/agent/images/procurement_icon.png"))));

        alert.getButtonTypes().setAll(buttonYes, buttonNo);

        // Closing the window counts as Later, so the app launches instead of the dialog returning
        // no result.
        alert.getDialogPane().getScene().getWindow().setOnCloseRequest(_ -> {
            alert.setResult(buttonNo);
            alert.close();
        });

        alert.getDialogPane().getStylesheets().addAll(Objects.requireNonNull(Launcher.class.getResource("/com/jaltarex/agent/views/css/common-style.css")).toExternalForm());
        alert.getDialogPane().getStyleClass().add("modern-dialog");


        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && isYesSelected(result.get(), buttonYes)) {
            UpdateProgressSplash progressSplash = showSplashScreenProgress("Downloading updates...\nIt may take a few minutes.\n");

            Thread downloadWorker = getDownloadWorker(progressSplash);

            downloadWorker.start();

        } else {
            launchMainApp();
        }
    }

    @NotNull
    private static Thread getDownloadWorker(UpdateProgressSplash progressSplash) {
        Thread downloadWorker = new Thread(() -> {
            try {
                RemoteVersionUploader.executeRemoteUpdateStrategy(progressSplash::updateProgress);
            } catch (Exception e) {
                System.err.println("Download failed unexpectedly: " + e.getMessage());
                Platform.runLater(() -> {
                    progressSplash.getStage().close();
                    launchMainApp();
                });
            }
        });
        downloadWorker.setDaemon(true);
        return downloadWorker;
    }

    private static boolean isYesSelected(ButtonType selected, ButtonType targetYes) {
        return selected == targetYes;
    }

    /**
     * Creates a fresh Stage for the application instance and wires its close request to stop. An
     * exception during startup ends the process with status 1.
     */
    private static void launchMainApp() {
        Platform.runLater(() -> {
            try {
                ProcurementApplication mainApp = ProcurementApplication.getInstance();
                Stage primaryStage = new Stage();
                mainApp.start(primaryStage);
                primaryStage.setOnCloseRequest(_ -> mainApp.stop());
            } catch (Exception e) {
                System.err.println("Failed to start the application: " + e);
                System.exit(1);
            }
        });
    }

    /**
     * Both the scene fill and the stage style are transparent, so only the root's rounded,
     * translucent background is visible. The stage is already shown when it is returned.
     */
    private static Stage createAndShowSplashStage(StackPane root) {
        Scene scene = new Scene(root, 340, 240);
        scene.setFill(Color.TRANSPARENT);

        Stage splashStage = new Stage();
        splashStage.initStyle(StageStyle.TRANSPARENT);
        splashStage.setScene(scene);
        splashStage.centerOnScreen();
        splashStage.setAlwaysOnTop(true);
        splashStage.show();

        return splashStage;
    }

    private static Label createStyledLabel(String text, double fontSize) {
        Label label = new Label(text);
        label.setTextFill(Color.WHITE);
        label.setFont(Font.font("Segoe UI", FontWeight.BOLD, fontSize));
        label.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);");
        return label;
    }

    /**
     * Holds the nodes of one progress splash so that a worker thread can push progress into them.
     */
    public static class UpdateProgressSplash {
        private final Stage stage;
        private final ProgressBar progressBar;
        private final Label percentLabel;

        public UpdateProgressSplash(Stage stage, ProgressBar progressBar, Label percentLabel) {
            this.stage = stage;
            this.progressBar = progressBar;
            this.percentLabel = percentLabel;
        }

        public Stage getStage() {
            return stage;
        }

        /**
         * Ignores an unknown or zero total, which would otherwise give a meaningless ratio. 512 of
         * 2048 bytes gives 0.25 and "25%", and the cast truncates, so 999 of 1000 shows 99%. The
         * values are computed on the calling thread and applied to the nodes through runLater.
         */
        public void updateProgress(long bytesRead, long totalBytes) {
            if (totalBytes <= 0) return;
            double progress = (double) bytesRead / totalBytes;
            int percentage = (int) (progress * 100);

            Platform.runLater(() -> {
                progressBar.setProgress(progress);
                percentLabel.setText(percentage + "%");
            });
        }
    }
}
