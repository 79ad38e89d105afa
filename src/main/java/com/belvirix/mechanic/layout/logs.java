/*
 * Builds a three-tab screen in which each tab hosts a listLogs activity with a different "Type"
 * extra: listLogs.ALL (0) for all logs, 1 for backup logs and 2 for restore logs. The first tab is
 * selected at start. Any setup error is logged and reported through DisplayUnexpectedError using
 * the application context.
 */
package com.belvirix.mechanic.layout;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class logs extends TabActivity 
{
	/**
	 * Tab tags passed to newTabSpec. Each one must be distinct within the TabHost.
	 */
	final String ALL_LOGS = "all_logs";
	final String BACKUP = "backup";
	final String RESTORE = "restore";
	private Context context;
	private static Logger logger = Logger.getLogger(logs.class.getName());
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	context = this.getApplicationContext();
    	
    	try
    	{
	        final TabHost tabs = getTabHost();
	
	        // Create each tab and specify the layout resource
	        TabHost.TabSpec spec;
	
	        // Create Tab for All Logs
	        spec = tabs.newTabSpec(ALL_LOGS);
	        // listLogs reads this extra to filter its entries. Without it, listLogs falls back to
	        // -1.
	        spec.setContent(new Intent(this, listLogs.class).putExtra("Type", listLogs.ALL));
	        spec.setIndicator(getResources().getString(R.string.log_all_logs), getResources().getDrawable(R.drawable.all_logs_tab));
	        tabs.addTab(spec);  
	
	        // Create Tab for BACKUP Logs
	        spec = tabs.newTabSpec(BACKUP);
	        spec.setContent(new Intent(this, listLogs.class).putExtra("Type", 1));
	        spec.setIndicator(getResources().getString(R.string.log_backup), getResources().getDrawable(R.drawable.backup_logs_tab));
	        tabs.addTab(spec);
	
	        // Create Tab for RESTORE Logs
	        spec = tabs.newTabSpec(RESTORE);
	        spec.setContent(new Intent(this, listLogs.class).putExtra("Type", 2));
	        spec.setIndicator(getResources().getString(R.string.log_restore), getResources().getDrawable(R.drawable.restore_logs_tab));
	        tabs.addTab(spec);                

	        // Index 0 is the all-logs tab because it was added first.
	        tabs.setCurrentTab(0);
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE, "Error during screen generation", ex);
        	new DisplayUnexpectedError(context);
        }        
        	
    }
}
