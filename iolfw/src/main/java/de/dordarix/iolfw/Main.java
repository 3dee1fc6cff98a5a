/*
 * Starts the JavaFX application: it loads the main FXML view with its stylesheet and icon, then
 * hooks the window events that drive the Controller's lifecycle.
 */
package de.dordarix.iolfw;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application
{
    public static void main( String[] args )
    {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception
    {
        primaryStage.setTitle("iqPackager ".concat(Constants.VERSION));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/iq_logo.png")));

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
        Scene scene = new Scene(loader.load());
        Controller ctrl = loader.getController();
        scene.getStylesheets().add(getClass().getResource("/css/main.css").toExternalForm());

        primaryStage.setScene(scene);

        // The stage and host services reach the controller only once the window is shown, and
        // postInit runs after set.
        primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            ctrl.set(primaryStage, getHostServices());
            ctrl.postInit();
        });

        // A close request is forwarded to the controller's onExit.
        primaryStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> ctrl.onExit());
        primaryStage.show();
    }
}
