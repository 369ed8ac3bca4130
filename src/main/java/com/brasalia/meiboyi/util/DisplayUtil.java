/*
 * Reads the current display width and height, in pixels, from the context's resources.
 */
package com.brasalia.meiboyi.util;

import android.content.Context;

public class DisplayUtil {

    public static int widthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int heightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
