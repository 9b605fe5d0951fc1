/*
 * JavaFX service that checks login credentials by POSTing them, serialized as JSON, to the
 * validation endpoint and reports the outcome as a boolean. On a 200 response it also stores the
 * returned access token in the shared JWT holder. The other services send that token as their
 * Authorization header.
 */
package com.jaltarex.agent.service;

import com.google.gson.Gson;
import com.jaltarex.agent.module.TokenWrapper;
import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserValidate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoginValidationService extends Service<Boolean> {

    private final UserValidate userValidate;
    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();
    private final JwtHolder jwtHolder = JwtHolder.getInstance();
    private HttpClient client;

    public LoginValidationService(final UserValidate userValidate) {
        this.userValidate = userValidate;
    }

    public void setHttpClient(HttpClient client) {
        this.client = client;
    }

    @Override
    protected Task<Boolean> createTask() {
        // The credentials are serialized once per run, on the JavaFX thread, before the task
        // starts.
        String json = new Gson().toJson(userValidate);
        return new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                client = client == null ? HttpClient.newHttpClient() : client;
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.login.validate")))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json))
                            .build();

                    HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());

                    if (httpResponse.statusCode() == 200) {
                        // If the body has no accessToken field, the record holds null, and that
                        // null becomes the stored token.
                        TokenWrapper tokenWrapper = new Gson().fromJson(httpResponse.body(), TokenWrapper.class);
                        jwtHolder.setToken(tokenWrapper.accessToken());
                    }

                    // Any status other than 200 yields false rather than an exception. Send or
                    // parse errors propagate and make the task fail.
                    return httpResponse.statusCode() == 200;

                }finally {
                    client.close();
                    // a closed client cannot be reused by the next run
                    client = null;
                }
            }
        };
    }
}
