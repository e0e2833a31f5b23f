/*
 * Drives GameActivity's web view by calling its client's callbacks directly:
 * shouldOverrideUrlLoading plays a link the page opens, and onPageFinished a finished load. Each
 * test signs in a current user, builds the activity and idles the looper. It then checks how the
 * app handles the game's special URLs: back navigation, reloads, logout, external links, settings
 * results, rewarded and interstitial ads, review, AppsFlyer events and in-app purchases. The
 * checks use GameServer's records and Robolectric shadows.
 */
package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.billing.IabHelper;
import com.renririx.athleticsmaniagames.billing.Purchase;
import com.renririx.athleticsmaniagames.tools.BuyHelper;
import com.renririx.athleticsmaniagames.tools.MyDialog;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

public class GameActivityTest extends AppTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private WebView webView;

    private void start(long userId) {
        consent();
        signedIn(userId, true);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        webView = (WebView) game.getWeb().getView();
        // Idling runs the work the activity posted while starting, so the first load has been
        // issued before the test inspects the web view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /** The page opens a link, as the web view hands it to its client. */
    private boolean open(String url) {
        // A true result means the app took the URL over and the web view does not load it.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page has loaded the URL and stopped. */
    private void loaded(String url) {
        webView.loadUrl(url);
        // History entries are added by hand so that back navigation has pages to step through.
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void gameLoadsUnderTheOverlayAndBackStepsBackOrExitsOnHome() {
        start(1001);
        assertEquals(BL.GAME_URL, web().getLastLoadedUrl());
        // The progress overlay stays visible from loadUrl until onPageFinished.
        assertEquals(View.VISIBLE, game.findViewById(R.id.progress).getVisibility());
        loaded(BL.GAME_URL);
        assertEquals(View.GONE, game.findViewById(R.id.progress).getVisibility());

        loaded(BL.GAME_URL + "/#/shop");
        // With a page in history behind the shop page, back steps back in the web view instead of
        // leaving.
        game.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(BL.GAME_URL, game.getWeb().getCurrentUrl());

        // On the home page the first back only shows a toast; a second back finishes the activity
        // and clears the current login.
        game.onBackPressed();
        assertEquals(app.getString(R.string.app_back_exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());
        assertNull(AthleticsApplication.currentLogin);
    }

    @Test
    public void languageChangedElsewhereReloadsOnResume() {
        start(1001);
        loaded(BL.GAME_URL + "/#/shop");
        AthleticsApplication.currentLogin.lang = "de";
        // The login language changes while the activity is paused, so resume must reload the
        // game's base URL and show the overlay again.
        controller.pause().resume();
        assertEquals(BL.GAME_URL, web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, game.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void logoutLinkLogsOutOnTheServerAndOpensAccounts() {
        start(1001);
        assertTrue(open(BL.LOGOUT_URL));
        next(game, AccountsActivity.class);
        assertNull(AthleticsApplication.currentLogin);
        // The server must hold no session for user 1001 afterwards.
        assertFalse(server.sessions.containsValue(server.users.get(1001L)));
    }

    @Test
    public void gamePagesLoadInsideAndOthersOpenTheBrowser() {
        start(1001);
        // Game URLs return false and load inside; the privacy URL and foreign hosts return true
        // and go out as ACTION_VIEW intents.
        assertFalse(open(BL.GAME_URL + "/#/shop"));
        assertTrue(open(BL.PRIVACY_URL));
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(open("https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsPageOpensSettingsWhoseResultsTheGameHandles() {
        start(1001);
        loaded(BL.GAME_URL);
        loaded(BL.GAME_URL + "/#/settings/settings");
        SettingsActivity settings = next(game, SettingsActivity.class);
        // Reaching the settings page opens SettingsActivity and also steps the web view back once.
        assertEquals(1, web().getGoBackInvocations());

        click(settings, "More settings");
        // Results are fed back as the system delivers them, and the result code picks the action:
        // More settings leads to the various-settings page, 1004 steps back, and 1001 finishes and
        // opens AccountsActivity.
        Intent request = new Intent(game, SettingsActivity.class);
        shadowOf(game).receiveResult(request, shadowOf(settings).getResultCode(), null);
        assertEquals(BL.GAME_URL + "/#/settings/various", web().getLastLoadedUrl());

        // canGoBack is forced true so that the 1004 result turns into a goBack call.
        web().setCanGoBack(true);
        shadowOf(game).receiveResult(request, 1004, null);
        assertEquals(2, web().getGoBackInvocations());

        shadowOf(game).receiveResult(request, 1001, null);
        assertTrue(game.isFinishing());
        next(game, AccountsActivity.class);
    }

    @Test
    public void rewardedVideoSendsTheTokenAndLoadsTheRewardPage() {
        start(1001);
        // The ad result reaches the server in the background, so the test waits until the reward
        // page is loaded before it reads the user's counters.
        assertTrue(open(BL.GAME_URL + "/actionVideoAds/video?place=A"));
        waitFor(() -> BL.VIDEO_REWARD_URL.equals(web().getLastLoadedUrl()));
        assertEquals(1, server.users.get(1001L).videoRewards);
        assertEquals(2, server.users.get(1001L).videosLeft);
    }

    @Test
    public void refusedVideoSendsNoVideoRequestAndLoadsTheRewardPage() {
        // For user 1002 the video ends refused: no reward is counted, one no-video request is
        // recorded, and the reward page still loads.
        start(1002);
        open(BL.GAME_URL + "/actionVideoAds/video?place=A");
        waitFor(() -> BL.VIDEO_REWARD_URL.equals(web().getLastLoadedUrl()));
        assertEquals(1, server.users.get(1002L).noVideoRequests);
        assertEquals(0, server.users.get(1002L).videoRewards);
    }

    @Test
    public void withoutLoadedAdTheRewardPageLoadsAtOnce() throws Exception {
        start(1001);
        // Emptying the first rewarded pool by reflection leaves no ad to show; the reward page
        // then loads at once without a reward, while a video token is still stored for the user.
        Object rewarded = game.videoAds.rewardedAds.get(0);
        java.lang.reflect.Field pool = rewarded.getClass().getDeclaredField("ads");
        pool.setAccessible(true);
        ((List<?>) pool.get(rewarded)).clear();

        open(BL.GAME_URL + "/actionVideoAds/video?place=A");
        waitFor(() -> BL.VIDEO_REWARD_URL.equals(web().getLastLoadedUrl()));
        assertEquals(0, server.users.get(1001L).videoRewards);
        assertTrue(server.users.get(1001L).videoToken != null);
    }

    @Test
    public void interstitialShowsFromItsPoolDefaultB() {
        start(1001);
        web().setCanGoBack(true);
        // Place C takes its ad from a third pool and a link without a place uses pool B; the end
        // of the toast text tells the two apart. Each interstitial link also steps back once.
        assertTrue(open(BL.GAME_URL + "/actionVideoAds/interstitialVideo?place=C"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("3333333333"));
        open(BL.GAME_URL + "/actionVideoAds/interstitialVideo");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("2222222222"));
        assertEquals(2, web().getGoBackInvocations());
    }

    @Test
    public void reviewRequestAsksForTheFlowAndStepsBack() {
        start(1001);
        web().setCanGoBack(true);
        // The review link is taken over and steps the web view back once.
        assertTrue(open(BL.GAME_URL + "/api/inAppReview"));
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test
    public void appsFlyerEventIsLoggedWithItsValues() {
        start(1001);
        // From x=1&eventName=win&score=5 the logged event is win with only score=5 as its values,
        // so x and eventName are left out.
        assertTrue(open(BL.GAME_URL + "/appsFlyerEvent?x=1&eventName=win&score=5"));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppsFlyerLib");
        assertEquals("Event win {score=5}", events.get(events.size() - 1).msg);
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, and a
            // missing field fails the test with an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens an offer link once billing is set up and the inventory is loaded. */
    private BuyHelper offer(String pack) {
        BuyHelper buyHelper = (BuyHelper) field(game, "mBuyHelper");
        // Waiting for mLoadedInventory means billing setup and the inventory query have finished
        // before the offer link is opened.
        waitFor(() -> field(buyHelper, "mLoadedInventory") != null);
        assertTrue(open(BL.GAME_URL + "/api/IndividualOffer?pack=" + pack));
        return buyHelper;
    }

    @Test
    public void offerEndsSilentlyWhenTheStoreAnswersUnpaid() {
        start(1001);
        offer("pack1");
        // Without payNextPurchase the store answers unpaid, so no purchase screen is launched and
        // no MyDialog appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        assertFalse(ShadowDialog.getLatestDialog() instanceof MyDialog);
    }

    @Test
    public void paidPurchaseFailsTheSignatureCheckAndBehindItIsRegistered() throws Exception {
        start(1001);
        // payNextPurchase makes billing return a purchase screen whose saved intent carries the
        // purchase data and its signature.
        billing.payNextPurchase();
        BuyHelper buyHelper = offer("pack1");
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        String data = screen.getStringExtra("INAPP_PURCHASE_DATA");
        JSONObject json = new JSONObject(data);
        assertEquals("pack01", json.getString("productId"));
        // The developer payload is the user id as text.
        assertEquals("1001", json.getString("developerPayload"));

        game.onActivityResult(request.requestCode, Activity.RESULT_OK, screen);
        // The returned purchase fails the signature check, so the failure dialog shows code 1003
        // in parentheses.
        assertEquals(app.getString(R.string.premium_buy_failed) + " (1003)", dialogText());

        // Consuming the same purchase directly, past that check, must still register it on the
        // server with its order id and SKU pack01 and load the thank-you page.
        Purchase purchase = new Purchase(data, screen.getStringExtra("INAPP_DATA_SIGNATURE"));
        ((IabHelper) field(buyHelper, "mHelper")).consumeAsync(purchase,
                (IabHelper.OnConsumeFinishedListener) field(buyHelper, "mConsumeFinishedListener"));
        waitFor(() -> BL.THANK_YOU_URL.equals(web().getLastLoadedUrl()));
        assertEquals(json.getString("orderId"), server.purchases.get(0).get("orderId"));
        assertEquals("pack01", server.purchases.get(0).get("sku"));
    }
}
