/*
 * Builds and updates the chat screen of a JavaFX client: message rows with an avatar, styled text
 * and attached-file cards, the balance area with its funding button, a delete control inside the
 * topic combo box, and a top-up confirmation dialog. One eagerly created instance holds the VBox
 * that receives the rows. setChatContainer must run before addMessage or populateChatHistory,
 * because both append to that container. populateChatHistory strips the stored content markers and
 * hands each remaining message to addMessage, which sends the text through parseAndApplyMarkdown
 * to mark bold runs. The static combo box setup does not use the instance and works only with the
 * service, context and nodes the caller passes in.
 */
package com.jaltarex.agent.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltarex.agent.controller.MainChatController;
import com.jaltarex.agent.service.DeleteTopicService;
import com.jaltarex.agent.views.AddFundsDialogView;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.models.message.Message;
import com.jaltarex.common.models.message.Type;
import com.jaltarex.model.message.FilePayload;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.fxmisc.richtext.Caret;
import org.fxmisc.richtext.StyleClassedTextArea;
import org.jetbrains.annotations.NotNull;

public class MainChatHelper {

    /**
     * Created eagerly at class load, and the private constructor leaves getInstance as the only
     * way to reach it, so every caller shares the same chatContainer.
     */
    private static final MainChatHelper INSTANCE = new MainChatHelper();

    /**
     * Loaded once when the class initializes. requireNonNull makes a missing resource fail class
     * initialization instead of leaving a null image. Rows never place these views themselves,
     * only new views made from their images.
     */
    public static final ImageView USER_IMAGE = new ImageView(new Image(Objects.requireNonNull(MainChatController.class.getResourceAsStream("/com/jaltarex/agent/images/user.png"))));
    public static final ImageView AI_BOT_IMAGE = new ImageView(new Image(Objects.requireNonNull(MainChatController.class.getResourceAsStream("/com/jaltarex/agent/images/ai-bot.png"))));
    /**
     * The pattern is non-greedy, so each tag pair is removed on its own and text lying between two
     * pairs is kept. Without DOTALL, a tag pair that spans a line break is not matched.
     */
    private static final String TIME_TAG_REGEX_PATTERN = "<current-time>.*?</current-time>";

    /**
     * Receives every row that addMessage builds. It stays null until setChatContainer runs, so
     * adding a message before that fails.
     */
    public VBox chatContainer;

    private final ObjectMapper mapper = new ObjectMapper();

    private MainChatHelper() {
    }

    public static MainChatHelper getInstance() {
        return INSTANCE;
    }

    public void setChatContainer(VBox chatContainer) {
        this.chatContainer = chatContainer;

    }

    /**
     * Builds one chat row, appends it to chatContainer and returns it. User rows put the content
     * before the avatar and align right, while assistant rows put the avatar first and align left.
     * The text area joins the content only when the message has non-blank characters, and file
     * cards appear only when the list is non-empty.
     */
    public HBox addMessage(String message, List<FilePayload> files, boolean isUser) {
        HBox messageRow = new HBox(10);
        messageRow.getStyleClass().add(isUser ? "USER" : "ASSISTANT");

        // a node stands in one row only: each row gets its own view of the avatar image
        ImageView avatar = new ImageView((isUser ? USER_IMAGE : AI_BOT_IMAGE).getImage());
        int size = 40;
        avatar.setFitWidth(size);
        avatar.setFitHeight(size);
        // A circle centered at half of the 40-pixel size, with a radius of 20, clips the square
        // avatar into a round one.
        Circle clip = new Circle(size / 2.0, size / 2.0, size / 2.0);
        avatar.setClip(clip);

        StyleClassedTextArea area = new StyleClassedTextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add(isUser ? "user-message" : "ai-message");

        parseAndApplyMarkdown(area, message);

        area.setPrefWidth(500);
        // Height is a rough estimate from the character count and never drops below 40. A
        // 100-character user message gives 100/10*10 = 100, an assistant message of the same
        // length gives 100/40*25 = 62.5, and a 20-character message of either kind stays at 40.
        area.setPrefHeight(isUser
                ? Math.max(40, (message.length() / 10.0) * 10)
                : Math.max(40, (message.length() / 40.0) * 25));
        area.setShowCaret(Caret.CaretVisibility.OFF);
        area.setFocusTraversable(false);

        VBox contentContainer = new VBox(8);
        contentContainer.setMaxWidth(500);

        if (message != null && !message.trim().isEmpty()) {
            contentContainer.getChildren().add(area);
        }

        if (files != null && !files.isEmpty()) {
            VBox filesColumn = new VBox(8);
            filesColumn.setAlignment(isUser ? Pos.TOP_RIGHT : Pos.TOP_LEFT);

            for (FilePayload file : files) {
                // Each attachment becomes a 40-pixel card, which is taken off any parent it
                // already has before it joins this row.
                Pane pane = FileLoaderHelper.createSquareImageCard(file, 40.0);
                if (pane.getParent() != null) {
                    ((Pane) pane.getParent()).getChildren().remove(pane);
                }

                HBox singleFileElement = new HBox(8);
                // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so a file row never
                // stretches past its preferred width.
                singleFileElement.setMaxWidth(Double.NEGATIVE_INFINITY);

                Label label = new Label(file.getFileName());
                label.setStyle("-fx-text-fill: #e0e0e0; -fx-font-size: 14px; -fx-max-width: 200px;");
                label.setWrapText(true);

                // The order mirrors the row. User files put the name to the left of the card and
                // align right, while assistant files put the card first and align left.
                if (isUser) {
                    singleFileElement.setAlignment(Pos.CENTER_RIGHT);
                    label.setTextAlignment(TextAlignment.RIGHT);
                    label.setAlignment(Pos.CENTER_RIGHT);
                    singleFileElement.getChildren().addAll(label, pane);
                } else {
                    singleFileElement.setAlignment(Pos.CENTER_LEFT);
                    label.setTextAlignment(TextAlignment.LEFT);
                    label.setAlignment(Pos.CENTER_LEFT);
                    singleFileElement.getChildren().addAll(pane, label);
                }
                filesColumn.getChildren().add(singleFileElement);
            }
            contentContainer.getChildren().add(filesColumn);
        }

        if (isUser) {
            messageRow.setAlignment(Pos.TOP_RIGHT);
            contentContainer.setAlignment(Pos.TOP_RIGHT);
            messageRow.getChildren().addAll(contentContainer, avatar);
        } else {
            messageRow.setAlignment(Pos.TOP_LEFT);
            contentContainer.setAlignment(Pos.TOP_LEFT);
            // a streamed reply starts as the bare text area, which the controller reads back at index 1
            messageRow.getChildren().addAll(avatar, files == null || files.isEmpty() ? area : contentContainer);
        }

        messageRow.setMaxHeight(Region.USE_COMPUTED_SIZE);
        chatContainer.getChildren().add(messageRow);

        return messageRow;
    }

    /**
     * Shows the balance from UserContextHolder and picks a label color and funding-button state by
     * range. The checks are not exclusive: 0.005 hides the input box and shows the button, then
     * also falls into the second check for its color. 0.10 takes the second color, 3.00 the third,
     * and 5.01 the last, which also hides the button.
     */
    public void updateUserAccountInfo(HBox textAreaContainer, Label balanceLabel, Label companyFirstLetter, Label companyName, Button fundingButton) {
        UserContextHolder context = UserContextHolder.getInstance();

        double balance = context.getBalance();

        if (balance < 0.01) {
            textAreaContainer.setVisible(false);
            fundingButton.setVisible(true);
        }

        if (balance <= 0.10) {
            balanceLabel.setTextFill(Paint.valueOf("#ff6b6b"));
            fundingButton.setVisible(true);
        }

        if (balance > 0.10 && balance <= 5.00) {
            balanceLabel.setTextFill(Paint.valueOf("#ffbd2e"));
            fundingButton.setVisible(true);
        }

        if (balance > 5.00) {
            balanceLabel.setTextFill(Paint.valueOf("#50fa7b"));
            fundingButton.setVisible(false);
        }

        // Formats the balance to two decimals, so 3.456 shows as $3.46.
        balanceLabel.setText(String.format("$%.2f", balance));
        // Needs a non-empty company name, because substring(0, 1) throws on an empty one.
        companyFirstLetter.setText(context.getCompanyName().substring(0, 1));
        companyName.setText(context.getCompanyName());
    }

    /**
     * Appends the token to the end of the area rather than replacing its text, so repeated calls
     * accumulate. Text between a pair of ** markers gets bold-text and all other text gets
     * normal-text.
     */
    public void parseAndApplyMarkdown(StyleClassedTextArea area, String token) {

        // Splitting on the literal ** puts the marked runs at odd indexes. For example, "a **b**
        // c" gives ["a ", "b", " c"], so only "b" is bold. An unclosed marker makes everything
        // after it bold.
        String[] parts = token.split("\\*\\*");
        for (int i = 0; i < parts.length; i++) {
            // The start offset is read before the append, so the style covers only the text just
            // added.
            int start = area.getLength();
            area.append(parts[i], "");
            if (i % 2 == 1) {
                area.setStyleClass(start, area.getLength(), "bold-text");
            } else {
                area.setStyleClass(start, area.getLength(), "normal-text");
            }
        }
    }

    /**
     * Replaces the combo box cell factory so every list cell shows the topic name next to a delete
     * button. Deletion goes through the shared DeleteTopicService. Only its success changes the
     * list items and the chat history, and it also clears the chat area when the deleted topic is
     * the selected one.
     */
    public static void setupComboBoxDeleteFeature(ComboBox<String> conversationHistoryBox,
                                                  DeleteTopicService deleteTopicService,
                                                  UserContextHolder userContextHolder,
                                                  VBox chatContainer,
                                                  HBox textAreaContainer) {

        // Setup Custom Cell Factory
        conversationHistoryBox.setCellFactory(listView -> new ListCell<>() {
            // Each cell builds these nodes once and reuses them. updateItem only changes the label
            // text and whether root is shown.
            private final HBox root = new HBox();
            private final Label label = new Label();
            private final Region spacer = new Region();
            private final Button deleteButton = new Button(
                    "delete",
                    new ImageView(new Image(Objects.requireNonNull(this.getClass().getResourceAsStream("/com/jaltarex/agent/images/delete.png"))))
            );

            {
                // Layout properties
                HBox.setHgrow(spacer, Priority.ALWAYS);
                deleteButton.setContentDisplay(ContentDisplay.RIGHT);
                deleteButton.setFocusTraversable(false);
                deleteButton.setPickOnBounds(true);
                deleteButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #888; -fx-cursor: hand; -fx-font-weight: bold;");
                deleteButton.setOnMouseEntered(event -> deleteButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #ef0909;"));
                deleteButton.setOnMouseExited(event -> deleteButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #888;"));

                root.getChildren().addAll(label, spacer, deleteButton);

                // Delete is triggered on mouse press
                deleteButton.setOnMousePressed(event -> {
                    // Read at press time because cells are reused. The lambdas below then hold
                    // this value, so a later reuse of the cell cannot change which topic gets
                    // deleted.
                    String topicToRemove = getItem(); // Capture the item immediately
                    if (topicToRemove != null) {
                        Alert confirmationDialog = DialogAlertHelper.deleteDialogAlert(topicToRemove, conversationHistoryBox);

                        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                        ButtonType nextButtonType = new ButtonType("Delete", ButtonBar.ButtonData.OK_DONE);

                        // Replaces the alert's default buttons. The Delete type is compared by
                        // identity when the result comes back.
                        confirmationDialog.getButtonTypes().setAll(cancelButtonType, nextButtonType);
                        Optional<ButtonType> result = confirmationDialog.showAndWait();

                        if (result.isPresent() && result.get() == nextButtonType) {
                            deleteTopicService.setTopicName(topicToRemove);

                            // The success handler is set again on every confirmed delete,
                            // replacing the one from any earlier delete, so it always refers to
                            // this topic.
                            deleteTopicService.setOnSucceeded(e -> {
                                // If deleting the ACTIVE chat, clear the UI immediately
                                if (topicToRemove.equals(conversationHistoryBox.getSelectionModel().getSelectedItem())) {
                                    chatContainer.getChildren().clear();
                                    textAreaContainer.setVisible(false);
                                }

                                // Remove the topic from the list view of this cell
                                getListView().getItems().remove(topicToRemove);
                                // Clean internal Java context
                                userContextHolder.getChatHistory().remove(topicToRemove);

                            });

                            // restart cancels a run still in progress and starts a new one, which
                            // lets the single shared service be reused for each deletion.
                            deleteTopicService.restart();
                        }

                        // Keep the press from reaching the combo box
                        event.consume();

                    }
                });
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null cells show no graphic, so unused rows stay blank.
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    label.setText(item);
                    setGraphic(root);
                }
            }
        });
    }

    /**
     * Asks for confirmation with a balance warning. On Add Funds Now it opens the add-funds view
     * over the scene root, which must be a Pane for the cast to succeed.
     */
    public void handleAddingFunds(Label balanceLabel) {
        Alert alert = getAlert(balanceLabel);

        // Define the button types (Label, Button Type)
        // These show up as the buttons at the bottom
        ButtonType topUpButton = new ButtonType("Add Funds Now");
        ButtonType cancelButton = new ButtonType("Keep Reviewing");

        // Gives a window close the Keep Reviewing result, since neither custom button has a cancel
        // role that could supply one.
        alert.getDialogPane().getScene().getWindow().setOnCloseRequest(_ -> {
            alert.setResult(cancelButton);
            alert.close();
        });

        // Remove default buttons and add our custom ones
        alert.getButtonTypes().setAll(topUpButton, cancelButton);

        alert.getDialogPane().getStylesheets().addAll(Objects.requireNonNull(getClass().getResource("/com/jaltarex/agent/views/css/common-style.css")).toExternalForm());
        alert.getDialogPane().getStyleClass().add("modern-dialog");


        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == topUpButton) {
            AddFundsDialogView.getInstance().display((Pane) balanceLabel.getScene().getRoot());
        }
    }

    /**
     * Builds a confirmation alert owned by the label's window, which must be a Stage for the cast.
     * It quotes the label's text as the balance, or $0.00 when that text is null.
     */
    @NotNull
    private static Alert getAlert(Label balanceLabel) {
        // Fetch the running owner stage from the root component
        Stage ownerStage = (Stage) balanceLabel.getScene().getWindow();

        // Read the current balance from the label
        String currentBalance = balanceLabel.getText() != null ? balanceLabel.getText() : "$0.00";

        // Configure the Modern Dialog using standard JavaFX Alert class
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(ownerStage);
        alert.setTitle("Account Top Up");
        alert.setHeaderText("Budget Warning");
        alert.setContentText(String.format(
                "Your current remaining budget is %s.%n%n" +
                        "Would you like to securely add funds\n" +
                        "to your account to ensure uninterrupted AI procurement tasks?",
                currentBalance
        ));
        return alert;
    }

    /**
     * Replays stored messages into the chat through addMessage, one row for each message that is
     * not skipped. Content markers decide what is shown: [DOC] messages are dropped, only the text
     * before an attached-document marker is kept, and [FILE] content is parsed as a JSON list of
     * attachments with no text.
     */
    public void populateChatHistory(List<Message> messages) {
        // Declared outside the loop, so a parsed list persists into later iterations. It is
        // cleared after each row, so only its own message shows those files.
        List<FilePayload> filePayloads = null;
        String textMessage = "";
        if (messages != null) {
            for (Message msg : messages) {
                // Document messages are not shown
                if (msg.getContent().contains("[DOC]")) {
                    continue;
                }

                // if the message content contains "[Attached Document Content]", it means the message contains both text and file content, we need to extract the text part only for display
                if (msg.getContent().contains("[Attached Document Content]:")) {
                    // For example, "Hi[Attached Document Content]: ..." keeps "Hi". This branch
                    // does not trim the text.
                    int index = msg.getContent().indexOf("[Attached Document Content]:");
                    textMessage = msg.getContent().substring(0, index);
                } else if (msg.getContent().contains("[FILE]")) {
                    textMessage = (msg.getContent().replace("[FILE]", ""));
                    try {
                        // if the message content contains "[FILE]", it means the message only contains file content, we need to extract the file content for display
                        filePayloads = mapper.readValue(textMessage, new TypeReference<>() {
                        });
                        // set textMessage to empty string to avoid displaying the file content as text, since we will display it as a file later
                        textMessage = "";
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    textMessage = msg.getContent().trim();
                }
                // Remove <current-time> tag from the text message before adding to chat UI to avoid showing it to user.
                addMessage(textMessage.replaceAll(TIME_TAG_REGEX_PATTERN, ""), filePayloads, msg.getType().equals(Type.USER));

                // Clearing happens only after addMessage has already built the cards from this
                // list.
                if (filePayloads != null && !filePayloads.isEmpty()) {
                    filePayloads.clear();
                }
            }
        }

    }
}
