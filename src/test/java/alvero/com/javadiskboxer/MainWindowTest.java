/*
 * Runs the main window's jobs against Main.fxml and its controller: start-up from App with
 * config.ini, the first-run notice, settings and their saving, port scan and refresh, log
 * clearing, info dialogs, reader info, bandwidth, and single and batch conversion. showMain waits
 * for start-up reader info to finish before a test acts. Results are read back from labels, logs,
 * the preference node, the DiskVariables singleton, and files in each test's TempDir or in
 * config.ini.
 */
package alvero.com.javadiskboxer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

/** The main window's jobs, through Main.fxml and the real MainController. */
class MainWindowTest extends FxTestBase {
    /**
     * The settings window is found by this exact title.
     */
    static final String SETTINGS = "JavaDiskboxer - Settings & Paths";

    @TempDir
    Path tmp;

    @Test
    void appLoadsSavedSettingsAndOpensTheMainWindow() throws Exception {
        // config.ini is written before the app starts because App.start loads it before building
        // the window. The port stored in it shows in the status once reader info is done.
        Files.writeString(Path.of("config.ini"), "Bitrate=300\nLastPort=/dev/ttyACM0\n");
        // FxToolkit runs App.start on the registered primary stage, which is then fetched to reach
        // the scene.
        FxToolkit.setupApplication(App.class);
        Stage stage = FxToolkit.toolkitContext().getRegisteredStage();
        Parent root = fx(() -> stage.getScene().getRoot());
        waitUntil(() -> !root.lookup("#BtnGwInfo").isDisabled());

        assertEquals("300", vars.Bitrate);
        assertTrue(fx(stage::isShowing));
        assertEquals("Ready On: /dev/ttyACM0", text(root, "lblStatus"));
    }

    @Test
    void firstRunShowsTheBetaNoticeAndSettingsOnce() {
        // Removing the key, which freshRun set to false, brings back the first-run path.
        prefs.remove("first_time_launch");
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("Main.fxml"));
        // The load runs inside later because the test expects it to block in the notice and then
        // in the settings window; fx would wait for it and time out.
        later(() -> {
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene(loader.load()));
                stage.show();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        press("OK");
        waitUntil(() -> windowShowing(SETTINGS));
        press("Save and Close");
        // getRoot is set only once load returns, so this waits for the first-run sequence to
        // release the load.
        waitUntil(() -> loader.getRoot() != null);

        // The key must now be stored as false, so the next main window opens with neither the
        // notice nor settings.
        assertFalse(prefs.getBoolean("first_time_launch", true));
        showMain();
        assertFalse(windowShowing(SETTINGS));
    }

    @Test
    void settingsPickHxcAndFolderThenSaveAndReset() throws Exception {
        Parent root = showMain();
        File hxc = new File(STUBS, "hxcfloppyemulator");
        File exports = Files.createDirectory(tmp.resolve("exports")).toFile();
        click(root, "BtnSettings");
        waitUntil(() -> windowShowing(SETTINGS));

        NativeDialogs.answer(hxc);
        press("Locate HxC Executable...");
        // On Linux the path is stored under hxc_exe_path_linux; the wait ends once that preference
        // holds the chosen absolute path.
        waitUntil(() -> hxc.getAbsolutePath().equals(prefs.get("hxc_exe_path_linux", "")));
        NativeDialogs.answer(exports);
        press("Change Export Folder...");
        waitUntil(() -> exports.getAbsolutePath().equals(vars.imageFolder));
        fx(() -> settingsBitrate().setText("300"));
        press("Save and Close");
        waitUntil(() -> !windowShowing(SETTINGS));

        // Save writes the bitrate, HxC path and image folder to config.ini, and the bitrate to the
        // gw_bitrate preference as well.
        String ini = Files.readString(Path.of("config.ini"));
        assertTrue(ini.contains("Bitrate=300"), ini);
        assertTrue(ini.contains("HxcPath=" + hxc.getAbsolutePath()), ini);
        assertTrue(ini.contains("ImageFolder=" + exports.getAbsolutePath()), ini);
        assertEquals("300", prefs.get("gw_bitrate", ""));

        click(root, "BtnSettings");
        press("Reset to Defaults");
        // Reset asks for confirmation. Only after Yes must the defaults apply: bitrate 250, the
        // user's Downloads folder and the flatpak HxC path.
        press("Yes");
        waitUntil(() -> "250".equals(settingsBitrate().getText()));
        assertEquals("250", prefs.get("gw_bitrate", ""));
        assertEquals(System.getProperty("user.home") + "/Downloads", vars.imageFolder);
        assertEquals("/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator", prefs.get("hxc_exe_path_linux", ""));
        press("Save and Close");
        waitUntil(() -> !windowShowing(SETTINGS));
        assertTrue(Files.readString(Path.of("config.ini")).contains("Bitrate=250"));
    }

    private static TextField settingsBitrate() {
        // lookup returns the first match, so this relies on the bitrate field being the first text
        // field in the settings window.
        return (TextField) windowRoot(SETTINGS).lookup(".text-field");
    }

    @Test
    void scanWithNoReaderReportsNotFound() {
        Parent root = showMain();
        click(root, "btnRescan");

        // This is checked without waiting, so the scan must be finished when the click's handler
        // returns.
        assertEquals("Greaseweazle Not Found", text(root, "lblStatus"));
        List<String> log = fx(() -> List.copyOf(list(root, "lvNotificationsListView").getItems()));
        assertEquals(List.of("[ERROR] Greaseweazle Not Found", "[ERROR] unplug it and put back in again",
                "[ERROR] then hit the scan for greaseweazles"), log.subList(log.size() - 3, log.size()));
        // One log line per serial port precedes the three error lines, so the size is the
        // machine's port count plus 3.
        assertEquals(SerialPort.getCommPorts().length + 3, log.size());
        assertTrue(fx(() -> combo(root, "cboDeviceCombo").getItems().isEmpty()));
    }

    @Test
    void refreshListsEverySerialPort() {
        Parent root = showMain();
        click(root, "Refresh");

        // Port names are compared in the order jSerialComm returns them. Refresh also logs each
        // name and puts one not-found line in the output list.
        List<String> ports = Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toList();
        assertEquals(ports, fx(() -> List.copyOf(combo(root, "cboDeviceCombo").getItems())));
        assertEquals(ports, fx(() -> List.copyOf(list(root, "lvNotificationsListView").getItems())));
        assertEquals(List.of("Greaseweazle not found!"), fx(() -> List.copyOf(list(root, "lvOutputListView").getItems())));
    }

    @Test
    void clearLeavesOnlyTheReadyLine() {
        Parent root = showMain();
        press("Clear Log");

        // Clearing leaves a single status line and an empty output list, and the label reads Ready
        // again.
        assertEquals(List.of("System Status: Ready"), fx(() -> List.copyOf(list(root, "lvNotificationsListView").getItems())));
        assertTrue(fx(() -> list(root, "lvOutputListView").getItems().isEmpty()));
        assertEquals("Ready", text(root, "lblNotification"));
    }

    @Test
    void aboutLicenceAndTheSpareButtonShowTheirAlerts() {
        Parent root = showMain();
        press("About");
        // The About text includes a disk definition snippet, recognised by its cyls line.
        assertTrue(dialogText().contains("disk amiga.amigados.plus\ncyls = 82"));
        press("OK");
        press("Licence");
        assertTrue(dialogText().contains("GNU General Public License"));
        press("OK");
        // The spare button keeps count: its second press shows a different message.
        click(root, "BtnTestButton");
        assertEquals("dont press this button again!", dialogText());
        press("OK");
        click(root, "BtnTestButton");
        assertEquals("I told You dont press this button again!", dialogText());
        press("OK");
    }

    private static String dialogText() {
        // An alert is recognised by its scene root being a DialogPane; the content text of the
        // first one showing is returned.
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane));
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> ((DialogPane) r).getContentText()).findFirst().orElseThrow());
    }

    @Test
    void startUsesTheHxcPathSavedForThisPlatform() {
        File hxc = new File(STUBS, "hxcfloppyemulator");
        // The saved platform path must win over whatever the shared singleton held before the main
        // window opened.
        prefs.put("hxc_exe_path_linux", hxc.getAbsolutePath());
        vars.setHxcExecutablePath(new File("not-chosen"));
        showMain();

        assertEquals(hxc, vars.getHxcExecutablePath());
    }

    @Test
    void chosenPortIsSavedAsLastPort() throws Exception {
        Parent root = showMain();
        fx(() -> {
            combo(root, "cboDeviceCombo").getItems().add("ttyUSB7");
            combo(root, "cboDeviceCombo").getSelectionModel().select("ttyUSB7");
        });
        // Selecting a port sets lastPort at once, with no wait, and Save and Close then writes it
        // as LastPort.
        assertEquals("ttyUSB7", vars.lastPort);

        click(root, "BtnSettings");
        press("Save and Close");
        waitUntil(() -> !windowShowing(SETTINGS));
        assertTrue(Files.readString(Path.of("config.ini")).contains("LastPort=ttyUSB7"));
    }

    @Test
    void readerInfoShowsTheReaderAndSelectsItsPort() throws Exception {
        Parent root = showMain();
        // Both labels show what gw reports for the reader, and the reader's port is selected in
        // the combo.
        assertEquals("Model: Virtual Reader (stand-in)", text(root, "lblModel"));
        assertEquals("Firmware: 1.0 (stand-in)", text(root, "lblFirmware"));
        assertEquals("/dev/ttyACM0", fx(() -> combo(root, "cboDeviceCombo").getValue()));
        assertEquals("Ready On: /dev/ttyACM0", text(root, "lblStatus"));

        // With the UNPLUGGED file present, a new info request must report no hardware and no
        // device.
        Files.createFile(UNPLUGGED.toPath());
        click(root, "BtnGwInfo");
        waitUntil(() -> !root.lookup("#BtnGwInfo").isDisabled());
        assertEquals("Hardware: Not Found", text(root, "lblModel"));
        assertEquals("No Device Selected", text(root, "lblStatus"));
    }

    @Test
    void bandwidthTestSucceeds() {
        Parent root = showMain();
        click(root, "btnBandwidth");
        waitUntil(() -> "Bandwidth Test: Success".equals(text(root, "lblStatus")));
    }

    @Test
    void convertWritesTheDestinationAndReportsAMissingSource() throws Exception {
        Parent root = showMain();
        File source = tmp.resolve("game.adf").toFile();
        // The conversion is expected to copy these 20000 bytes unchanged to the .scp destination.
        byte[] bytes = randomDisk(source, 20000);
        File dest = tmp.resolve("game.scp").toFile();
        convert(root, source, dest);
        waitUntil(() -> "Conversion Successful!".equals(text(root, "lblStatus")));
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));

        // A source that was never created must end in "Conversion Failed".
        convert(root, tmp.resolve("gone.adf").toFile(), dest);
        waitUntil(() -> "Conversion Failed".equals(text(root, "lblStatus")));
    }

    /**
     * Each dialog answer is queued before the browse button that opens the file chooser.
     */
    private static void convert(Parent root, File source, File dest) {
        click(root, "BtnConvert");
        NativeDialogs.answer(source);
        press("Browse for source file...");
        NativeDialogs.answer(dest);
        press("Browse for destination file...");
        press("Run Conversion");
    }

    @Test
    void batchConvertWritesEveryImageWithTheTargetExtension() throws Exception {
        Parent root = showMain();
        File out = Files.createDirectory(tmp.resolve("out")).toFile();
        // one.adf is 300 * 6250 = 1875000 bytes and two.adf is 9000; with the .scp target both
        // must keep their bytes under the new extension.
        byte[] first = randomDisk(tmp.resolve("one.adf").toFile(), 300 * 6250);
        byte[] second = randomDisk(tmp.resolve("two.adf").toFile(), 9000);
        click(root, "BtnBatchConverter");
        NativeDialogs.answer(tmp.resolve("one.adf").toFile(), tmp.resolve("two.adf").toFile());
        press("Select Files to Convert...");
        NativeDialogs.answer(out);
        press("Select Output Folder...");
        // The target format combo is the first combo box in the batch converter window.
        @SuppressWarnings("unchecked") ComboBox<String> target = (ComboBox<String>) windowRoot("JavaDiskboxer - Batch Converter").lookup(".combo-box");
        fx(() -> target.getSelectionModel().select(".scp"));
        press("Start Batch Process");

        // A second batch started while the first converts its first file leaves the first one's files alone.
        waitUntil(() -> "Converting 1/2".equals(text(root, "lblStatus")));
        // A separate output folder keeps each batch's files apart.
        File out2 = Files.createDirectory(tmp.resolve("out2")).toFile();
        byte[] third = randomDisk(tmp.resolve("three.scp").toFile(), 5000);
        click(root, "BtnBatchConverter");
        NativeDialogs.answer(tmp.resolve("three.scp").toFile());
        press("Select Files to Convert...");
        NativeDialogs.answer(out2);
        press("Select Output Folder...");
        press("Start Batch Process");
        // The wait ends on the first batch's message for its two images.
        waitUntil(() -> "Successfully converted 2 images.".equals(text(root, "lblNotification")));

        assertArrayEquals(first, Files.readAllBytes(out.toPath().resolve("one.scp")));
        assertArrayEquals(second, Files.readAllBytes(out.toPath().resolve("two.scp")));
        // With no target chosen in the reopened window, three.scp comes out as three.adf with its
        // bytes unchanged.
        assertArrayEquals(third, Files.readAllBytes(out2.toPath().resolve("three.adf")));
    }
}
