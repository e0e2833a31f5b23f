/*
 * Asks the server for a video token before a rewarded ad plays. On success the token is stored on
 * MyRewardedAd and the ad is shown. If showing throws, the reward page is loaded directly and the
 * exception is logged. A refused request also loads the reward page, and a null reply shows the
 * no-internet dialog.
 */
package com.renririx.athleticsmaniagames;

import android.os.AsyncTask;
import android.util.Log;

import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.server.VideoTokenResponse;

import java.util.Arrays;

class GetVideoTokenTask extends AsyncTask<Void,Void,VideoTokenResponse> {
    GameActivity activity;
    MyRewardedAd ad;

    public GetVideoTokenTask(GameActivity activity, MyRewardedAd ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected VideoTokenResponse doInBackground(Void... args) {
        return Server.sendStartVideoRequest();
    }
    @Override
    protected void onPostExecute(final VideoTokenResponse response) {
        activity.hideProgress();
        if (response == null) {
            activity.showMyDialog(R.string.no_internet);
        } else if (response.isOk()) {
            String token = response.getToken();
            // The token must be set before show, because the reward callback reads it to build the
            // EndVideoTask.
            ad.setToken(token);
            try {
                ad.show();
            } catch (Exception e) {
                activity.getWeb().loadUrl(BL.VIDEO_REWARD_URL);
                Log.d("ADMOB","Exception when showing ad: "+e);
                if(e.getMessage() != null)
                    Log.d("ADMOB","Exception message: "+e.getMessage());
                Log.d("ADMOB", Arrays.toString(e.getStackTrace()));
            }
        }
        else {
            activity.getWeb().loadUrl(BL.VIDEO_REWARD_URL);
        }
    }
}
