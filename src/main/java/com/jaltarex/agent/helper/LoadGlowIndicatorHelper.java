/*
 * Provides one shared instance that adds a spinning blue arc to a given pane and returns it.
 * Callers then start and stop the spin by showing or hiding that arc.
 */
package com.jaltarex.agent.helper;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class LoadGlowIndicatorHelper {
    private static final LoadGlowIndicatorHelper INSTANCE = new LoadGlowIndicatorHelper();

    private LoadGlowIndicatorHelper() {
    }

    public static LoadGlowIndicatorHelper getInstance() {
        return INSTANCE;
    }

    public Arc loadGlowIndicator(final Pane root) {
        /*  ===== GLOWING SPINNER =====  */
        Circle background = new Circle(45);
        background.setFill(Color.TRANSPARENT);
        background.setStroke(Color.web("#e2e2e2"));
        background.setStrokeWidth(5);

        final Arc spinnerArc = new Arc();
        spinnerArc.setCenterX(0);
        spinnerArc.setCenterY(0);
        spinnerArc.setRadiusX(45);
        spinnerArc.setRadiusY(45);
        spinnerArc.setStartAngle(0);
        // A 320-degree arc leaves a 40-degree gap, which is what makes the rotation visible.
        spinnerArc.setLength(320);
        spinnerArc.setStroke(Color.web("#4A9EEDFF"));
        spinnerArc.setStrokeWidth(7);
        spinnerArc.setFill(Color.TRANSPARENT);

        root.getChildren().add(spinnerArc);

        // Turns the arc one full circle every 500 ms at constant speed, repeating without end,
        // starting immediately.
        final RotateTransition rt = new RotateTransition(Duration.millis(500), spinnerArc);
        rt.setByAngle(360);
        rt.setCycleCount(RotateTransition.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);
        rt.play();
        // the spinner turns only while it is shown: callers hide it when their work is done
        spinnerArc.visibleProperty().addListener((_, _, visible) -> {
            if (visible) {
                rt.play();
            } else {
                rt.stop();
            }
        });
        return spinnerArc;
    }
}
