/*
 * Keeps an in-memory list of log_entry records and answers questions about the entry at a given
 * index. createTestLogs appends 100 sample entries with random types and sizes. The per-index
 * getters throw IndexOutOfBoundsException for any location outside 0 to getLogCount()-1.
 */
package com.belvirix.model;

import com.belvirix.mechanic.logs.log_entry;

import java.util.ArrayList;
import java.util.Random;

public class model_logs {
	private ArrayList<log_entry> allLogs = null;
	
	public model_logs() {		
		this.allLogs = new ArrayList<log_entry>();		
	}	
	
	public void createTestLogs() {		
		Random r = new Random();
		// Each call appends another 100 entries, so calling it twice gives 200.
		for (int i=0; i<100; i++) {
			log_entry le = new log_entry();
			// nextInt(2) yields 0 or 1, so each entry has an even chance of type 1 or type 2.
			if (r.nextInt(2) == 0) {
				le.setLogType(1);
			} else {
				le.setLogType(2);
			}
			le.setLogTitle("Title Test - " + Integer.toString(i));
			le.setLogSize(Integer.toString(r.nextInt(1000)) + " MB");
			le.setLogDate("yesterday");
			le.setLogDetails("Some text about a log file" + i);
			
			allLogs.add(le);
		}
	}
	
	public int getLogCount() {
		return allLogs.size();
	}
	
	public ArrayList<log_entry> getAllLogs() {
		// ArrayList.clone is shallow: callers can reorder or trim the copy without affecting this
		// model, but the entries are the same objects.
		return (ArrayList<log_entry>) this.allLogs.clone();
	}
	
	public int getLogTypeForLocation(int location)  {
		log_entry thisLog = allLogs.get(location);
		return thisLog.getLogType();
	}
	
	public String getLogTitleForLocation(int location)  {
		log_entry thisLog = allLogs.get(location);
		return thisLog.getLogTitle();
	}
	
	public String getLogSizeForLocation(int location)  {
		log_entry thisLog = allLogs.get(location);
		return thisLog.getLogSize();
	}
	
	public String getLogDateForLocation(int location)  {
		log_entry thisLog = allLogs.get(location);
		return thisLog.getLogDate();
	}
	
	public String getLogDetailsForLocation(int location)  {
		log_entry thisLog = allLogs.get(location);
		return thisLog.getLogDetails();
	}
}
