/*
 * SQLite store for tracking events waiting to be uploaded. Rows are inserted as pending, read back
 * in batches, switched to sent by id once the server accepts a batch, and then deleted by
 * purgeDatabase, so sent rows exist only between those two calls. One writable handle is cached in
 * db and reopened by getDb when closed, and each write runs in its own transaction.
 */
package org.pelrirel.android.sdk.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class EventsDbHelper extends SQLiteOpenHelper {
	
	private static final String TAG = EventsDbHelper.class.getSimpleName();
	
	// db params
	private static final String DATABASE_NAME = "io-events.db";
	private static final int DATABASE_VERSION_1 = 1;
	private static final int DATABASE_VERSION_2 = 2;
	private static final int DATABASE_VERSION = DATABASE_VERSION_2;

	// events table
	public static final String TABLE_EVENTS = "events";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_EVENT = "event";
	public static final String COLUMN_DATE = "event_date";
	public static final String COLUMN_STATUS = "status";

	// event status
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_SENT = 1;

	private static final String CREATE_SCRIPT = "create table " + TABLE_EVENTS + "(" + 
				COLUMN_ID + " integer primary key autoincrement, " + 
				COLUMN_EVENT + " text not null,  " + 
				COLUMN_DATE + " integer not null, " + 
				COLUMN_STATUS + " integer not null" + 
				")";
	
	/**
	 * The %s is filled with the placeholder clause from createMarkAsSentWhereClause, and the sent
	 * status is concatenated in as a literal.
	 */
	private static final String UPDATE_SQL_STATEMENT = "update " + TABLE_EVENTS + " set " + COLUMN_STATUS + " = " + STATUS_SENT + " where %s";
	
	private SQLiteDatabase db;
	
	{
		// Instance initializers run after the superclass constructor, so the database is opened,
		// and created or upgraded, while the helper is being constructed.
		db = getDb();
	}

	EventsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SCRIPT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table layout is the same in both versions, so only the stored rows are dropped; any
		// other version pair changes nothing.
		if (DATABASE_VERSION_1 == oldVersion && DATABASE_VERSION_2 == newVersion) {
			// clear all events, no real upgrade
			db.delete(TABLE_EVENTS, null, null);
		}
	}
	
	public void insert(String json, long date) {
		ContentValues values = createContentValues(json, date);
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		
		try {
			db.insertOrThrow(TABLE_EVENTS, null, values);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Could not insert event into database", e);
		} finally {
			db.endTransaction();
		}
	}

	private ContentValues createContentValues(String json, long date) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EVENT, json);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_STATUS, STATUS_PENDING);
		
		return values;
	}

	public Map<Long, JSONObject> findPendingEvents() throws JSONException {
		SQLiteDatabase db = getDb();
		
		String[] projection = { COLUMN_ID, COLUMN_EVENT };
		String selection = COLUMN_STATUS + " = ?";
		String[] selectionArgs = { String.valueOf(STATUS_PENDING) };
		String groupBy = null;
		String having = null;
		// Newest first with at most 100 rows: with 150 pending, the 100 newest form this batch and
		// the 50 oldest wait for a later successful send.
		String orderBy = COLUMN_DATE + " desc";
		String limit = "100";
		
		Cursor cur = db.query(TABLE_EVENTS, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
		
		Map<Long, JSONObject> pendingEvents = new HashMap<Long, JSONObject>();
		try {
			// On an empty result the cursor is already after the last row, so the loop is skipped
			// and an empty map is returned.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				long id = cur.getLong(0);
				String json = cur.getString(1);
				// Keyed by row id so markAsSent can target exactly these rows. A stored string
				// that is not valid JSON is logged and left out, so the other rows are still read.
				try {
					pendingEvents.put(id, new JSONObject(json));
				} catch (JSONException e) {
					Log.e(TAG, "Skipping event " + id + ", it is not valid JSON", e);
				}
				cur.moveToNext();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return pendingEvents;
	}

	public void markAsSent(Set<Long> ids) {
		// Example: ids {4, 7, 9} give update events set status = 1 where id in ( ?, ?, ?) with
		// args 4, 7 and 9; clause and args agree because both are sized from the same set.
		String whereClause = createMarkAsSentWhereClause(ids);
		String[] whereArgs = createMarkAsSentWhereArgs(ids);
		
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		
		try {
			String sql = String.format(UPDATE_SQL_STATEMENT, whereClause);
			db.execSQL(sql, whereArgs);
			db.setTransactionSuccessful();
			Log.d(TAG, "Updated " + ids.size() + " events as sent");
		} finally {
			db.endTransaction();
		}
	}
	
	private String[] createMarkAsSentWhereArgs(Set<Long> ids) {
		// Both helpers reject an empty set, so markAsSent throws IllegalArgumentException before
		// touching the database.
		if (ids.size() < 1) {
			throw new IllegalArgumentException("No ids found");
		}
		
		int index = 0;
		String[] args = new String[ids.size()];
		for (Long id : ids) {
			args[index] = String.valueOf(id);
			index++;
		}
		
		return args;
	}

	private String createMarkAsSentWhereClause(Set<Long> ids) {
		if (ids.size() < 1) {
			throw new IllegalArgumentException("No ids found");
		}
		
		String whereClause;
		if (ids.size() == 1) {
			whereClause = COLUMN_ID + " = ?";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(COLUMN_ID);
			sb.append(" in ( ?");
			
			for (int i = 1; i < ids.size(); i++) {
				sb.append(", ?");
			}
			
			sb.append(")");
			whereClause = sb.toString();
		}
		
		return whereClause;
	}

	public void purgeDatabase() {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			// Deletes every sent row, not only those marked by the last markAsSent, so rows left
			// behind by an earlier failed purge are removed too.
			String whereClause = COLUMN_STATUS + " = ?";
			String[] whereArgs = { String.valueOf(STATUS_SENT) };
			int deleted = db.delete(TABLE_EVENTS, whereClause, whereArgs);
			db.setTransactionSuccessful();
			Log.d(TAG, "Deleted " + deleted + " events");
		} finally {
			db.endTransaction();
		}
	}
	
	private SQLiteDatabase getDb() {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		
		return db;
	}

	@Override
	public synchronized void close() {
		super.close();
		if (db.isOpen()) {
			db.close();
		}
	}

}
