/*
 * JavaFX application whose start opens the login window on the given stage and whose stop
 * disconnects the STOMP client before exiting the JavaFX platform.
 */
package com.jaltarex.agent.app;

import com.jaltarex.agent.client.StompClientService;
import com.jaltarex.agent.views.LoginView;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

public class ProcurementApplication extends Application {

    private static final ProcurementApplication INSTANCE = new ProcurementApplication();

    private ProcurementApplication() {}

    public static ProcurementApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public void start(Stage stage) {
        LoginView loginView = LoginView.getInstance();
        loginView.showLoginView(loginView.getLoginView(), stage);
    }

    @Override
    public void stop() {
        // The client disconnects before Platform.exit shuts down the JavaFX toolkit.
        StompClientService.getInstance().disconnect();
        Platform.exit();
    }
}
