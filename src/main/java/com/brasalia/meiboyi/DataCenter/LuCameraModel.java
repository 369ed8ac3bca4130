package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera the app knows: its app id (the P2P id without dashes), password, name and the file of
 * its last preview picture.
 */
public class LuCameraModel implements Comparable<LuCameraModel> {
	private static final Pattern P2P_ID = Pattern.compile("([A-Za-z]+)(\\d+)([A-Za-z]+)");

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
		this.previewPath = new File(context.getFilesDir(), "preview_" + devId + ".jpg").getAbsolutePath();
	}

	/** The P2P id, PREFIX-NUMBER-CHECK (ABCD123456EFGHI gives ABCD-123456-EFGHI); other ids as they are. */
	public String p2pId() {
		return dashedId(devId);
	}

	static String dashedId(String id) {
		Matcher parts = P2P_ID.matcher(id);
		return parts.matches() ? parts.group(1) + "-" + parts.group(2) + "-" + parts.group(3) : id;
	}

	public int state() {
		return LuDeviceStateCenter.getInstance().stateForDevID(devId);
	}

	public boolean isOnline() {
		return state() == 1;
	}

	/** By id, which never changes, so the data center's sorted list stays sorted. */
	@Override
	public int compareTo(LuCameraModel other) {
		return devId.compareTo(other.devId);
	}
}
