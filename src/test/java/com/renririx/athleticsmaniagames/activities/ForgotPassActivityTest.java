/*
 * Opens the forgot-password screen from LoginActivity and sends three resets, reading each result
 * from the MyDialog it shows. The first reset for a known email succeeds, a repeat is refused with
 * a 30-minute wait, and an unknown email fails.
 */
package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ForgotPassActivityTest extends AppTest {
    private String send(ForgotPassActivity screen, String email) {
        // Resetting ShadowDialog drops the previous result dialog, so dialogText waits for the new
        // one instead of reading the old message.
        ShadowDialog.reset();
        ((EditText) screen.findViewById(R.id.email_text)).setText(email);
        click(screen, "Send");
        return dialogText();
    }

    @Test
    public void resetIsSentThenRefusedForThirtyMinutesAndUnknownEmailsFail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_pass_text).performClick();
        ForgotPassActivity screen = next(login, ForgotPassActivity.class);

        assertEquals(app.getString(R.string.lost_pw_text2), send(screen, "runner@mail.example"));
        assertEquals(app.getString(R.string.lost_pw_text4, "30"), send(screen, "runner@mail.example"));
        assertEquals(app.getString(R.string.lost_pw_text3), send(screen, "nobody@mail.example"));
    }
}
