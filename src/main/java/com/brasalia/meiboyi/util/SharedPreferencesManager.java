/*
 * Stores the last used camera id under its own key, in the same settings file as the camera list.
 * The two share storage but not a key.
 */
package com.brasalia.meiboyi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the app's settings.
 */
public class SharedPreferencesManager {
    private static final String KEY_LAST_OPERATE_DEVID = "lastOperateDevid";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(LuDefaultSetting.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getLastOperateDevid(Context context) {
        return preferences(context).getString(KEY_LAST_OPERATE_DEVID, null);
    }

    /** Null forgets the id. */
    public static void setLastOperateDevid(Context context, String devid) {
        // apply updates the in-memory value at once and writes to disk in the background.
        preferences(context).edit().putString(KEY_LAST_OPERATE_DEVID, devid).apply();
    }
}
