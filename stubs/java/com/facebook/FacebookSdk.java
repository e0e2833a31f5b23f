// Stand-in for the Facebook SDK (the sign-in service is not here): its settings.
package com.facebook;

public class FacebookSdk {
    private static boolean initialized;
    private static boolean autoLogAppEventsEnabled;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    /** Called when the app activates event logging. */
    public static void sdkInitialize() {
        initialized = true;
    }
}
