/*
 * Tells the server on a background thread that no rewarded video will play, with progress shown
 * meanwhile. On an OK reply the game WebView loads the reward page.
 */
package com.renririx.athleticsmaniagames;

import android.os.AsyncTask;
import android.util.Log;

import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

class NoVideoTask extends AsyncTask<String, Void, Response> {
    GameActivity activity;

    public NoVideoTask(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected Response doInBackground(String... strings) {
        return Server.sendNoVideoRequest();
    }
    @Override
    protected void onPostExecute(final Response response) {
        activity.hideProgress();
        // A null reply is treated as a lost connection; a non-OK reply is ignored without logging,
        // so the page stays as it was.
        if (response == null) {
            activity.showMyDialog(R.string.no_internet);
        } else if (response.isOk()) {
            Log.d("ADMOB", "no video request is true");
            activity.getWeb().loadUrl(BL.VIDEO_REWARD_URL);
        }
    }
}
