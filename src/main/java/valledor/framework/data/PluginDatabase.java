/*
 * A process-wide SQLite store with two tables. checksums keeps one checksum per package,
 * overwritten on each write. updates appends one row per recorded plugin update, with no
 * uniqueness, so repeated calls add repeated rows. getInstance keeps the application context, so
 * the singleton holds no activity alive.
 */
package valledor.framework.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Checksums of the plugins the server announced, and the plugin updates found.
public class PluginDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "plugins.db";
	/**
	 * onUpgrade is empty, so raising this number would leave existing tables unchanged.
	 */
	private static final int DB_VERSION = 1;

	private static PluginDatabase instance;

	public static synchronized PluginDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PluginDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private PluginDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// packageName is the primary key, which is what makes updateChecksum's CONFLICT_REPLACE
		// overwrite the row rather than add a second one.
		db.execSQL("CREATE TABLE checksums (packageName TEXT PRIMARY KEY, checksum TEXT)");
		db.execSQL("CREATE TABLE updates (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " actionName TEXT, packageName TEXT, localVersion INTEGER, version INTEGER,"
				+ " silent INTEGER, description TEXT, downloadUrl TEXT, checksum TEXT,"
				+ " fileSize INTEGER, fileName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void updateChecksum(String packageName, String checksum) {
		ContentValues values = new ContentValues();
		values.put("packageName", packageName);
		values.put("checksum", checksum);
		// REPLACE deletes the old row for the package and inserts the new one. Writing checksum
		// "b" over "a" leaves a single row holding "b".
		getWritableDatabase().insertWithOnConflict("checksums", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	// the new row's id, -1 on failure
	public long recordUpdate(String type, String actionName, String packageName,
			int localVersion, int version, int silent, String description,
			String downloadUrl, String checksum, long fileSize, String fileName) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("actionName", actionName);
		values.put("packageName", packageName);
		values.put("localVersion", localVersion);
		values.put("version", version);
		// silent is stored as an integer because SQLite has no boolean column type.
		values.put("silent", silent);
		values.put("description", description);
		values.put("downloadUrl", downloadUrl);
		values.put("checksum", checksum);
		values.put("fileSize", fileSize);
		values.put("fileName", fileName);
		// The first getWritableDatabase call creates the file and runs onCreate. It does disk I/O
		// on the calling thread. insert answers -1 instead of throwing on failure.
		return getWritableDatabase().insert("updates", null, values);
	}
}
