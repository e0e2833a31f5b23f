// Stand-in for Google Mobile Ads (the ad service is not here): an interstitial ad, which loads
// from its ad unit and shows once, as a toast naming that unit.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.load(adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded();
            }
        }, new AdRequest.LoadFailure() {
            @Override
            public void failed(LoadAdError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "The interstitial wasn't loaded yet.");
            return;
        }
        loaded = false;
        Toast.makeText(context, "Interstitial ad " + adUnitId, Toast.LENGTH_SHORT).show();
    }
}
