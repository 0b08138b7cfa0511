/*
 * Keeps string values by string key in a kvstore table inside the same "sjt" file used by
 * ChatSessionDatabase. save deletes any row for the key and then inserts a new one, so saving
 * through this class leaves one row per key. The three getters share one query and read the second
 * column, the value. If the key is absent, getJSONObject sees "{}" and getJSONArray sees "[]" and
 * build empty results. getString returns "{}" in that case, so callers cannot tell a missing key
 * from a stored "{}". Every method opens and closes its own database handle.
 */
package com.teltetec.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore extends SQLiteOpenHelper {

    private final String TAG = "KVStore : ";

    /**
     * Shares the chat database's file, so the constructor calls createTable in case the file was
     * first created by the other helper.
     */
    private static String DB_NAME = "sjt";

    private static int DB_VERSION = 1;

    public KeyValueStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = getReadableDatabase();
        createTable(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createTable(SQLiteDatabase db) {
        String sql = "";
        try {
            // The key column has no unique constraint; one row per key holds only because save
            // removes first.
            sql += "create table if not exists kvstore (`key` varchar(50)," + "value text)";
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "create " + sql);
        }
    }

    public void save(String key, String value) {
        // The delete and the insert are two statements on two separate openings of the database.
        this.remove(key);
        SQLiteDatabase db = null;
        String sql = "";
        try {
            db = getWritableDatabase();
            sql = "insert into kvstore(`key`,`value`)values(?,?)";
            db.execSQL(sql, new String[] { key, value });
        } catch (Exception e) {
            Log.e(TAG, "save " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void remove(String key) {
        SQLiteDatabase db = null;
        String sql = "";
        try {
            db = getWritableDatabase();
            sql = "DELETE FROM kvstore where `key` = ?";
            // Deletes every row with this key, including duplicates.
            db.execSQL(sql, new String[] { key });
        } catch (Exception e) {
            Log.e(TAG, "remove " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void clear() {
        SQLiteDatabase db = null;
        String sql = "";
        try {
            db = getWritableDatabase();
            sql = "delete from kvstore";
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "clear " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public JSONObject getJSONObject(String key) {
        // With "select *", column index 1 is value, because the table is declared as key then
        // value.
        String sql = "select * from kvstore where `key` = ?";
        SQLiteDatabase db = null;
        String value = "{}";
        try {
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            while (cursor.moveToNext()) {
                value = cursor.getString(1);
                break;
            }
            cursor.close();
            // A stored value that is not a JSON object throws JSONException, which is logged and
            // leads to the null return below.
            return new JSONObject(value);
        } catch (JSONException e) {
            Log.e(TAG, "selectJSONObject " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    public JSONArray getJSONArray(String key) {
        String sql = "select * from kvstore where `key` = ?";
        SQLiteDatabase db = null;
        String value = "[]";
        try {
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            while (cursor.moveToNext()) {
                value = cursor.getString(1);
                break;
            }
            cursor.close();
            // A value that does not parse as a JSON array leads to a null return, just as for
            // objects.
            return new JSONArray(value);
        } catch (JSONException e) {
            Log.e(TAG, "selectJSONArray " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    public String getString(String key) {
        String sql = "select * from kvstore where `key` = ?";
        SQLiteDatabase db = null;
        // A missing key therefore returns "{}", not null; null comes only from an exception.
        String value = "{}";
        try {
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[] { key });
            while (cursor.moveToNext()) {
                value = cursor.getString(1);
                break;
            }
            cursor.close();
            return value;
        } catch (Exception e) {
            Log.e(TAG, "select " + sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

}
