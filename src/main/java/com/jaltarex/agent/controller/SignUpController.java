package com.jaltarex.agent.controller;

import com.jaltarex.agent.helper.LoadGlowIndicatorHelper;
import com.jaltarex.agent.module.UserAccount;
import com.jaltarex.agent.service.RegistrationService;
import com.jaltarex.agent.views.LoginView;
import com.jaltarex.common.EmailValidator;

import java.net.http.HttpClient;

import javafx.animation.PauseTransition;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Arc;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Controller for the sign-up view in the application.
 * Handles user interface interactions for account creation.
 */
public class SignUpController {

    private final RegistrationService registrationService = RegistrationService.getInstance();

    @FXML
    private StackPane signUpContainer;

    @FXML
    private TextField nameField;

    @FXML
    private TextField emailField;

    @FXML
    private PasswordField passField;

    @FXML
    private PasswordField confirmPassField;

    @FXML
    private Label errorLabel;

    @FXML
    private Button submitButton;

    /**
     * Handles the registration button action.
     * Validates user input, sends the registration request to the server and manages the UI.
     */
    @FXML
    private void handleRegister() {
        // Clears the message from any earlier attempt before revalidating.
        errorLabel.setVisible(false);

        String name = nameField.getText();
        String email = emailField.getText();
        String pass = passField.getText();
        String confirmPass = confirmPassField.getText();

        // The emptiness check trims, but the untrimmed values are compared and sent. "pw " and
        // "pw" therefore do not match. Checks run in order, and only the first failing rule is
        // reported.
        if(name.trim().isEmpty() || email.trim().isEmpty() || pass.trim().isEmpty() || confirmPass.trim().isEmpty()) {
            errorLabel.setVisible(true);
            errorLabel.setText("All fields are required");
            return;
        }

        if(!pass.equals(confirmPass)){
            errorLabel.setVisible(true);
            errorLabel.setText("Passwords do not match");
            return;
        }

        if(!EmailValidator.isValidEmail(email)){
            errorLabel.setVisible(true);
            errorLabel.setText("Invalid email format");
            return;
        }

        // This returns the same shared instance held in the field, configured for this attempt.
        RegistrationService registrationService = getRegistrationService(name, email, pass);

        registrationService.restart();

    }

    /**
     * Creates and configures a registration service with the provided user credentials.
     * Sets up success and failure handlers for the registration process.
     *
     * @param name  the user's full name
     * @param email the user's email address
     * @param pass  the user's password
     * @return a configured RegistrationService instance
     */
    private RegistrationService getRegistrationService(String name, String email, String pass) {
        // Each attempt gets a fresh HTTP client and a fresh account record.
        registrationService.setHttpClient(HttpClient.newHttpClient());
        registrationService.setUserAccount(new UserAccount(name, email, pass));
        Arc spinnerArc = LoadGlowIndicatorHelper.getInstance()
                .loadGlowIndicator(signUpContainer);

        registrationService.setOnSucceeded(e -> {
            spinnerArc.setVisible(false);
            // The switch unboxes this value, so a null result would throw inside the handler.
            Integer statusCode = registrationService.getValue();

            // Any status other than 200, 400 or 500 only hides the spinner. No message is shown.
            switch (statusCode) {
                case 200 -> // Success: Show toast and redirect
                        showToast();
                case 400 -> {
                    errorLabel.setVisible(true);
                    errorLabel.setText("User already exists");
                }
                case 500 -> {
                    errorLabel.setVisible(true);
                    errorLabel.setText("Registration failed. Please try again later.");
                }
            }
        });

        // A thrown failure shows the same text as a 500 response.
        registrationService.setOnFailed(e -> {
            spinnerArc.setVisible(false);
            errorLabel.setVisible(true);
            errorLabel.setText("Registration failed. Please try again later.");
        });
        return registrationService;
    }

    /**
     * Handles the back to login action.
     * Navigates the user back to the login screen.
     */
    @FXML
    private void handleBackToLogin() {
        LoginView loginView = LoginView.getInstance();

        Parent view = loginView.getLoginView();
        loginView.showLoginView(view, submitButton.getScene().getWindow());
    }

    /**
     * Displays a toast notification and automatically redirects to login view after a delay.
     * Shows a confirmation message to the user after successful registration.
     */
    private void showToast() {
        Stage toastStage = new Stage();
        // The owner window is read from the sign-up scene, which must still be attached here.
        toastStage.initOwner(submitButton.getScene().getWindow());
        toastStage.setResizable(false);
        // The style can only be set before the stage is first shown.
        toastStage.initStyle(StageStyle.TRANSPARENT);

        Label text=new Label("Verification email sent. Please check your inbox.");
        text.setMinSize(400, 120);
        text.setAlignment(Pos.CENTER);
        text.setStyle(
                "-fx-background-color: #12375f;" +
                        "-fx-text-fill: white;" +
                        "-fx-padding: 10px;" +
                        "-fx-background-radius: 5px;" +
                        "-fx-font-size: 16px;" +
                        "-fx-font-weight: bold;"
        );

        StackPane root = new StackPane(text);
        root.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(root);
        // A null fill, a transparent root and the transparent stage style are all needed for the
        // rounded label to float with no backing rectangle.
        scene.setFill(null);
        toastStage.setScene(scene);

        toastStage.show();

        // After 2.5 seconds the toast closes first, then the view switches. The switch still reads
        // submitButton's window, so the sign-up scene must remain attached.
        PauseTransition delay = new PauseTransition(Duration.seconds(2.5));
        delay.setOnFinished(e -> {
            toastStage.close();
            handleBackToLogin();
        });
        delay.play();
    }
}
