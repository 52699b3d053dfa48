/*
 * Every UI test builds on these helpers. startFx installs NativeDialogs and registers the TestFX
 * primary stage once per test class. freshRun resets the first-run preference, the queued dialog
 * answers, the FLOPPY and UNPLUGGED files and config.ini before each test, and closeWindows closes
 * every stage after it. Controls are read and set through fx on the FX thread; click and press
 * fire through later so handlers that open modal dialogs do not block the test thread, and
 * waitUntil then polls for the outcome.
 */
package alvero.com.javadiskboxer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Test helper: starts headless JavaFX once, loads the program's views with their real
 * controllers, and works their controls on the FX thread. surefire runs the tests in
 * target/test-run with stubs/ first on PATH; the stand-in's disk is GW_STUB_FLOPPY.
 */
abstract class FxTestBase {
    /**
     * These paths come from environment variables. A missing one makes new File(null) throw, so
     * the class fails to initialise.
     */
    static final File FLOPPY = new File(System.getenv("GW_STUB_FLOPPY"));
    static final File UNPLUGGED = new File(System.getenv("GW_STUB_UNPLUGGED"));
    static final File HXC_LOG = new File(System.getenv("HXC_STUB_LOG"));
    /**
     * The first PATH entry is taken as the stubs folder, the first place the executables are
     * looked up.
     */
    static final File STUBS = new File(System.getenv("PATH").split(File.pathSeparator)[0]);
    /**
     * 80 * 2 * 11 * 512 = 901120 bytes.
     */
    static final int AMIGA_DISK = 80 * 2 * 11 * 512;

    /**
     * This is the same preference node that MainController's package uses, so values written here
     * are seen by the app and persist after the run.
     */
    final Preferences prefs = Preferences.userNodeForPackage(MainController.class);
    final DiskVariables vars = DiskVariables.getInstance();

    @BeforeAll
    static void startFx() throws Exception {
        NativeDialogs.install();
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void freshRun() throws IOException {
        // Otherwise the first-run notice would open a modal dialog as the main window loads.
        prefs.putBoolean("first_time_launch", false);
        NativeDialogs.clear();
        // Deleting FLOPPY leaves no disk, so a test that needs one writes it. Deleting UNPLUGGED
        // lets reader info find the reader again.
        Files.deleteIfExists(FLOPPY.toPath());
        Files.deleteIfExists(UNPLUGGED.toPath());
        // config.ini in the working directory is removed so no saved settings carry over between
        // tests.
        Files.deleteIfExists(Path.of("config.ini"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    static <T> T fx(Callable<T> action) {
        try {
            // Waits up to 20 seconds for the action on the FX thread. Any failure, including a
            // timeout, is rethrown as an IllegalStateException wrapping the cause.
            return WaitForAsyncUtils.asyncFx(action).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void fx(Runnable action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** For handlers that block in a dialog's showAndWait: starts them without waiting. */
    static void later(Runnable action) {
        // fx would wait for a handler stuck in showAndWait and time out; this waits only until
        // queued FX events are processed.
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    static void waitUntil(Callable<Boolean> condition) {
        try {
            // The condition is evaluated on the FX thread on each poll, for up to 30 seconds. An
            // exception or a timeout becomes an AssertionError.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> fx(condition));
        } catch (Exception e) {
            throw new AssertionError("condition not met in time", e);
        }
    }

    /** Loads a view with its controller into a new shown window and returns the loader. */
    static FXMLLoader show(String fxml) {
        // Each call makes a new Stage; closeWindows closes it after the test.
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader;
        });
    }

    /** Main window with the start-up reader info finished (its buttons are enabled again). */
    static Parent showMain() {
        Parent root = show("Main.fxml").getRoot();
        // Reader info runs at start-up with BtnGwInfo disabled, so waiting for the button avoids
        // racing it.
        waitUntil(() -> !root.lookup("#BtnGwInfo").isDisabled());
        return root;
    }

    /** Opens Disk Operations the way the main window's button does, after reader info found the port. */
    static Parent showDiskOperations() {
        Parent main = showMain();
        // The opened window is found only by its title, "Disk Operations".
        click(main, "btnRead");
        waitUntil(() -> windowShowing("Disk Operations"));
        return windowRoot("Disk Operations");
    }

    static void select(Parent root, String fxId, String value) {
        fx(() -> combo(root, fxId).getSelectionModel().select(value));
    }

    static String field(Parent root, String fxId) {
        return fx(() -> ((TextField) node(root, fxId)).getText());
    }

    static CheckBox box(Parent root, String fxId) {
        return node(root, fxId);
    }

    static void waitForNotification(Parent root, String text) {
        waitUntil(() -> text.equals(text(root, "lblNotification")));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Parent root, String fxId) {
        // lookup returns null when no node has the id, and the cast is unchecked, so a wrong type
        // fails only where the result is used.
        return (T) root.lookup("#" + fxId);
    }

    static String text(Parent root, String fxId) {
        return fx(() -> ((Label) node(root, fxId)).getText());
    }

    static ListView<String> list(Parent root, String fxId) {
        return node(root, fxId);
    }

    static ComboBox<String> combo(Parent root, String fxId) {
        return node(root, fxId);
    }

    static void click(Parent root, String fxId) {
        later(() -> ((Button) node(root, fxId)).fire());
    }

    /** Presses the button with this text in whichever window shows it, dialogs included. */
    static void press(String buttonText) {
        // The search is a supplier so it runs again on the FX thread when firing, instead of
        // reusing a node found during the wait. The first match across all showing windows wins.
        Supplier<Button> find = () -> Window.getWindows().stream()
                .filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> n instanceof Button b && buttonText.equals(b.getText()))
                .map(Button.class::cast).findFirst().orElse(null);
        waitUntil(() -> find.get() != null);
        later(() -> find.get().fire());
    }

    /** The root of the showing window with this title. */
    static Parent windowRoot(String title) {
        // A missing title makes orElseThrow fail inside fx, so it surfaces as an
        // IllegalStateException.
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && title.equals(s.getTitle()))
                .findFirst().orElseThrow().getScene().getRoot());
    }

    static boolean windowShowing(String title) {
        return fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w instanceof Stage s
                && title.equals(s.getTitle())));
    }

    static byte[] randomDisk(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Random is seeded with the size, so a given size gives the same bytes on every run, and
        // tests rely on different sizes giving different content.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
