/*
 * Keeps visitor-detail rows (location, from, current page, ip, title) in a local SQLite table,
 * keyed by an id built from the "group" value of the session JSON read through PrefsStore. The
 * constructor creates the table as soon as the helper is built, and onCreate creates it as well.
 * The save, delete, clear, query and count methods each open their own database handle and close
 * it in finally. Any exception is logged with the SQL text and then swallowed, so callers see only
 * a default result.
 */
package com.teltetec.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONObject;

/**
 * SQLite helper for the "sjt" database. Rows live in table visitor_detail, and TAG serves
 * only as the log tag. Every stored id is prefixed with the session group and an underscore.
 */
public class VisitorDetailDb  extends SQLiteOpenHelper {
	
    private static int DB_VERSION = 1;
    private static String DB_NAME = "sjt";
    private final String TAG = "VisitorDetailTable";
	private Context context;
	
	public VisitorDetailDb(Context context) {

		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
        // Running createTable here also covers a database file that already exists, where onCreate
        // is not called; this handle is not closed in the constructor.
        SQLiteDatabase db = getReadableDatabase();
        createTable(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        createTable(db);
	}

    public void createTable(SQLiteDatabase db) {
    	String sql = "";
        try {
        	// "if not exists" lets both the constructor and onCreate run this safely. No key or
        	// unique constraint is declared on id, so saving the same id twice adds two rows, and
        	// countById reports that number.
        	sql = "create table if not exists " + "visitor_detail" + 
        			"(`id` varchar(20) DEFAULT '0',`location` varchar(20) DEFAULT '',`from` varchar(20) DEFAULT '',`current_page` varchar(20) DEFAULT '',`ip` varchar(20) DEFAULT ''," +
        			"`title` varchar(20) DEFAULT '')";
        	db.execSQL(sql);
        } catch (Exception e) {
        	Log.e(TAG, "create " + sql);
        }
    }

	public void save(JSONObject obj) {
		String sql = "";
		SQLiteDatabase db = null;
		try {
			PrefsStore conf = new PrefsStore(context);
			// If the session string cannot be parsed, the exception skips the insert and only the
			// log line remains.
			JSONObject json = new JSONObject(conf.getString("session"));
			
			db = this.getWritableDatabase();
			sql = "insert into visitor_detail(`id`,`location`,`from`,`current_page`,`ip`," +
					"`title`) values(?,?,?,?,?,?)";
			// The key is group, then "_", then the object's id: group "7" and id "42" give "7_42".
			// A missing id gives "7_" and a missing group gives "_42", because optString defaults
			// to "".
			db.execSQL(sql, new Object[]{json.optString("group") + "_" + obj.optString("id"),
					obj.optString("location", ""), obj.optString("from", ""), obj.optString("current_page", ""), obj.optString("ip", ""),
					obj.optString("title", "") });
		} catch (Exception e) {
			Log.e(TAG, "save " + sql);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void deleteById(String id) {
		SQLiteDatabase db = null;
		String sql = "";
		try {
			PrefsStore conf = new PrefsStore(context);
			JSONObject json = new JSONObject(conf.getString("session"));

			db = this.getWritableDatabase();
			sql = "DELETE FROM visitor_detail where `id` = ? ";
			// The key is built the same way as in save, so the caller passes the unprefixed id.
			db.execSQL(sql, new String[]{json.optString("group") + "_" + id});
		} catch (Exception e) {
			Log.e(TAG, "remove " + sql);
		} finally {
			if (db != null){
				db.close();
			}
		}
	}
	
	public void clearAll() {
		SQLiteDatabase db = null;
		// There is no group filter, so rows of every group are removed.
		String sql = "delete from visitor_detail";
		try {
			db = this.getWritableDatabase();
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG, "clear " + sql);
		} finally {
			if (db != null){
				db.close();
			}
		}
	}
	
	/**
	 * Returns an empty object when no row matches. Returns null when the session JSON is absent or
	 * fails to parse.
	 */
	public JSONObject queryById(String id) {
		String sql = "";
		SQLiteDatabase db = null;
		try {
			PrefsStore conf = new PrefsStore(context);
			JSONObject json = new JSONObject(conf.getString("session"));
			JSONObject jo = new JSONObject();
			db = this.getReadableDatabase();
			sql = "select `id`,`location`,`from`,`current_page`,`ip`,`title` from visitor_detail where `id` = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { json.optString("group") + "_" +id });
			// Only the first matching row is read, even when duplicates exist. The returned id
			// keeps its prefix, such as "7_42".
			if (cursor.moveToNext()) {
				jo.putOpt("id", cursor.getString(0));
				jo.putOpt("location", cursor.getString(1));
				jo.putOpt("from", cursor.getString(2));
				jo.putOpt("current_page", cursor.getString(3));
				jo.putOpt("ip", cursor.getString(4));
				jo.putOpt("title", cursor.getString(5));
			}
			cursor.close();
			return jo;
		} catch (Exception e) {
			Log.e(TAG, "select " + sql);
		} finally {
			if (db != null){
				db.close();
			}
		}
		// Reached only after an exception, because the try block returns jo.
		return null;
	}

	public int countById(String id) {
		String sql = "";
		SQLiteDatabase db = null;
		// It stays 0 when an exception occurs, so 0 can mean either no match or a failure.
		int cnt = 0;
		try {
			PrefsStore conf = new PrefsStore(context);
			JSONObject json = new JSONObject(conf.getString("session"));
			db = this.getReadableDatabase();
			sql = "select count(*) from visitor_detail where `id` = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { json.optString("group") + "_" +id });
			if (cursor.moveToNext()) {
				cnt = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "select " + sql);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return cnt;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
