/*
 * Opens the SQLite upload-queue database under a file name the caller chooses and creates its
 * single table. The schema version decides whether Android calls onCreate on a new file or
 * onUpgrade on an older one.
 */
package com.teldelio.meishidr.main.photo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 上传队列数据库，表infos中每行是一张待上传的照片；布尔值存为1/0，deletableFlag为0表示待上传
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on existing files, which wipes every queued row.
	 */
	public static final int VERSION = 2;

	public DatabaseHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE infos (filePath TEXT, frustratedUpload INTEGER, deletableFlag INTEGER, qualified INTEGER,"
				+ " foodId TEXT, foodName TEXT, type INTEGER, cafeId TEXT, cafeName TEXT, descriptionText TEXT, rate INTEGER,"
				+ " clientName TEXT, longitude TEXT, latitude TEXT, city TEXT, expand1 TEXT)");
	}

	// 旧版本的表直接丢弃重建，未上传的照片随之丢失
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS infos");
		onCreate(db);
	}
}
