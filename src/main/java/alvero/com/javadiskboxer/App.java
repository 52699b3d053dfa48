package alvero.com.javadiskboxer;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * JavaFX application: loads the saved settings, then opens the main window from Main.fxml.
 */
public class App extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // config.ini is read before MainController.initialize uses lastPort.
        DiskVariables.getInstance().loadSettings();
        Parent root = FXMLLoader.load(getClass().getResource("Main.fxml"));
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
