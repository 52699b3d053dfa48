package alvero.com.javadiskboxer;

/**
 * Tells which operating system the program runs on, from the os.name property.
 */
public class OSDetector {
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    public static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    public static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().contains("linux");
}
