/*
 * Persists login slots, user preferences and a device id in the default shared preferences. Up to
 * two logins are kept as Gson JSON under login1 and login2, and activeLoginId points at the one in
 * use, with 0 meaning none. Every write goes through savePreferences, which commits synchronously
 * and then tells BackupManager the data changed, so the values take part in backup and restore.
 * Readers fall back to the constants below when a key has never been written.
 */
package com.renririx.athleticsmaniagames;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.tools.Helper;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class Settings {

    private static final boolean MUSIC_ENABLED_BY_DEFAULT = true;
    private static final boolean NOTIFICATIONS_ENABLED_BY_DEFAULT = true;
    /**
     * logout stores this as activeLoginId, and getActiveLogin treats it, like any value not above
     * zero, as no login.
     */
    private static final int NO_ACTIVE_LOGIN = 0;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit writes before returning, so a read right after a store sees the new value;
     * dataChanged then schedules a backup of the changed preferences.
     */
    private static void savePreferences(Context context, SharedPreferences.Editor editor) {
        editor.commit();
        new BackupManager(context).dataChanged();
    }

    /**
     * Picks a slot for the server login: the slot already holding the same userId, else slot 1 if
     * it is empty, else slot 2, which overwrites whatever account was there. For example, if slot
     * 1 holds user 7 and slot 2 holds user 9, a login for user 12 replaces user 9 in slot 2 and
     * makes 2 active. Returns the chosen slot id.
     */
    public static int storeLoginSetActive(Context context, LoginResponse server) {
        LoginResponse stored1 = getLogin(context, 1);
        LoginResponse stored2 = getLogin(context, 2);

        int loginId = 1;
        if (stored1 != null && stored1.userId == server.userId) {
            loginId = 1;
        } else if (stored2 != null && stored2.userId == server.userId) {
            loginId = 2;
        } else if (getLogin(context, 1) == null) {
            loginId = 1;
        } else {
            loginId = 2;
        }

        storeLogin(context, server, loginId);
        storeActiveLoginId(context, loginId);

        return loginId;
    }

    public static void storeLogin(Context context, LoginResponse login, int loginId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("login" + loginId, new Gson().toJson(login));
        savePreferences(context, editor);
    }

    /**
     * Callers such as hasStoredLogin and storeLoginSetActive treat a null result as an empty slot.
     */
    public static LoginResponse getLogin(Context context, int loginId) {
        SharedPreferences preferences = getPreferences(context);
        return new Gson().fromJson(preferences.getString("login" + loginId, ""), LoginResponse.class);
    }

    public static boolean hasStoredLogin(Context context) {
        return getLogin(context, 1) != null || getLogin(context, 2) != null;
    }

    public static void storeActiveLoginId(Context context, int loginId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("activeLoginId", loginId);
        savePreferences(context, editor);
    }

    public static int getActiveLoginId(Context context) {
        return getPreferences(context).getInt("activeLoginId",  NO_ACTIVE_LOGIN);
    }

    public static LoginResponse getActiveLogin(Context context) {
        int loginId = getActiveLoginId(context);
        return (loginId > 0) ? getLogin(context, loginId) : null;
    }

    /**
     * Only clears the active id. Both stored logins remain, so hasStoredLogin stays true and a
     * later storeActiveLoginId can reactivate a slot without contacting the server.
     */
    public static void logout(Context context) {
        storeActiveLoginId(context, NO_ACTIVE_LOGIN);
    }

    //region Music

    public static boolean isMusicEnabled(Context context) {
        return getPreferences(context).getBoolean("musicEnabled", MUSIC_ENABLED_BY_DEFAULT);
    }

    public static void storeMusicEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("musicEnabled", enabled);
        savePreferences(context, editor);
    }

    //endregion Music

    //region Notifications

    public static boolean isNotificationsRegistered(Context context) {
        return getPreferences(context).getBoolean("notificationsRegistered", false);
    }

    public static void storeNotificationsRegistered(Context context, boolean registered) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("notificationsRegistered", registered);
        savePreferences(context, editor);
    }

    public static boolean hasUserEnabledNotifications(Context context) {
        return getPreferences(context).getBoolean("notificationsEnabled", NOTIFICATIONS_ENABLED_BY_DEFAULT);
    }

    public static void storeUserEnabledNotifications(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("notificationsEnabled", enabled);
        savePreferences(context, editor);
    }

    //endregion Notifications

    //region Device ID

    public static String getDeviceId(Context context) {
        // Computed once and cached under deviceId; later calls return the stored string, so it
        // stays the same until preferences are cleared.
        SharedPreferences prefs = getPreferences(context);
        String deviceId = prefs.getString("deviceId", null);
        if (Helper.nullOrEmpty(deviceId)) {
            String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            Helper.logMessage("android_id: " + android_id);
            // Some devices share this same android_id, so it is not usable as a unique id
            if (android_id.equals("9774d56d682e549c")) {
                android_id = null;
            }
            // A usable android_id yields a name-based UUID, so the same android_id always maps to
            // the same id; otherwise getUUID returns a random one.
            deviceId = getUUID(android_id).toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceId", deviceId);
            savePreferences(context, editor);
        }
        return deviceId;
    }

    /**
     * UUID.nameUUIDFromBytes produces version 3 UUIDs hashed with MD5, while null or empty names
     * get a random version 4 UUID instead.
     */
    private static UUID getUUID(String name) {
        try {
            if (!Helper.nullOrEmpty(name)) {
                byte[] nameBytes = name.getBytes("utf8");
                return UUID.nameUUIDFromBytes(nameBytes);
            } else {
                // No usable name, fall back to a random id
                return UUID.randomUUID();
            }
        }
        catch (UnsupportedEncodingException ex) {
            // Wraps the checked encoding exception so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }


    //endregion Device ID
}
