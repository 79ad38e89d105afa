/*
 * Hosts the process killer as a tab screen with a single tab whose content is the ProcessList
 * activity, and routes the options menu to the shared menu helper. Failures while creating or
 * selecting from the menu are logged and shown through DisplayUnexpectedError instead of escaping
 * the callback.
 */
package com.belvirix.mechanic.processkiller;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.appbackup.AppBackup;
import com.belvirix.mechanic.layout.menu;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessKiller extends TabActivity {
	private static Logger logger = Logger.getLogger(AppBackup.class.getName());
	final String PROCESS_KILLER = "process_killer";
	menu myMenu = new menu();
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the menu error handlers can pass this activity to DisplayUnexpectedError.
		context = this;
		TabHost tabs = getTabHost();
		
		
		TabHost.TabSpec killerSpec = tabs.newTabSpec(PROCESS_KILLER);
		killerSpec.setContent(new Intent(this, ProcessList.class));
		killerSpec.setIndicator(getResources().getString(R.string.process_killer_tab_name),
						        getResources().getDrawable(R.drawable.killer_tab));
		
		tabs.addTab(killerSpec);
		tabs.setCurrentTab(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		super.onCreateOptionsMenu(optionsMenu);
		try {
			myMenu.setUpMenu(getResources(), optionsMenu);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error during menu creation", e);
			new DisplayUnexpectedError(context);
		}
		// Returns true even after a failure, so the menu is still shown.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		try {
			myMenu.menuItemSelected(this, item);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error during menu selection", e);
			new DisplayUnexpectedError(context);
		}
		// Reports every item as handled, whether or not the helper ran without error.
		return true;
	}
}
