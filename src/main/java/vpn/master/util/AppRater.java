/*
 * Two static helpers. One sends the user to this app's store listing; the other hands out a fixed
 * list of browser package names.
 */
package vpn.master.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class AppRater {

    // Browsers that a server with id 0 lets through the VPN
    private static final List<String> DEFAULT_ALLOWED_APPS = Arrays.asList(
            "com.android.chrome",
            "org.mozilla.firefox",
            "com.opera.browser",
            "com.microsoft.emmx",
            "com.brave.browser");

    // Open this app's page in the store app, or on the web when no store app takes it
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        try {
            // With no store app installed, startActivity throws ActivityNotFoundException and the
            // https page is tried; if nothing handles that either, its exception propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static List<String> getDefaultAllowedApps() {
        // The same Arrays.asList list goes to every caller; add and remove on it throw
        // UnsupportedOperationException.
        return DEFAULT_ALLOWED_APPS;
    }
}
