package alvero.com.javadiskboxer;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class DiskVariables {
    // 1. Singleton Instance
    private static final DiskVariables instance = new DiskVariables();

    // Config filename
    private static final String CONFIG_FILE = "config.ini";

    // 2. Public Variables
    public String gwDirectory;
    public String imageFolder;
    /**
     * Empty rather than null, because saveSettings passes this to Properties.setProperty, which
     * rejects null values.
     */
    public String lastPort = "";
    public String gwExecutable;
    public String Bitrate = "250";
    public String gwDiskdefs = "";

    public Boolean firstrun = true;

    // Use a private field to protect the State
    private File lastFullFilePath;
    /**
     * Shared by getPhysicalConfigPath, getPhysicalConfigPath100726 and OLDergetPhysicalConfigPath.
     * Whichever runs first supplies the path the others return while that file still exists.
     */
    private String cachedDiskDefPath = null;
    public File selectedSource;
    public File selectedDestination;

    // Getters
    public File getLastFullFilePath() {
        return lastFullFilePath;
    }

    // Setters
    public void setLastFullFilePath(File path) {
        this.lastFullFilePath = path;
        // Null is accepted here and clears the remembered file, so saveSettings then omits
        // LastFilePath.
        if (path != null) {
            System.out.println("Memory Updated: " + path.getAbsolutePath());
        }
    }
    // -------------------------------------

    private final ObservableList<SerialPort> portList = FXCollections.observableArrayList();

    private File hxcExecutablePath;

    private DiskVariables() {
        // --------------------------------
        // 1. DETECT OS
        // We grab the OS string once to avoid repeated lookups
        String os = System.getProperty("os.name").toLowerCase();
        // True for any OS name without "win", macOS included, so every non-Windows system takes
        // the Linux defaults and cleanup.
        boolean isLinux = !os.contains("win");

        // -----------------------------------------------
        // 2. Set  WINDOWS Defaults
        if (!isLinux) {
            this.gwDirectory = "C:\\greaseweazle-1.23";
            this.imageFolder = "C:\\exports";
            this.gwExecutable = "gw.exe";
            this.gwDiskdefs = "diskdefs.cfg";
        }
        else {
            // Linux/Mac Defaults
            this.gwDirectory = "";
            this.imageFolder = System.getProperty("user.home") + "/exports";
            this.gwExecutable = "gw";
            this.gwDiskdefs = "diskdefs.cfg";
        }

        // --- FALLBACK LOGIC FOR LINUX ---
        // 3. APPLY THE "GAUNTLET" (Linux Cleanup)
        if (isLinux) {

            // A. Scrape Windows Drive Letters from Path
            // If gwDirectory is "C:/greaseweazle-1.23", we must clear it for Linux.
            if (this.gwDirectory != null) {
                this.gwDirectory = this.gwDirectory.replace('\\', '/');
                // After the slash swap, "C:\\greaseweazle-1.23" becomes "C:/greaseweazle-1.23",
                // which contains ":/" and is cleared.
                if (this.gwDirectory.contains(":/")) {
                    System.out.println("DEBUG: Scrapping Windows drive path for Linux.");
                    this.gwDirectory = ""; // Reset to empty so apps use relative paths
                }
            }

            // B. Cleanup Executable (Remove .exe)
            if (this.gwExecutable != null) {
                this.gwExecutable = this.gwExecutable.replace('\\', '/');
                if (this.gwExecutable.toLowerCase().endsWith(".exe")) {
                    System.out.println("DEBUG: Removing .exe extension for Linux.");
                    // Drops the last four characters, so "gw.exe" (6 chars) becomes "gw".
                    this.gwExecutable = this.gwExecutable.substring(0, this.gwExecutable.length() - 4);
                }
            }

            // C. Cleanup Diskdefs (Strip a leading slash)
            if (this.gwDiskdefs != null) {
                this.gwDiskdefs = this.gwDiskdefs.replace('\\', '/');
                if (this.gwDiskdefs.startsWith("/")) {
                    // A leading slash would make the name absolute. "/diskdefs.cfg" becomes
                    // "diskdefs.cfg".
                    this.gwDiskdefs = this.gwDiskdefs.substring(1);
                }
            }

            // D. Fix Image Folder (Windows Drive Letters)
            if (this.imageFolder != null) {
                this.imageFolder = this.imageFolder.replace('\\', '/');
                // Matches any value starting with a drive letter and colon, such as "C:/exports",
                // and replaces it with the home folder's exports directory.
                if (this.imageFolder.matches("^[a-zA-Z]:.*")) {
                    this.imageFolder = System.getProperty("user.home") + "/exports";
                }
            }
        }
    }

    // 3. The Getter (How others talk to this class)
    public static DiskVariables getInstance() {
        return instance;
    }

    // 1. GETTER
    public File getHxcExecutablePath() {
        return hxcExecutablePath;
    }

    // 2. SETTER 
    public void setHxcExecutablePath(File path) {
        this.hxcExecutablePath = path;
        // The path must not be null, because its absolute path is printed unconditionally.
        System.out.println("Singleton updated HxC path to: " + path.getAbsolutePath());
    }


    // ---------------------------------------------------------
    // LOGIC TO LOAD AND SAVE SETTINGS
    // ---------------------------------------------------------

    // HELPERS
    // Get the folder, but check if it exists. If not, use User Profile.
    public File getSafeImageFolder() {
        File folder = new File(this.imageFolder);
        if (folder.exists() && folder.isDirectory()) {
            return folder;
        }
        // Fallback if the config path is invalid (e.g. Drive D: is missing)
        return new File(System.getProperty("user.home")); 
    }

    // gw.exe started directly, without cmd.exe, so that no shell reads the file names passed to
    // it: the one in gwDirectory (the working directory when blank) if there, else the bare
    // name, which Windows looks up on PATH.
    public String getWindowsGwExecutable() {
        File gwExe = new File(gwDirectory == null || gwDirectory.isBlank() ? "." : gwDirectory, "gw.exe");
        return gwExe.isFile() ? gwExe.getAbsolutePath() : "gw.exe";
    }

    // Loads all saved configuration from 'config.ini'.
    // Updates the public fields so the rest of the app uses the saved values.
    public void loadSettings() {
        Properties props = new Properties();
        // Relative name, so the file is read from and written to the process working directory.
        File file = new File(CONFIG_FILE);

        if (!file.exists()) {
            return; // File doesn't exist yet (first run), keep defaults
        }

        try (InputStream is = new FileInputStream(file)) {
            props.load(is);

            // Update public fields with saved values, or keep default if not found
            this.gwDirectory = props.getProperty("GwDirectory", this.gwDirectory);
            this.imageFolder = props.getProperty("ImageFolder", this.imageFolder);
            this.lastPort = props.getProperty("LastPort", this.lastPort);
            this.Bitrate = props.getProperty("Bitrate", this.Bitrate);
            this.gwExecutable = props.getProperty("GwExecutable", this.gwExecutable);

            // Load HxC path if it exists
            String hxcPath = props.getProperty("HxcPath");
            if (hxcPath != null) {
                this.hxcExecutablePath = new File(hxcPath);
            }

            // Load last file used (optional, but nice to have)
            String lastFile = props.getProperty("LastFilePath");
            if (lastFile != null) {
                this.lastFullFilePath = new File(lastFile);
            }

        } catch (IOException e) {
            // On a read error the exception is only printed; fields assigned before the failure
            // keep their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    // Save settings to 'config.ini'
    public void saveSettings() {
        Properties props = new Properties();

        // 1. Add all the current values to the Properties object
        props.setProperty("GwDirectory", this.gwDirectory);
        props.setProperty("ImageFolder", this.imageFolder);
        props.setProperty("LastPort", this.lastPort);
        props.setProperty("Bitrate", this.Bitrate);
        props.setProperty("GwExecutable", this.gwExecutable);

        if (this.hxcExecutablePath != null) {
            props.setProperty("HxcPath", this.hxcExecutablePath.getAbsolutePath());
        }
        if (this.lastFullFilePath != null) {
            props.setProperty("LastFilePath", this.lastFullFilePath.getAbsolutePath());
        }

        // 2. Write to file
        try (OutputStream os = new FileOutputStream(CONFIG_FILE)) {
            // Rewrites the whole file, so HxcPath or LastFilePath disappear from it when their
            // fields are null.
            props.store(os, "Greaseweazle GUI Settings");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // ---------------------------------------------------------
    // LOGIC FOR UI BUTTONS (Prevent Duplicate Code)
    // ---------------------------------------------------------

    // --- GW CLI Browse gw.exe button from Settings screen ---
    public void chooseGwExecutable(Stage stage) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Locate gw.exe");
        // The executable has no extension off Windows, so the filter is only set on Windows.
        if (OSDetector.IS_WINDOWS) {
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Greaseweazle Executable", "*.exe"));
        }

        // Start looking in the current configured directory
        File defaultDir = new File(this.gwDirectory);
        if (defaultDir.exists()) {
            chooser.setInitialDirectory(defaultDir);
        }

        File selected = chooser.showOpenDialog(stage);

        if (selected != null) {
            // Update the parent folder
            this.gwDirectory = selected.getParent();
            // Update just the executable name
            this.gwExecutable = selected.getName();
            // Save immediately
            saveSettings();
            System.out.println("Updated GW Tool to: " + gwDirectory + "\\" + gwExecutable);
        }
    }

    // Scan for available COM ports. Safe to call multiple times (avoids duplicates).
    public void refreshPorts() {
        SerialPort[] ports = SerialPort.getCommPorts();
        // setAll replaces the contents in one change, so ports that vanished are removed and none
        // are listed twice.
        portList.setAll(ports);
    }

    // Get the list of available ports.
    public ObservableList<SerialPort> getPortList() {
        return portList;
    }

    // --- GW CLI Browse the Greaseweazle Project Directory.  ---
    public void chooseGwDirectory(Stage stage) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Greaseweazle Folder");

        // Try to make the chooser open where we are currently
        File defaultDir = new File(this.gwDirectory);
        if (defaultDir.exists()) {
            chooser.setInitialDirectory(defaultDir);
        }

        File selected = chooser.showDialog(stage);
        if (selected != null) {
            this.gwDirectory = selected.getAbsolutePath();
            saveSettings(); // Save immediately
        }
    }
    // --- GW CLI Browse Image Output Directory/Folder  ---
    public void chooseImageFolder(Stage stage) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Default Save Folder");

        // Try to make the chooser open where we are currently
        File defaultDir = new File(this.imageFolder);
        if (defaultDir.exists()) {
            chooser.setInitialDirectory(defaultDir);
        }

        File selected = chooser.showDialog(stage);
        if (selected != null) {
            this.imageFolder = selected.getAbsolutePath();
            saveSettings(); // Save immediately
        }
    }

    /**
     * Extracts the diskdefs resource folder to a new temp directory and writes
     * linked_master_diskdefs.cfg, with each quoted import rewritten to an absolute path. Returns
     * that file's path and reuses it until the file is deleted.
     */
    public String getPhysicalConfigPath() throws IOException {
        // Return existing cache if valid
        if (cachedDiskDefPath != null) {
            Path checkFile = Paths.get(cachedDiskDefPath);
            if (Files.exists(checkFile)) return cachedDiskDefPath;
        }

        // 1. Create the destination folder
        Path tempDir = Files.createTempDirectory("gw_diskdefs_dir");
        // deleteOnExit runs in reverse order of registration, so this directory, registered first,
        // is attempted after the files registered below.
        tempDir.toFile().deleteOnExit();

        // ============================================================
        // Use the containing Class OR ClassLoader to find the resource.
        // ============================================================
        URL anchorUrl = getClass().getResource("/diskdefs/diskdefs.cfg");

        // Fallback: Try without the leading slash using the ClassLoader explicitly
        if (anchorUrl == null) {
            // ClassLoader resource names are always relative to the classpath root and take no
            // leading slash.
            anchorUrl = getClass().getClassLoader().getResource("diskdefs/diskdefs.cfg");
        }

        if (anchorUrl == null) {
            throw new FileNotFoundException("Could not find 'diskdefs/diskdefs.cfg' via Class or ClassLoader.");
        }

        // 2. Resolve the "Real" path of the folder we are looking at
        URI uri;
        try {
            uri = anchorUrl.toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI for diskdefs anchor file", e);
        }

        FileSystem jarFs = null;
        Path sourceDir;

        // 3. Determine if we are in a JAR or on the plain file system
        if ("jar".equalsIgnoreCase(uri.getScheme())) {
            // --- JAR MODE ---
            try {
                jarFs = FileSystems.newFileSystem(uri, Collections.emptyMap());
            } catch (FileSystemAlreadyExistsException e) {
                // The jar file system is left open by this method, so a second extraction after
                // the temp file is deleted lands here and reuses it.
                jarFs = FileSystems.getFileSystem(uri);
            }
            // In a JAR, the anchor path is absolute inside the zip
            sourceDir = jarFs.getPath("/diskdefs");
        } else {
            // --- FILE SYSTEM MODE ---
            // Get the PARENT of the found file!
            // If we found "src/main/resources/diskdefs/diskdefs.cfg",
            // we want to start walking at "src/main/resources/diskdefs/"
            sourceDir = Paths.get(uri).getParent();
        }

        // 4. Copy ALL files from sourceDir to tempDir
        try (Stream<Path> stream = Files.walk(sourceDir)) {
            // Files.walk lists sourceDir itself first, which the check below skips.
            for (Path source : stream.toList()) {
                if (source.equals(sourceDir)) continue; // Skip the root folder itself

                // Calculate relative path
                String relativeString = sourceDir.relativize(source).toString();
                if (relativeString.startsWith("/") || relativeString.startsWith("\\")) {
                    // A leading separator would make the string absolute, and resolve would then
                    // ignore tempDir.
                    relativeString = relativeString.substring(1);
                }

                Path destination = tempDir.resolve(relativeString);

                // The walk visits a folder before its contents, but parents are still created
                // below in case a file comes first.
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                } else {
                    if (destination.getParent() != null) Files.createDirectories(destination.getParent());
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    destination.toFile().deleteOnExit();
                }
            }
        }

        // ============================================================
        //  5. PATCH PATHS DYNAMICALLY:  Convert relative paths in master config to absolute paths for GW CLI
        // ============================================================
        Path extractedMainCfg = tempDir.resolve("diskdefs.cfg");
        Path linkedMasterCfg = tempDir.resolve("linked_master_diskdefs.cfg");

        if (!Files.exists(extractedMainCfg)) {
            throw new FileNotFoundException("Missing 'diskdefs.cfg' inside extracted temp directory.");
        }

        // Only lines starting with "import " and holding a quote are changed. import "ibm.cfg"
        // becomes import "<tempDir>/ibm.cfg"; text after the last quote is not written back.
        try (BufferedReader reader = Files.newBufferedReader(extractedMainCfg);
             BufferedWriter writer = Files.newBufferedWriter(linkedMasterCfg)) {

            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("import ") && trimmed.contains("\"")) {
                    try {
                        int firstQuote = line.indexOf("\"");
                        int lastQuote = line.lastIndexOf("\"");
                        String aliasPart = line.substring(0, firstQuote).trim(); // e.g. import "..."
                        // With a single quote, firstQuote equals lastQuote and substring throws;
                        // the catch below then copies the line unchanged.
                        String filename = line.substring(firstQuote + 1, lastQuote); // e.g. ibm.cfg

                        // Turn that file name into a fully verified, local absolute drive path
                        Path absoluteTargetFile = tempDir.resolve(filename).toAbsolutePath();

                        // Force sanitize to standard forward slashes (safe for Windows Java arguments)
                        String safePathString = absoluteTargetFile.toString().replace("\\", "/");

                        writer.write(aliasPart + " \"" + safePathString + "\"");
                        writer.newLine();
                    } catch (Exception ex) {
                        System.err.println("Failed linking import line path dynamically, copying raw: " + line);
                        writer.write(line);
                        writer.newLine();
                    }
                } else {
                    writer.write(line);
                    writer.newLine();
                }
            }
        }

        linkedMasterCfg.toFile().deleteOnExit();
        cachedDiskDefPath = linkedMasterCfg.toAbsolutePath().toString();

        System.out.println("--- Master configuration generated successfully ---");
        System.out.println("Path: " + cachedDiskDefPath);
        System.out.println("---------------------------------------------------");
        return cachedDiskDefPath;
    }

    /**
     * Copies every file under the "/diskdefs" resource folder flat into a temp directory and
     * returns diskdefs.cfg itself, with import lines untouched.
     */
    public String getPhysicalConfigPath100726() throws IOException {
        // 1. If we already extracted it for this session, return the cached path
        if (cachedDiskDefPath != null) {
            Path checkFile = Paths.get(cachedDiskDefPath);
            if (Files.exists(checkFile)) {
                return cachedDiskDefPath;
            }
        }

        // 2. Create a temporary directory to hold our config files.
        // We use createTempDirectory because the 'import' command in the cfg
        // expects all files referenced by 'diskdefs.cfg' to be in the same folder.
        Path tempDir = Files.createTempDirectory("gw_diskdefs_dir");
        tempDir.toFile().deleteOnExit();

        // 3. Locate the 'diskdefs' folder in the classpath (Resources)
        URI uri;
        FileSystem customFileSystem = null;

        try {
            var resourceUrl = getClass().getResource("/diskdefs");
            // If we are on the file system (file:/), toURI() finds it directly.
            uri = resourceUrl.toURI();
        } catch (URISyntaxException | NullPointerException e) {
            throw new FileNotFoundException("Could not find 'diskdefs' folder in classpath.");
        }

        try {
            Path sourcePath;

            // CHECK: Are we running inside a .jar file?
            if (uri.getScheme().equals("jar")) {
                // YES: We need a special FileSystem to walk inside the zip
                try {
                    customFileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    customFileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                sourcePath = customFileSystem.getPath("/diskdefs");
            } else {
                // NO: We are on the file system, simple path works
                sourcePath = Paths.get(uri);
            }

            // 4. Walk the source folder and copy EVERYTHING to our temp folder
            try (Stream<Path> walk = Files.walk(sourcePath)) {
                // Checked IOExceptions cannot leave the lambda, so a copy failure surfaces as an
                // unchecked RuntimeException, not IOException.
                walk.forEach(source -> {
                    try {
                        // Skip directories
                        if (Files.isDirectory(source)) return;

                        // Calculate relative name (e.g., "ibm.cfg")
                        String filename = source.getFileName().toString();
                        // Only the file name is kept, so files in subfolders land beside
                        // diskdefs.cfg and same-named files overwrite each other.
                        Path destination = tempDir.resolve(filename);

                        // Copy file to temp directory
                        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                        destination.toFile().deleteOnExit();

                    } catch (IOException e) {
                        throw new RuntimeException("Failed to copy diskdefs file: " + source, e);
                    }
                });
            }

        } finally {
            // Closing the zip file system lets a later FileSystems.newFileSystem for the same jar
            // succeed.
            if (customFileSystem != null && customFileSystem.isOpen()) {
                customFileSystem.close();
            }
        }

        // 5. Verify and Cache the Main Config File
        Path mainCfgFile = tempDir.resolve("diskdefs.cfg");
        // This is the main file that should contain the import statements of all other config files.

        if (!Files.exists(mainCfgFile)) {
            throw new FileNotFoundException("Extracted folder, but 'diskdefs.cfg' was missing inside it.");
        }

        cachedDiskDefPath = mainCfgFile.toAbsolutePath().toString();

        System.out.println("--- Files extracted to temp directory ---");

        // Listing is only printed to the console; it does not affect the returned path.
        try (Stream<Path> files = Files.list(tempDir)) {
            // Loop through the stream and print each file name
            files.forEach(f -> System.out.println(f.getFileName()));
        }

        System.out.println("---------------------------------------");

        return cachedDiskDefPath;
    }

    /**
     * Copies the single resource "/diskdefs.cfg" to a fresh temp file on every call and caches its
     * path, which getPhysicalConfigPath will then return while it exists.
     */
    public String OLDergetPhysicalConfigPath() throws IOException {
        // 1. Try to find the resource
        InputStream stream = getClass().getResourceAsStream("/diskdefs.cfg");

        // 2. Try without leading slash (Safety net for Linux/JAR differences)
        if (stream == null) {
            // Without a leading slash the name resolves against this class's package,
            // alvero/com/javadiskboxer.
            stream = getClass().getResourceAsStream("diskdefs.cfg");
        }

        // 3. Debugging Check
        if (stream == null) {
                throw new FileNotFoundException("Resource diskdefs.cfg not found in classpath.");
        }

        // 4. Use try-with-resources to close the stream automatically
        try (InputStream is = stream) {

            // 5. Create temp file
            Path tempFile = Files.createTempFile("diskdefs_tmp", ".cfg");
            tempFile.toFile().deleteOnExit();

            // 6. Copy stream to temp file
            Files.copy(is, tempFile, StandardCopyOption.REPLACE_EXISTING);

            // 7. Cache path
            cachedDiskDefPath = tempFile.toAbsolutePath().toString();
            return cachedDiskDefPath;

        }
    }

    /**
     * Looks up gwDiskdefs relative to this class's package and returns null on any failure instead
     * of throwing. It leaves cachedDiskDefPath untouched.
     */
    public String getPhysicalConfigPathOLD() throws IOException {
        try {
            // 1. Look for the config file INSIDE the JAR/Classpath
            try (InputStream is = getClass().getResourceAsStream(gwDiskdefs)) {
                if (is == null) {
                    System.err.println("CRITICAL: Resource not found: " + gwDiskdefs);
                    return null;
                }

                // 2. Create a real temp file
                Path tempFile = Files.createTempFile("diskdefs_tmp", ".cfg");
                tempFile.toFile().deleteOnExit();

                // 3. Copy data
                Files.copy(is, tempFile, StandardCopyOption.REPLACE_EXISTING);

                String finalPath = tempFile.toAbsolutePath().toString();
                System.out.println("Config extracted to: " + finalPath);
                return finalPath;
            }
        } catch (IOException e) {
            System.err.println("Failed to extract config file: " + e.getMessage());
            return null;
        }
    }

}
