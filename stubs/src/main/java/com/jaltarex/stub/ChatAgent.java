/*
 * Stand-in for the Procurement Agent's backend server: the chat agent. Each message is stored in the topic's
 * history, answered by a stand-in for the LLM (a reply computed from the message, streamed a few words at a time),
 * charged by its tokens, and searched against a small supplier data file.
 */
package com.jaltarex.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltarex.model.message.FilePayload;
import com.jaltarex.model.message.ProcurementMessage;
import com.jaltarex.records.SearchResult;
import com.jaltarex.records.SupplierInfo;
import com.jaltarex.stub.AccountStore.Account;
import com.jaltarex.transformer.CodecTransformer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

@Controller
public class ChatAgent {

    private static final Set<String> COMMON_WORDS = Set.of("need", "want", "with", "from", "that", "this", "have",
            "please", "supplier", "find", "looking", "some", "about", "would", "like", "for", "and", "the");

    private final AccountStore store;
    private final SimpMessagingTemplate messaging;
    private final ExecutorService replies = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().factory());
    private final Gson gson = new Gson();
    private final List<SupplierInfo> suppliers;

    @Value("${stub.price-per-token}")
    private double pricePerToken;

    public ChatAgent(AccountStore store, SimpMessagingTemplate messaging) throws Exception {
        this.store = store;
        this.messaging = messaging;
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/suppliers.json"), StandardCharsets.UTF_8)) {
            this.suppliers = gson.fromJson(reader, new TypeToken<List<SupplierInfo>>() {}.getType());
        }
    }

    /** A chat message sent over STOMP for the current topic. */
    @MessageMapping("/chat")
    public void onChat(@Header("Authorization") String token, @Header("email_id") String emailId,
                       @Header("conversation_id") String topic, @Payload byte[] payload) {
        Account account = store.authorized(token, emailId);
        if (account != null) {
            handle(account, topic, new String(payload, StandardCharsets.UTF_8));
        }
    }

    public void handle(Account account, String topic, String json) {
        ProcurementMessage message = gson.fromJson(json, ProcurementMessage.class);
        String text = message.getText() == null ? "" : message.getText().trim();
        List<FilePayload> files = message.getFiles() == null ? List.of() : message.getFiles();

        String time = "<current-time>" + OffsetDateTime.now() + "</current-time>";
        if (files.isEmpty()) {
            store.addMessage(account, topic, "USER", time + text);
        } else {
            String documents = files.stream().map(ChatAgent::documentText).collect(Collectors.joining("\n"));
            store.addMessage(account, topic, "USER", "[FILE]" + gson.toJson(files));
            store.addMessage(account, topic, "USER", text.isEmpty()
                    ? "[DOC]" + documents
                    : time + text + "[Attached Document Content]:" + documents);
        }

        List<String> words = words(text + " " + files.stream().map(FilePayload::getFileName).collect(Collectors.joining(" ")));
        List<SupplierInfo> matches = suppliers.stream()
                .filter(supplier -> words(supplier.companyName() + " " + supplier.description()).stream()
                        .anyMatch(known -> words.stream().anyMatch(word -> sameWord(known, word))))
                .toList();
        String reply = reply(words, files, matches);
        replies.execute(() -> stream(account, topic, text, reply, matches));
    }

    private void stream(Account account, String topic, String text, String reply, List<SupplierInfo> matches) {
        String destination = "/topic/reply/" + CodecTransformer.encode(account.email) + "/" + topic;
        // a few words a piece, a **bold** span never cut in two
        String[] pieces = Pattern.compile("\\*\\*[^*]+\\*\\*\\S*\\s*|\\S+\\s*").matcher(reply).results()
                .map(MatchResult::group).toArray(String[]::new);
        for (int i = 0; i < pieces.length; i += 3) {
            messaging.convertAndSend(destination, String.join("", Arrays.copyOfRange(pieces, i, Math.min(i + 3, pieces.length))));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        store.addMessage(account, topic, "ASSISTANT", reply);

        int inbound = text.isBlank() ? 0 : text.split("\\s+").length;
        int outbound = pieces.length;
        synchronized (account) {
            account.inboundTokenCount += inbound;
            account.outboundTokenCount += outbound;
            account.balance -= (inbound + outbound) * pricePerToken;
        }
        store.push(account);

        if (!matches.isEmpty()) {
            messaging.convertAndSend("/topic/notifications/" + CodecTransformer.encode(account.email),
                    gson.toJson(new SearchResult(matches)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String reply(List<String> words, List<FilePayload> files, List<SupplierInfo> matches) {
        StringBuilder reply = new StringBuilder("I read your request about **")
                .append(words.isEmpty() ? "your documents" : String.join(", ", words)).append("**.");
        if (!files.isEmpty()) {
            reply.append(" I received **").append(files.size()).append(" document(s)**: ")
                    .append(files.stream().map(FilePayload::getFileName).collect(Collectors.joining(", "))).append('.');
        }
        if (matches.isEmpty()) {
            reply.append(" I found no matching supplier yet: tell me more about the goods you need.");
        } else {
            reply.append(" I found **").append(matches.size()).append(" supplier(s)**: ")
                    .append(matches.stream().map(SupplierInfo::companyName).collect(Collectors.joining(", ")))
                    .append(". Their details are in your search outcomes.");
        }
        return reply.toString();
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> word.length() > 2 && !COMMON_WORDS.contains(word))
                .distinct().toList();
    }

    /** The same word, or its plural. */
    private static boolean sameWord(String one, String other) {
        String shorter = one.length() <= other.length() ? one : other;
        String longer = shorter == one ? other : one;
        return longer.equals(shorter) || (shorter.length() > 3 && longer.equals(shorter + "s"));
    }

    private static String documentText(FilePayload file) {
        int size = file.getBase64Data() == null ? 0 : Base64.getDecoder().decode(file.getBase64Data()).length;
        return file.getFileName() + " (" + size + " bytes)";
    }
}
