/*
 * Tests where the welcome screen leads. It covers the splash video ending on the buttons, stored
 * logins sending the player to Accounts or, after a check with the server, to the game, and the
 * no-internet dialog when the server is stopped. It also covers a new player being created after
 * Google sign-in is cancelled. welcome() gives consent and starts the screen with or without the
 * splash.
 */
package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

public class WelcomeActivityTest extends AppTest {
    private WelcomeActivity welcome(boolean skipSplash) {
        consent();
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("skipSplash", skipSplash);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    @Test
    public void withoutLoginTheSplashEndsOnTheButtonsWithLowMemoryWarning() {
        WelcomeActivity welcome = welcome(false);
        VideoView video = welcome.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Calling the video's completion listener directly stands for the video reaching its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        assertEquals(View.GONE, welcome.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.button_im_new).getVisibility());
        // With no stored login, ending the splash opens no other screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Robolectric's phone reports no memory, which is under 1 GiB.
        assertEquals(app.getString(R.string.low_memory_warning), dialogText());
    }

    @Test
    public void storedLoginsWithNoneActiveOpenAccounts() {
        signedIn(1001, false);
        // After logout the login is still stored but none is active, which sends the player to
        // Accounts with the DIALOG_NONE dialog.
        Settings.logout(app);
        AccountsActivity accounts = next(welcome(true), AccountsActivity.class);
        assertEquals(AccountsActivity.DIALOG_NONE, accounts.getIntent().getStringExtra("dialog"));
    }

    @Test
    public void activeLoginIsCheckedAndOpensTheGame() {
        signedIn(1001, false);
        next(welcome(true), GameActivity.class);
        assertEquals(1001, AthleticsApplication.currentLogin.userId);
        // Opening the game with the active login leaves a session for player 1001 on the server.
        assertTrue(server.sessions.containsValue(server.users.get(1001L)));
    }

    @Test
    public void noReplyShowsRetryAndBackClosesTheScreen() {
        signedIn(1001, false);
        // With the server stopped, the login check gets no reply.
        server.stop();
        WelcomeActivity welcome = welcome(true);
        assertEquals(app.getString(R.string.no_internet), dialogText());
        // Cancelling the retry dialog, as Back does, finishes the welcome screen.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(welcome::isFinishing);
    }

    @Test
    public void newPlayerIsCreatedWithoutGoogleTokenWhenSignInIsCancelled() {
        WelcomeActivity welcome = welcome(true);
        welcome.findViewById(R.id.button_im_new).performClick();
        Intent signIn = shadowOf(welcome).getNextStartedActivityForResult().intent;
        shadowOf(welcome).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        next(welcome, GameActivity.class);
        GameServer.User created = server.users.get(AthleticsApplication.currentLogin.userId);
        assertEquals("", created.googleToken);
        assertEquals("en", created.lang);
        assertEquals(created.userId, Settings.getActiveLogin(app).userId);
    }
}
