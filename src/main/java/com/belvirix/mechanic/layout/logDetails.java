/*
 * Shows one log entry from the extras it is launched with ("Success", "Type", "Title", "Size",
 * "Date" and "operation_id"). It sets the error icon, the backup or restore icon and title, and
 * the detail text fetched from LogHelper by operation id. The received bundle is kept, the app
 * version and details text are added to it, and it is handed to the menu handler when an item is
 * selected. A progress dialog covers the setup and is dismissed on both the success and failure
 * paths.
 */
package com.belvirix.mechanic.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.logs.LogHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class logDetails extends Activity 
{
	private Context context;
	private ProgressDialog diaIndex;
	/**
	 * The bundle received at launch. onCreate adds "version" and "Details" to it, and
	 * onOptionsItemSelected passes it to menuItemSelected.
	 */
	private Bundle myBundle;
	private menu myMenu = new menu();
	/**
	 * Set by every buildLogDetail call. onDestroy closes the one assigned most recently.
	 */
	private LogHelper logHelper = null;	
	private static Logger logger = Logger.getLogger(logDetails.class.getName());

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);        
        
        try
        {
	        setContentView(R.layout.log_details);
	        
	        context = this;
	        
	        // Setup progress dialog
	        diaIndex = ProgressDialog.show(context, "",  getResources().getString(R.string.log_retrieving), true);
	        
	        Bundle extras = getIntent().getExtras(); 
	        myBundle = extras;
	        
	        ImageView imgType = (ImageView)findViewById(R.id.img_log_details_image);
	        TextView txtOperation = (TextView)findViewById(R.id.txt_log_details_operation);
	        TextView txtSize = (TextView)findViewById(R.id.txt_log_details_size);
	        
	        ImageView imgError = (ImageView)findViewById(R.id.img_log_details_error);
	        
	        if(extras.getBoolean("Success"))
	        	imgError.setVisibility(View.INVISIBLE);
	        else
	        	imgError.setVisibility(View.VISIBLE);
	        
	        // Type 1 is shown as a backup. Any other value is shown as a restore, with the size
	        // field hidden.
	        if(extras.getInt("Type") == 1)
	        {
	            imgType.setImageDrawable(getResources().getDrawable(R.drawable.list_backup_selected));
	        	txtOperation.setText(R.string.log_operation_backup);
	        	setTitle(R.string.log_backup_title);
	        }
	        else
	        {
	        	imgType.setImageDrawable(getResources().getDrawable(R.drawable.list_restore_selected));
	        	txtOperation.setText(R.string.log_operation_restore);
	        	setTitle(R.string.log_restore_title);
	        	txtSize.setVisibility(View.INVISIBLE);
	        }

	        // Set Title
	        TextView txtTitle = (TextView) findViewById(R.id.txt_log_details_title);
	        txtTitle.setText(extras.getString("Title"));
	        
	        // Set Size
	        txtSize.setText(extras.getString("Size"));
	        
	        // Set Date
	        TextView txtDate = (TextView) findViewById(R.id.txt_log_details_date);
	        txtDate.setText(extras.getString("Date"));	        
	        
	        // Set Details
	        TextView txtDetails = (TextView) findViewById(R.id.txt_log_details_details);
	        // First of two buildLogDetail calls. Each opens and closes its own LogHelper.
	        txtDetails.setText(this.buildLogDetail(extras.getInt("operation_id")));
	        
	        // Add Logs to device stats bundle
	        
	        // Get application version
	        PackageManager packageManager = this.getPackageManager();
			// This text stays when the package lookup fails, because the empty catch below
			// swallows NameNotFoundException.
			String version = "Not Found";
			
			try 
			{
				PackageInfo packageInfo = packageManager.getPackageInfo("com.belvirix.mechanic", 0);
				version = packageInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e) 
			{
			}
			
			// myBundle refers to extras, so these keys are added to the same bundle that was read
			// above.
			myBundle.putString("version", version);
	        // Queries the database a second time, instead of reusing the text already set on
	        // txtDetails.
	        myBundle.putString("Details", this.buildLogDetail(extras.getInt("operation_id")));
	        
	        diaIndex.dismiss();
	        
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE, "Error during screen generation", ex);
        	
        	diaIndex.dismiss();
        	
        	new DisplayUnexpectedError(context);
        }
        
    }
    
    /**
     * Opens a LogHelper, reads the details for operationId and closes it again. Exceptions
     * propagate to onCreate's catch, which dismisses the dialog.
     */
    private String buildLogDetail(int operationId) throws Exception
    {
    	String operationDetails;
    	
    	logHelper = new LogHelper(this);
    	operationDetails = logHelper.getOperationDetails(operationId);
    	logHelper.close();
    	
    	return operationDetails;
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
			result = myMenu.setUpLogMenu(getResources(), menu);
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
			// The three-argument form gives the menu handler the bundle with the version and
			// details added.
			result = myMenu.menuItemSelected(this, item, myBundle);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Error selecting menu", ex);
			new DisplayUnexpectedError(context);
		}
		
		return result;
	}   
}
