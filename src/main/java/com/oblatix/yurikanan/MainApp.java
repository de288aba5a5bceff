/*
 * Starts the JavaFX program: loads the saved settings, builds the main window from its FXML
 * layout, hands the controller this application and the background image, and shows the window.
 * Closing the window runs the controller's shutdown step first.
 */
package com.oblatix.yurikanan;

import com.oblatix.yurikanan.common.Logger;
import com.oblatix.yurikanan.dao.Config;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The start: reads the settings and shows the main window, whose controls stay locked until the
 * licence login succeeds.
 */
public class MainApp extends Application {

    public Stage stageMain;

    @Override
    public void start(Stage stage) throws Exception {
        stageMain = stage;
        // Read before the FXML load, so the controller already finds the saved settings when it
        // initializes.
        Config.reader();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Scene.fxml"));
        Parent root = loader.load();
        FXMLController controller = loader.getController();
        controller.setMainWindow(this);
        controller.loadBackground("/images/background.jpg");
        stage.setOnCloseRequest(event -> {
            try {
                // A failure here is only logged, so the window still closes.
                controller.windowClosing();
            } catch (Exception ex) {
                Logger.exception(ex);
            }
        });
        stage.setTitle("Personal Signature®");
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
