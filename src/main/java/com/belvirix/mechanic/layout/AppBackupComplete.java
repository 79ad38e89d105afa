/*
 * Shows the result screen after an operation. It reads "Type", "Result" and "DeviceFull" from the
 * launching intent's extras to choose the heading colour, title and details text. The view-logs
 * button looks up the most recent log of the same type through a LogHelper and forwards that
 * entry's fields to logDetails, or shows a toast when there is no entry. The start-again button
 * returns to SpriteMechanic. Options-menu work is delegated to a menu instance, and errors in the
 * handlers are logged and reported through DisplayUnexpectedError.
 */
package com.belvirix.mechanic.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.SpriteMechanic;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.logs.log_entry;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppBackupComplete extends Activity
{		
	private Context context;
	/**
	 * Shared by onCreateOptionsMenu and onOptionsItemSelected, which both delegate to it.
	 */
	private menu myMenu = new menu();
	private static Logger logger = Logger.getLogger(AppBackupComplete.class.getName());
	/**
	 * Created on each view-logs click and closed straight after the lookup. It is kept as a field
	 * so that onDestroy can close it as well.
	 */
	private LogHelper logHelper = null; 
	/**
	 * Operation type from the "Type" extra. The click listener reads it again to choose which log
	 * to fetch, so it must be set before the button can be used.
	 */
	private int OperationType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        try
        {
	        setContentView(R.layout.operation_complete);
	        context = this;

	        // A missing extras bundle or any failing step below is caught by the outer handler at
	        // the end of onCreate, which only logs the error.
	        Bundle resultData = getIntent().getExtras();
	        OperationType = resultData.getInt("Type");
	        TextView lblTitle = (TextView)findViewById(R.id.txtCompleteTitle);
	        TextView lblDetails = (TextView)findViewById(R.id.txtCompleteDetails);
	        Button btnViewLogs = (Button)findViewById(R.id.btnCompleteViewLog);
	        Button btnStartAgain = (Button)findViewById(R.id.btnCompleteStartAgain);
	        
	        View tblRow = findViewById(R.id.complete_heading_color);
	                
	        // Only type 1 changes the title and details. For any other type the layout's own text
	        // stays in place.
	        if(resultData.getInt("Type") == 1)
	        {
		        if(resultData.getBoolean("Result"))
		        {
		        	// App Backup Completed Successfully
		            tblRow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.listselector_warn));
		            lblTitle.setText(R.string.backup_complete_title);
		            lblDetails.setText(R.string.backup_complete_details);
		        }
		        else
		        {
		        	// Error during App Backup
		        	
		        	// Warning color scheme
		            tblRow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.listselector_warn));
		            lblTitle.setText(R.string.backup_complete_title_warn);
		            
		            // Check for Space warning and concatenate messages
		            if(resultData.getBoolean("DeviceFull"))
		            	lblDetails.setText(this.getResources().getString(R.string.backup_complete_space_warn) + " " + this.getResources().getString(R.string.backup_complete_details));
		        }
	        }
	        
	        btnViewLogs.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	               try
	               {
	            	  Bundle logExtras;
		              log_entry thisLog;
	            	  CharSequence text;
		              int duration;
			          
	            	  logExtras = new Bundle();
	                  logHelper = new LogHelper(getApplicationContext());
	                  // Fetches by the stored OperationType. For example, a type 1 result screen
	                  // opens the latest type 1 log.
	                  thisLog = logHelper.getMostRecentLog(OperationType);
	            	  logHelper.close();
	            	  
	                  // A null entry means no log of this type was found, so a toast is shown
	                  // instead of the details screen.
	                  if(thisLog == null)
	                  {
	                	  text = getString(R.string.operation_complete_log_problem);
                    	  duration = Toast.LENGTH_LONG;
                    	  Toast.makeText(getApplicationContext(), text, duration).show();
	                  }
	                  else
	                  {
	                	  // These keys match the ones logDetails reads from its extras, and
	                	  // listLogs builds the same set when a row is tapped.
	                	  logExtras.putInt("operation_id", thisLog.getLogId());
	                	  logExtras.putBoolean("Success", thisLog.getLogSuccess());
					      logExtras.putInt("Type", thisLog.getLogType());
					      logExtras.putString("Title", thisLog.getLogTitle());
					      logExtras.putString("Size", thisLog.getLogSize());
					      logExtras.putString("Date", thisLog.getLogDate());
					      
					      // Display Log Details
					      startActivity(new Intent(getApplicationContext(), logDetails.class).putExtras(logExtras));
	                  }
	                  
	               }
	               catch(ParseException ex)
	               {
	            	   logger.log(Level.SEVERE, "Could not retrieve most recent log", ex);
	            	   new DisplayUnexpectedError(context);
	               }
	               catch(RuntimeException ex)
	               {
	            	   logger.log(Level.SEVERE, "Could not retrieve most recent log", ex);
	                   new DisplayUnexpectedError(context);	            	   
	               }
	               catch(Exception ex)
	               {
	            	   logger.log(Level.SEVERE, "Could not retrieve most recent log", ex);
	            	   new DisplayUnexpectedError(context);
	               }
	            }
	        });
	        
	        btnStartAgain.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	// FLAG_ACTIVITY_CLEAR_TOP brings an existing SpriteMechanic forward and
	            	// finishes the activities above it, instead of stacking a new copy.
	            	startActivity(new Intent(getApplicationContext(), SpriteMechanic.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            }
	        });
        }
        catch(Exception ex)
        {
        	// Setup failures are only logged here. No error dialog is shown, unlike in the other
        	// handlers.
        	logger.log(Level.SEVERE, "Error generation screen", ex);
        }
        
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Close any DB helpers
		if(logHelper != null)
			logHelper.close();
		
	}	
	
	/* Creates the menu items for the main screen */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = false;
		
		try
		{
			// Returns setUpMenu's result, or false if it throws.
			result = myMenu.setUpMenu(getResources(), menu);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error during menu creation", ex);
			new DisplayUnexpectedError(context);						
		}
		
		return result;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		
		try
		{
			result = myMenu.menuItemSelected(this, item);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error during menu selection", ex);
			new DisplayUnexpectedError(context);						
		}
		
		return result;
	}
}
