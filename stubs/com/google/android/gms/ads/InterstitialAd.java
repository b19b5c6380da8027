// Stand-in for the ad SDK (there is no ad network here): an interstitial is never loaded unless a
// test has handed one in with setTestAd; showing it closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static boolean testAd;

    private AdListener adListener;
    private boolean loaded;

    /** Only a test's own call makes an interstitial available. */
    public static void setTestAd(boolean available) {
        testAd = available;
    }

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Even with a test ad, no onAdLoaded is sent, unlike the Mobile Ads SDK, which calls
            // it when a load succeeds; callers must poll isLoaded.
            loaded = testAd;
            if (!loaded && adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }
}
