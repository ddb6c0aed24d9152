/*
 * Stores meter events as rows of one SQLite table, each tagged with a type text, and hands them
 * back by type in insertion order. Writers add rows one at a time, and readers fetch a type's rows
 * as MeterEvent objects, then delete them by type or one by id once they have been handled.
 */
package com.nordanix.meter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The meter's record store: events and the modules made of them, in the app's SQLite database.
 */
class MonitorDataManager extends SQLiteOpenHelper
{
	private static final String METER_DB_NAME = "meter.db";

	MonitorDataManager(Context context)
	{
		super(context, METER_DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// id is AUTOINCREMENT, so ids only grow and are never reused, which lets fetchEventByType
		// sort by id to get insertion order.
		db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, type TEXT, text TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * insertOrThrow raises an SQLException when the insert fails, for example when a trigger
	 * aborts it, rather than returning -1 as insert does.
	 */
	void addEvent(long seq, String type, String text)
	{
		ContentValues values = new ContentValues();
		values.put("seq", seq);
		values.put("type", type);
		values.put("text", text);
		getWritableDatabase().insertOrThrow("events", null, values);
	}

	// the events of a type, in the order they were added
	List<MeterEvent> fetchEventByType(String type)
	{
		List<MeterEvent> events = new ArrayList<MeterEvent>();
		Cursor cursor = getReadableDatabase().query("events", new String[] {"id", "text"}, "type = ?",
				new String[] {type}, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				events.add(new MeterEvent(cursor.getLong(0), cursor.getString(1)));
			}
		} finally {
			// Closed in finally so a failed read does not leak the cursor.
			cursor.close();
		}
		return events;
	}

	void deleteEventType(String type)
	{
		getWritableDatabase().delete("events", "type = ?", new String[] {type});
	}

	void deleteEvent(long id)
	{
		getWritableDatabase().delete("events", "id = ?", new String[] {String.valueOf(id)});
	}
}
