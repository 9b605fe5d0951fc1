package com.jaltarex.agent;

import com.jaltarex.stub.StubController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;

import javafx.scene.control.ProgressBar;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** Job 2: "Update Now" downloads the installer with progress, opens it and ends the program. */
class UpdateNowTest extends AppTestSupport {

    /**
     * The client must save the download at this path: the test compares its bytes with the stub's
     * installer for 1.3.0.
     */
    private static final Path INSTALLER = Path.of(System.getProperty("java.io.tmpdir"), "ProcurementAgent-1.3.0-installer.sh");

    @BeforeAll
    static void start() throws Exception {
        // Deleted first so that a file left by an earlier run cannot pass the byte comparison.
        Files.deleteIfExists(INSTALLER);
        startStub("--stub.version=1.3.0");
        launch();
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    @Test
    void updateNowDownloadsTheInstallerThenEndsTheProgram() throws Exception {
        // Taken before the click, because the end of this thread is the sign that the program
        // quit.
        Thread fxThread = fxThread();
        // the progress splash may be gone before a look could find it: catch it as it opens
        List<ProgressBar> progressBars = new CopyOnWriteArrayList<>();
        // Attached inside interact, so the listener is added on the FX thread, where windows are
        // opened.
        ROBOT.interact(() -> Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(window -> {
                    if (window.getScene().getRoot().lookup(".progress-bar") instanceof ProgressBar bar) progressBars.add(bar);
                });
            }
        }));
        waitForWindow("Update Available");
        click("Update Now");

        // Progress 1.0 means the whole installer arrived, about 200,000 bytes (20,000 padding
        // lines of 10 bytes each), which 15 seconds allows for.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> !progressBars.isEmpty() && progressBars.getFirst().getProgress() == 1.0);
        assertArrayEquals(stub.getBean(StubController.class).download("1.3.0").getBody(), Files.readAllBytes(INSTALLER));

        // opened by the desktop, the program ends; where nothing can open it, the app is launched instead
        fxThread.join(10_000);
        if (fxThread.isAlive()) waitForWindow("Procurement Agent - Login");
    }
}
