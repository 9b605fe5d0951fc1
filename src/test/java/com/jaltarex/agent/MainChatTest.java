/*
 * Ordered UI tests of the main chat window, sharing one program run and one account. Each test
 * starts from the state the previous ones left: balance, topics, connection and selected topic.
 * The setup seeds an earlier topic with messages in several stored forms, logs in and waits for
 * the company name. The tests then change server state through the AccountStore bean or the
 * messaging template and check what the window shows. Some change UserContextHolder directly to
 * reach branches the server would not produce. The last test ends the program, so nothing can run
 * after it.
 */
package com.jaltarex.agent;

import com.jaltarex.agent.client.StompClientService;
import com.jaltarex.agent.helper.MainChatHelper;
import com.jaltarex.agent.service.DeleteTopicService;
import com.jaltarex.agent.service.FileAndTextSenderService;
import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.records.SearchResult;
import com.jaltarex.records.SupplierInfo;
import com.jaltarex.stub.AccountStore;
import com.jaltarex.stub.AccountStore.Account;
import com.jaltarex.transformer.CodecTransformer;

import java.awt.event.InputEvent;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.geometry.Point2D;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.sound.sampled.AudioSystem;

import org.fxmisc.richtext.StyleClassedTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 5 to 15: the main chat window, logged in against the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainChatTest extends AppTestSupport {

    private static final String EMAIL = "buyer@gmail.com";
    /**
     * The encoded email, used as the key for the store lookup and for this user's notification
     * destination.
     */
    private static final String EMAIL_ID = CodecTransformer.encode(EMAIL);
    private static final String EARLIER = "Earlier quotes";
    private static final String TOPIC = "Steel for the new hall";
    private static final String MAIN_CHAT = "AI Procurement Agent";

    private static AccountStore store;
    private static Account account;

    @BeforeAll
    static void start() {
        startStub();
        store = stub.getBean(AccountStore.class);
        store.create("Nordic Buyer", EMAIL, "secret");
        account = store.find(EMAIL_ID);
        // an earlier topic, in each form that the server stores
        String earlier = CodecTransformer.encode(EARLIER);
        // The topic is stored under its encoded name, while the window later lists it decoded as
        // EARLIER. The empty base64Data gives file entries with no content.
        store.addMessage(account, earlier, "USER", "[FILE][{\"fileName\":\"spec.pdf\",\"fileType\":\"application/pdf\",\"base64Data\":\"\"}]");
        store.addMessage(account, earlier, "ASSISTANT", "[FILE][{\"fileName\":\"offer.pdf\",\"fileType\":\"application/pdf\",\"base64Data\":\"\"}]");
        store.addMessage(account, earlier, "USER", "[DOC]hidden document text");
        // Test 8 expects only the text between the time tag and the attached-content marker to
        // appear as this user bubble. The [DOC] message is not expected to become a bubble.
        store.addMessage(account, earlier, "USER", "<current-time>2026-12-01T10:00</current-time>Quote for the spec[Attached Document Content]:hidden document text");
        store.addMessage(account, earlier, "ASSISTANT", "<current-time>2026-12-01T10:01</current-time>Here is **the quote**.");

        // Launched only after seeding, so the seeded topic exists before login.
        launch();
        waitForWindow("Procurement Agent - Login");
        login(EMAIL, "secret");
        waitForWindow(MAIN_CHAT);
        // The company name appearing marks that the account data has arrived, not only that the
        // window is shown.
        waitForText("#companyName", "Nordic Buyer");
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    private static Color balanceColour() {
        return (Color) ((Label) node("#balanceLabel")).getTextFill();
    }

    /**
     * Changes the balance on the server side, then waits until the label shows the formatted
     * value, e.g. 3 shows as $3.00.
     */
    private static void setBalance(double balance, String shown) {
        store.setBalance(EMAIL, balance);
        waitForText("#balanceLabel", shown);
    }

    @Test
    @Order(1)
    void addFundsSendsOneFundingRequestAndNewChatWarnsWithoutBalance() {
        // A new account starts at zero. The text input is hidden and New Chat leads to the budget
        // warning.
        assertEquals("$0.00", text("#balanceLabel"));
        assertFalse(shows("#textAreaContainer"));

        click("+ New Chat");
        waitUntil(() -> ROBOT.lookup("Budget Warning").tryQuery().isPresent());
        click("Add Funds Now");
        waitUntil(() -> ROBOT.lookup("Submit").tryQuery().isPresent());
        click("Submit");
        waitUntil(() -> ROBOT.lookup("Success").tryQuery().isPresent());
        click("OK");
        // After the first Submit, the store's JSON must record the request flag.
        assertTrue(store.toJson(account).contains("\"isRequestedFunding\":true"));

        // already requested: nothing is sent (the server would refuse an unknown user)
        UserContextHolder context = UserContextHolder.getInstance();
        ROBOT.interact(() -> context.setEmailId("unknown"));
        click("#fundingButton");
        click("Submit");
        waitUntil(() -> ROBOT.lookup("Success").tryQuery().isPresent());
        click("OK");

        // the server refuses the request
        ROBOT.interact(() -> context.setRequestedFunding(false));
        click("#fundingButton");
        click("Submit");
        waitUntil(() -> ROBOT.lookup("Error").tryQuery().isPresent());
        click("OK");
        // Restores the real id so later tests act for the seeded account.
        ROBOT.interact(() -> context.setEmailId(EMAIL_ID));
    }

    @Test
    @Order(2)
    void accountPanelFollowsTheBalancePushedByTheServer() {
        // Red at zero. The next steps cross into amber at 3 and green at 10, where the funding
        // button hides.
        assertEquals(Color.web("#ff6b6b"), balanceColour());
        assertTrue(shows("#fundingButton"));

        setBalance(3, "$3.00");
        assertEquals(Color.web("#ffbd2e"), balanceColour());
        assertTrue(shows("#fundingButton"));

        setBalance(10, "$10.00");
        assertEquals(Color.web("#50fa7b"), balanceColour());
        assertFalse(shows("#fundingButton"));

        // the thresholds themselves
        MainChatHelper helper = MainChatHelper.getInstance();
        HBox input = new HBox();
        Label balance = new Label();
        Button funding = new Button();
        UserContextHolder context = UserContextHolder.getInstance();
        ROBOT.interact(() -> {
            // 0.10 is still red and keeps the input visible, 5.00 is amber, and 0.009 hides the
            // input. The point where the input hides therefore lies between 0.009 and 0.10.
            context.setBalance(0.10);
            helper.updateUserAccountInfo(input, balance, new Label(), new Label(), funding);
            assertEquals(Color.web("#ff6b6b"), balance.getTextFill());
            assertTrue(input.isVisible());
            context.setBalance(5.00);
            helper.updateUserAccountInfo(input, balance, new Label(), new Label(), funding);
            assertEquals(Color.web("#ffbd2e"), balance.getTextFill());
            context.setBalance(0.009);
            helper.updateUserAccountInfo(input, balance, new Label(), new Label(), funding);
            assertFalse(input.isVisible());
            // Set back to 10 so the context matches the server balance for later tests.
            context.setBalance(10);
        });
    }

    @Test
    @Order(3)
    void newChatAddsTheTopicFirstAndSelectsIt() {
        ComboBox<String> topics = node("#conversationHistoryBox");
        // a non-Gmail address, for the e-mail connection that follows
        ROBOT.interact(() -> UserContextHolder.getInstance().setEmail("buyer@nordic.example"));

        click("+ New Chat");
        // Typing 60 characters leaves 50 in the field, so topic names are capped at 50.
        ROBOT.clickOn(".popup-container .text-field").write("x".repeat(60));
        assertEquals(50, ((TextField) node(".popup-container .text-field")).getLength());
        // A blank name is rejected: after Next, the list still holds only the earlier topic.
        fill(".popup-container .text-field", " ");
        click("Next");
        assertEquals(List.of(EARLIER), topics.getItems());

        // An existing name adds nothing, so the list holds no duplicates.
        newChat(EARLIER);
        assertEquals(List.of(EARLIER), topics.getItems());

        newChat(TOPIC);
        // A new topic goes to the front of the list and becomes the selected one.
        assertEquals(List.of(TOPIC, EARLIER), topics.getItems());
        assertEquals(TOPIC, topics.getValue());
    }

    private static void newChat(String topic) {
        click("+ New Chat");
        fill(".popup-container .text-field", topic);
        click("Next");
    }

    private static void select(String topic) {
        ComboBox<String> topics = node("#conversationHistoryBox");
        ROBOT.interact(() -> topics.getSelectionModel().select(topic));
    }

    @Test
    @Order(4)
    void connectEmailActivatesTheAccount() throws Exception {
        UserContextHolder context = UserContextHolder.getInstance();
        // With the address set in the previous test, which is not at gmail.com, an unactivated
        // account shows the connection button instead of the input.
        waitUntil(() -> shows("#emailConnectionButton"));
        assertFalse(shows("#textAreaContainer"));

        click("#emailConnectionButton");
        waitUntil(() -> ROBOT.lookup("Unsupported Email Provider").tryQuery().isPresent());
        click("OK");
        // For such an address a dialog explains the limit. The account is then activated on the
        // server, and the window shows the input.
        waitUntil(() -> store.toJson(account).contains("\"isActivated\":true"));
        waitUntil(() -> shows("#textAreaContainer") && !shows("#emailConnectionButton"));

        // a Gmail address: the provider's connect page activates the account
        ROBOT.interact(() -> context.setEmail(EMAIL).setActivated(false));
        select(EARLIER);
        waitUntil(() -> shows("#emailConnectionButton"));
        // For this provider the button carries an image as its graphic.
        assertInstanceOf(ImageView.class, ((Button) node("#emailConnectionButton")).getGraphic());
        click("#emailConnectionButton");
        // what the browser does with the page it is sent to
        String page = CommonConfigUtils.getInstance().getString("url.api.auth.google.connect") + "?userId=" + EMAIL;
        // The test requests the connect page itself, with the email as user id. Activation then
        // reaches the window without a browser.
        try (HttpClient client = HttpClient.newHttpClient()) {
            client.send(HttpRequest.newBuilder(URI.create(page)).build(), HttpResponse.BodyHandlers.discarding());
        }
        waitUntil(() -> shows("#textAreaContainer") && !shows("#emailConnectionButton"));
    }

    private static List<String> bubbles(String styleClass) {
        VBox chat = node("#chatContainer");
        // The texts of the chat bubbles with the given style class, in their order in the
        // container.
        return chat.lookupAll("." + styleClass).stream().map(area -> ((StyleClassedTextArea) area).getText()).toList();
    }

    @Test
    @Order(5)
    void chatShowsTheUserBubbleThenStreamsTheReplyIntoOneBubble() {
        select(TOPIC);
        waitUntil(() -> shows("#textAreaContainer"));
        assertFalse(shows("#sendMessagesButton"));
        fill("#chatInput", "We need steel pipes");
        assertTrue(shows("#sendMessagesButton"));

        VBox chat = node("#chatContainer");
        // An array so the lambda can set it. The listener records whether any added row held a
        // progress indicator, even if that row is removed again before the check.
        boolean[] thinking = {false};
        chat.getChildren().addListener((javafx.collections.ListChangeListener<Node>) change -> {
            while (change.next()) {
                thinking[0] |= change.getAddedSubList().stream().anyMatch(row -> row.lookup(".progress-indicator") != null);
            }
        });
        click("#sendMessagesButton");
        // Checked straight after the click: the user bubble appears before any reply arrives.
        assertEquals(List.of("We need steel pipes"), bubbles("user-message"));
        assertTrue(thinking[0]);

        // All reply tokens must land in one ai-message bubble. The wait ends when its text ends
        // with the last streamed words.
        waitUntil(() -> bubbles("ai-message").size() == 1 && bubbles("ai-message").getFirst().endsWith("search outcomes."));
        StyleClassedTextArea reply = (StyleClassedTextArea) chat.lookup(".ai-message");
        assertTrue(reply.getText().startsWith("I read your request about steel, pipes."));
        // Bold markup in the stream becomes a bold-text style on those characters, while the start
        // of the reply stays plain.
        assertTrue(reply.getStyleOfChar(reply.getText().indexOf("steel")).contains("bold-text"));
        assertFalse(reply.getStyleOfChar(0).contains("bold-text"));
    }

    @Test
    @Order(6)
    void searchOutcomesShowEachSearchNewestFirstEscaped() {
        // One search result was pushed during the previous chat, so the dot and the button are
        // already visible. A second push below brings the stored results to two.
        waitUntil(() -> shows("#notificationDot") && shows("#searchOutcomeButton"));
        // Markup characters in the fields check that the outcomes page escapes them.
        SupplierInfo odd = new SupplierInfo("<b>Odd & Co</b>", List.of("sales@odd.example"), List.of("+1 <2>"), "https://odd.example", "Pipes 'n' more");
        byte[] newer = new com.google.gson.Gson().toJson(new SearchResult(List.of(odd))).getBytes(StandardCharsets.UTF_8);
        // Sent straight to this user's notification destination, as a server push would arrive.
        stub.getBean(org.springframework.messaging.simp.SimpMessagingTemplate.class).convertAndSend("/topic/notifications/" + EMAIL_ID, newer);
        waitUntil(() -> com.jaltarex.common.storage.DataStorage.getMapSupplierInfos().size() == 2);
        // each alert's audio line is released once it has played
        waitUntil(() -> Arrays.stream(AudioSystem.getMixerInfo()).mapToInt(info -> AudioSystem.getMixer(info).getSourceLines().length).sum() == 0);

        click("#searchOutcomeButton");
        waitForWindow("Procurement Agent AI - Search Outcomes");
        // Opening the outcomes clears the dot.
        assertFalse(shows("#notificationDot"));
        WebView webView = node("#webView");
        waitUntil(() -> webView.getEngine().getDocument() != null
                && webView.getEngine().getDocument().getElementsByTagName("table").getLength() == 2);
        String[] html = new String[1];
        ROBOT.interact(() -> html[0] = (String) webView.getEngine().executeScript("document.body.innerHTML"));
        // The escaped name from the newer result comes before the supplier of the older one, so
        // the newest result is listed first.
        assertTrue(html[0].indexOf("&lt;b&gt;Odd &amp; Co&lt;/b&gt;") < html[0].indexOf("Nordic Steel AB"));
        assertTrue(html[0].contains("href=\"mailto:orders@nordicsteel.example\""));
        assertTrue(html[0].contains("+1 &lt;2&gt;"));

        click("Back to chat");
        waitForWindow(MAIN_CHAT);
    }

    @Test
    @Order(7)
    void attachAddsCardsUpToTwentyFiveMegabytesAndSendsThemOverHttp() throws Exception {
        Path folder = Files.createDirectories(Path.of("/tmp/procurement-agent-test"));
        Path spec = Files.writeString(folder.resolve("spec.pdf"), "%PDF-1.4 steel pipes");
        Path large = folder.resolve("large.zip");
        try (RandomAccessFile file = new RandomAccessFile(large.toFile(), "rw")) {
            // setLength makes a 26 MiB file without writing it, just over the 25 MiB limit. The
            // upload error shows and no card is added.
            file.setLength(26L * 1024 * 1024);
        }

        attach(large);
        waitUntil(() -> ROBOT.lookup("Error While Uploading Files").tryQuery().isPresent());
        click("OK");
        assertFalse(shows("#attachmentContainer"));

        attach(spec);
        waitUntil(() -> shows("#attachmentContainer"));
        assertTrue(shows("#sendMessagesButton"));
        click("#sendMessagesButton");
        waitUntil(() -> ROBOT.lookup("spec.pdf").tryQuery().isPresent());
        waitUntil(() -> bubbles("ai-message").stream().anyMatch(reply -> reply.contains("spec.pdf")));
        // The sent file is stored in history with the [FILE] marker, like the seeded messages.
        assertTrue(store.historyJson(account).contains("[FILE]"));
    }

    /** Chooses the file in the system's file dialog: its path pasted into the location field. */
    private static void attach(Path file) throws Exception {
        // The path goes on the clipboard so it can be pasted into the native dialog, which the
        // JavaFX robot cannot query.
        ROBOT.interact(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, file.toString())));
        ROBOT.clickOn("Attach");
        // the dialog's white file list covers the middle of the screen once it is open
        java.awt.Robot screen = new java.awt.Robot();
        // Polls the screen pixel at 640,400 until its green channel exceeds 240, which is taken as
        // the dialog being open. This ties the test to that screen position.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> screen.getPixelColor(640, 400).getGreen() > 240);
        Thread.sleep(500);
        // The click focuses the dialog. Ctrl+L opens its location field and Ctrl+V pastes the
        // path. The pauses give the native dialog time to react.
        ROBOT.moveTo(new Point2D(640, 400)).clickOn(MouseButton.PRIMARY);
        ROBOT.press(KeyCode.CONTROL).type(KeyCode.L).type(KeyCode.V).release(KeyCode.CONTROL);
        Thread.sleep(500);
        ROBOT.type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    @Order(8)
    void choosingATopicShowsItsHistoryAndMovesTheConnectionToIt() {
        // Choosing a topic reloads its history and moves the reply subscription to it.
        select(EARLIER);
        waitUntil(() -> bubbles("ai-message").size() == 1);
        assertTrue(ROBOT.lookup("spec.pdf").tryQuery().isPresent());
        // the agent's files show as cards too
        assertTrue(ROBOT.lookup("offer.pdf").tryQuery().isPresent());
        // Of the seeded user messages only the typed text shows. The time tag, the attached
        // content and the [DOC] message do not become bubbles.
        assertEquals(List.of("Quote for the spec"), bubbles("user-message"));
        // Bold markers are removed from the stored reply text.
        assertEquals(List.of("Here is the quote."), bubbles("ai-message"));

        fill("#chatInput", "Any timber offers?");
        click("#sendMessagesButton");
        // A second reply arriving in this topic shows that the connection now follows EARLIER.
        waitUntil(() -> bubbles("ai-message").size() == 2 && bubbles("ai-message").getLast().contains("Alpine Timber AG"));
    }

    @Test
    @Order(9)
    void deleteRemovesTheOpenTopicFromTheServerAndTheList() {
        ComboBox<String> topics = node("#conversationHistoryBox");
        click("#conversationHistoryBox");
        // Finds the drop-down cell of the earlier topic and clicks the button inside it.
        Node cell = ROBOT.lookup(".list-view .list-cell").match(c -> EARLIER.equals(((ListCell<?>) c).getItem())).query();
        ROBOT.clickOn(ROBOT.from(cell).lookup(".button").queryButton());
        waitUntil(() -> ROBOT.lookup("Delete Topic?").tryQuery().isPresent());
        click("Delete");

        // The deleted topic was the open one. Afterwards only the topic from test 3 remains.
        waitUntil(() -> topics.getItems().equals(List.of(TOPIC)));
        // the chat of the deleted topic is gone (the list moves on to the next topic)
        assertFalse(bubbles("user-message").contains("Quote for the spec"));
        // The store no longer holds any message under the encoded topic name.
        assertFalse(store.historyJson(account).contains(CodecTransformer.encode(EARLIER)));
    }

    @Test
    @Order(10)
    void voiceButtonTogglesTheListeningOverlay() {
        select(TOPIC);
        waitUntil(() -> shows("#chatAiButton"));
        click("#chatAiButton");
        assertTrue(shows("#voiceOverlay"));
        assertEquals("Listening for voice prompt...", text("#transcriptionLabel"));
        // Stop hides the overlay again.
        click("Stop");
        assertFalse(shows("#voiceOverlay"));
    }

    @Test
    @Order(11)
    void deleteAndFileSendingFailWhenTheServerRefuses() {
        JwtHolder jwt = JwtHolder.getInstance();
        String token = jwt.getToken();
        // A token the stub did not issue makes it refuse both requests.
        jwt.setToken("not-issued");
        DeleteTopicService delete = new DeleteTopicService();
        delete.setTopicName(TOPIC);
        FileAndTextSenderService sender = FileAndTextSenderService.getInstance();
        sender.setTopic(TOPIC);
        sender.setJsonRequest("{\"text\":\"hi\"}");
        // Services must be started on the JavaFX thread. The shared sender is restarted because it
        // may already have run.
        ROBOT.interact(() -> {
            delete.start();
            sender.restart();
        });
        // Both must end FAILED. The real token is then restored for the last test.
        waitUntil(() -> delete.getState() == Worker.State.FAILED && sender.getState() == Worker.State.FAILED);
        jwt.setToken(token);
    }

    @Test
    @Order(12)
    void powerOffEndsTheProgramWhileTheWindowIgnoresItsCloseButton() throws Exception {
        Stage stage = window(MAIN_CHAT);
        // A close request to the window is ignored, so the stage stays shown.
        ROBOT.interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(stage.isShowing());

        Thread fxThread = fxThread();
        // a plain click: the program ends before it could answer the robot's checks
        ROBOT.moveTo("Power Off");
        java.awt.Robot mouse = new java.awt.Robot();
        mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits up to 10 s for the JavaFX thread to end, which shows that Power Off stopped the
        // toolkit.
        fxThread.join(10_000);
        assertFalse(fxThread.isAlive());
        // After the program ends, no chat connection remains either.
        assertFalse(StompClientService.getInstance().isConnected());
    }
}
