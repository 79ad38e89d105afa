/*
 * Lists log entries read from a LogHelper and filtered by the "Type" intent extra, with a progress
 * dialog shown while they load. LogAdapter draws each row: title, size and date, a backup or
 * restore icon chosen by log type, and an error icon for failed entries. Tapping a row packs that
 * entry's fields into extras and opens logDetails. The activity is hosted as a tab inside logs:
 * onResume sets the title on the parent activity, and options-menu work is delegated to a menu
 * instance.
 */
package com.belvirix.mechanic.layout;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.logs.log_entry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class listLogs extends ListActivity 
{
	// Holds the log entries being displayed
	private ArrayList<log_entry> displayLogs = null;
	/**
	 * Backed by the same list object as displayLogs, so a position in onListItemClick refers to
	 * the same entry as the row that was drawn.
	 */
	private LogAdapter opAdapter;
	/**
	 * Indeterminate dialog shown during loading. It is dismissed on the success path and in both
	 * catch blocks.
	 */
	private ProgressDialog diaIndex;
	// Log database helper
	private LogHelper logHelper;
	// App Context
	private Context context;
	private static Logger logger = Logger.getLogger(listLogs.class.getName());
    
    menu myMenu = new menu();
    
    /**
     * Type value that the logs tab host passes for its all-logs tab. The backup and restore tabs
     * pass 1 and 2.
     */
    final static int ALL = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);        
        
        try
        {
           	
        	context = this;
        	
      		// Setup progress dialog
     		diaIndex = ProgressDialog.show(context, "",  getResources().getString(R.string.log_retrieving), true);
   		
        	// Get DB reference
        	logHelper = new LogHelper(this.getApplicationContext());

        	// This empty list survives only if getLogs throws. In that case the ParseException
        	// handler can clear it without a null check.
        	displayLogs = new ArrayList<log_entry>();
        	displayLogs.clear();
        	
        	// Uses -1 when the intent carries no "Type" extra. The returned list replaces the
        	// empty one and is the list the adapter and click handler share.
        	displayLogs = logHelper.getLogs(this.getIntent().getIntExtra("Type", -1));
        	
     	    // Set data onto screen
     	    opAdapter = new LogAdapter(this, R.layout.log_row, displayLogs);
     	    setListAdapter(opAdapter);
     	    
     	    // Dismissed only after the adapter is attached, so the dialog covers both the query
     	    // and the list setup.
     	    diaIndex.dismiss();		        
        }
        catch (ParseException ex)
        {
        	logger.log(Level.SEVERE, "Error during screen generation", ex);
        
        	displayLogs.clear();
        	diaIndex.dismiss();
        	
        	new DisplayUnexpectedError(context);
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE, "Error during screen generation", ex);
        	
        	diaIndex.dismiss();
        	
        	new DisplayUnexpectedError(context);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
       try
       {

         // The placeholder entry is replaced at once by the list element.
         log_entry selectedLog = new log_entry();
         Bundle logExtras;
         // Indexes displayLogs directly because the adapter shares this list. An index out of
         // range throws and is only logged.
         selectedLog = displayLogs.get(position);
         
         logExtras = new Bundle();
         // These keys are the ones logDetails reads, matching the bundle AppBackupComplete builds.
         logExtras.putInt("operation_id", selectedLog.getLogId());
         logExtras.putBoolean("Success", selectedLog.getLogSuccess());
         logExtras.putInt("Type", selectedLog.getLogType());
         logExtras.putString("Title", selectedLog.getLogTitle());
         logExtras.putString("Size", selectedLog.getLogSize());
         logExtras.putString("Date", selectedLog.getLogDate());
         
         // Display Log Details
         startActivity(new Intent(this, logDetails.class).putExtras(logExtras));
       }
       catch(Exception ex)
       {
    	   logger.log(Level.SEVERE, "Error calling log for display", ex);
       }

    }    
    
    /**
     * Adapter showing log entries in the list
     */ 
    private class LogAdapter extends ArrayAdapter<log_entry> 
    {
            /**
             * The same list passed to super, read by position in getView.
             */
            private ArrayList<log_entry> items;
            
            public LogAdapter(Context context, int textViewResourceId, ArrayList<log_entry> items) 
            {
                    super(context, textViewResourceId, items);
                    this.items = items;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                    // Reuses a recycled row when the list offers one, and inflates log_row only
                    // when convertView is null.
                    View v = convertView;
                    if (v == null) 
                    {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.log_row, null);
                   }
                   log_entry le = items.get(position);
                   if (le != null) 
                   {
                	 // Set Title
                	  TextView txtTitle = (TextView) v.findViewById(R.id.Title);
                      if (txtTitle != null)
                    	  txtTitle.setText(le.getLogTitle());
                      
                      // Set Size
                      TextView txtSize = (TextView) v.findViewById(R.id.Size);
                      if (txtSize != null)
                    	  txtSize.setText(le.getLogSize());
                      
                      // Set Date
                      TextView txtDate = (TextView) v.findViewById(R.id.Date);
                      if (txtDate != null)
                    	  txtDate.setText(le.getLogDate());
                      
                      // Set Operation Type Image (Backup or Restore)
            		  ImageView imgOp = (ImageView) v.findViewById(R.id.img_log_row);
            		  TextView txtOperation = (TextView) v.findViewById(R.id.operation);
                      if(imgOp != null)
                      {
                    	  // Type 1 is drawn as a backup with the size visible. Any other value, 2
                    	  // included, is drawn as a restore with the size hidden. Both branches
                    	  // set visibility because a recycled row keeps its previous state.
                    	  if(le.getLogType() == 1)
                    	  {
                    		  // Backup Icon
                    		  imgOp.setImageDrawable(listLogs.this.getResources().getDrawable(R.drawable.list_backup_selected));
                    		  txtOperation.setText(R.string.log_operation_backup);
                    		  txtSize.setVisibility(View.VISIBLE);
                    	  }
                    	  else
                    	  {
                    		  // Restore Icon
                    		  imgOp.setImageDrawable(listLogs.this.getResources().getDrawable(R.drawable.list_restore_selected));
                    		  txtOperation.setText(R.string.log_operation_restore);
                    		  txtSize.setVisibility(View.INVISIBLE);
                    	  }
                      }
                      
                      // Show/Hide Error Image
                      ImageView imgRowError = (ImageView) v.findViewById(R.id.img_log_row_error);
                      // Visibility is set in both directions for the same recycling reason, so a
                      // failed row's error icon does not carry over to a successful one.
                      if(le.getLogSuccess())
                    	  imgRowError.setVisibility(View.INVISIBLE);
                      else
                    	  imgRowError.setVisibility(View.VISIBLE);
                      
                   }
                   return v;
            }
    }    
    
	@Override
	protected void onResume()
	{
		// Super
		super.onResume();
		
		// Set title
		getParent().setTitle(R.string.log_list_title);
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
			// Uses setBasicMenu, unlike the other screens, which use setUpMenu or setUpLogMenu.
			result = myMenu.setBasicMenu(getResources(), menu);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error creating menus", ex);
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
			logger.log(Level.SEVERE, "Error selecting menu item", ex);
			new DisplayUnexpectedError(context);
		}
		
		return result;
	}
    
}
