/*
 * Tells the server on a background thread that a rewarded video finished, sending the token from
 * MyRewardedAd, with progress shown meanwhile. On an OK reply the game WebView loads the reward
 * page. A null reply shows the no-internet dialog, and any other reply is only logged.
 */
package com.renririx.athleticsmaniagames;

import android.os.AsyncTask;
import android.util.Log;

import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

class EndVideoTask extends AsyncTask<String, Void, Response> {
    GameActivity activity;
    String token;

    public EndVideoTask(GameActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected Response doInBackground(String... strings) {
        // Runs off the UI thread, and the token is whatever was last set with setToken.
        return Server.sendEndVideoRequest(token);
    }
    @Override
    protected void onPostExecute(final Response response) {
        activity.hideProgress();
        if (response == null) {
            activity.showMyDialog(R.string.no_internet);
        } else if (response.isOk()) {
            Log.d("ADMOB","successful call to endVideo");
            // Loading this page only after the server accepts the end-video call keeps the reward
            // tied to a confirmed video.
            activity.getWeb().loadUrl(BL.VIDEO_REWARD_URL);
        }
        else {
            Log.d("ADMOB","failed call to endVideo");
        }
    }
}
