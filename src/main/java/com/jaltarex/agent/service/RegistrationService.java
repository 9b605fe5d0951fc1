/*
 * Singleton JavaFX service that creates an account by POSTing the serialized UserAccount to the
 * create-account endpoint. The body contains every field, including the password and the zeroed
 * counters. The service returns the raw HTTP status code rather than deciding success, leaving the
 * caller to interpret it.
 */
package com.jaltarex.agent.service;

import com.google.gson.Gson;
import com.jaltarex.agent.module.UserAccount;
import com.jaltarex.common.CommonConfigUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class RegistrationService extends Service<Integer> {

    private static final RegistrationService INSTANCE = new RegistrationService();

    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();
    private HttpClient client;
    private UserAccount userAccount;

    public static RegistrationService getInstance() { return INSTANCE; }

    public void setHttpClient(HttpClient client) {
        this.client = client;
    }

    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    @Override
    protected Task<Integer> createTask() {
        // setUserAccount must be called before start, because the request body is captured here
        // when the task is created.
        String json = new Gson().toJson(userAccount);
        return new Task<>() {
            @Override
            protected Integer call() throws Exception {
                client = client == null ? HttpClient.newHttpClient() : client;
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.create.account")))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json))
                            .build();

                    HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // Every status, including error statuses, is a normal result. Only transport
                    // failures make the task fail.
                    return httpResponse.statusCode();

                }finally {
                    client.close();
                    // a closed client cannot be reused by the next run
                    client = null;
                }
            }
        };
    }
}
