package alvero.com.javadiskboxer;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Quit ends the JavaFX runtime, so this runs in a JVM of its own (surefire does not reuse forks). */
class QuitTest {

    @Test
    void quitEndsTheProgram() throws Exception {
        Preferences.userNodeForPackage(MainController.class).putBoolean("first_time_launch", false);
        FxToolkit.registerPrimaryStage();
        Parent root = FxTestBase.showMain();
        Thread fxThread = WaitForAsyncUtils.asyncFx(Thread::currentThread).get();

        Platform.runLater(() -> ((Button) root.lookup("#btnQuit")).fire());
        fxThread.join(TimeUnit.SECONDS.toMillis(20));
        assertFalse(fxThread.isAlive(), "the JavaFX thread still runs");
    }
}
