/*
 * Passes a null cursor factory, so every subclass uses SQLite's default cursors and supplies only
 * a name and a version.
 */
package fi.valvotix.sensors.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a driver's own database. Subclasses create and upgrade its tables.
 */
public abstract class MGDatabaseHelper extends SQLiteOpenHelper {

	public MGDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
}
