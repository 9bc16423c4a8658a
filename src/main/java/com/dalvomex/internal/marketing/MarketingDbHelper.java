/*
 * Creates and versions the SQLite file that holds the campaign and event tables. CampaignDao and
 * EventDao read those tables by the column names created here.
 */
package com.dalvomex.internal.marketing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvomex.MLLog;

public class MarketingDbHelper extends SQLiteOpenHelper {
	private static final String TAG = MarketingDbHelper.class.getSimpleName();
	public static final String DATABASE_NAME = "ML_INAPP_MESSAGE.db";
    /**
     * Raising this makes existing installs run onUpgrade, which drops and recreates both tables
     * and discards all stored campaigns and events.
     */
    public static final int DATABASE_VERSION = 2;
	static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS campaign";
	static final String SQL_DELETE_EVENT_ENTRIES =
			"DROP TABLE IF EXISTS event";
	/**
	 * Fifteen placeholders, the table name plus fourteen columns, paired in order with the
	 * arguments below. Adding a column means adding both a type line and a name.
	 */
	private static final String SQL_CREATE_ENTRIES = String.format(
			"CREATE TABLE %s (" +
					"%s INTEGER PRIMARY KEY AUTOINCREMENT," +
					"%s TEXT UNIQUE," +
					"%s TEXT," +
					"%s LONG," +
					"%s LONG," +
					"%s TEXT," +
					"%s INTEGER," +
					"%s TEXT," +
					"%s TEXT," +
					"%s TEXT," +
					"%s INTEGER," +
					"%s TEXT," +
					"%s INTEGER," +
                    "%s TEXT)",
			"campaign", "_id", "campaignId", "creativeId",
			"start", "end", "scheduling", "targetPer",
			"metaData", "title", "type", "visibility", "targetEvent", "percent","status");

	/**
	 * campaignId is UNIQUE here too, so each campaign can be linked to only one event row.
	 */
	private static final String SQL_CREATE_EVENT_ENTRIES = String.format(
			"CREATE TABLE %s (" +
					"%s INTEGER PRIMARY KEY AUTOINCREMENT," +
					"%s TEXT UNIQUE," +
					"%s TEXT UNIQUE)",
			"event", "_id", "eventId", "campaignId");

	public MarketingDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
		db.execSQL(SQL_CREATE_EVENT_ENTRIES);
		MLLog.i(TAG, "Create Database with \n" + SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_DELETE_EVENT_ENTRIES);
		onCreate(db);
	}
}
