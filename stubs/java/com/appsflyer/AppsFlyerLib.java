// Stand-in for the AppsFlyer SDK (its attribution service is not here): keeps the key and the
// conversion listener, tracks once started, and records each event with its values in the log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        started = devKey != null;
        Log.i(TAG, started ? "Tracking started" : "Not initialized, tracking not started");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, (started ? "Event " : "Event before start ") + eventName + " " + eventValues);
    }
}
