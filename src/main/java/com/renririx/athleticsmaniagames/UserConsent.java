/*
 * Records when the user gave consent as a long in the private prefs file, with 0 meaning no
 * consent. haveConsent, which Services checks, is true for any other stored value.
 */
package com.renririx.athleticsmaniagames;

import android.content.Context;
import android.content.SharedPreferences;

public class UserConsent {

    static final String consentFile = "prefs";
    static final String keyName = "confirmed_vop_time";


    public static boolean haveConsent() {
        return getConsentTime() != 0;
    }

    public static long getConsentTime() {
        return getPreferences().getLong(keyName, 0);
    }

    public static void setConsentTime(long value) {
        // apply writes asynchronously, but the in-memory value is visible to haveConsent at once.
        getPreferences().edit().putLong(keyName, value).apply();
    }

    private static SharedPreferences getPreferences() {
        return AthleticsApplication.getContext().getSharedPreferences(consentFile, Context.MODE_PRIVATE);
    }
}
