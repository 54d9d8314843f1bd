/*
 * Opens DatabaseHelper on Robolectric's application and checks through sqlite_master that all
 * three tables exist. It then checks that inserting the same glucose row twice leaves only one
 * row.
 */
package fi.valvotix.fora.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void aNewDatabaseHasTheThreeTablesAndKeepsOneRowPerReading() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "sqlite_master",
						"type = 'table' and name in ('temperature', 'pressure', 'glucose')"));

		ContentValues reading = new ContentValues();
		reading.put("glucose", 105);
		reading.put("type", 2);
		reading.put("time", 1773493500000L);
		db.insert("glucose", null, reading);
		// SQLiteDatabase.insert returns -1 instead of throwing when a constraint rejects a row, so
		// the duplicate insert doesn't end the test.
		db.insert("glucose", null, reading);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "glucose"));
	}
}
