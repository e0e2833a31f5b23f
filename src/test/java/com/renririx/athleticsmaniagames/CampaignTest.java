/*
 * Checks that a campaign reaching WelcomeActivity, either from the AppsFlyer conversion callback
 * or from a link's campaign parameter, ends up on the server user once signed-in user 1001 goes on
 * to GameActivity.
 */
package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.activities.LoginActivity;
import com.renririx.athleticsmaniagames.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class CampaignTest extends AppTest {
    private WelcomeActivity welcome(Uri link) {
        consent();
        signedIn(1001, false);
        AthleticsApplication.campaign = null;
        // skipSplash starts WelcomeActivity without its splash step, and a given link arrives as
        // the intent's data.
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("skipSplash", true).setData(link);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    @Test
    public void appsFlyerCampaignReachesTheLoginCheck() {
        WelcomeActivity welcome = welcome(null);
        // The conversion data is delivered after the activity is built, so the campaign arrives
        // while the welcome screen is already running; summer-x123_video must be recorded as 123.
        AppsFlyer.getInstance().onConversionDataSuccess(Collections.singletonMap("campaign", "summer-x123_video"));
        next(welcome, GameActivity.class);
        assertEquals("123", server.users.get(1001L).campaign);
    }

    @Test
    public void dynamicLinkCampaignWithoutItsGsReachesTheLoginCheck() {
        consent();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Starting LoginActivity with consent given initializes Services first, so the link G12G
        // arrives while services are running and must be recorded as 12.
        assertTrue("services started before the link arrives", Services.getInstance().isInitialized());
        WelcomeActivity welcome = welcome(Uri.parse("https://sportsgame.example/invite?campaign=G12G"));
        next(welcome, GameActivity.class);
        assertEquals("12", server.users.get(1001L).campaign);
    }
}
