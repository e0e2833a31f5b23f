/*
 * Registers the game's AdMob units for one GameActivity and plays them on request from URLs whose
 * place query parameter picks the ad. The constructor adds one rewarded unit and interstitials
 * keyed B and C. playInterstitial looks up the first letter of place, and playRewarded turns that
 * letter into a list index.
 */
package com.renririx.athleticsmaniagames;

import android.net.Uri;
import android.util.Log;

import com.renririx.athleticsmaniagames.activities.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoAds {

    public final ArrayList<MyRewardedAd> rewardedAds = new ArrayList<MyRewardedAd>();
    public final Map<String, MyInterstitialAd> interstitialAds = new HashMap<String, MyInterstitialAd>();

    GameActivity activity;

    public VideoAds(GameActivity activity) {
        this.activity = activity;

        rewardedAds.clear();
        interstitialAds.clear();

        this.addRewardedAd("ca-app-pub-0000000000000000/1111111111");
        this.createInterstitialAd("B", "ca-app-pub-0000000000000000/2222222222");
        this.createInterstitialAd("C", "ca-app-pub-0000000000000000/3333333333");
    }

    void createInterstitialAd(String type, String adUnitId) {
        final MyInterstitialAd interstitialAd = new MyInterstitialAd(activity, adUnitId, 1);
        interstitialAds.put(type, interstitialAd);
    }

    void addRewardedAd(String adUnitId) {
        MyRewardedAd rewardedAd = new MyRewardedAd(activity, this, adUnitId, 1);
        rewardedAds.add(rewardedAd);
    }


    /**
     * A missing or empty place falls back to B, and any other first letter without a registered
     * ad, such as A, is only logged.
     */
    public void playInterstitial(String url) {
        Uri uri = Uri.parse(url);
        String type = uri.getQueryParameter("place");
        if (type != null && type.length() > 0) {
            type = type.substring(0, 1);
        } else {
            type = "B";
        }

        if (interstitialAds.containsKey(type)) {
            interstitialAds.get(type).show();
        } else {
            Log.e("ADMOB", "No interstitial ad found for variant " + type);
        }
    }

    public void playRewarded(String url) {
        Uri uri = Uri.parse(url);
        String place = uri.getQueryParameter("place");
        // Letters map to indices counted from A: place=A gives 0 and B gives 1. Values above 4,
        // such as lowercase letters, reset to 0, while characters before A give a negative index
        // that finds no ad. With the single rewarded ad added in the constructor, only A, a
        // missing place or a reset index plays an ad.
        int id = (place != null && place.length() > 0) ? place.charAt(0) - 65 : 0;
        if (id > 4) id = 0;

        MyRewardedAd rewardedAd = (id >= 0 && id < rewardedAds.size()) ? rewardedAds.get(id) : null;

        if (rewardedAd != null) {
            PlayRewardedVideoTask playTask = new PlayRewardedVideoTask(activity, rewardedAd, url);

            playTask.execute();
        } else {
            Log.e("ADMOB", "No rewarded ad found at index " + id);
        }
    }
}
