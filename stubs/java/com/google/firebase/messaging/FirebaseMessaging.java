// Stand-in for Firebase Cloud Messaging (the service is not here): issues this device's messaging
// token and deletes it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * With auto-init on, a token is made at once, as the service does in the background.
     */
    public void setAutoInitEnabled(boolean enabled) {
        if (enabled) {
            getToken();
        }
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
