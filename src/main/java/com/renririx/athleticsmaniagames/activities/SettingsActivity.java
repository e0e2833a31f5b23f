/*
 * Settings screen for a logged-in player. It shows the player id, toggles for sound, music and
 * notifications, and a language picker, and it finishes at once when AthleticsApplication holds no
 * cached login. Sound and language changes go to the server through AsyncTasks and, on success,
 * update the cached LoginResponse; music and notification choices are stored locally through
 * Settings. Logout, additional settings and the close button each finish with a result code from
 * MyActivity, so the caller that started this screen for a result decides what happens next.
 */
package com.renririx.athleticsmaniagames.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.Languages;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.notifications.MyFirebaseMessagingService;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.server.WebResponse;
import com.renririx.athleticsmaniagames.tools.Helper;

public class SettingsActivity extends MyActivity {

    private ToggleButton mSoundToggle;
    private ToggleButton mMusicToggle;
    private ToggleButton mNotificationToggle;
    private Spinner mLanguageSpinner;

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final View decorView = getWindow().getDecorView();
        // Installed again after setContentView with the same behaviour as MyActivity's listener;
        // it replaces that listener on the decor view.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });

        mSoundToggle = findViewById(R.id.sound_toggle);
        mMusicToggle = findViewById(R.id.music_toggle);
        mNotificationToggle = findViewById(R.id.notification_toggle);
        mLanguageSpinner = findViewById(R.id.language_spinner);

        LoginResponse currentLogin = AthleticsApplication.currentLogin;
        // Every value shown below comes from the cached login, so without one the screen closes
        // before reading any of it.
        if (currentLogin == null) {
            finish();
            return;
        }

        TextView playerIdText = findViewById(R.id.playerIdTextView);
        playerIdText.setText("ID # " + Long.toString(currentLogin.userId));
        // States are set before the listeners are attached, so filling in the current values does
        // not trigger a server call or a save; audio 1 shows as on and any other value shows as
        // off.
        mSoundToggle.setChecked(currentLogin.audio == 1);
        mSoundToggle.setOnCheckedChangeListener(mSoundToggleListener);

        mMusicToggle.setChecked(Settings.isMusicEnabled(this));
        mMusicToggle.setOnCheckedChangeListener(mMusicToggleListener);

        mNotificationToggle.setChecked(Settings.hasUserEnabledNotifications(this));
        mNotificationToggle.setOnCheckedChangeListener(mNotificationToggleListener);

        mLanguageSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.text,
                Languages.LANGUAGES_STR));
        mLanguageSpinner.setOnItemSelectedListener(mLanguageSelectedListener);
        // Setting the selection can report an item as selected; the listener ignores it until the
        // user has interacted, so opening the screen does not send a language change.
        mLanguageSpinner.setSelection(Languages.getCurrentSelection());
    }

    public void onPrivacyClick(View v) {
        Helper.browseURL(this, BL.PRIVACY_URL);
    }

    public void onConditionsClick(View v) {
        Helper.browseURL(this, BL.LICENSE_URL);
    }

    public void onAccountsClick(View v) {
        // A new task is made for each click because an AsyncTask can run only once.
        LogoutTask task = new LogoutTask();
        task.execute();
    }

    public void onAdditionalSettingsClick(View v) {
        setResult(RESULT_ADDITIONAL_SETTINGS);
        finish();
    }

    public void onXClicked(View v) {
        setResult(RESULT_X_CLICKED);
        finish();
    }

    private class LogoutTask extends AsyncTask<Void, Void, Response> {

        @Override
        protected Response doInBackground(Void... voids) {
            return Server.logout();
        }

        @Override
        protected void onPostExecute(Response response) {
            // The local logout happens whatever the server answered; only the debug toast text
            // differs.
            String msg = "Logout ok";
            if (response == null || !response.isOk()) {
                msg = "Logout fail";
            }
            Helper.debugToast(SettingsActivity.this, msg);

            // With the cached login cleared, any later SettingsActivity finishes at once in
            // onCreate until a new login is cached.
            AthleticsApplication.currentLogin = null;
            Settings.logout(getApplicationContext());

            setResult(RESULT_LOGGED_OUT);
            finish();
        }
    }

    private class ChangeLanguageTask extends AsyncTask<String, Void, Response> {

        private String mLanguage;

        @Override
        protected Response doInBackground(String... strings) {
            // Kept for onPostExecute, which writes it into the cached login once the server
            // accepts the change.
            mLanguage = strings[0];
            return Server.changeLanguage(mLanguage);
        }

        @Override
        protected void onPostExecute(Response response) {
            if (response != null && response.isOk()) {
                Helper.debugToast(SettingsActivity.this, "Language updated!");

                LoginResponse currentLogin = AthleticsApplication.currentLogin;
                if (currentLogin != null) {
                    currentLogin.lang = mLanguage;

                    // Restarting reruns onCreate, where setLanguage reapplies the app locale and
                    // the spinner is rebuilt; the result target is forwarded to the new copy.
                    restartActivity();
                }
            } else {
                Helper.debugToast(SettingsActivity.this, "Failed to update language");
            }
        }
    }

    private class SetSoundEnabledTask extends AsyncTask<Boolean, Void, WebResponse> {

        @Override
        protected WebResponse doInBackground(Boolean... booleans) {
            // The server call is a toggle and takes no value, so the requested checked state is
            // not sent; on success the cached audio value is flipped.
            return Server.toggleSoundEnabled();
        }

        @Override
        protected void onPostExecute(WebResponse response) {
            String msg;
            if (response != null && response.isOk()) {
                msg = "Sound updated!";

                LoginResponse currentLogin = AthleticsApplication.currentLogin;
                if (currentLogin != null) {
                    // Flips 1 to 0 and 0 to 1, keeping the cache in step with the server toggle.
                    currentLogin.audio = 1 - currentLogin.audio;
                }
            } else {
                msg = "Failed to update sound";
            }

            Helper.debugToast(SettingsActivity.this, msg);
        }
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so these listeners
     * already exist when onCreate attaches them.
     */
    private CompoundButton.OnCheckedChangeListener mSoundToggleListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SetSoundEnabledTask task = new SetSoundEnabledTask();
            // Each change starts its own task, so two quick taps send two toggles.
            task.execute(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener mMusicToggleListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved first so the stored preference follows the toggle even if the music does not
            // start; starting replaces any music already playing.
            Settings.storeMusicEnabled(SettingsActivity.this, isChecked);
            if (isChecked) {
                startMusic(R.raw.game);
            } else {
                MyActivity.stopMusic();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mNotificationToggleListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference is stored before the app registers with or unregisters from the
            // messaging service.
            Settings.storeUserEnabledNotifications(SettingsActivity.this, isChecked);
            if (isChecked) {
                MyFirebaseMessagingService.register(SettingsActivity.this);
            } else {
                MyFirebaseMessagingService.unregister(SettingsActivity.this);
            }
        }
    };

    private AdapterView.OnItemSelectedListener mLanguageSelectedListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userWasInteracting()) {
                // The spinner position indexes the list of server codes, so each code sits at the
                // same position as its label in LANGUAGES_STR.
                String language = Languages.LANGUAGES_FOR_SERVER.get(position);
                new ChangeLanguageTask().execute(language);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
