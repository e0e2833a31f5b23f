// Stand-in for the Facebook SDK (the sign-in service is not here): app event logging.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
        Log.d("AppEventsLogger", "App activated: " + application.getPackageName());
    }
}
