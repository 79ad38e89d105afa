/*
 * Robolectric tests for LogHelper, which stores operations and their entries in the app's logs.db
 * SQLite database. Tests record operations through the helper, then move them back in time by
 * rewriting their timestamps with SQL on the same database file. This is done to check date
 * labels, newest-first order, lookup of the most recent log by type, repair of an operation left
 * open, purging by age and deleting all logs. Each test instance gets its own helper, which is
 * closed after the test.
 */
package com.belvirix.mechanic.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.belvirix.mechanic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built in a field initializer, so each test method's new instance gets its own helper.
	 */
	private final LogHelper logHelper = newLogHelper();

	private LogHelper newLogHelper() {
		try {
			return new LogHelper(app);
		} catch (Exception e) {
			// The constructor declares a checked exception that a field initializer cannot throw,
			// so it is rethrown unchecked.
			throw new AssertionError(e);
		}
	}

	@After
	public void close() {
		logHelper.close();
	}

	/** Moves an operation and its entries back in time, as if they had been logged days ago. */
	private void age(long id, int days) {
		// Opens logs.db directly, apart from the helper, so timestamps can be rewritten; flags 0
		// opens it read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logs.db").getPath(), null, 0);
		// The same two arguments bind both statements: SQLite's datetime modifier such as "-5
		// days", and the operation id.
		String[] args = {"-" + days + " days", String.valueOf(id)};
		db.execSQL("UPDATE operation SET start_time = datetime(start_time, ?) WHERE _id = ?", args);
		// Entries are shifted by the same amount so they stay with their operation.
		db.execSQL("UPDATE entry SET time = datetime(time, ?) WHERE operation_id = ?", args);
		db.close();
	}

	@Test
	public void recordsAndListsOperationsNewestFirst() throws Exception {
		int backup = (int) logHelper.startOperation("weekly", 1);
		logHelper.addNewOperationEntry(backup, "backup", "started", LogHelper.NORMAL);
		logHelper.addNewOperationEntry(backup, "backup", "can't read contacts", LogHelper.NORMAL);
		logHelper.endOperation(backup, 2500, true);
		// One day back makes the weekly date read as yesterday, while monthly stays today and
		// yearly, five days back, shows a full date.
		age(backup, 1);
		long restore = logHelper.startOperation("monthly", 2);
		logHelper.endOperation(restore, false);
		long old = logHelper.startOperation("yearly", 1);
		logHelper.endOperation(old, 25000000, true);
		age(old, 5);

		// Type 0 returns every type, newest first: monthly, weekly, yearly.
		ArrayList<log_entry> logs = logHelper.getLogs(0);
		assertEquals(3, logs.size());
		assertEquals("monthly", logs.get(0).getLogTitle());
		assertFalse(logs.get(0).getLogSuccess());
		assertEquals(2, logs.get(0).getLogType());
		assertTrue(logs.get(0).getLogDate(), logs.get(0).getLogDate().matches(app.getString(R.string.log_today_at) + " \\d\\d:\\d\\d"));

		assertEquals("weekly", logs.get(1).getLogTitle());
		assertTrue(logs.get(1).getLogSuccess());
		assertEquals("2.50 KB", logs.get(1).getLogSize());
		assertTrue(logs.get(1).getLogDate(), logs.get(1).getLogDate().matches(app.getString(R.string.log_yesterday_at) + " \\d\\d:\\d\\d"));

		// 25000000 bytes show as "25.0 MB", in decimal units like 2500 as "2.50 KB".
		assertEquals("25.0 MB", logs.get(2).getLogSize());
		assertTrue(logs.get(2).getLogDate(), logs.get(2).getLogDate().matches(
				"\\d\\d-\\d\\d-\\d{4} " + app.getString(R.string.log_date_at) + " \\d\\d:\\d\\d"));

		// Only the weekly and yearly operations have type 1.
		assertEquals(2, logHelper.getLogs(1).size());
		String lineEnd = System.getProperty("line.separator");
		// The apostrophe in the entry text is expected to come back as '|'.
		assertEquals("started" + lineEnd + "can|t read contacts" + lineEnd, logHelper.getOperationDetails(backup));
	}

	@Test
	public void mostRecentLogOfTypeOrNull() throws Exception {
		// With no operations of the type, the result is null rather than an empty entry.
		assertNull(logHelper.getMostRecentLog(1));
		long first = logHelper.startOperation("first", 1);
		logHelper.endOperation(first, true);
		// Aging the first operation makes the second newer even if both start in the same second.
		age(first, 1);
		long second = logHelper.startOperation("second", 1);
		logHelper.endOperation(second, 100, false);

		log_entry newest = logHelper.getMostRecentLog(1);
		assertEquals("second", newest.getLogTitle());
		assertEquals(second, newest.getLogId());
		assertNull(logHelper.getMostRecentLog(2));
	}

	@Test
	public void repairClosesOpenOperationAsFailed() throws Exception {
		// Repairing a database with no open operation must not throw.
		logHelper.repairDatabase();
		long open = logHelper.startOperation("interrupted", 1);
		// An operation that has been started but not ended is the current one.
		assertEquals(open, logHelper.getCurrentOperationID());

		logHelper.repairDatabase();
		log_entry repaired = logHelper.getMostRecentLog(1);
		// Repair ends the open operation as failed and gives it a real date, after which no
		// operation is current.
		assertFalse(repaired.getLogSuccess());
		assertFalse("Unknown".equals(repaired.getLogDate()));
		assertEquals(-1, logHelper.getCurrentOperationID());
		logHelper.repairDatabase();
	}

	@Test
	public void purgeDropsOldOperationsAndDeleteAllEmpties() throws Exception {
		int old = (int) logHelper.startOperation("old", 1);
		logHelper.addNewOperationEntry(old, "backup", "old entry", LogHelper.NORMAL);
		logHelper.endOperation(old, true);
		// 31 and 29 days sit on either side of the purge cutoff, so only the older one is removed.
		age(old, 31);
		int recent = (int) logHelper.startOperation("recent", 1);
		logHelper.addNewOperationEntry(recent, "backup", "recent entry", LogHelper.NORMAL);
		logHelper.endOperation(recent, true);
		age(recent, 29);

		logHelper.purge();
		assertEquals(1, logHelper.getLogs(0).size());
		assertEquals("recent", logHelper.getLogs(0).get(0).getLogTitle());
		// The purged operation's entries go with it, so its details are empty.
		assertEquals("", logHelper.getOperationDetails(old));
		assertFalse(logHelper.getOperationDetails(recent).isEmpty());

		assertTrue(logHelper.deleteAllLogs());
		assertTrue(logHelper.getLogs(0).isEmpty());
		assertEquals("", logHelper.getOperationDetails(recent));
	}
}
