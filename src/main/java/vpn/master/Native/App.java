/*
 * Gives Java code static access to strings produced by the native library "app", which is loaded
 * when the class is first used. None of these values are held in Java.
 */
package vpn.master.Native;

public class App {

    static {
        // This runs once, when the class is initialized. If the library cannot be found, it throws
        // UnsatisfiedLinkError, and every later use of the class fails.
        System.loadLibrary("app");
    }

    /**
     * Get the base banner unitid to use in ads.
     */
    public static native String getBannerUnit();

    /**
     * Get the base interstial unitid to use in ads.
     */
    public static native String getInterstitialUnit();

    /**
     * Get the banner unitid to use in chooser dialog.
     */
    public static native String getServerListBannerUnit();

    /**
     * Get the interstial unitid to use before showing speedtest.
     */
    public static native String getSpeedtestInterstitialUnit();

    /**
     * Get the link of server list
     */
    public static native String ServerLink();

    /**
     * Get the link of privacy policy
     */
    public static native String PrivacyPolicyLink();
}
