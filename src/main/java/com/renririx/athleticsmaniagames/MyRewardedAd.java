/*
 * Pool of preloaded rewarded ads, and also the callback for the ad being shown. The constructor
 * starts n loads; loaded ads join a queue, and failed loads are replaced by new ones. show takes
 * the oldest ready ad, shows it with this object as callback, and starts one replacement load.
 * GetVideoTokenTask sets the token before show, and when the reward is earned an EndVideoTask
 * sends that token back.
 */
package com.renririx.athleticsmaniagames;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.renririx.athleticsmaniagames.activities.GameActivity;

import java.util.LinkedList;

class MyRewardedAd extends RewardedAdCallback {
    GameActivity activity;
    VideoAds videoAds;
    String adUnitId;
    /**
     * Server token for the current video; each setToken overwrites it, and it is read only when a
     * reward is earned.
     */
    String token;

    /**
     * Only loaded ads, in order of finishing; a new ad from createAd is added only by its load
     * callback.
     */
    private final LinkedList<RewardedAd> ads =  new LinkedList<>();

    public MyRewardedAd(GameActivity activity, VideoAds videoAds, String adUnitId, int n) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.videoAds = videoAds;

        for (int i = 0; i < n; i++) {
            createAd();
        }
    }

    public MyRewardedAd(GameActivity activity, VideoAds videoAds, String adUnitId) {
        this(activity, videoAds, adUnitId, 1);

    }

    private void createAd() {
        RewardedAd ad = new RewardedAd(activity, adUnitId);
        ad.loadAd(
            new AdRequest.Builder().build(),
            new MyRewardedAdLoadCallback(ad));
    }

    public void show() {
        // There is no empty check: with no loaded ad, removeFirst throws NoSuchElementException
        // before any replacement load is started.
        ads.removeFirst().show(activity, this);
        Log.d("ADMOB","Playing rewarded ad, there are " + ads.size() + " pre-loaded ads");
        createAd();
    }

    private class MyRewardedAdLoadCallback extends RewardedAdLoadCallback {
        /**
         * Each callback keeps its own ad, so the right object is queued when the SDK reports
         * success.
         */
        final RewardedAd ad;

        public MyRewardedAdLoadCallback(RewardedAd ad) {
            this.ad = ad;
        }

        @Override
        public void onRewardedAdLoaded() {
            ads.addLast(ad);
            Log.d("ADMOB","Rewarded ad loaded successfully, there are " + ads.size() + " pre-loaded ads");
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
            Log.e("ADMOB","Rewarded ad failed to load with exit code " + loadAdError.getMessage());
            Log.d("ADMOB", "Trying to load another ad instead of the failed one");
            // A failed load is replaced, which keeps the pool size steady.
            createAd();
        }
    }

    public void setToken(String token) {
        this.token=token;
    }

    @Override
    public void onRewardedAdOpened() {
        Log.d("ADMOB","onRewardedAdOpened");
    }

    @Override
    public void onRewardedAdClosed() {
        Log.d("ADMOB","onRewardedAdClosed");
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        Log.d("ADMOB","onUserEarnedReward");
        // The server is told only here; closing the ad early or a failure to show sends nothing.
        new EndVideoTask(activity, token).execute();
    }

    @Override
    public void onRewardedAdFailedToShow(AdError adError) {
        Log.d("ADMOB","onRewardedAdFailedToShow " + adError.getMessage());
    }
}
