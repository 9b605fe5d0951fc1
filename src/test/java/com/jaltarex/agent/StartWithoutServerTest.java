package com.jaltarex.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

/** Job 1 when the version cannot be asked: the login window opens and the splash closes. */
class StartWithoutServerTest extends AppTestSupport {

    @Test
    void aFailedVersionCheckOpensTheLoginWindowWithoutTheSplash() {
        launch();
        waitForWindow("Procurement Agent - Login");
        waitUntil(() -> ROBOT.lookup("Checking for updates").tryQuery().isEmpty());
        // This class starts no stub server, so the version check fails and the remote version
        // stays null.
        assertNull(RemoteVersionUploader.getRemoteVersion());
    }
}
