/*
 * Holds the version string that other code sets after asking the server, and uses it to fetch that
 * version's installer. The download URL is the configured "url.download" prefix with the version
 * appended. The body streams into the temp folder while progress is reported, then the desktop
 * opens the file and the application is stopped. A caller must therefore be ready for the program
 * to end once the call returns normally.
 */
package com.jaltarex.agent;

import com.jaltarex.agent.app.ProcurementApplication;
import com.jaltarex.common.CommonConfigUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

/**
 * Downloads and opens the installer of the version that the server reports.
 */
public class RemoteVersionUploader {

    /**
     * Volatile so that a value set on one thread is visible to a reader on another without further
     * locking.
     */
    private static volatile String remoteVersion;

    private RemoteVersionUploader() {}

    public static String getRemoteVersion() {
        return remoteVersion;
    }

    public static void setRemoteVersion(String remoteVersion) {
        RemoteVersionUploader.remoteVersion = remoteVersion;
    }

    /**
     * Downloads the installer into the temp folder, reporting (bytesRead, totalBytes),
     * opens it and ends the program. Any failure is thrown to the caller.
     */
    public static void executeRemoteUpdateStrategy(BiConsumer<Long, Long> progress) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(CommonConfigUtils.getInstance().getString("url.download") + remoteVersion))
                .GET().build();

        Path installer;
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Any status but 200 fails the whole update. The body stream is closed first so the
            // connection is released before the IOException reaches the caller.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("Download failed with status " + response.statusCode());
            }
            // The name comes from the Content-Disposition header with optional quotes removed,
            // e.g. attachment; filename="setup.exe" gives setup.exe. Without that header, a name
            // is built from the version.
            String fileName = response.headers().firstValue("Content-Disposition")
                    .map(value -> value.replaceAll(".*filename=\"?([^\"]+)\"?.*", "$1"))
                    .orElse("ProcurementAgent-" + remoteVersion + "-installer");
            installer = Path.of(System.getProperty("java.io.tmpdir"), fileName);
            // -1 when the server sends no Content-Length, so a progress callback must handle an
            // unknown total.
            long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1);

            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(installer)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytesRead += read;
                    // Called after every chunk with the running total, not the chunk size. For
                    // example, a 20000-byte body read in full buffers reports 8192, 16384 and then
                    // 20000.
                    progress.accept(bytesRead, totalBytes);
                }
            }
        }

        // Runs only after both try blocks have closed the file and the client, so the installer is
        // complete on disk before it is opened.
        Desktop.getDesktop().open(installer.toFile());
        ProcurementApplication.getInstance().stop();
    }
}
