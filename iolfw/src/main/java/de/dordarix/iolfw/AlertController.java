package de.dordarix.iolfw;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Shows the application's messages as modal alerts.
 */
public class AlertController {

    /**
     * Shows an error alert with the given text and waits until it is closed.
     */
    public void showErrorDialog(String content) {
        new Alert(AlertType.ERROR, content).showAndWait();
    }

    /**
     * Shows an information alert with the given text and waits until it is closed.
     */
    public void showInfoDialog(String content) {
        new Alert(AlertType.INFORMATION, content).showAndWait();
    }
}
