/*
 * Fetches the latest version string as a reusable JavaFX Service: each start builds a fresh Task
 * that sends a GET to the configured url.version address and yields the trimmed response body. A
 * non-200 status or a network error fails the task, so callers read the outcome through the
 * Service's success or failure handling.
 */
package com.jaltarex.agent.service;

import com.jaltarex.common.CommonConfigUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateVersionService extends Service<String> {

    private static final UpdateVersionService INSTANCE = new UpdateVersionService();

    private final CommonConfigUtils configUtils = CommonConfigUtils.getInstance();

    private UpdateVersionService() {}

    public static UpdateVersionService getInstance() {
        return INSTANCE;
    }

    @Override
    protected Task<String> createTask() {
        return new Task<>() {
            @Override
            protected String call() throws Exception {
                // The client is closed when the task ends, whether it succeeds or fails.
                try (HttpClient client = HttpClient.newHttpClient()) {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(configUtils.getString("url.version")))
                            .GET().build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() != 200) throw new IllegalStateException("Failed to check the latest version");

                    // Trimming removes surrounding whitespace, e.g. "2.1\n" becomes "2.1".
                    return response.body().trim();
                }
            }
        };
    }
}
