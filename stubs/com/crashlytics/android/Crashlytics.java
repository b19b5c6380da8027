// Stand-in for the crash reporting SDK (no reporting service here): it logs what it is handed.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only writes to the log here; the real SDK records a non-fatal report.
        Log.e("Crashlytics", "logged", throwable);
    }
}
