/*
 * Sends a password reset request for the typed email on a background task and reports the result
 * in a dialog. mForgotPassTask blocks a second request while one is running, is cleared when the
 * result arrives and is cancelled in onDestroy. The result leads to one of four messages: no
 * connection, a reset already requested, another failure, or success.
 */
package com.renririx.athleticsmaniagames.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

public class ForgotPassActivity extends MyActivity {
    /**
     * Kept as a String because it is only formatted into the lost_pw_text4 message.
     */
    private static final String RESET_TIMEOUT_MINUTES = "30";

    private EditText mEmailText;
    private ForgotPassTask mForgotPassTask;

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });

        mEmailText = findViewById(R.id.email_text);
    }

    public void onSendClick(View view) {
        // Taps while a request is running are ignored.
        if(mForgotPassTask == null) {
            mForgotPassTask = new ForgotPassTask();
            // The text is read on the UI thread and passed as the task parameter. It is not
            // checked here, so an empty email is sent as it is.
            mForgotPassTask.execute(mEmailText.getText().toString());
        }
    }

    private class ForgotPassTask extends AsyncTask<String, Void, Response> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Response doInBackground(String... params) {
            String email = params[0];
            return Server.resetPassword(email);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Cleared first so a new request can be sent after any outcome.
            mForgotPassTask = null;
            hideProgress();
            // A null response means no server answer. Any other non-ok response is mapped by its
            // error code.
            if(response == null || !response.isOk()) {
                if(response == null)
                    showMyDialog(R.string.no_internet);
                // error 2: a reset was already requested recently
                else if(response.error == 2)
                    showMyDialog(getString(R.string.lost_pw_text4, RESET_TIMEOUT_MINUTES));
                else
                    showMyDialog(R.string.lost_pw_text3);
            } else
                showMyDialog(R.string.lost_pw_text2);
        }
    }


    @Override
    protected void onDestroy() {
        // The task field is null when no request is running.
        cancelTask(mForgotPassTask);
        super.onDestroy();
    }
}
