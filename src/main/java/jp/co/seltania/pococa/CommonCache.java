/*
 * Stores and clears two string values in the default shared preferences: the login id and the
 * icon_miyaradi flag, each keyed by a string resource. Loads return an empty string when the value
 * is absent, so callers can test length or compare with "y" without a null check. Saves use
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 * removeChche deletes both keys in a single edit.
 */
package jp.co.seltania.pococa;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class CommonCache {

    public static String loadCacheInfo(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getString(activity.getString(R.string.login_id), "");
    }

    public static void saveCacheInfo(Activity activity, String info) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(activity.getString(R.string.login_id), info);
        editor.apply();
    }

    public static String loadCacheIcon(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getString(activity.getString(R.string.icon_miyaradi), "");
    }

    public static void saveCacheIcon(Activity activity, String icon) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(activity.getString(R.string.icon_miyaradi), icon);
        editor.apply();
    }
    public static void removeChche(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(activity.getString(R.string.login_id));
        editor.remove(activity.getString(R.string.icon_miyaradi));
        editor.apply();

    }
}
