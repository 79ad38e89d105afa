/*
 * Tabbed container for the backup feature: it hosts BackupApplicationList and
 * RestoreApplicationList as two tabs, each running its activity from an intent, and it opens on
 * the backup tab. The options menu is handed to the shared menu helper, and any failure there is
 * logged and reported to the user instead of propagating.
 */
package com.belvirix.mechanic.appbackup;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.layout.menu;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppBackup extends TabActivity {
	
	private static Logger logger = Logger.getLogger(AppBackup.class.getName());  
	
	/**
	 * Set to this activity in onCreate and used as the owner of the error displays in the menu
	 * handlers.
	 */
	private Context context;
    /**
     * Tab tags; each must be unique within the TabHost.
     */
    final String BACKUP = "backup";
    final String RESTORE = "restore";
    menu myMenu = new menu();
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        TabHost          tabs;
        TabHost.TabSpec  spec;
        
        //Save the current context
        context = this;
        
        //Setup the Tabs
        tabs = getTabHost();
        
        //Initialise the Backup tab
        spec = tabs.newTabSpec(BACKUP);
        // The tab's content is a whole embedded activity started from this intent, so each list
        // keeps its own lifecycle.
        spec.setContent(new Intent(this,BackupApplicationList.class));
        spec.setIndicator(this.getResources().getString(R.string.backup_start_tab), getResources().getDrawable(R.drawable.backup_tab));
        tabs.addTab(spec);
        
        //Initialise the Restore tab
        spec = tabs.newTabSpec(RESTORE);
        spec.setContent(new Intent(this,RestoreApplicationList.class));
        spec.setIndicator(this.getResources().getString(R.string.restore_start_tab), getResources().getDrawable(R.drawable.restore_tab));
        tabs.addTab(spec);
        
        // Index 0 is the backup tab because it was added first.
        tabs.setCurrentTab(0);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        try
	    {
        	myMenu.setUpMenu(this.getResources(), menu);
	    }
	    catch (Exception e)
	    {  
	    	logger.log(Level.SEVERE,"Error during menu creation", e);
	    	new DisplayUnexpectedError(context);
	    }
        
        // True is returned even after a failure, so the menu is still shown.
        return true;
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        super.onOptionsItemSelected(item);
        
        try
	    {
        	myMenu.menuItemSelected(this, item);
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error during menu selection", e);
	    	new DisplayUnexpectedError(context);
	    }

        return true;
    }
}
