/*
 * Checks the Disk Operations window: the format list built from the bundled disk definitions, the
 * fallback when none are found, the presets each disk type applies, and the read, write, reset,
 * rerun, rescan and back actions run through gw. Read tests check both the file gw leaves and the
 * command shown in TxtFieldIncantation, which has the bracketed, comma-separated form of a printed
 * list. Most tests open the window from the main window, so its port comes from reader info. The
 * preset and fallback tests load ReadFXML.fxml alone.
 */
package alvero.com.javadiskboxer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Disk Operations window opened from the main window, with the gw stand-in's virtual drive. */
class DiskOperationsTest extends FxTestBase {
    @TempDir
    Path tmp;

    @Test
    void formatsComeFromTheBundledDiskdefsWithLinkedImports() throws Exception {
        Parent root = showDiskOperations();
        // "Unspecified" follows the definition names. ComPortCombo already holds the port the main
        // window's reader info found.
        assertEquals(List.of("amiga.amigados", "amiga.amigados.83", "amiga.amigados.plus", "commodore.1541",
                "ibm.1440", "ibm.720", "Unspecified"), fx(() -> List.copyOf(combo(root, "DiskFormatCombo").getItems())));
        assertEquals("/dev/ttyACM0", fx(() -> combo(root, "ComPortCombo").getValue()));

        Path master = Path.of(vars.getPhysicalConfigPath());
        // The master definitions file must link exactly three others through import lines. Each
        // path is taken from between the line's first and last double quote, and must be absolute,
        // exist and sit in the master's folder.
        List<String> imports = Files.readAllLines(master).stream().filter(l -> l.startsWith("import ")).toList();
        assertEquals(3, imports.size());
        for (String line : imports) {
            Path imported = Path.of(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            assertTrue(imported.isAbsolute() && Files.exists(imported), line);
            assertEquals(master.getParent(), imported.getParent());
        }
    }

    @Test
    void fallbackAmigaDefinitionsFillAFolderWithNone() throws Exception {
        // cachedDiskDefPath is private, so reflection points the shared singleton at a plain file
        // in tmp, in a folder that holds no definitions.
        Field cached = DiskVariables.class.getDeclaredField("cachedDiskDefPath");
        cached.setAccessible(true);
        Path marker = Files.createFile(tmp.resolve("no-definitions-here"));
        cached.set(vars, marker.toString());
        try {
            Parent root = show("ReadFXML.fxml").getRoot();
            assertEquals(List.of("amiga.amigados", "amiga.amigados.83", "amiga.amigados.plus", "Unspecified"),
                    fx(() -> List.copyOf(combo(root, "DiskFormatCombo").getItems())));
            // The fallback amiga.cfg must be written into the marker's folder byte for byte as the
            // bundled resource, and the combo then offers only three Amiga formats plus
            // Unspecified.
            assertArrayEquals(getClass().getResourceAsStream("/fallback/amiga.cfg").readAllBytes(),
                    Files.readAllBytes(tmp.resolve("amiga.cfg")));
        } finally {
            // Restoring null keeps the tmp path, which JUnit deletes afterwards, out of the shared
            // singleton for later tests.
            cached.set(vars, null);
        }
    }

    @Test
    void diskTypePresetsSetTheControls() {
        Parent root = show("ReadFXML.fxml").getRoot();
        // Each select applies that type's preset, checked in the order tracks, format, drive,
        // heads and double step. For example, d64 gives 35 tracks, commodore.1541, drive A, head 0
        // and double step on.
        select(root, "DiskTypeCombo", "scp");
        assertPreset(root, "81", "Unspecified", "0", "0-1", false);
        // The scp preset also disables the retries box.
        assertTrue(box(root, "ChkRetries").isDisabled());

        select(root, "DiskTypeCombo", "hfe");
        assertPreset(root, "81", "Unspecified", "A", "0-1", false);
        // The hfe preset also turns bitrate on with 250.
        assertTrue(box(root, "ChkBitrate").isSelected());
        assertEquals("250", field(root, "TxtBitrate"));

        select(root, "DiskTypeCombo", "d64");
        assertPreset(root, "35", "commodore.1541", "A", "0", true);
        // With double step on, its text field becomes editable.
        assertFalse(node(root, "TxtDouble").isDisabled());

        select(root, "DiskTypeCombo", "dsk");
        assertPreset(root, "39", "Unspecified", "0", "0", false);

        select(root, "DiskTypeCombo", "adf");
        assertPreset(root, "79", "amiga.amigados", "A", "0-1", false);
        // adf comes after hfe, so its preset must clear the bitrate box that hfe set.
        assertTrue(box(root, "ChkRetries").isSelected() && box(root, "ChkRevs").isSelected());
        assertEquals("5", field(root, "TxtRevs"));
        assertFalse(box(root, "ChkBitrate").isSelected());
    }

    /**
     * Every preset checked here also ticks ChkDrive and ChkHeads. Combo values are read on the FX
     * thread.
     */
    private static void assertPreset(Parent root, String tracks, String format, String drive, String heads, boolean doubleStep) {
        assertEquals(tracks, fx(() -> combo(root, "TracksCombo").getValue()));
        assertEquals(format, fx(() -> combo(root, "DiskFormatCombo").getValue()));
        assertEquals(drive, field(root, "TxtDriveNum"));
        assertTrue(box(root, "ChkDrive").isSelected() && box(root, "ChkHeads").isSelected());
        assertEquals(heads, fx(() -> combo(root, "CboHeads").getValue()));
        assertEquals(doubleStep, box(root, "ChkDouble").isSelected());
    }

    @Test
    void readCopiesTheDiskIntoTheImage() throws Exception {
        byte[] disk = randomDisk(FLOPPY, AMIGA_DISK);
        Parent root = showDiskOperations();
        // scp is chosen first so that choosing adf is a real change, which makes its preset
        // handler run.
        select(root, "DiskTypeCombo", "scp");
        select(root, "DiskTypeCombo", "adf");
        File image = tmp.resolve("game.adf").toFile();
        NativeDialogs.answer(image);
        click(root, "ReadGW");
        waitForNotification(root, "Read Complete!");

        assertArrayEquals(disk, Files.readAllBytes(image.toPath()));
        // Progress must end at 1.0 once the read completes.
        assertEquals(1.0, fx(() -> ((ProgressBar) node(root, "pgProgress")).getProgress()));
        // The shown command is split back into arguments by stripping the outer brackets and
        // splitting on ", ". With the adf preset, 79 tracks and heads 0-1 become
        // --tracks=c=0-79:h=0-1, and the image path comes last.
        assertEquals(List.of("gw", "read", "--device=/dev/ttyACM0", "--drive=A", "--retries=3",
                "--tracks=c=0-79:h=0-1", "--format=amiga.amigados", "--diskdefs=" + vars.getPhysicalConfigPath(),
                "--revs=5", image.getAbsolutePath()), Arrays.asList(field(root, "TxtFieldIncantation")
                .replaceAll("^\\[|\\]$", "").split(", ")));
        assertEquals(image.getAbsolutePath(), text(root, "LblLastFile"));
        assertEquals(image, vars.getLastFullFilePath());
    }

    @Test
    void readCommandsFollowDoubleStepAndFluxTypes() throws Exception {
        byte[] disk = randomDisk(FLOPPY, 174848);
        Parent root = showDiskOperations();
        select(root, "DiskTypeCombo", "d64");
        File d64 = tmp.resolve("game.d64").toFile();
        NativeDialogs.answer(d64);
        click(root, "ReadGW");
        waitForNotification(root, "Read Complete!");
        // With the d64 preset, 35 tracks, double step and head 0 become c=0-35:step=2:h=0,
        // followed by the commodore.1541 format.
        assertTrue(field(root, "TxtFieldIncantation").contains("--tracks=c=0-35:step=2:h=0, --format=commodore.1541, --diskdefs="));
        assertArrayEquals(disk, Files.readAllBytes(d64.toPath()));

        select(root, "DiskTypeCombo", "hfe");
        File hfe = tmp.resolve("game.hfe").toFile();
        NativeDialogs.answer(hfe);
        // The label still shows the first read's "Read Complete!", so it is blanked first;
        // otherwise the wait would end before the second read finishes.
        fx(() -> ((Label) node(root, "lblNotification")).setText(""));
        click(root, "ReadGW");
        waitForNotification(root, "Read Complete!");
        String command = field(root, "TxtFieldIncantation");
        // For hfe the bitrate is attached to the file name as ::bitrate=250, and neither a format
        // nor a definitions file is passed.
        assertTrue(command.endsWith(hfe.getAbsolutePath() + "::bitrate=250]"), command);
        assertFalse(command.contains("--format") || command.contains("--diskdefs"), command);
        assertTrue(hfe.exists());
    }

    @Test
    void readStopsOnEmptyRetriesOrAMisnamedGwAndFailsWithNoDisk() throws Exception {
        Parent root = showDiskOperations();
        // An empty retries field must stop the read before gw runs: no image is created and no
        // command is shown.
        fx(() -> ((TextField) node(root, "TxtRetries")).setText(""));
        File image = tmp.resolve("game.adf").toFile();
        NativeDialogs.answer(image);
        click(root, "ReadGW");
        waitForNotification(root, "Error: please enter no of retries");
        assertFalse(image.exists());
        assertEquals("", field(root, "TxtFieldIncantation"));

        fx(() -> ((TextField) node(root, "TxtRetries")).setText("3"));
        // vars is a shared singleton, so the bad executable name is put back in finally for the
        // tests that follow.
        vars.gwExecutable = "gw-misnamed";
        try {
            NativeDialogs.answer(image);
            click(root, "ReadGW");
            // The message starts with the IOException text that ProcessBuilder gives when a
            // program cannot be started. Afterwards the read and reset buttons must be usable
            // again.
            waitUntil(() -> text(root, "lblNotification").startsWith("Process Error: Cannot run program \"gw-misnamed\""));
            assertFalse(node(root, "ReadGW").isDisabled() || node(root, "BtnReset").isDisabled());
        } finally {
            vars.gwExecutable = "gw";
        }

        NativeDialogs.answer(image);
        click(root, "ReadGW");
        // FLOPPY does not exist in this test, so gw exits with code 1 and writes a "No Index" line
        // to the output.
        waitForNotification(root, "Read Failed (Exit Code: 1)");
        assertTrue(fx(() -> list(root, "lvOutputListView").getItems().stream().anyMatch(l -> l.contains("No Index"))));
    }

    @Test
    void writeCopiesTheImageOntoTheDisk() throws Exception {
        File image = tmp.resolve("game.adf").toFile();
        byte[] bytes = randomDisk(image, AMIGA_DISK);
        Parent root = showDiskOperations();
        NativeDialogs.answer(image);
        click(root, "BtnWrite");
        waitForNotification(root, "Write Complete!");

        // The image must land on FLOPPY byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(FLOPPY.toPath()));
    }

    @Test
    void resetSucceedsOnTheReadersPortOnly() {
        Parent root = showDiskOperations();
        click(root, "BtnReset");
        waitForNotification(root, "Reset Successful!");

        fx(() -> {
            // A port other than the reader's is added and chosen, and a reset on it must fail with
            // code 1.
            combo(root, "ComPortCombo").getItems().add("ttyUSB3");
            combo(root, "ComPortCombo").getSelectionModel().select("ttyUSB3");
        });
        click(root, "BtnReset");
        waitForNotification(root, "Reset Failed (Code: 1)");
    }

    @Test
    void commandFieldRunsAgain() throws Exception {
        byte[] disk = randomDisk(FLOPPY, AMIGA_DISK);
        Parent root = showDiskOperations();
        File image = tmp.resolve("again.adf").toFile();
        // The text is run as typed, in the same bracketed form the window shows. The image lands
        // at the path inside the text, not at the queued dialog answer.
        fx(() -> ((TextField) node(root, "TxtFieldIncantation")).setText(
                "[gw, read, --device=/dev/ttyACM0, --tracks=c=0-1:h=0, " + image.getAbsolutePath() + "]"));
        NativeDialogs.answer(tmp.resolve("any-name").toFile());
        click(root, "BtnRunIncantation");
        // Completion is seen in the notifications log rather than in lblNotification.
        waitUntil(() -> list(root, "lvNotificationsListView").getItems().contains("[OK] Process exited with code: 0"));

        // The output log lists each parsed token; token 1 is read.
        assertTrue(fx(() -> list(root, "lvOutputListView").getItems().contains("Token [1]: [read]")));
        byte[] read = Files.readAllBytes(image.toPath());
        // The command asks for c=0-1:h=0. Only bytes 0 to 6249 and 12500 to 18749 are compared
        // with the disk, and the bytes between are left unchecked.
        assertArrayEquals(Arrays.copyOf(disk, 6250), Arrays.copyOf(read, 6250));
        assertArrayEquals(Arrays.copyOfRange(disk, 12500, 18750), Arrays.copyOfRange(read, 12500, 18750));
    }

    @Test
    void rescanWithNoReaderAndBackToMain() {
        Parent root = showDiskOperations();
        click(root, "btnRescan");
        List<String> log = fx(() -> List.copyOf(list(root, "lvNotificationsListView").getItems()));
        // The last three log lines are the not-found advice, and the port list ends up empty.
        assertEquals(List.of("[ERROR] Greaseweazle Not Found", "[ERROR] take it out and put back in again",
                "[ERROR] then hit the scan button again"), log.subList(log.size() - 3, log.size()));
        assertTrue(fx(() -> combo(root, "ComPortCombo").getItems().isEmpty()));

        click(root, "BtnBackToMain");
        // Back to Main must close this window.
        assertFalse(windowShowing("Disk Operations"));
    }
}
