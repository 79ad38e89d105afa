/*
 * Builds the options menus for the app's screens and handles taps on their items. Each setUp
 * method adds a fixed set of items to the caller's Menu using the shared integer ids below. The
 * screen later passes the tapped MenuItem to menuItemSelected, which switches on that id.
 * Depending on the id, it starts the logs, settings or support screen, opens the help page in a
 * browser, or shows the About dialog. Ids with no case there are reported as unhandled, so the
 * calling screen can act on them.
 */
package com.belvirix.mechanic.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvirix.mechanic.R;
import com.belvirix.mechanic.logs.email_support;
import com.belvirix.mechanic.settings.preferences;

public class menu {
	/**
	 * Item ids read back by menuItemSelected through getItemId; they must stay distinct, since two
	 * items sharing one id would run the same case.
	 */
	public static final int VIEW_LOGS = 1;
	public static final int SETTINGS = 2;
	public static final int HELP = 3;
	public static final int ABOUT = 4;
	public static final int SELECT_ALL = 5;
	public static final int SELECT_NONE = 6;
	public static final int EMAIL_SUPPORT = 7;
	public static final int ADD_FOLDER = 8;
	
	/**
	 * Menu for the main screens: view logs, settings, help and about. The Resources argument is unused, and
	 * the method always returns true so the caller shows the menu.
	 */
	public boolean setUpMenu(Resources thisResource, Menu menu) throws Exception{	
		menu.add(Menu.NONE, VIEW_LOGS, Menu.NONE, R.string.menu_view_logs).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(Menu.NONE, SETTINGS, Menu.NONE, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, HELP, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	/**
	 * Help and About only, for screens that have no other actions.
	 */
	public boolean setBasicMenu(Resources thisResource, Menu menu) throws Exception{
		menu.add(Menu.NONE, HELP, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	/**
	 * SELECT_NONE and SELECT_ALL have no case in menuItemSelected, so it returns false for them
	 * and the calling screen must do the selecting itself.
	 */
	public boolean setUpCategoryMenu(Resources thisResource, Menu menu) throws Exception{	
		menu.add(Menu.NONE, SELECT_NONE, Menu.NONE, R.string.menu_deselect_all).setIcon(R.drawable.all_off);
		menu.add(Menu.NONE, SELECT_ALL, Menu.NONE, R.string.menu_select_all).setIcon(R.drawable.all_on);
		menu.add(Menu.NONE, HELP, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	/**
	 * Email support relies on the three-argument menuItemSelected, whose last argument must carry
	 * the Bundle of log details.
	 */
	public boolean setUpLogMenu(Resources thisResource, Menu menu) throws Exception{
		menu.add(Menu.NONE, EMAIL_SUPPORT, Menu.NONE, R.string.menu_email_support).setIcon(android.R.drawable.ic_menu_send);
		menu.add(Menu.NONE, HELP, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	/**
	 * ADD_FOLDER is not handled by menuItemSelected, which returns false for it, so folder
	 * creation is left to the file browser screen.
	 */
	public boolean setFileBrowserMenu(Resources thisResource, Menu menu) throws Exception{
		menu.add(Menu.NONE, ADD_FOLDER, Menu.NONE, R.string.file_browser_menu_new_folder).setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, SETTINGS, Menu.NONE, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, ABOUT, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	public boolean menuItemSelected(Activity rootActivity, MenuItem item) throws Exception{
		// Passes no extra object, so this form suits every item except Email support, which needs
		// the Bundle.
		return this.menuItemSelected(rootActivity, item, null);
	}
	
	/**
	 * Returns true only when one of the cases below handled the item; unknown ids fall to default
	 * and give false, so the caller can try its own handling.
	 */
	public boolean menuItemSelected(Activity rootActivity, MenuItem item, Object myObj) throws Exception{
		boolean ret = false;
		
		 switch (item.getItemId()) {
		 case VIEW_LOGS:
			 rootActivity.startActivity(new Intent(rootActivity.getApplicationContext(), logs.class));
			 ret = true;
			 break;
		 case SETTINGS:
			 rootActivity.startActivity(new Intent(rootActivity.getApplicationContext(), preferences.class));
			 ret = true;
			 break;
		 case HELP:
			 //Open the browser and load help pages
			 rootActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.helpdesk.example/support")));
			 ret = true;
			 break;
		 case ABOUT:
			 //Show about dialog
			 LayoutInflater inflater = rootActivity.getLayoutInflater();
			 View layout = inflater.inflate(R.layout.dialog_about,
			                                (ViewGroup) rootActivity.findViewById(R.id.dialog_about_root));
			 TextView appVersion = (TextView)layout.findViewById(R.id.about_app_version_number);
			 PackageManager packageManager = rootActivity.getPackageManager();
			 try{
				 // The version name is looked up by the fixed package name; if no package of that
				 // name is installed, the dialog shows Not Found instead of failing.
				 PackageInfo pI = packageManager.getPackageInfo("com.belvirix.mechanic", 0);
				 appVersion.setText("Version: " + pI.versionName);
			 }catch (PackageManager.NameNotFoundException e){
				 appVersion.setText("Version: " + "Not Found");
			 }

			 AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
			 builder.setView(layout);
			 builder.setTitle("About");
			 // With a null listener, OK simply dismisses the dialog.
			 builder.setPositiveButton(android.R.string.ok, null);
			 AlertDialog alertDialog = builder.create();
			 alertDialog.show();
			 ret = true;
			 break;
		 case EMAIL_SUPPORT:
			 // myObj is cast to Bundle, so any other type throws ClassCastException; its keys
			 // (version, Type, Title, Size, Date, Details) are the ones email_support reads into
			 // the message.
			 rootActivity.startActivity(new Intent(rootActivity.getApplicationContext(), email_support.class).putExtras((Bundle) myObj));
			 ret = true;
			 break;
		 default:
			 break;	
		 }
		 
		 return ret;
	}
}
