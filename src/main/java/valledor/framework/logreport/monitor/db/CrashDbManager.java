/*
 * A SQLite store for crash records that tracks delivery. insert adds a record as unsent,
 * queryRecords returns unsent rows in id order, and updateById or updateErrorIdList marks rows
 * sent so later queries skip them. The sent column defaults to 0, so every new row starts unsent.
 */
package valledor.framework.logreport.monitor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import valledor.framework.logreport.monitor.model.CrashRecord;

public class CrashDbManager {

	private static final String TABLE = "crash";

	private static CrashDbManager instance;

	private final Context context;
	private final SQLiteOpenHelper helper;

	private CrashDbManager(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, "crash.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " type TEXT, timestamp TEXT, detail TEXT, content TEXT,"
						+ " sent INTEGER NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	// one manager per application context
	public static synchronized CrashDbManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Contexts are compared by reference. A different context replaces the instance and its
		// helper, though both open the same crash.db file.
		if (instance == null || instance.context != app) {
			instance = new CrashDbManager(app);
		}
		return instance;
	}

	public void insert(CrashRecord record) {
		ContentValues values = new ContentValues();
		// The record's id is not written; the AUTOINCREMENT column assigns it.
		values.put("type", record.getType());
		values.put("timestamp", record.getTimeStamp());
		values.put("detail", record.getDetail());
		values.put("content", record.getContent());
		helper.getWritableDatabase().insert(TABLE, null, values);
	}

	// the unsent records, oldest first
	public List<CrashRecord> queryRecords() {
		List<CrashRecord> records = new ArrayList<CrashRecord>();
		Cursor c = helper.getReadableDatabase().query(TABLE,
				new String[] { "id", "type", "timestamp", "detail", "content" },
				"sent = 0", null, null, null, "id");
		try {
			while (c.moveToNext()) {
				CrashRecord record = new CrashRecord();
				// The integer id is read back as text, while updateById takes an int, so a caller
				// must parse it.
				record.setId(c.getString(0));
				record.setType(c.getString(1));
				record.setTimeStamp(c.getString(2));
				record.setDetail(c.getString(3));
				record.setContent(c.getString(4));
				records.add(record);
			}
		} finally {
			// The cursor is closed even if building a record throws.
			c.close();
		}
		return records;
	}

	public void updateById(int id) {
		ContentValues values = new ContentValues();
		values.put("sent", 1);
		// An id with no row updates nothing and raises no error.
		helper.getWritableDatabase().update(TABLE, values, "id = ?",
				new String[] { String.valueOf(id) });
	}

	public void updateErrorIdList(Integer[] ids) {
		// A null element fails when unboxed to int, after the earlier ids were already marked
		// sent.
		for (Integer id : ids) {
			updateById(id);
		}
	}
}
