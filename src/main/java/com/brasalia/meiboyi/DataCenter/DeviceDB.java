package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 3 fills it)
public class DeviceDB {
	private static DeviceDB g_instance;

	public static synchronized DeviceDB getInstance(Context context) {
		if (g_instance == null) {
			g_instance = new DeviceDB();
		}
		return g_instance;
	}

	public List<LuCameraModel> getDeviceList() {
		return new ArrayList<LuCameraModel>();
	}

	public void clearDevice() {
	}
}
