/*
 * Result screen shown after an operation: it reads the operation type and outcome from the intent
 * extras and sets the title, the details text and the header colour. The view log button loads the
 * most recent log of the same operation type through LogHelper and opens logDetails with its
 * fields, or shows a toast if there is none. The start again button returns to the home screen.
 * Any failure while building the screen is only logged, which leaves the layout partly filled.
 */
package com.belvirix.mechanic.appbackup;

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
import com.belvirix.mechanic.layout.logDetails;
import com.belvirix.mechanic.layout.menu;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.logs.log_entry;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppBackupComplete extends Activity
{
	
	private static Logger logger = Logger.getLogger(AppBackupComplete.class.getName());     
    
	private Context context;	
	private menu myMenu = new menu();
	/**
	 * Read from the "com.belvirix.mechanic.operation" extra and kept so the click handler can
	 * ask LogHelper for the matching latest log; 0 until it is read.
	 */
	private int OperationType = 0;
	/**
	 * Created by the view log handler and kept in a field so onDestroy can close it.
	 */
	private LogHelper logHelper = null;
	

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try 
        {
        	setContentView(R.layout.operation_complete);
        	
        	context = this;
        	
        	// getExtras returns null when the intent carries no extras; the exception that follows
        	// lands in the outer catch, and the screen stays as far as it got.
        	Bundle resultData = getIntent().getExtras();
    		OperationType = resultData.getInt("com.belvirix.mechanic.operation");
    		
        	TextView lblTitle = (TextView)findViewById(R.id.txtCompleteTitle); 
        	TextView lblDetails = (TextView)findViewById(R.id.txtCompleteDetails);
        	Button btnViewLogs = (Button)findViewById(R.id.btnCompleteViewLog);
        	Button btnStartAgain = (Button)findViewById(R.id.btnCompleteStartAgain);
        	
        	//Hide the details and view log button
        	lblDetails.setVisibility(View.INVISIBLE);
        	// The details text and the view log button keep their layout space but are not shown
        	// until the operation is described below.
        	btnViewLogs.setVisibility(View.INVISIBLE);
        	
        	//Get the screens color row
            View tblRow = findViewById(R.id.complete_heading_color);
            
        	// Only operation 1 is described; for any other value the title and details keep their
        	// layout text, and the details and view log button stay hidden.
        	if (resultData.getInt("com.belvirix.mechanic.operation") == 1)
        	{	         
	            //Display the correct text based on the success of the backup
	            if (resultData.getBoolean("com.belvirix.mechanic.result") == true)
	            {     
	            	//Display success
	            	tblRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.listselector_warn));
	            	lblTitle.setText(R.string.backup_complete_title);
	            	lblDetails.setText(R.string.backup_complete_details);
	            }
	            else
	            {
	            	//Display warning
	            	tblRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.listselector_warn));
	            	// The details text is set only when the "DeviceFull" extra is true, joining
	            	// the space warning and the normal details with a space; otherwise it keeps
	            	// its layout value.
	            	lblTitle.setText(R.string.backup_complete_title_warn);
	            	
	            	//Was this error caused by the device filling up
	            	if (resultData.getBoolean("DeviceFull") == true)
	            	{
	            		lblDetails.setText(getResources().getString(R.string.backup_complete_space_warn) + 
	            				" " + getResources().getString(R.string.backup_complete_details));
	            	}
	            } 	           
	            lblDetails.setVisibility(View.VISIBLE);
	            btnViewLogs.setVisibility(View.VISIBLE);
        	}
            
          //set up button view log details
        	btnViewLogs.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) 
    			{		
    				try
    				{
    					//Grab the most recent log for this operation
    					Bundle b = new Bundle();       		 
    					logHelper = new LogHelper(getApplicationContext());  
    					// A new helper is opened on each click and closed right after the query,
    					// before the result is used.
    					log_entry thisLog = logHelper.getMostRecentLog(OperationType);
    					logHelper.close();
    					
        				// A null result means no log exists for this operation type, which is
        				// reported with a long toast instead of opening an empty details screen.
        				if (thisLog == null)
        				{	 
        					CharSequence text = getString(R.string.operation_complete_log_problem);
        					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        				}
        				else
        				{
					        // Each log field goes into the bundle under its own key, and the whole
					        // bundle is passed to logDetails as extras.
					        b.putInt("operation_id", thisLog.getLogId());
					        b.putBoolean("Success", thisLog.getLogSuccess());
					        b.putInt("Type", thisLog.getLogType());
					        b.putString("Title", thisLog.getLogTitle());
					        b.putString("Size", thisLog.getLogSize());
					        b.putString("Date", thisLog.getLogDate());
					
		    				//Call the log details screen
		    		    	Intent myIntent = new Intent(getApplicationContext(), logDetails.class).putExtras(b);
		    		    	startActivity(myIntent);  
        				}
    				}
    				catch (ParseException e)
    				{
    					// Parse errors, runtime errors and any other exception are handled the
    					// same way: logged and shown through DisplayUnexpectedError, so a click
    					// never ends the screen.
    					logger.log(Level.SEVERE,"Could not retrieve most recent log", e);
    					new DisplayUnexpectedError(context);
    				}
    				catch (RuntimeException e)
    				{
    					logger.log(Level.SEVERE,"Could not retrieve most recent log", e);
    					new DisplayUnexpectedError(context);
    				}	
    				catch (Exception e)
    				{
						logger.log(Level.SEVERE,"Could not retrieve most recent log", e); 
						new DisplayUnexpectedError(context);
    				} 
    			}
    		});        	
        	
        	//Set up the Start Again button to return to the home screen
        	btnStartAgain.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) 
    			{		  	
    				// When a SpriteMechanic instance is already in the task, CLEAR_TOP finishes
    				// the activities above it, including this one.
    				startActivity(new Intent(getApplicationContext(), SpriteMechanic.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    			}
    		});
        } 
        catch (Exception e) 
        {
        	logger.log(Level.SEVERE, "Error generation screen", e);
        }
    }
    
    public void onDestroy()
    {
    	super.onDestroy();
    	
        // Null unless the view log button was clicked.
        if (logHelper != null) 
        {
        	logHelper.close();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        boolean setUpMenu = false;
        
        try
	    {
        	setUpMenu = myMenu.setUpMenu(this.getResources(), menu);
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error during menu creation", e);
	    	new DisplayUnexpectedError(context);
	    }
        
        // Unlike the home screen, this returns the helper's result, and false after a failure, so
        // Android may not show the menu.
        return setUpMenu;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean menuItemSelected = false;
        
        try
	    {
        	menuItemSelected = myMenu.menuItemSelected(this, item);
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error during menu selection", e);
	    	new DisplayUnexpectedError(context);
	    }
        
        return menuItemSelected;
    }
}
