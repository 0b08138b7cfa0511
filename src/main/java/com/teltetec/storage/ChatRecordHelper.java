package com.teltetec.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.teltetec.storage.model.MessageBean;
import com.teltetec.util.LogUtil;

/**
 * Chat message rows in table chat_record of the "sjt" file. A conversation (group, type, user) is
 * the messages between that peer and the user stored under the "session" preference ("type" and
 * "user"), in either direction; with no stored session the lists are empty and the deletes do
 * nothing. update and deleteByMid match on mid alone. MessageBean.version is not stored.
 * One instance is shared by the UI thread and the SDK's reply threads, and every method closes
 * the connection, so the methods are synchronized.
 */
public class ChatRecordHelper extends SQLiteOpenHelper {

	private static int DB_VERSION = 1;
	private static String DB_NAME = "sjt";

	private final String TAG = "ChatRecordTable";

	private static final String COLUMNS = "`mid`,`timestamp`,`result`,`group`,`fromType`,`fromMember`,`toType`,`toMember`,`body`,`resultTxt`";

	// group, then peer -> me, then me -> peer
	private static final String CONVERSATION = "`group`=? and ((`fromType`=? and `fromMember`=? and `toType`=? and `toMember`=?) or (`fromType`=? and `fromMember`=? and `toType`=? and `toMember`=?)) ";

	private PrefsStore prefs = null;

	public ChatRecordHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		prefs = new PrefsStore(context);
		// onCreate runs only for whichever helper opens "sjt" first, so the table is created here
		// as well.
		SQLiteDatabase db = getReadableDatabase();
		createTable(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.error(TAG, "onUpgrade");
	}

	public void createTable(SQLiteDatabase db) {
		final String sql = "create table if not exists chat_record (`mid` int(11) DEFAULT '0',`timestamp` bigint(20) DEFAULT '0',`result` tinyint(4) DEFAULT '0',`group` int(11) DEFAULT '0',`fromType` tinyint(4) DEFAULT '0',`fromMember` int(11) DEFAULT '0',`toType` tinyint(4) DEFAULT '0',`toMember` int(11) DEFAULT '0',`body` text DEFAULT '',`resultTxt` text DEFAULT '')";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		}
	}

	/**
	 * Stores every field of the bean as it is; a null resultTxt is stored as "".
	 */
	public synchronized void saveMessage(MessageBean bean) {
		final String sql = "insert into chat_record (" + COLUMNS + ") values(?,?,?,?,?,?,?,?,?,?)";
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] {
					bean.getId(), bean.getTimestamp(), bean.getResult(),
					bean.getGroup(), bean.getFromType(), bean.getFromMember(),
					bean.getToType(), bean.getToMember(), bean.getBody(),
					bean.getResultTxt() == null ? "" : bean.getResultTxt()
				});
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Writes the send result and its text back to the row of the bean's id.
	 */
	public synchronized void update(MessageBean bean) {
		final String sql = "update chat_record set `result`=?,`resultTxt`=? where `mid`=? ";
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { bean.getResult(), bean.getResultTxt(), bean.getId() });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * The whole conversation, newest first. Never null.
	 */
	public synchronized List<MessageBean> getSessionRecords(int group, int type, int user) {
		return query("select " + COLUMNS + " from chat_record where " + CONVERSATION + "order by `timestamp` desc ",
				group, type, user);
	}

	/**
	 * One page of the conversation, newest first; page is 1-based, so page 2 of size 10 is rows
	 * 11 to 20. Past the end the list is empty; never null.
	 */
	public synchronized List<MessageBean> getHistory(int group, int type, int user, int page, int size) {
		return query("select " + COLUMNS + " from chat_record where " + CONVERSATION + "order by `timestamp` desc limit ? offset ? ",
				group, type, user, String.valueOf(size), String.valueOf((page - 1) * size));
	}

	public synchronized void deleteByMid(int mid) {
		final String sql = "delete from chat_record where `mid`=? ";
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { mid });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized void deleteSessionRecords(int group, int type, int user) {
		final String sql = "delete from chat_record where " + CONVERSATION;
		SQLiteDatabase db = null;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			db = getWritableDatabase();
			db.execSQL(sql, conversationArgs(mSession, group, type, user));
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Removes every row of the group sent or received by the current user.
	 */
	public synchronized void deleteAll(int group) {
		final String sql = "delete from chat_record where `group`=? and ((`fromType`=? and `fromMember`=?) or (`toType`=? and `toMember`=?)) ";
		SQLiteDatabase db = null;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			final String type = mSession.optString("type");
			final String user = mSession.optString("user");
			db = getWritableDatabase();
			db.execSQL(sql, new Object[] { String.valueOf(group), type, user, type, user });
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private String[] conversationArgs(JSONObject mSession, int group, int type, int user) {
		final String meType = mSession.optString("type");
		final String meUser = mSession.optString("user");
		return new String[] { String.valueOf(group),
				String.valueOf(type), String.valueOf(user), meType, meUser,
				meType, meUser, String.valueOf(type), String.valueOf(user) };
	}

	/**
	 * Runs a conversation select; extra arguments (limit, offset) follow the conversation's.
	 */
	private List<MessageBean> query(String sql, int group, int type, int user, String... extra) {
		final List<MessageBean> list = new ArrayList<MessageBean>();
		SQLiteDatabase db = null;
		try {
			final JSONObject mSession = new JSONObject(prefs.getString("session"));
			final String[] conversation = conversationArgs(mSession, group, type, user);
			final String[] args = new String[conversation.length + extra.length];
			System.arraycopy(conversation, 0, args, 0, conversation.length);
			System.arraycopy(extra, 0, args, conversation.length, extra.length);
			db = getReadableDatabase();
			final Cursor cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				MessageBean bean = new MessageBean();
				bean.setId(cursor.getInt(0));
				bean.setTimestamp(cursor.getLong(1));
				bean.setResult((byte) cursor.getInt(2));
				bean.setGroup(cursor.getInt(3));
				bean.setFromType((byte) cursor.getInt(4));
				bean.setFromMember(cursor.getInt(5));
				bean.setToType((byte) cursor.getInt(6));
				bean.setToMember(cursor.getInt(7));
				bean.setBody(cursor.getString(8));
				bean.setResultTxt(cursor.getString(9));
				list.add(bean);
			}
			cursor.close();
		} catch (Exception e) {
			LogUtil.error(TAG, sql + "######" + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return list;
	}
}
