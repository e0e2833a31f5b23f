// Stand-in for AppLovin's SDK (the ad service is not here): the user's consent, kept in the app's
// preferences for the ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences("applovin", Context.MODE_PRIVATE).edit()
                .putBoolean("hasUserConsent", hasUserConsent).apply();
    }
}
