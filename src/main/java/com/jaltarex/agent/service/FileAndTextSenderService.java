/*
 * Singleton JavaFX service that posts a prepared JSON message to the procurement chat endpoint for
 * one conversation. The conversation is identified by the encoded topic in a header, and the
 * request is authorized with the stored JWT. Callers set the topic, the JSON body and optionally a
 * client before starting it. The task returns nothing and reports any failure by throwing.
 */
package com.jaltarex.agent.service;

import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.transformer.CodecTransformer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class FileAndTextSenderService extends Service<Void> {

    private static final FileAndTextSenderService INSTANCE = new FileAndTextSenderService();

    private final JwtHolder jwtHolder = JwtHolder.getInstance();
    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();
    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();

    private String topic;
    private String jsonRequest;
    private HttpClient client;

    private FileAndTextSenderService(){}

    public static FileAndTextSenderService getInstance() { return INSTANCE; }

    public void setTopic(String topic) { this.topic = topic; }

    public void setJsonRequest(String jsonRequest) {
        this.jsonRequest = jsonRequest;
    }

    public void setClient(HttpClient client) {
        this.client = client;
    }

    @Override
    protected Task<Void> createTask() {
        // Runs on the JavaFX thread when the service starts. It overwrites topic with its encoded
        // form before the task is created, so the header carries the encoded value.
        topic = CodecTransformer.encode(topic);
        return new Task<>() {
            @Override
            protected Void call() {
                // An injected client serves one run only, because the finally block closes it and
                // clears the field.
                client = client != null ? client : HttpClient.newHttpClient();
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.account.procurement.message")))
                            .header("Content-Type", "application/json")
                            .header("Authorization", jwtHolder.getToken())
                            .header("email_id", userContextHolder.getEmailId())
                            .header("conversation_id", topic)
                            .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                            .build();

                    HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // Both a non-200 status and any send error end up as a RuntimeException with
                    // this message; in the status case, the inner exception is nested as the
                    // cause.
                    if (httpResponse.statusCode() != 200) throw new RuntimeException("Failed to send message to procurement chat");

                    return null;
                } catch (Exception e) {
                    throw new RuntimeException("Failed to send message to procurement chat", e);
                }finally {
                    client.close();
                    // a closed client cannot be reused by the next run
                    client = null;
                }
            }
        };
    }
}
