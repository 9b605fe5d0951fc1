/*
 * Shared helpers for the UI tests. One helper starts the StubServer Spring application, one starts
 * the program through its real main method, and the rest find windows and nodes, type into fields
 * and click. Windows are found by title and nodes by CSS-style or text query. Every wait goes
 * through waitUntil, which evaluates its condition on the JavaFX thread, so conditions can read
 * control state directly. Tests call startStub and launch in their setup, then drive the UI with
 * these helpers.
 */
package com.jaltarex.agent;

import com.jaltarex.stub.StubServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the stand-in server in-process and the program as its Launcher does, and drives it as a user.
 */
public abstract class AppTestSupport {

    protected static final FxRobot ROBOT = new FxRobot();

    /**
     * Context of the running stub. Tests close it to make the server unreachable and can start
     * another with startStub.
     */
    protected static ConfigurableApplicationContext stub;

    protected static void startStub(String... args) {
        stub = SpringApplication.run(StubServer.class, args);
    }

    protected static void launch() {
        Launcher.main(new String[0]);
    }

    /** Waits up to 15 s for the condition, read on the JavaFX thread. */
    protected static void waitUntil(BooleanSupplier condition) {
        try {
            // asyncFx runs the check on the JavaFX thread and get waits for its answer. waitFor
            // polls this until it returns true or the timeout passes.
            WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(condition::getAsBoolean).get());
        } catch (Exception e) {
            throw new AssertionError("condition not met in 15 s", e);
        }
    }

    protected static Thread fxThread() {
        // Found by the name JavaFX gives its application thread. Throws if the toolkit has not
        // started.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("JavaFX Application Thread")).findFirst().orElseThrow();
    }

    protected static Stage window(String title) {
        for (Window window : Window.getWindows()) {
            // Only a shown Stage with exactly this title counts, so hidden windows left from
            // earlier steps are ignored. null means no such window.
            if (window instanceof Stage stage && title.equals(stage.getTitle()) && stage.isShowing()) return stage;
        }
        return null;
    }

    protected static void waitForWindow(String title) {
        waitUntil(() -> window(title) != null);
    }

    protected static <T extends Node> T node(String query) {
        return ROBOT.lookup(query).query();
    }

    protected static boolean shows(String query) {
        // False both when nothing matches and when the match is hidden.
        return ROBOT.lookup(query).tryQuery().map(Node::isVisible).orElse(false);
    }

    protected static String text(String query) {
        return ((Labeled) node(query)).getText();
    }

    protected static void fill(String query, String value) {
        // interact makes the change on the JavaFX thread and waits for it, since controls may only
        // be changed there.
        ROBOT.interact(() -> ((TextInputControl) node(query)).setText(value));
    }

    protected static void click(String query) {
        // a window just shown may still be laid out, and its controls outside its bounds for a moment
        waitUntil(() -> ROBOT.lookup(query).tryQuery().map(Node::isVisible).orElse(false));
        for (int attempt = 1; ; attempt++) {
            try {
                ROBOT.clickOn(query);
                break;
            } catch (RuntimeException e) {
                // Up to 20 tries, 250 ms apart (about five seconds), before the last failure is
                // rethrown.
                if (attempt == 20) throw e;
                WaitForAsyncUtils.sleep(250, TimeUnit.MILLISECONDS);
            }
        }
        // Lets the events caused by the click be processed before the test checks their effects.
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected static void waitForText(String query, String expected) {
        waitUntil(() -> ROBOT.lookup(query).tryQuery().map(n -> n.isVisible() && expected.equals(((Labeled) n).getText())).orElse(false));
    }

    protected static void login(String email, String password) {
        fill("#emailField", email);
        fill("#passwordField", password);
        click("#loginButton");
    }
}
