package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

// SKELETON (issue 3 fills it)
public class LuCameraModel implements Comparable<LuCameraModel> {
	public String devId;
	public String camPwd;
	public String camAlias;
	public String previewPath;
	public boolean isUSBCamera;
	public int stream;

	public LuCameraModel(Context context, String devId) {
		this(context, devId, false);
	}

	public LuCameraModel(Context context, String devId, boolean isUSBCamera) {
		this.devId = devId;
		this.camAlias = devId;
		this.isUSBCamera = isUSBCamera;
	}

	public String p2pId() {
		return devId;
	}

	public int state() {
		return LuDeviceStateCenter.getInstance().stateForDevID(devId);
	}

	public boolean isOnline() {
		return state() == 1;
	}

	@Override
	public int compareTo(LuCameraModel other) {
		return devId.compareTo(other.devId);
	}
}
