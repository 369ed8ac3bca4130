/*
 * Stores and lists the snapshots and recordings the app saved, one LuLocalFileModel per row of
 * localfile.db. insertModel appends a row and getAllModels returns them all, newest first;
 * getInstance shares one helper per application.
 */
package com.brasalia.meiboyi.DataCenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of files the app saved, one row per snapshot or recording.
 */
public class LuLocalFileSQLiteOpenHelper extends SQLiteOpenHelper {
	private static LuLocalFileSQLiteOpenHelper g_instance;
	private final Context mContext;

	private LuLocalFileSQLiteOpenHelper(Context context) {
		super(context, "localfile.db", null, 1);
		mContext = context;
	}

	/** One helper for the application; a new application (as in each test) gets its own. */
	public static synchronized LuLocalFileSQLiteOpenHelper getInstance(Context context) {
		// Keyed on the application context, so an activity passing itself still reuses the same
		// helper and the helper never holds on to that activity.
		if (g_instance == null || g_instance.mContext != context.getApplicationContext()) {
			g_instance = new LuLocalFileSQLiteOpenHelper(context.getApplicationContext());
		}
		return g_instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrementing _id grows with each insert, which is what the newest-first order of
		// getAllModels relies on.
		db.execSQL("CREATE TABLE localfile (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, devid TEXT, type INTEGER, info TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertModel(LuLocalFileModel model) {
		ContentValues values = new ContentValues();
		values.put("path", model.path);
		values.put("devid", model.devId);
		values.put("type", model.type);
		values.put("info", model.info);
		getWritableDatabase().insert("localfile", null, values);
	}

	/** Every saved file, the newest first. */
	public List<LuLocalFileModel> getAllModels() {
		List<LuLocalFileModel> models = new ArrayList<LuLocalFileModel>();
		// Sorting by _id descending lists rows in reverse insert order, e.g. ids 1, 2, 3 come back
		// as 3, 2, 1.
		Cursor cursor = getReadableDatabase().query("localfile", new String[] { "path", "devid", "type", "info" },
				null, null, null, null, "_id DESC");
		while (cursor.moveToNext()) {
			// Indices follow the projection above: path, devid, type, info.
			models.add(new LuLocalFileModel(mContext, cursor.getString(0), cursor.getString(1), cursor.getInt(2),
					cursor.getString(3)));
		}
		cursor.close();
		return models;
	}
}
