/*
 * Ordered UI tests of startup, sign-up and login that share one program run, so each test begins
 * in the window the previous one left. The stub is started before launch, so the update check gets
 * a version. Test 3 closes the stub and briefly runs a plain HTTP server that answers every
 * request with 500. Test 4 starts a new stub and creates the account in its store before logging
 * in.
 */
package com.jaltarex.agent;

import com.jaltarex.stub.AccountStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Jobs 1, 3 and 4: start, sign up and log in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndLoginTest extends AppTestSupport {

    private static final String LOGIN = "Procurement Agent - Login";

    @BeforeAll
    static void start() {
        startStub();
        launch();
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    @Test
    @Order(1)
    void startAsksTheServerForTheVersionThenOpensTheLoginWindow() {
        waitForWindow(LOGIN);
        // With the version the stub reports, no Update Available window appears and the program
        // goes straight to login.
        assertEquals("1.1.0", RemoteVersionUploader.getRemoteVersion());
        assertNull(window("Update Available"));
    }

    @Test
    @Order(2)
    void signUpShowsEachErrorThenCreatesTheAccount() {
        click("No account? Sign up");
        waitForWindow("Procurement Agent - Sign Up");

        // Each validation error is reached by fixing the previous one: empty fields, then
        // mismatched passwords, then an email without @.
        click("#submitButton");
        waitForText("#errorLabel", "All fields are required");

        fill("#nameField", "Acme Ltd");
        fill("#emailField", "buyer@acme.example");
        fill("#passField", "secret1");
        fill("#confirmPassField", "secret2");
        click("#submitButton");
        waitForText("#errorLabel", "Passwords do not match");

        fill("#confirmPassField", "secret1");
        fill("#emailField", "buyer-at-acme");
        click("#submitButton");
        waitForText("#errorLabel", "Invalid email format");

        fill("#emailField", "buyer@acme.example");
        click("#submitButton");
        waitUntil(() -> ROBOT.lookup("Verification email sent. Please check your inbox.").tryQuery().isPresent());
        // After a successful sign-up the program returns to the login window.
        waitForWindow(LOGIN);

        click("No account? Sign up");
        // Submitting again at once sends the same email, which the server now reports as taken.
        click("#submitButton");
        waitForText("#errorLabel", "User already exists");
    }

    @Test
    @Order(3)
    void signUpAndLoginReportAServerThatFailsOrCannotBeReached() throws Exception {
        // With the stub closed nothing answers, so this checks the connection-failure path. A 500
        // answer below must give the same message.
        stub.close();
        click("#submitButton");
        waitForText("#errorLabel", "Registration failed. Please try again later.");

        // Every request to localhost 8089 gets a 500 answer with no body (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            fill("#emailField", "other@acme.example");
            click("#submitButton");
            waitForText("#errorLabel", "Registration failed. Please try again later.");
        } finally {
            failing.stop(0);
        }

        click("Back to login");
        login("buyer@acme.example", "secret1");
        // Login with no server reports a connection error, not invalid credentials.
        waitForText("#errorLabel", "Login failed: Connection error.");
    }

    @Test
    @Order(4)
    void loginChecksTheFieldsAndTheCredentialsThenOpensTheMainChat() {
        // A new stub is needed because the earlier one was closed. The account is created directly
        // in its store.
        startStub();
        stub.getBean(AccountStore.class).create("Acme Ltd", "buyer@acme.example", "secret1");

        // An empty password is caught in the window, with its own message.
        login("buyer@acme.example", "");
        waitForText("#errorLabel", "Please fill in all fields.");

        login("buyer@acme.example", "wrong");
        waitForText("#errorLabel", "Invalid email or password.");

        login("buyer@acme.example", "secret1");
        waitForWindow("AI Procurement Agent");
        waitForText("#companyName", "Acme Ltd");
        // The first letter of the company name is shown separately.
        assertEquals("A", text("#companyFirstLetter"));
        assertEquals("$0.00", text("#balanceLabel"));
    }
}
