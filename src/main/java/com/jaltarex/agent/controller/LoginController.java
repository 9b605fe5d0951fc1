/*
 * Runs the login screen. When both fields hold text, handleLogin hides the button and shows a
 * progress message, then starts LoginValidationService on the entered credentials. On a valid
 * result it saves the email and credentials into the shared UserContextHolder, shows a glow
 * indicator and starts UserAccountDetailsService. Only when that second service succeeds does it
 * switch to the main chat. Each failure re-enables the login button and shows a message in
 * errorLabel, and handleShowSignUp opens the sign-up view in the current window.
 */
package com.jaltarex.agent.controller;

import com.jaltarex.agent.helper.LoadGlowIndicatorHelper;
import com.jaltarex.agent.helper.SwitchHelper;
import com.jaltarex.agent.service.LoginValidationService;
import com.jaltarex.agent.service.UserAccountDetailsService;
import com.jaltarex.agent.views.SignupView;
import com.jaltarex.common.models.UserContextHolder;
import com.jaltarex.common.models.UserValidate;

import java.net.http.HttpClient;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Arc;

/**
 * Controller for the login screen handling user authentication.
 */
public class LoginController {

    @FXML
    private StackPane loginContainer;

    @FXML
    private TextField emailField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private Label errorLabel;

    @FXML
    private Button loginButton;

    /**
     * Shared singleton context; the main chat screen later reads the email and credentials stored
     * here, so they must be set before the switch.
     */
    private final UserContextHolder userContextHolder = UserContextHolder.getInstance();

    @FXML
    private void handleLogin() {
        errorLabel.setVisible(false);
        // Both values are trimmed, so leading or trailing spaces in a password are dropped before
        // validation.
        String email = emailField.getText().trim();
        String pass = passwordField.getText().trim();

        if (email.isEmpty() || pass.isEmpty()) {
            errorLabel.setVisible(true);
            errorLabel.setText("Please fill in all fields.");
            return;
        }

        // The third component is left null here; after validation, emailId() is read from this
        // same object.
        UserValidate userValidate = new UserValidate(email, pass, null);
        LoginValidationService loginValidationService = new LoginValidationService(userValidate);
        loginValidationService.setHttpClient(HttpClient.newHttpClient());

        // Disable login button while processing
        loginButton.setDisable(true);
        errorLabel.setVisible(true);
        errorLabel.setText("Logging in...");

        // Both handlers are registered before start() so they are in place however fast the
        // validation finishes.
        loginValidationService.setOnSucceeded(e -> {
            loginButton.setDisable(false);
            boolean isValid = loginValidationService.getValue();
            if (isValid) {
                // The indicator covers the container while account details load and is hidden
                // again only on the failure path.
                Arc glowIndicator = LoadGlowIndicatorHelper.getInstance().loadGlowIndicator(loginContainer);
                userContextHolder.setEmail(email);
                userContextHolder.setUserValidate(userValidate);
                userContextHolder.setEmailId(userValidate.emailId());
                UserAccountDetailsService accountDetailsService = new UserAccountDetailsService(userValidate);
                accountDetailsService.setHttpClient(HttpClient.newHttpClient());

                // The screen switches only after account details load, so the main chat starts
                // with those details already requested.
                accountDetailsService.setOnSucceeded(event -> SwitchHelper.switchToMainChat(loginContainer));
                // The login button is already re-enabled by the outer handler, so only the
                // indicator and message need resetting.
                accountDetailsService.setOnFailed(event -> {
                    glowIndicator.setVisible(false);
                    errorLabel.setVisible(true);
                    errorLabel.setText("Login failed: Connection error.");
                });
                accountDetailsService.start();
            } else {
                errorLabel.setVisible(true);
                errorLabel.setText("Invalid email or password.");
            }
        });

        // A service failure is reported as a connection error, unlike a false result, which means
        // wrong credentials.
        loginValidationService.setOnFailed(e -> {
            loginButton.setDisable(false);
            errorLabel.setVisible(true);
            errorLabel.setText("Login failed: Connection error.");
        });

        loginValidationService.start();
    }

    @FXML
    private void handleShowSignUp() {
        // Switch to Sign Up view
        SignupView signupView = SignupView.getInstance();
        // The sign-up view is shown over this screen's window, taken from the email field's scene.
        Parent view = signupView.getSignupView();
        signupView.showSignupView(view, emailField.getScene().getWindow());
    }

}
