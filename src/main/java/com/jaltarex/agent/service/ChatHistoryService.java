package com.jaltarex.agent.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.models.UserValidate;
import com.jaltarex.common.models.message.Message;
import com.jaltarex.transformer.CodecTransformer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the user's chat topics and their messages. Topic names keep the order the server sends.
 */
public class ChatHistoryService extends Service<Map<String, List<Message>>> {

    private static final ChatHistoryService INSTANCE = new ChatHistoryService();

    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();
    private final JwtHolder jwtHolder = JwtHolder.getInstance();

    private final ObjectMapper mapper = new ObjectMapper();

    private UserValidate userValidate;

    private ChatHistoryService() {}

    public static ChatHistoryService getInstance() {
        return INSTANCE;
    }

    /**
     * Must be set before start; a null value makes the URL line throw a NullPointerException.
     */
    public void setUserValidate(UserValidate userValidate) {
        this.userValidate = userValidate;
    }

    @Override
    protected Task<Map<String, List<Message>>> createTask() {
        return new Task<>() {
            @Override
            protected Map<String, List<Message>> call() throws Exception {
                try (HttpClient client = HttpClient.newHttpClient()) {

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.account.chat.history") + userValidate.emailId()))
                            .header("Content-Type", "application/json")
                            .header("Authorization", jwtHolder.getToken())
                            .GET().build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                    Map<String, List<Message>> chatHistory = parseChatHistoryJson(response.body());

                    // Queued before the task's own success update, so the holder is filled before
                    // onSucceeded handlers run.
                    Platform.runLater(() -> UserContextHolder.getInstance().setChatHistory(chatHistory));

                    return chatHistory;
                }
            }
        };
    }

    /**
     * The body holds a JSON string field, jsonTopicsHistory, that is itself JSON: topic key mapped
     * to a list of strings, each a serialized Message.
     */
    Map<String, List<Message>> parseChatHistoryJson(String rawJson) {
            try {
                JsonNode rootNode = mapper.readTree(rawJson);

                // A missing field makes get return null; the resulting NullPointerException is
                // rethrown as a parse failure.
                String innerJsonString = rootNode.get("jsonTopicsHistory").asText();

                // Jackson builds this map as a LinkedHashMap, keeping the topic order of the inner
                // JSON.
                Map<String, List<String>> intermediateMap = mapper.readValue(
                        innerJsonString,
                        new TypeReference<>() {}
                );

                Map<String, List<Message>> result = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> entry : intermediateMap.entrySet()) {
                    List<Message> messageList = new ArrayList<>();
                    for (String messageJson : entry.getValue()) {
                        // One malformed message fails the whole parse, not just its topic.
                        Message message = mapper.readValue(messageJson, Message.class);
                        messageList.add(message);
                    }
                    // Keys arrive encoded by CodecTransformer. If two keys decode to the same
                    // name, the later one replaces the earlier.
                    result.put(CodecTransformer.decode(entry.getKey()), messageList);
                }

                return result;

            } catch (Exception e) {
                throw new RuntimeException("Failed to parse chat history JSON", e);
            }
    }
}
