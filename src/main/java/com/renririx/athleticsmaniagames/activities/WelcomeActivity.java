/*
 * The welcome screen plays an optional splash video and decides whether to open the game, the
 * accounts screen, or to stay and show the sign-in buttons. onCreate calls startApp, which either
 * checks the active stored login in a background task, marks that stored accounts exist, or marks
 * the login check as done. The splash completion and the login check each set a flag and then call
 * proceedIfReady, which acts only once the splash flag is set along with another condition. A new
 * user goes through Google Sign-In, whose result feeds CreateUserTask. Both tasks store a good
 * response and set the shared AthleticsApplication.currentLogin before proceeding.
 */
package com.renririx.athleticsmaniagames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.Languages;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Services;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.UserConsent;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.Helper;
import com.renririx.athleticsmaniagames.tools.MyDialog;

public class WelcomeActivity extends MyActivity {

    /**
     * Each task field is null while no task runs. checkLastLogin tests this before starting a new
     * check, and each task clears its own field in onPostExecute.
     */
    private CheckLoginTask mCheckLoginTask;
    private CreateUserTask mCreateUserTask;
    /**
     * Set once there is no active login to verify, or once the server check has answered with a
     * response.
     */
    private boolean mCheckLoginDone = false;
    private boolean mSplashDone = false;
    private MediaPlayer mPlayer;
    private View mSplash;
    private Button buttonSignIn;
    private Button buttonImNew;
    /**
     * Set by startApp when stored logins exist but none is active. proceedIfReady then opens the
     * accounts screen after the splash, without waiting for mCheckLoginDone.
     */
    private boolean mProceedToAccounts = false;
    /**
     * Keeps the Google result apart from the consent request, which uses request code 0.
     */
    private final static int REQ_GOOGLE_SIGN_IN = 2000;

    /**
     * The skipSplash extra is read in onCreate. When true, the splash is marked done at once.
     */
    public static void start(Activity activity, boolean skipSplash) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra("skipSplash", skipSplash);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The navigation bar is hidden again on every resume, because leaving and returning can
        // bring it back.
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The consent screen is started for a result, and the welcome setup below still runs
        // underneath it. RESULT_LOGGED_IN from it closes this activity in onActivityResult.
        if (!UserConsent.haveConsent()) {
            // No consent given yet, open the consent screen
            Log.d("CONSENT", "Consent was never given, opening Consent screen");
            Intent intent = new Intent(this, ConsentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent,0);
        }

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The immersive flags are reapplied whenever the fullscreen bit is cleared, for
                // example when the system bars are shown.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });

        // Make Link clickable
        TextView gdpr = findViewById(R.id.gdpr);
        gdpr.setMovementMethod(LinkMovementMethod.getInstance());

        buttonSignIn = findViewById(R.id.button_sign_in);
        buttonImNew = findViewById(R.id.button_im_new);

        mSplash = findViewById(R.id.splash);
        final ProgressBar progressBar = findViewById(R.id.progress);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // This returns before startApp, so no login check, splash or low-memory warning runs.
        if (AthleticsApplication.currentLogin != null) {
            // Already logged in, go straight to the game
            GameActivity.start(this);
            finish();
            return;
        }
        // startApp runs before the splash starts, so the server login check can proceed while the
        // video plays.
        startApp();

        // Log the ID for ad debugging
        String deviceId = Settings.getDeviceId(this);
        Log.d("ADMOB", deviceId);

        if (!getIntent().getBooleanExtra("skipSplash", false)) {
            // Play the splash video unless asked to skip it
            try {
                final VideoView videoView = findViewById(R.id.videoView);
                Uri uri = Uri.parse("android.resource://" + getPackageName()
                        + "/" + R.raw.animation1);
                videoView.setVideoURI(uri);
                // The spinner's current visibility is saved so the completion listener can restore
                // it once the video ends.
                final int visibility = progressBar.getVisibility();
                progressBar.setVisibility(View.GONE);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // The splash audio is muted when music is disabled in the settings.
                        if (!Settings.isMusicEnabled(WelcomeActivity.this)) {
                            mediaPlayer.setVolume(0, 0);
                        }

                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        progressBar.setVisibility(visibility);
                        videoView.setVisibility(View.INVISIBLE);
                        mSplashDone = true;
                        proceedIfReady();
                    }
                });
                mSplash.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            } catch (Exception e) {
                mSplashDone = true;
                proceedIfReady();
            }
        } else {
            mSplashDone = true;
            proceedIfReady();
        }
    }

    private void startApp() {
        // Check if we logged in already
        if (Settings.getActiveLogin(getApplicationContext()) != null && mCheckLoginTask == null) {
            checkLastLogin();
        } else if (Settings.hasStoredLogin(getApplicationContext())) {
            mProceedToAccounts = true;
        } else {
            mCheckLoginDone = true;
        }
    }

    /**
     * If services are not initialized or no client is available, no sign-in activity is started
     * and the progress shown by onNewClick is hidden again.
     */
    private void googleSignIn() {
        Log.d("SERVICES","Starting Google Sign In");
        Services services = Services.getInstance();
        // When services are not initialised, the spinner is hidden and the user stays on this
        // screen.
        if (services.isInitialized()) {

            GoogleSignInClient googleClient = services.getGoogleClient();
            if (googleClient == null) {
                Log.e("SERVICES","Could not get Google Sign In client");
                hideProgress();
                return;
            }
            Intent signInIntent = googleClient.getSignInIntent();
            startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN);
        } else {
            hideProgress();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Google result is handled whatever the result code. Other requests close this screen
        // only on RESULT_LOGGED_IN.
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            // The Google result is passed on even when the user cancels. handleSignInResult
            // handles a failed task itself.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (resultCode == RESULT_LOGGED_IN) {
            // close
            finish();
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = null;
            String googleAccountToken = "";

            // If the sign-in task failed, no exception is raised here. The user is still created,
            // with the token left as the empty string.
            if (completedTask.isSuccessful()) {
                // getResult with ApiException.class rethrows a failure as ApiException. That
                // exception is caught below, which hides the spinner and shows create_fail.
                account = completedTask.getResult(ApiException.class);

                googleAccountToken = account.getIdToken();
            }
            mCreateUserTask = new CreateUserTask();
            mCreateUserTask.execute(Settings.getDeviceId(this),googleAccountToken);
        } catch (ApiException e) {
            // The numeric status is turned into a readable name for the log only.
            String message = CommonStatusCodes.getStatusCodeString(e.getStatusCode());
            Log.e("GOOGLESIGNIN", "Google Sign In failed with code " + e.getStatusCode() + ", message: " + message);
            hideProgress();
            showMyDialog(R.string.create_fail);
        }
    }

    private void checkLastLogin() {
        LoginResponse last = Settings.getActiveLogin(getApplicationContext());
        // The null check keeps a Retry press from starting a second check while one is still
        // running.
        if (last != null && mCheckLoginTask == null) {
            mCheckLoginTask = new CheckLoginTask(this);
            mCheckLoginTask.execute(last.userId);
        }
    }

    private class CheckLoginTask extends AsyncTask<Long, Void, LoginResponse> {

        private String deviceId;

        public CheckLoginTask(Context context) {
            deviceId = Settings.getDeviceId(context);
        }

        protected LoginResponse doInBackground(Long... params) {
            long userId = params[0];

            // Wait for the campaign to be loaded, checking every 500ms. Max wait 2s
            int counter = 0;
            // The loop sleeps at most 4 times at 500 ms each, so it waits up to 2 s. The login
            // then goes ahead whether or not the campaign has loaded.
            while (counter < 4 && AthleticsApplication.campaign == null) {
                Helper.sleep(500);
                counter++;
            }

            return Server.loginIfExist(deviceId, userId);
        }

        protected void onPostExecute(LoginResponse response) {
            // The field is cleared first, so the Retry button in showConnectionFailedDialog can
            // start a new check.
            mCheckLoginTask = null;
            hideProgress();
            // A null response shows the retry dialog, and both flags stay unchanged. A response
            // that is not ok still marks the check done without a login, so proceedIfReady falls
            // through to showing the sign-in buttons.
            if (response == null) {
                showConnectionFailedDialog();
            } else if (response.isOk()) {
                Settings.storeLoginSetActive(WelcomeActivity.this, response);
                AthleticsApplication.currentLogin = response;

                mCheckLoginDone = true;
                proceedIfReady();
            } else {
                Helper.debugToast(WelcomeActivity.this, "Login uuid not exists");
                mCheckLoginDone = true;
                proceedIfReady();
            }
        }
    }

    private class CreateUserTask extends AsyncTask<String, Void, LoginResponse> {
        private final String mLanguage;

        public CreateUserTask() {
            // The language is read on the UI thread when the task is built, and then used in the
            // background call.
            mLanguage = Languages.getDefaultLanguageForServer(WelcomeActivity.this);
        }

        protected LoginResponse doInBackground(String... params) {
            String deviceId = params[0];
            String googleToken = params[1];
            return Server.createUser(deviceId, googleToken, mLanguage);
        }

        protected void onPostExecute(LoginResponse response) {
            mCreateUserTask = null;
            hideProgress();
            // After storing the login, proceedIfReady opens the game only if the splash and
            // login-check flags are both already set.
            if (response != null && response.isOk()) {
                Settings.storeLoginSetActive(getApplicationContext(), response);
                AthleticsApplication.currentLogin = response;

                proceedIfReady();
            } else if (response == null) {
                showMyDialog(R.string.no_internet);
            } else {
                showMyDialog(R.string.create_fail);
            }
        }
    }

    public void onNewClick(View view) {
        // The spinner is hidden again by googleSignIn's failure paths, by the ApiException
        // handler, or by CreateUserTask when it finishes.
        showProgress();
        googleSignIn();
    }

    public void onLoginClick(View view) {
        // If LoginActivity returns RESULT_LOGGED_IN, onActivityResult closes this screen.
        startActivityForResult(LoginActivity.class);
    }

    /**
     * The branch order matters. For example, with the splash finished and a check that returned
     * ok, currentLogin is set and the game opens. With the splash finished and only stored logins,
     * the accounts screen opens. With both flags set and no login, the splash is hidden to reveal
     * the buttons.
     */
    private void proceedIfReady() {
        if (mSplashDone && mCheckLoginDone && AthleticsApplication.currentLogin != null) {
            GameActivity.start(this);
            finish();
        } else if (mSplashDone && mProceedToAccounts) {
            AccountsActivity.start(this, AccountsActivity.DIALOG_NONE);
            finish();
        } else if (mSplashDone && mCheckLoginDone) {
            mSplash.setVisibility(View.GONE);
            // Stored logins may exist at this point even though startApp did not flag them, for
            // example when the active login was rejected by the server.
            if (Settings.hasStoredLogin(getApplicationContext())) {
                startActivity(AccountsActivity.class);
                finish();
            } else {
                // Display warning on people with less than 1gb memory
                Helper.debugToast(this, "mem: " + Helper.getTotalMem(this));
                // 1024L * 1024 * 1024 is 1,073,741,824 bytes. Devices reporting less total memory
                // than this get the warning.
                if (Helper.getTotalMem(this) < 1024L * 1024 * 1024) {
                    showLowMemoryWarning();
                }
            }
        }
    }

    private void showLowMemoryWarning() {
        final MyDialog dialog = new MyDialog(this, getString(R.string.low_memory_warning));
        dialog.setOkButton(R.string.app_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNoButton(R.string.app_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit finishes the activity and leaves the dialog undismissed.
                finish();
            }
        });
        dialog.setMinWidth(500);
        dialog.show();
    }

    private void showConnectionFailedDialog() {
        final MyDialog dialog = new MyDialog(this, getString(R.string.no_internet));
        dialog.setOkButton(R.string.btn_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkLastLogin();
            }
        });
        // Cancelling, for example with the back button, closes the screen. Touches outside the
        // dialog are set not to cancel it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Either task may be null here when none is running.
        mPlayer = safeDestroyPlayer(mPlayer);
        cancelTask(mCheckLoginTask);
        cancelTask(mCreateUserTask);

        super.onDestroy();
    }
}
