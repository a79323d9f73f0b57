package abbi.io.abbisdk;

/**
 * SDK-wide switches set from the app definition the server sends.
 */
public class SdkSettings {
    /**
     * Turned on by AppDefinition when the app's type is 11 (a hidden app).
     */
    public static boolean enableHiddenMode = false;
}
