/*
 * Sends a one-time funding request for the current user as a JavaFX background Service whose value
 * is true once the request is recorded or was already recorded. Each run builds a GET to a
 * configured URL with the user's email in a header. On a 200 response it sets the shared context's
 * requested-funding flag, so later runs return true without sending anything.
 */
package com.jaltarex.agent.service;

import com.jaltarex.common.CommonConfigUtils;
import com.jaltarex.common.models.UserContextHolder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UserFundingRequestService extends Service<Boolean> {

    // direct instance
    private static final UserFundingRequestService INSTANCE = new UserFundingRequestService();

    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();

    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();

    /**
     * Set through setHttpClient; if it is still null when a task runs, the task creates a default
     * client and keeps it here.
     */
    private HttpClient httpClient;

    private UserFundingRequestService() {}

    public static UserFundingRequestService getInstance() {
        return INSTANCE;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    protected Task<Boolean> createTask() {
        // JavaFX calls createTask on each start or restart, so each run gets a fresh Task whose
        // call method runs off the FX application thread.
        return new Task<>() {
            @Override
            protected Boolean call() {
                // Funding was already requested, nothing to send
                if (userContextHolder.isRequestedFunding()) {
                    return true;
                }

                httpClient = httpClient == null ? HttpClient.newHttpClient() : httpClient;

                // Send the funding request for the current user
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.submit.funding")))
                            .header("email_id", userContextHolder.getEmailId())
                            .GET()
                            .build();

                    HttpResponse<String> httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                    // Any status other than 200, for example 404 or 500, counts as a failure and
                    // leaves the flag unset, so a later run sends the request again.
                    if (httpResponse.statusCode() != 200) {
                        return false;
                    }
                } catch (Exception e) {
                    // Exceptions from URL creation, sending or interruption become false rather
                    // than a failed task, so callers see them as a false value.
                    return false;
                }

                // Activate the funding flag
                userContextHolder.setRequestedFunding(true);
                return true;
            }
        };
    }

}
