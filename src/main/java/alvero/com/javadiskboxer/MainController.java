/*
 * Runs the main window of a JavaFX front end for the gw command-line tool. It finds serial ports,
 * runs gw subcommands as child processes, and opens dialogs for settings, for single and batch
 * conversion, and for disk operations. Each gw run starts a ProcessBuilder on a worker thread,
 * reads the merged output line by line, and hands every line to the FX thread through
 * Platform.runLater before reporting the exit code the same way. Shared state lives in a
 * per-package Preferences node and in the DiskVariables singleton, which also receives the port
 * picked in the device combo. initialize runs first: it wires the combo listener, may open
 * settings on first launch, rescans ports, restores saved paths and then starts the info query.
 */
package alvero.com.javadiskboxer;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MainController implements Initializable {

    @FXML
    Button btnRescan;
    /**
     * These buttons are disabled and re-enabled together with the other main controls by
     * SetMainButtons while a gw info query runs.
     */
    @FXML
    private Button BtnTestButton,BtnBatchConverter,BtnConvert;
    
    /**
     * Shows only the name of the last full file path restored in initialize, and is null-checked
     * there in case the FXML has no such label.
     */
    @FXML
    private Label LblLastFile;
    
    /**
     * One Preferences node for this package, shared by every dialog here. Its keys hold the
     * bitrate, the per-OS emulator path, the first-launch flag and the last file path.
     */
    private Preferences prefs = Preferences.userNodeForPackage(MainController.class);
    
    //accessories
    @FXML
    private ListView<String> lvNotificationsListView,lvOutputListView;
    
    /**
     * Holds system port names as plain strings. The selection listener set in initialize copies
     * each non-empty pick into DiskVariables.lastPort, so a selection made from code also changes
     * the saved port.
     */
    @FXML
    private ComboBox<String> cboDeviceCombo;
    /**
     * Short status line, written both from handlers and, through Platform.runLater, from worker
     * threads.
     */
    @FXML
    private Label lblStatus;
    @FXML
    private Label lblNotification;
    
   
    /**
     * Names of the ports whose description matched in the latest btnRescan. Rescan and btnRescan
     * both clear it, and only btnRescan refills it.
     */
    private List<String> cleanGWPortNames = new ArrayList<>();
   
    /**
     * Filled from gw info output lines that contain Model:. GwInfo also sets it to Checking, Not
     * Found or Error.
     */
    @FXML
    private Label lblModel;
    @FXML
    private Label lblFirmware;
    //end accessories

    @FXML
    private Button BtnSettings;
    
    
    
    //javafx convert fields
    private File selectedSource;
    private File selectedDestination;
    
    //javafx batch fields
    private List<File> batchSourceFiles;
    /**
     * Set by the batch dialog's pickers together with batchSourceFiles. runBatchConvertLoop copies
     * both into locals before its thread starts.
     */
    private File batchDestFolder;
    /**
     * Records whether the spare button was pressed before. It turns true only after the first
     * warning closes and is never reset.
     */
    private boolean press;

    /**
     * Shows a warning on each press of the spare button. The first press shows one text and every
     * later press shows the second, because press is set only after showAndWait returns.
     */
    @FXML
    private void dontpress(){
         Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Spare BUtton");
        alert.setHeaderText("copyright @sam example 2026");
        alert.setContentText("dont press this button again!");
        
        if(press){
            alert.setContentText("I told You dont press this button again!");
            
        
        }
        
        alert.showAndWait();
        press=true;
    
    
    
    
    }
   
    
    /**
     * Builds and shows the modal settings window and blocks until it closes, which lets initialize
     * wait on it during the first launch. Browse and Reset write their preferences at once, but
     * the typed bitrate and vars.saveSettings are applied only by Save and Close.
     */
    @FXML
   
    public void openSettingsMenu() {
   
        DiskVariables vars = DiskVariables.getInstance();
        
        // Create a brand-new Stage
        Stage settingsStage = new Stage();
        settingsStage.setTitle("JavaDiskboxer - Settings & Paths");

        // HxC emulator path section
        Label lblHxcHeading = new Label("HxC Emulator Configuration");
        lblHxcHeading.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        
        // Windows and other systems use separate keys. initialize reads these same two keys, so
        // the names must stay in step with it.
        String hxcPrefKey = OSDetector.IS_WINDOWS ? "hxc_exe_path_win" : "hxc_exe_path_linux";
        String defaultHxcPath;

        // Picks the default used when nothing is saved. On non-Windows systems the first candidate
        // path that exists wins, then the second, and if neither exists the first is still shown.
        if (OSDetector.IS_WINDOWS) {
            defaultHxcPath = "C:\\HxC\\HxCFloppyEmulator.exe";
        } else {
            // Check flatpak and source build paths automatically
            File flatpakPath = new File("/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator");
            File sourceBuildPath = new File("/home/sampleuser/HxCFloppyEmulator/HxCFloppyEmulator_software/build/hxcfloppyemulator");
            
            if (flatpakPath.exists()) {
                defaultHxcPath = flatpakPath.getAbsolutePath();
            } else if (sourceBuildPath.exists()) {
                defaultHxcPath = sourceBuildPath.getAbsolutePath();
            } else {
                // Flatpak path is the fallback label default
                defaultHxcPath = "/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator";
            }
        }

        // Pull the path saved for this platform
        String currentHxcPath = prefs.get(hxcPrefKey, defaultHxcPath);
        // Shows the saved path, or the default chosen above when the key is absent.
        Label lblHxc = new Label("HxC Path: " + currentHxcPath);
        
        Button btnFindHxc = new Button(OSDetector.IS_WINDOWS ? 
            "Locate HxCFloppyEmulator.exe..." : "Locate HxC Executable...");
            
        // A pick goes to DiskVariables, the preference key and the label together, so the re-read
        // in Save sees it.
        btnFindHxc.setOnAction(e -> {
            javafx.stage.FileChooser exeChooser = new javafx.stage.FileChooser();
            exeChooser.setTitle(OSDetector.IS_WINDOWS ? "Locate HxCFloppyEmulator.exe" : "Locate HxC Executable");
            
            if (OSDetector.IS_WINDOWS) {
                exeChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Executable Files", "*.exe"));
            } else {
                // Unix standard binaries often lack standard extensions like .exe or .sh, 
                // so allow all files to prevent hiding them from view
                exeChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("All Files", "*"));
                if (new File(System.getProperty("user.home")).exists()) {
                    exeChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                }
            }
            
            // showOpenDialog blocks and returns null on cancel, which leaves every setting
            // untouched.
            File selectedExe = exeChooser.showOpenDialog(settingsStage);
            if (selectedExe != null) {
                vars.setHxcExecutablePath(selectedExe);
                prefs.put(hxcPrefKey, selectedExe.getAbsolutePath());
                lblHxc.setText("HxC Path: " + selectedExe.getAbsolutePath());
            }
        });

       
        // --- Bit Rate Section ---
        Label lblBitrate = new Label("Write Bitrate (kbps):");
        // Reads gw_bitrate with the current vars.Bitrate as fallback and writes it back at once.
        // Opening the window alone therefore syncs vars.Bitrate with preferences, even if the
        // window is closed without saving.
        String savedBitrate = prefs.get("gw_bitrate", vars.Bitrate);
        TextField txtBitrate = new TextField(savedBitrate);
        vars.Bitrate = savedBitrate;

        // --- Executable Path Section ---
        String gwDisplay = OSDetector.IS_WINDOWS ? vars.gwDirectory : "gw (System PATH Global Command)";
        Label lblExe = new Label("GW Tool Directory: " + gwDisplay);
        Button btnFindExe = new Button(OSDetector.IS_WINDOWS ? 
            "Browse for Greaseweazle Folder..." : "GW Managed by System PATH");
            
        if (!OSDetector.IS_WINDOWS) {
            btnFindExe.setDisable(true);
        }
        
        btnFindExe.setOnAction(e -> {
            // Checked again inside the handler, so gwDirectory is only ever changed from here on
            // Windows.
            if (OSDetector.IS_WINDOWS) {
                DirectoryChooser dirChooser = new DirectoryChooser();
                dirChooser.setTitle("Select Greaseweazle Directory");
                File selectedDir = dirChooser.showDialog(settingsStage);
                if (selectedDir != null) {
                    vars.gwDirectory = selectedDir.getAbsolutePath();
                    lblExe.setText("GW Tool Directory: " + vars.gwDirectory);
                }
            }
        });

        

        // --- Export Folder Section ---
        Label lblFolder = new Label("Default Exports: " + vars.imageFolder);
        Button btnFindFolder = new Button("Change Export Folder...");
        // chooseImageFolder gets this stage as its owner. The label is reread from
        // vars.imageFolder afterwards, whatever the chooser did.
        btnFindFolder.setOnAction(e -> {
            vars.chooseImageFolder(settingsStage);
            lblFolder.setText("Default Exports: " + vars.imageFolder);
        });

        // --- Reset Button ---
        Button btnReset = new Button("Reset to Defaults");
        btnReset.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
        // After a YES, the bitrate and emulator path are written to preferences at once.
        // gwDirectory and imageFolder change only in DiskVariables and reach saveSettings only if
        // Save and Close follows.
        btnReset.setOnAction(e -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION, "Reset all settings to system defaults?", 
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
                
            alert.showAndWait().ifPresent(response -> {
                if (response == javafx.scene.control.ButtonType.YES) {
                    // 250 is the reset bitrate. The text field is updated too, because Save reads
                    // the field and would otherwise store the old typed value again.
                    vars.Bitrate = "250";
                    prefs.put("gw_bitrate", "250");
                    txtBitrate.setText(vars.Bitrate);
                    
                    if (OSDetector.IS_WINDOWS) {
                        vars.gwDirectory = "C:\\greaseweazle";
                        vars.imageFolder = System.getProperty("user.home") + "\\Downloads";
                        prefs.put("hxc_exe_path_win", "C:\\HxC\\HxCFloppyEmulator.exe");
                        lblHxc.setText("HxC Path: C:\\HxC\\HxCFloppyEmulator.exe");
                        lblExe.setText("GW Tool Directory: " + vars.gwDirectory);
                    } else {
                        // The bare command name gw matches the label, which says gw comes from the
                        // PATH.
                        vars.gwDirectory = "gw";
                        vars.imageFolder = System.getProperty("user.home") + "/Downloads";
                        
                        // Pick the first existing HxC location, falling back to the flatpak path
                        String resetLinuxPath;
                        File flatpakPath = new File("/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator");
                        File sourceBuildPath = new File("/home/sampleuser/HxCFloppyEmulator/HxCFloppyEmulator_software/build/hxcfloppyemulator");
                        
                        if (flatpakPath.exists()) {
                            resetLinuxPath = flatpakPath.getAbsolutePath();
                        } else if (sourceBuildPath.exists()) {
                            resetLinuxPath = sourceBuildPath.getAbsolutePath();
                        } else {
                            resetLinuxPath = "/var/lib/flatpak/exports/bin/fr.free.hxc2001.HxCFloppyEmulator";
                        }
                        
                        // Written under the same key that hxcPrefKey names on non-Windows systems,
                        // so Save re-reads this path.
                        prefs.put("hxc_exe_path_linux", resetLinuxPath);
                        lblHxc.setText("HxC Path: " + resetLinuxPath);
                        lblExe.setText("GW Tool Directory: gw (System PATH Global Command)");
                    }
                    
                    lblFolder.setText("Default Exports: " + vars.imageFolder);
                }
            });
        });

        Button btnSave = new Button("Save and Close");
        btnSave.setDefaultButton(true); 
        btnSave.setPrefWidth(200);
        btnSave.setStyle("-fx-background-color: #2ecc71; -fx-text-fill: white;");
        
        // Save trims the bitrate text and stores it as given; no numeric check happens here.
        btnSave.setOnAction(e -> {
            String newBitrate = txtBitrate.getText().trim();
            vars.Bitrate = newBitrate;
            prefs.put("gw_bitrate", newBitrate);
            
            // Re-read the HxC path saved for this platform
            String savedPath = prefs.get(hxcPrefKey, defaultHxcPath);
            // Takes the emulator path from preferences rather than the label, so it includes a
            // Browse or Reset pick. A stored Not Set text is skipped, which leaves the path
            // DiskVariables already holds.
            if (!"Not Set".equals(savedPath)) {
                vars.setHxcExecutablePath(new File(savedPath));
            }
            
            // saveSettings is called only here, so closing the window any other way leaves Reset's
            // gwDirectory and imageFolder changes in memory only.
            vars.saveSettings();
            settingsStage.close();
        });

        // Assemble the Layout Container
        VBox layout = new VBox(15);
        layout.setPadding(new Insets(25));
        layout.setFillWidth(true);
        
        // Children stack top to bottom in this order, with the Save and Reset buttons last.
        layout.getChildren().addAll(
            lblBitrate, txtBitrate, 
            new Separator(), 
            lblHxcHeading, lblHxc, btnFindHxc, 
            new Separator(), 
            new Label("Greaseweazle Paths"), lblExe, btnFindExe,
            new Separator(), 
            lblFolder, btnFindFolder, 
            new Separator(), 
            btnSave, btnReset
        );

        // --- Wrap inside a ScrollPane ---
        ScrollPane scrollPane = new ScrollPane(layout);
        // Fitting to width with no horizontal bar makes the VBox follow the window width, so the
        // content scrolls only vertically.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;");
        
        // The ScrollPane is the scene root
        Scene scene = new Scene(scrollPane); 
        settingsStage.setScene(scene);
        
        settingsStage.setMinWidth(500);
        settingsStage.setMinHeight(700);
        
        // Modal configuration lock
        settingsStage.initModality(javafx.stage.Modality.APPLICATION_MODAL); 
        // initModality has to be set before the stage is first shown. showAndWait then blocks the
        // caller until the window closes.
        settingsStage.sizeToScene();
        settingsStage.toFront(); 
        settingsStage.showAndWait();
    }

    /**
     * Order matters here. The combo listener is attached first so every later selection updates
     * lastPort and lblStatus, and the saved port is read before btnRescan, whose selectFirst would
     * overwrite it through that listener.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (OSDetector.IS_WINDOWS) {
            System.out.println("Is Windows");
        } else if (OSDetector.IS_MAC) {
            System.out.println("Is Mac");
        } else if (OSDetector.IS_LINUX) {
            System.out.println("Is Linux");
        }
        
        System.out.println("App initialized on: " + System.getProperty("os.name"));

        // Listen for dropdown selection changes (e.g., /dev/ttyACM0)
        cboDeviceCombo.getSelectionModel().selectedItemProperty().addListener(
            (obs, oldVal, newVal) -> {
                // A null value, as when the items are replaced or cleared, leaves lastPort as it
                // was and only shows the red status.
                if (newVal != null && !newVal.isEmpty()) {
                    DiskVariables.getInstance().lastPort = newVal;
                    lblStatus.setText("Ready: " + newVal);
                    lblStatus.setStyle("-fx-text-fill: #2ecc71; -fx-font-weight: bold;");
                } else {
                    lblStatus.setText("No Device Selected");
                    lblStatus.setStyle("-fx-text-fill: #e74c3c;");
                }
            }
        );

        // Clears both lists and writes the Ready line before anything else logs.
        resetToReady();
        // A missing key counts as a first run. The flag turns false only after the blocking
        // settings window closes, so if the app ends while that window is open, the welcome shows
        // again on the next launch.
        boolean isFirstRun = prefs.getBoolean("first_time_launch", true);

        if (isFirstRun) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("JavaDiskBoxer");
            alert.setHeaderText("copyright @sam example 2026");
            alert.setContentText("This Is a Beta!\nand a work in progress");
            alert.showAndWait();

            openSettingsMenu();
            prefs.putBoolean("first_time_launch", false);
        }
        
        // First, grab the saved string from your settings, before the scan's selection replaces it
        String savedPort = DiskVariables.getInstance().lastPort;
        try {
            // btnRescan is also an FXML handler; called here, it fills the combo at startup. Its
            // IOException is logged and startup goes on.
            btnRescan();
        } catch (IOException ex) {
            System.getLogger(MainController.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
        
        // Check if that port actually appeared in the scan list we just did
        if (cboDeviceCombo.getItems().contains(savedPort)) {
            cboDeviceCombo.getSelectionModel().select(savedPort);
        }
        // Read the HxC path saved for this platform, under the key openSettingsMenu writes
        String savedPath = prefs.get(OSDetector.IS_WINDOWS ? "hxc_exe_path_win" : "hxc_exe_path_linux", ""); 
        // An empty result means no key was saved. A saved path whose file is gone is ignored, so
        // DiskVariables keeps whatever path it held.
        if (!savedPath.isEmpty()) {
            File savedFile = new File(savedPath);
            // Verify the file still exists before using it
            if (savedFile.exists()) {
                DiskVariables.getInstance().setHxcExecutablePath(savedFile);
            }
        }
       
        String savedLastFile = prefs.get("last_full_file_path", "");
        // A last file that no longer exists is skipped, and the label keeps the text loaded from
        // the FXML.
        if (!savedLastFile.isEmpty()) {
            File lastFile = new File(savedLastFile);
            if (lastFile.exists()) {
                DiskVariables.getInstance().setLastFullFilePath(lastFile);
                if(LblLastFile!=null){LblLastFile.setText(lastFile.getName());}
            }
        }
        // GwInfo returns as soon as its worker starts, so initialize finishes while gw info is
        // still running. Its output list replaces the one btnRescan wrote into.
        try {GwInfo();}    
       catch (IOException ex) {
            System.getLogger(MainController.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        }
    }
  
   /**
    * Builds the same settings window as openSettingsMenu with three differences. The non-Windows
    * default and Reset path are the second candidate with no existence check, the browse labels
    * differ, and show() returns at once instead of blocking the caller.
    */
   @FXML
    public void openSettingsMenu300526() {
        DiskVariables vars = DiskVariables.getInstance();

        // Create a brand-new Stage
        Stage settingsStage = new Stage();
        settingsStage.setTitle("JavaDiskboxer - Settings & Paths");

        // 1. HxC emulator path section
        Label lblHxcHeading = new Label("HxC Emulator Configuration");
        lblHxcHeading.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        
        // Uses the same per-OS keys as openSettingsMenu and initialize, so a path picked in either
        // window is shared.
        String hxcPrefKey = OSDetector.IS_WINDOWS ? "hxc_exe_path_win" : "hxc_exe_path_linux";
        String defaultHxcPath = OSDetector.IS_WINDOWS ? "C:\\HxC\\HxCFloppyEmulator.exe" : "/home/sampleuser/HxCFloppyEmulator/HxCFloppyEmulator_software/build/hxcfloppyemulator";

        // Pull the path saved for this platform
        String currentHxcPath = prefs.get(hxcPrefKey, defaultHxcPath);
        Label lblHxc = new Label("HxC Path: " + currentHxcPath);
        
        Button btnFindHxc = new Button(OSDetector.IS_WINDOWS ? 
            "Locate HxCFloppyEmulator.exe..." : "Locate hxcloader Binary...");
            
        btnFindHxc.setOnAction(e -> {
            javafx.stage.FileChooser exeChooser = new javafx.stage.FileChooser();
            exeChooser.setTitle(OSDetector.IS_WINDOWS ? "Locate HxCFloppyEmulator.exe" : "Locate hxcloader Binary");
            
            if (OSDetector.IS_WINDOWS) {
                exeChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Executable Files", "*.exe"));
            } else {
                // Unix standard binaries often lack standard extensions like .exe or .sh, 
                // so allow all files to prevent hiding them from view
                exeChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("All Files", "*"));
                if (new File(System.getProperty("user.home")).exists()) {
                    exeChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                }
            }
            
            File selectedExe = exeChooser.showOpenDialog(settingsStage);
            if (selectedExe != null) {
                vars.setHxcExecutablePath(selectedExe);
                prefs.put(hxcPrefKey, selectedExe.getAbsolutePath());
                lblHxc.setText("HxC Path: " + selectedExe.getAbsolutePath());
            }
        });

       
        // --- 2. Bit Rate Section ---
        Label lblBitrate = new Label("Write Bitrate (kbps):");
        // Opening the window syncs vars.Bitrate with the saved preference here too, before any
        // Save.
        String savedBitrate = prefs.get("gw_bitrate", vars.Bitrate);
        TextField txtBitrate = new TextField(savedBitrate);
        vars.Bitrate = savedBitrate;

        // --- 3. Executable Path Section ---
        String gwDisplay = OSDetector.IS_WINDOWS ? vars.gwDirectory : "gw (System PATH Global Command)";
        Label lblExe = new Label("GW Tool Directory: " + gwDisplay);
        Button btnFindExe = new Button(OSDetector.IS_WINDOWS ? 
            "Browse for Greaseweazle Folder..." : "GW Managed by System PATH");
            
        if (!OSDetector.IS_WINDOWS) {
            btnFindExe.setDisable(true);
        }
        
        btnFindExe.setOnAction(e -> {
            if (OSDetector.IS_WINDOWS) {
                DirectoryChooser dirChooser = new DirectoryChooser();
                dirChooser.setTitle("Select Greaseweazle Directory");
                File selectedDir = dirChooser.showDialog(settingsStage);
                if (selectedDir != null) {
                    vars.gwDirectory = selectedDir.getAbsolutePath();
                    lblExe.setText("GW Tool Directory: " + vars.gwDirectory);
                }
            }
        });

        

        // --- 5. Export Folder Section ---
        Label lblFolder = new Label("Default Exports: " + vars.imageFolder);
        Button btnFindFolder = new Button("Change Export Folder...");
        btnFindFolder.setOnAction(e -> {
            vars.chooseImageFolder(settingsStage);
            lblFolder.setText("Default Exports: " + vars.imageFolder);
        });

        // --- 6. Reset Button ---
        Button btnReset = new Button("Reset to Defaults");
        btnReset.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
        btnReset.setOnAction(e -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION, "Reset all settings to system defaults?", 
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
                
            alert.showAndWait().ifPresent(response -> {
                if (response == javafx.scene.control.ButtonType.YES) {
                    vars.Bitrate = "250";
                    prefs.put("gw_bitrate", "250");
                    txtBitrate.setText(vars.Bitrate);
                    
                    if (OSDetector.IS_WINDOWS) {
                        vars.gwDirectory = "C:\\greaseweazle";
                        vars.imageFolder = System.getProperty("user.home") + "\\Downloads";
                        prefs.put("hxc_exe_path_win", "C:\\HxC\\HxCFloppyEmulator.exe");
                        lblHxc.setText("HxC Path: C:\\HxC\\HxCFloppyEmulator.exe");
                        lblExe.setText("GW Tool Directory: " + vars.gwDirectory);
                    } else {
                        vars.gwDirectory = "gw";
                        vars.imageFolder = System.getProperty("user.home") + "/Downloads";
                        
                        // Reset to the source build path
                        String customLinuxPath = "/home/sampleuser/HxCFloppyEmulator/HxCFloppyEmulator_software/build/hxcfloppyemulator";
                        // Written under the Linux key, the same key hxcPrefKey holds on
                        // non-Windows systems, so Save re-reads it.
                        prefs.put("hxc_exe_path_linux", customLinuxPath);
                        lblHxc.setText("HxC Path: " + customLinuxPath);
                        lblExe.setText("GW Tool Directory: gw (System PATH Global Command)");
                    }
                    
                    lblFolder.setText("Default Exports: " + vars.imageFolder);
                }
            });
        });

        Button btnSave = new Button("Save and Close");
        btnSave.setDefaultButton(true); 
        btnSave.setPrefWidth(200);
        btnSave.setStyle("-fx-background-color: #2ecc71; -fx-text-fill: white;");
        
        btnSave.setOnAction(e -> {
            String newBitrate = txtBitrate.getText().trim();
            vars.Bitrate = newBitrate;
            prefs.put("gw_bitrate", newBitrate);
            
           
            // Re-read the HxC path saved for this platform
            String savedPath = prefs.get(hxcPrefKey, defaultHxcPath);
            // A stored Not Set text is skipped, so DiskVariables keeps its current emulator path.
            if (!"Not Set".equals(savedPath)) {
                vars.setHxcExecutablePath(new File(savedPath));
            }
            
            vars.saveSettings();
            settingsStage.close();
        });

        // Assemble the Layout Container
        VBox layout = new VBox(15);
        layout.setPadding(new Insets(25));
        layout.setFillWidth(true);
        
        layout.getChildren().addAll(
            lblBitrate, txtBitrate, 
            new Separator(), 
            lblHxcHeading, lblHxc, btnFindHxc, 
            new Separator(), 
            new Label("Greaseweazle Paths"), lblExe, btnFindExe,
            new Separator(), 
            lblFolder, btnFindFolder, 
            new Separator(), 
            btnSave, btnReset
        );

        // --- 7. Wrap inside a ScrollPane ---
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;");
        
        // The ScrollPane is the scene root
        Scene scene = new Scene(scrollPane); 
        settingsStage.setScene(scene);
        
        settingsStage.setMinWidth(500);
        settingsStage.setMinHeight(700);
        
        // Modal configuration lock
        settingsStage.initModality(javafx.stage.Modality.APPLICATION_MODAL); 
        settingsStage.sizeToScene();
        // show() returns immediately, so a caller cannot wait on this window the way initialize
        // waits on openSettingsMenu.
        settingsStage.show();
    }
    /**
     * Another settings window, storing the emulator path under the single key hxc_exe_path, which
     * initialize and the other two windows do not read. On non-Windows systems its emulator and
     * directory buttons are disabled, and Save stores only the bitrate before calling
     * saveSettings.
     */
    @FXML
    public void openSettingsMenuOLD() {
       
        DiskVariables vars = DiskVariables.getInstance();
        
        // Create a brand-new Stage
        Stage settingsStage = new Stage();
        settingsStage.setTitle("JavaDiskboxer - Settings & Paths");

        // 1. Update your dynamic path display fields
        String hxcDisplay = OSDetector.IS_WINDOWS ? 
            prefs.get("hxc_exe_path", "Not Set") : "Flatpak (fr.free.hxc2001.HxCFloppyEmulator)";
        Label lblHxc = new Label("HxC Path: " + hxcDisplay);
        Button btnFindHxc = new Button(OSDetector.IS_WINDOWS ? 
            "Locate HxCFloppyEmulator.exe" : "HxC Managed by Flatpak");
        if (!OSDetector.IS_WINDOWS) {
            btnFindHxc.setDisable(true);
        }
        // Reachable only on Windows, since the button is disabled elsewhere. The pick goes to
        // DiskVariables, the preference and the label.
        btnFindHxc.setOnAction(e -> {
            javafx.stage.FileChooser exeChooser = new javafx.stage.FileChooser();
            exeChooser.setTitle("Locate HxCFloppyEmulator.exe");
            exeChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Executable Files", "*.exe"));
            
            File selectedExe = exeChooser.showOpenDialog(settingsStage);
            if (selectedExe != null) {
                vars.setHxcExecutablePath(selectedExe);
                prefs.put("hxc_exe_path", selectedExe.getAbsolutePath());
                lblHxc.setText("HxC Path: " + selectedExe.getAbsolutePath());
            }
        });

       
        // --- 2. Bit Rate Section ---
        Label lblBitrate = new Label("Write Bitrate (kbps):");
        String savedBitrate = prefs.get("gw_bitrate", vars.Bitrate);
        TextField txtBitrate = new TextField(savedBitrate);
        vars.Bitrate = savedBitrate;

        // --- 3. Executable Path Section ---
        String gwDisplay = OSDetector.IS_WINDOWS ? vars.gwDirectory : "System PATH (Global Installation)";
        Label lblExe = new Label("GW Tool Directory: " + gwDisplay);
        Button btnFindExe = new Button(OSDetector.IS_WINDOWS ? 
            "Browse for Greaseweazle Folder..." : "GW Managed by System PATH");
            
        if (!OSDetector.IS_WINDOWS) {
            btnFindExe.setDisable(true);
        }
        
        btnFindExe.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select Greaseweazle Directory");
            File selectedDir = dirChooser.showDialog(settingsStage);
            if (selectedDir != null) {
                vars.gwDirectory = selectedDir.getAbsolutePath();
                lblExe.setText("GW Tool Directory: " + vars.gwDirectory);
            }
        });

        

        // --- 5. Export Folder Section ---
        Label lblFolder = new Label("Default Exports: " + vars.imageFolder);
        Button btnFindFolder = new Button("Change Export Folder...");
        btnFindFolder.setOnAction(e -> {
            vars.chooseImageFolder(settingsStage);
            lblFolder.setText("Default Exports: " + vars.imageFolder);
        });

        // --- 6. Reset Button ---
        Button btnReset = new Button("Reset to Defaults");
        btnReset.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
        btnReset.setOnAction(e -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION, "Reset all settings to system defaults?", 
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
                
            alert.showAndWait().ifPresent(response -> {
                if (response == javafx.scene.control.ButtonType.YES) {
                    vars.Bitrate = "250";
                    prefs.put("gw_bitrate", "250");
                    txtBitrate.setText(vars.Bitrate);
                    
                    if (OSDetector.IS_WINDOWS) {
                        vars.gwDirectory = "C:\\greaseweazle";
                        vars.imageFolder = System.getProperty("user.home") + "\\Downloads";
                    } else {
                        // On Linux, reset to a greaseweazle folder in the home directory
                        vars.gwDirectory = System.getProperty("user.home") + "/greaseweazle";
                        vars.imageFolder = System.getProperty("user.home") + "/Downloads";
                    }
                    
                    // Clear out the old connection text markers
                    prefs.remove("hxc_exe_path");
                    // The key was just removed, so the labels fall back to fixed texts.
                    lblHxc.setText("HxC Path: " + (OSDetector.IS_WINDOWS ? "Not Set" : "Flatpak Default"));
                    lblExe.setText("GW Tool Directory: " + (OSDetector.IS_WINDOWS ? vars.gwDirectory : "System PATH (Global Installation)"));
                    lblFolder.setText("Default Exports: " + vars.imageFolder);
                }
            });
        });

        Button btnSave = new Button("Save and Close");
        btnSave.setDefaultButton(true); 
        btnSave.setPrefWidth(200);
        btnSave.setStyle("-fx-background-color: #2ecc71; -fx-text-fill: white;");
        
        // Save does not touch the emulator path here; it relies on the Browse handler having set
        // DiskVariables directly.
        btnSave.setOnAction(e -> {
            String newBitrate = txtBitrate.getText().trim();
            vars.Bitrate = newBitrate;
            prefs.put("gw_bitrate", newBitrate);
            
            
            vars.saveSettings();
            settingsStage.close();
        });

        // Assemble the Layout Container
        VBox layout = new VBox(15);
        layout.setPadding(new Insets(25));
        layout.setFillWidth(true);
        
        layout.getChildren().addAll(
            lblBitrate, txtBitrate, 
            new Separator(), 
            new Label("HxC Emulator Configuration"), lblHxc, btnFindHxc, 
            new Separator(), 
            new Label("Greaseweazle Paths"), lblExe, btnFindExe,
            new Separator(), 
            lblFolder, btnFindFolder, 
            new Separator(), 
            btnSave, btnReset
        );

        // --- 7. Wrap inside a ScrollPane ---
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;");
        
        // The ScrollPane is the scene root
        Scene scene = new Scene(scrollPane); 
        settingsStage.setScene(scene);
        
        settingsStage.setMinWidth(500);
        settingsStage.setMinHeight(700);
        
        // Modal configuration lock
        settingsStage.initModality(javafx.stage.Modality.APPLICATION_MODAL); 
        settingsStage.sizeToScene();
        settingsStage.show();
    }
    // end settings block
    
    // convert block
   @FXML
    public void openConvertMenu() {
        // Opens a modal picker for one source and one destination image and runs GwConvert once
        // both are set. The picks live on the DiskVariables singleton, so they outlast this
        // window.
        DiskVariables vars = DiskVariables.getInstance();
        
        // Create a brand-new Stage
        Stage convertStage = new Stage();
        convertStage.setTitle("JavaDiskboxer - File Conversion");

        // 1. Source Selection
        Label lblSource = new Label("Source: (No file selected)");
        Button btnFindSource = new Button("Browse for source file...");
        btnFindSource.setMaxWidth(Double.MAX_VALUE);
        
        // 2. Destination Selection
        Label lblDestination = new Label("Destination: (No file selected)");
        Button btnFindDestination = new Button("Browse for destination file...");
        btnFindDestination.setMaxWidth(Double.MAX_VALUE);

        // Logic for Source picking
        btnFindSource.setOnAction(e -> {
            javafx.stage.FileChooser sourceChooser = new javafx.stage.FileChooser();
            sourceChooser.setTitle("Locate The Source File");
            sourceChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Disk Images", "*.adf", "*.scp", "*.hfe", "*.d64")
            );
            
            File selected = sourceChooser.showOpenDialog(convertStage);
            if (selected != null) {
                vars.selectedSource = selected;
                lblSource.setText("Source: " + selected.getName());
            }
        });

        // Logic for Destination picking (Save Dialog)
        btnFindDestination.setOnAction(e -> {
            javafx.stage.FileChooser destChooser = new javafx.stage.FileChooser();
            destChooser.setTitle("Set Destination File");
            destChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Disk Images", "*.adf", "*.scp", "*.hfe", "*.d64")
            );
            
            // showSaveDialog allows creating the filename here
            File selected = destChooser.showSaveDialog(convertStage);
            // A save dialog may return a file that does not exist yet; it is only a path handed to
            // gw.
            if (selected != null) {
                vars.selectedDestination = selected;
                lblDestination.setText("Destination: " + selected.getName());
            }
        });

        // 3. Action and Close Buttons
        Button btnDoConvert = new Button("Run Conversion");
        btnDoConvert.setMaxWidth(Double.MAX_VALUE);
        btnDoConvert.setStyle("-fx-base: #2ecc71; -fx-font-weight: bold;");
        btnDoConvert.setOnAction(e -> {
            // Conversion runs only when both picks are set. The window closes right away while
            // GwConvert continues on its own thread and reports to the main window.
            if (vars.selectedSource != null && vars.selectedDestination != null) {
                GwConvert(vars.selectedSource, vars.selectedDestination);
                convertStage.close();
            } else {
                // The content text is empty, so the alert shows only the title and header.
                showErrorAlert("Selection Missing", "Please select both files.", "");
            }
        });

        Button btnClose = new Button("Cancel");
        btnClose.setMaxWidth(Double.MAX_VALUE);
        btnClose.setOnAction(e -> convertStage.close());

        // 4. Assemble Layout using the same structure
        VBox layout = new VBox(15);
        layout.setPadding(new Insets(25));
        layout.setAlignment(Pos.CENTER);
        layout.setFillWidth(true);
        layout.getChildren().addAll(
            new Label("FILE CONVERSION"),
            new Separator(), 
            lblSource, btnFindSource,
            new Separator(), 
            lblDestination, btnFindDestination,
            new Separator(), 
            btnDoConvert, btnClose
        );

        // 5. Wrap in ScrollPane for consistency
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;");
        
        // 6. Scene Setup
        Scene scene = new Scene(scrollPane);
        convertStage.setScene(scene);
        
        convertStage.setMinWidth(450);
        convertStage.setMinHeight(550);
        
        // Modal, but show() returns at once, so openConvertMenu ends before any pick is made.
        convertStage.initModality(javafx.stage.Modality.APPLICATION_MODAL); 
        convertStage.sizeToScene();
        convertStage.show();
    }

    // Simple helper for errors
    private void showErrorAlert(String title, String header, String content) {
        // Blocks the calling handler until the error alert is dismissed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }

    // --- BATCH CONVERTER PANEL ---
   
    @FXML
    public void openBatchConvertMenu() {
       
        // Create a standalone modal dialog window
        Stage batchStage = new Stage();
        // The picks go into controller fields rather than DiskVariables, so they stay set after
        // this window closes. A later batch window can start with them without picking again.
        batchStage.setTitle("JavaDiskboxer - Batch Converter");

        // --- SOURCE SELECTION SECTION ---
        Label lblSource = new Label("Source: (No files selected)");
        Button btnFindSource = new Button("Select Files to Convert...");
        btnFindSource.setMaxWidth(Double.MAX_VALUE);
        btnFindSource.setOnAction(e -> {
            FileChooser sourceChooser = new FileChooser();
            sourceChooser.setTitle("Select Multiple Images");
            sourceChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Disk Images", "*.adf", "*.scp", "*.hfe", "*.raw", "*.d64")
            );
            
            // showOpenMultipleDialog returns null on cancel, which keeps any earlier list; on a
            // pick, the label counts the new list's files.
            List<File> files = sourceChooser.showOpenMultipleDialog(batchStage); // multiple allowance
            if (files != null) {
                batchSourceFiles = files; // keeps value global in MainController
                lblSource.setText("Selected: " + files.size() + " files");
            }
        });

        // --- TARGET DESTINATION FOLDER SECTION ---
        Label lblDestination = new Label("Destination Folder: (Not set)");
        Button btnFindDestination = new Button("Select Output Folder...");
        btnFindDestination.setMaxWidth(Double.MAX_VALUE);
        btnFindDestination.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Select Output Directory");
            File dir = dirChooser.showDialog(batchStage);
            if (dir != null) {
                batchDestFolder = dir; // keeps value global in MainController
                lblDestination.setText("Folder: " + dir.getAbsolutePath());
            }
        });

        // --- TARGET FORMAT SELECTION SECTION ---
        ComboBox<String> comboFormat = new ComboBox<>();
        // Each choice carries its leading dot, because runBatchConvertLoop appends the value
        // straight to the base name.
        comboFormat.getItems().addAll(".adf", ".scp", ".hfe", ".d64");
        comboFormat.setValue(".adf");
        comboFormat.setMaxWidth(Double.MAX_VALUE);

        // --- ACTION AND CLOSE BUTTONS ---
        Button btnRun = new Button("Start Batch Process");
        btnRun.setStyle("-fx-base: #2ecc71; -fx-font-weight: bold;");
        btnRun.setMaxWidth(Double.MAX_VALUE);
        btnRun.setOnAction(e -> {
            // Only null is checked, so a list or folder left from an earlier batch window counts
            // as set.
            if (MainController.this.batchSourceFiles == null || MainController.this.batchDestFolder == null) {
                lblSource.setText("ERROR: Select files and folder!");
                lblSource.setStyle("-fx-text-fill: red;");
                return;
            }
            // The window closes before the loop starts. The loop takes the controller fields as they
            // are now, not anything in this window.
            batchStage.close();
            // comboFormat is read here, on the FX thread, before the worker starts.
            MainController.this.runBatchConvertLoop(comboFormat.getValue());
        });

        // --- ASSEMBLE LAYOUT CONTAINER ---
        VBox layout = new VBox(15);
        layout.setPadding(new Insets(25));
        layout.setAlignment(Pos.CENTER);
        layout.getChildren().addAll(
            new Label("BATCH CONVERTER"),
            new Separator(), 
            lblSource, btnFindSource,
            new Separator(), 
            lblDestination, btnFindDestination,
            new Separator(), 
            new Label("Target Format:"), comboFormat,
            new Separator(), 
            btnRun
        );

        // --- WRAP IN A SCROLLPANE ---
        ScrollPane scrollPane = new ScrollPane(layout);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;");
        
        // --- SCENE SETUP ---
        Scene scene = new Scene(scrollPane);
        batchStage.setScene(scene);
        
        // Define minimum guardrails to prevent elements from squishing on tiny monitors
        batchStage.setMinWidth(450);
        batchStage.setMinHeight(600);
        
        batchStage.initModality(javafx.stage.Modality.APPLICATION_MODAL); 
        batchStage.sizeToScene();
        batchStage.show();
    }

    /**
     * Converts each chosen file in order on one plain thread and waits for each gw run before
     * starting the next. The thread is not a daemon, so the JVM stays up until the batch ends.
     */
    private void runBatchConvertLoop(String targetExt) {
        // The thread works on the files and folder picked for this batch, so a batch started while
        // it runs does not change them.
        List<File> sourceFiles = batchSourceFiles;
        File destFolder = batchDestFolder;
        // running in a separate thread so JavaFX UI doesn't freeze
        new Thread(() -> {
            // total is fixed when the thread starts. An empty list skips the loop and reports zero
            // images converted.
            int total = sourceFiles.size();

            for (int i = 0; i < total; i++) {
                File source = sourceFiles.get(i);
                int currentNum = i + 1; // effectively final copy for the lambda
                
                String fileName = source.getName();
                // Strips from the last dot only. game.v2.scp gives game.v2, which becomes
                // game.v2.adf with .adf; a name without a dot is kept whole, and a name whose only
                // dot comes first gives an empty base.
                String baseName = fileName.contains(".") ? 
                        fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                
                // When the source already sits in destFolder with the target extension,
                // destination and source are the same file.
                File destination = new File(destFolder, baseName + targetExt);

                // Update UI status for each file
                Platform.runLater(() -> {
                    // Posted ahead of this file's output lines, since both go through the runLater
                    // queue in the order they were posted.
                    lblStatus.setText("Converting " + currentNum + "/" + total);
                    lblNotification.setText("Input: " + source.getName());
                }); 

                // run each conversion synchronously so files are processed one at a time
                executeSyncConvert(source, destination);
            }

            // Posted after the last conversion returns. total counts the files attempted; the
            // per-file SUCCESS or FAILED lines are in the output list.
            Platform.runLater(() -> {
                lblStatus.setText("Batch Finished!");
                lblNotification.setText("Successfully converted " + total + " images.");
            });
           
        }).start();
    }

    /**
     * Runs one gw convert and returns only after the process exits, so the caller's loop handles
     * files one at a time. Output lines, each tagged with the source name, are appended to
     * whatever list lvOutputListView holds rather than a fresh one, as GwConvert uses.
     */
    private void executeSyncConvert(File source, File destination) {
        try {
            DiskVariables vars = DiskVariables.getInstance();
            String gwDir = vars.gwDirectory;
            
            // Build the gw convert command for this OS
            ProcessBuilder pb;
            if (OSDetector.IS_WINDOWS) {
                // gw.exe is started without cmd.exe, so no shell reads the file names.
                pb = new ProcessBuilder(vars.getWindowsGwExecutable(), "convert", 
                                        source.getAbsolutePath(), 
                                        destination.getAbsolutePath());
                // On Windows the working directory is the configured gw folder. Elsewhere the
                // child inherits this process's directory and gw comes from the PATH.
                pb.directory(new File(gwDir));
            } else {
                pb = new ProcessBuilder("gw", "convert", 
                                        source.getAbsolutePath(), 
                                        destination.getAbsolutePath());
            }
            pb.redirectErrorStream(true); // Capture out-stream and error-stream together

            Process p = pb.start();
            
            // Read execution outputs sequentially
            try (Scanner s = new Scanner(p.getInputStream())) {
                // Reading to the end of the stream before waitFor keeps the child from stalling on
                // a full output pipe. hasNextLine blocks until the next line arrives or the child
                // closes its output.
                while (s.hasNextLine()) {
                    String line = s.nextLine();
                    Platform.runLater(() -> {
                        lvOutputListView.getItems().add("[" + source.getName() + "] " + line);
                        lvOutputListView.scrollTo(lvOutputListView.getItems().size() - 1);
                    });
                }
            }
            
            // Exit code 0 counts as success; any other code is listed with its value.
            int exitCode = p.waitFor();
            Platform.runLater(() -> {
                if (exitCode == 0) {
                    lvOutputListView.getItems().add(">>> SUCCESS: " + source.getName() + " converted.");
                } else {
                    lvOutputListView.getItems().add(">>> FAILED: " + source.getName() + " (Exit Code: " + exitCode + ")");
                }
                lvOutputListView.scrollTo(lvOutputListView.getItems().size() - 1);
            });

        } catch (Exception e) {
            // Any failure, such as a missing gw command or an interrupted wait, is listed as
            // CRITICAL ERROR for this file, and the batch goes on with the next file.
            Platform.runLater(() -> 
                lvOutputListView.getItems().add("CRITICAL ERROR [" + source.getName() + "]: " + e.getMessage())
            );
            e.printStackTrace();
        }
    }
   //accessories begin
    /**
     * Reports an error to the notification area and logs it.
     * @param sMessage The error message to display.
     */
    @FXML
    private void errorReporter(String sMessage) {
        lblNotification.setTextFill(Color.RED); // Red for errors
        lblNotification.setText("Error: " + sMessage);
        // Every report also goes to the notification list, so the label holds only the latest
        // message while the list keeps the history until it is cleared or replaced.
        lvNotificationsListView.getItems().add("[ERROR] " + sMessage);
        scrollToBottom();
    }
    
    /**
     * Reports success to the notification area and logs it.
     * @param sMessage The success message to display.
     */
    @FXML
    private void successReporter(String sMessage) {
        lblNotification.setTextFill(Color.GREEN); // Green for success
        lblNotification.setText("Success: " + sMessage);
        lvNotificationsListView.getItems().add("[OK] " + sMessage);
        scrollToBottom();
    }
    @FXML
    private void handleClearButton() {
        lvNotificationsListView.getItems().clear();
        // resetToReady then also empties the output list and writes a fresh Ready line.
        resetToReady();
    }
    /**
     * Clears both lists in place and resets the notification label to black Ready. Callers that
     * later swap in new list objects, such as btnRescan, drop the Ready line added here.
     */
    private void resetToReady() {
        lvNotificationsListView.getItems().clear();
        lvOutputListView.getItems().clear();
        lblNotification.setTextFill(Color.BLACK);
        lblNotification.setText("Ready");
        lvNotificationsListView.getItems().add("System Status: Ready");
        scrollToBottom();
    }

    /**
     * Ensures the ListView always shows the most recent message at the bottom.
     */
    private void scrollToBottom() {
        // The guard keeps scrollTo away from an empty list, where lastIndex would be minus one.
        if (!lvNotificationsListView.getItems().isEmpty()) {
            int lastIndex = lvNotificationsListView.getItems().size() - 1;
            lvNotificationsListView.scrollTo(lastIndex);
            
            // This clears the "highlight" so it looks like a log, not a selection
            lvNotificationsListView.getSelectionModel().clearSelection();
        }
    }
    
    @FXML
    private void endprogram() {
        // Platform.exit ends the FX application, but a running non-daemon batch or convert thread
        // still keeps the JVM alive until it finishes.
        Platform.exit();
    }
    
    @FXML
    public void showAbout() {
     String helpstring = "JavaDiskboxer By Sam Example\n" +
      "this is a gui frontend for the greasewesal v4 host tools.\n\n\n" +
      "this program reads and writes amiga disks\n" +
      " using the greasewesal v4 hardware and host tools\n" +
      "Tested on host tools 1.23\n" +
      "should work on any host tools that recongnises the diskdefs file\n" +
      "on first load the program will set up its settings.\n" +
      "you can save and load your settings.\n" +
      "if the program wont work hit reset settings to factory\n to sort it out.\n" +
      "greasewesal info gives info on host tools and greasewesal version\n" +
      "change host tool path lets you use a diffrent version of host tools\n" +
      "than you picked when installing this program.\n" +
      "you shouldent need reset path to settings\n but i've included it for just in case\n" +
      "change diskdefs path lets you use a diffrent diskdefs file.\n\n\n" +
              
       "If you want to use your own diskdefs file\n\n" +
              " please include the following\n\n\n\n"+
          
              
              "disk amiga.amigados\n" +
  "cyls = 80\n" +
    "    heads = 2\n" +
    "    tracks * amiga.amigados\n" +
        "        secs = 11\n" +
    "    end\n" +
"end\n" +
 " \n\n" +
"disk amiga.amigados.plus\n" +
"cyls = 82\n" +
    "    heads = 2\n" +
    "    tracks * amiga.amigados\n" +
        "        secs = 11\n" +
    "    end\n" +
"end\n" +
"\n\n\n" +
"disk amiga.amigados.83\n" +
"cyls = 83\n" +
    "    heads = 2\n" +
    "    tracks * amiga.amigados\n" +
        "        secs = 11\n" +
    "    end\n" +
"end\n" +
"\n\n\n" +
"pick your number of tracks then disk type (adf for a plain amigados disk,AmigadosSCP for a tricky amigados disk and scp for a non dos disk)\n" +
"Or hfe for a really protected one\n" +
"pick your read retries - for adf files only.\n\n" +
"then hit read from floppy disk or write to floppy disk\n\n"+
 " and follow the instructions.\n\n\n\n" +
"This is a beta and a work in progress!\n\n"; 
      

     // showAndWait blocks until the alert is dismissed; the whole help text is its content.
     Alert alert = new Alert(Alert.AlertType.INFORMATION);
     alert.setTitle("About Javadiskboxer");
     alert.setHeaderText("JavaDiskboxer");
     alert.setContentText(helpstring);
        alert.showAndWait();
    
    }
    
    @FXML
    public void showLicence() {
     // The alert shows this text as plain text and does not render the markdown marks in it.
     String licenceString = "## \ud83d\udcc4 License & Fair Use (GNU GPLv3)\n"
     + "This project is open-source and protected under the **GNU General Public License v3**.\n"
     + "### What this means for you:\n"
     + "* **Free to Use:**"
     + " You can use and run this software for any purpose.\n"
     + "* **Free to Modify:**"
     + " You can change the code and adapt it to your needs.\n"
     + "* **No Stealing or Locking Down:**"
     + " If you change this software, rename it, or redistribute it, you **MUST** make your modified version completely open-source"
     + " under the exact same GPLv3 license. You cannot hide the code or sell it as closed-source software."
     + "For the full legal terms, please read the included `LICENSE` file.\n"
     + "Copyright (c) 2026 Sam Example\n" +
"This program is free software: you can redistribute it and/or modify\n" +
"it under the terms of the GNU General Public License as published by\n" +
"the Free Software Foundation, either version 3 of the License, or\n" +
"(at your option) any later version.\n" +
"This program is distributed in the hope that it will be useful,\n" +
"but WITHOUT ANY WARRANTY; without even the implied warranty of\n" +
"MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the\n" +
"GNU General Public License for more details.\n" +
"You should have received a copy of the GNU General Public License\n" +
"along with this program. If not, see <https://gnu.org>.\n" +
"\n\n" +
"THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR\n" +
"IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,\n" +
"FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE\n" +
"AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER\n" +
"LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\n" +
"OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE\n" +
"SOFTWARE.";

     Alert alert = new Alert(Alert.AlertType.INFORMATION);
     alert.setTitle("JavaDiskBoxer");
     alert.setHeaderText("Software Licence");
     alert.setContentText(licenceString);
     alert.showAndWait();
    
    }
    
    //accessories end
    
    @FXML
    private Button BtnGwInfo; //main
    @FXML
    private Label lblNotificationsLabel; //main
    @FXML
    Button btnRead;
    @FXML
    Button btnBandwidth;
    @FXML
    Button btnQuit;
    @FXML
    Button btnTesting;
    @FXML
    Label lblSelectDevice;
    @FXML
    Button Refresh;
    @FXML
    private ComboBox<SerialPort> portComboBox;
    
    
       /**
        * Queries the device with gw info on a daemon thread and fills the model and firmware
        * labels and the device combo from its output. The main controls stay disabled until the
        * final runLater, which runs whether or not a device was found, or until the error handler
        * re-enables them.
        */
       @FXML
private void GwInfo() throws IOException {
    // 1. Lock UI and Initialize Logging
    SetMainButtons(true);
    // A fresh list replaces the output view's items, so earlier output is dropped; every later
    // line goes into this list.
    ObservableList<String> items = FXCollections.observableArrayList();
    lvOutputListView.setItems(items);
    
    // Initial UI feedback
    lblModel.setText("Hardware: Checking...");
    lblFirmware.setText("Firmware: Checking...");

    // 2. Start Background Thread
    Thread gwThread = new Thread(() -> {
        // Written only on the worker thread and copied to finalFound before the closing runLater
        // reads it.
        boolean foundDevice = false;
        try {
            String gwDir = DiskVariables.getInstance().gwDirectory;
            ProcessBuilder pb;

            // Handle OS-Specific Command Execution
            if (OSDetector.IS_WINDOWS) {
                System.out.println("Operating System: Windows");
                // Runs through cmd.exe with the configured gw folder as working directory, so
                // gw.exe is found there.
                pb = new ProcessBuilder("cmd.exe", "/C", "gw.exe", "info");
                pb.directory(new File(gwDir));
            } else {
                System.out.println("Operating System: Unix-based (Mac/Linux)");
                pb = new ProcessBuilder("gw", "info");
            }
            
            // Error output is merged in, so failure messages also reach the list.
            pb.redirectErrorStream(true);
            Process p = pb.start();

            // 3. Read Scanner Output
            try (Scanner in = new Scanner(p.getInputStream())) {
                while (in.hasNextLine()) {
                    final String line = in.nextLine();
                    
                    // UI Update must happen on the FX Thread
                    Platform.runLater(() -> {
                        // Add to the log output list
                        items.add(line);
                        lvOutputListView.scrollTo(items.size() - 1);

                        // Strict parsing logic
                        if (line.contains("Model:")) {
                            // Splits around the marker: a line reading two spaces then Model: X
                            // gives parts[1] as a space and X, shown trimmed as Model: X. A line
                            // ending in the marker yields one part, because split drops trailing
                            // empty strings, so the label stays as it was.
                            String[] parts = line.split("Model:");
                            if (parts.length > 1) {
                                lblModel.setText("Model: " + parts[1].trim());
                            }
                        } else if (line.contains("Firmware:")) {
                            String[] parts = line.split("Firmware:");
                            if (parts.length > 1) {
                                lblFirmware.setText("Firmware: " + parts[1].trim());
                            }
                        } else if (line.contains("Device:")) {
                            // Parse the dynamic dev path (e.g., /dev/ttyACM0)
                            String[] parts = line.split("Device:");
                            if (parts.length > 1) {
                                String devicePath = parts[1].trim();
                                
                                // Update the ComboBox so other buttons (Read/Write/Info) work
                                if (!cboDeviceCombo.getItems().contains(devicePath)) {
                                    cboDeviceCombo.getItems().add(devicePath);
                                }
                                // Selecting fires the combo listener, which stores the path in
                                // lastPort and turns lblStatus green.
                                cboDeviceCombo.getSelectionModel().select(devicePath);
                            }
                        }
                    });

                    // Track if we actually reached the device identification stage
                    if (line.contains("Model:")) {
                        // Uses the same test as the label update, so a Model line counts as found
                        // even with no text after the marker.
                        foundDevice = true;
                    }
                }
            }

            // 4. Final State Check
            int exitCode = p.waitFor();
            final boolean finalFound = foundDevice;
            Platform.runLater(() -> {
                // The buttons come back first, whichever branch follows.
                SetMainButtons(false);
                if (finalFound) {
                    // Use the selected port from the ComboBox to provide accurate status
                    String selectedPort = cboDeviceCombo.getSelectionModel().getSelectedItem();
                    // A device can be found while the combo has no selection, when gw printed no
                    // Device line and the scan matched no port.
                    if (selectedPort != null) {
                        successReporter("Selected: " + selectedPort);
                        // Show the ready status in green
                    lblStatus.setText("Ready On: " + selectedPort);
                    lblStatus.setStyle("-fx-text-fill: #2ecc71; -fx-font-weight: bold;");
                    lblNotification.setText("Greaseweazle Ready.");
                    } else {
                        errorReporter("Please select a device port first!");
                    }
                    
                    
                } else {
                    // Fallback if connection fails
                    lblModel.setText("Hardware: Not Found");
                    lblFirmware.setText("Firmware: Not Found");
                    lblStatus.setText("No Device Selected");
                    lblStatus.setStyle("-fx-text-fill: #e74c3c;");
                    // A zero exit with no Model line leaves the notification text unchanged.
                    if (exitCode != 0) lblNotification.setText("Process Error. Code: " + exitCode);
                }
            });

        } catch (Exception e) {
            // Covers a failed start, such as no gw command, and an interrupted wait. The model
            // label shows Error and the buttons are re-enabled.
            e.printStackTrace();
            Platform.runLater(() -> {
                SetMainButtons(false);
                lblModel.setText("Hardware: Error");
                lblNotification.setText("Error: " + e.getMessage());
            });
        }
    });

    // As a daemon thread, a hung gw info does not keep the JVM alive after the application exits.
    gwThread.setDaemon(true);
    gwThread.start();
}

    /**
     * Runs one gw convert on a new thread, replacing the output view's list so only this run
     * shows. lblStatus stays orange until the exit code turns it green or red, and unlike
     * executeSyncConvert this method returns at once.
     */
    private void GwConvert(File source, File destination) {
        ObservableList<String> items = FXCollections.observableArrayList();
        lvOutputListView.setItems(items); 
        
        lblStatus.setText("Converting...");
        lblStatus.setStyle("-fx-text-fill: #f39c12;"); // Orange for "busy"

        // Not a daemon thread, so the JVM waits for the conversion to finish.
        new Thread(() -> {
            try {
                // Paths come from the File objects
                String inputPath = source.getAbsolutePath();
                String outputPath = destination.getAbsolutePath();
                String gwDir = DiskVariables.getInstance().gwDirectory;
                
                ProcessBuilder pb; 

                if (OSDetector.IS_WINDOWS) {
                    // gw.exe is started without cmd.exe, so no shell reads the file names, and
                    // ProcessBuilder quotes paths that hold spaces.
                    pb = new ProcessBuilder(DiskVariables.getInstance().getWindowsGwExecutable(), "convert", 
                                            inputPath, outputPath);
                    // On Windows gw runs in the configured folder; elsewhere it is found on the
                    // PATH.
                    pb.directory(new File(gwDir));
                } else {
                    pb = new ProcessBuilder("gw", "convert", inputPath, outputPath);
                }
                
                pb.redirectErrorStream(true);
                Process p = pb.start();
                
                try (Scanner in = new Scanner(p.getInputStream())) {
                    while (in.hasNextLine()) {
                        final String line = in.nextLine();
                        Platform.runLater(() -> {
                            items.add(line);
                            lvOutputListView.scrollTo(items.size() - 1);
                            
                            // Update status when the tool reports a track
                            if (line.contains("Track")) {
                                // Any line containing Track, matched case-sensitively, becomes the
                                // notification text after trimming.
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
                        // Names only the destination file, not its folder.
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
        * Lists the serial ports through jSerialComm and keeps those whose description matches, in
        * both cleanGWPortNames and the combo. The combo and the notification list get new list
        * objects, so the Ready line that resetToReady just wrote is replaced by one Found line per
        * port.
        */
       @FXML
    private void btnRescan() throws IOException {
        // 1. Reset the UI and the collected port names
        resetToReady();
        cleanGWPortNames.clear();
        
        ObservableList<String> displayItems = FXCollections.observableArrayList();
        ObservableList<String> logItems = FXCollections.observableArrayList();
        
        // 2. Cross-platform serial port discovery
        SerialPort[] ports = SerialPort.getCommPorts();
        
        for (SerialPort port : ports) {
            String sysName = port.getSystemPortName();
            // The description is lowercased before the test, so the match ignores letter case.
            String desc = port.getPortDescription();
            
            // Log every port found
            logItems.add("Found: " + sysName + " (" + desc + ")");
            
            // Keep only ports whose description names a Greaseweazle
            if (desc.toLowerCase().contains("greaseweazle")) {
                cleanGWPortNames.add(sysName);
                displayItems.add(sysName);
                // Goes to the output list, which resetToReady cleared, not to logItems.
                lvOutputListView.getItems().add("Identified Greaseweazle on " + sysName);
            }
        }

        // 3. Push List State to GUI Spaces
        lvNotificationsListView.setItems(logItems);
        cboDeviceCombo.setItems(displayItems);
        
        // 4. Select the first Greaseweazle or report that none was found
        if (!displayItems.isEmpty()) {
            // selectFirst fires the combo listener, which overwrites lastPort; initialize reads
            // lastPort before calling this method for that reason.
            cboDeviceCombo.getSelectionModel().selectFirst();
            lvNotificationsListView.scrollTo(logItems.size() - 1);
        } else {
            // Each errorReporter call adds one red line to logItems, which is now the notification
            // list.
            lblStatus.setText("Greaseweazle Not Found");
            errorReporter("Greaseweazle Not Found");
            errorReporter("unplug it and put back in again");
            errorReporter("then hit the scan for greaseweazles");
        }
    }
      
   /**
    * Opens the disk operations window from ReadFXML.fxml, resolved next to this class. It hands
    * that window the current port list and selection and blocks until the window closes.
    */
   @FXML
    private void btnRead() throws IOException {
        // 1. Load the file exactly as saved
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ReadFXML.fxml"));
        // load throws IOException if the file is missing or invalid, and this method passes it on
        // to its caller.
        Parent readRoot = loader.load();
        ReadFXMLController readFXMLController = loader.getController();
        // 2. Set the data and trigger the selection
        readFXMLController.setComboBoxData(cboDeviceCombo.getItems());
        // getValue is null when nothing is selected, and selectPort receives it as is.
        readFXMLController.selectPort(cboDeviceCombo.getValue());
        
        // 3. Create the window
        Stage newStage = new Stage();
        newStage.setTitle("Disk Operations");
        // Link the Root Layout with a fixed size
        Scene scene = new Scene(readRoot, 947, 810);
        newStage.setScene(scene);
        newStage.setMinWidth(947);
        newStage.setMinHeight(810);
        
        // 4. Show it
        newStage.setOnCloseRequest(event -> {
            System.out.println("Closing Disk Operations window...");
        });
        
        // This prevents the user from clicking the Main Menu until they close this window
        newStage.initModality(Modality.APPLICATION_MODAL);
        
        // This ensures the new window stays on top of the main one
        newStage.initOwner(cboDeviceCombo.getScene().getWindow());
        
        // Show and wait for the user to finish
        newStage.showAndWait();
        
        // When this line is reached, the read panel is closed.
        System.out.println("Returned to Main Window. Updating UI if necessary.");
    }
   
    /**
     * Runs gw bandwidth on a daemon thread and streams each line into a fresh output list. The
     * exit code only sets lblStatus, a start failure only sets the notification text, and the main
     * buttons stay enabled throughout.
     */
    @FXML
    private void btnBandwidth() throws IOException {
        ObservableList<String> items = FXCollections.observableArrayList();
        lvOutputListView.setItems(items); 
        
        lblStatus.setText("Status: Testing Bandwidth...");

        Thread bwThread = new Thread(() -> { 
            try {
                String gwDir = DiskVariables.getInstance().gwDirectory;
                ProcessBuilder pb;

                if (OSDetector.IS_WINDOWS) {
                    // Runs through cmd.exe in the configured gw folder, as GwInfo does.
                    pb = new ProcessBuilder("cmd.exe", "/C", "gw.exe", "bandwidth");
                    pb.directory(new File(gwDir));
                } else {
                    pb = new ProcessBuilder("gw", "bandwidth");
                }
                
                pb.redirectErrorStream(true);
                Process p = pb.start();
                
                try (Scanner in = new Scanner(p.getInputStream())) {
                    while (in.hasNextLine()) { 
                        final String line = in.nextLine();
                        Platform.runLater(() -> { 
                            items.add(line);
                            lvOutputListView.scrollTo(items.size() - 1); 
                        });
                    }
                }
                
                int exitCode = p.waitFor();

                Platform.runLater(() -> {
                    if (exitCode == 0) {
                        lblStatus.setText("Bandwidth Test: Success");
                        lblStatus.setStyle("-fx-text-fill: #2ecc71;");
                    } else {
                        lblStatus.setText("Bandwidth Test: Failed");
                        lblStatus.setStyle("-fx-text-fill: #e74c3c;");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> lblNotification.setText("Error: " + e.getMessage()));
            }
        });
        
        bwThread.setDaemon(true);
        bwThread.start();
    }
      
    /**
     * Lists every serial port, not just the matching ones, in the combo and the notification list.
     * It selects each matching port as it goes, so the last match ends up selected; with no match,
     * the first port, if any, is selected. cleanGWPortNames is cleared and left empty.
     */
    @FXML
    private void Rescan() throws IOException {
        // Reported before the lists are cleared just below, so only the label keeps this message.
        successReporter("Rescanning for devices..."); // Inform the user
        SerialPort[] commPorts = SerialPort.getCommPorts();
        
        cboDeviceCombo.getItems().clear();
        cleanGWPortNames.clear();
        lvNotificationsListView.getItems().clear();
        lvOutputListView.getItems().clear();
        
        boolean gwPresent = false;
        
        for (SerialPort port : commPorts) {
            String systemName = port.getSystemPortName();
            String description = port.getPortDescription();
            
            // Adding items one by one keeps the same list objects, unlike btnRescan, which swaps
            // in new ones.
            cboDeviceCombo.getItems().add(systemName);
            lvNotificationsListView.getItems().add(systemName);
            
            if (description.toLowerCase().contains("greaseweazle")) {
                lvOutputListView.getItems().add("Greaseweazle found on: " + systemName);
                gwPresent = true;
                cboDeviceCombo.getSelectionModel().select(systemName);
            }
        }
        
        if (!gwPresent) {
            lvOutputListView.getItems().add("Greaseweazle not found!");
            if (!cboDeviceCombo.getItems().isEmpty()) {
                cboDeviceCombo.getSelectionModel().selectFirst();
            }
        }
    }
    
     /**
      * Switches the main controls on or off together, the device combo included. Every field
      * listed here must be injected from the FXML, since each one is dereferenced.
      */
     private void SetMainButtons(boolean disabled) {
         BtnGwInfo.setDisable(disabled);
         btnRead.setDisable(disabled);
         BtnTestButton.setDisable(disabled);
         btnRescan.setDisable(disabled);
         btnBandwidth.setDisable(disabled);
         BtnBatchConverter.setDisable(disabled);
         BtnConvert.setDisable(disabled);
         cboDeviceCombo.setDisable(disabled);
     }
}
