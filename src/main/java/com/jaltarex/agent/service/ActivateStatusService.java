/*
 * Singleton JavaFX service that asks the backend to activate the current user's account. It sends
 * a GET request with the stored JWT and the user's email as headers. The task yields nothing and
 * signals failure only by throwing, which puts the service into its failed state.
 */
package com.jaltarex.agent.service;

import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.JwtHolder;
import com.jaltarex.common.models.UserContextHolder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ActivateStatusService extends Service<Void> {

    private static final String FAILED_TO_ACTIVATE_USER_ACCOUNT = "Failed to activate user account";
    private static final ActivateStatusService INSTANCE = new ActivateStatusService();

    private final JwtHolder jwtHolder = JwtHolder.getInstance();
    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();
    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();
    /**
     * Either injected through setHttpClient or created on the first run, then kept and reused by
     * later runs.
     */
    private HttpClient client;

    private ActivateStatusService(){}

    public static ActivateStatusService getInstance() { return INSTANCE; }

    public void setHttpClient(HttpClient client) { this.client = client; }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() {
                client = client == null ? HttpClient.newHttpClient() : client;
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.update.activate")))
                            .header("Authorization", jwtHolder.getToken())
                            .header("email_id", userContextHolder.getEmailId())
                            .GET().build();

                    HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // A non-200 status is thrown here and then wrapped again by the catch below.
                    // Callers therefore see the same message, with this exception as the cause.
                    if (httpResponse.statusCode() != 200) throw new RuntimeException(FAILED_TO_ACTIVATE_USER_ACCOUNT);

                    return null;
                } catch (Exception e) {
                    // Also wraps errors from send, such as network failures or interruption.
                    throw new RuntimeException(FAILED_TO_ACTIVATE_USER_ACCOUNT, e);
                }
            }
        };
    }
}
