/*
 * Lets the user pick documents, reads each one into a base64 payload, records it in the shared
 * FILES set and returns a 72-pixel card for each newly added file. Each card shows a type icon, or
 * the file's own bytes as an image, plus a close button. The close button removes both the card
 * and its payload, and clearFiles empties the whole set. FILES is static, so every instance and
 * the static card helpers share one set of attached files.
 */
package com.jaltarex.agent.helper;

import com.jaltarex.agent.exceptions.FileSizeExceededException;
import com.jaltarex.model.message.FilePayload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.jetbrains.annotations.NotNull;

public class FileLoaderHelper {

    /**
     * Insertion-ordered, so files stay in the order they were picked. A payload the set already
     * holds is not added again and gets no card.
     */
    public static final Set<FilePayload> FILES = new LinkedHashSet<>();
    /**
     * 25 MiB, that is 26,214,400 bytes. It is checked against the sum of all files picked in one
     * dialog, not against each file: two 13 MiB files total 26 MiB and are refused.
     */
    private static final long MAX_SIZE_BYTES = 25 * 1024 * 1024;

    private final FileChooser fileChooser;

    /**
     * Registers a single Documents filter, so the dialog offers only these six extensions.
     */
    public FileLoaderHelper(final FileChooser fileChooser) {
        this.fileChooser = fileChooser;
        this.fileChooser.setTitle("Upload File");
        this.fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Documents", List.of("*.pdf", "*.docx", "*.doc", "*.dwg", "*.dxf", "*.zip"))
        );
    }

    /**
     * Returns an empty list when the dialog is cancelled or nothing is picked. It also returns an
     * empty list, after showing an alert, when reading or rendering any file fails. A total over
     * the limit instead throws FileSizeExceededException to the caller.
     */
    public List<Pane> uploadFilesAndCreateCards(final Stage primaryStage) {
        final List<File> files = fileChooser.showOpenMultipleDialog(primaryStage);
        if (files == null || files.isEmpty()) {
            return List.of();
        }

        // Checked before any file is read, so an oversized batch puts nothing into FILES.
        if (!isFileSizeValid(files)) {
            throw new FileSizeExceededException("File size exceeds the limit of 25MB.");
        }

        final List<FilePayload> added = new ArrayList<>();
        try {
            // The stream passes one file at a time through read, add, record and card. So when a
            // later file fails, added holds exactly the payloads already put into FILES.
            return files.stream()
                    .map(FileLoaderHelper::createFilePayload)
                    .filter(FILES::add)
                    .peek(added::add)
                    .map(this::createSquareImageCardWithCloseButton)
                    .toList();
        } catch (Exception e) {
            // none of the chosen files gets a card: none of them stays attached
            added.forEach(FILES::remove);
            // Shows the failure's message, such as Failed to read file. The caller stays blocked
            // until the alert is closed.
            showSizeLimitAlert(primaryStage, e.getMessage());
            return List.of();
        }
    }

    /**
     * Fixing the preferred, minimum and maximum size to the same value stops layouts from
     * stretching or shrinking the square. The file name serves as the accessible text.
     */
    public static Pane createSquareImageCard(final FilePayload file, final double size) {
        final StackPane card = new StackPane();
        card.setPrefSize(size, size);
        card.setMinSize(size, size);
        card.setMaxSize(size, size);
        final ImageView imageView = getImageView(file, size);

        card.setAccessibleText(file.getFileName());
        card.getChildren().add(imageView);
        return card;
    }

    public void clearFiles() {
        FILES.clear();
    }

    /**
     * Builds a transparent, application-modal window owned by the given stage. showAndWait keeps
     * the caller waiting until OK closes it.
     */
    public void showSizeLimitAlert(Stage owner, String message) {
        final Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.initOwner(owner);
        popupStage.initStyle(StageStyle.TRANSPARENT);

        final VBox container = new VBox(20);
        container.setPadding(new Insets(30, 35, 30, 35));
        container.setPrefWidth(450);
        container.setStyle("-fx-background-color: #212529; -fx-background-radius: 20;");

        final Label titleLabel = new Label("Error While Uploading Files");
        titleLabel.setStyle("-fx-text-fill: #ed3434; -fx-font-size: 22px; -fx-font-weight: bold;");

        final VBox messageBox = new VBox(12);
        final Label errorMessage = new Label(message);
        errorMessage.setStyle("-fx-text-fill: #adb5bd; -fx-font-size: 15px;");
        errorMessage.setWrapText(true);
        messageBox.getChildren().add(errorMessage);

        final HBox buttonBox = new HBox(15);
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        final Button okButton = new Button("OK");
        okButton.setPrefSize(100, 35);
        okButton.setStyle(
                "-fx-background-color: linear-gradient(to right, #00b4db, #0083b0);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-background-radius: 8;" +
                        "-fx-cursor: hand;"
        );

        okButton.setOnAction(e -> popupStage.close());

        buttonBox.getChildren().add(okButton);

        container.getChildren().addAll(titleLabel, messageBox, buttonBox);

        final Scene popupScene = new Scene(container);
        // Together with the transparent stage style, this leaves the rounded dark container as the
        // only visible shape.
        popupScene.setFill(Color.TRANSPARENT);
        popupStage.setScene(popupScene);
        popupStage.showAndWait();
    }

    /**
     * Reads the whole file into memory and base64-encodes it. The content type comes from
     * Files.probeContentType and may be null when it cannot be determined. An IOException is
     * rethrown unchecked, and the upload stream's catch turns it into an alert.
     */
    private static FilePayload createFilePayload(File file) {
        try {
            byte[] fileContent = Files.readAllBytes(file.toPath());
            final String base64Data = Base64.getEncoder().encodeToString(fileContent);
            return new FilePayload()
                    .withFileName(file.getName())
                    .withFileType(Files.probeContentType(file.toPath()))
                    .withBase64Data(base64Data);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file", e);
        }
    }

    private Pane createSquareImageCardWithCloseButton(FilePayload file) {
        final Pane card = createSquareImageCard(file, 72);
        return addCloseButton(card, file);
    }

    /**
     * Stacks a 25-pixel round button over the card's top-right corner. The button turns red while
     * hovered and, when clicked, removes the card and its payload.
     */
    private static Pane addCloseButton(Pane card, FilePayload file) {
        final Button closeButton = new Button();
        final double btnSize = 25;
        closeButton.setPrefSize(btnSize, btnSize);
        closeButton.setMinSize(btnSize, btnSize);
        closeButton.setMaxSize(btnSize, btnSize);
        closeButton.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);" +
                "-fx-background-radius: 50%;" +
                "-fx-padding: 4px;" +
                "-fx-cursor: hand;");

        final SVGPath closeIcon = new SVGPath();
        closeIcon.setContent("M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z");
        closeIcon.setFill(Color.WHITE);
        // Halves the icon so it fits inside the 25-pixel button.
        closeIcon.setScaleX(0.5);
        closeIcon.setScaleY(0.5);

        closeButton.setGraphic(closeIcon);

        // Position at top-right
        StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);
        StackPane.setMargin(closeButton, new Insets(2, 2, 0, 0));

        // Hover effect
        closeButton.setOnMouseEntered(e ->
                closeButton.setStyle("-fx-background-color: rgba(220, 53, 69, 0.9); " +
                        "-fx-background-radius: 50%; " +
                        "-fx-padding: 4px; " +
                        "-fx-cursor: hand;")
        );
        closeButton.setOnMouseExited(e ->
                closeButton.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6); " +
                        "-fx-background-radius: 50%; " +
                        "-fx-padding: 4px; " +
                        "-fx-cursor: hand;")
        );

        // Action Handler
        closeButton.setOnAction(e -> {
            if (card.getParent() != null && card.getParent() instanceof Pane)
                handleRemove(card, file);
        });

        card.getChildren().addAll(closeButton);
        return card;
    }

    @NotNull
    private static ImageView getImageView(FilePayload file, double size) {
        final ImageView imageView = new ImageView();
        imageView.setFitWidth(size);
        imageView.setFitHeight(size);
        imageView.setPreserveRatio(false);

        try {
            addImage(file, imageView);
        } catch (Exception exception) {
            throw new RuntimeException("Failed to load image", exception);
        }

        final Rectangle clip = new Rectangle(size, size);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        imageView.setClip(clip);
        return imageView;
    }

    /**
     * Does nothing if the card is no longer inside a pane. Otherwise it detaches the card, forgets
     * its payload and hides the container once its last card is gone.
     */
    private static void handleRemove(Pane card, FilePayload file) {
        if (card.getParent() != null && card.getParent() instanceof Pane parent) {
            parent.getChildren().remove(card);
            FILES.remove(file);
            if (parent.getChildren().isEmpty()) {
                parent.setVisible(false);
            }
        }
    }

    private static void addImage(final FilePayload file, final ImageView imageView) {
        // Takes the text after the last dot, lower-cased, so Plan.DXF gives dxf. A name without a
        // dot yields the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        final String extension = file.getFileName().substring(file.getFileName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "zip":
                imageView.setImage(new Image(Objects.requireNonNull(FileLoaderHelper.class.getResourceAsStream("/com/jaltarex/agent/images/zip_icon.png"))));
                break;
            case "pdf":
                imageView.setImage(new Image(Objects.requireNonNull(FileLoaderHelper.class.getResourceAsStream("/com/jaltarex/agent/images/pdf_icon.png"))));
                break;
            case "dwg", "dxf":
                imageView.setImage(new Image(Objects.requireNonNull(FileLoaderHelper.class.getResourceAsStream("/com/jaltarex/agent/images/dwg_icon.png"))));
                break;
            case "doc", "docx":
                imageView.setImage(new Image(Objects.requireNonNull(FileLoaderHelper.class.getResourceAsStream("/com/jaltarex/agent/images/docx_icon.png"))));
                break;
            default:
                // Any other extension uses the decoded file bytes themselves as the image.
                imageView.setImage(new Image(getByteArrayInputStream(file)));
        }
    }

    private static ByteArrayInputStream getByteArrayInputStream(FilePayload file) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(file.getBase64Data()));
    }

    private static boolean isFileSizeValid(List<File> files) {
        return files.stream()
                .mapToLong(File::length)
                .sum() <= MAX_SIZE_BYTES;
    }
}
