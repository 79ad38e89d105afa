/*
 * Holds one log record as mutable fields, each read and written only through its getter and setter
 * pair, with no checks on the values set.
 */
package com.belvirix.mechanic.logs;

public class log_entry {
	private int logId = 0;
	private boolean logSuccess = false;
	private int logType = 0;
	/**
	 * The string fields start as "Not Set" and the int and boolean fields as zero and false, so an
	 * entry never filled in still returns those markers instead of null.
	 */
	private String logTitle = "Not Set";
	private String logSize = "Not Set";
	private String logDate = "Not Set";
	private String logDetails = "Not Set";
	
	
	public boolean getLogSuccess() {
		return logSuccess;
	}
	public void setLogSuccess(boolean newlogSuccess) {
		logSuccess = newlogSuccess;
	}
	
	public int getLogId() {
		return logId;
	}
	public void setLogId(int newLogId) {
		logId = newLogId;
	}
	
	
	public int getLogType() {
		return logType;
	}
	public void setLogType(int newLogType) {
		logType = newLogType;
	}
	
	public String getLogTitle() {
		return logTitle;
	}
	public void setLogTitle(String newLogTitle) {
		logTitle = newLogTitle;
	}	
	
	public String getLogSize() {
		return logSize;
	}
	public void setLogSize(String newLogSize) {
		logSize = newLogSize;
	}	
	
	public String getLogDate() {
		return logDate;
	}
	public void setLogDate(String newLogDate) {
		logDate = newLogDate;
	}

	public String getLogDetails() {
		return logDetails;
	}
	public void setLogDetails(String newLogDetails) {
		logDetails = newLogDetails;
	}
}
