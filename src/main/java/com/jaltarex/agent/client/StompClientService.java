/*
 * Keeps one STOMP session over WebSocket for the current user. Its reply subscription is bound to
 * the topic set before connect is called. connect drops any earlier session, then opens a new one
 * with the JWT and user id as connect headers. Once the session is established, it subscribes to
 * three destinations that feed the given callbacks. sendMessage and isConnected read the same
 * pending session future. sendMessage reads the topic at each send, so setTopic changes the
 * conversation id of outgoing messages at once, but replies follow the new topic only after the
 * next connect.
 */
package com.jaltarex.agent.client;

import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserContextHolder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * STOMP over WebSocket connection of the logged-in user to the chat of one topic: it receives the AI reply
 * tokens of that topic, the user's search-result notifications and account updates, and sends chat messages.
 */
public class StompClientService {

    /**
     * The single shared instance, so the session and topic fields hold for the whole program.
     */
    private static final StompClientService INSTANCE = new StompClientService();

    private final WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();
    private final JwtHolder jwtHolder = JwtHolder.getInstance();

    /**
     * A future rather than a session, so callers need not wait for the handshake. null means
     * disconnected or never connected. A future that completed exceptionally means the last
     * connect failed.
     */
    private volatile CompletableFuture<StompSession> session;
    private volatile String topic;

    private StompClientService() {}

    public static StompClientService getInstance() {
        return INSTANCE;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void connect(String url, Consumer<String> onMessage, Consumer<byte[]> onNotification, Consumer<String> onAccountUpdates) {
        // Closing the old session first keeps only one set of subscriptions alive, so replies are
        // not delivered twice.
        disconnect();
        String emailId = userContextHolder.getEmailId();
        // The topic is read once, here. A topic set after this call does not move the reply
        // subscription.
        String replyDestination = "/topic/reply/" + emailId + "/" + topic;

        StompHeaders connectHeaders = new StompHeaders();
        connectHeaders.add("Authorization", jwtHolder.getToken());
        connectHeaders.add("email_id", emailId);

        session = stompClient.connectAsync(url, new WebSocketHttpHeaders(), connectHeaders, new StompSessionHandlerAdapter() {
                    @Override
                    public void handleTransportError(StompSession stompSession, Throwable exception) {
                        System.err.println("Chat connection error: " + exception.getMessage());
                    }
                })
                .thenApply(stompSession -> {
                    subscribe(stompSession, replyDestination,
                            payload -> onMessage.accept(new String(payload, StandardCharsets.UTF_8)));
                    subscribe(stompSession, "/topic/notifications/" + emailId, onNotification);
                    subscribe(stompSession, "/topic/account/" + emailId,
                            payload -> onAccountUpdates.accept(new String(payload, StandardCharsets.UTF_8)));
                    return stompSession;
                });
        // This only logs. The stored future itself still completes exceptionally, which
        // isConnected and sendMessage check.
        session.exceptionally(exception -> {
            System.err.println("Failed to connect to the chat: " + exception.getMessage());
            return null;
        });
    }

    public boolean isConnected() {
        CompletableFuture<StompSession> current = session;
        // join cannot block here, because isDone was checked first and an exceptional future was
        // excluded.
        return current != null && current.isDone() && !current.isCompletedExceptionally() && current.join().isConnected();
    }

    public void disconnect() {
        CompletableFuture<StompSession> current = session;
        // Cleared before the old future is handled, so other callers see the disconnected state at
        // once. If that connect is still pending, the disconnect runs when it completes.
        session = null;
        if (current != null) {
            current.thenAccept(stompSession -> {
                if (stompSession.isConnected()) stompSession.disconnect();
            });
        }
    }

    /**
     * Sends a chat message (ProcurementMessage JSON) to the topic of the connection.
     */
    public void sendMessage(String json) {
        StompHeaders headers = new StompHeaders();
        headers.setDestination("/app/chat");
        headers.add("Authorization", jwtHolder.getToken());
        headers.add("email_id", userContextHolder.getEmailId());
        headers.add("conversation_id", topic);

        CompletableFuture<StompSession> current = session;
        // A still-pending future passes this check. The send is queued with thenAccept and happens
        // once the session is ready; it does not happen if that connect fails.
        if (current == null || current.isCompletedExceptionally()) throw new IllegalStateException("Not connected to the chat");
        current.thenAccept(stompSession -> stompSession.send(headers, json.getBytes(StandardCharsets.UTF_8)));
    }

    private static void subscribe(StompSession stompSession, String destination, Consumer<byte[]> consumer) {
        stompSession.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Raw bytes let each caller choose the decoding: replies and account updates
                // become UTF-8 strings, while notifications stay bytes.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                consumer.accept((byte[]) payload);
            }
        });
    }
}
