/*
 * Entry point that passes the command-line arguments unchanged to App.main.
 */
package alvero.com.javadiskboxer;

public class Launcher {
    public static void main(String[] args) {
        App.main(args);
    }
}
