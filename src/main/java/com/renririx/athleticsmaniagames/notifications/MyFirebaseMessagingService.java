/*
 * Manages the app's push messages. init switches on automatic token creation. register and
 * unregister fetch the current token, then a background PushTask reports it to the game's server
 * and records the outcome in Settings. When the token changes, onNewToken registers it again, but
 * only if the user turned notifications on. Each data message becomes a notification whose tap
 * opens WelcomeActivity with extras that checkNotification recognises.
 */
package com.renririx.athleticsmaniagames.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renririx.athleticsmaniagames.R;
import com.renririx.athleticsmaniagames.Settings;
import com.renririx.athleticsmaniagames.activities.WelcomeActivity;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

import java.util.Map;

/**
 * The app's push service: registers the messaging token with the game's server and shows
 * incoming messages as notifications that open the app.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PUSH";
    /**
     * Marks the intent of a notification, so checkNotification can tell such a start.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Push starts only once consent is given: messaging may then make its token.
     */
    public static void init(Activity activity) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public static void register(final Context context) {
        // The token arrives asynchronously; Tasks success listeners run on the main thread by
        // default, which is where AsyncTask.execute must be called from.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // The application context is used, so the task does not keep the caller's activity
                // or service alive.
                new PushTask(context.getApplicationContext(), true).execute(token);
            }
        });
    }

    public static void unregister(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // The token is deleted before the server is told, but the old token value is still
                // sent to push/unregister.
                FirebaseMessaging.getInstance().deleteToken();
                new PushTask(context.getApplicationContext(), false).execute(token);
            }
        });
    }

    /**
     * Handles a start of the app from one of its notifications.
     */
    public static void checkNotification(Intent intent) {
        // A null intent, or one without the marker, is ignored.
        if (intent != null && intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            Log.d(TAG, "Opened from notification: " + intent.getStringExtra("body"));
        }
    }

    @Override
    public void onNewToken(String token) {
        // Without the user's consent, a new token is not sent to the server.
        if (Settings.hasUserEnabledNotifications(this)) {
            register(this);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; a missing title or body leaves that text empty in the
        // notification.
        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK lets WelcomeActivity start from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
        intent.putExtra("body", data.get("body"));
        // One id serves as both request code and notification id, so each message gets its own
        // notification and its own PendingIntent; the cast keeps the low 32 bits of the
        // millisecond clock.
        int id = (int) System.currentTimeMillis();
        // An explicit mutability flag is set because newer Android versions reject PendingIntents
        // that lack one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Tells the server of the token, or that it is gone, and records the outcome.
     */
    private static class PushTask extends AsyncTask<String, Void, Response> {
        private final Context context;
        private final boolean register;

        PushTask(Context context, boolean register) {
            this.context = context;
            this.register = register;
        }

        @Override
        protected Response doInBackground(String... tokens) {
            // Each task carries a single token, and the flag chosen in the constructor selects the
            // call.
            return register ? Server.registerPushToken(tokens[0]) : Server.unregisterPushToken(tokens[0]);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Unregistering marks notifications as unregistered whatever the server answers;
            // registering records success only when the reply is OK, and a failure is only logged.
            if (!register) {
                Settings.storeNotificationsRegistered(context, false);
            } else if (response != null && response.isOk()) {
                Settings.storeNotificationsRegistered(context, true);
            } else {
                Log.e(TAG, "Push token registration failed");
            }
        }
    }
}
