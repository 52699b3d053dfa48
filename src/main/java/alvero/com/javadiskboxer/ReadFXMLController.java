/*
 * Drives a Greaseweazle floppy tool from a JavaFX form. It finds the device's serial port, builds
 * gw command lines from the form's controls, starts them as child processes and streams their
 * output into the list views and progress bar. initialize loads disk formats from .cfg files into
 * formatToFileMap and the format combo, rescans ports, then attaches presets and listeners. Single
 * reads, writes and resets go through buildGwCommand, while batch reads and writes run one disk at
 * a time through follow-up dialogs that share currentProcess, batchCancelled and BatchBaseFile.
 * Worker threads read each process's output and pass every control change to Platform.runLater,
 * and updateProgressFromLine turns "T<track>.<side>" lines into bar progress from the shared
 * sidesPerDisk and totalSteps.
 */
package alvero.com.javadiskboxer;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class ReadFXMLController implements Initializable {

    @FXML
    CheckBox ChkDrive;
    @FXML
    CheckBox ChkBitrate;
    @FXML
    Button BtnConvert;
    @FXML
    Button BtnBatchConvert;
    @FXML
    Label lblStatus;
    /**
     * Files and output folder chosen in the batch converter window. openBatchConvertMenu clears
     * both each time it opens, and runBatchConvertLoop copies them before its thread starts.
     */
    private List<File> batchSourceFiles;
    private File batchDestFolder;
    @FXML
    TextField TxtDriveNum;
    @FXML
    private ListView<String> lvOutputListView;
    @FXML
    TextField RevsText;
    @FXML
    private ListView<String> lvNotificationsListView;
    @FXML
    CheckBox ChkHeads;
    @FXML
    private ComboBox<String> CboHeads;
    @FXML
    CheckBox ChkRetries;
    @FXML
    TextField TxtRetries;
    @FXML
    Button btnRescan;
    @FXML
    TextField TxtDrive;



    @FXML
    private ComboBox<String> ComPortCombo;
    @FXML
    CheckBox readRetries;
    @FXML
    ComboBox cboDiskformat;
    @FXML
    CheckBox ChkDouble;
    @FXML
    CheckBox ChkRevs;

    @FXML
    TextField TxtDouble;
    @FXML
    TextField TxtRevs;

    @FXML
    TextField TxtBitrate;
  
    @FXML
    private Button BtnBackToMain;
    @FXML
    private Button KllAllGW;
    @FXML
    private ProgressBar pgProgress;
    /**
     * Starting value of totalSteps and the fixed denominator of GwIncantation's progress. The
     * other runs recompute totalSteps from the chosen tracks.
     */
    private final double TOTAL_STEPS = 160.0; // 80 tracks * 2 sides
    @FXML
    private ComboBox<String> DiskTypeCombo;
    @FXML 
    private ComboBox<String> DiskFormatCombo;
    @FXML
    private Button ReadGW;
    @FXML
    private Label LblLastFile;
    @FXML
    private Label LblTrackNo;
    @FXML
    private Label LblSide;
    @FXML
    private Process currentProcess;
     /**
      * Backing list of the output view, bound in initialize. Reader threads add to it only through
      * Platform.runLater, because the view must see list changes on the FX thread.
      */
     ObservableList<String> items = FXCollections.observableArrayList();
    /**
     * Set by checkAndKillGw so that handleFinish shows an aborted state instead of an exit-code
     * result. The abort's own pause clears it after three seconds, and the batch starters and
     * GwBatchReadBackup clear it before a run.
     */
    private boolean wasAborted = false;
    @FXML
    private ComboBox<String> BatchCombo;
    @FXML
    private ComboBox<String> TracksCombo;
    @FXML
    private Label lblNotification;
    @FXML
    private TextField TxtFieldFilename;
    @FXML
    private TextField TxtFieldIncantation;
    @FXML
    private Button BtnRunIncantation;
    @FXML
    private Button BtnBatchRead;
    @FXML
    private Button BtnWrite;
    @FXML
    private Button BtnBatchWrite;
    @FXML
    private Button BtnReset;
      
   
    /**
     * Base name from which batch reads derive each disk's file name. GwBatchRead falls back to it
     * when passed null and stores its base back here, and showReadNextDiskPopup passes it to start
     * the next disk.
     */
    private File BatchBaseFile;
    /**
     * System port names of devices whose description contains "greaseweazle". Each rescan clears
     * and refills it.
     */
    private List<String> cleanGWPortNames = new ArrayList<>();
   
    /**
     * Stop flag checked at the start of each batch step and before the next-disk popup.
     * handleAbort and the popups' Stop buttons set it, and cleanupBatchUI clears it again on the
     * FX thread.
     */
    private boolean batchCancelled = false;
    private boolean CalledFromWrite = false;
    private Process gwProcess;
    
    /**
     * Format name mapped to the .cfg file that defines it, filled by loadDiskDefsFromDirectory.
     * Its keys, sorted, become the items of DiskFormatCombo.
     */
    private final Map<String, File> formatToFileMap = new HashMap<>();
    

    /**
     * Progress geometry shared by GwRead, GwWrite, parseDiskGeometry and updateProgressFromLine. A
     * "T<track>.<side>" line maps to step track * sidesPerDisk + side + 1 out of totalSteps.
     */
    int sidesPerDisk = 2;
double totalSteps = TOTAL_STEPS; // Default for 80 tracks * 2 sides
    double totalTracks = 0.0;
    private int lastTrack = -1;

    /**
     * Runs once after injection, and its order matters. Formats are loaded before the combo is
     * filled, and the output list is bound before btnRescan adds to it. The listeners are attached
     * only after the default values are set, so those defaults do not trigger the presets.
     */
    @Override
public void initialize(URL url, ResourceBundle rb) {
    DiskVariables vars = DiskVariables.getInstance();
    vars.loadSettings(); // Ensure properties are loaded

    // 1. Restore the last opened file path to the Label
    if (vars.getLastFullFilePath() != null && vars.getLastFullFilePath().exists()) {
        LblLastFile.setText(vars.getLastFullFilePath().getAbsolutePath());
    } else {
        LblLastFile.setText("No File Selected");
    }

    File diskDefsFolder;
    try {
       
        // The configured path may name the diskdefs file or its folder, and a file resolves to its
        // parent folder. With no configured path, the relative "diskdefs" folder under the working
        // directory is used.
        String path = vars.getPhysicalConfigPath();
            File rawFile = new File((path != null && !path.isEmpty()) ? path : "diskdefs");
            diskDefsFolder = rawFile.isDirectory() ? rawFile : rawFile.getParentFile();
        
        // getParentFile returns null for a bare file name with no folder part, such as
        // "diskdefs.cfg", so the relative "diskdefs" folder is used instead.
        if (diskDefsFolder==null)
        {   //if the contents isn't there, replace it with a blank folder
            diskDefsFolder=new File("diskdefs");
        }
        
    } catch (Exception ex) { 
        // Any failure while resolving the configured path falls back to the relative folder,
        // including an exception thrown by getPhysicalConfigPath.
        diskDefsFolder = new File("diskdefs");
    }
    // listFiles returns null when the folder is missing or cannot be listed. The test below treats
    // that the same as a folder with no .cfg file.
    File[] configFiles = diskDefsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".cfg"));
    if (!diskDefsFolder.exists() || configFiles == null || configFiles.length == 0) {
        // Creates the folder if needed and writes the bundled amiga.cfg into it when absent, so at
        // least one definition file can be parsed below.
        extractFallbackConfig(diskDefsFolder);  //if needed extract from the jar file
  
}
   

    // On an unreadable folder initialize stops here. The combos stay empty, btnRescan is not run
    // and none of the listeners below are attached. The alert is queued with runLater and appears
    // after initialize has returned.
    if (!diskDefsFolder.canRead()) {
            // Alert the user safely
            showInitializationAlert(
                "Permission Denied", 
                "Cannot access the configuration folder.", 
                "The application does not have read permissions for: " + diskDefsFolder.getAbsolutePath()
            );
        lblNotification.setText("Error: Missing permissions for 'diskdefs' folder.");
        return;
    }

    // 2. Parse .cfg files and populate profiles map
    loadDiskDefsFromDirectory(diskDefsFolder);

    // 3. Sort discovered profiles alphabetically for a clean UI
    List<String> sortedFormats = new ArrayList<>(formatToFileMap.keySet());
    // Natural String order compares character codes, so names beginning with an upper-case letter
    // sort before lower-case ones.
    Collections.sort(sortedFormats);

    // Populate the ComboBox
    DiskFormatCombo.getItems().clear();
    DiskFormatCombo.getItems().addAll(sortedFormats);
    
    // Always keep an "Unspecified" option available at the bottom
    DiskFormatCombo.getItems().add("Unspecified");

    // The reported count is the size of formatToFileMap, so "Unspecified" is not counted. A name
    // defined in two .cfg files is counted once.
    if (!DiskFormatCombo.getItems().isEmpty()) {
        DiskFormatCombo.getSelectionModel().selectFirst();
        
        // 4. Update Status Notifications
        int totalFormats = formatToFileMap.size();
        lblNotification.setText("Successfully loaded " + totalFormats + " disk formats.");
    } else {
        lblNotification.setText("Warning: No disk formats were discovered.");
    }
    
    // Bound here, before btnRescan runs below, so the rescan's "Identified Greaseweazle" lines
    // land in the shared items list.
    lvOutputListView.setItems(items); 
    // Batch sizes 1 to 20. onBtnBatchRead and onBtnBatchWrite read the selected text with
    // Integer.parseInt.
    BatchCombo.getItems().setAll("1", "2", "3", "4", "5", "6", "7", "8", "9", "10","11","12","13","14","15","16","17","18","19","20");
    BatchCombo.getSelectionModel().selectFirst();
    // Each value becomes the end cylinder of "--tracks=c=0-N" in buildGwCommand, so "79" gives
    // c=0-79. GwRead and GwWrite also use it as totalTracks for progress.
    TracksCombo.getItems().setAll("35","39","40", "79","81");
    TracksCombo.getSelectionModel().select("79");
    DiskTypeCombo.getItems().addAll("scp","hfe","raw","adf", "dsk","edsk","img","ima","st","msa","d64","d71","d81","ads","adm","adl","ssd","dsd","imd","td0","mgt","sf7","hdm","xdf"); 
    // Set before the DiskType listener is attached below, so this initial "adf" does not apply the
    // ADF preset. The controls keep the defaults set in this method.
    DiskTypeCombo.setValue("adf");
   
    // Also set before the format listener exists, so updateFormatSettings does not run for this
    // value.
    DiskFormatCombo.setValue("amiga.amigados");
    ChkDouble.setSelected(false);

    // Setup default values and state
    ChkHeads.setSelected(false);
    // When ChkHeads is ticked, buildGwCommand appends the chosen text to the track spec as
    // ":h=<value>". "0-1" reads both sides and "0" reads one.
    CboHeads.getItems().setAll("0-1", "0");
    CboHeads.getSelectionModel().selectFirst();
    CboHeads.setPromptText("Disc Sides"); // Explain what this does to the user
   

  
    LblTrackNo.setText("-");
    LblSide.setText("-");
    
    try {
        // Run your scanner to populate the comboboxes
        btnRescan();
        
    } catch (Exception e) {
        System.err.println("Failed to scan ports on startup: " + e.getMessage());
    }
 
    // Presets for the chosen image type. The checkbox listeners attached further down are in place
    // before any user change, so each setSelected call here also enables or disables the matching
    // text field.
    DiskTypeCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
        if (newVal == null) return;

        // Combo values are lower case ("adf", "scp", ...), so they are upper-cased before
        // matching. A type with no case leaves every control as it is.
        switch (newVal.toUpperCase()) {
            case "AMIGADOS":
            case "ADF":
                TracksCombo.getSelectionModel().select("79");
                DiskFormatCombo.getSelectionModel().select("amiga.amigados");
                ChkBitrate.setSelected(false);
                ChkRetries.setSelected(true);
                TxtRetries.setDisable(false);
                ChkRevs.setDisable(false);
                ChkRevs.setSelected(true);
                TxtRevs.setDisable(false);
                TxtRevs.setText("5");
                ChkDrive.setSelected(true);
                TxtDriveNum.setText("A");
                ChkHeads.setSelected(true);
                CboHeads.setValue("0-1");
                ChkDouble.setSelected(false);
                TxtDouble.setDisable(true);
                
                break;

            case "SCP":
                TracksCombo.getSelectionModel().select("81");
                DiskFormatCombo.getSelectionModel().select("Unspecified");
                ChkBitrate.setSelected(false);
                // Disabling ChkRetries does not untick it. buildGwCommand reads only isSelected,
                // so a box that is still ticked still adds --retries.
                ChkRetries.setDisable(true);
                TxtRetries.setDisable(true);
                ChkRevs.setDisable(false);
                ChkRevs.setSelected(true);
                TxtRevs.setDisable(false);
                TxtRevs.setText("5");
                ChkDrive.setSelected(true);
                TxtDriveNum.setText("0");
                ChkHeads.setSelected(true);
                CboHeads.setValue("0-1");
                ChkDouble.setSelected(false);
                TxtDouble.setDisable(true);
            
                break;
                
            case "HFE":
                TracksCombo.getSelectionModel().select("81");
                DiskFormatCombo.getSelectionModel().select("Unspecified");
                // HFE turns on the bitrate box. buildGwCommand then appends "::bitrate=250" to the
                // output path of a read.
                ChkBitrate.setSelected(true);
                TxtBitrate.setText("250");
                ChkRetries.setDisable(true);
                TxtRetries.setDisable(true);
                ChkRevs.setDisable(false);
                ChkRevs.setSelected(true);
                TxtRevs.setDisable(false);
                TxtRevs.setText("5");
                ChkDrive.setSelected(true);
                TxtDriveNum.setText("A");
                ChkHeads.setSelected(true);
                CboHeads.setValue("0-1");
                ChkDouble.setSelected(false);
                TxtDouble.setDisable(true);
                
                break;
                
            case "D64":
                // Adds "35" only when it is missing, so selecting D64 repeatedly cannot duplicate
                // it.
                if (!TracksCombo.getItems().contains("35")) {
                    TracksCombo.getItems().add("35");
                }
                TracksCombo.getSelectionModel().select("35");
                DiskFormatCombo.getSelectionModel().select("commodore.1541");
                ChkBitrate.setSelected(false);
                ChkRetries.setSelected(true);
                TxtRetries.setDisable(false);
                ChkDrive.setSelected(true);
                TxtDriveNum.setText("A");
                ChkDouble.setSelected(true);
                TxtDouble.setDisable(false);
                ChkHeads.setSelected(true);
                // Head "0" restricts the track spec to ":h=0", a single side.
                CboHeads.setValue("0");
                ChkRevs.setDisable(false);
                ChkRevs.setSelected(true);
                TxtRevs.setDisable(false);
                TxtRevs.setText("5");
            
                break;
            // DSK leaves ChkRevs and the bitrate box unchanged. buildGwCommand also leaves
            // --format out for this type.
            case "DSK":
            TracksCombo.getSelectionModel().select("39");
            DiskFormatCombo.getSelectionModel().select("Unspecified");
           
            ChkHeads.setSelected(true);
            CboHeads.setValue("0");
            ChkDrive.setSelected(true);
            TxtDriveNum.setText("0");
            ChkRetries.setSelected(true);
            TxtRetries.setDisable(false);
            ChkDouble.setSelected(false);
            TxtDouble.setDisable(true);
            break;    
        }
        
        
    });

    // Final listener setup
    ChkDrive.selectedProperty().addListener((obs, old, isChecked) -> TxtDriveNum.setDisable(!isChecked));
    // Each text field follows its checkbox, so ticking or unticking a box, by hand or by a preset,
    // enables or disables its value field.
    ChkBitrate.selectedProperty().addListener((obs, old, isChecked) -> TxtBitrate.setDisable(!isChecked));
    ChkRetries.selectedProperty().addListener((obs, old, isChecked) -> TxtRetries.setDisable(!isChecked));
    ChkRevs.selectedProperty().addListener((obs, old, isChecked) -> TxtRevs.setDisable(!isChecked));
    ChkDouble.selectedProperty().addListener((obs, old, isChecked) -> TxtDouble.setDisable(!isChecked));
    
    // Format changes go to updateFormatSettings. The null check skips the event fired when the
    // selection is cleared.
    DiskFormatCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
        if (newVal != null) {
            updateFormatSettings(newVal);
        }
    });
    
    LblLastFile.setCursor(Cursor.HAND);
      // Double-clicking the path label relaunches the last file in HxC through HxcQuickOpen.
      LblLastFile.setOnMouseClicked(event -> {
    if (event.getClickCount() == 2) {
        HxcQuickOpen();
    }
});



LblLastFile.setTooltip(new Tooltip("Double-click to open in HxC Emulator"));
// Double-step starts disabled, matching ChkDouble being unticked above.
TxtDouble.setDisable(true);

}

// Applies preset control values for a selected format name
private void updateFormatSettings(String format) {
    // Matching is exact and case-sensitive on the format name, so a name such as "amiga.amigados"
    // changes nothing. Selecting another format inside a case fires the DiskFormatCombo listener
    // again. That nested call receives "Unspecified" or "amiga.amigados", matches no case, and
    // ends the chain after one level.
    switch (format) {
        case "SCP":
            TracksCombo.getSelectionModel().select("81");
            DiskFormatCombo.getSelectionModel().select("Unspecified");
            ChkBitrate.setSelected(false);
            
            break;
        case "HFE":
            TracksCombo.getSelectionModel().select("81");
            DiskFormatCombo.getSelectionModel().select("Unspecified");
            ChkBitrate.setSelected(true);
            TxtBitrate.setText("250");
            
            break;
        case "ADF":
            TracksCombo.getSelectionModel().select("79");
            DiskFormatCombo.getSelectionModel().select("amiga.amigados");
            ChkBitrate.setSelected(false);
            // This case also disables the double-step checkbox. buildGwCommand still reads that
            // box only by its ticked state.
            ChkDouble.setDisable(true);
            TxtDouble.setDisable(true);
            break;
    }
}
/**
     * Scans a given directory for .cfg files and builds the profile-to-file map.
     */
    private void loadDiskDefsFromDirectory(File defsDirectory) {
        formatToFileMap.clear(); // Clear out previous entries to prevent duplicate builds
        
        // Filter files strictly to ending with .cfg (case-insensitive)
        File[] configFiles = defsDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".cfg"));
        
        // null means the folder is missing or cannot be listed. The map then stays empty and only
        // "Unspecified" reaches the combo.
        if (configFiles == null) {
            return;
        }

        for (File file : configFiles) {
            // --- IGNORE LOGICAL MAPPING FILES ---
            // Exclude diskdefs.cfg
            if (file.getName().equalsIgnoreCase("diskdefs.cfg")) {
                continue; 
            }
            
            
            String prefix = "";
            String fileName = file.getName().toLowerCase();
            // Files named diskdefs_<x>.cfg prefix their disk names with "<x>.", taken from after
            // the first '_' up to the last '.'. For example, "diskdefs_ibm.cfg" gives the prefix
            // "ibm.". Other files, such as amiga.cfg, keep their names as written.
            if (fileName.startsWith("diskdefs_") && fileName.contains(".")) {
                prefix = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf(".")) + ".";
            }
            
           

            // --- PARSE THE DEFINITION FILES ---
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming first lets indented definitions and indented comment markers match
                    // the checks below.
                    line = line.trim();

                    // Skip blank lines or comment markers (';' or '#')
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                        continue;
                    }

                    // Match lines that start with the "disk" definition keyword
                    if (line.startsWith("disk ")) {
                        // Only lines beginning with "disk" followed by a space are read. The
                        // second whitespace-separated token is the name, so "disk ibm.1440 ..."
                        // gives "ibm.1440".
                        String[] parts = line.split("\\s+"); 
                        
                        if (parts.length >= 2) {
                            String rawFormatName = parts[1]; // Format name as used by the Greaseweazle CLI
                            
                            String fullFormatName;
                            // The prefix is not added twice. With prefix "ibm.", "disk 1440"
                            // becomes "ibm.1440" and "disk ibm.1440" stays "ibm.1440". The test is
                            // case-sensitive against a lower-cased prefix, so "IBM.1440" would
                            // become "ibm.IBM.1440".
                            if (!prefix.isEmpty() && rawFormatName.startsWith(prefix)) {
                                fullFormatName = rawFormatName;
                            } else {
                                fullFormatName = prefix + rawFormatName;
                            }

                            // A later file that defines the same name replaces the earlier entry.
                            // listFiles guarantees no order, so which file wins is not fixed.
                            formatToFileMap.put(fullFormatName, file);
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O error skips only the rest of that file. Names already taken from it stay
                // in the map.
                System.err.println("Error processing file data for: " + file.getName());
                e.printStackTrace();
            }
        }
    }


 // Only extracts the bundled fallback config when it is missing on disk
    private void extractFallbackConfig(File targetFolder) {
        // mkdirs also creates any missing parent folders of the target.
        if (!targetFolder.exists()) {
        targetFolder.mkdirs();
    }
    File fallbackFile = new File(targetFolder, "/amiga.cfg");
        // An existing amiga.cfg is never overwritten, so edits to it survive restarts.
        if (!fallbackFile.exists()) {
            // The '/fallback/...' leading slash is critical for JAR internal resource path mappings
            try (InputStream is = getClass().getResourceAsStream("/fallback/amiga.cfg")) {
                if (is == null) {
                    System.err.println("Critical Error: Internal fallback resource file not found!");
                    return;
                }
                // Copies the resource in 1024-byte chunks until read returns -1. Both streams are
                // closed by try-with-resources, on success or failure.
                try (FileOutputStream os = new FileOutputStream(fallbackFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    System.out.println("Extracted embedded recovery asset: " + fallbackFile.getName());
                }
            } catch (IOException e) {
                System.err.println("Failed to write self-healing backup file to disk!");
                e.printStackTrace();
            }
        }
    }
    
      /**
     * Utility helper to show clean alert prompts to the user on the JavaFX Thread.
     */
    private void showInitializationAlert(String title, String header, String content) {
        // Queued with runLater, so the alert opens after the calling code, such as initialize, has
        // returned.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(header);
            alert.setContentText(content);
            alert.showAndWait();
        });
    }
    
    /**
     * Example method showing how to utilize the retrieved values during a disk operation.
     */
    @FXML
    private void handleReadDiskButton() {
        // Looks up the format and reports it without running gw. "Unspecified", or any name not
        // loaded from a .cfg, has no map entry and takes the error branch. A loaded name prints
        // its defining file to stdout and starts no process.
        String selectedFormat = DiskFormatCombo.getSelectionModel().getSelectedItem();
        File matchingConfigFile = formatToFileMap.get(selectedFormat);
        
        if (selectedFormat == null || matchingConfigFile == null) {
            lblNotification.setText("Error: Please select a valid profile format before processing.");
            return;
        }
        
        lblNotification.setText("Executing Greaseweazle read command for format: " + selectedFormat + "...");
        
        System.out.println("Target Configuration File: " + matchingConfigFile.getPath());
        System.out.println("Target Profile Format: " + selectedFormat);
    }

    /**
     * Connects the passed ObservableList directly to the ComboBox.
     */
    public void setComboBoxData(ObservableList<String> ports) {
        // The combo uses this list itself, so later changes to it appear without another call.
        // btnRescan replaces it with a list of its own.
        ComPortCombo.setItems(ports);
    }

    /**
     * Selects a specific port in the dropdown. 
     * If the port is not found in the list, it does nothing.
     * @param portName The name of the port to select (e.g., "COM3")
     */
    public void selectPort(String portName) {
        if (portName != null) {
            ComPortCombo.getSelectionModel().select(portName);
        }
    }
    
   

    @FXML
    private void BackToMain() throws IOException {
       
    
        // Closes only the stage that holds this form.
        Stage stage = (Stage) BtnBackToMain.getScene().getWindow();
        stage.close();
       
    }
    
    /**
     * Re-enables the controls that disableButtons turns off, plus BtnReset, which disableButtons
     * leaves alone. Batch runs use this pair, and single operations use SetMainButtons.
     */
    private void enableButtons()
    {
        ChkDouble.setDisable(false);
        ChkRevs.setDisable(false);
        ChkDrive.setDisable(false);
        ChkBitrate.setDisable(false);
        ChkRetries.setDisable(false);
        ChkHeads.setDisable(false);
        CboHeads.setDisable(false);
        ReadGW.setDisable(false);
        BtnWrite.setDisable(false);
        BtnBatchRead.setDisable(false);
        BtnBatchWrite.setDisable(false);
        BtnHXCButton.setDisable(false);
        BtnRunIncantation.setDisable(false);   
        btnRescan.setDisable(false);
        BtnReset.setDisable(false);
         
    }
    
     /**
      * Covers the same controls as enableButtons except BtnReset, which stays usable while a batch
      * runs.
      */
     private void disableButtons()
    {
        ChkDouble.setDisable(true);
        ChkRevs.setDisable(true);
        ChkDrive.setDisable(true);
        ChkBitrate.setDisable(true);
        ChkRetries.setDisable(true);
        ChkHeads.setDisable(true);
        CboHeads.setDisable(true);
        ReadGW.setDisable(true);
        BtnWrite.setDisable(true);
        BtnBatchRead.setDisable(true);
        BtnBatchWrite.setDisable(true);
        BtnHXCButton.setDisable(true);
        BtnRunIncantation.setDisable(true);   
        btnRescan.setDisable(true);
      
    }
     
     /**
      * Runs at the start of every rescan. Both lists are emptied, so earlier output and
      * notifications disappear whenever the user rescans.
      */
     private void resetToReady() {
        // 1. Clear the ListViews
        lvNotificationsListView.getItems().clear();
        lvOutputListView.getItems().clear();
        
        // 2. Reset the status label
        lblNotification.setTextFill(Color.BLACK); // Reset color to default
        lblNotification.setText("Ready");
        
        // 3. Send a clean "Ready" message
         lvNotificationsListView.getItems().add("System Status: Ready");
    
        scrollToBottom();
    }

    /**
     * Scrolls the notification log to its newest line. The empty check prevents scrollTo(-1).
     */
    private void scrollToBottom() {
        // 1. Check if the list has any items
        if (lvNotificationsListView.getItems().isEmpty()) return;

        // 2. Get the index of the last item
        int lastIndex = lvNotificationsListView.getItems().size() - 1;

        // 3. Scroll to that index
        lvNotificationsListView.scrollTo(lastIndex);
        
        // 4. Clear selection so the last item isn't highlighted
        lvNotificationsListView.getSelectionModel().clearSelection();
    }

    /**
     * Rebuilds the port list through jSerialComm. Every port is logged, but only those whose
     * description contains "greaseweazle" in any letter case are offered, and the first of them is
     * selected. The stored name is the system name such as "COM3" or "ttyUSB0", to which
     * buildGwCommand adds "/dev/" on non-Windows systems.
     */
    @FXML
    private void btnRescan() throws IOException {
    resetToReady();
    cleanGWPortNames.clear();
    
    ObservableList<String> displayItems = FXCollections.observableArrayList();
    ObservableList<String> logItems = FXCollections.observableArrayList();
    SerialPort[] ports = SerialPort.getCommPorts();
    
    for (SerialPort port : ports) {
        String sysName = port.getSystemPortName(); // e.g., "COM3" or "ttyUSB0"
        String desc = port.getPortDescription();   // e.g., "Greaseweazle"
        
        logItems.add("Found: " + sysName + " (" + desc + ")");
        
        // Check if it's the GW
        if (desc.toLowerCase().contains("greaseweazle")) {
            // Save what gw.exe wants
            cleanGWPortNames.add(sysName);  
            
            // Show what the user wants
            displayItems.add(sysName);
            // This line goes to the output view, while the "Found" lines go to the notification
            // log.
            lvOutputListView.getItems().add("Identified Greaseweazle on " + sysName);
        }
    }

    // Replacing the log's backing list drops the "Ready" line that resetToReady added. The
    // errorReporter calls below add to this new list.
    lvNotificationsListView.setItems(logItems);
    ComPortCombo.setItems(displayItems);

    // With no match the combo stays empty, and GwRead, GwWrite and GwReset refuse to start until a
    // later rescan finds a device.
    if (!displayItems.isEmpty()) {
       
        ComPortCombo.getSelectionModel().selectFirst();
        lvNotificationsListView.scrollTo(logItems.size() - 1);
    } else {
        errorReporter("Greaseweazle Not Found");
        errorReporter("take it out and put back in again");
        errorReporter("then hit the scan button again");
    }
}

    /**
     * Kills the running gw process tree on a background thread so that waitFor does not freeze the
     * window. Descendants are destroyed first, while the main process still exists to find them
     * from. The UI then shows a red full bar and "User Aborted" for three seconds before returning
     * to "Ready".
     */
    @FXML
  public void checkAndKillGw() {
        wasAborted = true; // Mark for handleFinish
        
        // Run process termination in a background thread to prevent UI Freezing
        new Thread(() -> {
            try {
                // 1. Verify Stream / Process state before closing
                if (currentProcess != null && currentProcess.isAlive()) {
                    
                    // Target the process and all its spawned children
                    ProcessHandle handle = currentProcess.toHandle();
                    handle.descendants().forEach(child -> { 
                        System.out.println("Killing descendant PID: " + child.pid());
                        child.destroyForcibly(); 
                    });
                    
                    System.out.println("Killing main GW PID: " + handle.pid());
                    handle.destroyForcibly(); 
                    
                    // Wait for the process to terminate
                    currentProcess.waitFor();
                }

                // 2. Update UI on the JavaFX Application Thread
                Platform.runLater(() -> {
                    ReadGW.setDisable(false); // Re-enable the read button
                    
                    // Set bar to red to indicate an abort state visually
                    pgProgress.lookup(".bar").setStyle("-fx-background-color: #e74c3c;");
                    // lookup(".bar") styles the inner bar node of the progress bar's skin. The red
                    // colour is cleared again after the pause below.
                    pgProgress.setProgress(1.0); 
                    
                    lblNotification.setText("User Aborted");
                    
                    // Wait 3 seconds, then reset the UI to 'Ready' state
                    PauseTransition pause = new PauseTransition(Duration.seconds(3));
                    // After the pause the bar, the label and wasAborted return to their idle
                    // state.
                    pause.setOnFinished(e -> {
                        pgProgress.setProgress(0);
                        pgProgress.lookup(".bar").setStyle(""); // Clear custom local styling override
                        lblNotification.setText("Ready");
                        wasAborted = false; // Reset flag for handleFinish
                    });
                    pause.play();
                });
                
            } catch (Exception e) {
                System.err.println("Error during process termination: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
        // Runs on the calling FX thread straight away, before the background kill has finished.
        enableButtons();
    }

    /**
     * Shows the message in red on the status label and appends it to the notification log tagged
     * "[ERROR]". It must run on the FX thread, so reader threads reach it through
     * Platform.runLater.
     */
    @FXML
private void errorReporter(String sMessage) {
    // 1. Log to text field
    lblNotification.setTextFill(Color.RED);
    lblNotification.setText("Error: " + sMessage);

    // 2. Add to the list so you have a record of errors
    lvNotificationsListView.getItems().add("[ERROR] " + sMessage);

    // 3. Auto-scroll the notification listview to the bottom
        scrollToBottom();
}

/**
 * Green "Success:" counterpart of errorReporter, logged with an "[OK]" tag. It must also run on
 * the FX thread, which is why parseDiskGeometry posts its call with runLater.
 */
@FXML
private void successReporter(String sMessage) {
    // 1. Log to text field
    lblNotification.setTextFill(Color.GREEN);
    lblNotification.setText("Success: " + sMessage);

    // 2. Add to the list so you have a record of successes
    lvNotificationsListView.getItems().add("[OK] " + sMessage);

    // 3. Auto-scroll the notification listview to the bottom
        scrollToBottom();
}


    /**
     * Single read. Asks for an output file, builds the command with buildGwCommand in "read" mode,
     * starts it and streams its output on a worker thread. SetMainButtons(true) disables the
     * controls before the start, and every outcome below re-enables them. A successful read stores
     * the file as the last path.
     */
    @FXML
private void GwRead() throws IOException {
    
    // A port and a track choice are required because buildGwCommand takes --device and the track
    // range from them.
    if ((ComPortCombo.getSelectionModel().isEmpty()) || (TracksCombo.getSelectionModel().isEmpty())) {
        lblNotification.setText("Error: Select COM Port and Track Range!");
        return;
    }
    // 1. Setup FileChooser
    FileChooser fil_chooser = new FileChooser();
    fil_chooser.setTitle("Save Disk Image");
    
    // Starts in the folder of the last image when that file still exists, otherwise in the image
    // folder from DiskVariables.
    File lastFile = DiskVariables.getInstance().getLastFullFilePath();
    File initialDir = (lastFile != null && lastFile.exists()) ? 
                        lastFile.getParentFile() : 
                        DiskVariables.getInstance().getSafeImageFolder();

    if (initialDir != null && initialDir.exists()) {
        fil_chooser.setInitialDirectory(initialDir);
    }
    
    // Define extension filters
   
    FileChooser.ExtensionFilter scpFilter = new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp");
    FileChooser.ExtensionFilter hfeFilter = new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe");
    FileChooser.ExtensionFilter rawFilter = new FileChooser.ExtensionFilter("Kryoflux Stream files (*.raw)", "*.raw");
    FileChooser.ExtensionFilter adfFilter = new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf");
    FileChooser.ExtensionFilter dskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.dsk)", "*.dsk");
    FileChooser.ExtensionFilter edskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.edsk)", "*.edsk");
    FileChooser.ExtensionFilter imgFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.img)", "*.img");
    FileChooser.ExtensionFilter imaFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.ima)", "*.ima");
    FileChooser.ExtensionFilter stFilter = new FileChooser.ExtensionFilter("Atari ST (*.st)", "*.st");
    FileChooser.ExtensionFilter msaFilter = new FileChooser.ExtensionFilter("Magic Shadow Archive (Atari ST) (*.msa)", "*.msa");
    FileChooser.ExtensionFilter d64Filter = new FileChooser.ExtensionFilter("C64 1541 GCR (*.d64)", "*.d64");
    FileChooser.ExtensionFilter d71Filter = new FileChooser.ExtensionFilter("C128 1571 GCR (*.d71)", "*.d71");
    FileChooser.ExtensionFilter d81Filter = new FileChooser.ExtensionFilter("C64/128 1581 MFM (*.d81)", "*.d81");
    FileChooser.ExtensionFilter adsFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Single Sided) (*.ads)", "*.ads");
    FileChooser.ExtensionFilter admFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Double Sided) (*.adm)", "*.adm");
    FileChooser.ExtensionFilter adlFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Large) (*.adl)", "*.adl");
    FileChooser.ExtensionFilter ssdFilter = new FileChooser.ExtensionFilter("Acorn DFS (Single Sided) (*.ssd)", "*.ssd");
    FileChooser.ExtensionFilter dsdFilter = new FileChooser.ExtensionFilter(" Acorn DFS (Double Sided) (*.dsd)", "*.dsd");
    FileChooser.ExtensionFilter imdFilter = new FileChooser.ExtensionFilter("ImageDisk (IBM Sectors with metadata) (*.imd)", "*.imd");
    FileChooser.ExtensionFilter td0Filter = new FileChooser.ExtensionFilter("Teac Sydex TeleDisk (*.td0)", "*.td0");
    FileChooser.ExtensionFilter mgtFilter = new FileChooser.ExtensionFilter("Sinclair ZX Spectrum DISCiPLE / SAM Coupé (*.mgt)", "*.mgt");
    FileChooser.ExtensionFilter sf7Filter = new FileChooser.ExtensionFilter("Sega SF-7000 (*.sf7)", "*.sf7");
    FileChooser.ExtensionFilter hdmFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.hdm)", "*.hdm");
    FileChooser.ExtensionFilter xdfFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.xdf)", "*.xdf");
    FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files (*.*)", "*.*");
    // "All Files" is added last. The switch below picks the filter that matches the disk type.
    fil_chooser.getExtensionFilters().addAll(scpFilter, hfeFilter, rawFilter,adfFilter, dskFilter ,edskFilter,imgFilter,imaFilter,stFilter,msaFilter,d64Filter,d71Filter,d81Filter,adsFilter,admFilter,adlFilter,ssdFilter,dsdFilter,imdFilter,td0Filter,mgtFilter,sf7Filter,hdmFilter,xdfFilter, allFilter);

    // 2. Determine state and set defaults
   
    String baseFileName = "unnamed_disk";
    String detectedExt = ".adf"; // Default

    String currentSelection = DiskTypeCombo.getSelectionModel().getSelectedItem();
    
    // Guarded cases are tried top to bottom, and the first whose substring test passes wins.
    // "edsk" therefore stays above "dsk": "edsk" also contains "dsk", so swapping the two would
    // give an .edsk choice the .dsk filter. A type matching no case gets the all-files filter with
    // an .adf name.
    if (currentSelection != null) {
      String targetType = currentSelection.toLowerCase();
      
      // Determine type from combo box
switch (targetType) {
    
    
    case String s when s.contains("scp") -> {
    fil_chooser.setSelectedExtensionFilter(scpFilter);
    detectedExt = ".scp";
}
case String s when s.contains("hfe") -> {
    fil_chooser.setSelectedExtensionFilter(hfeFilter);
    detectedExt = ".hfe";
}
case String s when s.contains("raw") -> {
    fil_chooser.setSelectedExtensionFilter(rawFilter);
    detectedExt = ".raw";
}
case String s when s.contains("amiga") || s.contains("adf") -> {
    fil_chooser.setSelectedExtensionFilter(adfFilter);
    detectedExt = ".adf";
}
case String s when s.contains("edsk") -> {
    fil_chooser.setSelectedExtensionFilter(edskFilter);
    detectedExt = ".edsk";
}
case String s when s.contains("dsk") -> {
    fil_chooser.setSelectedExtensionFilter(dskFilter);
    detectedExt = ".dsk";
}
case String s when s.contains("img") -> {
    fil_chooser.setSelectedExtensionFilter(imgFilter);
    detectedExt = ".img";
}
case String s when s.contains("ima") -> {
    fil_chooser.setSelectedExtensionFilter(imaFilter);
    detectedExt = ".ima";
}
case String s when s.contains("msa") -> {
    fil_chooser.setSelectedExtensionFilter(msaFilter);
    detectedExt = ".msa";
}
case String s when s.contains("st") -> {
    fil_chooser.setSelectedExtensionFilter(stFilter);
    detectedExt = ".st";
}
case String s when s.contains("d64") -> {
    fil_chooser.setSelectedExtensionFilter(d64Filter);
    detectedExt = ".d64";
}
case String s when s.contains("d71") -> {
    fil_chooser.setSelectedExtensionFilter(d71Filter);
    detectedExt = ".d71";
}
case String s when s.contains("d81") -> {
    fil_chooser.setSelectedExtensionFilter(d81Filter);
    detectedExt = ".d81";
}
case String s when s.contains("ads") -> {
    fil_chooser.setSelectedExtensionFilter(adsFilter);
    detectedExt = ".ads";
}
case String s when s.contains("adm") -> {
    fil_chooser.setSelectedExtensionFilter(admFilter);
    detectedExt = ".adm";
}
case String s when s.contains("adl") -> {
    fil_chooser.setSelectedExtensionFilter(adlFilter);
    detectedExt = ".adl";
}
case String s when s.contains("ssd") -> {
    fil_chooser.setSelectedExtensionFilter(ssdFilter);
    detectedExt = ".ssd";
}
case String s when s.contains("dsd") -> {
    fil_chooser.setSelectedExtensionFilter(dsdFilter);
    detectedExt = ".dsd";
}
case String s when s.contains("imd") -> {
    fil_chooser.setSelectedExtensionFilter(imdFilter);
    detectedExt = ".imd";
}
case String s when s.contains("td0") -> {
    fil_chooser.setSelectedExtensionFilter(td0Filter);
    detectedExt = ".td0";
}
case String s when s.contains("mgt") -> {
    fil_chooser.setSelectedExtensionFilter(mgtFilter);
    detectedExt = ".mgt";
}
case String s when s.contains("sf7") -> {
    fil_chooser.setSelectedExtensionFilter(sf7Filter);
    detectedExt = ".sf7";
}
case String s when s.contains("hdm") -> {
    fil_chooser.setSelectedExtensionFilter(hdmFilter);
    detectedExt = ".hdm";
}
case String s when s.contains("xdf") -> {
    fil_chooser.setSelectedExtensionFilter(xdfFilter);
    detectedExt = ".xdf";
}
default -> {
    fil_chooser.setSelectedExtensionFilter(allFilter);
    detectedExt = ".adf";
}
}
    }

    // Suggested name, for example "unnamed_disk.scp" for SCP.
    fil_chooser.setInitialFileName(baseFileName + detectedExt);

    // 3. Show Save Dialog
    File selectedFile = fil_chooser.showSaveDialog(ReadGW.getScene().getWindow());
    // A cancelled dialog returns null. Nothing has been disabled yet, so returning here needs no
    // cleanup.
    if (selectedFile == null) {
        return; 
    }

    // 4. Force extension match
    String pathString = selectedFile.getAbsolutePath();
    // FileChooser updates the selected filter from the dismissed dialog, so this follows the
    // user's final choice in the dialog.
    FileChooser.ExtensionFilter selectedFilter = fil_chooser.getSelectedExtensionFilter();
    
    // The filter's first pattern without its "*" is the extension, so "*.adf" gives ".adf". A path
    // that doesn't end with it, ignoring case, gets it appended: "game" becomes "game.adf" while
    // "game.ADF" is kept. "*.*" is skipped, so All Files never adds an extension.
    if (selectedFilter != null && !selectedFilter.getExtensions().isEmpty()) {
        String filterExt = selectedFilter.getExtensions().get(0);
        if (!filterExt.equals("*.*")) {
            String targetExt = filterExt.substring(1);
            if (!pathString.toLowerCase().endsWith(targetExt.toLowerCase())) {
                selectedFile = new File(pathString + targetExt);
            }
        }
    }
    // Effectively final copy of the chosen file for the worker thread's lambda.
    final File file = selectedFile;
     // For "79" there is no dash, so totalTracks = 79 and totalSteps = 79 * 2 = 158. A range such
     // as "0-79" takes its end, 79, plus one, giving 160. These fields drive
     // updateProgressFromLine during the read.
     String selectedValue = TracksCombo.getSelectionModel().getSelectedItem();
    // --- CALCULATE THE TOTAL STEPS FOR THE PROGRESS BAR ---
    if (selectedValue != null) {
        // Detect sides for Amiga/C64
        
        sidesPerDisk = selectedValue.toLowerCase().contains("commodore") ? 1 : 2;
        
        // Extract total physical tracks (e.g., "0-79" becomes 80 tracks)
        String numericOnly = selectedValue.replaceAll("[^0-9.]", "");
        if (!numericOnly.isEmpty()) {
             if (selectedValue.contains("-")) {
                 totalTracks = Double.parseDouble(selectedValue.split("-")[1].replaceAll("[^0-9]", "")) + 1;
             } else {
                 totalTracks = Double.parseDouble(numericOnly);
             }
             // Total progress steps run across all tracks across all sides
             totalSteps = totalTracks * sidesPerDisk;
        }
    }
    // 5. Build Command with absolute check
    CalledFromWrite=false;
    // buildGwCommand returns null after writing a retries error to the label. Nothing is disabled
    // yet, so a plain return leaves the form usable.
    List<String> command = buildGwCommand(file.getAbsolutePath(), "read");
    if (command == null) {
        return;
    }
// This bracketed, comma-separated toString form is what GwIncantation later strips and splits back
// into arguments.
TxtFieldIncantation.setText(command.toString());
    // 6. Update UI
    TxtFieldFilename.setText(file.getAbsolutePath());
    LblLastFile.setText(file.getAbsolutePath());
    
    items.clear();
    // From here on, every path must call SetMainButtons(false). The start failure below, the
    // worker's exit handler and its catch all do.
    SetMainButtons(true);
  
    ProcessBuilder pb = new ProcessBuilder(command);
    
    // --- SET TEMPORARY WORKING DIRECTORY FOR JAR PATH RESOLUTION ---
    try {
        // gw runs from the folder holding the diskdefs file, so relative lookups resolve there. If
        // getPhysicalConfigPath throws, only the change of working directory is skipped.
        String dirPath = DiskVariables.getInstance().getPhysicalConfigPath();
        File tempFolder = new File(dirPath).getParentFile(); 
        
        if (tempFolder != null && tempFolder.exists()) {
            pb.directory(tempFolder); // Forces GW to run in the temp folder for relative path lookups
        }
    } catch (Exception e) {
        System.err.println("Failed to bind temporary working directory: " + e.getMessage());
    }
    // Merging stderr into stdout gives a single stream to read. Errors then appear in the output
    // list, and no unread error pipe can fill up and stall the process.
    pb.redirectErrorStream(true);

    // currentProcess is set on the FX thread before the reader starts, so checkAndKillGw can reach
    // this read as soon as the handler returns. A start failure re-enables the buttons disabled above.
    try {
        currentProcess = pb.start();
    } catch (IOException startEx) {
        lblNotification.setText("Process Error: " + startEx.getMessage());
        lblNotification.setStyle("-fx-text-fill: red;");
        SetMainButtons(false);
        return;
    }
    
    new Thread(() -> {
        // Reads until end of stream, which comes when the process exits or is killed. Each line is
        // handed to the FX thread for the list, the index warning and the progress update.
        try (Scanner in = new Scanner(currentProcess.getInputStream())) {
            while (in.hasNextLine()) {
                final String line = in.nextLine();
                Platform.runLater(() -> {
                    items.add(line);
                    // --- Update Label if No Index is detected ---
                    if (line.contains("No Index")) {
                        lblNotification.setText("Warning: No Index Signal detected!");
                        lblNotification.setStyle("-fx-text-fill: orange;"); // Visual cue for warning
                    }
                 
                    // Lines that start with "T" once trimmed are treated as track-progress lines.
                    if (line.trim().startsWith("T")) {
                       updateProgressFromLine(line);
                    }
                    lvOutputListView.scrollTo(items.size() - 1);
                });
            }
            // End of stream has already been reached, so waitFor returns the exit code promptly.
            int exitCode = currentProcess.waitFor();
            Platform.runLater(() -> {
                SetMainButtons(false);
                if (exitCode == 0) {
                    lblNotification.setText("Read Complete!");
                    lblNotification.setStyle("-fx-text-fill: green;");
                    
                    // Only a zero exit stores the file as the last path and saves settings. Later
                    // dialogs and the label's double-click then start from it.
                    DiskVariables vars = DiskVariables.getInstance();
                    vars.setLastFullFilePath(file);
                    vars.saveSettings();  
                    LblLastFile.setText(file.getAbsolutePath()); 
                    // Track, side and bar clear five seconds after a success. A failed read leaves
                    // them showing where it stopped.
                    PauseTransition delay = new PauseTransition(Duration.seconds(5));
                   
                      
                    delay.setOnFinished(event -> {
                        LblTrackNo.setText("Track: --");
                        LblSide.setText("Side: --");
                        pgProgress.setProgress(0.0);
                    });
                    delay.play();
                } else {
                    lblNotification.setText("Read Failed (Exit Code: " + exitCode + ")");
                    lblNotification.setStyle("-fx-text-fill: red;");
                    
                }
            });
        } catch (Exception errorEx) {
            // Reached when reading or waiting fails. The controls are still restored.
            errorEx.printStackTrace();
            Platform.runLater(() -> {
                lblNotification.setText("Process Error: " + errorEx.getMessage());
                lblNotification.setStyle("-fx-text-fill: red;");
                SetMainButtons(false);
            });
        }
    }).start();
}

    // --- CONFIGURATION PERSISTENCE ---
    private final String CONFIG_FILE = "config.properties";
    @FXML
    private Button BtnHXCButton;

    /**
     * Writes config.properties to the current working directory holding only lastDir. The file is
     * rewritten from a fresh Properties, so any other keys in it are lost.
     */
    private void saveLastDirectory(String path) {
        try (OutputStream output = new FileOutputStream(CONFIG_FILE)) {
            Properties prop = new Properties();
            prop.setProperty("lastDir", path);
            prop.store(output, null);
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Returns the saved lastDir. It falls back to the user's home folder when the file is missing
     * or unreadable, or the value is empty.
     */
    private String loadLastDirectory() {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream(CONFIG_FILE)) {
            prop.load(input);
            String path = prop.getProperty("lastDir");
            if (path != null && !path.isEmpty()) return path;
        } catch (IOException ex) {
            // File might not exist yet
        }
        return System.getProperty("user.home");
    }
   /**
    * Opens a chosen image in the HxC emulator. The binary comes from DiskVariables: on Windows it
    * must be configured, elsewhere the Flatpak export is tried when no configured binary exists.
    * The chosen file is saved as the last path before launch, and the emulator's output is not
    * read.
    */
   @FXML
void HxcLoader() {
    try {
        DiskVariables vars = DiskVariables.getInstance();
        String hxcPrefKey = OSDetector.IS_WINDOWS ? "hxc_exe_path_win" : "hxc_exe_path_linux";
        File hxcBinary = null;
        boolean useFlatpak = false;

        // 1. Resolve HxC binary executable
        if (OSDetector.IS_WINDOWS) {
            hxcBinary = vars.getHxcExecutablePath();
            if (hxcBinary == null || !hxcBinary.exists()) {
                showErrorAlert("Setup Required", "HxC Not Found", "Please select HxC .exe in Settings.");
                return;
            }
        } else {
            // Check saved preference first, then fallback to flatpak default search
            hxcBinary = vars.getHxcExecutablePath();
            if (hxcBinary == null || !hxcBinary.exists()) {
                // System-wide Flatpak export for the HxC app id. Finding it switches the launch
                // below to "flatpak run".
                File flatpakCheck = new File("/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator");
                if (flatpakCheck.exists()) {
                    useFlatpak = true;
                    hxcBinary = flatpakCheck;
                } else {
                    showErrorAlert("Setup Required", "HxC Not Found", "Could not find Flatpak or local HxC build. Please configure paths in Settings.");
                    return;
                }
            }
        }

        FileChooser fil_chooser = new FileChooser();
        fil_chooser.setTitle("Select Floppy Image");
        
        // --- EXTENSION FILTERS ---
        fil_chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Floppy Images", "*.scp", "*.adf","*.hfe","*.d64","*.dsk"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // 2. Set initial directory
        File lastFile = vars.getLastFullFilePath();
        File initialDir = null;
        if (lastFile != null && lastFile.exists()) initialDir = lastFile.getParentFile();
        // Falls back to the image folder when the last file is gone or has no parent folder.
        if (initialDir == null || !initialDir.exists()) initialDir = vars.getSafeImageFolder();
        if (initialDir != null && initialDir.exists()) fil_chooser.setInitialDirectory(initialDir);

        File selectedFile = fil_chooser.showOpenDialog(LblLastFile.getScene().getWindow());

        if (selectedFile != null) {
            // Update UI and State
            LblLastFile.setText(selectedFile.getAbsolutePath());
            TxtFieldFilename.setText(selectedFile.getAbsolutePath());
            // Saved before launching, so the path is kept even if HxC then fails to start.
            vars.setLastFullFilePath(selectedFile);
            vars.saveSettings();

            ProcessBuilder pb;

            if (OSDetector.IS_WINDOWS) {
                // Windows Execution Path
                pb = new ProcessBuilder(hxcBinary.getAbsolutePath(), selectedFile.getAbsolutePath());
                // Running from the binary's own folder lets it find files stored next to it.
                pb.directory(hxcBinary.getParentFile());
                
            } else {
                // --- LINUX / FLATPAK LOGIC ---
                if (useFlatpak) {
                    // A Flatpak app is started by its id through the flatpak command, not through
                    // the export path.
                    pb = new ProcessBuilder("flatpak", "run", "fr.free.hxc2001.HxCFloppyEmulator", selectedFile.getAbsolutePath());
                } else {
                    // Fallback to local binary if flatpak wasn't used
                    pb = new ProcessBuilder(hxcBinary.getAbsolutePath(), selectedFile.getAbsolutePath());
                    pb.directory(hxcBinary.getParentFile());
                }
            }
            
            // Starts without waiting. Only a failure to launch reaches the catch below.
            pb.start();
            successReporter("HxC started with: " + selectedFile.getName());
        }

    } catch (IOException e) {
        showErrorAlert("Launch Error", "Could not start HxC", e.getMessage());
        e.printStackTrace();
    }
}

/**
 * Double-click handler that relaunches HxC with the path shown in LblLastFile. It falls back to
 * HxcLoader's chooser when the label holds no file or no HxC binary is configured, so on a system
 * with only the Flatpak install every quick open goes through HxcLoader. The path is copied into
 * DiskVariables, but saveSettings is not called here.
 */
@FXML
void HxcQuickOpen() {
    DiskVariables vars = DiskVariables.getInstance();

    // 1. Read the path directly from the UI Label
    String pathFromLabel = LblLastFile.getText().trim();

    // 2. Validate label content
    if (pathFromLabel.isEmpty() || pathFromLabel.equalsIgnoreCase("No File Selected")) {
        // Fallback: no file in the label, open the selector
        HxcLoader(); 
        return;
    }

    File fileFromLabel = new File(pathFromLabel);

    // 3. Validate Physical File Existence
    if (!fileFromLabel.exists()) {
        // Goes to the notification log without changing the status label.
        lvNotificationsListView.getItems().add("Error: File no longer exists!");
        return;
    }

    // Sync variables back if they were out of sync
    vars.setLastFullFilePath(fileFromLabel);

    // 4. Resolve HxC binary executable
    File hxcFile = vars.getHxcExecutablePath();

    if (hxcFile == null || !hxcFile.exists()) {
        HxcLoader(); // Will prompt for EXE if missing
        return;
    }

    // 5. Launch HxC with the label path
    try {
        ProcessBuilder pb;
        
        // Both branches build the same command. Only the Flatpak fallback in HxcLoader depends on
        // the platform.
        if (OSDetector.IS_WINDOWS) {
            pb = new ProcessBuilder(hxcFile.getAbsolutePath(), fileFromLabel.getAbsolutePath());
            pb.directory(hxcFile.getParentFile());
        } else {
            pb = new ProcessBuilder(hxcFile.getAbsolutePath(), fileFromLabel.getAbsolutePath());
            pb.directory(hxcFile.getParentFile());
        }

        pb.start();
        lvNotificationsListView.getItems().add("HxC Emulator launched with: " + fileFromLabel.getName());
    } catch (IOException e) {
        e.printStackTrace();
        lvNotificationsListView.getItems().add("Failed to launch HxC: " + e.getMessage());
    }
}

// Shows a blocking error alert
private void showErrorAlert(String title, String header, String content) {
    // showAndWait blocks until the alert is dismissed, so callers must be on the FX thread.
    // HxcLoader, the only caller, is an FX event handler.
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setTitle(title);
    alert.setHeaderText(header);
    alert.setContentText(content);
    alert.showAndWait();
}
 
    /**
     * Sets DiskVariables.imageFolder to a chosen directory. Only the in-memory field changes; no
     * saveSettings call follows here.
     */
    @FXML
private void btnSelectDefaultFolder() {
    // 1. Create the DirectoryChooser
    DirectoryChooser dirChooser = new DirectoryChooser();
    dirChooser.setTitle("Select Default Image Folder");

    // 2. Try to set the initial directory to the current default (if it exists)
    String current = DiskVariables.getInstance().imageFolder;
    if (current != null && !current.isEmpty()) {
        File currentFile = new File(current);
        if (currentFile.exists() && currentFile.isDirectory()) {
            dirChooser.setInitialDirectory(currentFile);
        }
    }

    // 3. Get the current window (to link the dialog)
    if (ReadGW.getScene() != null) {
        // The dialog is owned by the form's window. Without a scene no dialog opens.
        Window owner = ReadGW.getScene().getWindow();
        
        // Open the window
        File selectedDirectory = dirChooser.showDialog(owner);

        // 4. If the user picked a folder (didn't click cancel)
        if (selectedDirectory != null) {
            // Update the Variables
            DiskVariables.getInstance().imageFolder = selectedDirectory.getAbsolutePath();
            
            // Tell the user it worked
            successReporter("Default folder set to: " + selectedDirectory.getAbsolutePath());
        }
    }
}
    

/**
 * Shows the final state for GwBatchReadBackup runs, posted to the FX thread. An abort turns the
 * bar orange and returns before the pause, so no timed reset is scheduled from here. Otherwise
 * green or red is shown for three seconds before returning to "Ready".
 */
private void handleFinish(int exitCode) {
    Platform.runLater(() -> {
        ReadGW.setDisable(false); // Re-enable the read button
        // ExitCode is usually 0 for success in Greaseweazle
        if(wasAborted){
            lblNotification.setText("Read Aborted.");
        pgProgress.setStyle("-fx-accent: #e67e22;"); // Orange
            return;
        } else {
            if (exitCode == 0) {
            // SUCCESS STATE
            pgProgress.setStyle("-fx-accent: #2ecc71;"); // Force Green
            pgProgress.setProgress(1.0);                  // Fill to top
            lblNotification.setText("Success! Image Saved.");
        } else {
            // ERROR STATE
            pgProgress.setStyle("-fx-accent: #e74c3c;"); // Force Red
            pgProgress.setProgress(1.0);                  // Keep visible
            lblNotification.setText("Failed (Error Code: " + exitCode + ")");
        }
            
        }
        // Wait 3 seconds, then reset the UI to 'Ready' state
       PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> {
            pgProgress.setProgress(0);
            // Clearing the inline style lets the stylesheet's accent colour apply again.
            pgProgress.setStyle(""); // Clears the manual style so the CSS takes over again
            lblNotification.setText("Ready");
        });
        pause.play();
    });
}



    /**
     * Runs the command text in TxtFieldIncantation, as typed or as left there by GwRead and the
     * others. The executable is chosen here. The text loses its "[" and "]", is split on commas
     * and each token is trimmed, and tokens equal to "gw" or "gw.exe" are dropped. For example,
     * "[gw, read, --device=COM3]" becomes <exe>, "read", "--device=COM3".
     */
    @FXML
private void GwIncantation() throws IOException {
     DiskVariables vars = DiskVariables.getInstance();
    // 1. Disable the button immediately to prevent double-clicks
    ReadGW.setDisable(true);

    // 2. Clear previous logs
    items.clear();
    lvOutputListView.setItems(items);

    // 3. Validation: Ensure user actually selected a file
    FileChooser fil_chooser = new FileChooser();
    Stage stage = (Stage) ReadGW.getScene().getWindow();
    // A cancelled dialog restores ReadGW and returns without running anything.
    File file = fil_chooser.showSaveDialog(stage);

    if (file == null) {
        TxtFieldFilename.setText("no files selected");
        ReadGW.setDisable(false);
        return;
    }

   // 4. Construct the List<String> Array
    List<String> fullCommand = new ArrayList<>();

    // Safely resolve OS based on the OSDetector utility class
   if (OSDetector.IS_WINDOWS) {
        // On Windows gw.exe is taken from the configured folder. Elsewhere "gw" is resolved
        // through the PATH.
        String gwExePath = vars.gwDirectory + File.separator + "gw.exe";
        fullCommand.add(gwExePath);
    } else {
        // Use the globally installed terminal command on Linux/macOS
        fullCommand.add("gw");
    }
    
    // 5. Parse and add user-defined arguments safely
    String incantation = TxtFieldIncantation.getText();
    // An empty box runs the executable with no arguments at all.
    if (incantation != null && !incantation.trim().isEmpty()) {
        // Remove standard Java List string formatting characters
        incantation = incantation.replace("[", "").replace("]", "");
        
        // Split by comma and clean up leading/trailing spaces
        String[] tokens = incantation.split(",");
        for (String arg : tokens) {
            String cleanArg = arg.trim();
            // Append parameters to the command list unless it's an accidental executable string
            if (!cleanArg.isEmpty() && !cleanArg.equalsIgnoreCase("gw") && !cleanArg.equalsIgnoreCase("gw.exe")) {
                fullCommand.add(cleanArg);
            }
        }
    }
    
    // --- DEBUG PRINT: Verify the exact tokens being sent ---
    items.add("--- DEBUGGING COMMAND TOKENS SENT TO UBUNTU ---");
    // Each token is listed with its index in the output view before the run, so stray or split
    // tokens can be spotted.
    for (int i = 0; i < fullCommand.size(); i++) {
        items.add("Token [" + i + "]: [" + fullCommand.get(i) + "]");
    }
    items.add("------------------------------------------------");
    System.out.println("Executing command array: " + String.join(" | ", fullCommand));

    // 6. Execute using the command list
    ProcessBuilder pb = new ProcessBuilder(fullCommand);
// directory on Windows ONLY
    if (OSDetector.IS_WINDOWS) {
        // Windows runs from gwDirectory when it exists. Other systems keep the JVM's working
        // directory.
        File gwDir = new File(vars.gwDirectory);
        if (gwDir.exists()) {
            pb.directory(gwDir);
        }
    }
    
    pb.redirectErrorStream(true); // Combine stderr and stdout into one stream
    
    try {
        currentProcess = pb.start();
    } catch (IOException e) {
        items.add("CRITICAL ERROR: Could not start Greaseweazle process.");
        items.add("Reason: " + e.getMessage());
        if (!OSDetector.IS_WINDOWS) {
            items.add("Tip: Verify your execution environment permissions or global installation rules.");
        }
        ReadGW.setDisable(false);
        return;
    }

    // Only ReadGW is disabled, so a write or reset may replace currentProcess while this runs;
    // the thread keeps its own process.
    Process process = currentProcess;
    new Thread(() -> {
        try (Scanner in = new Scanner(process.getInputStream())) {
            while (in.hasNextLine()) {
                String line = in.nextLine();
                
                if (line != null && !line.trim().isEmpty()) {
                    Platform.runLater(() -> {
                        items.add(line);
                        lblNotification.setText(line);
                        
                        // Splitting on T, '.', ':' and 'A' breaks "T40.1: ..." into "", "40", "1",
                        // ... A line whose second or third part is not a plain number throws and
                        // is ignored. For example, T40.1 gives (40 * 2 + 1) / 160 ≈ 0.506.
                        String[] parts = line.split("[T.:A]");
                        if (parts.length >= 3) {
                            try {
                                int track = Integer.parseInt(parts[1].trim());
                                int side = Integer.parseInt(parts[2].trim());
                                
                                LblTrackNo.setText(String.valueOf(track));
                                LblSide.setText(String.valueOf(side));
                                
                                // Progress: (Track 0 Side 0 = 0/160 | Track 79 Side 1 = 159/160)
                                double currentProgress = (track * 2 + side) / TOTAL_STEPS;
                                pgProgress.setProgress(currentProgress);
                                
                            } catch (NumberFormatException e) { }
                        }
                        lvOutputListView.scrollTo(items.size() - 1);
                    });
                } else {
                    // Blank lines clear the track and side labels.
                    Platform.runLater(() -> {
                        LblTrackNo.setText("");
                        LblSide.setText("");
                    });
                }
            }
            
            int exitCode = process.waitFor();
            // Reported through successReporter for every exit code, zero or not.
            Platform.runLater(() -> successReporter("Process exited with code: " + exitCode));
            
        } catch (Exception e) {
            Platform.runLater(() -> items.add("Thread Exception: " + e.getMessage()));
            e.printStackTrace();
        } finally {
            // 7. ALWAYS re-enable the button even if it crashes
            Platform.runLater(() -> {
                ReadGW.setDisable(false);
                pgProgress.setProgress(1.0);
                lblNotification.setText("Task Complete");
            });
        }
    }).start();
}

    

/**
 * Reads one disk with a command assembled here field by field rather than by buildGwCommand. It
 * streams the output and passes the exit code to handleFinish. The configured gwDirectory plus
 * gwExecutable must exist as a file, and gw runs from that folder.
 */
@FXML
    private void GwBatchReadBackup() throws IOException {
        
        // A new local list, not the shared items field, becomes the output view's backing list.
        // Lines from this run go into it.
        ObservableList<String> items = FXCollections.observableArrayList();
        lvOutputListView.setItems(items);
        
        if (ComPortCombo.getSelectionModel().isEmpty()) {
            lblNotification.setText("Error: Please select a COM Port!");
            return;
        }
        
        // 2. Track Range Validation
        if (TracksCombo.getSelectionModel().isEmpty()) {
            lblNotification.setText("Error: Please select a Track Range!");
            return;
        }
            //  --- CHECK: DOES gw.exe ACTUALLY EXIST? ---
            String gwDir = DiskVariables.getInstance().gwDirectory;
            // Always joins gwDirectory and gwExecutable, with no .exe stripping and no bare-name
            // fallback.
            String gwExe = gwDir + File.separator + DiskVariables.getInstance().gwExecutable;
            
            if (!new File(gwExe).exists()) {
               
                lblNotification.setText("Error: gw.exe not found in " + gwDir);
                return;
            }
        
        FileChooser fil_chooser = new FileChooser();
       
        fil_chooser.setTitle("Save Disk Image"); 
        fil_chooser.setInitialDirectory(DiskVariables.getInstance().getSafeImageFolder());
        
         
        FileChooser.ExtensionFilter adfFilter = new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf");
        FileChooser.ExtensionFilter scpFilter = new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp");
        FileChooser.ExtensionFilter hfeFilter = new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe");
        FileChooser.ExtensionFilter D64Filter = new FileChooser.ExtensionFilter("D64 Floppy Image (*.d64)", "*.d64");
       
        FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files (*.*)", "*.*");

        fil_chooser.getExtensionFilters().addAll(adfFilter,scpFilter,hfeFilter,D64Filter,allFilter);
      
        // The substring tests are case-sensitive. A type that matches none gets no preset filter
        // and no suggested name.
        String currentSelection = (String) DiskTypeCombo.getSelectionModel().getSelectedItem();
        
        // 1. Set the FILTER (The "Specific" box in the GUI)
        if (currentSelection.contains("HFE")) {
            fil_chooser.setSelectedExtensionFilter(hfeFilter);
            fil_chooser.setInitialFileName("disk.hfe"); // supercharged my scp
        } else if (currentSelection.contains("SCP")) { 
            fil_chooser.setSelectedExtensionFilter(scpFilter);
            fil_chooser.setInitialFileName("disk.scp"); //hardcharge my scp
        } else if (currentSelection.contains("amiga")) { 
            fil_chooser.setSelectedExtensionFilter(adfFilter);
            fil_chooser.setInitialFileName("disk.adf"); //adf it up
        }  else if (currentSelection.contains("D64")) { 
            fil_chooser.setSelectedExtensionFilter(D64Filter);
            fil_chooser.setInitialFileName("disk.d64"); //c64 it
        }
        
        File file = fil_chooser.showSaveDialog((Stage) ReadGW.getScene().getWindow());
        if (file == null) return;
        
        wasAborted = false;
        ReadGW.setDisable(true);
        items.clear();
        
        // --- The rest of your GW Read logic ---
        String port = ((String) ComPortCombo.getSelectionModel().getSelectedItem()).toString();
        String tracksRange = ((String) TracksCombo.getSelectionModel().getSelectedItem()).toString();
        // These locals shadow the fields of the same name, so this method's progress math leaves
        // the shared counters untouched. For example, "79" gives totalTracks 79, sidesPerDisk 2
        // and totalSteps 158.
        int sidesPerDisk = tracksRange.contains("commodore") ? 1 : 2;

        // Calculate Total Sides for the tracks-0-79 string
        double totalTracks = Double.parseDouble(((String) TracksCombo.getSelectionModel().getSelectedItem()).toString());
        if (tracksRange.contains("-")) {
             totalTracks = Double.parseDouble(tracksRange.split("-")[1].replaceAll("[^0-9]", "")) + 1;
        }
        double totalSteps = totalTracks * sidesPerDisk;
        
        List<String> command = new ArrayList<>();
        command.add(gwExe);
        command.add("read");
       
        // --- JAR RESOURCE LOOKUP ---
         try {
        // 1. Detect Environment: Are we running from a JAR or an IDE?
            successReporter("--- Classpath Debug ---");
            // Logs the classpath and whether /diskdefs.cfg is on it as a resource, then passes the
            // physical diskdefs path whenever one is returned.
            successReporter(System.getProperty("java.class.path"));
// If you see the full path to your JAR, you are running the JAR.
// If you see "/bin" or "/classes", you are running from the IDE.
          URL check = getClass().getResource("/diskdefs.cfg");
    successReporter("Resource URL: " + (check == null ? "NOT FOUND" : check.toString()));
            String realPath = DiskVariables.getInstance().getPhysicalConfigPath();
        if (realPath != null) {
           command.add("--diskdefs=" + realPath);
        }
     
    } catch (Exception e) {
        errorReporter("Warning: Could not extract diskdefs.cfg, using defaults.");
    }
// -----------------------------------------------
// Drive
// ------------------------------
if (ChkDrive.isSelected()) {
    String drive = TxtDriveNum.getText().trim();
    if (!drive.isEmpty()) {
        command.add("--drive=" + drive);
    } 
}

// -----------------------------------------------
// Revolutions
// ------------------------------
if (ChkRevs.isSelected()) {
    String revsValue = TxtRevs.getText().trim();
    if (!revsValue.isEmpty()) {
        command.add("--revs=" + revsValue);
    } 
}
   
// -----------------------------------------------
// Device (COM Port)
// ------------------------------
command.add("--device=" + port);

// -----------------------------------------------
// Tracks
// ------------------------------
String selectedTracks = ((String) TracksCombo.getSelectionModel().getSelectedItem()).toString();

String Dstep=" ";
String DiskType = ((String) DiskTypeCombo.getSelectionModel().getSelectedItem()).toString();
// Logged through errorReporter, so it appears in red as "Error: Disktype is: ..." in the log.
errorReporter("Disktype is: " + DiskType);



// Double-step appends ":step=N" to the range, for example "--tracks=c=0-79:step=2". An empty step
// value stops the run with an error.
if (ChkDouble.isSelected()) {
    Dstep = TxtDouble.getText().trim();
    if (Dstep.isEmpty()) {
        errorReporter("you need to select a value for doublestep");
        return;
    } else {
        command.add("--tracks=c=0-" + selectedTracks + ":step=" + Dstep); 
    }
} else {
   // The combo items are lower case ("adf", "d64", ...), so they are compared upper-cased.
   switch (DiskType.toUpperCase()) {
     
    
    // A type without an entry adds no --tracks option, leaving the range to gw.
    case "ADF":
        command.add("--tracks=c=0-" + selectedTracks); 
       
        break;
    case "Long AmigaDos":
     command.add("--tracks=c=0-" + selectedTracks); 
        // falls through into the D64 case
    case "D64":
        
     command.add("--tracks=c=0-" + selectedTracks);
            break;
    case "SCP":
    
     command.add("--tracks=c=0-" + selectedTracks);
            break;        
       
    default:
        // "HFE" or unknown types do nothing for tracks
        break;
    case "HFE":
}
}
// -----------------------------------------------
// Retries
// ------------------------------
if (ChkRetries.isSelected()) {
    String retryVal = TxtRetries.getText().trim();
    if (retryVal.isEmpty()) {
        lblNotification.setText("Error: please enter no of retries");
        return; 
    } else {
        command.add("--retries=" + retryVal);
    }
}

// -----------------------------------------------
// Format (Disk Definition)
// ------------------------------
String format = ((String) DiskFormatCombo.getSelectionModel().getSelectedItem()).toString();
// The format name is passed as it is. "Unspecified" leaves the choice to gw.
if (!format.equals("Unspecified")) {
    command.add("--format=" + format);
    
    
}
// -----------------------------------------------
// Filename
// ------------------------------
// set the format and add the filename path
String filePath = file.getAbsolutePath();
LblLastFile.setText(filePath);
TxtFieldFilename.setText(filePath);
String DCBO = (String) DiskTypeCombo.getSelectionModel().getSelectedItem();
// HFE output gets the bitrate appended to its path, for example "disk.hfe::bitrate=300". Colons
// typed in the box are removed first. An empty box falls back to 250 with a notice.
if (ChkBitrate.isSelected() && "HFE".equalsIgnoreCase(DCBO)){ 
    String bitrateVal = TxtBitrate.getText().trim().replace(":", "");
    if (!bitrateVal.isEmpty()) {
        filePath = filePath + "::bitrate=" + bitrateVal;
    } else {
        filePath = filePath + "::bitrate=" + 250;
        errorReporter("you forgot to set a bitrate so ive done it for you");
    }

}
command.add(filePath);
   
        ProcessBuilder pb = new ProcessBuilder(command);
        // Runs in gwDirectory, the same folder where the executable was checked above.
        pb.directory(new File(gwDir)); // Run inside the gw directory
        pb.redirectErrorStream(true);
        
        currentProcess = pb.start();
        new Thread(() -> {
            try (Scanner in = new Scanner(currentProcess.getInputStream())) {
                while (in.hasNextLine()) {
                    String line = in.nextLine();
                    Platform.runLater(() -> {
                        items.add(line);
                        lvOutputListView.scrollTo(items.size() - 1);
                        
                        // "T40.1: ..." splits on T, '.', ':' and space into "", "40", "1". Track
                        // 40 side 1 with the 79-track totals gives (40 * 2 + 1) / 158 ≈ 0.513.
                        // Unlike updateProgressFromLine, no +1 is added.
                        if (line.startsWith("T")) {
                            // Clean split using T, ., : and space
                            String[] parts = line.split("[T.: ]");
                            if (parts.length >= 3) {
                                try {
                                    int track = Integer.parseInt(parts[1]);
                                    int side = Integer.parseInt(parts[2]);
                                    
                                    LblTrackNo.setText(String.valueOf(track));
                                    LblSide.setText(String.valueOf(side));
                                    
                                    // Math logic for 'sides' (Amiga=2, Commodore=1)
                                    double currentStep = (track * sidesPerDisk) + side;
                                    pgProgress.setProgress(currentStep / totalSteps);
                                } catch (NumberFormatException e) {
                                    // Handle invalid line parts
                                }
                            }
                        }
                    });
                }
                int exitCode = currentProcess.waitFor();
                // handleFinish re-enables ReadGW and shows the result. The catch below re-enables
                // ReadGW if reading fails.
                handleFinish(exitCode);
            } catch (Exception e) { 
                e.printStackTrace(); 
                Platform.runLater(() -> ReadGW.setDisable(false));
            }
        }).start();
        
        // Shown after the process has started, in the same bracketed form that GwIncantation
        // parses.
        TxtFieldIncantation.setText(command.toString());
    }
    
    private List<String> buildGwCommand(String filePath, String mode) {
        List<String> command = new ArrayList<>();
        
        String os = System.getProperty("os.name").toLowerCase();
        String gwExe = DiskVariables.getInstance().gwExecutable;
        String gwDir = DiskVariables.getInstance().gwDirectory;

// Check if the saved gwExecutable has the .exe extension (happens if saved on Windows)
    // AND we are definitely NOT running on Windows
    if (!os.contains("win") && gwExe.toLowerCase().endsWith(".exe")) {
        // Strip the last 4 characters (".exe") so the binary name matches on Linux
        gwExe = gwExe.substring(0, gwExe.length() - 4);
    }
    
// --- SMART EXECUTABLE RESOLUTION ---
    
    if (!os.contains("win") && gwDir != null && gwDir.contains(":\\")) {
        // MODE A: Linux OS but Windows Folder Path -> Clean binary name only
        command.add(gwExe);
    } else {
        // MODE B: Matching OS settings or Empty Folder
        if (gwDir != null && !gwDir.isEmpty()) {
            // A folder that exists gives the folder and name joined by File.separator. A missing
            // folder falls back to the bare name, which the OS resolves through the PATH.
            File dirFile = new File(gwDir);
            if (dirFile.exists() && dirFile.isDirectory()) {
                // If the path is fine, add the FULL path string instead
                command.add(gwDir + File.separator + gwExe); 
            } else {
                // If the path is broken, trust the naked name (e.g. "gw" or "gw.exe")
                command.add(gwExe);
            }
        } else {
            // If field is left entirely blank, use the naked name
            command.add(gwExe);
        }
    }
    
    command.add(mode); // "read", "write", or "reset"

    // --- DEVICE SELECTION (Mandatory) ---
    if (ComPortCombo.getSelectionModel().getSelectedItem() != null) {
        // Port names from btnRescan are bare system names, so on Linux "ttyACM0" becomes
        // "/dev/ttyACM0". Names that already start with "/" are kept.
        String device = ComPortCombo.getSelectionModel().getSelectedItem();
        // Linux fix: Ensure device starts with /dev/
        if (!os.contains("win") && !device.startsWith("/")) {
            device = "/dev/" + device;
        }
        command.add("--device=" + device);
    }

    // If we are just resetting, we don't need the rest of the flags
    if (!mode.equalsIgnoreCase("reset")) {

    // --- CONFIGURATION FLAGS ---

    if (ChkDrive.isSelected()) {
        String drive = TxtDriveNum.getText().trim();
       
        if (!drive.isEmpty()) {
            command.add("--drive=" + drive); 
        }
    }

    if (ChkRetries.isSelected()) {
        String retryVal = TxtRetries.getText().trim();
        // Callers must check for null. GwRead and GwWrite simply return, while the batch steps
        // call cleanupBatchUI.
        if (retryVal.isEmpty()) {
            lblNotification.setText("Error: please enter no of retries");
            return null;
        }
        command.add("--retries=" + retryVal);
    }

    // Flux images (HFE/SCP) and DSK images skip the sector format
    String diskType = DiskTypeCombo.getSelectionModel().getSelectedItem();
    // These tests ignore case, so the lower-case combo values "hfe" and "scp" count as flux types.
    boolean isFluxFormat = diskType != null && (diskType.equalsIgnoreCase("HFE") || diskType.equalsIgnoreCase("SCP"));
    boolean isDskFormat = diskType != null && diskType.equalsIgnoreCase("DSK");

    // --- TRACK LOGIC (Dynamic Format/Double-Step) ---
    if (TracksCombo.getSelectionModel().getSelectedItem() != null) {
        String selectedTracks = TracksCombo.getSelectionModel().getSelectedItem();
        // Characters other than digits and '-' are stripped, and the end of any range is kept.
        // "79" gives "c=0-79" and so does "0-79". With step 2 and heads "0-1" the result is
        // "c=0-79:step=2:h=0-1".
        String numericTracks = selectedTracks.replaceAll("[^0-9-]", "");
        String trackCmd = "c=0-" + (numericTracks.contains("-") ? numericTracks.split("-")[1] : numericTracks);

        if (ChkDouble.isSelected()) {
            String Dstep = TxtDouble.getText().trim();
            if (!Dstep.isEmpty()) trackCmd += ":step=" + Dstep;
        }

        // Head selection only applies when the heads checkbox is ticked
        if (ChkHeads.isSelected() && CboHeads.getSelectionModel().getSelectedItem() != null) {
            trackCmd += ":h=" + CboHeads.getSelectionModel().getSelectedItem();
        }
        
        command.add("--tracks=" + trackCmd);
    }
    
    // Format is left out for flux and DSK types and for "Unspecified".
    if (!isFluxFormat && !isDskFormat && DiskFormatCombo.getSelectionModel().getSelectedItem() != null) {
        String format = DiskFormatCombo.getSelectionModel().getSelectedItem();
        if (!format.equalsIgnoreCase("Unspecified")) {
            command.add("--format=" + format);
        }
    }

    // --- DISKDEFS FILE ---
    if (!isFluxFormat) {
    try {
        // Flux images get no --diskdefs. Other types pass the physical path only when that file
        // exists, and an IOException from getPhysicalConfigPath just drops the option.
        String realPath = DiskVariables.getInstance().getPhysicalConfigPath();
        
        // Only append if a path was found or successfully generated
        if (realPath != null && !realPath.isEmpty()) {
            File defsFile = new File(realPath);
            if (defsFile.exists()) {
                command.add("--diskdefs=" + realPath);
            }
        }
    } catch (IOException e) {
        // Handle environment limits without crashing the call stack
        System.err.println("Notice: Skipping diskdefs, extraction failed: " + e.getMessage());
    }
    }

    if (ChkRevs.isSelected()) {
        String revsValue = TxtRevs.getText().trim();
        if (!revsValue.isEmpty()) command.add("--revs=" + revsValue);
    }

    // --- FILE PATH WITH HFE BITRATE ---
    if (filePath != null && !filePath.isEmpty()) {
        String finalPath = filePath;

        // The bitrate suffix applies only to HFE reads, and writes pass the path unchanged. An
        // empty box falls back to 250.
        if (mode.equalsIgnoreCase("read") && ChkBitrate.isSelected() && diskType != null && diskType.toUpperCase().contains("HFE")) {
            String bitrateVal = TxtBitrate.getText().trim().replace(":", "");
            if (bitrateVal.isEmpty()) bitrateVal = "250";
            finalPath = filePath + "::bitrate=" + bitrateVal;
        }
        command.add(finalPath);
    }
    }

    // Each argument is printed to stdout on its own line for inspection.
    System.out.println("--- COMMAND DEBUG ---");
    for (String s : command) { System.out.println("Part: " + s); }
    System.out.println("---------------------");

    return command;
}

/**
 * Builds the same kind of gw argument list as buildGwCommand, with three differences. DSK types
 * still get --format. --format and --diskdefs both sit inside a single non-flux check. --diskdefs
 * is passed as two tokens, the option and then the path. It returns null under the same
 * empty-retries rule.
 */
private List<String> buildGwCommandOLD2(String filePath, String mode) {
    List<String> command = new ArrayList<>();
    
    String os = System.getProperty("os.name").toLowerCase();
    String gwExe = DiskVariables.getInstance().gwExecutable;
    String gwDir = DiskVariables.getInstance().gwDirectory;

    if (!os.contains("win") && gwExe.toLowerCase().endsWith(".exe")) {
        // Strip the last 4 characters (".exe") so the binary name matches on Linux
        gwExe = gwExe.substring(0, gwExe.length() - 4);
    }
    
// --- SMART EXECUTABLE RESOLUTION ---
    
    if (!os.contains("win") && gwDir != null && gwDir.contains(":\\")) {
        // MODE A: Linux OS but Windows Folder Path -> Clean binary name only
        command.add(gwExe);
    } else {
        // MODE B: Matching OS settings or Empty Folder
        if (gwDir != null && !gwDir.isEmpty()) {
            File dirFile = new File(gwDir);
            if (dirFile.exists() && dirFile.isDirectory()) {
                // If the path is fine, add the FULL path string instead
                command.add(gwDir + File.separator + gwExe); 
            } else {
                // If the path is broken, trust the naked name (e.g. "gw" or "gw.exe")
                command.add(gwExe);
            }
        } else {
            // If field is left entirely blank, use the naked name
            command.add(gwExe);
        }
    }
    
    command.add(mode); // "read", "write", or "reset"

    // --- STEP 2: DEVICE SELECTION (Mandatory) ---
    if (ComPortCombo.getSelectionModel().getSelectedItem() != null) {
        String device = ((String) ComPortCombo.getSelectionModel().getSelectedItem()).toString();
        // Linux fix: Ensure device starts with /dev/
        if (!os.contains("win") && !device.startsWith("/")) {
            device = "/dev/" + device;
        }
        command.add("--device=" + device);
    }

    // If we are just resetting, we don't need the rest of the flags
    if (!mode.equalsIgnoreCase("reset")) {

    // --- STEP 3: CONFIGURATION FLAGS ---
    if (ChkDrive.isSelected()) {
        String drive = TxtDriveNum.getText().trim();
       
        if (!drive.isEmpty()) {
            command.add("--drive=" + drive); 
        }
    }

    if (ChkRetries.isSelected()) {
        String retryVal = TxtRetries.getText().trim();
        if (retryVal.isEmpty()) {
            lblNotification.setText("Error: please enter no of retries");
            return null;
        }
        command.add("--retries=" + retryVal);
    }

    String diskType = (String) DiskTypeCombo.getSelectionModel().getSelectedItem();
    // Only HFE and SCP, in any letter case, skip the format and diskdefs options here.
    boolean isFluxFormat = diskType != null && (diskType.equalsIgnoreCase("HFE") || diskType.equalsIgnoreCase("SCP"));

    // --- STEP 5: TRACK LOGIC (Dynamic Format/Double-Step) ---
    if (TracksCombo.getSelectionModel().getSelectedItem() != null) {
        String selectedTracks = ((String) TracksCombo.getSelectionModel().getSelectedItem()).toString();
        String numericTracks = selectedTracks.replaceAll("[^0-9-]", "");
        String trackCmd = "c=0-" + (numericTracks.contains("-") ? numericTracks.split("-")[1] : numericTracks);

        if (ChkDouble.isSelected()) {
            String Dstep = TxtDouble.getText().trim();
            if (!Dstep.isEmpty()) trackCmd += ":step=" + Dstep;
        }

        // Head selection only applies when the heads checkbox is ticked
        if (ChkHeads.isSelected() && CboHeads.getSelectionModel().getSelectedItem() != null) {
            trackCmd += ":h=" + CboHeads.getSelectionModel().getSelectedItem().toString();
        }

        command.add("--tracks=" + trackCmd);
    }

// Skip --format and --diskdefs for flux images (HFE/SCP)
    if (!isFluxFormat) {
if (DiskFormatCombo.getSelectionModel().getSelectedItem() != null) {
            String format = ((String) DiskFormatCombo.getSelectionModel().getSelectedItem()).toString();
            if (!format.equalsIgnoreCase("Unspecified")) {
                command.add("--format=" + format);
            }
        }
        
// --- STEP: DISKDEFS FILE ---
    try {
        String realPath = DiskVariables.getInstance().getPhysicalConfigPath();
        
        // Only append if a path was found or successfully generated
        if (realPath != null && !realPath.isEmpty()) {
            File defsFile = new File(realPath);
            if (defsFile.exists()) {
                command.add("--diskdefs");
                command.add(realPath);
            }
        }
    } catch (IOException e) {
        // Handle environment limits without crashing the call stack
        System.err.println("Notice: Skipping diskdefs, extraction failed: " + e.getMessage());
    }
    }

    if (ChkRevs.isSelected()) {
        String revsValue = TxtRevs.getText().trim();
        if (!revsValue.isEmpty()) command.add("--revs=" + revsValue);
    }

    // --- STEP 8: FILE PATH WITH HFE BITRATE ---
    if (filePath != null && !filePath.isEmpty()) {
        String finalPath = filePath;

        if (mode.equalsIgnoreCase("read") && ChkBitrate.isSelected() && diskType != null && diskType.toUpperCase().contains("HFE")) {
            String bitrateVal = TxtBitrate.getText().trim().replace(":", "");
            if (bitrateVal.isEmpty()) bitrateVal = "250";
            finalPath = filePath + "::bitrate=" + bitrateVal;
        }
        command.add(finalPath);
    }
    }

    System.out.println("--- COMMAND DEBUG ---");
    for (String s : command) { System.out.println("Part: " + s); }
    System.out.println("---------------------");

    return command;
}

/**
 * Builds a gw argument list with these rules: --tracks is left out when the disk type is null or
 * exactly "HFE", and --format and --diskdefs are added for every type. The order is drive,
 * retries, tracks, format, revs, diskdefs, path, with --diskdefs as two tokens. The bitrate suffix
 * needs a type containing upper-case "HFE".
 */
private List<String> buildGwCommandOLD(String filePath, String mode) {
    List<String> command = new ArrayList<>();
    
    String os = System.getProperty("os.name").toLowerCase();
    String gwExe = DiskVariables.getInstance().gwExecutable;
    String gwDir = DiskVariables.getInstance().gwDirectory;

    if (!os.contains("win") && gwExe.toLowerCase().endsWith(".exe")) {
        // Strip the last 4 characters (".exe") so the binary name matches on Linux
        gwExe = gwExe.substring(0, gwExe.length() - 4);
    }
    
// --- SMART EXECUTABLE RESOLUTION ---
    
    if (!os.contains("win") && gwDir != null && gwDir.contains(":\\")) {
        // MODE A: Linux OS but Windows Folder Path -> Clean binary name only
        command.add(gwExe);
    } else {
        // MODE B: Matching OS settings or Empty Folder
        if (gwDir != null && !gwDir.isEmpty()) {
            File dirFile = new File(gwDir);
            if (dirFile.exists() && dirFile.isDirectory()) {
                // If the path is fine, add the FULL path string instead
                command.add(gwDir + File.separator + gwExe); 
            } else {
                // If the path is broken, trust the naked name (e.g. "gw" or "gw.exe")
                command.add(gwExe);
            }
        } else {
            // If field is left entirely blank, use the naked name
            command.add(gwExe);
        }
    }
    
    command.add(mode); // "read", "write", or "reset"

    // --- STEP 2: DEVICE SELECTION (Mandatory) ---
    if (ComPortCombo.getSelectionModel().getSelectedItem() != null) {
        String device = ((String) ComPortCombo.getSelectionModel().getSelectedItem()).toString();
        // Linux fix: Ensure device starts with /dev/
        if (!os.contains("win") && !device.startsWith("/")) {
            device = "/dev/" + device;
        }
        command.add("--device=" + device);
    }

    // If we are just resetting, we don't need the rest of the flags
    if (!mode.equalsIgnoreCase("reset")) {

    // --- STEP 3: CONFIGURATION FLAGS ---
    if (ChkDrive.isSelected()) {
        String drive = TxtDriveNum.getText().trim();
       
        if (!drive.isEmpty()) {
            command.add("--drive=" + drive); 
        }
    }

    if (ChkRetries.isSelected()) {
        String retryVal = TxtRetries.getText().trim();
        if (retryVal.isEmpty()) {
            lblNotification.setText("Error: please enter no of retries");
            return null;
        }
        command.add("--retries=" + retryVal);
    }

    // --- STEP 5: TRACK LOGIC (Dynamic Format/Double-Step) ---
    if (TracksCombo.getSelectionModel().getSelectedItem() != null) {
        String selectedTracks = ((String) TracksCombo.getSelectionModel().getSelectedItem()).toString();
        String numericTracks = selectedTracks.replaceAll("[^0-9-]", "");
        String trackCmd = "c=0-" + (numericTracks.contains("-") ? numericTracks.split("-")[1] : numericTracks);

        if (ChkDouble.isSelected()) {
            String Dstep = TxtDouble.getText().trim();
            if (!Dstep.isEmpty()) trackCmd += ":step=" + Dstep;
        }

        // Head selection only applies when the heads checkbox is ticked
        if (ChkHeads.isSelected() && CboHeads.getSelectionModel().getSelectedItem() != null) {
            trackCmd += ":h=" + CboHeads.getSelectionModel().getSelectedItem().toString();
        }

        // Only add if not HFE
        String diskType = (String) DiskTypeCombo.getSelectionModel().getSelectedItem();
        // equals is case-sensitive, so only the exact text "HFE" leaves the track range out.
        if (diskType != null && !diskType.equals("HFE")) {
            command.add("--tracks=" + trackCmd);
        }
    }

    if (DiskFormatCombo.getSelectionModel().getSelectedItem() != null) {
        String format = ((String) DiskFormatCombo.getSelectionModel().getSelectedItem()).toString();
        if (!format.equalsIgnoreCase("Unspecified")) {
            command.add("--format=" + format);
        }
    }

    if (ChkRevs.isSelected()) {
        String revsValue = TxtRevs.getText().trim();
        if (!revsValue.isEmpty()) command.add("--revs=" + revsValue);
    }

// --- STEP: DISKDEFS FILE ---
    try {
        String realPath = DiskVariables.getInstance().getPhysicalConfigPath();
        
        // Only append if a path was found or successfully generated
        if (realPath != null && !realPath.isEmpty()) {
            File defsFile = new File(realPath);
            if (defsFile.exists()) {
                command.add("--diskdefs");
                command.add(realPath);
            }
        }
    } catch (IOException e) {
        // Handle environment limits without crashing the call stack
        System.err.println("Notice: Skipping diskdefs, extraction failed: " + e.getMessage());
    }

    // --- STEP 8: FILE PATH WITH HFE BITRATE ---
    if (filePath != null && !filePath.isEmpty()) {
        String finalPath = filePath;
        String diskType = (String) DiskTypeCombo.getSelectionModel().getSelectedItem();

        if (mode.equalsIgnoreCase("read") && ChkBitrate.isSelected() && diskType != null && diskType.contains("HFE")) {
            String bitrateVal = TxtBitrate.getText().trim().replace(":", "");
            if (bitrateVal.isEmpty()) bitrateVal = "250";
            finalPath = filePath + "::bitrate=" + bitrateVal;
        }
        command.add(finalPath);
    }
    }

    System.out.println("--- COMMAND DEBUG ---");
    for (String s : command) { System.out.println("Part: " + s); }
    System.out.println("---------------------");

    return command;
}
     /**
      * Starts a multi-disk read. The chosen file is only a base name, from which GwBatchRead
      * derives "<name>_Disk01<ext>", "<name>_Disk02<ext>" and so on. disableButtons locks the
      * controls, and cleanupBatchUI hands them back when the chain ends.
      */
     @FXML
private void onBtnBatchRead() {
    batchCancelled = false;
    items.clear();
    lblNotification.setText("Preparing Batch Read...");

    try {
        // 1. Validate Disk Count
        if (BatchCombo.getSelectionModel().isEmpty()) {
            lblNotification.setText("Error: Please select total disks first.");
            return;
        }
        // Batch combo values are "1" to "20". A parse failure is caught below and reported.
        int total = Integer.parseInt(BatchCombo.getSelectionModel().getSelectedItem());

        // 2. Select Base Filename (e.g., Space_Battle.adf)
        FileChooser fil_chooser = new FileChooser();
        fil_chooser.setTitle("Select Base Filename for Batch");
        
      File initialDir = DiskVariables.getInstance().getSafeImageFolder();

    if (initialDir.exists()) {
        fil_chooser.setInitialDirectory(initialDir);
    }
         
    FileChooser.ExtensionFilter scpFilter = new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp");
    FileChooser.ExtensionFilter hfeFilter = new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe");
    FileChooser.ExtensionFilter rawFilter = new FileChooser.ExtensionFilter("Kryoflux Stream files (*.raw)", "*.raw");
    FileChooser.ExtensionFilter adfFilter = new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf");
    FileChooser.ExtensionFilter dskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.dsk)", "*.dsk");
    FileChooser.ExtensionFilter edskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.edsk)", "*.edsk");
    FileChooser.ExtensionFilter imgFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.img)", "*.img");
    FileChooser.ExtensionFilter imaFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.ima)", "*.ima");
    FileChooser.ExtensionFilter stFilter = new FileChooser.ExtensionFilter("Atari ST (*.st)", "*.st");
    FileChooser.ExtensionFilter msaFilter = new FileChooser.ExtensionFilter("Magic Shadow Archive (Atari ST) (*.msa)", "*.msa");
    FileChooser.ExtensionFilter d64Filter = new FileChooser.ExtensionFilter("C64 1541 GCR (*.d64)", "*.d64");
    FileChooser.ExtensionFilter d71Filter = new FileChooser.ExtensionFilter("C128 1571 GCR (*.d71)", "*.d71");
    FileChooser.ExtensionFilter d81Filter = new FileChooser.ExtensionFilter("C64/128 1581 MFM (*.d81)", "*.d81");
    FileChooser.ExtensionFilter adsFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Single Sided) (*.ads)", "*.ads");
    FileChooser.ExtensionFilter admFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Double Sided) (*.adm)", "*.adm");
    FileChooser.ExtensionFilter adlFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Large) (*.adl)", "*.adl");
    FileChooser.ExtensionFilter ssdFilter = new FileChooser.ExtensionFilter("Acorn DFS (Single Sided) (*.ssd)", "*.ssd");
    FileChooser.ExtensionFilter dsdFilter = new FileChooser.ExtensionFilter(" Acorn DFS (Double Sided) (*.dsd)", "*.dsd");
    FileChooser.ExtensionFilter imdFilter = new FileChooser.ExtensionFilter("ImageDisk (IBM Sectors with metadata) (*.imd)", "*.imd");
    FileChooser.ExtensionFilter td0Filter = new FileChooser.ExtensionFilter("Teac Sydex TeleDisk (*.td0)", "*.td0");
    FileChooser.ExtensionFilter mgtFilter = new FileChooser.ExtensionFilter("Sinclair ZX Spectrum DISCiPLE / SAM Coupé (*.mgt)", "*.mgt");
    FileChooser.ExtensionFilter sf7Filter = new FileChooser.ExtensionFilter("Sega SF-7000 (*.sf7)", "*.sf7");
    FileChooser.ExtensionFilter hdmFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.hdm)", "*.hdm");
    FileChooser.ExtensionFilter xdfFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.xdf)", "*.xdf");
    FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files (*.*)", "*.*");
    fil_chooser.getExtensionFilters().addAll(scpFilter, hfeFilter, rawFilter,adfFilter, dskFilter ,edskFilter,imgFilter,imaFilter,stFilter,msaFilter,d64Filter,d71Filter,d81Filter,adsFilter,admFilter,adlFilter,ssdFilter,dsdFilter,imdFilter,td0Filter,mgtFilter,sf7Filter,hdmFilter,xdfFilter, allFilter);

    String detectedExt = ".adf"; 
    String baseFileName = "unnamed_disk";
    String currentSelection = DiskTypeCombo.getSelectionModel().getSelectedItem();
    // Same first-match rule as in GwRead, so "edsk" must stay above "dsk".
    if (currentSelection != null) {
      String targetType = currentSelection.toLowerCase();
      // Determine type from combo box
      switch (targetType) {
    
    
    case String s when s.contains("scp") -> {
    fil_chooser.setSelectedExtensionFilter(scpFilter);
    detectedExt = ".scp";
}
case String s when s.contains("hfe") -> {
    fil_chooser.setSelectedExtensionFilter(hfeFilter);
    detectedExt = ".hfe";
}
case String s when s.contains("raw") -> {
    fil_chooser.setSelectedExtensionFilter(rawFilter);
    detectedExt = ".raw";
}
case String s when s.contains("amiga") || s.contains("adf") -> {
    fil_chooser.setSelectedExtensionFilter(adfFilter);
    detectedExt = ".adf";
}
case String s when s.contains("edsk") -> {
    fil_chooser.setSelectedExtensionFilter(edskFilter);
    detectedExt = ".edsk";
}
case String s when s.contains("dsk") -> {
    fil_chooser.setSelectedExtensionFilter(dskFilter);
    detectedExt = ".dsk";
}
case String s when s.contains("img") -> {
    fil_chooser.setSelectedExtensionFilter(imgFilter);
    detectedExt = ".img";
}
case String s when s.contains("ima") -> {
    fil_chooser.setSelectedExtensionFilter(imaFilter);
    detectedExt = ".ima";
}
case String s when s.contains("msa") -> {
    fil_chooser.setSelectedExtensionFilter(msaFilter);
    detectedExt = ".msa";
}
case String s when s.contains("st") -> {
    fil_chooser.setSelectedExtensionFilter(stFilter);
    detectedExt = ".st";
}
case String s when s.contains("d64") -> {
    fil_chooser.setSelectedExtensionFilter(d64Filter);
    detectedExt = ".d64";
}
case String s when s.contains("d71") -> {
    fil_chooser.setSelectedExtensionFilter(d71Filter);
    detectedExt = ".d71";
}
case String s when s.contains("d81") -> {
    fil_chooser.setSelectedExtensionFilter(d81Filter);
    detectedExt = ".d81";
}
case String s when s.contains("ads") -> {
    fil_chooser.setSelectedExtensionFilter(adsFilter);
    detectedExt = ".ads";
}
case String s when s.contains("adm") -> {
    fil_chooser.setSelectedExtensionFilter(admFilter);
    detectedExt = ".adm";
}
case String s when s.contains("adl") -> {
    fil_chooser.setSelectedExtensionFilter(adlFilter);
    detectedExt = ".adl";
}
case String s when s.contains("ssd") -> {
    fil_chooser.setSelectedExtensionFilter(ssdFilter);
    detectedExt = ".ssd";
}
case String s when s.contains("dsd") -> {
    fil_chooser.setSelectedExtensionFilter(dsdFilter);
    detectedExt = ".dsd";
}
case String s when s.contains("imd") -> {
    fil_chooser.setSelectedExtensionFilter(imdFilter);
    detectedExt = ".imd";
}
case String s when s.contains("td0") -> {
    fil_chooser.setSelectedExtensionFilter(td0Filter);
    detectedExt = ".td0";
}
case String s when s.contains("mgt") -> {
    fil_chooser.setSelectedExtensionFilter(mgtFilter);
    detectedExt = ".mgt";
}
case String s when s.contains("sf7") -> {
    fil_chooser.setSelectedExtensionFilter(sf7Filter);
    detectedExt = ".sf7";
}
case String s when s.contains("hdm") -> {
    fil_chooser.setSelectedExtensionFilter(hdmFilter);
    detectedExt = ".hdm";
}
case String s when s.contains("xdf") -> {
    fil_chooser.setSelectedExtensionFilter(xdfFilter);
    detectedExt = ".xdf";
}
default -> {
    fil_chooser.setSelectedExtensionFilter(allFilter);
    detectedExt = ".adf";
}
}
    }
   
    fil_chooser.setInitialFileName(baseFileName + detectedExt);
    // A save dialog is used because the file only supplies a name to derive from. The base file
    // itself is never written.
    File selectedFile = fil_chooser.showSaveDialog(BtnBatchRead.getScene().getWindow());

        if (selectedFile != null) {
            wasAborted = false;
            disableButtons();
            BatchBaseFile = selectedFile;
            // Runs disk 1 now. Later disks start from showReadNextDiskPopup.
            GwBatchRead(1, total, selectedFile);
        } else {
            lblNotification.setText("Batch Read Cancelled.");
            enableButtons();
        }
    } catch (NumberFormatException e) {
        lblNotification.setText("Error: Invalid number of disks selected.");
        enableButtons();
    } catch (Exception e) {
        lblNotification.setText("Critical Error: " + e.getMessage());
        e.printStackTrace();
        enableButtons();
    }
}



/**
 * Stops a batch. The flag blocks any further disk, and killing the process ends the reader's
 * stream so its exit handler runs. When that exit is non-zero, the handler calls cleanupBatchUI,
 * which restores the controls. This method itself re-enables only BtnBatchRead.
 */
@FXML
private void handleAbort() {
    batchCancelled = true;
    if (currentProcess != null && currentProcess.isAlive()) {
        currentProcess.destroyForcibly();
    }
    lblNotification.setText("Aborting Batch... Cleaning up.");
    BtnBatchRead.setDisable(false);
}



    /**
     * Single write from an existing image, the counterpart of GwRead using an open dialog and
     * "write" mode. The progress totals come from the track choice as in GwRead. Here the process
     * starts on the worker thread, so a start failure lands in that thread's catch, which
     * re-enables the controls.
     */
    @FXML
   private void GwWrite() throws IOException {
    
    if ((ComPortCombo.getSelectionModel().isEmpty()) || (TracksCombo.getSelectionModel().isEmpty())) {
        lblNotification.setText("Error: Select COM Port and Track Range!");
        lblNotification.setStyle("-fx-text-fill: red;");
        return;
    }

    // 1. Setup FileChooser
    FileChooser fil_chooser = new FileChooser();
    fil_chooser.setTitle("Open Disk Image");
    
    File lastFile = DiskVariables.getInstance().getLastFullFilePath();
    File initialDir = (lastFile != null && lastFile.exists()) ? 
                        lastFile.getParentFile() : 
                        DiskVariables.getInstance().getSafeImageFolder();

    if (initialDir != null && initialDir.exists()) {
        fil_chooser.setInitialDirectory(initialDir);
    }
    
   FileChooser.ExtensionFilter scpFilter = new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp");
    FileChooser.ExtensionFilter hfeFilter = new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe");
    FileChooser.ExtensionFilter rawFilter = new FileChooser.ExtensionFilter("Kryoflux Stream files (*.raw)", "*.raw");
    FileChooser.ExtensionFilter adfFilter = new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf");
    FileChooser.ExtensionFilter dskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.dsk)", "*.dsk");
    FileChooser.ExtensionFilter edskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.edsk)", "*.edsk");
    FileChooser.ExtensionFilter imgFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.img)", "*.img");
    FileChooser.ExtensionFilter imaFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.ima)", "*.ima");
    FileChooser.ExtensionFilter stFilter = new FileChooser.ExtensionFilter("Atari ST (*.st)", "*.st");
    FileChooser.ExtensionFilter msaFilter = new FileChooser.ExtensionFilter("Magic Shadow Archive (Atari ST) (*.msa)", "*.msa");
    FileChooser.ExtensionFilter d64Filter = new FileChooser.ExtensionFilter("C64 1541 GCR (*.d64)", "*.d64");
    FileChooser.ExtensionFilter d71Filter = new FileChooser.ExtensionFilter("C128 1571 GCR (*.d71)", "*.d71");
    FileChooser.ExtensionFilter d81Filter = new FileChooser.ExtensionFilter("C64/128 1581 MFM (*.d81)", "*.d81");
    FileChooser.ExtensionFilter adsFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Single Sided) (*.ads)", "*.ads");
    FileChooser.ExtensionFilter admFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Double Sided) (*.adm)", "*.adm");
    FileChooser.ExtensionFilter adlFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Large) (*.adl)", "*.adl");
    FileChooser.ExtensionFilter ssdFilter = new FileChooser.ExtensionFilter("Acorn DFS (Single Sided) (*.ssd)", "*.ssd");
    FileChooser.ExtensionFilter dsdFilter = new FileChooser.ExtensionFilter("Acorn DFS (Double Sided) (*.dsd)", "*.dsd");
    FileChooser.ExtensionFilter imdFilter = new FileChooser.ExtensionFilter("ImageDisk (IBM Sectors with metadata) (*.imd)", "*.imd");
    FileChooser.ExtensionFilter td0Filter = new FileChooser.ExtensionFilter("Teac Sydex TeleDisk (*.td0)", "*.td0");
    FileChooser.ExtensionFilter mgtFilter = new FileChooser.ExtensionFilter("Sinclair ZX Spectrum DISCiPLE / SAM Coupé (*.mgt)", "*.mgt");
    FileChooser.ExtensionFilter sf7Filter = new FileChooser.ExtensionFilter("Sega SF-7000 (*.sf7)", "*.sf7");
    FileChooser.ExtensionFilter hdmFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.hdm)", "*.hdm");
    FileChooser.ExtensionFilter xdfFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.xdf)", "*.xdf");
    FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files (*.*)", "*.*");

    fil_chooser.getExtensionFilters().addAll(
        scpFilter, hfeFilter, rawFilter, adfFilter, dskFilter, edskFilter, 
        imgFilter, imaFilter, stFilter, msaFilter, d64Filter, d71Filter, 
        d81Filter, adsFilter, admFilter, adlFilter, ssdFilter, dsdFilter, 
        imdFilter, td0Filter, mgtFilter, sf7Filter, hdmFilter, xdfFilter, allFilter
    );

    String detectedExt = ".adf"; 
    String baseFileName = "unnamed_disk";
    String currentSelection = DiskTypeCombo.getSelectionModel().getSelectedItem();
    
    if (currentSelection != null) {
      String targetType = currentSelection.toLowerCase();
      
switch (targetType) {
    
    
    case String s when s.contains("scp") -> {
    fil_chooser.setSelectedExtensionFilter(scpFilter);
    detectedExt = ".scp";
}
case String s when s.contains("hfe") -> {
    fil_chooser.setSelectedExtensionFilter(hfeFilter);
    detectedExt = ".hfe";
}
case String s when s.contains("raw") -> {
    fil_chooser.setSelectedExtensionFilter(rawFilter);
    detectedExt = ".raw";
}
case String s when s.contains("amiga") || s.contains("adf") -> {
    fil_chooser.setSelectedExtensionFilter(adfFilter);
    detectedExt = ".adf";
}
case String s when s.contains("edsk") -> {
    fil_chooser.setSelectedExtensionFilter(edskFilter);
    detectedExt = ".edsk";
}
case String s when s.contains("dsk") -> {
    fil_chooser.setSelectedExtensionFilter(dskFilter);
    detectedExt = ".dsk";
}
case String s when s.contains("img") -> {
    fil_chooser.setSelectedExtensionFilter(imgFilter);
    detectedExt = ".img";
}
case String s when s.contains("ima") -> {
    fil_chooser.setSelectedExtensionFilter(imaFilter);
    detectedExt = ".ima";
}
case String s when s.contains("msa") -> {
    fil_chooser.setSelectedExtensionFilter(msaFilter);
    detectedExt = ".msa";
}
case String s when s.contains("st") -> {
    fil_chooser.setSelectedExtensionFilter(stFilter);
    detectedExt = ".st";
}
case String s when s.contains("d64") -> {
    fil_chooser.setSelectedExtensionFilter(d64Filter);
    detectedExt = ".d64";
}
case String s when s.contains("d71") -> {
    fil_chooser.setSelectedExtensionFilter(d71Filter);
    detectedExt = ".d71";
}
case String s when s.contains("d81") -> {
    fil_chooser.setSelectedExtensionFilter(d81Filter);
    detectedExt = ".d81";
}
case String s when s.contains("ads") -> {
    fil_chooser.setSelectedExtensionFilter(adsFilter);
    detectedExt = ".ads";
}
case String s when s.contains("adm") -> {
    fil_chooser.setSelectedExtensionFilter(admFilter);
    detectedExt = ".adm";
}
case String s when s.contains("adl") -> {
    fil_chooser.setSelectedExtensionFilter(adlFilter);
    detectedExt = ".adl";
}
case String s when s.contains("ssd") -> {
    fil_chooser.setSelectedExtensionFilter(ssdFilter);
    detectedExt = ".ssd";
}
case String s when s.contains("dsd") -> {
    fil_chooser.setSelectedExtensionFilter(dsdFilter);
    detectedExt = ".dsd";
}
case String s when s.contains("imd") -> {
    fil_chooser.setSelectedExtensionFilter(imdFilter);
    detectedExt = ".imd";
}
case String s when s.contains("td0") -> {
    fil_chooser.setSelectedExtensionFilter(td0Filter);
    detectedExt = ".td0";
}
case String s when s.contains("mgt") -> {
    fil_chooser.setSelectedExtensionFilter(mgtFilter);
    detectedExt = ".mgt";
}
case String s when s.contains("sf7") -> {
    fil_chooser.setSelectedExtensionFilter(sf7Filter);
    detectedExt = ".sf7";
}
case String s when s.contains("hdm") -> {
    fil_chooser.setSelectedExtensionFilter(hdmFilter);
    detectedExt = ".hdm";
}
case String s when s.contains("xdf") -> {
    fil_chooser.setSelectedExtensionFilter(xdfFilter);
    detectedExt = ".xdf";
}
default -> {
    fil_chooser.setSelectedExtensionFilter(allFilter);
    detectedExt = ".adf";
}
}
    }

    fil_chooser.setInitialFileName(baseFileName + detectedExt);

    // An open dialog, so the file must already exist. No extension is forced, unlike GwRead.
    File file = fil_chooser.showOpenDialog(BtnWrite.getScene().getWindow());
    if (file == null) return;

    // Same geometry rules as GwRead: "79" gives 79 tracks and 158 steps. A range with nothing
    // after the dash keeps totalTracks from the previous run.
    String selectedValue = TracksCombo.getSelectionModel().getSelectedItem();
    if (selectedValue != null) {
        // 1. Detect sides for Amiga/C64
        sidesPerDisk = selectedValue.toLowerCase().contains("commodore") ? 1 : 2;
        String numericOnly = selectedValue.replaceAll("[^0-9.]", "");
       if (!numericOnly.isEmpty()) {
            if (selectedValue.contains("-")) {
                // Handle range like "0-79"
                String[] parts = selectedValue.split("-");
                if (parts.length > 1) {
                    String endStr = parts[1].replaceAll("[^0-9]", "");
                    totalTracks = Double.parseDouble(endStr) + 1;
                }
            } else {
                // Handle single value settings
                totalTracks = Double.parseDouble(numericOnly);
            }

            // 3. Finalize steps (Tracks * sides = total movements)
            totalSteps = totalTracks * sidesPerDisk;
           
        }
    }

    CalledFromWrite = true;
    // Write mode adds no bitrate suffix. A null result means the retries box was empty, and
    // nothing has been disabled yet.
    List<String> command = buildGwCommand(file.getAbsolutePath(), "write");
    if (command == null) {
        return;
    }
    
    TxtFieldIncantation.setText(command.toString());
    TxtFieldFilename.setText(file.getAbsolutePath());
    LblLastFile.setText(file.getAbsolutePath());
    items.clear();
    SetMainButtons(true);
    
    ProcessBuilder pb = new ProcessBuilder(command);
    
    // --- SET TEMPORARY WORKING DIRECTORY FOR JAR PATH RESOLUTION ---
    try {
        String dirPath = DiskVariables.getInstance().getPhysicalConfigPath();
        File tempFolder = new File(dirPath).getParentFile(); 
        if (tempFolder != null && tempFolder.exists()) {
            pb.directory(tempFolder); // Lets gw locate diskdefs.cfg
        }
    } catch (Exception e) {
        System.err.println("Failed to bind temporary working directory for write: " + e.getMessage());
    }
    pb.redirectErrorStream(true);

    new Thread(() -> {
        try {
            currentProcess = pb.start();
            // Decodes output as UTF-8 whatever the platform's default charset.
            try (Scanner in = new Scanner(currentProcess.getInputStream(), StandardCharsets.UTF_8)) {
                while (in.hasNextLine()) {
                    String line = in.nextLine();
                    Platform.runLater(() -> {
                        items.add(line);
                        
                        if (line.trim().startsWith("T")) {
                            updateProgressFromLine(line);
                        }
                        lvOutputListView.scrollTo(items.size() - 1);
                    });
                }
            }
            
            int exitCode = currentProcess.waitFor();
            Platform.runLater(() -> {
                SetMainButtons(false);
                if (exitCode == 0) {
                    lblNotification.setText("Write Complete!");
                    lblNotification.setStyle("-fx-text-fill: green;");
                    
                    DiskVariables vars = DiskVariables.getInstance();
                    vars.setLastFullFilePath(file);
                    vars.saveSettings();  
                    LblLastFile.setText(file.getAbsolutePath()); 

                    PauseTransition delay = new PauseTransition(Duration.seconds(5));
                    delay.setOnFinished(event -> {
                        LblTrackNo.setText("Track: --");
                        LblSide.setText("Side: --");
                        pgProgress.setProgress(0.0);
                    });
                    delay.play();
                } else {
                    lblNotification.setText("Write Failed (Exit Code: " + exitCode + ")");
                    lblNotification.setStyle("-fx-text-fill: red;");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Platform.runLater(() -> {
                lblNotification.setText("Process Error: " + ex.getMessage());
                lblNotification.setStyle("-fx-text-fill: red;");
                SetMainButtons(false);
            });
        }
    }).start();
}
  
    

    /**
     * One step of a batch write, entered again from the next-disk popup for each following disk. A
     * step ends the batch when currentDisk passes totalDisks or batchCancelled is set. Otherwise
     * it writes selectedFile, asking for one when null, and on success offers the next disk. With
     * 3 disks, after disk 3 succeeds the test 3 < 3 fails and "Batch Complete!" is shown.
     */
    @FXML
    private void GwBatchWrite(int currentDisk, int totalDisks, File selectedFile) throws IOException {
    if (batchCancelled || currentDisk > totalDisks) {
        cleanupBatchUI(batchCancelled ? "Batch Aborted." : "Batch Complete!");
        return;
    }

    // 1. If we don't have a file yet, ask for it
    if (selectedFile == null) {
  
        // Shows an open dialog, so this must run on the FX thread. A cancel ends the step with no
        // message.
        selectedFile = promptForDiskImage(currentDisk);
        
        // If user cancels at this specific prompt, stop here
        if (selectedFile == null) {
            return;
        }
    }

    final File finalFile = selectedFile;

    // 2. UI Updates: Reset progress bar and show clear status
    Platform.runLater(() -> {
        lblNotification.setText("Casting Disk " + currentDisk + " of " + totalDisks);
        TxtFieldFilename.setText(finalFile.getAbsolutePath());
         LblLastFile.setText(finalFile.getAbsolutePath());
        TxtFieldIncantation.setText(finalFile.getName());
        pgProgress.setProgress(0.0); // Reset bar for the new disk
    });

    // 3. Build and start the process
    List<String> command = buildGwCommand(selectedFile.getAbsolutePath(), "write");
    // buildGwCommand has put its error in the label; cleanupBatchUI shows it again after the
    // status posted above and re-enables the controls.
    if (command == null) {
        cleanupBatchUI(lblNotification.getText());
        return;
    }
    // Joined with spaces for display only. The process still receives the list, so spaces inside
    // paths are not split.
    String fullCommand = String.join(" ", command);
        
    Platform.runLater(() -> {
        TxtFieldIncantation.setText(fullCommand);
        // Keep the caret at the start to see the beginning of the command
        TxtFieldIncantation.positionCaret(0); 
    });
    ProcessBuilder pb = new ProcessBuilder(command);
    // Runs from gwDirectory when it exists, unlike single reads and writes, which use the diskdefs
    // folder.
    String gwDir = DiskVariables.getInstance().gwDirectory;
    if (gwDir != null && !gwDir.isEmpty()) {
        File workingDir = new File(gwDir);
        if (workingDir.exists() && workingDir.isDirectory()) {
            pb.directory(workingDir);
        }
    }
    pb.redirectErrorStream(true);

        // Started on the calling thread, so a start failure throws to the caller.
        // onBtnBatchWrite's catch restores the controls, while the popup callbacks only print the
        // error.
        currentProcess = pb.start();
        
    // Using a thread to prevent the UI from freezing
    new Thread(() -> {
          // The delimiter treats "\r\n", "\n" and a bare "\r" as line ends, so output that
          // rewrites a line with carriage returns arrives as separate tokens.
          try (Scanner in = new Scanner(currentProcess.getInputStream()).useDelimiter("\r?\n|\r")) {
        while (in.hasNext()) {
            String line = in.next().trim();
            if (line.isEmpty()) continue;

            // GEOMETRY DETECTION: Run this BEFORE the Platform.runLater
            // This ensures totalSteps is correct as soon as the tool reports it.
            if (line.contains("Writing") && line.contains("tracks")) {
                // Runs before this line is posted, so the new totals are already set when later
                // "T" lines are handled.
                parseDiskGeometry(line); 
            }

            Platform.runLater(() -> {
                items.add(line);
                lvOutputListView.scrollTo(items.size() - 1);
                
                if (line.startsWith("T")) {
                    updateProgressFromLine(line);
                }
            });
        }

        int exitCode = currentProcess.waitFor();

        Platform.runLater(() -> {
            if (exitCode == 0) {
                // Save successful path
                DiskVariables vars = DiskVariables.getInstance();
                vars.setLastFullFilePath(finalFile);
                vars.saveSettings();
                LblLastFile.setText(finalFile.getAbsolutePath());
                
                // Skip writes finalFile again for the next disk. OK asks for a new image, and a
                // cancel in that dialog starts nothing.
                if (currentDisk < totalDisks && !batchCancelled) {
                    showWriteNextDiskPopup(currentDisk + 1, totalDisks, 
                        () -> {
                            File nextFile = promptForDiskImage(currentDisk + 1);
                            if (nextFile != null) {
                                try {
                                    GwBatchWrite(currentDisk + 1, totalDisks, nextFile);
                                } catch (IOException ex) { ex.printStackTrace(); }
                            }
                        },
                        () -> {
                            try {
                                GwBatchWrite(currentDisk + 1, totalDisks, finalFile);
                            } catch (IOException ex) { ex.printStackTrace(); }
                        }
                    );
                } else {
                    cleanupBatchUI("Batch Complete!");
                }
            } else {
                // Any non-zero exit ends the whole batch.
                cleanupBatchUI("Stopped on Disk " + currentDisk);
            }
        });
    } catch (Exception ex) {
    ex.printStackTrace();
}      
    }).start();
   
}

/**
 * Open dialog for the image of a given disk number, starting in the image folder from
 * DiskVariables. Returns null on cancel, and must run on the FX thread.
 */
private File promptForDiskImage(int diskNumber) {
    FileChooser fil_chooser = new FileChooser();
    fil_chooser.setTitle("Select Image for Disk " + diskNumber);
 
    File initialDir = DiskVariables.getInstance().getSafeImageFolder();
    if (initialDir != null && initialDir.exists() && initialDir.isDirectory()) {
        fil_chooser.setInitialDirectory(initialDir);
    }
    
    
    fil_chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf"),
        new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp"),
        new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe"),
        new FileChooser.ExtensionFilter("D64 Floppy Image (*.d64)", "*.d64"),
        new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
    );
    return fil_chooser.showOpenDialog(lblNotification.getScene().getWindow());
}

/**
 * Sets sidesPerDisk and totalSteps from a geometry line. "79 tracks, 2 sides" gives 79 * 2 = 158
 * steps, and since "side" also matches inside "sides", a "1 side" line works too. A line without
 * the pattern changes nothing.
 */
private void parseDiskGeometry(String line) {
    try {
        // Matches output such as "79 tracks, 2 sides"
        Pattern p = Pattern.compile("(\\d+) tracks, (\\d+) side");
        Matcher m = p.matcher(line);
        if (m.find()) {
            int tracks = Integer.parseInt(m.group(1));
            sidesPerDisk = Integer.parseInt(m.group(2));
            totalSteps = tracks * sidesPerDisk;
            
            // GwBatchWrite calls this from its reader thread, so the report is posted to the FX thread.
            String geometry = ">>> Geometry Set: " + tracks + " tracks, " + sidesPerDisk + " sides. Total steps: " + totalSteps;
            Platform.runLater(() -> successReporter(geometry));
        }
    } catch (Exception e) {
        System.err.println("Could not parse geometry from line: " + line);
    }
}
    
    /**
     * Ends a batch from any thread. It kills a still-running process, then on the FX thread
     * re-enables the controls that disableButtons disabled, clears the bar and resets
     * batchCancelled.
     */
    private void cleanupBatchUI(String message) {
    if (currentProcess != null && currentProcess.isAlive()) {
        currentProcess.destroyForcibly();
    }
    Platform.runLater(() -> {
        lblNotification.setText(message);
        enableButtons();
        pgProgress.setProgress(0.0);
        batchCancelled = false; // Reset for next run
    });
}
    
    /**
     * Asks for the next physical disk after a successful batch read. OK calls GwBatchRead with
     * BatchBaseFile, which derives the next numbered name. Stop, or closing the dialog, which
     * yields the CANCEL_CLOSE button, sets batchCancelled and cleans up.
     */
    private void showReadNextDiskPopup(int nextDisk, int total, Runnable onOk, Runnable onSkip) {
    Platform.runLater(() -> {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Batch Read - Next Disk");
        // The header numbers the disk just finished, one below nextDisk.
        alert.setHeaderText("Disk " + (nextDisk - 1) + " Read Successfully.");
        alert.setContentText("Insert physical disk " + nextDisk + " of " + total + " and click OK.");

        ButtonType btnNext = new ButtonType("OK, Read Next");
        ButtonType btnStop = new ButtonType("Stop Batch", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(btnNext, btnStop);

        alert.showAndWait().ifPresent(response -> {
            if (response == btnNext) {
                try {
                    GwBatchRead(nextDisk, total, BatchBaseFile); // Automatically generates _Disk02, _Disk03...
                } catch (IOException e) {
                    lblNotification.setText("Error starting next disk: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                batchCancelled = true;
                cleanupBatchUI("Batch stopped.");
            }
        });
    });
}

/**
 * Next-disk choice for batch writes. OK runs onOk, which asks for a new image, and Skip runs
 * onSkip, which writes the previous image again. Stop, or closing the dialog, cancels the batch.
 */
private void showWriteNextDiskPopup(int nextDisk, int total, Runnable onOk, Runnable onSkip) {
    Platform.runLater(() -> {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Batch Write - Action Required");
        alert.setHeaderText("Disk " + (nextDisk - 1) + " Processed.");
        alert.setContentText("Ready for disk " + nextDisk + " of " + total);

        ButtonType btnNext = new ButtonType("OK, Select File & Write");
        ButtonType btnSkip = new ButtonType("Skip this Disk");
        ButtonType btnStop = new ButtonType("Stop Batch", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(btnNext, btnSkip, btnStop);

        alert.showAndWait().ifPresent(response -> {
            if (response == btnNext) {
                onOk.run(); // This will call promptForDiskImage
            } else if (response == btnSkip) {
                onSkip.run(); // This repeats the previous file
            } else {
                batchCancelled = true; // Set a global flag to stop
                cleanupBatchUI("Batch stopped.");
            }
        });
    });
}
  
/**
 * Starts a batch write with the image for disk 1 and hands it to GwBatchWrite. Images for later
 * disks are chosen from the popup.
 */
@FXML
private void onBtnBatchWrite() {
    try {
        batchCancelled = false;
        lblNotification.setText("Preparing Batch Write...");

        // 1. Validate Selection
        if (BatchCombo.getSelectionModel().isEmpty()) {
            lblNotification.setText("Error: Select number of disks!");
            return;
        }
        int total = Integer.parseInt(BatchCombo.getSelectionModel().getSelectedItem());

        // 2. Select only the FIRST file
        FileChooser fil_chooser = new FileChooser();
        fil_chooser.setTitle("Select Disk Image for Disk 1");
        fil_chooser.setInitialDirectory(DiskVariables.getInstance().getSafeImageFolder());
         
        FileChooser.ExtensionFilter scpFilter = new FileChooser.ExtensionFilter("SuperCard Pro Image (*.scp)", "*.scp");
        FileChooser.ExtensionFilter hfeFilter = new FileChooser.ExtensionFilter("HxC Floppy Image (*.hfe)", "*.hfe");
        FileChooser.ExtensionFilter rawFilter = new FileChooser.ExtensionFilter("Kryoflux Stream files (*.raw)", "*.raw");
        FileChooser.ExtensionFilter adfFilter = new FileChooser.ExtensionFilter("Amiga Or Archimedes Disk File (*.adf)", "*.adf");
        FileChooser.ExtensionFilter dskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.dsk)", "*.dsk");
        FileChooser.ExtensionFilter edskFilter = new FileChooser.ExtensionFilter("CPC Floppy Image (*.edsk)", "*.edsk");
        FileChooser.ExtensionFilter imgFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.img)", "*.img");
        FileChooser.ExtensionFilter imaFilter = new FileChooser.ExtensionFilter("IBM PC MFM Raw Sector (*.ima)", "*.ima");
        FileChooser.ExtensionFilter stFilter = new FileChooser.ExtensionFilter("Atari ST (*.st)", "*.st");
        FileChooser.ExtensionFilter msaFilter = new FileChooser.ExtensionFilter("Magic Shadow Archive (Atari ST) (*.msa)", "*.msa");
        FileChooser.ExtensionFilter d64Filter = new FileChooser.ExtensionFilter("C64 1541 GCR (*.d64)", "*.d64");
        FileChooser.ExtensionFilter d71Filter = new FileChooser.ExtensionFilter("C128 1571 GCR (*.d71)", "*.d71");
        FileChooser.ExtensionFilter d81Filter = new FileChooser.ExtensionFilter("C64/128 1581 MFM (*.d81)", "*.d81");
        FileChooser.ExtensionFilter adsFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Single Sided) (*.ads)", "*.ads");
        FileChooser.ExtensionFilter admFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Double Sided) (*.adm)", "*.adm");
        FileChooser.ExtensionFilter adlFilter = new FileChooser.ExtensionFilter("Acorn ADFS (Large) (*.adl)", "*.adl");
        FileChooser.ExtensionFilter ssdFilter = new FileChooser.ExtensionFilter("Acorn DFS (Single Sided) (*.ssd)", "*.ssd");
        FileChooser.ExtensionFilter dsdFilter = new FileChooser.ExtensionFilter(" Acorn DFS (Double Sided) (*.dsd)", "*.dsd");
        FileChooser.ExtensionFilter imdFilter = new FileChooser.ExtensionFilter("ImageDisk (IBM Sectors with metadata) (*.imd)", "*.imd");
        FileChooser.ExtensionFilter td0Filter = new FileChooser.ExtensionFilter("Teac Sydex TeleDisk (*.td0)", "*.td0");
        FileChooser.ExtensionFilter mgtFilter = new FileChooser.ExtensionFilter("Sinclair ZX Spectrum DISCiPLE / SAM Coupé (*.mgt)", "*.mgt");
        FileChooser.ExtensionFilter sf7Filter = new FileChooser.ExtensionFilter("Sega SF-7000 (*.sf7)", "*.sf7");
        FileChooser.ExtensionFilter hdmFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.hdm)", "*.hdm");
        FileChooser.ExtensionFilter xdfFilter = new FileChooser.ExtensionFilter("NEC PC-98 (*.xdf)", "*.xdf");
        FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files (*.*)", "*.*");
        fil_chooser.getExtensionFilters().addAll(scpFilter, hfeFilter, rawFilter,adfFilter, dskFilter ,edskFilter,imgFilter,imaFilter,stFilter,msaFilter,d64Filter,d71Filter,d81Filter,adsFilter,admFilter,adlFilter,ssdFilter,dsdFilter,imdFilter,td0Filter,mgtFilter,sf7Filter,hdmFilter,xdfFilter, allFilter);

       String detectedExt = ".adf"; 
    String baseFileName = "unnamed_disk";
    String currentSelection = DiskTypeCombo.getSelectionModel().getSelectedItem();
    if (currentSelection != null) {
      String targetType = currentSelection.toLowerCase();
      // Determine type from combo box
      switch (targetType) {
    
    
    case String s when s.contains("scp") -> {
    fil_chooser.setSelectedExtensionFilter(scpFilter);
    detectedExt = ".scp";
}
case String s when s.contains("hfe") -> {
    fil_chooser.setSelectedExtensionFilter(hfeFilter);
    detectedExt = ".hfe";
}
case String s when s.contains("raw") -> {
    fil_chooser.setSelectedExtensionFilter(rawFilter);
    detectedExt = ".raw";
}
case String s when s.contains("amiga") || s.contains("adf") -> {
    fil_chooser.setSelectedExtensionFilter(adfFilter);
    detectedExt = ".adf";
}
case String s when s.contains("edsk") -> {
    fil_chooser.setSelectedExtensionFilter(edskFilter);
    detectedExt = ".edsk";
}
case String s when s.contains("dsk") -> {
    fil_chooser.setSelectedExtensionFilter(dskFilter);
    detectedExt = ".dsk";
}
case String s when s.contains("img") -> {
    fil_chooser.setSelectedExtensionFilter(imgFilter);
    detectedExt = ".img";
}
case String s when s.contains("ima") -> {
    fil_chooser.setSelectedExtensionFilter(imaFilter);
    detectedExt = ".ima";
}
case String s when s.contains("msa") -> {
    fil_chooser.setSelectedExtensionFilter(msaFilter);
    detectedExt = ".msa";
}
case String s when s.contains("st") -> {
    fil_chooser.setSelectedExtensionFilter(stFilter);
    detectedExt = ".st";
}
case String s when s.contains("d64") -> {
    fil_chooser.setSelectedExtensionFilter(d64Filter);
    detectedExt = ".d64";
}
case String s when s.contains("d71") -> {
    fil_chooser.setSelectedExtensionFilter(d71Filter);
    detectedExt = ".d71";
}
case String s when s.contains("d81") -> {
    fil_chooser.setSelectedExtensionFilter(d81Filter);
    detectedExt = ".d81";
}
case String s when s.contains("ads") -> {
    fil_chooser.setSelectedExtensionFilter(adsFilter);
    detectedExt = ".ads";
}
case String s when s.contains("adm") -> {
    fil_chooser.setSelectedExtensionFilter(admFilter);
    detectedExt = ".adm";
}
case String s when s.contains("adl") -> {
    fil_chooser.setSelectedExtensionFilter(adlFilter);
    detectedExt = ".adl";
}
case String s when s.contains("ssd") -> {
    fil_chooser.setSelectedExtensionFilter(ssdFilter);
    detectedExt = ".ssd";
}
case String s when s.contains("dsd") -> {
    fil_chooser.setSelectedExtensionFilter(dsdFilter);
    detectedExt = ".dsd";
}
case String s when s.contains("imd") -> {
    fil_chooser.setSelectedExtensionFilter(imdFilter);
    detectedExt = ".imd";
}
case String s when s.contains("td0") -> {
    fil_chooser.setSelectedExtensionFilter(td0Filter);
    detectedExt = ".td0";
}
case String s when s.contains("mgt") -> {
    fil_chooser.setSelectedExtensionFilter(mgtFilter);
    detectedExt = ".mgt";
}
case String s when s.contains("sf7") -> {
    fil_chooser.setSelectedExtensionFilter(sf7Filter);
    detectedExt = ".sf7";
}
case String s when s.contains("hdm") -> {
    fil_chooser.setSelectedExtensionFilter(hdmFilter);
    detectedExt = ".hdm";
}
case String s when s.contains("xdf") -> {
    fil_chooser.setSelectedExtensionFilter(xdfFilter);
    detectedExt = ".xdf";
}
default -> {
    fil_chooser.setSelectedExtensionFilter(allFilter);
    detectedExt = ".adf";
}
}
    }
   
    fil_chooser.setInitialFileName(baseFileName + detectedExt);

        File file = fil_chooser.showOpenDialog(BtnBatchWrite.getScene().getWindow());
        
        
        if (file == null) {
            lblNotification.setText("Batch cancelled: No file selected.");
            enableButtons();
            return;
        }

        // 3. Start the recursive chain
        wasAborted = false;
        items.clear();
        disableButtons();
        BatchBaseFile=file;
        // Disk 1 starts now. The controls stay disabled until cleanupBatchUI runs at the end.
        GwBatchWrite(1, total,file);

    } catch (NumberFormatException e) {
        lblNotification.setText("Error: Invalid number of disks.");
        enableButtons();
    } catch (Exception e) {
        lblNotification.setText("Error starting batch: " + e.getMessage());
        enableButtons();
        e.printStackTrace();
    }
}
    
    /**
     * Matches "T<track>.<side>" anywhere in a line, with the letter T in either case. "T40.1"
     * gives groups 40 and 1.
     */
    private static final Pattern GW_TRACK_PATTERN = Pattern.compile("T(\\d+)\\.(\\d+)", Pattern.CASE_INSENSITIVE);

/**
 * Parses Greaseweazle output lines to update Track, Side, and Progress Bar.
 * @param line The raw string output from gw.exe or gw (Linux)
 */
private void updateProgressFromLine(String line) {
    if (line == null || line.trim().isEmpty()) return;

    // Trim the whitespace so "Verifying" check works
    String cleanLine = line.trim();

    // 1. Status Checks using the clean line
    if (cleanLine.toLowerCase().contains("verifying")) {
        // Verify and erase lines return before track parsing, so a line naming both a phase and a
        // track only updates the label.
        updateNotification("Verifying Data...", "-fx-text-fill: orange;");
        return;
    }
    if (cleanLine.toLowerCase().contains("erasing")) {
        updateNotification("Erasing Track...", "-fx-text-fill: blue;");
        return;
    }

    // 2. Track/Side Parsing using Regex
    Matcher matcher = GW_TRACK_PATTERN.matcher(cleanLine);
    if (matcher.find()) {
        try {
            int track = Integer.parseInt(matcher.group(1));
            int side = Integer.parseInt(matcher.group(2));

            // 3. Thread-safe UI Updates
            Runnable uiUpdate = () -> {
                // A zero totalSteps skips the update entirely instead of dividing by zero.
                if (totalSteps > 0) {
                    // Calculation: (currentTrack * sidesPerDisk + currentSide + 1)
                    double currentStep = track * sidesPerDisk + side + 1;
                    double progress = currentStep / totalSteps;
                    
                    if (pgProgress != null) pgProgress.setProgress(Math.min(progress, 1.0));
                    if (LblTrackNo != null) LblTrackNo.setText("Track: " + track);
                    if (LblSide != null) LblSide.setText("Side: " + side);
                }
            };

            // Callers include reader threads as well as runLater blocks already on the FX thread.
            // The update runs directly only when already on the FX thread.
            if (Platform.isFxApplicationThread()) {
                uiUpdate.run();
            } else {
                Platform.runLater(uiUpdate);
            }

        } catch (NumberFormatException e) {
            System.err.println("Error parsing track/side from line [" + cleanLine + "]: " + e.getMessage());
        }
    }
}

/**
 * Sets the label's text and inline style from any thread, posting to the FX thread when needed.
 */
private void updateNotification(String text, String style) {
    Runnable action = () -> {
        if (lblNotification != null) {
            lblNotification.setText(text);
            lblNotification.setStyle(style);
        }
    };
    
    if (Platform.isFxApplicationThread()) action.run();
    else Platform.runLater(action);
}

/**
 * Sends "reset" to the selected device. buildGwCommand in "reset" mode gives only the executable,
 * "reset" and --device, and never returns null because the retries check is skipped. Controls are
 * disabled during the run and restored on exit and on any failure, including a start failure in
 * the outer catch.
 */
@FXML
private void GwReset() {
    try {
        // 1. Basic Validation
        if (ComPortCombo.getSelectionModel().isEmpty()) {
            lblNotification.setText("Error: Select COM Port first!");
            return;
        }

        // 2. Build the Reset Command
        List<String> command = buildGwCommand("", "reset");
        TxtFieldIncantation.setText(command.toString());

        // 3. UI Prep
        lblNotification.setText("Resetting Greaseweazle...");
        items.clear();
        SetMainButtons(true);
        BtnReset.setDisable(true);
        
        // 4. Execute
        ProcessBuilder pb = new ProcessBuilder(command);
        String dirPath = DiskVariables.getInstance().gwDirectory;
        // Validate the working directory exists before applying it
        if (dirPath != null && !dirPath.isEmpty()) {
            File workingDir = new File(dirPath);
            if (workingDir.exists() && workingDir.isDirectory()) {
                pb.directory(workingDir);
            }
        }
        pb.redirectErrorStream(true); // Ensure we see all output

        currentProcess = pb.start();
        
        new Thread(() -> {
            try (Scanner in = new Scanner(currentProcess.getInputStream())) {
                while (in.hasNextLine()) {
                    String line = in.nextLine();
                    Platform.runLater(() -> {
                        items.add(line);
                        lvOutputListView.scrollTo(items.size() - 1);
                    });
                }
                
                int exitCode = currentProcess.waitFor();
                Platform.runLater(() -> {
                    SetMainButtons(false);
                    BtnReset.setDisable(false);
                    if (exitCode == 0) {
                        lblNotification.setText("Reset Successful!");
                        lblNotification.setStyle("-fx-text-fill: green;");
                        pgProgress.setProgress(0.0);
                    } else {
                        lblNotification.setText("Reset Failed (Code: " + exitCode + ")");
                        lblNotification.setStyle("-fx-text-fill: red;");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    lblNotification.setText("Thread Error: " + e.getMessage());
                    lblNotification.setStyle("-fx-text-fill: red;");
                    SetMainButtons(false);
                    BtnReset.setDisable(false);
                });
            }
        }).start();
        
    } catch (IOException e) {
        lblNotification.setText("Error starting process: " + e.getMessage());
        lblNotification.setStyle("-fx-text-fill: red;");
        e.printStackTrace();
        SetMainButtons(false);
        BtnReset.setDisable(false);
    }
}
  
/**
 * Batch read of one disk; the next disk is started from the follow-up popup.
 * Automatically appends _Disk01.adf, _Disk02.adf, etc., to the selected base file.
 */
@FXML
private void GwBatchRead(int currentDisk, int totalDisks, File BaseFile) throws IOException {
    
    // 1. Check for abort or completion
    if (batchCancelled) {
        // Checked before anything starts, so a Stop made between disks ends the chain here.
        cleanupBatchUI("Batch Aborted.");
        return;
    }
    if (currentDisk > totalDisks) {
        cleanupBatchUI("Batch Complete!");
        return;
    }
    // A null BaseFile is taken from BatchBaseFile, which is what showReadNextDiskPopup passes. The
    // result is stored back so the next disk uses the same base.
    if (BaseFile == null) { BaseFile = BatchBaseFile; }
     if (BaseFile == null) {
            Platform.runLater(() -> lblNotification.setText("Error: No file name set."));
            return;
        }
    BatchBaseFile = BaseFile; 

   
    File parentDir = BaseFile.getParentFile();
    String fullName = BaseFile.getName();
    // The last '.' separates the extension, and files go in the base file's folder.
    // "Space_Battle.adf" for disk 2 gives "Space_Battle_Disk02.adf", and "backup" with no dot
    // gives "backup_Disk01.adf" for disk 1. %02d only pads to two digits, so disk 10 gives
    // "_Disk10".
    int dot = fullName.lastIndexOf('.');
    String ext = (dot == -1) ? ".adf" : fullName.substring(dot);
    String nameOnly = (dot == -1) ? fullName : fullName.substring(0, dot);
    
    // Increment Disk 01 -> Disk 02
    String newName = nameOnly + "_Disk" + String.format("%02d", currentDisk) + ext;
    File currentFile = new File(parentDir, newName);

    // 3. UI Update for the current swap
    Platform.runLater(() -> {
        lblNotification.setText("Batch Read: Disk " + currentDisk + " of " + totalDisks);
        TxtFieldFilename.setText(currentFile.getAbsolutePath());
        lvOutputListView.getItems().add(">>> Starting Disk " + currentDisk);
    });

    // 4. Build and Execute GW Process
   CalledFromWrite=false;
// Read mode, so an HFE base gets the bitrate suffix on the derived path.
List<String> command = buildGwCommand(currentFile.getAbsolutePath(), "read");
    // As in GwBatchWrite, the label's error is shown again after the status posted above.
    if (command == null) {
        cleanupBatchUI(lblNotification.getText());
        return;
    }
    ProcessBuilder pb = new ProcessBuilder(command);
    
    String dirPath = DiskVariables.getInstance().gwDirectory;
    if (dirPath != null && !dirPath.isEmpty()) {
        File workingDir = new File(dirPath);
        if (workingDir.exists() && workingDir.isDirectory()) {
            pb.directory(workingDir);
        }
    }
    
    pb.redirectErrorStream(true);
    // Started on the calling thread, which is the FX thread for both onBtnBatchRead and the popup.
    currentProcess = pb.start();
    new Thread(() -> {
        try (Scanner in = new Scanner(currentProcess.getInputStream())) {
            while (in.hasNextLine()) {
                String line = in.nextLine();
                Platform.runLater(() -> {
                    items.add(line);
                    // Unlike GwRead, the "T" test here is made on the untrimmed line.
                    if (line.startsWith("T")) updateProgressFromLine(line);
                    lvOutputListView.scrollTo(items.size() - 1);
                });
            }

            int exitCode = currentProcess.waitFor();
            Platform.runLater(() -> {
                if (exitCode == 0) {
                    // Save path for Exit persistence
                    DiskVariables.getInstance().setLastFullFilePath(currentFile);
                    DiskVariables.getInstance().saveSettings();
                    
                    // With more disks left and no Stop, asks for the next disk. Otherwise the
                    // batch finishes.
                    if (currentDisk < totalDisks && !batchCancelled) {
                        // Call the popup without file linking
                        showReadNextDiskPopup(currentDisk + 1, totalDisks, null, null);
                    } else {
                        cleanupBatchUI("Batch Finished!");
                    }
                } else {
                    cleanupBatchUI("Stopped at Disk " + currentDisk + " (Code: " + exitCode + ")");
                }
            });
        } catch (Exception ex) {
            Platform.runLater(() -> cleanupBatchUI("Thread Error: " + ex.getMessage()));
        }
    }).start();
}
    
    /**
     * Disables or enables the main controls together, BtnReset included. Single reads, writes and
     * resets wrap their processes with it.
     */
    private void SetMainButtons(boolean disabled)
    {
        ChkDouble.setDisable(disabled);
        ChkRevs.setDisable(disabled);
        ChkDrive.setDisable(disabled);
        ChkBitrate.setDisable(disabled);
        ChkRetries.setDisable(disabled);
        ChkHeads.setDisable(disabled);
        CboHeads.setDisable(disabled);
        ReadGW.setDisable(disabled);
        BtnWrite.setDisable(disabled);
        BtnBatchRead.setDisable(disabled);
        BtnBatchWrite.setDisable(disabled);
        BtnHXCButton.setDisable(disabled);
        BtnRunIncantation.setDisable(disabled);   
        btnRescan.setDisable(disabled);
        BtnReset.setDisable(disabled);
         
    }
    
      /**
       * Builds the batch converter window in code, with source files, an output folder, a format
       * and a target extension. Start checks that files and a folder were chosen, closes the
       * window and hands off to runBatchConvertLoop. The window is application-modal, and both
       * selections are cleared each time it opens.
       */
      @FXML
    public void openBatchConvertMenu() {
        batchSourceFiles = null;
        batchDestFolder = null;
        Stage batchStage = new Stage();
        batchStage.setTitle("JavaDiskboxer - Batch Converter");
        
        // 1. Source Selector
        Label lblSource = new Label("Source: (No files selected)");
        Button btnFindSource = new Button("Select Files to Convert...");
        btnFindSource.setMaxWidth(Double.MAX_VALUE);
        btnFindSource.setOnAction(e -> {
            FileChooser sourceChooser = new FileChooser();
            sourceChooser.setTitle("Select Multiple Images");
            sourceChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Disk Images", "*.scp", "*.hfe", "*.raw", "*.adf", "*.dsk", "*.edsk", "*.img", "*.ima", "*.st", "*.msa", "*.d64", "*.d71", "*.d81", "*.ads", "*.adm", "*.adl", "*.ssd", "*.dsd", "*.imd", "*.td0", "*.mgt", "*.sf7", "*.hdm", "*.xdf")
            );
            // A null or empty result keeps the earlier selection.
            List<File> files = sourceChooser.showOpenMultipleDialog(batchStage);
            if (files != null && !files.isEmpty()) {
                batchSourceFiles = files;
                lblSource.setText("Selected: " + files.size() + " files");
                lblSource.setStyle("");
            }
        });

        // 2. Destination Selector
        Label lblDestination = new Label("Destination Folder: (Not set)");
        Button btnFindDestination = new Button("Select Output Folder...");
        btnFindDestination.setMaxWidth(Double.MAX_VALUE);
        btnFindDestination.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select Output Directory");
            File dir = dirChooser.showDialog(batchStage);
            if (dir != null) {
                batchDestFolder = dir;
                lblDestination.setText("Folder: " + dir.getAbsolutePath());
                lblDestination.setStyle(""); 
            }
        });

        // 3. Format Selection
        ComboBox<String> comboFormat = new ComboBox<>();
        // Reuses the main form's format list, "Unspecified" included. The fixed list is used only
        // when that combo is missing or empty.
        if (DiskFormatCombo != null && DiskFormatCombo.getItems() != null && !DiskFormatCombo.getItems().isEmpty()) {
            comboFormat.getItems().addAll(DiskFormatCombo.getItems());
        } else {
            comboFormat.getItems().addAll("Unspecified", "amiga.amigados", "ibm.1440", "ibm.720");
        }
        comboFormat.setValue("amiga.amigados");
        comboFormat.setMaxWidth(Double.MAX_VALUE);

        // 4. Disk Type Target
        ComboBox<String> comboType = new ComboBox<>();
        // Values include the leading dot because they are appended directly to the base name.
        comboType.getItems().addAll(".scp", ".hfe", ".raw", ".adf", ".dsk", ".edsk", ".img", ".ima", ".st", ".msa", ".d64", ".d71", ".d81", ".ads", ".adm", ".adl", ".ssd", ".dsd", ".imd", ".td0", ".mgt", ".sf7", ".hdm", ".xdf");
        comboType.setValue(".adf");
        comboType.setMaxWidth(Double.MAX_VALUE);

        // 5. Trigger Button (starts the batch conversion)
        Button btnRun = new Button("Start Batch Process");
        btnRun.setStyle("-fx-base: #2ecc71; -fx-font-weight: bold;");
        btnRun.setMaxWidth(Double.MAX_VALUE);
        btnRun.setOnAction(e -> {
            if (batchSourceFiles == null || batchSourceFiles.isEmpty() || batchDestFolder == null) {
                lblSource.setText("ERROR: Select both files AND output folder!");
                lblSource.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
                return;
            }
            batchStage.close();
            // The values read now are passed on, so changes made in a reopened window don't reach
            // this batch.
            runBatchConvertLoop(comboFormat.getValue(), comboType.getValue());
        });

        // Layout Assembly
        VBox layout = new VBox(12);
        layout.setPadding(new Insets(20));
        layout.setAlignment(Pos.CENTER);

        layout.getChildren().addAll(
            new Label("BATCH CONVERTER"), new Separator(),
            lblSource, btnFindSource, new Separator(),
            lblDestination, btnFindDestination, new Separator(),
            new Label("Target Disk Format:"), comboFormat, new Separator(),
            new Label("Target Disk Type:"), comboType, new Separator(),
            btnRun
        );

        // Wrap in ScrollPane
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(scrollPane);
        batchStage.setScene(scene);
        batchStage.setMinWidth(450);
        batchStage.setMinHeight(580);
        batchStage.initModality(Modality.APPLICATION_MODAL);
        batchStage.sizeToScene();
        batchStage.show();
    }

   
  /**
   * Converts the chosen files one after another on a single worker thread, since
   * executeSyncConvert blocks until each gw process exits. Each output keeps the source's base
   * name with the chosen extension in the destination folder, so "game.scp" with ".adf" becomes
   * "game.adf".
   */
  private void runBatchConvertLoop(String targetFormat, String targetExt) {
        // Taken now, because reopening the converter clears the fields while this batch runs.
        List<File> sourceFiles = batchSourceFiles;
        File destFolder = batchDestFolder;
        new Thread(() -> {
            int total = sourceFiles.size();
            
            // Grab the target disk definitions file location
            File diskDefsLocation = null;
            
            // Initialize the UI Progress Bar at 0%
            Platform.runLater(() -> {
                if (pgProgress != null) pgProgress.setProgress(0.0);
            });
            
            try {
                // Uses the configured diskdefs file when it exists, otherwise its folder.
                // executeSyncConvert looks for diskdefs.cfg inside a folder.
                String dirPath = DiskVariables.getInstance().getPhysicalConfigPath();
                if (dirPath != null && !dirPath.isEmpty()) {
                    File configFile = new File(dirPath);
                    // Use the config file if it exists, otherwise its parent folder
                    diskDefsLocation = configFile.exists() ? configFile : configFile.getParentFile();
                }
            } catch (Exception e) {
                System.err.println("Failed to bind diskdefs location: " + e.getMessage());
            }
            
            for (int i = 0; i < total; i++) {
                File source = sourceFiles.get(i);
                int currentNum = i + 1;
                
                // Track previous completion state for linear slide action
                double progressBefore = (double) i / total;
                
                // 1. Build Destination File Path
                String fileName = source.getName();
                // Only the last extension is removed, so "game.v2.scp" becomes "game.v2".
                String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                File destination = new File(destFolder, baseName + targetExt);

                // 2. Visual Updates Before Slice Execution
                Platform.runLater(() -> {
                    if (lblStatus != null) lblStatus.setText("Converting " + currentNum + "/" + total);
                    if (lblNotification != null) lblNotification.setText("Input: " + source.getName());
                    if (pgProgress != null) pgProgress.setProgress(progressBefore);
                });
                
                // Passes both disk format and target diskdefs file location
                executeSyncConvert(source, destination, targetFormat, diskDefsLocation);

                // 3. Update progress bar explicitly after tool process slice completes
                double progressAfter = (double) currentNum / total;
                // With 4 files, the second file starts at 1/4 = 0.25 and ends at 2/4 = 0.5. "T"
                // lines from the tool may also move the bar while a file converts.
                Platform.runLater(() -> {
                    if (pgProgress != null) pgProgress.setProgress(progressAfter);
                });
            }

            // Reset visuals after loop completion
            Platform.runLater(() -> {
                if (lblStatus != null) lblStatus.setText("Batch Finished!");
                if (lblNotification != null) lblNotification.setText("Successfully converted " + total + " images.");
                if (pgProgress != null) pgProgress.setProgress(1.0); // Ensure it hits 100%
            });
        }).start();
    }
    
   
    /**
     * Converts a single image with "gw convert" on a background thread,
     * streaming the tool output into a fresh output list.
     */
    private void GwConvert(File source, File destination) {
        // Converts one image asynchronously into a new output list. On Windows gw.exe runs through
        // cmd.exe from gwDirectory, with both paths wrapped in quotes for the shell. Elsewhere
        // "gw" from the PATH receives the paths as plain arguments. Status and result go to
        // lblStatus and lblNotification.
        ObservableList<String> items = FXCollections.observableArrayList();
        lvOutputListView.setItems(items);
        lblStatus.setText("Converting...");
        lblStatus.setStyle("-fx-text-fill: #f39c12;");

        new Thread(() -> {
            try {
                String inputPath = source.getAbsolutePath();
                String outputPath = destination.getAbsolutePath();
                String gwDir = DiskVariables.getInstance().gwDirectory;
                ProcessBuilder pb;

                if (OSDetector.IS_WINDOWS) {
                    pb = new ProcessBuilder("cmd.exe", "/C", "gw.exe", "convert", "\"" + inputPath + "\"", "\"" + outputPath + "\"");
                    pb.directory(new File(gwDir));
                } else {
                    pb = new ProcessBuilder("gw", "convert", inputPath, outputPath);
                }
                pb.redirectErrorStream(true);
                Process p = pb.start();

                try (Scanner in = new Scanner(p.getInputStream())) {
                    while (in.hasNextLine()) {
                        String line = in.nextLine();
                        Platform.runLater(() -> {
                            items.add(line);
                            lvOutputListView.scrollTo(items.size() - 1);
                            // Lines mentioning "Track" are echoed in the status label as progress.
                            if (line.contains("Track")) {
                                lblNotification.setText("Processing: " + line.trim());
                            }
                        });
                    }
                }

                int exitCode = p.waitFor();
                Platform.runLater(() -> {
                    if (exitCode == 0) {
                        lblStatus.setText("Conversion Successful!");
                        lblStatus.setStyle("-fx-text-fill: #2ecc71; -fx-font-weight: bold;");
                        lblNotification.setText("Saved: " + destination.getName());
                    } else {
                        lblStatus.setText("Conversion Failed");
                        lblStatus.setStyle("-fx-text-fill: #e74c3c;");
                        lblNotification.setText("Exit code: " + exitCode);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    lblStatus.setText("Execution Error");
                    lblNotification.setText(e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Executes a single blocking "gw convert" step and reports the expected
     * track count for the chosen format in the notification label.
     */
  private void executeSyncConvert(File source, File destination, String diskFormat, File diskDefs) {
    // The track count only feeds the status text shown below.
    int totalTracks = resolveTotalTracks(diskFormat); 

    try {
        DiskVariables vars = DiskVariables.getInstance();
        String gwDir = vars.gwDirectory;
        List<String> command = new ArrayList<>();
        
        // 1. OS Resolution Pipeline
        if (OSDetector.IS_WINDOWS) {
            // Windows starts gw.exe itself, not through cmd.exe, so the file names stay plain
            // arguments.
            command.add(vars.getWindowsGwExecutable());
        } else {
            command.add("gw");
        }
        
        command.add("convert");

        // 2. Link the diskdefs configuration if one is available
        if (diskDefs != null && diskDefs.exists()) {
            // A folder gets "diskdefs.cfg" appended. The option is added only when the resulting
            // file exists.
            File configFile = diskDefs.isDirectory() ? new File(diskDefs, "diskdefs.cfg") : diskDefs;
            if (configFile.exists()) {
                command.add("--diskdefs=" + configFile.getAbsolutePath());
            }
        }

        // 3. Target Format Argument
        if (diskFormat != null && !diskFormat.trim().isEmpty() && !"Unspecified".equalsIgnoreCase(diskFormat)) {
            // The trimmed name is passed as --format. An empty name or "Unspecified" adds nothing.
            command.add("--format=" + diskFormat.trim());
        }

        command.add(source.getAbsolutePath());
        command.add(destination.getAbsolutePath());

        // PYTHONUNBUFFERED=1 makes a Python program write its output without buffering, so lines
        // reach the reader below as soon as they are printed.
        ProcessBuilder pb = new ProcessBuilder(command);
        
        // 4. Force unbuffered streaming by injecting environment parameters for Python tooling
        pb.environment().put("PYTHONUNBUFFERED", "1");
        
        // Ensure tool executes within target directory, letting OS shell access relative paths
        if (gwDir != null && !gwDir.trim().isEmpty()) {
            File workDir = new File(gwDir);
            if (workDir.exists()) {
                pb.directory(workDir);
            }
        }
        
        // 5. Combine standard and error streams to interpret warnings and log lines
        pb.redirectErrorStream(true);

        // This local shadows the field, so checkAndKillGw and handleAbort, which act on the field,
        // do not reach conversion processes.
        Process currentProcess = pb.start();

        Platform.runLater(() -> {
            if (lblNotification != null) {
                lblNotification.setText("Converting " + source.getName() + " (Tracks: " + totalTracks + ")");
                lblNotification.setStyle("-fx-text-fill: black;");
            }
        });

        // Reading to end of stream before waitFor keeps the output pipe drained, so the process
        // cannot block on a full buffer.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(currentProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String logLine = line;
                
                Platform.runLater(() -> {
                    if (items != null) items.add(logLine);
                    
                    if (logLine.contains("No Index") && lblNotification != null) {
                        lblNotification.setText("Warning: No Index Signal detected!");
                        lblNotification.setStyle("-fx-text-fill: orange;");
                    }
                    
                    if (logLine.trim().startsWith("T")) {
                        updateProgressFromLine(logLine);
                    }
                    
                    if (lvOutputListView != null && items != null) {
                        lvOutputListView.scrollTo(items.size() - 1);
                    }
                });
            }
        }

        int exitCode = currentProcess.waitFor();
        // Only a failure posts a message here. A success leaves the label to the loop's next
        // update.
        if (exitCode != 0) {
            Platform.runLater(() -> {
                if (lblNotification != null) {
                    lblNotification.setText("Failed: " + source.getName() + " (Exit Code: " + exitCode + ")");
                    lblNotification.setStyle("-fx-text-fill: red;");
                }
            });
        }

    } catch (Exception e) {
        e.printStackTrace();
        Platform.runLater(() -> {
            if (lblNotification != null) {
                lblNotification.setText("Process Error: " + e.getMessage());
                lblNotification.setStyle("-fx-text-fill: red;");
            }
        });
    }
}

/**
 * Maps disk definition formats to their expected number of physical tracks.
 */
private int resolveTotalTracks(String diskFormat) {
    // Standard 3.5" PC/Amiga/Atari layouts (80 tracks)
    int total = 80;

    // A null, empty or "Unspecified" name keeps the 80-track default.
    if (diskFormat == null || diskFormat.trim().isEmpty() || "Unspecified".equalsIgnoreCase(diskFormat)) {
        return total;
    }

    String formatLower = diskFormat.trim().toLowerCase();

    // --- 1. 40-TRACK DISK STYLES ---
    if (formatLower.contains("ibm.360") || 
        formatLower.contains("cbm") || 
        formatLower.contains("commodore") ||
        formatLower.contains("apple2") ||
        formatLower.contains("atari.sd") ||
        formatLower.contains("atari.medium")) {
        // The 40-track tests run first, so a name that matches one of them and also contains "raw"
        // gives 40. A name containing "commodore" gives 40, and "amiga.amigados" stays at 80.
        total = 40;
    } 
    
    // --- 2. 77-TRACK (8-INCH DISKS) ---
    else if (formatLower.contains("ibm.8inch") || 
             formatLower.contains("dec.8inch")) {
        total = 77;
    }
    
    // --- 3. EXTENDED / RAW FORMATS ---
    else if (formatLower.contains("extended") || 
             formatLower.contains("raw")) {
        // Any other name containing "extended" or "raw" gives 84.
        total = 84; 
    }

    return total;
}
}
