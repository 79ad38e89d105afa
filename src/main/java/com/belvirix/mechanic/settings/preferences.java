/*
 * Shows the settings screen built from the settings XML resource and reacts to taps on four keyed
 * entries: log level, deleting logs, release notes and the license. Deleting logs goes through a
 * yes/no confirmation dialog before LogHelper removes the files, and a toast reports the outcome.
 * The options menu is filled and handled by a shared menu object. Failures while building the
 * delete dialog, deleting logs or handling the menu are logged at SEVERE and then shown through
 * DisplayUnexpectedError, using the context saved in onCreate.
 */
package com.belvirix.mechanic.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.layout.ReleaseNotes;
import com.belvirix.mechanic.layout.menu;
import com.belvirix.mechanic.logs.LogHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class preferences extends PreferenceActivity {
	private static Logger logger = Logger.getLogger(preferences.class.getName());
	/**
	 * Set to the activity itself in onCreate; the catch blocks pass it to DisplayUnexpectedError.
	 */
	private Context context;
	private menu myMenu = new menu();

	public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        
         this.context = this;
        
         addPreferencesFromResource(R.xml.settings);
         
         logger.info("onCreate called");
    }

	public boolean menuItemSelected(MenuItem selected) {
		return false;
	}
	
	/**
	 * Returns true only for the four keys handled here, so the framework treats those clicks as
	 * consumed; any other key returns false. Each clicked preference needs a key, because getKey()
	 * is compared without a null check.
	 */
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference) {
		boolean return_value = false;
		
		if (preference.getKey().equals("prefLogLevel")) {
			// Logs the stored value of the prefLogLevel entry under the "logging" tag, reading
			// false when nothing has been stored yet.
			Log.d("logging", Boolean.toString(preferenceScreen.getSharedPreferences()
					.getBoolean("prefLogLevel", false)));
			return_value = true;
			
		} else if (preference.getKey().equals("prefDelLogs")) {
			//Delete all log files
			deleteLogs();
			return_value = true;
			
		} else if (preference.getKey().equals("prefReleaseNotes")) {
			//Display the release notes
			new ReleaseNotes(this);
			
			return_value = true;
			
		} else if (preference.getKey().equals("prefLicense")) {
			displayLicense();
			
			return_value = true;
			
		}
		
		return return_value;
	}
	
	/**
	 * The OK button has no listener, so tapping it only dismisses the dialog.
	 */
	private void displayLicense() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eula_title)
			   .setMessage(R.string.eula_body)
			   .setPositiveButton(android.R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void deleteLogs() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) stops the back key from dismissing the question, so the user
			// must answer yes or no; logs are deleted only in the yes handler.
			builder.setMessage(R.string.prefs_delete_logs_question)
				   .setCancelable(false)
				   .setIcon(android.R.drawable.ic_dialog_alert)
				   .setTitle(R.string.prefs_delete_logs_question_title)
				   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
				           // This handler runs later, on a click, outside the outer try block, so
				           // it needs its own catch.
				           try {
				        	   CharSequence text;
							   // deleteAllLogs reports whether deletion succeeded, and that choice
							   // picks the success or failure message for the long toast.
							   if (new LogHelper(getApplicationContext()).deleteAllLogs()) {
								   text = getString(R.string.prefs_delete_logs_success);
				        	   } else {
				        		   text = getString(R.string.prefs_delete_logs_failure);
				        	   }
							   
							   Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
								toast.show();
							   
				           } catch (Exception e) {
							   logger.log(Level.SEVERE, "Error during delete confirmation", e);
							   new DisplayUnexpectedError(context);
				           }
				       }
				   })
				   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
					        dialog.cancel();
				       }
				   });
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error during delete confirmation", e);
			new DisplayUnexpectedError(context);
		}
	
	}
	
	/**
	 * Returns true even when setBasicMenu throws, so the menu is still offered after the error has
	 * been logged and shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		try {
			myMenu.setBasicMenu(getResources(), menu);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error during menu creation", e);
			new DisplayUnexpectedError(context);
		}    
		
		return true;
	}
	
	/**
	 * Returns true for every item, whether myMenu acted on it or threw.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
		
	    try {
	    	myMenu.menuItemSelected(this, item);
	    } catch(Exception e) {
			logger.log(Level.SEVERE, "Error during menu selection", e);
			new DisplayUnexpectedError(context);
		}    
	    
		return true;
	} 
}
