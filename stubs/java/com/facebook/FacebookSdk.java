// Stand-in for the Facebook SDK (the sign-in service is not here): its settings.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static boolean initialized;
    private static Context applicationContext;
    private static boolean autoLogAppEventsEnabled;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Called when the app activates event logging. */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        initialized = true;
    }
}
