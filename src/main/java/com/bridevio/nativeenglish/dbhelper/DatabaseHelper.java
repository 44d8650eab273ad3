package com.bridevio.nativeenglish.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, made on first use. The business layer reads the lesson tables by
 * column position, so the column order below is part of their contract.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "nativeenglish.db";
	private static DatabaseHelper dbHelper;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { "FreePodcastTable", "FunVipLessons" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _LessonID TEXT, _Title TEXT, _Link TEXT, _Content TEXT, _IsDownloaded INTEGER DEFAULT 0, _FilePath TEXT)");
		}
		db.execSQL("CREATE TABLE VipPodcastTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, _LessonID TEXT, _Title TEXT, _LinkPod TEXT, _LinkEpub TEXT, _Content TEXT, _IsDownloaded INTEGER DEFAULT 0, _FilePath TEXT, _EpubFilePath TEXT, _ImageLink TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Makes this helper the one that openDataBase and closedatabase use, and creates the database
	 * when it does not exist yet.
	 */
	public void createDataBase() {
		synchronized (DatabaseHelper.class) {
			dbHelper = this;
			getWritableDatabase();
		}
	}

	public static synchronized SQLiteDatabase openDataBase() {
		return dbHelper.getWritableDatabase();
	}

	public static synchronized void closedatabase() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
