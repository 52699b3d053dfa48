/*
 * Drives Disk Operations through whole batch runs. Each test opens the window, queues file or
 * folder answers with NativeDialogs.answer before the click that asks for them, and fires buttons
 * or presses prompt buttons by their text. It then waits on the notification label or on files on
 * disk. The virtual drive is the FLOPPY file, which freshRun deletes, so a test that wants a
 * readable disk writes one first with randomDisk. Images go into each test's own TempDir.
 */
package alvero.com.javadiskboxer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batch read and write, abort and kill, HxC, default folder and batch convert in Disk Operations. */
class BatchAndHxcTest extends FxTestBase {
    @TempDir
    Path tmp;

    /**
     * Opens Disk Operations with BatchCombo set to the disk count as text, such as "2" for a
     * two-disk batch.
     */
    static Parent batchOf(String disks) {
        Parent root = showDiskOperations();
        select(root, "BatchCombo", disks);
        return root;
    }

    /**
     * After any batch ends, each of these controls must be enabled again. The id is passed as the
     * assertion message, so a failure names the control; an unknown id makes node return null and
     * the call throw instead.
     */
    static void assertControlsEnabled(Parent root) {
        for (String id : List.of("ReadGW", "BtnWrite", "BtnBatchRead", "BtnBatchWrite", "BtnReset", "BtnHXCButton",
                "BtnRunIncantation", "btnRescan", "ChkRevs", "ChkDouble", "CboHeads")) {
            assertFalse(node(root, id).isDisabled(), id);
        }
    }

    /** Every text the notification label shows from now on, for messages that others soon replace. */
    static List<String> notifications(Parent root) {
        // The listener adds from the FX thread while the test thread reads, hence the
        // copy-on-write list. Only texts set after the listener is added are caught, so call this
        // before the click that causes them.
        List<String> seen = new CopyOnWriteArrayList<>();
        fx(() -> ((Label) node(root, "lblNotification")).textProperty().addListener((o, was, now) -> seen.add(now)));
        return seen;
    }

    /**
     * Scans every descendant process of the test JVM for a live one whose command line contains
     * stubs/gw. A process with no readable command line counts as the empty string, so it never
     * matches.
     */
    static boolean gwRunning() {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("stubs/gw"));
    }

    @Test
    void batchReadNamesEachDiskAndReenablesTheWindow() throws Exception {
        // Both disks of the batch read this one FLOPPY content, so both numbered images must equal
        // it.
        byte[] disk = randomDisk(FLOPPY, AMIGA_DISK);
        Parent root = batchOf("2");
        // The save dialog's answer gives the base name; each disk is expected as game_DiskNN.adf
        // with a two-digit number, 01 then 02.
        NativeDialogs.answer(tmp.resolve("game.adf").toFile());
        click(root, "BtnBatchRead");
        // For two disks the prompt between them is answered once; press waits until that button
        // shows.
        press("OK, Read Next");
        waitForNotification(root, "Batch Finished!");

        assertArrayEquals(disk, Files.readAllBytes(tmp.resolve("game_Disk01.adf")));
        assertArrayEquals(disk, Files.readAllBytes(tmp.resolve("game_Disk02.adf")));
        assertControlsEnabled(root);
    }

    @Test
    void batchReadStopsWhenADiskFails() {
        // FLOPPY was deleted by freshRun, so disk 1 fails with exit code 1 and the batch must not
        // go on to create disk 2.
        Parent root = batchOf("2");
        NativeDialogs.answer(tmp.resolve("game.adf").toFile());
        click(root, "BtnBatchRead");
        waitForNotification(root, "Stopped at Disk 1 (Code: 1)");

        assertFalse(Files.exists(tmp.resolve("game_Disk02.adf")));
        assertControlsEnabled(root);
    }

    @Test
    void batchWriteTakesTheNextFileOrSkipsWithTheSameOne() throws Exception {
        File first = tmp.resolve("one.adf").toFile();
        File second = tmp.resolve("two.adf").toFile();
        randomDisk(first, AMIGA_DISK);
        // Because randomDisk seeds by size, AMIGA_DISK + 1 gives bytes unlike one.adf. Only the
        // first AMIGA_DISK bytes are expected on the drive, so that prefix is the expected floppy
        // content.
        byte[] secondBytes = Arrays.copyOf(randomDisk(second, AMIGA_DISK + 1), AMIGA_DISK);
        Parent root = batchOf("3");
        NativeDialogs.answer(first);
        // In a three-disk batch, disk 1 writes one.adf and the prompt's file answer, two.adf, is
        // taken for disk 2. Skip this Disk is then pressed at the last prompt, and the floppy must
        // end with two.adf's bytes, with two.adf still the last file.
        click(root, "BtnBatchWrite");
        NativeDialogs.answer(second);
        press("OK, Select File & Write");
        // LblLastFile switching to two.adf confirms the prompt's answer was taken before the next
        // prompt is pressed.
        waitUntil(() -> second.getAbsolutePath().equals(text(root, "LblLastFile")));
        press("Skip this Disk");
        waitForNotification(root, "Batch Complete!");
        assertArrayEquals(secondBytes, Files.readAllBytes(FLOPPY.toPath()));
        assertEquals(second, vars.getLastFullFilePath());

        // Zeroing the floppy first means that finding two.adf's bytes afterwards proves disk 1 of
        // this second batch was written before Stop Batch ended it.
        Files.write(FLOPPY.toPath(), new byte[AMIGA_DISK]);
        select(root, "BatchCombo", "2");
        NativeDialogs.answer(second);
        click(root, "BtnBatchWrite");
        press("Stop Batch");
        waitForNotification(root, "Batch stopped.");
        assertArrayEquals(secondBytes, Files.readAllBytes(FLOPPY.toPath()));
        assertControlsEnabled(root);
    }

    @Test
    void abortEndsABatchAndKillEndsARunningGw() throws Exception {
        randomDisk(FLOPPY, AMIGA_DISK);
        Parent root = batchOf("2");
        List<String> seen = notifications(root);
        NativeDialogs.answer(tmp.resolve("game.adf").toFile());
        click(root, "BtnBatchRead");
        // The abort is held back until a line starting "T1." reaches the output list, so it
        // arrives while gw is producing output.
        waitUntil(() -> list(root, "lvOutputListView").getItems().stream().anyMatch(l -> l.startsWith("T1.")));
        press("Abort Batch");
        // Either message counts as the batch's end. seen keeps every text, so a message that is
        // quickly replaced is still found.
        waitUntil(() -> seen.stream().anyMatch(s -> s.startsWith("Stopped at Disk 1") || s.equals("Batch Aborted.")));
        // No gw process may outlive the abort, and disk 2 must never have been written.
        assertFalse(gwRunning());
        assertFalse(Files.exists(tmp.resolve("game_Disk02.adf")));

        NativeDialogs.answer(tmp.resolve("single.adf").toFile());
        click(root, "ReadGW");
        waitUntil(() -> list(root, "lvOutputListView").getItems().stream().anyMatch(l -> l.startsWith("T1.")));
        // Kill is pressed during a single read, not a batch, and must also leave no gw process
        // running.
        click(root, "KllAllGW");
        waitUntil(() -> seen.contains("User Aborted"));
        assertFalse(gwRunning());
    }

    /**
     * Builds a synthesized primary-button MOUSE_CLICKED event with a click count of 2 and fires it
     * straight at the label, so no pointer position or pick result is needed.
     */
    static void doubleClick(Label label) {
        fx(() -> label.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    @Test
    void hxcOpensTheLastFileOnDoubleClickOrAPickedImage() throws Exception {
        File image = tmp.resolve("game.adf").toFile();
        randomDisk(image, AMIGA_DISK);
        // The log is deleted first so only lines from this test are compared.
        Files.deleteIfExists(HXC_LOG.toPath());
        vars.setHxcExecutablePath(new File(STUBS, "hxcfloppyemulator"));
        Parent root = showDiskOperations();
        Label last = node(root, "LblLastFile");
        fx(() -> last.setText(image.getAbsolutePath()));
        doubleClick(last);
        // The expected log line carries the file's size, here 901120 bytes for AMIGA_DISK.
        String opened = "opened " + image.getAbsolutePath() + " (" + AMIGA_DISK + " bytes)";
        waitUntil(() -> HXC_LOG.exists() && Files.readAllLines(HXC_LOG.toPath()).equals(List.of(opened)));

        File gone = tmp.resolve("gone.adf").toFile();
        fx(() -> last.setText(gone.getAbsolutePath()));
        doubleClick(last);
        // This is checked at once without waiting, so the error must already be logged when the
        // double-click handler returns.
        assertTrue(fx(() -> list(root, "lvNotificationsListView").getItems().contains("Error: File no longer exists!")));

        NativeDialogs.answer(image);
        click(root, "BtnHXCButton");
        // The picked file opens a second time, giving two identical lines, and becomes the last
        // file shown.
        waitUntil(() -> Files.readAllLines(HXC_LOG.toPath()).equals(List.of(opened, opened)));
        assertEquals(image.getAbsolutePath(), text(root, "LblLastFile"));
    }

    @Test
    void chosenDefaultFolderBecomesTheImageFolder() throws Exception {
        Parent root = showDiskOperations();
        File folder = Files.createDirectory(tmp.resolve("images")).toFile();
        NativeDialogs.answer(folder);
        // The chosen folder must land in vars.imageFolder as its absolute path.
        press("Default Image Folder");

        assertEquals(folder.getAbsolutePath(), vars.imageFolder);
    }

    @Test
    void batchConvertPassesTheFormatAndDiskdefs() throws Exception {
        Parent root = showDiskOperations();
        File out = Files.createDirectory(tmp.resolve("out")).toFile();
        byte[] first = randomDisk(tmp.resolve("one.scp").toFile(), 5000);
        randomDisk(tmp.resolve("two.scp").toFile(), 6000);
        click(root, "BtnBatchConvert");
        NativeDialogs.answer(tmp.resolve("one.scp").toFile(), tmp.resolve("two.scp").toFile());
        press("Select Files to Convert...");
        NativeDialogs.answer(out);
        press("Select Output Folder...");
        press("Start Batch Process");
        // Reopening the converter clears its choices; the running batch still converts both files.
        waitUntil(() -> "Converting 1/2".equals(text(root, "lblStatus")));
        click(root, "BtnBatchConvert");
        fx(() -> windowRoot("JavaDiskboxer - Batch Converter").getScene().getWindow().hide());
        waitUntil(() -> "Batch Finished!".equals(text(root, "lblStatus")));

        // Each output takes the .adf name of its .scp source and is expected to be AMIGA_DISK
        // bytes long. For one.scp, its 5000 source bytes must form the output's prefix.
        byte[] converted = Files.readAllBytes(out.toPath().resolve("one.adf"));
        assertEquals(AMIGA_DISK, converted.length);
        assertArrayEquals(first, Arrays.copyOf(converted, first.length));
        assertEquals(AMIGA_DISK, Files.size(out.toPath().resolve("two.adf")));
    }
}
