/*
 * Base class for the app's Robolectric tests. Before each test it starts a GameServer, resets the
 * application's static login, campaign and Services singleton, and prepares the phone, which
 * returns the billing object that tests drive; after each test the server stops. Subclasses build
 * state with consent and signedIn, then drive the UI with waitFor, next, click and dialogText,
 * which pump the main looper so background replies reach the activities.
 */
package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.BillingStandIn;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.server.Server;
import com.renririx.athleticsmaniagames.tools.MyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Runs the app under Robolectric against the game server stand-in, with the billing stand-in as
 * the Play Store's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameServer server;
    protected BillingStandIn billing;
    protected AthleticsApplication app;

    @Before
    public void startPhone() throws Exception {
        server = GameServer.start();
        app = (AthleticsApplication) RuntimeEnvironment.getApplication();
        // These statics are reset before preparePhone runs, so every test starts with no login, an
        // empty campaign and a new Services instance.
        AthleticsApplication.currentLogin = null;
        AthleticsApplication.campaign = "";
        Services.services = new Services();
        billing = Start.preparePhone(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void consent() {
        // Consent is stored in whole seconds since the epoch, the unit ConsentTest checks against.
        UserConsent.setConsentTime(System.currentTimeMillis() / 1000);
    }

    /**
     * Stores a user of the stand-in as the active login, as a sign-in on this device does; a
     * current login also has its session on the server.
     */
    protected LoginResponse signedIn(long userId, boolean current) {
        GameServer.User user = server.users.get(userId);
        // Adding this phone's device id lets the server accept this user's login from this phone;
        // AccountsActivityTest clears this list to make a login fail.
        user.devices.add(Settings.getDeviceId(app));
        LoginResponse login = new LoginResponse();
        login.userId = userId;
        login.name = user.name;
        login.level = user.level;
        login.email = user.email;
        login.fbName = user.fbName;
        login.lang = user.lang;
        login.audio = user.audio;
        Settings.storeLoginSetActive(app, login);
        if (current) {
            // Only a current login goes through Server.loginIfExist and so gets a server session;
            // otherwise the login is only stored and set active.
            AthleticsApplication.currentLogin = Server.loginIfExist(Settings.getDeviceId(app), userId);
        }
        return login;
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15-second deadline is checked only after the condition fails, so a condition met on
        // the last pass still passes, and a timeout fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs callbacks posted to the main looper, and the 10 ms sleep below gives
            // background threads time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> {
            // Peeking leaves the intent queued, so getNextStartedActivity below takes the same
            // intent once its component matches the wanted class.
            Intent latest = shadowOf(from).peekNextStartedActivity();
            return latest != null && latest.getComponent() != null && type.getName().equals(latest.getComponent().getClassName());
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup moves the new activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view that shows the given text, as the user would. */
    protected static void click(Activity activity, String text) {
        click(activity.getWindow(), text);
    }

    protected static void click(Dialog dialog, String text) {
        click(dialog.getWindow(), text);
    }

    private static void click(android.view.Window window, String text) {
        View view = find(window.getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so a hidden button
        // with matching text is never clicked.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled CharSequence text matches the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order and returns the first match it finds.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String dialogText() {
        // Only the most recently shown dialog counts, and it must be a showing MyDialog before its
        // message is read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }
}
