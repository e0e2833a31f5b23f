package com.renririx.athleticsmaniagames.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.renririx.athleticsmaniagames.AppTest;
import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.Languages;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

public class SettingsActivityTest extends AppTest {
    private SettingsActivity settings() {
        consent();
        signedIn(1001, true);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void soundAndMusicToggles() {
        SettingsActivity settings = settings();
        // The ID label shows "ID # " followed by the signed-in player's id.
        assertEquals("ID # 1001", ((TextView) settings.findViewById(R.id.playerIdTextView)).getText().toString());

        settings.findViewById(R.id.sound_toggle).performClick();
        // The test waits until currentLogin shows audio 0 before it reads the server's record of
        // the same setting.
        waitFor(() -> AthleticsApplication.currentLogin.audio == 0);
        assertEquals(0, server.users.get(1001L).audio);

        settings.findViewById(R.id.music_toggle).performClick();
        // The music setting is checked in the phone's stored Settings, not on the server.
        assertFalse(Settings.isMusicEnabled(app));
    }

    @Test
    public void languageChangeRestartsTheScreenInIt() {
        SettingsActivity settings = settings();
        // The spinner change is made after a user interaction, as on a real phone.
        settings.onUserInteraction();
        ((Spinner) settings.findViewById(R.id.language_spinner)).setSelection(Languages.LANGUAGES.indexOf("de"));

        // Choosing a language restarts this same screen; next returns the new instance.
        SettingsActivity restarted = next(settings, SettingsActivity.class);
        assertEquals("de", server.users.get(1001L).lang);
        assertEquals("de", AthleticsApplication.currentLogin.lang);
        // The restarted screen's resources run in the chosen locale, German here.
        assertEquals(new Locale("de"), restarted.getResources().getConfiguration().locale);
        // The system hands the game's request on to the restarted screen, which then answers it.
        assertTrue((restarted.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void accountsLogsOut() {
        SettingsActivity settings = settings();
        click(settings, "Accounts");
        // Logging out finishes the screen, and the test waits until it does before checking what
        // was cleared.
        waitFor(settings::isFinishing);
        assertEquals(1001, shadowOf(settings).getResultCode());
        assertNull(AthleticsApplication.currentLogin);
        assertEquals(0, Settings.getActiveLoginId(app));
        // The server no longer holds any session for player 1001.
        assertFalse(server.sessions.containsValue(server.users.get(1001L)));
    }
}
