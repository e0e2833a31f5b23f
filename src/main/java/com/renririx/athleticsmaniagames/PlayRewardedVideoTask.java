/*
 * First step of the rewarded-video flow: asks the server at the given URL whether a video may
 * play. If yes, GetVideoTokenTask fetches a token and shows the ad; if no, NoVideoTask reports
 * that; a null reply shows the no-internet dialog.
 */
package com.renririx.athleticsmaniagames;

import android.os.AsyncTask;

import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

class PlayRewardedVideoTask extends AsyncTask<Void, Void, Response> {

    GameActivity activity;
    MyRewardedAd ad;
    String url;

    public PlayRewardedVideoTask(GameActivity activity, MyRewardedAd ad, String url) {
        this.url = url;
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected Response doInBackground(Void... args) {
        return Server.getIfCanPlayVideo(url);
    }

    @Override
    protected void onPostExecute(final Response response) {
        // Hidden here because the next task's onPreExecute shows progress again.
        activity.hideProgress();
        if (response != null) {
            if (response.isOk()) {
                // Each follow-up task is started from onPostExecute on the UI thread, which
                // AsyncTask.execute requires.
                new GetVideoTokenTask(activity, ad).execute();
            } else
                new NoVideoTask(activity).execute();
        } else {
            activity.showMyDialog(R.string.no_internet);
        }
    }
}
