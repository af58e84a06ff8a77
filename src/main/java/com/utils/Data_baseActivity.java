/*
 * Keeps one SQLite file, tellenex.db at schema version 1, behind a helper that opens lazily. Every
 * method reaches the database through db(), so open() is optional, and a call made after close()
 * simply opens the file again. The first open creates four tables together: the call log, shown
 * notification ids per message, group join answers, and one JSON chat blob per dialog. Cursors
 * handed back stay open until the caller closes them, while count() closes its own.
 */
package com.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: call log, shown notifications, answered group invitations and
 * the saved chat history. Also holds the message type and state values the chat rows use.
 */
public class Data_baseActivity {
	/**
	 * These are values written into the JSON rows Functions builds (fields such as "type",
	 * "isdeli" and "mimeval"). TYPE_SENT and DEL_SENT hold the same text, so a value alone does
	 * not tell which field it came from.
	 */
	public static final String TYPE_SENT = "sent";
	public static final String TYPE_RCV = "rcv";
	public static final String DEL_SENT = "sent";
	public static final String DEL_DELIVERED = "delivered";
	public static final String DEL_READ = "read";
	public static final String DISP_UNREAD = "unread";
	public static final String TYPE_ONLYMSG = "text";
	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_IMAGE = "photo";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_VIDEO = "video";
	/** Chat message property keys. */
	public static final String MSGID = "msgid";
	public static final String SENDER_ID = "senderid";
	public static final String DESTRUCT_NAME = "destruct";

	private static final String CALLLOG = "calllog", NOTI = "notification", GROUPCONFIRM = "groupconfirm", CHAT = "chathistory";
	/**
	 * Kept as a constant because recreateCallLog runs the same statement after dropping the table,
	 * so both paths produce identical columns.
	 */
	private static final String CREATE_CALLLOG = "CREATE TABLE " + CALLLOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, userid TEXT, type TEXT, calltype TEXT, callid TEXT, is_group TEXT, dialog_id TEXT, imcalltype TEXT, calltime TEXT)";

	private final SQLiteOpenHelper helper;

	public Data_baseActivity(Context context) {
		// The application context is used so the helper does not hold on to an activity.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "tellenex.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// onCreate runs only when the database file does not yet exist, and onUpgrade does
				// nothing, so editing these statements changes new installs only.
				db.execSQL(CREATE_CALLLOG);
				db.execSQL("CREATE TABLE " + NOTI + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid TEXT, dialog_id TEXT, noti TEXT)");
				db.execSQL("CREATE TABLE " + GROUPCONFIRM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dialog_id TEXT, status TEXT)");
				db.execSQL("CREATE TABLE " + CHAT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dialog_id TEXT, message TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private SQLiteDatabase db() {
		// getWritableDatabase reuses the open connection once it exists, so calling this for each
		// statement does not reopen the file.
		return helper.getWritableDatabase();
	}

	public Data_baseActivity open() {
		db();
		return this;
	}

	public void close() {
		helper.close();
	}

	/** type: 1 missed/incoming, 2 outgoing, 3 received; calltype: 1 audio, 2 video, else walkie; imcalltype: 1 incoming, 2 outgoing. */
	public void inserCallLog(String name, String userids, String type, String calltype, String callId, String isGroup, String dialogId, String imcalltype) {
		// calltime is set here from the clock, as epoch milliseconds stored as text, rather than
		// supplied by the caller.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("userid", userids);
		cv.put("type", type);
		cv.put("calltype", calltype);
		cv.put("callid", callId);
		cv.put("is_group", isGroup);
		cv.put("dialog_id", dialogId);
		cv.put("imcalltype", imcalltype);
		cv.put("calltime", String.valueOf(System.currentTimeMillis()));
		db().insert(CALLLOG, null, cv);
	}

	public void updateReceived(String callId) {
		ContentValues cv = new ContentValues();
		// Marks every row of that call id as received (type "3"), which hides them from
		// getThisCall.
		cv.put("type", "3");
		db().update(CALLLOG, cv, "callid=?", new String[] { callId });
	}

	/** The call's rows unless it was answered. */
	public Cursor getThisCall(String callId) {
		// type is a TEXT column, so it is compared with the string '3'. An empty cursor means
		// either the call is unknown or updateReceived already ran for it.
		return db().query(CALLLOG, null, "callid=? AND type<>'3'", new String[] { callId }, null, null, null);
	}

	public Cursor getAllCallLog() {
		// Newest first, since the autoincrement _id grows with each insert.
		return db().query(CALLLOG, null, null, null, null, null, "_id DESC");
	}

	public void recreateCallLog() {
		// Clears all call history by dropping and recreating the table rather than deleting rows.
		db().execSQL("DROP TABLE IF EXISTS " + CALLLOG);
		db().execSQL(CREATE_CALLLOG);
	}

	public int isNotificationPresent(String msgid) {
		// insertNotificationMsg adds rows without checking, so a repeated msgid can give a count
		// above one; callers should test for nonzero.
		return count(NOTI, "msgid=?", msgid);
	}

	public void insertNotificationMsg(String msgid, String dialogId, String notiId) {
		ContentValues cv = new ContentValues();
		cv.put("msgid", msgid);
		cv.put("dialog_id", dialogId);
		cv.put("noti", notiId);
		db().insert(NOTI, null, cv);
	}

	public Cursor getAllThisDialogNoti(String dialogId) {
		return db().query(NOTI, new String[] { "noti" }, "dialog_id=?", new String[] { dialogId }, null, null, null);
	}

	public int isGroupConfirmed(String dialogId) {
		// Counts rows whatever their status, so a "0" (left) answer counts the same as a "1"
		// (joined) one.
		return count(GROUPCONFIRM, "dialog_id=?", dialogId);
	}

	/** status "1" joined, "0" left. */
	public void insertConfirmGroup(String dialogId, String status) {
		ContentValues cv = new ContentValues();
		cv.put("dialog_id", dialogId);
		cv.put("status", status);
		db().insert(GROUPCONFIRM, null, cv);
	}

	/** Stores a dialog's messages (a JSON array of message rows) in place of the saved ones. */
	public void saveChat(String dialogId, String message) {
		// Deleting then inserting keeps at most one row per dialog as long as all writes go
		// through here. The two steps are not in one transaction, so a failed insert leaves the
		// dialog with no saved history.
		deleteHistory(dialogId);
		ContentValues cv = new ContentValues();
		cv.put("dialog_id", dialogId);
		cv.put("message", message);
		db().insert(CHAT, null, cv);
	}

	public Cursor getThisChat(String dialogId) {
		// Yields zero or one row: the blob last stored by saveChat.
		return db().query(CHAT, new String[] { "message" }, "dialog_id=?", new String[] { dialogId }, null, null, null);
	}

	public void deleteHistory(String dialogId) {
		db().delete(CHAT, "dialog_id=?", new String[] { dialogId });
	}

	private int count(String table, String where, String arg) {
		// COUNT(*) returns one row, so the 0 fallback is only for an unexpected empty result. The
		// table name is concatenated, which is why only the private table constants are passed in.
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, new String[] { arg });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
