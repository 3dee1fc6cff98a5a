/*
 * Starts the JavaFX application by loading the main FXML view and its stylesheet into the primary
 * stage. The view's controller gets the stage and host services, then runs postInit, once the
 * window has been shown. Close requests are routed to the controller's onExit.
 */
package de.dordarix.iolfw;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Application launcher.
 */
public class Main extends Application {
    public static void main(String[] args) {
        launch(args);
    }

    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle("iqPackager ".concat("(V1.1.1 / 2018-06-28)"));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/iq_logo.png")));

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));

        Scene scene = new Scene((Parent) loader.load());
        // getController returns the instance created by load(), so it has to come after the scene
        // is built.
        Controller ctrl = loader.getController();
        scene.getStylesheets().add(getClass().getResource("/css/main.css").toExternalForm());

        primaryStage.setScene(scene);
        // set runs before postInit, so the controller already holds its stage and host services
        // when postInit starts.
        primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN,
                event -> {
                    ctrl.set(primaryStage, getHostServices());
                    ctrl.postInit();
                }
        );
        primaryStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST,
                event -> ctrl.onExit());

        primaryStage.show();

    }

}
