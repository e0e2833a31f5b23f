/*
 * Keeps a queue of preloaded interstitial ads for one ad unit. The constructor starts n loads, and
 * each ad gets its own listener. That listener adds the ad to the queue once it loads, or starts a
 * replacement load if it fails. show plays the oldest ready ad and then starts one new load, so
 * each show is balanced by one request.
 */
package com.renririx.athleticsmaniagames;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.util.LinkedList;

class MyInterstitialAd extends AdListener {
    private Context context;
    String adUnitId;

    /**
     * Holds only ads that finished loading, in completion order; ads still loading are known only
     * to their listeners.
     */
    private final LinkedList<InterstitialAd> ads = new LinkedList<>();

    public MyInterstitialAd(Context context, String adUnitId, int n) {
        this.adUnitId = adUnitId;
        this.context = context;

        for (int i = 0; i < n; i++) {
            createAd();
        }
    }

    public MyInterstitialAd(Context context, String adUnitId) {
        this(context, adUnitId, 1);
    }

    private void createAd() {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new MyInterstitialAdListener(ad));
        ad.loadAd(new AdRequest.Builder().build());
    }

    public void show() {
        // With an empty queue nothing is shown and no extra load is requested; pending loads fill
        // the queue later.
        if (ads.size() == 0) {
            Log.e("ADMOB","Trying to play interstitial ad, but there are no loaded ads");
            return;
        }

        ads.removeFirst().show();
        Log.d("ADMOB","Playing interstitial ad, there are " + ads.size() + " pre-loaded ads");
        createAd();
    }

    private class MyInterstitialAdListener extends AdListener {
        InterstitialAd ad;

        public MyInterstitialAdListener(InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            ads.addLast(ad);
            Log.d("ADMOB","Interstitial ad loaded successfully, there are " + ads.size() + " pre-loaded ads");
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.e("ADMOB","Interstitial ad failed to load with exit code " + loadAdError.getMessage());
            Log.d("ADMOB","Trying to load another ad instead of the failed one");
            // A failed ad is replaced by a fresh one, so the count of pending plus ready ads stays
            // the same.
            createAd();
        }
    }
}
