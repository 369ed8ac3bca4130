package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

// SKELETON (issue 6 fills it)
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
