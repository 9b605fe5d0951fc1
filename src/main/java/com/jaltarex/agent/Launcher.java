package com.jaltarex.agent;

import com.jaltarex.agent.helper.RemoteLoadingHelper;

import javafx.application.Platform;

/**
 * Entry point: starts JavaFX, shows the splash screen and checks for updates before the login window opens.
 */
public class Launcher {

    public static void main(String[] args) {
        // the desktop (AWT) opens the browser and the installer: JavaFX would otherwise start it headless
        System.setProperty("java.awt.headless", "false");
        Platform.startup(() -> {
            // the splash closes before the next window opens
            Platform.setImplicitExit(false);
            RemoteLoadingHelper.checkForUpdates(RemoteLoadingHelper.showSplashScreenSpinner("Checking for updates"));
        });
    }
}
