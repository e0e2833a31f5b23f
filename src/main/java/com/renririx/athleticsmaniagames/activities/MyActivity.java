/*
 * Base activity that the game's screens extend. onCreate registers the default notification
 * channel on Android O and later, passes the launch intent to the messaging service, keeps the
 * system bars hidden, applies the app locale, calls Server.resetGameState and starts the shared
 * services. A single looping MediaPlayer lives in static fields, so music started by one screen
 * keeps playing across screen changes until stopMusic releases it. A static skip flag lets back
 * navigation leave the music playing through the next pauseMusic. The class also has helpers for
 * launching activities by class, cancelling AsyncTasks, and showing a reusable progress dialog and
 * message dialogs.
 */
package com.renririx.athleticsmaniagames.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;
import com.renririx.athleticsmaniagames.Languages;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Services;
import com.renririx.athleticsmaniagames.notifications.MyFirebaseMessagingService;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.AndroidBug5497Workaround;
import com.renririx.athleticsmaniagames.tools.MyDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MyActivity extends AppCompatActivity {

    /**
     * Result codes returned with setResult to the screen that started a child activity for a
     * result; SettingsActivity finishes with the logged-out, additional-settings and X-clicked
     * codes.
     */
    protected static final int RESULT_LOGGED_IN = 1000;
    protected static final int RESULT_LOGGED_OUT = 1001;
    protected static final int RESULT_PREMIUM_SUCCESS = 1002;
    protected static final int RESULT_ADDITIONAL_SETTINGS = 1003;
    protected static final int RESULT_X_CLICKED = 1004;

    protected static final int REQUEST_CODE_SETTINGS = 200;

    /**
     * Created on the first showProgress and reused after that; hideProgress only dismisses it, so
     * the same instance is shown again next time.
     */
    private ProgressDialog progress;
    /**
     * Set by the first user interaction and never cleared, so it stays true for the rest of this
     * activity instance.
     */
    private boolean mUserWasInteracting = false;
    private boolean mIsResumed = false;
    private boolean mIsAndroidBug5497WorkaroundInitialized = false;
    private Locale mCurrentLocale;
    /**
     * Static so that one player outlives any single activity; at most one is held, because
     * startMusic releases the previous player first.
     */
    private static MediaPlayer sPlayer;
    /**
     * While true, pauseMusic does nothing; skipMusicPause sets it and resumeMusic clears it.
     */
    private static boolean sSkipMusicPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SERVICES", "MyActivity.OnCreate");
        super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists does not add a second one, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.notifications);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        MyFirebaseMessagingService.checkNotification(getIntent());

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The bars came back because the fullscreen flag was cleared, so they are
                        // hidden again; sticky immersive mode lets a swipe show them briefly
                        // without clearing the flags.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });

        setLanguage();
        IronSource.onResume(this);
        Server.resetGameState(this);

        printKeyHash(this);
        Services.getInstance().init(this);
    }

    /**
     * Returns the SHA-1 hash of the last signing certificate, Base64 encoded. It returns null if
     * there are no signatures or any lookup fails. With Base64.DEFAULT the string ends with a
     * newline.
     */
    @Nullable
    public static String printKeyHash(Activity context) {
        String key = null;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            Log.d("Package Name=", context.getApplicationContext().getPackageName());

            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                key = new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT));
                Log.d("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

        return key;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the navigation bar again every time the screen returns to the front.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        mIsResumed = true;

        // The flag makes the workaround run once per activity instance, on the first resume, and
        // not on later resumes.
        if (!mIsAndroidBug5497WorkaroundInitialized) {
            AndroidBug5497Workaround.assistActivity(this);
            mIsAndroidBug5497WorkaroundInitialized = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A task cancelled at destroy never hides its progress, so the dialog goes with the screen.
        hideProgress();
        super.onDestroy();
    }

    @CallSuper
    @Override
    public void onBackPressed() {
        // Marks the music so that a pauseMusic call before the next resumeMusic leaves it playing
        // through the screen change.
        skipMusicPause();
        super.onBackPressed();
    }

    public void onCloseClick(View v) {
        onBackPressed();
    }

    @CallSuper
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        mUserWasInteracting = true;
    }

    /**
     * SettingsActivity checks this to ignore spinner selections reported before the user has
     * touched anything, such as the one reported when the spinner is first laid out.
     */
    protected boolean userWasInteracting() {
        return mUserWasInteracting;
    }

    protected boolean isActivityResumed() {
        return mIsResumed;
    }

    public void restartActivity() {
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the new copy, so a
        // caller that started this screen for a result still gets the result from the restarted
        // one.
        startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }

    public void startActivity(@NonNull Class<? extends Activity> clazz, @Nullable Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void startActivity(@NonNull Class<? extends Activity> clazz) {
        startActivity(clazz, null);
    }

    public void startActivityForResult(@NonNull Class<? extends Activity> clazz, int requestCode) {
        Intent intent = new Intent(this, clazz);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityForResult(@NonNull Class<? extends Activity> clazz) {
        // Uses request code 0 for callers that do not need to tell results apart.
        startActivityForResult(clazz, 0);
    }

    protected void startMusic(@RawRes int resId) {
        // Releasing the old player first keeps only one playing; a finishing activity then returns
        // with no music at all.
        if (sPlayer != null) {
            stopMusic();
        }
        if (isFinishing()) {
            return;
        }

        // MediaPlayer.create returns null when the resource cannot be prepared; sPlayer then stays
        // null and nothing plays.
        sPlayer = MediaPlayer.create(this, resId);
        if (sPlayer != null) {
            sPlayer.setLooping(true);
            sPlayer.start();
        }
    }

    protected void skipMusicPause() {
        sSkipMusicPause = true;
    }

    protected void pauseMusic() {
        if (sPlayer != null && !sSkipMusicPause) {
            try {
                // pause throws if the player's state does not allow it; the error is ignored and
                // the player is left as it was.
                sPlayer.pause();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    protected void resumeMusic() {
        if (sPlayer != null) {
            try {
                sPlayer.start();
            } catch (Exception e) {
                // do nothing
            }
        }
        // Cleared even when no player exists, so a skip never carries over past the next resume.
        sSkipMusicPause = false;
    }

    public static void stopMusic() {
        sPlayer = safeDestroyPlayer(sPlayer);
    }

    /**
     * Stops and releases the player and always returns null, so a caller can clear its reference
     * in one assignment, as stopMusic does.
     */
    protected static MediaPlayer safeDestroyPlayer(MediaPlayer player) {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                // do nothing
            }
        }
        return null;
    }

    protected void cancelTask(AsyncTask task) {
        if (task == null) {
            return;
        }

        // Only a running task is cancelled, with interruption; a null task, a pending task or a
        // finished task is left alone.
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    public void showMyDialog(int textRes) {
        String msg = getString(textRes);
        showMyDialog(msg);
    }

    public void showMyDialog(String msg) {
        MyDialog dialog = new MyDialog(this, msg);
        dialog.show();
    }

    public void showProgress() {
        if (progress == null) {
            // The dialog is indeterminate and the user cannot cancel it; the custom layout
            // replaces the default content once the dialog is shown.
            progress = ProgressDialog.show(this, null, null, true, false);
            progress.setContentView(R.layout.dialog_progress);
        } else {
            progress.show();
        }
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Writes the locale into the application resources and into the JVM default, so strings
     * resolved through these resources afterwards use it.
     */
    protected void setLanguage() {
        Context context = getApplicationContext();
        Resources resources = context.getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        mCurrentLocale = Languages.getAppLocale();

        config.locale = mCurrentLocale;
        resources.updateConfiguration(config, dm);

        Locale.setDefault(mCurrentLocale);
    }

    /**
     * Null until onCreate has run setLanguage.
     */
    protected Locale getCurrentLocale() {
        return mCurrentLocale;
    }
}
