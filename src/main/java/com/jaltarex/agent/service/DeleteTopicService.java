/*
 * JavaFX service that deletes one conversation topic on the backend. It POSTs a JSON body whose
 * conversation id joins the user's email with the encoded topic name. Unlike the singleton
 * services it is created with new, and setTopicName must be called before the service starts.
 */
package com.jaltarex.agent.service;

import com.google.gson.Gson;
import com.jaltarex.agent.module.DeleteTopicRequest;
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

public class DeleteTopicService extends Service<Void> {

    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();
    private final JwtHolder jwtHolder = JwtHolder.getInstance();
    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();

    private String topicName;

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    protected Task<Void> createTask() {
        // The id and the JSON are built in createTask, which the Service calls on the JavaFX
        // thread at start. A later change to topicName therefore affects only the next run.
        DeleteTopicRequest request = new DeleteTopicRequest(
                concatConversationId(userContextHolder.getEmailId(), CodecTransformer.encode(topicName))
        );

        String json = new Gson().toJson(request);

        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // try-with-resources closes this fresh client whether the send succeeds or throws.
                try (HttpClient httpClient = HttpClient.newHttpClient()) {

                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.account.delete.topic")))
                            .header("Content-Type", "application/json")
                            .header("Authorization", jwtHolder.getToken())
                            .header("email_id", userContextHolder.getEmailId())
                            .POST(HttpRequest.BodyPublishers.ofString(json))
                            .build();

                    HttpResponse<String> httpResponse = httpClient.send(
                            request,
                            HttpResponse.BodyHandlers.ofString()
                    );

                    // A non-200 status, like any send failure, leaves call by throwing, so the
                    // service ends in the failed state rather than succeeded.
                    if (httpResponse.statusCode() != 200) throw new RuntimeException("Failed to delete topic");

                    return null;
                }
            }
        };
    }

    private String concatConversationId(String emailId, String topicName) {
        return emailId + ":" + topicName;
    }

}
