package alvero.com.javadiskboxer;

/**
 * Tells which operating system the program runs on, read once from the os.name property.
 */
public class OSDetector {
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static final boolean IS_WINDOWS = OS.contains("win");
    public static final boolean IS_MAC = OS.contains("mac");
    public static final boolean IS_LINUX = OS.contains("nux") || OS.contains("nix");
}
