package com.brasalia.meiboyi;

import android.app.Application;

import com.brasalia.meiboyi.DataCenter.LuPPCSDataCenter;

/**
 * Starts the data center once per process, before any screen uses it.
 */
public class AppApplication extends Application {

    /** True while the home screen is in front; MainActivity and VideoActivity switch it. */
    public static boolean g_enableNotification = false;
    /** A camera id left by a push event; MainActivity opens its video once on resume. */
    public static String g_pushEventDid = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LuPPCSDataCenter.getInstance().initDataCenter(this);
    }
}
