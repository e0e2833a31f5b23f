/*
 * Follows a first start without consent. WelcomeActivity leaves Services uninitialized and opens
 * ConsentActivity, whose text holds three links and ends with the age line. Back is ignored there,
 * while Continue records the consent time and finishes. The next WelcomeActivity initializes
 * Services, and its Google sign-in client stays the same instance across another WelcomeActivity.
 */
package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.renririx.athleticsmaniagames.activities.ConsentActivity;
import com.renririx.athleticsmaniagames.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConsentTest extends AppTest {
    @Test
    public void firstStartAsksConsentThenStartsServicesOnce() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(Services.getInstance().isInitialized());
        ConsentActivity consent = next(welcome, ConsentActivity.class);

        TextView text = consent.findViewById(R.id.textView);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(3, links.length);
        assertEquals(app.getString(R.string.privacy_policy_url), links[0].getURL());
        assertEquals(app.getString(R.string.terms_of_service_url), links[1].getURL());
        assertEquals(app.getString(R.string.game_rules_url), links[2].getURL());
        assertTrue(text.getText().toString().endsWith(app.getString(R.string.vop_age)));

        // Back must not close the consent screen, so the user cannot leave it without consenting.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());

        // The consent time is in whole seconds, so the bounds around the click are taken in
        // seconds as well.
        long before = System.currentTimeMillis() / 1000;
        click(consent, app.getString(R.string.app_continue));
        assertTrue(consent.isFinishing());
        long time = UserConsent.getConsentTime();
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);

        WelcomeActivity again = next(consent, WelcomeActivity.class);
        assertTrue(Services.getInstance().isInitialized());
        assertNotNull(Services.getInstance().getFirebaseAnalytics());
        GoogleSignInClient client = Services.getInstance().getGoogleClient();
        assertNotNull(client);
        // A further WelcomeActivity must reuse the same client, showing that services are set up
        // only once.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertSame(client, Services.getInstance().getGoogleClient());
    }
}
