/*
 * JavaFX service that fetches the account details for a user's email and copies them into the
 * shared user context. The response JSON is parsed into a UserAccount on the worker thread, and
 * the copy into the context is posted to the JavaFX thread. HTTP errors and empty bodies are only
 * logged to standard error, and the task still completes with null.
 */
package com.jaltarex.agent.service;

import com.google.gson.Gson;
import com.jaltarex.agent.module.UserAccount;
import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.models.UserValidate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UserAccountDetailsService extends Service<Void> {

    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();
    private final UserValidate userValidate;
    private HttpClient client;

    public UserAccountDetailsService(final UserValidate userValidate) {
        this.userValidate = userValidate;
    }

    public void setHttpClient(HttpClient client) {
        this.client = client;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                client = client != null ? client : HttpClient.newHttpClient();
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.account.details") + userValidate.emailId()))
                            .header("Content-Type", "application/json")
                            .GET()
                            .build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // Any 2xx status counts as success here, not only 200 as in the other
                    // services.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        UserAccount updatedUserAccount = new Gson().fromJson(response.body(), UserAccount.class);
                        // Gson returns null for an empty body, which is the case this branch
                        // handles.
                        if (updatedUserAccount != null) {
                            // Posted with runLater so the shared context is changed only on the
                            // JavaFX thread. The account name from the response is stored as the
                            // company name.
                            Platform.runLater(() -> {
                                UserContextHolder.getInstance()
                                        .setCompanyName(updatedUserAccount.getName())
                                        .setBalance(updatedUserAccount.getBalance())
                                        .setInboundTokenCount(updatedUserAccount.getInboundTokenCount())
                                        .setOutboundTokenCount(updatedUserAccount.getOutboundTokenCount())
                                        .setTotalTokenCount(updatedUserAccount.getTotalTokenCount())
                                        .setProvider(updatedUserAccount.getProvider())
                                        .setActivated(updatedUserAccount.isActivated())
                                        .setRequestedFunding(updatedUserAccount.isRequestedFunding());
                            });
                        } else {
                            System.err.println("Response body was empty or invalid JSON.");
                        }
                    }
                    else {
                        System.err.println("API Error: Status Code " + response.statusCode());
                    }

                } finally {
                    client.close();
                    // a closed client cannot be reused by the next run
                    client = null;
                }

                // Also reached after a logged error, so the service's state does not show whether
                // the details were applied.
                return null;
            }
        };
    }
}
