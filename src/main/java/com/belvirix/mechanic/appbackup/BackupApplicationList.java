package com.belvirix.mechanic.appbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.layout.menu;
import com.belvirix.reporting.Analytics;
import com.belvirix.reporting.FlurryAnalytics;
import com.belvirix.reporting.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Activity that shows the list of apps on the phone that can be backed up
 */
public class BackupApplicationList extends Activity implements Runnable, AdapterView.OnItemClickListener {

	/**
	 * Logger for this class
	 */
	private static Logger logger = Logger.getLogger(BackupApplicationList.class.getName());

	private ListView installedList;
	private AppAdapter adapter;
	private menu myMenu = new menu();
	private ArrayList<AppDetails> selectedApps = new ArrayList<AppDetails>();
	private ProgressDialog dialog;
	private ArrayList<AppDetails> appList = new ArrayList<AppDetails>();
	private PackageManager pkgManager;
	private Context context;
	private Analytics flurryAnalytics;
	private Analytics googleAnalytics;
	
	/**
	 * Any loading operation
	 */
	private final int LOADER = 100;
	
	/**
	 * The loading operation was successful 
	 */
	private final int LOADER_SUCCESS = 1;

	/**
	 * The loading operation failed
	 */
	private final int LOADER_FAIL = 0;

	/**
	 * The handler that receives events, dismisses the loading dialog and
	 * populates the app list
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only a successful load replaces the adapter; on failure the previous adapter, or
			// null on the first load, is set on the list below.
			if (msg.arg1 == LOADER_SUCCESS) {
				appList = (ArrayList<AppDetails>) msg.obj;
				adapter = new AppAdapter(context, R.layout.app_list_row, appList); // populate list
			}

			installedList.setAdapter(adapter);
			// Runs after the adapter is set so every loaded app starts checked and selectedApps
			// matches the list each time the screen resumes.
			selectAll();
			// The dialog was opened in setupListView before the loader thread started, so this is
			// where it always gets closed.
			dialog.dismiss();
			if (msg.arg1 == LOADER_FAIL) {
				logger.log(Level.SEVERE, "Error loading saved apps");
				new DisplayUnexpectedError(context);
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_app_list);
		
		// Assumes this activity is hosted inside a parent activity; getParent() is used for the
		// shared title bar.
		getParent().setTitle(getResources().getText(R.string.app_name) + " - " +
			    getResources().getText(R.string.backup_subtitle));
		
		context = this;
		
		
		flurryAnalytics = new FlurryAnalytics(this);
		googleAnalytics = new GoogleAnalytics(this);
		
		pkgManager = getPackageManager();
		
		installedList = (ListView) findViewById(R.id.lstApps);
		installedList.setOnItemClickListener(this);
		
		Button backup = (Button) findViewById(R.id.btnStart);
		backup.setText(R.string.backup_start);
		backup.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				backup();
			}});

	}
	
	/**
	 * Opens a loading dialog and starts a thread to populate the list
	 * of applications.
	 */
	private void setupListView()
	{
		// Avoids stacking a second progress dialog when onResume runs while a load is still
		// showing one.
		if (dialog == null || !dialog.isShowing())
		{
			dialog = ProgressDialog.show(this, "", 
					getResources().getString(R.string.backup_loading), true);
		}

		// Loading happens off the UI thread in run(); results come back to the UI thread through
		// handler.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Populate an ArrayList with AppDetails data that is
	 * made up of the non-system apps among the given sources.
	 * 
	 * Each AppDetails object also has the correct references
	 * to the apk as well as an icon.
	 * 
	 * @param srcs ApplicationInfo objects or apk files
	 * @return the apps sorted by name
	 */
	private ArrayList<AppDetails> setupAdapter(Object[] srcs) {
		ArrayList<AppDetails> apps = new ArrayList<AppDetails>();

		for (int i = 0; i < srcs.length; i++) {

			ApplicationInfo appInfo = null;

			Object obj = srcs[i];

			if (obj instanceof ApplicationInfo) {
				appInfo = (ApplicationInfo) obj;
			}

			if (obj instanceof File) {
				PackageInfo pInfo = pkgManager.getPackageArchiveInfo(
						((File) obj).getAbsolutePath(), 0);
				
				
				if(pInfo==null){
					continue;
				}
				
				appInfo = pInfo.applicationInfo;
			}

			if (appInfo != null) {
				// Only apps without FLAG_SYSTEM are listed, so preinstalled system apps are never
				// offered for backup.
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { // should ignore all system apps
					
								
						// sourceDir is the apk path that Progress later copies from, or hands to
						// the installer on restore.
						String name = pkgManager.getApplicationLabel(appInfo).toString(); 
						AppDetails appDetails = new AppDetails(appInfo.sourceDir, appInfo.packageName, name, 0);
						appDetails.setIcon(pkgManager.getApplicationIcon(appInfo));
						apps.add(appDetails);
						// Sorting inside the loop re-sorts after every add; the returned list ends
						// up ordered by AppNameCompare either way.
						Collections.sort(apps, new AppNameCompare());
						
					
				}
			}
		}

		return apps;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		
		CheckedTextView appName = (CheckedTextView) view.findViewById(R.id.app_name);
		
		
		// The row's check mark is toggled here directly; the app's selected flag follows it, so a
		// redrawn row keeps it, and the list of selected apps is kept in step with it below.
		appName.setChecked(!appName.isChecked());
		((AppDetails) parent.getAdapter().getItem(position)).setSelected(appName.isChecked());
		
		
		if(appName.isChecked()){
			
			selectedApps.add((AppDetails)parent.getAdapter().getItem(position));
			
		}
		else{
			// Removal depends on AppDetails equality; an item not in the list leaves selectedApps
			// unchanged.
			selectedApps.remove(parent.getAdapter().getItem(position));
		} 

	}
	
	
	/**
	 * Starts the backup of the selected apps in a new activity that
	 * reports on the progress.
	 */
	public void backup(){
		
		// Both checks are made before starting Progress, which expects a non-empty list and a
		// mounted card.
		if(!selectedApps.isEmpty()){ //user has made a selection
			
			if(FileUtils.isStorageCardAvailable()) {
				Intent intent = new Intent();
				intent.setClass(BackupApplicationList.this, Progress.class);
	
				intent.putParcelableArrayListExtra("com.belvirix.mechanic.apks",selectedApps);
				// Progress reads "operation" and treats 1 as backup and 2 as restore.
				intent.putExtra("operation", 1); // app backup
					
				startActivity(intent);
			}
			else{
				Toast.makeText(this, getText(R.string.backup_error_no_storage_card), Toast.LENGTH_SHORT).show();
			}
				
		}
		else{
			Toast.makeText(this, getText(R.string.backup_error_no_apps_selected), Toast.LENGTH_SHORT).show();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu optionsMenu){
		
		// Defaults to showing the menu when setup throws, after the error has been reported.
		boolean showMenu = true;
		try{
			showMenu = myMenu.setUpCategoryMenu(getResources(), optionsMenu);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error during menu creation", e);
			new DisplayUnexpectedError(this);
		}
		return showMenu;
	}
	
	/**
	 * Select all apps
	 */
	private void selectAll() {
		selectedApps.clear();
		
		// Bounded by the list view's count but indexes appList, so both must hold the same number
		// of items.
		for (int indx = 0; indx < installedList.getCount(); indx++) {
			AppDetails appInfo;
			try {
				appInfo = appList.get(indx);
				appInfo.setSelected(true);
				selectedApps.add(appInfo);
			} catch (NullPointerException ne) {
				// Logs and carries on so one bad entry does not stop the rest from being selected.
				logger.warning("Could not check app " + indx + ": " + ne);
			}
		}
		
		if (appList.size() > 0) {
			// Rebuilding the adapter data makes the rows redraw with the new selected flags.
			adapter.updateData(appList); // repopulate..
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		try{
			switch (item.getItemId()){				
				// Select all and select none are handled here; every other id goes to the shared
				// category menu with the current selection.
				case menu.SELECT_ALL:
					selectAll();
				break;
				
				case menu.SELECT_NONE: //do the reverse of selectAll
					selectedApps.clear();
					for (int indx = 0; indx < installedList.getCount(); indx++){
						AppDetails appInfo;
						
						try{
							appInfo = appList.get(indx);
							appInfo.setSelected(false);
							
						}
						catch(NullPointerException ne){
							logger.warning("Could not check app " + indx + ": " + ne);
						}
					}
					
					if(appList.size() > 0){
						// repopulate..
						adapter.updateData(appList); 
					}
				break;
	
				default:
					myMenu.menuItemSelected(this, item, selectedApps);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error during menu selection", e);
			new DisplayUnexpectedError(this);
		}
		return true;
	}
	
	public void run(){
		Message msg = new Message();
		msg.what = LOADER;
		
		// The array is built from the list the package manager returns, so the null branch is
		// reached only if that list is null.
		ApplicationInfo[] appInfo =  pkgManager.getInstalledApplications(0).toArray(new ApplicationInfo[0]);
		
		if (appInfo != null) {
			// The new list travels in the message; the handler replaces appList on the UI thread,
			// so the list and the screen change together.
			msg.obj = setupAdapter(appInfo);
			msg.arg1 = LOADER_SUCCESS;
		} 
		else{
			msg.arg1 = LOADER_FAIL;
		}
		handler.sendMessage(msg);
	}
	
	/**
	 * Adapter to show/hide an appInfo object
	 */
	private class AppAdapter extends ArrayAdapter<AppDetails> {

		public AppAdapter(Context c, int textViewResourceId,
				ArrayList<AppDetails> items) {
			super(c, textViewResourceId, items);
		}

		public void updateData(ArrayList<AppDetails> newData) {
			// Works on a copy because newData may be the same list this adapter is backed by,
			// which clear() would empty.
			ArrayList<AppDetails> dataCopy = (ArrayList<AppDetails>) newData
					.clone();
			clear();
			
			for (AppDetails thisApp : dataCopy) {
				add(thisApp);
			}
			
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Reuses the recycled row view when the list supplies one and inflates a new row only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_list_row, null);
			}
			AppDetails app = getItem(position);

			if (app != null) {
				CheckedTextView appName = (CheckedTextView) v
						.findViewById(R.id.app_name);
				
				if (appName != null) {
					appName.setText(app.getAppName());
					// The check mark is drawn from the item's selected flag, so selection changes
					// show up after updateData.
					appName.setChecked(app.isSelected());
					

				}

				ImageView appIcon = (ImageView) v.findViewById(R.id.app_icon);
				
				if(appIcon != null){
					appIcon.setImageDrawable((Drawable)app.getIcon());
				}
			}
			return v;
		}

	}
	
	protected void onResume(){
		super.onResume();
		setupListView(); // reload the installed apps
	}
	
	protected void onDestroy(){
		super.onDestroy();
		// A load still running when the screen goes must not leave its dialog behind.
		if (dialog != null) dialog.dismiss();
	}
	
	public void onStart(){
		super.onStart();
		flurryAnalytics.onStart();
		googleAnalytics.onStart("Application Backup");
	}
	
	public void onStop() {
		super.onStop(); 
		
		try
		{
			flurryAnalytics.onStop();
			googleAnalytics.onStop();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error during analytic stop", e);
			new DisplayUnexpectedError(context);
		}
	}
}
