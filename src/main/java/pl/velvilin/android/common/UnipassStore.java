package pl.velvilin.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences model class for <b>Unipass</b>
 * <p/>
 * <p>
 * <b>Persisted values:</b><br>
 * OAuth access token<br>
 * Access token expires time<br>
 * User id
 * </p>
 */
class UnipassStore {

    /**
     * Keys in the default shared preferences. Changing them loses the sessions already stored
     * under the old keys.
     */
    protected static final String PREFS_UNIPASS_ACCESS_TOKEN = "unipass_access_token";
    protected static final String PREFS_UNIPASS_ACCESS_EXPIRES = "unipass_access_expires";
    protected static final String PREFS_UNIPASS_USER_ID = "unipass_user_id";

    /**
     * Save the session's access token, expire time and user id
     * to the system's preferences.
     */
    public static void saveUnipassData(Context context, Unipass session) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A null token or user id is stored as null, which loadUnipassData reads back as null.
        editor.putString(PREFS_UNIPASS_ACCESS_TOKEN, session.getAccessToken());
        editor.putLong(PREFS_UNIPASS_ACCESS_EXPIRES, session.getAccessExpires());
        editor.putString(PREFS_UNIPASS_USER_ID, session.getUserId());
        // commit writes synchronously, so calling this on the UI thread blocks it for the disk
        // write.
        editor.commit();
    }

    /**
     * Load the access token, expire time and user id from system's preferences.
     */
    public static void loadUnipassData(Context context, Unipass session) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing values load as null, null and 0, the same state that logout leaves behind.
        String access_token = pref.getString(PREFS_UNIPASS_ACCESS_TOKEN, null);
        String userId = pref.getString(PREFS_UNIPASS_USER_ID, null);
        long expires = pref.getLong(PREFS_UNIPASS_ACCESS_EXPIRES, 0);
        session.setAccessToken(access_token);
        session.setAccessExpires(expires);
        session.setUserId(userId);
    }

    /**
     * Clear unipass data from the preferences
     */
    public static void clearData(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREFS_UNIPASS_ACCESS_TOKEN);
        editor.remove(PREFS_UNIPASS_ACCESS_EXPIRES);
        editor.remove(PREFS_UNIPASS_USER_ID);
        // commit is synchronous, so the data is gone before logout returns.
        editor.commit();
    }

}
