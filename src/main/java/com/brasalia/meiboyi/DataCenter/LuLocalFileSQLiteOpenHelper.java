package com.brasalia.meiboyi.DataCenter;

import android.content.Context;

// SKELETON (issue 6 fills it)
public class LuLocalFileSQLiteOpenHelper {
	private static LuLocalFileSQLiteOpenHelper g_instance;

	public static synchronized LuLocalFileSQLiteOpenHelper getInstance(Context context) {
		if (g_instance == null) {
			g_instance = new LuLocalFileSQLiteOpenHelper();
		}
		return g_instance;
	}

	public void insertModel(LuLocalFileModel model) {
	}
}
