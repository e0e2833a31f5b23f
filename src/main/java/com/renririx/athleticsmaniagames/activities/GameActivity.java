/*
 * Runs the game as a web page inside a Web view and turns special URLs that the page navigates to
 * into native actions: logout, in-app purchase offers, rewarded and interstitial video ads, the
 * Play in-app review flow, and analytics events for AppsFlyer and Firebase. onCreate sends a user
 * with no current login to the welcome screen. Otherwise it builds the views and loads the game
 * URL behind a loading overlay with loading music. Page-load callbacks track whether a mini game
 * is showing, so that background music is paused or resumed, and they hide the overlay. Purchases
 * go through BuyHelper, which reports back through purchaseError, purchaseSuccess and
 * onActivityResult. The back key walks the web history, or on home pages needs a second press
 * within the timeout to exit.
 */
package com.renririx.athleticsmaniagames.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.Languages;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Services;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.VideoAds;
import com.renririx.athleticsmaniagames.Web;
import com.renririx.athleticsmaniagames.billing.IabHelper;
import com.renririx.athleticsmaniagames.notifications.MyFirebaseMessagingService;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.BuyHelper;
import com.renririx.athleticsmaniagames.tools.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameActivity extends MyActivity implements Web.WebInterface, BuyHelper.BuyInterface {

    /**
     * Window in milliseconds: a second back press within 2000 ms of the first exits, and the
     * Handler posted in onBackPressed clears the flag after this delay.
     */
    private static final long DOUBLE_BACK_TIMEOUT_FOR_EXIT = 2000;

    VideoAds videoAds;
    private Web mWeb;
    private View mProgress;
    /**
     * Set by the first back press on a page where history navigation is disabled, and cleared
     * again by the delayed runnable.
     */
    private boolean mDoubleBackToExitPressedOnce = false;
    /**
     * Non-null while a logout request is running, which stops a second logout from starting;
     * onPostExecute clears it.
     */
    private LogoutTask mLogoutTask;
    private BuyHelper mBuyHelper;
    /**
     * True while a live, flash or training page is showing; onPageFinished checks it so that music
     * is paused or resumed only once per switch.
     */
    private boolean mIsInMiniGame = false;

    public GameActivity() {
    }

    /**
     * SINGLE_TOP delivers the intent to an instance already on top of the stack instead of
     * stacking a second GameActivity.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, GameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public Web getWeb() {
        return mWeb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Initialize the SDK
        AppLovinSdk.initializeSdk(getApplicationContext());

        // Onresume iron source
        IronSource.onResume(this);

        // Keep the navigation bar hidden whenever the system UI becomes visible again
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener((visibility) -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    }
                });

        // This check runs after the SDK setup but before any view, Web or BuyHelper is built, so
        // returning here leaves mWeb and mBuyHelper null, which is why onDestroy and the page
        // callbacks test them for null.
        if (AthleticsApplication.currentLogin == null) {
            startActivity(WelcomeActivity.class);
            finish();
            return;
        }

        videoAds = new VideoAds(this);

        final ViewGroup mainContent = findViewById(R.id.main_content);

        mProgress = findViewById(R.id.progress);

        final ProgressBar progressBar = findViewById(R.id.progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFDE1A1A, PorterDuff.Mode.MULTIPLY);

        // Registers for push messages only when the user has notifications turned on and
        // registration has not been recorded yet, so it is not repeated on every start.
        if (Settings.hasUserEnabledNotifications(this) && !Settings.isNotificationsRegistered(this)) {
            MyFirebaseMessagingService.register(this);
        }

        mBuyHelper = new BuyHelper(this, this);

        // init web view
        mWeb = new Web(this, this);
        // Index 0 puts the web view first among main_content's children, so the container's
        // existing children draw over it.
        mainContent.addView(mWeb.getView(), 0);
        loadPage(BL.GAME_URL);
    }

    /**
     * Shows the loading overlay before the load begins; onLoadStopped hides it again. Does nothing
     * when onCreate returned before building the web view.
     */
    private void loadPage(String url) {
        if (mWeb == null) return;

        showBigProgress(true);
        mWeb.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onresume iron source
        IronSource.onResume(this);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // A mismatch between the activity's locale and the app's chosen locale means the language
        // changed while the game was away, so the page is reloaded and setLanguage applies the new
        // locale.
        if (!getCurrentLocale().toString().equals(Languages.getAppLocale().toString())) {
            Helper.debugToast(this, "Changed locale, reloading page!");
            loadPage(BL.GAME_URL);
            setLanguage();
        }

        resumeMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onpause iron source
        IronSource.onPause(this);
        pauseMusic();
    }

    /**
     * Overlay and music switch together: the current track is stopped first, then the loading
     * track plays while the overlay shows or the game track once it is hidden, and neither starts
     * when music is disabled in Settings.
     */
    private void showBigProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        stopMusic();
        if (Settings.isMusicEnabled(this)) {
            startMusic(show ? R.raw.loading : R.raw.game);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        Log.d("TEST", "override: " + url);

        // At most one logout request runs at a time, and only while someone is logged in; the URL
        // is consumed either way.
        if (url.startsWith(BL.LOGOUT_URL)) {
            Helper.debugToast(this, "Logout detected!");
            if (AthleticsApplication.currentLogin != null && mLogoutTask == null) {
                mLogoutTask = new LogoutTask();
                mLogoutTask.execute();
            }
            return true;
        }

        // Continue if already in app
        if (url.equals("gamestudio://sportsgame")) {
            return true;
        }

        if (url.contains("api/IndividualOffer?pack=")) {
            Helper.debugToast(this, "Offer!");
            {
                // matches() needs the whole URL to fit, so the pack value runs to the end of the
                // URL and cannot contain a slash. For ".../api/IndividualOffer?pack=pack1", group
                // 1 is "pack1", which getSkuFromPack turns into "pack01".
                Pattern pattern = Pattern.compile(".*/api/IndividualOffer\\?pack=([^/]*)");
                Matcher matcher = pattern.matcher(url);
                String packString;
                if (matcher.matches()) {
                    packString = matcher.group(1);
                    Helper.debugToast(this, "Matched: " + packString);
                    purchaseOffer(packString, null, url);
                } else {
                    Helper.debugToast(this, "not Matched!");
                }
            }
            return true;
        }

        if (url.contains("/actionVideoAds/video")) {
            // Passes the full URL to VideoAds, then steps the web view back one entry in its
            // history, as the interstitial and review branches also do.
            videoAds.playRewarded(url);
            mWeb.goBack();
            return true;
        }

        if (url.contains("/actionVideoAds/interstitialVideo")) {
            videoAds.playInterstitial(url);
            mWeb.goBack();
            return true;
        }

        // In-app review requested by the page
        if (url.contains("/api/inAppReview")) {
            Log.d("REVIEW", "Trying to show review window");
            // The review info is requested asynchronously, and the flow is launched over this
            // activity only when the request succeeds; a failed request is dropped. The page steps
            // back right away without waiting for either task.
            ReviewManager reviewManager = ReviewManagerFactory.create(this);

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();

            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        Log.d("REVIEW", "Successfully gotten the ReviewInfo object");
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = reviewManager.launchReviewFlow(GameActivity.this, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The flow has finished. The API does not indicate whether the user
                                // reviewed or not, or even whether the review dialog was shown. Thus, no
                                // matter the result, we continue our app flow.
                                Log.d("REVIEW", "Review Flow done!");
                            }
                        });
                    }
                }
            });

            mWeb.goBack();
            return true;
        }

        if (url.contains("/api/uiSwitch")) {
            // Only logs whether "true" appears anywhere in the URL; onPageFinished also steps back
            // if this URL ever finishes loading.
            if (url.contains("true")) {
                Log.d("UISWITCH", "UI Switch: true");
            } else {
                Log.d("UISWITCH", "UI Switch: false");
            }
            return true;
        }

        // Pages on the game host load inside the web view (false), except the license and privacy
        // pages, which fall through to the system browser together with all other hosts.
        if (url.contains(BL.HOSTNAME) && !url.startsWith(BL.LICENSE_URL) && !url.startsWith(BL.PRIVACY_URL)) {

            // SEND EVENT TO APPSFLYER
            if (url.contains("appsFlyerEvent")) {
                Log.d("AF EVENTY", "Start: " + url);
                try {
                    Map<String, Object> eventValues = new HashMap<>();
                    String eventName = "unassigned_event"; // default value

                    // The URL is split on "&", the first piece is skipped and each later piece is
                    // split on "=". For "...appsFlyerEvent&eventName=level_up&level=5" this gives
                    // event "level_up" with values {level: "5"}. A piece with no "=" makes
                    // keyValue[1] throw, and the catch below turns that into a log line and a
                    // normal page load.
                    String[] parts = url.split("&");
                    List<String[]> values = new ArrayList<>();

                    // With no "&" nothing is sent, and control falls through to return false, so
                    // the page loads normally.
                    if (parts.length > 1) {
                        for (int i = 1; i < parts.length; i++) {
                            String[] keyValue = parts[i].split("=");
                            if (keyValue[0].equals("eventName")) {
                                eventName = keyValue[1];
                                Log.d("AF EVENTY", "eventName " + eventName);
                            } else {
                                values.add(keyValue);
                                Log.d("AF EVENTY", "eventValueName " + keyValue[0] + " Value: " + keyValue[1]);
                            }
                        }


                        // A repeated key keeps its last value, because put replaces the earlier
                        // entry.
                        for (String[] value : values) {
                            eventValues.put(value[0], value[1]);
                        }

                        Log.d("AF EVENTY", "Sending AF event");
                        AppsFlyerLib.getInstance().logEvent(this, eventName, eventValues);

                        // SEND FIREBASE EVENT
                        Log.d("AF EVENTY", "Sending Firebase event");
                        FirebaseAnalytics firebaseAnalytics = Services.getInstance().getFirebaseAnalytics();

                        Bundle bundle = new Bundle();
                        // Firebase gets the same event name and the same pairs, with every value
                        // converted to a string parameter.
                        for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
                            bundle.putString(entry.getKey(), entry.getValue().toString());
                        }

                        firebaseAnalytics.logEvent(eventName, bundle);
                        // FIREBASE EVENT SENT

                        Log.d("AF EVENTY", "sent");
                        // Only a fully sent event consumes the URL; after an exception, control
                        // reaches the return false below.
                        return true;
                    }
                } catch (Exception e) {
                    Log.d("AF EVENTY", "Nieco sa stalo");
                }
            }

            return false;
        }

        // URLs on other hosts, and the license and privacy pages, are handed to the system browser
        // and kept out of the web view.
        Helper.browseURL(this, url);

        return true;
    }

    @Override
    public void onPageFinished(String url) {
        Log.d("TEST", "page finished: " + url);

        // isGame fires only on the first live/index load while not already in a mini game. A
        // finished settings URL instead opens the native SettingsActivity (only while this
        // activity is resumed) and steps the page back.
        boolean isGame = url.contains("live/index") && !mIsInMiniGame;
        if (url.contains("/settings/settings")) {
            if (isActivityResumed()) {
                onSettingsClick(null);
            }
            if (mWeb != null) {
                mWeb.goBack();
            }
        } else if (url.contains("/api/uiSwitch")) {
            if (mWeb != null) {
                mWeb.goBack();
            }
        } else if (isGame) {
            // the frontend didnt redirect! We are in mini game - pause the music
            mIsInMiniGame = true;
            pauseMusic();
        }

        // Used for playing backgroundmusic when switching
        boolean isMainPage = (!url.contains("live/index") && !url.contains("live") && !url.contains("task/flash") && !url.contains("task/training")) && mIsInMiniGame;
        if (isMainPage) {
            mIsInMiniGame = false;
            resumeMusic();
        }

        // The reverse switch: entering a live, flash or training page while not flagged sets the
        // flag and pauses music. If the isGame branch above already set it, this does nothing, and
        // later loads inside the mini game don't pause again.
        if ((url.contains("live/index") || url.contains("live") || url.contains("task/flash") || url.contains("task/training")) && !mIsInMiniGame) {
            mIsInMiniGame = true;
            pauseMusic();
        }
    }

    @Override
    public void onLoadStopped(String url) {
        // Loads marked preload_page=true leave the overlay as it is. Any other stopped load hides
        // a visible overlay, which also swaps the loading music for the game music.
        if (url.contains("preload_page=true")) {
            return;
        }
        // if you want to close loading always we can remove this
        if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) {
            showBigProgress(false);
        }
    }

    /**
     * Also called from onPageFinished with a null view, so the parameter must not be used.
     */
    public void onSettingsClick(View view) {
        startActivityForResult(SettingsActivity.class, REQUEST_CODE_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The additional-settings and X results apply only to the settings request. The logout
        // and premium results apply whatever the request code.
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_ADDITIONAL_SETTINGS) {
            mWeb.loadUrl(BL.GAME_URL + "/#/settings/various");
        }
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_X_CLICKED) {
            mWeb.goBack();
        }
        if (resultCode == RESULT_LOGGED_OUT) {
            finish();
            startActivity(AccountsActivity.class);
        } else if (resultCode == RESULT_PREMIUM_SUCCESS) {
            loadPage(BL.THANK_YOU_URL);
        }
        // Every result is also forwarded to BuyHelper, after the checks above.
        if (mBuyHelper != null) {
            mBuyHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void purchaseOffer(String pack, String offer, String offerFullUrl) {
        // The small progress indicator stays up until BuyHelper calls purchaseError or
        // purchaseSuccess. This relies on currentLogin being set, which onCreate checks before
        // building mBuyHelper.
        showProgress();

        String packId = getSkuFromPack(pack);
        String userId = "" + AthleticsApplication.currentLogin.userId;
        mBuyHelper.purchase(packId, userId, offer, offerFullUrl);
    }

    /**
     * Maps the page's pack name to a store SKU: only "pack1" becomes "pack01", and any other name
     * passes through unchanged.
     */
    private String getSkuFromPack(String pack) {
        // correct offer id to sku
        if (pack.equals("pack1")) {
            pack = "pack01";
        }

        return pack;
    }

    @Override
    public void purchaseError(int errorCode) {
        hideProgress();

        // Codes are compared with the absolute values of the IabHelper constants, so a user cancel
        // or a missing token ends silently, and any other code shows the failure dialog with its
        // number.
        if (errorCode == Math.abs(IabHelper.IABHELPER_USER_CANCELLED) || errorCode == Math.abs(IabHelper.IABHELPER_MISSING_TOKEN)) {
            //ignore
        } else {
            showMyDialog(getString(R.string.premium_buy_failed) + " (" + errorCode + ")");
        }
    }

    @Override
    public void purchaseSuccess() {
        hideProgress();
        loadPage(BL.THANK_YOU_URL);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up is consumed here, so onBackPressed runs once per press; key-down still goes
        // to super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // While the loading overlay is showing, back quits at once and clears the login.
        if (mProgress != null && mProgress.getVisibility() == View.VISIBLE) {
            quitApp();
            return;
        }

        if (mWeb != null) {
            String url = mWeb.getCurrentUrl();
            // On the home pages, live/index or an unknown URL, history navigation is disabled and
            // control falls through to the double-press exit below. On any other page, back steps
            // the history when it can and never exits.
            if (url == null || url.equals(BL.HOME_PAGE_URL) || url.equals(BL.HOME_PAGE2_URL) || url.contains("live/index")) {
                //disable back on home page
            } else {
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                }
                return;
            }
        }

        if (mDoubleBackToExitPressedOnce) {
            exit();
        } else {
            mDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.app_back_exit_info, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, DOUBLE_BACK_TIMEOUT_FOR_EXIT);
        }
    }

    /**
     * On a live/index page, the second press returns to the second home page instead of quitting;
     * on any other URL, or with no web view, the app quits.
     */
    private void exit() {
        String url = mWeb != null ? mWeb.getCurrentUrl() : null;
        if (url == null) {
            quitApp();
        } else if (url.contains("live/index")) {
            mWeb.loadUrl(BL.HOME_PAGE2_URL);
        } else {
            quitApp();
        }
    }

    private void quitApp() {
        // With currentLogin cleared, a new GameActivity would send the user to the welcome screen
        // in onCreate.
        AthleticsApplication.currentLogin = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each release is guarded because onCreate can return before mWeb, mLogoutTask or
        // mBuyHelper are created.
        stopMusic();

        if (mWeb != null) {
            mWeb.destroyView();
        }

        cancelTask(mLogoutTask);

        if (mBuyHelper != null) {
            mBuyHelper.onDestroy();
            mBuyHelper = null;
        }

        super.onDestroy();
    }

    /**
     * The server logout runs off the main thread. Whatever the server answers, onPostExecute logs
     * out locally: it clears the login and the stored settings, opens the accounts screen and
     * finishes this activity.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Response> {
        @Override
        protected Response doInBackground(Void... params) {
            return Server.logout();
        }

        @Override
        protected void onPostExecute(Response response) {
            mLogoutTask = null;
            if (response != null && response.isOk()) {
                Helper.debugToast(GameActivity.this, "Logout ok");
            } else {
                Helper.debugToast(GameActivity.this, "Logout fail");
            }
            AthleticsApplication.currentLogin = null;
            Settings.logout(GameActivity.this);
            startActivity(AccountsActivity.class);
            finish();
        }
    }
}
