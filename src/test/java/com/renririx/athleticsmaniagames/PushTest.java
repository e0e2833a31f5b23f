/*
 * Covers both push paths. A signed-in GameActivity registers the Firebase token with the server
 * and records that in Settings; the settings toggle then unregisters it and turns notifications
 * off. MyFirebaseMessagingService turns incoming data messages into notifications on the default
 * channel, and their tap intent opens WelcomeActivity, which logs the body under PUSH.
 */
package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renririx.athleticsmaniagames.activities.GameActivity;
import com.renririx.athleticsmaniagames.activities.SettingsActivity;
import com.renririx.athleticsmaniagames.activities.WelcomeActivity;
import com.renririx.athleticsmaniagames.notifications.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class PushTest extends AppTest {
    @Test
    public void gameRegistersTheTokenAndTheSettingsToggleUnregistersIt() throws Exception {
        consent();
        signedIn(1001, true);
        Robolectric.buildActivity(GameActivity.class).setup();
        // Registration runs in the background, so the test waits for the Settings flag before it
        // checks the server's token list.
        waitFor(() -> Settings.isNotificationsRegistered(app));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(server.pushTokens.contains(token));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.notification_toggle).performClick();
        // Unregistering is also asynchronous, so the wait ends only when the flag is cleared.
        waitFor(() -> !Settings.isNotificationsRegistered(app));
        assertFalse(server.pushTokens.contains(token));
        assertFalse(Settings.hasUserEnabledNotifications(app));
    }

    @Test
    public void incomingMessageShowsANotificationThatOpensTheApp() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("title", "New race");
        data.putString("body", "The final starts now");
        service.onMessageReceived(new RemoteMessage(data));
        // Two messages a minute apart are both delivered; the notification is then picked by the
        // first message's title, not by its position.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Bundle later = new Bundle();
        later.putString("title", "New record");
        later.putString("body", "Jumper set a club record");
        service.onMessageReceived(new RemoteMessage(later));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(shown -> "New race".contentEquals(shadowOf(shown).getContentTitle())).findFirst().get();
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The intent saved in the content PendingIntent is what a tap would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());

        // Starting WelcomeActivity with that intent must log the first message's body as the first
        // PUSH entry.
        Robolectric.buildActivity(WelcomeActivity.class, open).setup();
        assertEquals("Opened from notification: The final starts now",
                ShadowLog.getLogsForTag("PUSH").get(0).msg);
    }
}
