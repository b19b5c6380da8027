// Stand-in for the ad SDK (there is no ad network here): the listener of an ad's load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    /**
     * Only two callbacks here; the SDK's AdListener also has onAdLoaded and onAdOpened.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
