/*
 * Checks that the chat history parser turns the server's nested JSON into a map from decoded topic
 * names to Message objects, keeping the topics' order, and that text which is not JSON makes it
 * throw. The outer object's jsonTopicsHistory field holds a JSON string, which maps encoded topic
 * names to lists of message JSON texts built by the message helper.
 */
package com.jaltarex.agent.service;

import com.google.gson.Gson;
import com.jaltarex.common.models.message.Message;
import com.jaltarex.common.models.message.Type;
import com.jaltarex.transformer.CodecTransformer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChatHistoryServiceTest {

    private final Gson gson = new Gson();

    private String message(String type, String content) {
        return gson.toJson(Map.of("type", type, "content", content));
    }

    @Test
    void historyKeepsTheTopicOrderWithDecodedNamesAndTheirMessages() {
        // A LinkedHashMap keeps insertion order, so the expected key order asserted below is the
        // order the topics are put here.
        Map<String, List<String>> topics = new LinkedHashMap<>();
        // Umlauts in the name make the test fail unless the parser decodes with CodecTransformer,
        // and the markdown must come back unchanged.
        topics.put(CodecTransformer.encode("Stühle für Berlin"), List.of(message("USER", "Need chairs"), message("ASSISTANT", "**Found** two")));
        topics.put(CodecTransformer.encode("Older topic"), List.of(message("USER", "Hello")));
        // The topics map becomes a string that is then wrapped as a string value, so the parser
        // has to read JSON twice.
        String json = gson.toJson(Map.of("jsonTopicsHistory", gson.toJson(topics)));

        Map<String, List<Message>> history = ChatHistoryService.getInstance().parseChatHistoryJson(json);

        assertEquals(List.of("Stühle für Berlin", "Older topic"), List.copyOf(history.keySet()));
        List<Message> messages = history.get("Stühle für Berlin");
        assertEquals(List.of(Type.USER, Type.ASSISTANT), messages.stream().map(Message::getType).toList());
        assertEquals(List.of("Need chairs", "**Found** two"), messages.stream().map(Message::getContent).toList());
    }

    @Test
    void historyThatIsNotJsonFails() {
        assertThrows(RuntimeException.class, () -> ChatHistoryService.getInstance().parseChatHistoryJson("<html>"));
    }
}
