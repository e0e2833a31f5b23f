// Stand-in for AppLovin's SDK (the ad service is not here): start-up, which has no ad network to
// reach here.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
        Log.d("AppLovinSdk", "Initialized for " + context.getPackageName());
    }
}
