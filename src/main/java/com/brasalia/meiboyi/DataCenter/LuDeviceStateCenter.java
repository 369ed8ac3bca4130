package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

// SKELETON (issue 3 fills it)
public class LuDeviceStateCenter {
	private static final LuDeviceStateCenter g_instance = new LuDeviceStateCenter();

	public static LuDeviceStateCenter getInstance() {
		return g_instance;
	}

	public void initDeviceStateCenter(Context context) {
	}

	public void updateState(int state, String devid) {
	}

	public int stateForDevID(String devid) {
		return 0;
	}

	public String errorForDevid(String devid) {
		return "";
	}
}
