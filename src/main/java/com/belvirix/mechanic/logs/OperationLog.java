/*
 * Stores the history of file operations in a SQLite database with two tables. The operation table
 * has one row per operation with its file name, type, size, success flag and UTC start and end
 * times; the entry table holds message rows linked to an operation through operation_id.
 * onOperationStart opens an operation and returns its new row id, addOperationEntry adds messages
 * to it, and onOperationEnd closes it by setting end_time. Query methods return open Cursors that
 * the caller closes, and purge drops data older than 30 days; DatabaseHelper creates the schema
 * when the file is first opened.
 */
package com.belvirix.mechanic.logs;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

public class OperationLog {
	private SQLiteOpenHelper sqlOpenHelper;
	public static final String _ID = "_id";
	
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String FILENAME = "filename";
	public static final String FILESIZE = "filesize";
	public static final String SUCCESS = "success";
	public static final String TYPE = "type";
	
	private static final String OPERATION_TABLE = "operation";
	private static final String ENTRY_TABLE = "entry";
	
	private static String LOG_TAG = "OperationLog";

	/**
	 * Column names of the entry table; _ID here hides the outer _ID but holds the same column
	 * name.
	 */
	public class Entry {
		public static final String LEVEL = "level";
		public static final String MESSAGE = "message";
		public static final String TAG = "tag";
		public static final String TIME = "time";

		public static final String _ID = "_id";
		public static final String OPERATION_ID = "operation_id";
	}

	public OperationLog(Context context) {
		this.sqlOpenHelper = new DatabaseHelper(context);
	}

	public void close() {
		sqlOpenHelper.close();
	}

	/**
	 * Ids and end times of all operations, highest id first; LogHelper reads the first row to find
	 * an unfinished operation.
	 */
	public Cursor getOperationRowIDs() throws SQLException {
		SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
		String[] projection = new String[] { _ID, END_TIME };
		Cursor cursor = db.query(OPERATION_TABLE, projection, null, null, null,
				null, _ID + " DESC");
		return cursor;
	}

	/**
	 * last_insert_rowid is tracked per connection, so it has to run on the same database object
	 * straight after the insert it reports.
	 */
	private long getLastInsertedRowID(SQLiteDatabase db) throws SQLException{
		//TODO: this is SQLite specific code
		long ret = -1;
		Cursor cursor = db.rawQuery("select last_insert_rowid() as lirID", null); 
		cursor.moveToFirst();
		ret = cursor.getLong(cursor.getColumnIndexOrThrow("lirID"));
		cursor.close();
		return ret;
	}
	
	public long onOperationStart(String fileName, int operationType) throws SQLException, IllegalArgumentException {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(OPERATION_TABLE);
		sb.append(" (");
		sb.append(FILENAME).append(",");
		sb.append(TYPE).append(",");
		sb.append(START_TIME).append(",");
		sb.append(SUCCESS).append(")");
		sb.append(" values (");
		sb.append("?, ");
		// The file name goes in as a bound parameter, the type is written inline as a quoted
		// number, and success starts at 0 until onOperationEnd sets it.
		sb.append("'").append(operationType).append("', ");
		// DATETIME('NOW') gives the UTC time as yyyy-MM-dd HH:mm:ss, the form LogHelper parses.
		sb.append("DATETIME('NOW'), ");
		sb.append("0);"); // False
		SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
		db.execSQL(sb.toString(), new Object[] { String.valueOf(fileName) });
		return getLastInsertedRowID(db);
	}
	
	public long addOperationEntry(long operationId, String tag, String message, int level) throws SQLException{
		// remove single quote since sqlite wants single quote
		// prepended with single quote
		String safeTag = tag.replaceAll("'", "|");
		String safeMessage = message.replaceAll("'", "|");
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(ENTRY_TABLE);
		sb.append(" (");
		sb.append(Entry.OPERATION_ID).append(",");
		sb.append(Entry.TAG).append(",");
		sb.append(Entry.MESSAGE).append(",");
		sb.append(Entry.LEVEL).append(",");
		sb.append(Entry.TIME).append(")");
		sb.append(" values (");
		// operationId and level are numbers and go in unquoted.
		sb.append(operationId).append(", ");
		sb.append("'").append(safeTag).append("', ");
		sb.append("'").append(safeMessage).append("', ");
		sb.append(level).append(", ");
		sb.append("DATETIME('NOW')");
		sb.append(");");
		SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
		db.execSQL(sb.toString());
		return getLastInsertedRowID(db);
	}
	
	public void onOperationEnd(long id, long filesize, boolean success) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(OPERATION_TABLE).append(" SET ");
		if (filesize != Integer.MIN_VALUE) {
			sb.append(FILESIZE).append("=").append(filesize).append(", ");
		}
		sb.append(END_TIME).append("=DATETIME('NOW'), ");
		// Success is written as 1 or 0, the value LogHelper compares against 1.
		sb.append(SUCCESS).append("=").append(success ? 1 : 0);
		// The id is written inline; an id that matches no row makes the update change nothing.
		sb.append(" WHERE ").append(_ID).append("=").append(id);
		sb.append(";");
		SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
		db.execSQL(sb.toString());
	}
	
	public void onOperationEnd(long operation_id, boolean success)
			throws SQLException {
		// Integer.MIN_VALUE leaves the file size untouched
		onOperationEnd(operation_id, Integer.MIN_VALUE, success);
	}
	
	public Cursor getOperationLogs(int type) throws SQLException{
		SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(OPERATION_TABLE);
		// Type 0 applies no filter, so operations of all types are returned, newest start_time
		// first.
		if(type != 0){
			qb.appendWhere("type=" + type);
		}
		return qb.query(db, null, null, null, null, null, "start_time DESC");
		
	}
	
	public Cursor getOperationLogMessageDetails(int operation_id)
			throws SQLException {
		String[] projection = new String[] { Entry.MESSAGE };
		return this.getOperationLogMessageDetails(operation_id, projection);
	}

	public Cursor getOperationLogDetails(int operation_id) throws SQLException {
		// Send null to get all
		return this.getOperationLogMessageDetails(operation_id, null);
	}
	
	/**
	 * Entries come in ascending time order; a null projection returns every column, which is what
	 * getOperationLogDetails uses.
	 */
	protected Cursor getOperationLogMessageDetails(int operation_id, String[] projections)
			throws SQLException {
		SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ENTRY_TABLE);
		qb.appendWhere("operation_id=" + operation_id);
		return qb.query(db, projections, null, null, null, null,
				Entry.TIME);
	}

	/**
	 * Empties both tables but keeps their schema.
	 */
	public void deleteAllOperationLogs() throws SQLException {
		SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
		db.delete(OPERATION_TABLE, null, null);
		db.delete(ENTRY_TABLE, null, null);
	}

	public void purge() throws SQLException {
		Log.i(OperationLog.LOG_TAG,"Starting logging database purge");
		boolean vacuum = false;
		SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
		
		// Remove entries of operations older than 30 days
		Cursor cursor = db.rawQuery("select " + _ID + " from " + OPERATION_TABLE + " where julianday(" + START_TIME + ")" + " < julianday(datetime('now'))-30", null);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			db.delete(ENTRY_TABLE, Entry.OPERATION_ID + "="
					+ cursor.getInt(cursor.getColumnIndexOrThrow(_ID)), null);
			vacuum = true;
		}
		// julianday counts in days, so subtracting 30 gives a cutoff 30 days before now in UTC.
		int reply = db.delete(OPERATION_TABLE, "julianday(" + START_TIME + ")"
				+ " < julianday(datetime('now'))-30", null);
		if (reply > 0) {
			vacuum = true;
		}
		// Entries not tied to an operation (operation_id -1) are removed by their own time, also
		// once they are older than 30 days.
		reply = db.delete(ENTRY_TABLE, "julianday(" + Entry.TIME + ")"
				+ " < julianday(datetime('now'))-30 and "
				+ Entry.OPERATION_ID + "=" + -1, null);
		if (reply > 0) {
			vacuum = true;
		}
		cursor.close();
		// VACUUM rebuilds the file to reclaim space and only runs when something old was found.
		if (vacuum) {
			Log.w(OperationLog.LOG_TAG,"Logging database purged");
			db.execSQL("vacuum");
		}
		Log.i(OperationLog.LOG_TAG,"Purge complete");
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this version makes SQLiteOpenHelper call onUpgrade on existing databases.
		 */
		private static final int DATABASE_VERSION = 2;
		private static final String DB_NAME = "logs.db";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(OperationLog.LOG_TAG, "Creating operations database");
			// Both drops use IF EXISTS, so dropping first does no harm on a new file and clears
			// stale tables when onUpgrade calls this.
			dropTables(db);
			// Although success is declared TEXT, the 0 or 1 written into it is read back with
			// getInt.
			String sqlOperation = "CREATE TABLE " + OPERATION_TABLE + " (" + _ID
					+ " INTEGER PRIMARY KEY," + FILENAME + " TEXT," + FILESIZE
					+ " INTEGER," + TYPE + " SMALLINT," + SUCCESS + " TEXT,"
					+ START_TIME + " DATETIME," + END_TIME + " DATETIME" + ");";
	
			String sqlEntry = "CREATE TABLE " + ENTRY_TABLE + " (" + Entry._ID
					+ " INTEGER PRIMARY KEY," + Entry.OPERATION_ID
					+ " INTEGER," + Entry.LEVEL + " INTEGER," + Entry.MESSAGE
					+ " TEXT," + Entry.TIME + " DATETIME," + Entry.TAG
					+ " TEXT" + ");";
			db.execSQL(sqlOperation);
			db.execSQL(sqlEntry);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w(OperationLog.LOG_TAG,"Upgrading operations database from version "
					+ oldVersion + " to " + newVersion);
			// A database older than version 2 loses all its data: the older log table and both
			// current tables are dropped and rebuilt. Upgrades from version 2 onwards do nothing
			// here.
			if (oldVersion < 2) {
				Log.w(OperationLog.LOG_TAG,"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + "log");
				dropTables(db);
				onCreate(db);
			}
		}
	
		protected void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + ENTRY_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + OPERATION_TABLE);
		}
	
	}



}
