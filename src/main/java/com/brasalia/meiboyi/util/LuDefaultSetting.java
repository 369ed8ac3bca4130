/*
 * Reads and writes the whole camera list at once, as one JSON string under the devices key. Each
 * save replaces what was there, and each read builds new LuCameraModel objects.
 */
package com.brasalia.meiboyi.util;

import android.content.Context;

import com.brasalia.meiboyi.DataCenter.LuCameraModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved cameras, kept in the app's settings as a JSON list of {devid, pwd, alias}.
 */
public class LuDefaultSetting {
    /** The app's settings file. */
    public static final String PREFERENCES_NAME = "meiboyi_settings";
    private static final String KEY_DEVICES = "devices";

    public static List<LuCameraModel> getDeviceInfo(Context context) {
        List<LuCameraModel> list = new ArrayList<LuCameraModel>();
        try {
            JSONArray devices = new JSONArray(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_DEVICES, "[]"));
            for (int i = 0; i < devices.length(); i++) {
                // An entry without devid throws here; the catch keeps the cameras read before it
                // and drops the rest.
                JSONObject device = devices.getJSONObject(i);
                LuCameraModel camera = new LuCameraModel(context, device.getString("devid"));
                camera.camPwd = device.optString("pwd");
                // A missing pwd reads as "", and a missing alias falls back to the id.
                camera.camAlias = device.optString("alias", camera.devId);
                list.add(camera);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void setDeviceInfo(Context context, List<LuCameraModel> list) {
        JSONArray devices = new JSONArray();
        try {
            for (LuCameraModel camera : list) {
                devices.put(new JSONObject().put("devid", camera.devId).put("pwd", camera.camPwd).put("alias", camera.camAlias));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes before returning. After a JSONException, the entries built so far are
        // still saved.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_DEVICES, devices.toString()).commit();
    }
}
