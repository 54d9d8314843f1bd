/*
 * Creates the SQLite schema for temperature, blood pressure and glucose readings; on any version
 * upgrade it drops all three tables and rebuilds them, so stored rows are lost.
 */
package fi.valvotix.fora.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fi.valvotix.sensors.db.MGDatabaseHelper;

public class DatabaseHelper extends MGDatabaseHelper {

	private static String DATABASE_NAME = "foraLibrary.sqlite";
	/**
	 * Raising this number makes existing databases run onUpgrade, which clears every table.
	 */
	private static int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each UNIQUE clause uses ON CONFLICT REPLACE, so inserting an identical reading replaces
		// the earlier row instead of failing or duplicating it.
		db.execSQL("create table temperature (temperature_id integer primary key, "
				+ "temperature FLOAT, ambient FLOAT, time DATETIME,"
				+ "UNIQUE(time, temperature, ambient) ON CONFLICT REPLACE )");
		db.execSQL("create table pressure (pressure_id integer primary key, "
				+ "diastolic INTEGER, systolic INTEGER, pulse INTEGER, time DATETIME, comment TEXT,"
				+ "UNIQUE(time, diastolic, systolic) ON CONFLICT REPLACE )");
		db.execSQL("create table glucose (glucose_id integer primary key, "
				+ "glucose INTEGER, type INTEGER, time DATETIME, comment TEXT,"
				+ " UNIQUE(time, glucose, type) ON CONFLICT REPLACE )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS temperature");
		db.execSQL("DROP TABLE IF EXISTS pressure");
		db.execSQL("DROP TABLE IF EXISTS glucose");
		onCreate(db);
	}
}
