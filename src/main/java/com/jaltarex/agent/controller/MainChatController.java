/*
 * Drives the main chat screen, a background socket feed and the FX thread through shared state. On
 * start it fills the topic list from the chat history in UserContextHolder, selects the first
 * topic and opens a STOMP connection for it with three callbacks: streamed reply tokens, binary
 * search notifications and account JSON. Reply tokens are appended to a static locked buffer and
 * drained every 50 ms into the current AI bubble. A second timeline refreshes account info every 5
 * s and swaps the email-connect button for the chat controls once the account is activated.
 * Text-only messages go over the socket; messages with attachments go through an HTTP sender
 * service.
 */
package com.jaltarex.agent.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.jaltarex.agent.app.ProcurementApplication;
import com.jaltarex.agent.client.StompClientService;
import com.jaltarex.agent.exceptions.FileSizeExceededException;
import com.jaltarex.agent.helper.DialogAlertHelper;
import com.jaltarex.agent.helper.EmailConnectionHelper;
import com.jaltarex.agent.helper.FileLoaderHelper;
import com.jaltarex.agent.helper.MainChatHelper;
import com.jaltarex.agent.helper.SoundHelper;
import com.jaltarex.agent.helper.SwitchHelper;
import com.jaltarex.agent.helper.ThinkingIndicatorHelper;
import com.jaltarex.agent.module.UserAccount;
import com.jaltarex.agent.service.ActivateStatusService;
import com.jaltarex.agent.service.ChatHistoryService;
import com.jaltarex.agent.service.DeleteTopicService;
import com.jaltarex.agent.service.FileAndTextSenderService;
import com.jaltarex.agent.views.AddFundsDialogView;
import com.jaltarex.agent.views.TopicDialogView;
import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.decoder.SearchDataDeserializer;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.models.UserValidate;
import com.jaltarex.common.models.message.Message;
import com.jaltarex.common.storage.DataStorage;
import com.jaltarex.common.storage.EmailProviderDetector;
import com.jaltarex.model.message.ProcurementMessage;
import com.jaltarex.postgresql.ProviderType;
import com.jaltarex.records.SearchResult;
import com.jaltarex.transformer.CodecTransformer;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.fxmisc.richtext.StyleClassedTextArea;
import org.jetbrains.annotations.NotNull;

/**
 * Controller for the main chat interface.
 */
public class MainChatController {

    private static final ThinkingIndicatorHelper THINKING_INDICATOR_HELPER = ThinkingIndicatorHelper.getInstance();

    /**
     * Shared by every instance: the socket callback appends to it and flushBuffer drains it, and
     * both lock on the buffer itself.
     */
    private static final StringBuffer RESPONSE_BUFFER = new StringBuffer();

    private static final CommonConfigUtils CONFIG_UTILS = CommonConfigUtils.getInstance();

    // FXML Injections
    @FXML
    private StackPane mainContainer;
    @FXML private VBox chatContainer;
    @FXML private ComboBox<String> conversationHistoryBox;
    @FXML private ScrollPane chatScroll;
    @FXML private HBox textAreaContainer;
    @FXML private FlowPane attachmentContainer;
    @FXML private TextArea chatInput;

    // Voice Mode
    @FXML private VBox voiceOverlay;
    @FXML private Label transcriptionLabel;

    @FXML private SVGPath notificationDot;
    @FXML private Button searchOutcomeButton;
    @FXML private Button sendMessagesButton;
    @FXML private Button emailConnectionButton;
    @FXML private Button chatAiButton;
    @FXML private Button fundingButton;
    // Account Info
    @FXML private Label balanceLabel;
    @FXML private Label companyFirstLetter, companyName;


    // Services & Helpers
    private final StompClientService stompClientService = StompClientService.getInstance();
    private final ChatHistoryService chatHistoryService = ChatHistoryService.getInstance();
    private final DeleteTopicService deleteTopicService = new DeleteTopicService();

    private final FileAndTextSenderService fileAndTextSenderService = FileAndTextSenderService.getInstance();
    private final ActivateStatusService activateStatusService = ActivateStatusService.getInstance();
    private final EmailConnectionHelper connectionHelper = EmailConnectionHelper.getInstance();
    private final MainChatHelper mainChatHelper = MainChatHelper.getInstance();
    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();
    private final TopicDialogView topicDialogView = TopicDialogView.getInstance();
    private final AddFundsDialogView addFundsDialogView = AddFundsDialogView.getInstance();

    /**
     * Read once when the controller is built, so login must have stored the credentials before
     * this screen loads.
     */
    private final UserValidate userValidate = UserContextHolder.getInstance().getUserValidate();

    /**
     * Holds a back-reference so socket callbacks can reach showNotification.
     */
    private final WebsocketHelper websocketHelper = new WebsocketHelper(this);

    private final FileLoaderHelper fileLoaderHelper = new FileLoaderHelper(new FileChooser());

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Set while waiting for a reply; flushBuffer removes it when the first tokens arrive.
     */
    private HBox thinkingBubble;

    // State for Streaming
    private StyleClassedTextArea currentAiTextArea;
    /**
     * Topic of the open conversation, used as the target when sending attachments.
     */
    private String currentTopic;

    @FXML
    public void initialize() {
        // The helper needs the container before any history is populated, which the connection
        // step below already does.
        mainChatHelper.setChatContainer(chatContainer);
        chatHistoryService.setUserValidate(userValidate);

        mainChatHelper.updateUserAccountInfo(textAreaContainer, balanceLabel, companyFirstLetter, companyName, fundingButton);

        // This runs before the combo action handler is set, so the initial selection does not
        // trigger handleTopicSelection.
        initiateConnectionToWebSocketWithTopic();

        // Setup ComboBox Actions
        MainChatHelper.setupComboBoxDeleteFeature(conversationHistoryBox,
                deleteTopicService, userContextHolder, chatContainer, textAreaContainer);
        // Fires on both user and programmatic selection, such as the select call in handleNewChat,
        // reloading history and reconnecting.
        conversationHistoryBox.setOnAction(event -> {
            currentTopic = conversationHistoryBox.getValue();
            if (currentTopic != null) {
                handleTopicSelection(currentTopic);
            }
        });

        // Auto-scroll logic
        chatContainer.heightProperty().addListener((observable, oldValue, newValue) -> {
            // Keeps the newest message in view whenever the chat grows.
            chatScroll.setVvalue(1.0);
        });

        // Batches tokens: everything the socket delivers within one 50 ms tick is rendered in a
        // single UI update.
        Timeline chatTimeline = new Timeline(new KeyFrame(Duration.millis(50), event -> flushBuffer()));
        chatTimeline.setCycleCount(Timeline.INDEFINITE);
        chatTimeline.play();

        Timeline userAccountTimeline = getUserAccountTimeline();
        userAccountTimeline.play();

        // Despite the name, this registers the listeners that keep the send button's visibility in
        // step with input.
        hideSendMessagesButton();
    }

    @FXML
    void handleSendMessage() {
        String text = chatInput.getText();
        // Sends when there is non-blank text or at least one attached file; for example, "  " with
        // no files does nothing.
        if (!(text == null || text.trim().isEmpty()) || !FileLoaderHelper.FILES.isEmpty()) {

            // Reset streaming state so next AI response creates a new bubble
            currentAiTextArea = null;

            // Add User Bubble
            mainChatHelper.addMessage(text != null ? text.trim() : null,
                    FileLoaderHelper.FILES.stream().toList(), true);
            chatInput.clear();

            // Show thinking indicator while waiting for the AI response
            thinkingBubble = THINKING_INDICATOR_HELPER.createThinkingRow(MainChatHelper.AI_BOT_IMAGE, chatContainer);


            ProcurementMessage message = new ProcurementMessage();
            message.setText(text);
            // The message takes a copy of the current static file list, because that list is
            // cleared after a file send.
            message.setFiles(FileLoaderHelper.FILES.stream().toList());
            String jsonMessage;
            try {
                jsonMessage = mapper.writeValueAsString(message);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


            // With no files the JSON goes straight over the socket; otherwise it goes through the
            // HTTP sender with the current topic.
            if (FileLoaderHelper.FILES.isEmpty()) {
                stompClientService.sendMessage(jsonMessage);
            }
            else {
                sendProcurementMessageWithFiles(jsonMessage);
            }
            // Hidden right away; the input listeners show it again once new text or attachments
            // appear.
            sendMessagesButton.setVisible(false);
        }
    }

    // --- Voice Mode ---

    @FXML
    void toggleVoiceMode() {
        boolean isVisible = voiceOverlay.isVisible();
        voiceOverlay.setVisible(!isVisible);

        if (!isVisible) {
            // Only the prompt text changes here; showing and hiding the overlay is the whole
            // toggle.
            transcriptionLabel.setText("Listening for voice prompt...");

        }
    }

    @FXML
    void handleLSearchOutcome() {
        // The dot is cleared when results are opened, and showNotification sets it again on the
        // next notification.
        notificationDot.setVisible(false);
        SwitchHelper.switchToSearchOutcome(chatContainer);
    }

    @FXML
    void handleAttachFile() {
        // The file chooser needs the owning stage to open as a modal dialog.
        Stage stage = (Stage) chatContainer.getScene().getWindow();
        List<Pane> cards;
        try {
            cards = fileLoaderHelper.uploadFilesAndCreateCards(stage);
        } catch (FileSizeExceededException e) {
            fileLoaderHelper.showSizeLimitAlert(stage, e.getMessage());
            return;
        }
        // Nothing is added when no files were chosen, so the attachment area stays hidden.
        if (cards.isEmpty()) return;
        attachmentContainer.getChildren().addAll(cards);
        attachmentContainer.setVisible(true);
    }

    @FXML
    void handleConnectEmail() {
        // For a provider that is not allowed, the blocking dialog is shown, the account is marked
        // activated locally and the activation request is sent; the 5 s timeline then hides the
        // connect button.
        ProviderType providerType = userContextHolder.getProviderType();
        if(!EmailProviderDetector.isEmailProviderAllowed(providerType)) {
            DialogAlertHelper.emailProviderNotSupportedDialogAlert().showAndWait();
            userContextHolder.setActivated(true);
            activateStatusService.setHttpClient(HttpClient.newHttpClient());
            activateStatusService.start();
            return;
        }
        connectionHelper.openEmailConnection(userContextHolder, providerType);
    }

    @FXML
    void handleSettings() {
    }

    @FXML
    void handleAddingFunds() {
        addFundsDialogView.display(mainContainer);
    }

    @FXML
    void handleNewChat() {
        // Below one cent, for example a balance of 0.005, the funds flow opens instead of the
        // topic dialog.
        if (userContextHolder.getBalance() < 0.01) {
            mainChatHelper.handleAddingFunds(balanceLabel);
            return;
        }

        // A null result means the dialog was cancelled.
        String topic = topicDialogView.display();
        if(topic == null) {
            return;
        }
        topic = topic.trim();
        // Blank names and names already in the list are ignored, so each topic appears once.
        if (topic.isEmpty() || conversationHistoryBox.getItems().contains(topic)) {
            return;
        }

        // The new topic goes first, and selecting it fires the combo action, which loads its empty
        // history and reconnects to it.
        conversationHistoryBox.getItems().addFirst(topic);
        textAreaContainer.setVisible(true);
        chatContainer.getChildren().clear();
        conversationHistoryBox.getSelectionModel().select(topic);
    }

    @FXML
    void handlePowerOff() {
        // Stops the application instance.
        ProcurementApplication.getInstance().stop();
    }

    // --- Helper Methods ---

    public void showNotification() {
        // Called through Platform.runLater from the socket helper, so these UI changes run on the
        // FX thread.
        SoundHelper.getInstance().playSound();
        notificationDot.setVisible(true);
        searchOutcomeButton.setVisible(true);
    }

    void flushBuffer() {
        String newToken;
        // Reading and clearing under one lock means a token appended between the two steps cannot
        // be lost.
        synchronized (RESPONSE_BUFFER) {
            if (RESPONSE_BUFFER.isEmpty()) {
                return;
            }
            newToken = RESPONSE_BUFFER.toString();
            RESPONSE_BUFFER.setLength(0); // Clear buffer
        }

        // Remove "Thinking..." bubble if present
        if (thinkingBubble != null) {
            chatContainer.getChildren().remove(thinkingBubble);
            thinkingBubble = null;
        }

        // Create or Update AI Response Bubble
        if (currentAiTextArea == null) {
            // START new response stream
            HBox row = mainChatHelper.addMessage("", null, false);
            // Retrieve the textArea inside the bubble we just created
            currentAiTextArea = (StyleClassedTextArea) row.getChildren().get(1);
        }

        // Apply Markdown Styling
        mainChatHelper.parseAndApplyMarkdown(currentAiTextArea, newToken);

        // Resize TextArea Dynamically
        currentAiTextArea.setPrefHeight(Math.max(40, (currentAiTextArea.getLength() / 40.0) * 25));
    }

    /**
     * Each call replaces the service's success handler, so only the latest selected topic's
     * history is shown and connected.
     */
    private void handleTopicSelection(String selectedTopic) {
        chatContainer.getChildren().clear();

        chatHistoryService.setOnSucceeded(event -> {
            Map<String, List<Message>> history = userContextHolder.getChatHistory();
            // Reads the selected topic's messages from the shared context once the history service
            // has succeeded.
            List<Message> messages = history.get(selectedTopic);
            mainChatHelper.populateChatHistory(messages);
            if(stompClientService.isConnected()) {
                stompClientService.disconnect();
            }

            connectToWebSocketWithTopic(selectedTopic);

            // The input area is shown only for activated accounts; otherwise
            // connectToWebSocketWithTopic has switched to the email-connect controls.
            textAreaContainer.setVisible(userContextHolder.isActivated());
        });

        chatHistoryService.restart();
    }

    /**
     * With no history, the topic box is hidden and nothing is selected.
     */
    private void initialPopulateChatHistory(Map<String, List<Message>> chatHistory) {
        if(chatHistory==null || chatHistory.isEmpty()) {
            conversationHistoryBox.setVisible(false);
            return;
        }
        conversationHistoryBox.setVisible(true);
        conversationHistoryBox.setItems(FXCollections.observableArrayList(chatHistory.keySet()));

        // Select the first topic
        Set<String> topics = chatHistory.keySet();
        // Takes the first key in the map's iteration order, the same key the connection step uses,
        // so the shown and subscribed topics match.
        currentTopic = topics.iterator().next();
        conversationHistoryBox.getSelectionModel().select(currentTopic);

        mainChatHelper.populateChatHistory(chatHistory.get(currentTopic));
    }

    private void initiateConnectionToWebSocketWithTopic() {
        Map<String, List<Message>> chatHistory = userContextHolder.getChatHistory();
        if (chatHistory != null && !chatHistory.isEmpty()) {

            initialPopulateChatHistory(chatHistory);

            String topic = chatHistory.keySet().iterator().next();
            // The topic name is encoded before it is used as the socket topic.
            stompClientService.setTopic(CodecTransformer.encode(topic));

            // Any existing session is closed first, so only one subscription stays open.
            if (stompClientService.isConnected()) {
                stompClientService.disconnect();
            }

            stompClientService.connect(CONFIG_UTILS.getString("websocket.url"),
                    websocketHelper::onWebsocketMessage,
                    websocketHelper::onWebsocketNotification,
                    websocketHelper::onWebsocketAccountUpdates);
        }
        else {
            // With no history there is no topic to chat in, so input stays hidden until a new chat
            // is created.
            textAreaContainer.setVisible(false);
        }
    }

    /**
     * Unlike the initial connection, this also shows the email-connect controls when the account
     * is not activated.
     */
    private void connectToWebSocketWithTopic(String topic) {
        stompClientService.setTopic(CodecTransformer.encode(topic));

        if (stompClientService.isConnected()) {
            stompClientService.disconnect();
        }

        stompClientService.connect(CONFIG_UTILS.getString("websocket.url"),
                websocketHelper::onWebsocketMessage,
                websocketHelper::onWebsocketNotification,
                websocketHelper::onWebsocketAccountUpdates);

        // Email Connection UI Logic
        if (!userContextHolder.isActivated()) {
            // The provider is worked out from the email stored at login and kept in the context
            // for handleConnectEmail.
            ProviderType providerType = EmailProviderDetector.detectEmailProvider(userContextHolder.getEmail());
            userContextHolder.setProviderType(providerType);

            connectionHelper.addImageToEmailConnectionButton(emailConnectionButton, providerType);
            emailConnectionButton.setVisible(true);
            chatAiButton.setVisible(false);
            textAreaContainer.setVisible(false);
        }
    }

    @NotNull
    private Timeline getUserAccountTimeline() {
        // Every 5 s the labels are refreshed, and once activation is seen, whether from the socket
        // account updates or handleConnectEmail, the chat controls replace the connect button.
        Timeline userAccountTimeline  = new Timeline(new KeyFrame(Duration.seconds(5), event -> {
            mainChatHelper.updateUserAccountInfo(textAreaContainer, balanceLabel, companyFirstLetter, companyName, fundingButton);

            if(emailConnectionButton.isVisible() && userContextHolder.isActivated()) {
                hideEmailConnectionButton();
            }
        }));
        userAccountTimeline.setCycleCount(Timeline.INDEFINITE);
        return userAccountTimeline;
    }

    private void sendProcurementMessageWithFiles(String procurementMessage) {
        // The topic is passed as stored, without the encoding the socket topic gets.
        fileAndTextSenderService.setClient(HttpClient.newHttpClient());
        fileAndTextSenderService.setJsonRequest(procurementMessage);
        fileAndTextSenderService.setTopic(currentTopic);
        fileAndTextSenderService.restart();

        // Clear attachments UI
        fileLoaderHelper.clearFiles();
        attachmentContainer.getChildren().clear();
        attachmentContainer.setVisible(false);
    }

    private void hideSendMessagesButton() {
        chatInput.textProperty().addListener((observable, oldValue, newValue) -> updateSendButtonVisibility());
        attachmentContainer.getChildren().addListener((ListChangeListener<Node>)
                change -> updateSendButtonVisibility());

        // Sets the initial state before any input event has fired.
        updateSendButtonVisibility();
    }

    private void updateSendButtonVisibility() {
        // Blank or null text counts as empty, matching the send check in handleSendMessage.
        boolean hasText = !(chatInput.getText()==null || chatInput.getText().trim().isEmpty());
        boolean hasAttachments = !attachmentContainer.getChildren().isEmpty();
        sendMessagesButton.setVisible(hasText || hasAttachments);
    }

    private void hideEmailConnectionButton() {
        // Reverses the email-connect state that connectToWebSocketWithTopic sets up.
        textAreaContainer.setVisible(true);
        chatAiButton.setVisible(true);
        emailConnectionButton.setVisible(false);
    }

    /**
     * Receives the three socket callbacks; UI work is posted with Platform.runLater, and token
     * handling touches only the locked buffer.
     */
    static class WebsocketHelper {
        private final MainChatController controller;
        private final Gson gson;

        public WebsocketHelper(MainChatController controller) {
            this.controller = controller;
            this.gson = new Gson();
        }

        // WebSocket Callbacks
        public void onWebsocketMessage(String token) {
            // Same lock as flushBuffer, so the FX thread never reads a half-cleared buffer.
            synchronized (RESPONSE_BUFFER) {
                RESPONSE_BUFFER.append(token);
            }
        }
        public void onWebsocketNotification(byte[] notification) {
            SearchDataDeserializer extractor = SearchDataDeserializer.getInstance();
            try {
                // An empty result is ignored, with no notification and nothing stored.
                Optional<SearchResult> searchResultOptional = extractor.extractSearchData(notification);
                if(searchResultOptional.isPresent()) {
                    SearchResult searchResult = searchResultOptional.get();
                    // Supplier data is stored before the notification is posted, so the results
                    // view can find it when opened.
                    DataStorage.addSupplierInfo(searchResult.supplierInfoList());
                    // UI Updates must run on JavaFX Thread
                    Platform.runLater(controller::showNotification);
                }
            } catch (Exception e) {
                // Decoding errors are rethrown as unchecked exceptions on the callback's thread.
                throw new RuntimeException(e);
            }
        }
        public void onWebsocketAccountUpdates(String accountUpdatesJson) {
            UserAccount updatedUserAccount = gson.fromJson(accountUpdatesJson, UserAccount.class);
            // A null parse result, as Gson returns for empty input, is skipped.
            if(updatedUserAccount != null) {
                // The chained setters run on the FX thread, the same thread where the 5 s timeline
                // reads these values.
                Platform.runLater(()-> UserContextHolder.getInstance().setCompanyName(updatedUserAccount.getName())
                        .setBalance(updatedUserAccount.getBalance())
                        .setInboundTokenCount(updatedUserAccount.getInboundTokenCount())
                        .setOutboundTokenCount(updatedUserAccount.getOutboundTokenCount())
                        .setTotalTokenCount(updatedUserAccount.getTotalTokenCount())
                        .setActivated(updatedUserAccount.isActivated())
                        .setRequestedFunding(updatedUserAccount.isRequestedFunding()));
            }
        }

    }
}
