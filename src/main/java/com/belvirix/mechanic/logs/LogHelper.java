/*
 * Gives screens a simple view of the operation log kept in SQLite by the OperationLog it creates
 * and owns. Writers call startOperation to get a row id, add messages under that id with
 * addNewOperationEntry, and finish with endOperation. repairDatabase closes an operation that was
 * left open. Readers get log_entry objects built from operation rows, with sizes turned into KB,
 * MB or GB text and UTC times turned into local Today, Yesterday or dated labels. close releases
 * the database helper.
 */
package com.belvirix.mechanic.logs;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belvirix.mechanic.R;
import com.belvirix.model.model_logs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
	
	/**
	 * Used only to look up the Today, Yesterday and date label strings.
	 */
	private Context context;
	private static Logger logger = Logger.getLogger(LogHelper.class.getName());
	
	//Log type enum replacement
	public static int NORMAL = 0;
	public static int VERBOSE = 1;
	
	/**
	 * Holds the database connection; every method below that touches data delegates to it.
	 */
	OperationLog operationLog;
	model_logs all_logs = new model_logs();
			
	/**
	 * The database file itself is only opened, created or upgraded on the first read or write
	 * through SQLiteOpenHelper, not here.
	 */
	public LogHelper(Context context) throws IOException{
		this.context = context;
		operationLog = new OperationLog(context);
		
	}
	
	public void close(){
		operationLog.close();
	}
	
	public boolean deleteAllLogs(){
		// A SQLException is swallowed and shows up only as the false result.
		boolean ret = false;
		try{
			operationLog.deleteAllOperationLogs();
			ret = true;
		}catch(SQLException ex){
		}
		return ret;
	}
	
	/**
	 * Run after an unscheduled exit: an operation with no end time gets closed as failed.
	 */
	public void repairDatabase() throws Exception{
		//See if we have a operation id logged
		//If yes, finish the operation off
		//If not carry on
		int operationID = this.getCurrentOperationID();
		if(operationID != -1){
			// Without a size, this stamps the end time, marks the operation failed and keeps any
			// size already stored.
			endOperation(operationID, false);
			logger.log(Level.INFO, "Repaired database after unscheduled exit");
		}
	}
	
	public void purge(){
		operationLog.purge();
	}
	
	/**
	 * Only the newest operation (highest _id) is checked; if it has an end time, or the table is
	 * empty, this returns -1.
	 */
	public int getCurrentOperationID(){
		Cursor cursor = operationLog.getOperationRowIDs();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// A null end_time means onOperationEnd never ran for this operation.
			if (cursor.getString(cursor.getColumnIndexOrThrow(OperationLog.END_TIME)) == null) {
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(OperationLog._ID));
				// The cursor is closed on both paths so no cursor is left open.
				cursor.close();
				return id;
			}
		}
		cursor.close();
		return -1;
	}
	
	public long startOperation(String filename, int operationType){
		return operationLog.onOperationStart(filename, operationType);
	}
	
	public void endOperation(long operation_id, long filesize, boolean success) throws SQLException{
		operationLog.onOperationEnd(operation_id, filesize, success);
	}
	
	public void endOperation(long operation_id, boolean success) throws SQLException{
		operationLog.onOperationEnd(operation_id, success);
	}
	
	public void addNewOperationEntry(int operationID, String tag, String message, int level){
		operationLog.addOperationEntry(operationID, tag, message, level);
	}
	
	/**
	 * Returns null when there is no log of the given type. The date shown is the end time,
	 * whereas getLogs uses the start time.
	 */
	public log_entry getMostRecentLog(int type) throws ParseException{
		// Type 0 returns operations of every type, newest start time first, so the first row is
		// the latest one started.
		Cursor cursor = operationLog.getOperationLogs(type);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		
		log_entry thisLog = new log_entry();
		thisLog.setLogId(cursor.getInt(cursor.getColumnIndex(OperationLog._ID)));
		thisLog.setLogTitle(cursor.getString(cursor.getColumnIndex(OperationLog.FILENAME)));
		thisLog.setLogSize(getFriendlySize(cursor.getInt(cursor.getColumnIndex(OperationLog.FILESIZE))));		
		thisLog.setLogDate(getFriendlyDate(cursor.getString(cursor.getColumnIndex(OperationLog.END_TIME))));
		thisLog.setLogType(cursor.getInt(cursor.getColumnIndex(OperationLog.TYPE)));
		// success is stored as 1 or 0; any value other than 1 leaves setLogSuccess uncalled.
		if(cursor.getInt(cursor.getColumnIndex(OperationLog.SUCCESS)) == 1){
			thisLog.setLogSuccess(true);
		}
		
		cursor.close();
		
		return thisLog;
	}
	
	/**
	 * Builds one entry per operation row, newest start time first; an empty table gives an empty
	 * list.
	 */
	public ArrayList<log_entry> getLogs(int type) throws ParseException{
		ArrayList<log_entry> allLogs = new ArrayList<log_entry>();
		Cursor cursor = operationLog.getOperationLogs(type);
		
		for(int rowNum = 0; rowNum < cursor.getCount(); rowNum++){
			cursor.moveToPosition(rowNum);
			log_entry thisLog = new log_entry();
			thisLog.setLogId(cursor.getInt(cursor.getColumnIndex(OperationLog._ID)));
			thisLog.setLogTitle(cursor.getString(cursor.getColumnIndex(OperationLog.FILENAME)));
			thisLog.setLogSize(getFriendlySize(cursor.getInt(cursor.getColumnIndex(OperationLog.FILESIZE))));		
			thisLog.setLogDate(getFriendlyDate(cursor.getString(cursor.getColumnIndex(OperationLog.START_TIME))));
			thisLog.setLogType(cursor.getInt(cursor.getColumnIndex(OperationLog.TYPE)));
			if(cursor.getInt(cursor.getColumnIndex(OperationLog.SUCCESS)) == 1){
				thisLog.setLogSuccess(true);
			}
			
			allLogs.add(thisLog);
		}
		
		cursor.close();
		
		return allLogs;
	}
	
	public String getOperationDetails(int operationId) throws Exception{
		Cursor cursor = operationLog.getOperationLogMessageDetails(operationId);
		StringBuilder sb = new StringBuilder();
		for(int rowNum = 0; rowNum < cursor.getCount(); rowNum++){
			cursor.moveToPosition(rowNum);
			// Messages come in order of their entry time, each followed by the platform line
			// separator, so an operation with no entries gives an empty string.
			sb.append(cursor.getString(cursor.getColumnIndex(OperationLog.Entry.MESSAGE))).append(System.getProperty("line.separator"));
		}

		cursor.close();
		
		return sb.toString();
	}
	
	
	/**
	 * Returns Unknown for a null time, which is what an operation still open has in end_time.
	 */
	private String getFriendlyDate(String thisDate) throws ParseException{
		if(thisDate == null){
			return "Unknown";
		}else{
			
			Calendar log_time = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			Date now = new Date();
			today.setTime(now);
			
			
			//Parse date    		
			String localTime = getLocalTime(thisDate);
			
			
			// The month is reduced by one because Calendar months start at 0. Only the date fields
			// are set, so log_time keeps the current clock time of day.
			log_time.set((Integer.parseInt(localTime.substring(0, 4))), (Integer.parseInt(localTime.substring(5, 7))-1), (Integer.parseInt(localTime.substring(8, 10))));
			
			if((log_time.get(Calendar.DATE) == today.get(Calendar.DATE)) && (log_time.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (log_time.get(Calendar.YEAR) == today.get(Calendar.YEAR))){
				return context.getResources().getString(R.string.log_today_at) + " " + getHoursMinutes(localTime);
			}else{
				
				//Get midnight at the start of yesterday
				Calendar midnight = Calendar.getInstance();
				midnight.setTime(now);
				midnight.set(Calendar.HOUR_OF_DAY, 0);
				midnight.set(Calendar.MINUTE, 0);
				midnight.set(Calendar.SECOND, 0);
				// Midnight today minus 24 hours is the start of yesterday; since today was already
				// ruled out above, a later log date means yesterday.
				long yesterday = midnight.getTimeInMillis() - (1000 * 60 * 60 * 24);
				if(log_time.getTimeInMillis() > yesterday){
					return context.getResources().getString(R.string.log_yesterday_at)+ " " + getHoursMinutes(localTime);
				}else{
					// Older logs are printed day first, then month, then year, each taken from
					// fixed positions in the local time string.
					return localTime.substring(8, 10) + "-" + localTime.substring(5, 7) + "-" + localTime.substring(0, 4) + " "+ context.getResources().getString(R.string.log_date_at) + " " + getHoursMinutes(localTime);
				}
			}
		}
	}
	
		
	private String getHoursMinutes(String thisTime){
		// Positions 11 to 13 and 14 to 16 of the yyyy-MM-dd HH:mm:ss string hold the hour and
		// minute, so a time of 09:05:30 gives 09:05.
		return thisTime.substring(11,13) + ":" + thisTime.substring(14,16);
	}
	
	private String getLocalTime(String thisDate) throws ParseException{
		// SQLite DATETIME('NOW') writes UTC with no zone, so +0000 is appended to parse it as UTC.
		// Formatting with the same pattern then gives the time in the device's default zone, with
		// its offset at the end.
		String s = thisDate + " +0000";
		SimpleDateFormat myDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		Date myDate = myDF.parse(s);
		return myDF.format(myDate);
	}
	
	/**
	 * Uses decimal units (1000, not 1024). For example, 2500 gives 2.50 KB, 10000 gives 0.01 MB,
	 * 50000000 gives 50.0 MB and 5000000000 gives 5.00 GB; from 100000000000 up the text is ? MB.
	 */
	public String getFriendlySize(double Size){
		DecimalFormat oneDP = new DecimalFormat("#0.0");
		DecimalFormat twoDP = new DecimalFormat("#0.00");
		String roundedOffBackupSize;
				if(Size < 10000){
					roundedOffBackupSize = twoDP.format(Size / 1000) + " KB";
				}else if(Size < 10000000){
					roundedOffBackupSize = twoDP.format(Size / 1000000) + " MB";
				}else if(Size < 100000000){
					roundedOffBackupSize = oneDP.format(Size / 1000000 ) + " MB";
				}else if(Size < 10000000000.0d){
					roundedOffBackupSize = twoDP.format(Size / 1000000000) + " GB";
				}else if(Size < 100000000000.0d){
					roundedOffBackupSize = oneDP.format(Size / 1000000000) + " GB";
				}else{
					roundedOffBackupSize = "? MB";
				}
				
				return roundedOffBackupSize;
		
	}
	
}
