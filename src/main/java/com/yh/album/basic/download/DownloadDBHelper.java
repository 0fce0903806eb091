/*
 * A SQLite store for download records, with a "download" table and a "downloadmp3" table, each
 * keyed by a unique url column. DownloadInfo objects are turned into ContentValues for inserts and
 * updates, and queryDownload rebuilds one from a "download" row. At schema version 4, onCreate
 * builds both tables in full, while onUpgrade adds the missing table and columns to databases from
 * versions 1 to 3. Update, delete and query catch and ignore any exception; the insert methods
 * have no such guard.
 */
package com.yh.album.basic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade
	 * handles old versions 1, 2 and 3.
	 */
	private static final int DB_VERSION = 4;

	/**
	 * This and the next five ALTER statements are null until buildAlterSql fills them, so it must
	 * run before any of them is executed.
	 */
	private String addVideoSetIdSql;

	private String addVideoUrlSql;

	private String addVideoUserKeySql;

	private String addVideoVidSql;

	private String addDefinitionSql;

	private String addCreateTimeSql;

	public DownloadDBHelper(Context context, String dbFileName) {
		super(context, dbFileName, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DownloadDBHelper", "create download table.");

		// A fresh install gets both tables with every column here, and onUpgrade never runs for
		// it.
		StringBuffer buff = createDownloadTableSql("download");

		StringBuffer mp3buff = createDownloadMp3TableSql("downloadmp3");

		String createDownloadTableSql = buff.toString();
		String createDownloadMp3TableSql = mp3buff.toString();

		Log.i("DownloadDBHelper", createDownloadTableSql);
		Log.i("DownloadDBHelper", createDownloadMp3TableSql);

		db.execSQL(createDownloadTableSql);
		db.execSQL(createDownloadMp3TableSql);
	}

	private StringBuffer createDownloadTableSql(String tableName){
		StringBuffer buff = new StringBuffer();
		// Because of IF NOT EXISTS, running this again against an existing table does nothing.
		buff.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(");
		buff.append("_id").append(" integer primary key autoincrement, ");
		// The unique url is the key that query, update and delete match on; inserting a second row
		// with the same url makes SQLiteDatabase.insert return -1, which is ignored.
		buff.append("url").append(" text unique, ");
		buff.append("downloadState").append(" text,");
		buff.append("filepath").append(" text, ");
		buff.append("filename").append(" text, ");
		buff.append("title").append(" text, ");
		buff.append("thumbnail").append(" text, ");
		buff.append("videosetid").append(" text, ");
		buff.append("videourl").append(" text, ");
		buff.append("videouserkey").append(" text, ");
		buff.append("videovid").append(" text, ");
		buff.append("definition").append(" text, ");
		buff.append("createtime").append(" DATETIME, ");
		buff.append("finishedSize").append(" integer, ");
		buff.append("totalSize").append(" integer)");
		return buff;
	}
	/**
	 * Builds the statements that add the six columns missing from "download" tables created before
	 * version 3.
	 */
	private void buildAlterSql(String tableName){
		addVideoSetIdSql = "ALTER TABLE " + tableName + " ADD COLUMN videosetid TEXT DEFAULT NULL";
		addVideoUrlSql = "ALTER TABLE " + tableName + " ADD COLUMN videourl TEXT DEFAULT NULL";
		addVideoUserKeySql = "ALTER TABLE " + tableName + " ADD COLUMN videouserkey TEXT DEFAULT NULL";
		addVideoVidSql = "ALTER TABLE " + tableName + " ADD COLUMN videovid TEXT DEFAULT NULL";
		addDefinitionSql = "ALTER TABLE " + tableName + " ADD COLUMN definition TEXT DEFAULT NULL";
		addCreateTimeSql = "ALTER TABLE " + tableName + " ADD COLUMN createtime TEXT DEFAULT NULL";
	}

	private StringBuffer createDownloadMp3TableSql(String tableName){
		StringBuffer buff = new StringBuffer();
		buff.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(");
		buff.append("_id").append(" integer primary key autoincrement, ");
		buff.append("url").append(" text unique, ");
		buff.append("downloadState").append(" text,");
		buff.append("filepath").append(" text, ");
		buff.append("filename").append(" text, ");
		buff.append("title").append(" text, ");
		buff.append("fileid").append(" text, ");
		buff.append("teamname").append(" text, ");
		buff.append("thumbnail").append(" text, ");
		buff.append("createtime").append(" DATETIME, ");
		buff.append("finishedSize").append(" integer, ");
		buff.append("totalSize").append(" integer)");
		return buff;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Example paths: from version 1 the mp3 table is created and the six download columns are
		// added. From 2 the download columns are added, and downloadmp3 gets createtime. From 3
		// only downloadmp3 gets createtime.
		if(oldVersion == 1){
			String createDownloadMp3TableSql = createDownloadMp3TableSql("downloadmp3").toString();
			Log.i("DownloadDBHelper", createDownloadMp3TableSql);
			db.execSQL(createDownloadMp3TableSql);

		}
		if(oldVersion == 2 || oldVersion == 1){
			Log.i("DownloadDBHelper", "onUpgrade: "+ oldVersion );
			buildAlterSql("download");
			db.execSQL(addVideoSetIdSql);
			db.execSQL(addVideoUrlSql);
			db.execSQL(addVideoUserKeySql);
			db.execSQL(addVideoVidSql);
			db.execSQL(addDefinitionSql);
			db.execSQL(addCreateTimeSql);
		}
		if(oldVersion == 2 || oldVersion == 3){
			// Existing rows receive the fixed default written in this statement; the freshly
			// created version-1 path skips it, because that table already has createtime.
			db.execSQL("ALTER TABLE downloadmp3 ADD COLUMN createtime TEXT DEFAULT '2000-01-01 12:00:00'");
		}

	}

	void insertDownload(DownloadInfo downloadInfo) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = buildDownloadValues(downloadInfo);
		// The return value is ignored, so a duplicate url or another insert failure goes
		// unnoticed; a null download state throws before the insert.
		db.insert("download", null, values);
	}

	void insertDownloadMp3(DownloadInfo downloadInfo) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = buildDownloadMp3Values(downloadInfo);
		db.insert("downloadmp3", null, values);
	}

	/**
	 * Returns null when no row matches or when the query throws. If only DownloadState.valueOf
	 * throws on an unknown stored state, the object already built is returned without its state
	 * and sizes.
	 */
	DownloadInfo queryDownload(String url) {
		DownloadInfo downloadInfo = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.query("download", new String[] {
					"url",
					"downloadState",
					"filepath",
					"filename",
					"title",
					"thumbnail",
					"finishedSize",
					"totalSize",
					"createtime",
					"videourl",
					"videovid",
					"definition",
					"videosetid",
					"videouserkey"
			}, "url=?", new String[] {
					url
			}, null, null, null);
			if (cursor != null) {
				// Only the first row is read; with url unique there is at most one.
				if (cursor.moveToNext()) {
					// The indices refer to positions in the projection above, not to table column
					// order: for example, 10 is videovid, 9 is videourl and 8 is createtime. Any
					// change to the projection needs matching changes here.
					downloadInfo = new DownloadInfo(
							cursor.getString(0),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getString(10),
							cursor.getString(9),
							cursor.getString(13),
							cursor.getString(12),
							cursor.getString(11),
							cursor.getString(8));
					downloadInfo.setDownloadState(DownloadState.valueOf(cursor.getString(1)));
					// Sizes are read back as long, as they are written.
					downloadInfo.setFinishedSize(cursor.getLong(6));
					downloadInfo.setTotalSize(cursor.getLong(7));
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadInfo;
	}

	void updateDownload(DownloadInfo downloadInfo) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = buildDownloadValues(downloadInfo);
			// The row is found by the object's current url, so an info object with a changed url
			// updates nothing.
			db.update("download", values, "url=?",
					new String[]{
							downloadInfo.getUrl()
					});
		} catch (Exception e) {

		}
	}

	void updateDownloadMp3(DownloadInfo downloadInfo) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = buildDownloadMp3Values(downloadInfo);
			db.update("downloadmp3", values, "url=?",
					new String[]{
							downloadInfo.getUrl()
					});
		} catch (Exception e) {

		}
	}

	/**
	 * Only the "download" table is affected; no delete for "downloadmp3" is defined here.
	 */
	void deleteDownload(DownloadInfo downloadInfo) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("download", "url=?",
					new String[]{
							downloadInfo.getUrl()
					});
		} catch (Exception e) {

		}
	}

	/**
	 * Writes every column of the "download" table except _id. A null download state throws on
	 * toString before anything is written.
	 */
	private ContentValues buildDownloadValues(DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		values.put("url", downloadInfo.getUrl());
		values.put("downloadState", downloadInfo
				.getDownloadState().toString());
		values.put("filepath", downloadInfo.getDirectory());
		values.put("filename", downloadInfo.getFileName());
		values.put("title", downloadInfo.getTitle());
		values.put("thumbnail", downloadInfo.getThumbnail());
		values.put("createtime", downloadInfo.getCreateTime());
		values.put("definition", downloadInfo.getDefinition());
		values.put("videosetid", downloadInfo.getVideoSetId());
		values.put("videourl", downloadInfo.getVideoUrl());
		values.put("videouserkey", downloadInfo.getVideoUserKey());
		values.put("videovid", downloadInfo.getVideoVid());
		values.put("finishedSize", downloadInfo.getFinishedSize());
		values.put("totalSize", downloadInfo.getTotalSize());
		return values;
	}

	/**
	 * Writes only the columns of the mp3 table, so the video fields of DownloadInfo are never
	 * stored there.
	 */
	private ContentValues buildDownloadMp3Values(DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		values.put("url", downloadInfo.getUrl());
		values.put("downloadState", downloadInfo
				.getDownloadState().toString());
		values.put("filepath", downloadInfo.getDirectory());
		values.put("filename", downloadInfo.getFileName());
		values.put("title", downloadInfo.getTitle());
		values.put("fileid", downloadInfo.getFileId());
		values.put("teamname", downloadInfo.getTeamName());
		values.put("thumbnail", downloadInfo.getThumbnail());
		values.put("finishedSize", downloadInfo.getFinishedSize());
		values.put("totalSize", downloadInfo.getTotalSize());
		values.put("createtime", downloadInfo.getCreateTime());
		return values;
	}

}
