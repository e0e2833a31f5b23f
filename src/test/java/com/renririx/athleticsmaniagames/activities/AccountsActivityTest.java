/*
 * Drives AccountsActivity with two stored logins, users 1001 and 1002 in slots 1 and 2. Slot views
 * show each player's data, and a tap logs in and opens the game. A login the server refuses shows
 * enter_fail, leaving both slots hands over to WelcomeActivity without the splash, and a timeout
 * extra shows the no-internet message. The dialog extra picks which dialog shows at start.
 */
package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountsActivityTest extends AppTest {
    private AccountsActivity accounts(String dialog) {
        consent();
        signedIn(1001, false);
        signedIn(1002, false);
        Intent intent = new Intent(app, AccountsActivity.class);
        // A null dialog leaves the extra unset; the activity then opens with the sign-out dialog,
        // while DIALOG_NONE shows none.
        if (dialog != null) intent.putExtra("dialog", dialog);
        return Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
    }

    private static String text(AccountsActivity accounts, int id) {
        return ((TextView) accounts.findViewById(id)).getText().toString();
    }

    @Test
    public void slotsShowTheirPlayersAndATapOpensTheGame() {
        AccountsActivity accounts = accounts(AccountsActivity.DIALOG_NONE);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Runner", text(accounts, R.id.account1_title));
        assertEquals("12", text(accounts, R.id.account1_level));
        assertEquals("runner@mail.example", text(accounts, R.id.account1_mail));
        assertEquals("Jumper Fb", text(accounts, R.id.account2_mail));
        // With both slots filled the add button is hidden; it reappears as soon as one slot is
        // left.
        assertEquals(View.GONE, accounts.findViewById(R.id.add_button).getVisibility());

        accounts.findViewById(R.id.account1_layout).performClick();
        next(accounts, GameActivity.class);
        assertEquals(1001, AthleticsApplication.currentLogin.userId);
        // The active login id is the slot number 1, not the user id 1001.
        assertEquals(1, Settings.getActiveLoginId(app));
    }

    @Test
    public void refusedLoginShowsEnterFail() {
        AccountsActivity accounts = accounts(AccountsActivity.DIALOG_NONE);
        // Clearing the user's devices makes the server refuse this phone's login for slot 2.
        server.users.get(1002L).devices.clear();
        accounts.findViewById(R.id.account2_layout).performClick();
        assertEquals(app.getString(R.string.enter_fail), dialogText());
    }

    @Test
    public void leavingBothSlotsHandsOverToWelcomeWithoutSplash() {
        AccountsActivity accounts = accounts(null);
        assertEquals(app.getString(R.string.sign_out), dialogText());

        click(accounts, "Leave");
        // Each Leave asks for confirmation, and yes in that latest dialog empties the slot.
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.yes));
        assertNull(Settings.getLogin(app, 1));
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.add_button).getVisibility());

        click(accounts, "Leave");
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.yes));
        // Leaving the last slot starts WelcomeActivity with skipSplash set and finishes this
        // activity.
        WelcomeActivity welcome = next(accounts, WelcomeActivity.class);
        assertTrue(welcome.getIntent().getBooleanExtra("skipSplash", false));
        assertTrue(accounts.isFinishing());
    }

    @Test
    public void timeoutShowsNoInternet() {
        accounts(AccountsActivity.DIALOG_TIMEOUT);
        assertEquals(app.getString(R.string.no_internet), dialogText());
    }
}
