// Stand-in for Google Mobile Ads (the ad service is not here): the interstitial ad's listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
