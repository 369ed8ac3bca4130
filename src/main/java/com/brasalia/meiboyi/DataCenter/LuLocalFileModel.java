package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

/**
 * A file the app saved: a snapshot (type 0) or a recording (type 1) of the camera devId. info is
 * "type_size_name", such as 0_52311_x.jpg.
 */
public class LuLocalFileModel {
	public String path;
	public String devId;
	public int type;
	public String info;

	public LuLocalFileModel(Context context, String path, String devId, int type, String info) {
		this.path = path;
		this.devId = devId;
		this.type = type;
		this.info = info;
	}
}
