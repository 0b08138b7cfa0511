/*
 * Stores chat conversation summaries in a chat_session table of the SQLite file "sjt" and scopes
 * every lookup to the logged-in user. That user comes from the JSON stored under "session" in
 * PrefsStore: its "type" and "user" fields fill the toType and toMember columns. Each method opens
 * a database, runs one statement, and closes it in a finally block. Errors are logged and
 * swallowed, so callers see only a null list, a null session or a zero count.
 */
package com.teltetec.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.teltetec.storage.model.ChatMessage;
import com.teltetec.util.LogUtil;

public class ChatSessionDatabase extends SQLiteOpenHelper {

	private static int DB_VERSION = 1;
	/**
	 * The same file name and version are used by KeyValueStore, so both helpers open one database
	 * file.
	 */
	private static String DB_NAME = "sjt";
	
	private final String TAG = "ChatSessionTable";

	/**
	 * Supplies the "session" JSON that identifies the receiving user for inserts, deletes and
	 * queries.
	 */
	private PrefsStore prefs = null;
	
	public ChatSessionDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		prefs = new PrefsStore(context);
		// Opening the database runs onCreate only when the file is new. The file may already have
		// been created by KeyValueStore, whose onCreate makes only kvstore, so createTable is also
		// called directly here.
		SQLiteDatabase db = getReadableDatabase();
		createTable(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs; no schema change is made here.
		LogUtil.error(TAG, "onUpgrade");
	}

	public void createTable(SQLiteDatabase db) {
		// "if not exists" lets both onCreate and the constructor run this without error. SQLite
		// maps the MySQL-style types by affinity (the int types to INTEGER, varchar and text to
		// TEXT).
		final String sql = "create table if not exists chat_session (`sid`        bigint(20)  DEFAULT '0',`timestamp`  bigint(20)  DEFAULT '0',`group`      int(11)     DEFAULT '0',`fromType`   tinyint(11) DEFAULT '0',`fromMember` int(11)     DEFAULT '0',`toType`     tinyint(11) DEFAULT '0',`toMember`   int(11)     DEFAULT '0',`name`       varchar(50) DEFAULT '',`body`       text        DEFAULT '',`unread`     int(11)     DEFAULT '0',`state`      int(11)     DEFAULT '0')";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			// A failure is only logged, so the constructor still completes without the table.
			LogUtil.error(TAG, sql + "######" + e);
		}
	}

	public void insertSession(ChatMessage bean) {
		final String sql = "insert into chat_session (`sid`,`timestamp`,`group`,`fromType`,`fromMember`,`toType`,`toMember`,`name`,`body`,`unread`,`state`) values(?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteDatabase db = null;
		
		try {
			// the receiving side of a session is always the logged-in user
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			// optInt yields 0 when a field is absent or not numeric, so the row is then stored
			// with toType or toMember 0.
			bean.setToType(mSession.optInt("type"));
			bean.setToMember(mSession.optInt("user"));
			db = getWritableDatabase();
			// The argument order must match the column list in the SQL above, from sid through
			// state.
			db.execSQL(sql, new Object[] { 
					bean.getId(), bean.getTimestamp(), 
					bean.getGroup(), bean.getFromType(), bean.getFromMember(), 
					bean.getToType(), bean.getToMember(), bean.getName(), 
					bean.getBody(), bean.getUnread(), bean.getState() 
				});
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void deleteSession(int group, int fromType, int fromMember) {
		// Removes only the conversation from the given sender in this group to the current user.
		final String sql = "delete from chat_session where `group`=? and (`fromType`=? and `fromMember`=? and `toType`=? and `toMember`=?) ";
		SQLiteDatabase db = null;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { group, fromType, fromMember, 
					mSession.optInt("type"),mSession.optInt("user") });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void deleteByGroup(int group) {
		// Removes every conversation in the group addressed to the current user, whatever the
		// sender.
		final String sql = "delete from chat_session where `group` = ? and `toType`=? and `toMember`=? ";
		SQLiteDatabase db = null;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { group,mSession.optInt("type"),mSession.optInt("user") });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void updateSession(ChatMessage bean) {
		// Matches on sid alone, without the user filter, and changes only timestamp, body, unread,
		// state and name; the group and sender columns stay as inserted.
		final String sql = "update chat_session set `timestamp`=?,`body`=?,`unread`=?,`state`=?,`name`=? where `sid`=? ";
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { bean.getTimestamp(), 
					bean.getBody(), bean.getUnread(), 
					bean.getState(), bean.getName(), bean.getId() });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Returns the first row matching the group, the sender and the current user, or null if none
	 * matches or the query fails.
	 */
	public ChatMessage findSession(int group, int fromType, int fromMember) {
		final String sql = "select `sid`,`timestamp`,`group`,`fromType`,`fromMember`,`toType`,`toMember`,`name`,`body`,`unread`,`state` from chat_session where `group`=? and (`fromType`=? and `fromMember`=? and `toType`=? and `toMember`=?) ";
		SQLiteDatabase db = null;
		ChatMessage bean = null;
		
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getWritableDatabase();
			// rawQuery takes only strings; the INTEGER affinity of the compared columns turns text
			// such as "5" back into numbers. A missing session field gives "", which matches no
			// row.
			final Cursor cursor = db.rawQuery(sql, new String[] { 
					String.valueOf(group), String.valueOf(fromType), 
					String.valueOf(fromMember),mSession.optString("type"),
					mSession.optString("user")
				});
			while (cursor.moveToNext()) {
				bean = new ChatMessage();
				bean.setId(cursor.getInt(0));
				bean.setTimestamp(cursor.getLong(1));
				bean.setGroup(cursor.getInt(2));
				bean.setFromType(cursor.getInt(3));
				bean.setFromMember(cursor.getInt(4));
				bean.setToType(cursor.getInt(5));
				bean.setToMember(cursor.getInt(6));
				bean.setName(cursor.getString(7));
				bean.setBody(cursor.getString(8));
				bean.setUnread(cursor.getInt(9));
				bean.setState(cursor.getInt(10));
				// Only the first matching row is used.
				break;
			}
			cursor.close();
		} catch (Exception e) {
			// Resets the result so a partly filled session is never returned after an error.
			bean = null;
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return bean;
	}
	
	/**
	 * Returns one page of the current user's conversations in the group, newest timestamp first.
	 */
	public List<ChatMessage> listSessions(int group, int page, int size) {
		final String sql = "select `sid`,`timestamp`,`group`,`fromType`,`fromMember`,`toType`,`toMember`,`name`,`body`,`unread`,`state` from chat_session where `group`=? and `toType`=? and `toMember`=? order by `timestamp` desc limit ? offset ? ";
		SQLiteDatabase db = null;
		List<ChatMessage> list = null;
		
		// Non-positive arguments fall back to 10 rows per page and page 1.
		if (size < 1) { size = 10; }
		if (page < 1) { page = 1; }
		
		// Pages are 1-based: page 3 with size 20 gives offset 40, i.e. rows 41 to 60.
		final int start = (page - 1) * size;
		
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getReadableDatabase();
			final Cursor cursor = db.rawQuery(sql, new String[] { 
					String.valueOf(group),mSession.optString("type"),
					mSession.optString("user"),String.valueOf(size), 
					String.valueOf(start) 
				});
			list = new ArrayList<ChatMessage>();
			while (cursor.moveToNext()) {
				ChatMessage bean;
				// An error on one row prints its stack trace and skips that row; the other rows
				// are still returned.
				try {
					bean = new ChatMessage();
					bean.setId(cursor.getInt(0));
					bean.setTimestamp(cursor.getLong(1));
					bean.setGroup(cursor.getInt(2));
					bean.setFromType(cursor.getInt(3));
					bean.setFromMember(cursor.getInt(4));
					bean.setToType(cursor.getInt(5));
					bean.setToMember(cursor.getInt(6));
					bean.setName(cursor.getString(7));
					bean.setBody(cursor.getString(8));
					bean.setUnread(cursor.getInt(9));
					bean.setState(cursor.getInt(10));
					list.add(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		} catch (Exception e) {
			// Failure returns null, while no matching rows returns an empty list.
			list = null;
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	public int countUnread(int group) {
		// Counts conversations with any unread messages, not the messages themselves: sessions
		// with unread 3 and 1 give 2.
		final String sql = "select count(1) from chat_session where `group`=? and `toType`=? and `toMember`=? and `unread` > 0 ";
		SQLiteDatabase db = null;
		int count = 0;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getWritableDatabase();
			final Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(group),mSession.optString("type"),mSession.optString("user") });
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
				break;
			}
			cursor.close();
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Stays 0 when the query fails or the session cannot be parsed.
		return count;
	}
}
