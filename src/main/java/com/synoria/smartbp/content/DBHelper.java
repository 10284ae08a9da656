/*
 * Gives one shared access point to the app's local SQLite database, opened through
 * MyContentProvider.DBSqlHelper with the provider's own name and version. It reads and writes
 * three tables: help, log and friend. Help and log rows are written with replace (insert or
 * overwrite). Logs are read one page at a time, walking by lid from a given point. Friend rows are
 * upserted per owning uid: update first, then insert if nothing matched. Help and log access is
 * serialized by locking on string literals, while the friend methods take no lock.
 */
package com.synoria.smartbp.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synoria.smartbp.model.Friend;
import com.synoria.smartbp.model.Log;

import java.util.ArrayList;
import java.util.List;

public final class DBHelper {
	private Context context;

	/**
	 * Built with the same database name and version as the content provider, so both work on the
	 * same database file.
	 */
	MyContentProvider.DBSqlHelper sqlHelper;

	private DBHelper(Context context) {
		this.context = context.getApplicationContext();
		sqlHelper = new MyContentProvider.DBSqlHelper(this.context, MyContentProvider.NAME, null, MyContentProvider.VERSION);
	}

	public MyContentProvider.DBSqlHelper getSqlHelper() {
		return sqlHelper;
	}

	private static volatile DBHelper instance;

	/**
	 * Lazily created singleton. It uses the same double-checked pattern with a volatile field and
	 * a lock on the application context.
	 */
	public static DBHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (context.getApplicationContext()) {
				if (instance == null) {
					instance = new DBHelper(context);
				}
			}
		}
		return instance;
	}

    public void UpdateHelper(Help help) {

        // String literals are interned, so every block in the process that locks on "help" shares
        // this one monitor.
        synchronized ("help") {
            ContentValues cv = new ContentValues();
            cv.put("_id", help.getId());

            cv.put("timespan", help.getTimespan());
            cv.put("min_row", help.getMin());
            cv.put("max_row", help.getMax());
            cv.put("uid", help.getUid());
            cv.put("type",help.getType());
            SQLiteDatabase database = sqlHelper.getWritableDatabase();
            // replace is SQLite INSERT OR REPLACE. A row that clashes on a unique key such as _id
            // is deleted and rewritten whole.
            database.replace("help", null, cv);
        }
    }

	/**
	 * Pages a user's logs, newest lid first. With lid > 0, direction true asks for lids above lid
	 * and false for lids below it.
	 */
	public List<Log> getLogs(int uid, int lid, int limit, boolean direction) {
		String Sql = "select * from log where uid=?";
		// When lid is 0 or less there is no cursor, so the newest limit logs are returned.
		// Example: lid=50, direction=false, limit=20 returns lids 49 downward, at most 20 of them.
		if (lid > 0) {
			if (direction) {
				Sql += " and lid > ?";
			} else {
				Sql += " and lid < ?";
			}
		}
		// limit is an int joined directly into the SQL. With direction=true the DESC order keeps
		// the highest lids above lid, not the ones next to it.
		Sql += " order by lid DESC limit " + limit;
		List<Log> logs = null;
		// Uses the same interned "log" monitor as updateLog, so reads and writes of the log table
		// do not overlap.
		synchronized ("log") {
			Cursor cursor = null;
			try {
				SQLiteDatabase database = sqlHelper.getReadableDatabase();
				cursor = database.rawQuery(Sql, lid > 0 ? new String[]{
						String.valueOf(uid), String.valueOf(lid)
				} : new String[]{
						String.valueOf(uid)
				});
				// The list is sized to the row count. When nothing matches, an empty list is
				// returned, not null.
				logs = new ArrayList<Log>(cursor.getCount());
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Log log = new Log();
						log.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
						log.setFid(cursor.getInt(cursor.getColumnIndex("fid")));
						log.setLid(cursor.getInt(cursor.getColumnIndex("lid")));
						log.setContent(cursor.getString(cursor.getColumnIndex("content")));
						log.setLtype(cursor.getInt(cursor.getColumnIndex("ltype")));
						log.setLtime(cursor.getString(cursor.getColumnIndex("ltime")));
						log.setLreadTime(cursor.getString(cursor.getColumnIndex("lreadtime")));
						logs.add(log);
					} while (cursor.moveToNext());
				}

			} finally {
				// Closes the cursor even if a column read throws.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return logs;
	}

	public void updateLog(Log log) {
		ContentValues cv = new ContentValues();
		cv.put("lid", log.getLid());
		cv.put("uid", log.getUid());
		cv.put("fid", log.getFid());
		cv.put("ltype", log.getLtype());
		cv.put("content", log.getContent());
		cv.put("ltime", log.getLtime());
		cv.put("lreadtime", log.getLreadTime());
		synchronized ("log") {
			SQLiteDatabase database = sqlHelper.getWritableDatabase();
			// A row that clashes with the log table's unique key (for example lid) is replaced
			// whole.
			database.replace("log", null, cv);
		}

	}

	/**
	 * Deletes every cached friend row owned by uid. It takes no lock.
	 */
	public void deleteFriends(int uid) {
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		db.delete("friend", "uid=?", new String[]{
                Integer.toString(uid)
        });
	}

	/**
	 * Upsert keyed by (uid, acc_id). The update runs first, and an insert follows only if the
	 * update matched no row.
	 */
	public void updateFriend(Friend friend, int uid) {

		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("acc_id", friend.getAcc_id());
		cv.put("atype", friend.getAtype());
		cv.put("phone", friend.getPhone());
		cv.put("nickname", friend.getNickname());
		cv.put("realname", friend.getRealname());
		cv.put("gender", friend.getGender());
		cv.put("birthday", friend.getBirthday());
		cv.put("province", friend.getProvince());
		cv.put("city", friend.getCity());
		cv.put("tall", friend.getTall());
		cv.put("weight", friend.getWeight());
		cv.put("markname", friend.getMarkname());
		cv.put("access", friend.isAccess());
		cv.put("acc_access", friend.isAcc_access());

		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		int effectedRows = db.update("friend", cv, "uid=? and acc_id=?", new String[]{
                Integer.toString(uid),
                Integer.toString(friend.getAcc_id())
        });
		// Zero updated rows means this user has no row for this friend yet, so a new row is
		// inserted with the same values.
		if (effectedRows == 0) {
			db.insert("friend", null, cv);
		}
	}
}
