package com.jaltarex.agent;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 2: the server reports another version, and the user launches the app later. */
class UpdateTest extends AppTestSupport {

    @BeforeAll
    static void start() {
        startStub("--stub.version=1.2.0");
        launch();
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    @Test
    void laterLaunchesTheAppAndAFailedDownloadThrows() {
        waitForWindow("Update Available");
        click("Later (Launch App)");
        waitForWindow("Procurement Agent - Login");
        // After Later, the version read from the stub is still kept.
        assertEquals("1.2.0", RemoteVersionUploader.getRemoteVersion());

        // a version the server has no installer for
        RemoteVersionUploader.setRemoteVersion("9.9.9");
        // The stub returns 404 for any version but the one it serves, which must surface as
        // IOException. The callback ignores its progress.
        assertThrows(IOException.class, () -> RemoteVersionUploader.executeRemoteUpdateStrategy((_, _) -> { }));
    }
}
