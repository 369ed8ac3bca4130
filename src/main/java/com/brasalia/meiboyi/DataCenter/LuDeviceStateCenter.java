package com.brasalia.meiboyi.DataCenter;

import android.content.Context;
import android.content.Intent;

import com.brasalia.meiboyi.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of each camera id: 0 offline, 1 online, 2 wrong password. Each update is broadcast as
 * LuDeviceStateUpdateIntentAction with the extra devid.
 */
public class LuDeviceStateCenter {
	private static final LuDeviceStateCenter g_instance = new LuDeviceStateCenter();
	private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
	private Context m_context;

	public static LuDeviceStateCenter getInstance() {
		return g_instance;
	}

	public void initDeviceStateCenter(Context context) {
		m_context = context;
	}

	public void updateState(int state, String devid) {
		states.put(devid, state);
		Intent intent = new Intent("LuDeviceStateUpdateIntentAction");
		intent.putExtra("devid", devid);
		m_context.sendBroadcast(intent);
	}

	public int stateForDevID(String devid) {
		Integer state = states.get(devid);
		return state == null ? 0 : state;
	}

	/** What the state means, for the user. */
	public String errorForDevid(String devid) {
		int state = stateForDevID(devid);
		return m_context.getString(state == 1 ? R.string.camera_state_online
				: state == 2 ? R.string.camera_state_wrong_password : R.string.camera_state_offline);
	}
}
