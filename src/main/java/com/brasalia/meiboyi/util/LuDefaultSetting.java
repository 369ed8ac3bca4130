package com.brasalia.meiboyi.util;

import android.content.Context;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 3 fills it)
public class LuDefaultSetting {
    /** The app's settings file. */
    public static final String PREFERENCES_NAME = "meiboyi_settings";

    public static List<LuCameraModel> getDeviceInfo(Context context) {
        return new ArrayList<LuCameraModel>();
    }

    public static void setDeviceInfo(Context context, List<LuCameraModel> list) {
    }
}
