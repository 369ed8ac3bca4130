/*
 * Reads the cameras kept in an old SQLite table so they can be moved elsewhere, then empties that
 * table. getDeviceList turns each row into a LuCameraModel and clearDevice deletes every row, so
 * callers must read before they clear.
 */
package com.brasalia.meiboyi.DataCenter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device table of older versions (database device.db, table device: devid, pwd, alias). It is
 * only read once and then cleared; the cameras live in the settings now.
 */
public class DeviceDB extends SQLiteOpenHelper {
	private static DeviceDB g_instance;
	private final Context context;

	private DeviceDB(Context context) {
		super(context, "device.db", null, 1);
		this.context = context;
	}

	public static synchronized DeviceDB getInstance(Context context) {
		// The instance is replaced whenever a different Context object is passed, compared by
		// identity, so callers should pass the same one each time.
		if (g_instance == null || g_instance.context != context) {
			g_instance = new DeviceDB(context);
		}
		return g_instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (devid TEXT PRIMARY KEY, pwd TEXT, alias TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<LuCameraModel> getDeviceList() {
		List<LuCameraModel> list = new ArrayList<LuCameraModel>();
		// With no column list the cursor holds all columns in table order, so indices 0, 1 and 2
		// are devid, pwd and alias; the try closes the cursor.
		try (Cursor cursor = getReadableDatabase().query("device", null, null, null, null, null, null)) {
			while (cursor.moveToNext()) {
				LuCameraModel camera = new LuCameraModel(context, cursor.getString(0));
				camera.camPwd = cursor.getString(1);
				// A null alias falls back to the id.
				camera.camAlias = cursor.getString(2) == null ? camera.devId : cursor.getString(2);
				list.add(camera);
			}
		}
		return list;
	}

	public void clearDevice() {
		getWritableDatabase().delete("device", null, null);
	}
}
