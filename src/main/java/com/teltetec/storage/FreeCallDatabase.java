/*
 * Records call entries in a FreeCall table of its own SQLite file, "FreeCall_list". The
 * constructor and onCreate both create the table, and save appends one row of five strings per
 * call.
 */
package com.teltetec.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FreeCallDatabase extends SQLiteOpenHelper
{
	private static int DB_VERSION = 1;

	private static String DB_NAME = "FreeCall_list";

	String TAG = "store";
	
	String TABLE_NAME = "FreeCall";

	public FreeCallDatabase(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);

		// Opening the database creates the file when needed; createTable then ensures the table
		// exists.
		SQLiteDatabase db = getReadableDatabase();

		createTable(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	
	public void createTable(SQLiteDatabase db)
	{
		String sql = "";
		
		try
		{
			sql += "create table if not exists " + TABLE_NAME + " ";

			// Every column is text, so the values are stored exactly as passed in, with no key or
			// uniqueness.
			sql += " (`from` varchar(20) " + ",`to_no` varchar(20) " + ",`call_time` varchar(20) " + ", `call_state` varchar(20) " + ", `call_duration` varchar(20) )";
			
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			Log.v(TAG, "create failes" + sql);
		}
	}

	public void save(String from,String to_no,String call_time,String call_state,String call_duration){
		SQLiteDatabase db = null;
		String sql = "";
		
		try
		{
			db = getWritableDatabase();

			sql = "insert into " + TABLE_NAME;

			sql += " (`from`,`to_no`,`call_time`,`call_state`,`call_duration`) values (" + "?" + ",?" + ",?" + ",?" + ",?" + ")";

			// Parameters are bound in column order; repeated calls add duplicate rows.
			db.execSQL(sql, new String[] { from,to_no,call_time,call_state,call_duration});
		}
		catch (Exception e)
		{
			// On failure the row is dropped and only the SQL is logged at verbose level.
			Log.v(TAG, "save failed" + sql);
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
	}
}
