/*
 * Signs the user in with a login name and password, or through Facebook, and then opens the game.
 * Both paths end in a LoginTask that sends the device id to the server off the main thread. On
 * success, the response is stored as the active login and set as the app's current login,
 * GameActivity starts, and this activity finishes with RESULT_LOGGED_IN. The Facebook path depends
 * on onActivityResult passing results to the callback manager, which calls mFbCallback; its access
 * token reaches the server once a Graph "me" request returns. Failures show a dialog that matches
 * the cause.
 */
package com.renririx.athleticsmaniagames.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.Helper;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends MyActivity {

    private CallbackManager mCallbackManager;
    private EditText mLoginText;
    private EditText mPassText;
    private TextView mForgotPassText;

    /**
     * Non-null while a login request is running: onLoginClick won't start a second request,
     * onPostExecute clears it and onDestroy cancels it.
     */
    private LoginTask mLoginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keep the navigation bar hidden whenever the system UI becomes visible again
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener((visibility) -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    }
                });

        // Must exist before any Facebook login starts, because onActivityResult forwards every
        // result to it.
        mCallbackManager = CallbackManager.Factory.create();

        mLoginText = findViewById(R.id.login_text);
        mPassText = findViewById(R.id.password_text);

        mForgotPassText = findViewById(R.id.forgot_pass_text);
        // Wrapping the string in a <u> tag and passing it through Html.fromHtml shows the
        // forgot-password text underlined.
        mForgotPassText.setText(Html.fromHtml("<u>" + getString(R.string.lost_pw) + "</u>"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onCloseClick(View view) {
        onBackPressed();
    }

    public void onLoginClick(View view) {
        // Taps are ignored while a request is running. The field contents are sent as typed, empty
        // or not, and the server's answer decides the outcome.
        if (mLoginTask == null) {
            mLoginTask = new LoginTask(Settings.getDeviceId(this), mLoginText.getText().toString(), mPassText.getText().toString());
            mLoginTask.execute();
        }
    }

    /**
     * Asks Facebook only for the email permission and registers mFbCallback on the shared
     * LoginManager before the login starts, so the result can reach it.
     */
    public void onFbLoginClick(View view) {
        LoginManager loginManager = LoginManager.getInstance();

        ArrayList<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("email");

        loginManager.registerCallback(mCallbackManager, mFbCallback);

        loginManager.logInWithReadPermissions(this, permissionNeeds);
    }

    private FacebookCallback<LoginResult> mFbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The token string is taken before the Graph request so that the asynchronous callback
            // can pass it to the server.
            final String accessToken = loginResult.getAccessToken().getToken();

            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // The email is used only for a debug toast. The server login needs just the
                    // device id and the token, and it starts even when the Graph request returns
                    // no object.
                    String email = object != null ? object.optString("email") : null;
                    Helper.debugToast(LoginActivity.this, email);
                    mLoginTask = new LoginTask(Settings.getDeviceId(LoginActivity.this), accessToken);
                    mLoginTask.execute();
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
            // An authorization error logs out a stored Facebook token and shows no dialog; any
            // other error shows the not-connected dialog.
            if (e instanceof FacebookAuthorizationException) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            } else
                showMyDialog(R.string.fb_no_connected);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onForgotPassClick(View view) {
        startActivity(ForgotPassActivity.class);
    }

    private void showGame() {
        startActivity(GameActivity.class);
        // RESULT_LOGGED_IN goes back to the activity that started this one.
        setResult(RESULT_LOGGED_IN);
        finish();
    }

    @Override
    protected void onDestroy() {
        cancelTask(mLoginTask);
        super.onDestroy();
    }

    /**
     * The constructor used picks the path: with an access token, doInBackground calls fbLogin,
     * otherwise the password login. Progress shows before the request and is hidden when it
     * returns.
     */
    private class LoginTask extends AsyncTask<Void, Void, LoginResponse> {
        private String uuid;
        private String login;
        private String pass;

        private String accessToken;

        public LoginTask(String uuid, String login, String pass) {
            this.uuid = uuid;
            this.login = login;
            this.pass = pass;
        }

        public LoginTask(String uuid, String accessToken) {
            this.uuid = uuid;
            this.accessToken = accessToken;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected LoginResponse doInBackground(Void... params) {
            if (accessToken != null) {
                return Server.fbLogin(uuid, accessToken);
            } else {
                return Server.login(uuid, login, pass);
            }
        }

        @Override
        protected void onPostExecute(LoginResponse response) {
            mLoginTask = null;
            hideProgress();

            // A null response means the server was not reached and shows the no-internet dialog. A
            // non-ok response shows the Facebook or bad-login message, depending on which
            // constructor built this task.
            if (response != null && response.isOk()) {
                Settings.storeLoginSetActive(getApplicationContext(), response);
                AthleticsApplication.currentLogin = response;
                showGame();
            } else {
                if (response == null) {
                    showMyDialog(R.string.no_internet);
                } else if (accessToken != null) {
                    showMyDialog(R.string.fb_no_connected);
                } else {
                    showMyDialog(R.string.bad_login);
                }
            }
        }
    }
}
