/*
 * Opens a named SQLite database through SQLiteOpenHelper and runs raw SQL text against it. getRow
 * runs a query, has getMap turn each cursor row into a column-name map, then has
 * convertToJsonString serialise those maps into a JSON array string. execSQLStatement runs
 * statements that return no rows and reports success as a boolean. Failures are printed and become
 * null or false rather than being thrown. onCreate only logs, so any tables must come from
 * executed statements.
 */
package com.veldatro.plugins.utilities.sqlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.veldatro.plugins.utilities.RGPluginsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * onUpgrade is empty, so raising this number runs no migration.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context, String DBName)
	{
		// The null factory makes the helper use the default cursor.
		super(context, DBName, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		RGPluginsLog.d("Database Created, " + sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{}

	/**
	 * Returns a JSON array such as [{"id":1,"name":"a"}], "[]" when no rows match, or null when
	 * the query or the conversion throws.
	 */
	public String getRow(String sqlStatement)
	{
		String result = null;
		Cursor dbCursor = null;
		try
		{
			RGPluginsLog.d("SQLStatement: " + sqlStatement);
			SQLiteDatabase db = this.getReadableDatabase();
			// No bind arguments are passed, so the statement must be complete SQL text.
			dbCursor = db.rawQuery(sqlStatement, null);
			if(dbCursor != null)
			{
				List<HashMap<String, Object>> resultList = getMap(dbCursor);
				result = convertToJsonString(resultList);
			}
			else
			{
				RGPluginsLog.d("Cursor is null, No result found");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs even when the conversion throws, so the cursor is always released.
			if(dbCursor != null)
				dbCursor.close();
		}

		return result;
	}

	public boolean execSQLStatement(String sqlStatement, boolean shouldWriteToDB)
	{
		try
		{
			RGPluginsLog.d("SQLStatement: " + sqlStatement);

			SQLiteDatabase db;
			if(shouldWriteToDB)
				db = this.getWritableDatabase();
			else
				db = this.getReadableDatabase();

			// Any SQL error from here is caught below and reported as false.
			db.execSQL(sqlStatement);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressLint("NewApi")
	private List<HashMap<String, Object>> getMap(Cursor cursor)
	{
		RGPluginsLog.d("Cursor count: " + cursor.getCount());

		List<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		// A query with no rows returns an empty list, which serialises to "[]".
		if(!cursor.moveToFirst())
			return resultList;
		do
		{
			HashMap<String, Object> result = new HashMap<String, Object>();
			int colCount = cursor.getColumnCount();

			for(int index = 0; index < colCount; index++)
			{
				Object value = null;

				// Cursor.getType needs API level 11, which is why the method carries the lint
				// suppression.
				int cursorFieldType = cursor.getType(index);

				switch (cursorFieldType)
				{
					case Cursor.FIELD_TYPE_NULL:
						value = null;
						break;

					// INTEGER columns are read as long, FLOAT columns as double, and BLOB columns as
					// Base64 text.
					case Cursor.FIELD_TYPE_INTEGER:
						value = cursor.getLong(index);
						break;

					case Cursor.FIELD_TYPE_FLOAT:
						value = cursor.getDouble(index);
						break;

					case Cursor.FIELD_TYPE_STRING:
						value = cursor.getString(index);
						break;

					case Cursor.FIELD_TYPE_BLOB:
						value = Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP);
						break;
				}

				// Null columns are left out of the row map
				if(value != null)
				{
					String colName = cursor.getColumnName(index);
					result.put(colName, value);
				}
			}

			// A row whose columns are all null still adds an empty map, giving {} in the JSON.
			resultList.add(result);
		} while(cursor.moveToNext());
		return resultList;
	}

	private String convertToJsonString(List<HashMap<String, Object>> resultList)
	{
		String resultString = null;
		try
		{
			JSONArray jsonRows = new JSONArray();

			int numRows = resultList.size();
			for(int i = 0; i < numRows; i++)
			{
				JSONObject jsonRow = new JSONObject();
				HashMap<String, Object> map = resultList.get(i);

				Set<String> keys = map.keySet();
				for(String key : keys)
				{
					Object obj = map.get(key);
					// obj is never null here, because getMap drops null columns.
					RGPluginsLog.d("instanceOf: " + obj.getClass() + ", Obj: " + obj);
					try
					{
						// Double values from FLOAT columns fall through to the final branch.
						if(obj instanceof String)
							jsonRow.put(key, obj.toString());
						else if(obj instanceof Long)
							jsonRow.put(key, obj);
						else if(obj instanceof Boolean)
							jsonRow.put(key, obj);
						else
							jsonRow.put(key, map.get(key));
					}
					catch (Exception e) {
						e.printStackTrace();
						jsonRow.put(key, obj);
					}
				}

				// Writing at index i keeps the JSON rows in cursor order.
				jsonRows.put(i, jsonRow);
			}

			resultString = jsonRows.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return resultString;
	}
}
