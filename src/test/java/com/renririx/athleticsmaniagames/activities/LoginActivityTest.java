/*
 * Tests the sign-in screen, reached from the welcome screen's sign-in button with the splash
 * skipped, by password and by Facebook. signIn fills both fields and presses "Sign in".
 * facebookAnswers presses "Facebook", checks that the started intent asks for the "email" scope,
 * and feeds back the result that Facebook's screen would give. Each test then checks which screen
 * opens next or which dialog text is shown, and which user id ends up in
 * AthleticsApplication.currentLogin and Settings.
 */
package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
    /** Opens the sign-in screen from the welcome screen's "Sign in" button. */
    private LoginActivity login() {
        consent();
        // The skipSplash extra lets the welcome screen show its buttons at once; without it the
        // splash video plays first, as WelcomeActivityTest shows.
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("skipSplash", true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        welcome.findViewById(R.id.button_sign_in).performClick();
        // The LoginActivity started by that click is the screen the tests drive.
        return next(welcome, LoginActivity.class);
    }

    private void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_text)).setText(user);
        ((EditText) login.findViewById(R.id.password_text)).setText(password);
        click(login, "Sign in");
    }

    @Test
    public void rightPasswordOpensTheGameAndClosesTheScreenUnder() {
        LoginActivity login = login();
        signIn(login, "runner@mail.example", "sprint100");
        next(login, GameActivity.class);
        // 1000 is the result code the sign-in screen leaves for the screen under it as it closes,
        // read through Robolectric's shadow.
        assertEquals(1000, shadowOf(login).getResultCode());
        assertEquals(1001, AthleticsApplication.currentLogin.userId);
        assertEquals(1001, Settings.getActiveLogin(app).userId);
    }

    @Test
    public void wrongPasswordShowsBadLogin() {
        LoginActivity login = login();
        signIn(login, "runner@mail.example", "wrong");
        assertEquals(app.getString(R.string.bad_login), dialogText());
    }

    private void facebookAnswers(LoginActivity login, String token) {
        click(login, "Facebook");
        // The intent that LoginManager started for Facebook's sign-in screen is taken from the
        // shadow, so it can be answered below.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("email", facebook.getStringExtra("scope"));
        // The result is delivered for the same request, so CallbackManager sees LOGIN_REQUEST_CODE
        // and, with RESULT_OK and a token, calls the screen's onSuccess.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    @Test
    public void facebookSignInWithAConnectedTokenOpensTheGame() {
        LoginActivity login = login();
        facebookAnswers(login, "fb-token-1002");
        next(login, GameActivity.class);
        assertEquals(1002, AthleticsApplication.currentLogin.userId);
    }

    @Test
    public void facebookSignInWhoseProfileFailsToLoadStillSignsInWithTheToken() {
        LoginActivity login = login();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        facebookAnswers(login, "fb-token-1002");
        next(login, GameActivity.class);
        assertEquals(1002, AthleticsApplication.currentLogin.userId);
    }

    @Test
    public void facebookSignInWithAnUnknownTokenShowsNotConnected() {
        LoginActivity login = login();
        facebookAnswers(login, "fb-token-unknown");
        // A token that the server links to no player leaves the screen open with the
        // fb_no_connected dialog.
        assertEquals(app.getString(R.string.fb_no_connected), dialogText());
    }
}
