package com.renririx.athleticsmaniagames.server;

import android.os.AsyncTask;

/**
 * Sends an error report (the failed request and the device info) to the server in the background.
 */
public class SendErrorTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... messages) {
        ServerInterface.post(Server.API_URL + "error", new ServerInterface.Params().add("message", messages[0]));
        return null;
    }
}
