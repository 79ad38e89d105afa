package com.belvirix.mechanic.appbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
 * lists the saved application packages and lets the user
 * restore (install) or delete them
 * 
 */
public class RestoreApplicationList extends Activity implements Runnable,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static Logger logger = Logger.getLogger(BackupApplicationList.class.getName());

	// our custom array adapter
	private AppAdapter adapter;

	// the listview showing the saved apps
	private ListView installedList;

	// an object we use to get our app details
	private PackageManager pkgManager;

	// the context
	private Context context;

	// the app menu
	private menu myMenu = new menu();

	// list of checked apps
	private ArrayList<AppDetails> selectedApps = new ArrayList<AppDetails>();

	// list of apps in the listview
	private ArrayList<AppDetails> appList = new ArrayList<AppDetails>();

	// the 'loading...' dialog
	private ProgressDialog dialog;

	// loader message code (also used as the install request code)
	// and the loader result values
	private final int LOADER = 100;
	private final int LOADER_SUCCESS = 1;
	private final int LOADER_FAIL = 0;

	private Analytics flurryAnalytics;
	private Analytics googleAnalytics;

	// called when the activity is first created.  initializes our
	// variables and starts loading the list
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_app_list);

		context = this;
		flurryAnalytics = new FlurryAnalytics(this);
		googleAnalytics = new GoogleAnalytics(this);

		pkgManager = getPackageManager();
		installedList = (ListView) this.findViewById(R.id.lstApps);
		installedList.setOnItemClickListener(this);
		installedList.setOnItemLongClickListener(this);

		setupListView();

		Button restore = (Button) this.findViewById(R.id.btnStart);
		restore.setText(R.string.restore_start);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restore();
			}
		});

	}

	@Override
	protected void onPause() {
		String tag = "RestoreApplicationList";
		Log.d(tag, "onPause() entered");
		super.onPause();
	}

	/**
	 * fills in the listview with the apps folder
	 */
	private void setupListView() {
		// onResume and the delete handler both call this, so only open a new loading dialog when
		// none is showing, or dialogs would pile up
		if (dialog == null || !dialog.isShowing()) {
			dialog = ProgressDialog.show(RestoreApplicationList.this, "", getResources().getString(R.string.restore_loading), true);
		}

		// loading runs on a worker thread; it builds the list there and hands it back through
		// the handler, which sets appList and touches the views on the UI thread
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * builds the sorted list of non-system app details
	 * @param sources ApplicationInfo objects or package files
	 * 
	 */
	private ArrayList<AppDetails> setupAdapter(Object[] sources) {

		ArrayList<AppDetails> apps = new ArrayList<AppDetails>();

		for (int i = 0; i < sources.length; i++) {
			ApplicationInfo appInfo = null;
			Object obj = sources[i];

			//Accepts both ApplicationInfo objects and package files
			//so the same method can process either.
			if (obj instanceof ApplicationInfo) {
				appInfo = (ApplicationInfo) obj;
			}

			if (obj instanceof File) {
				// a file the package manager can't parse as an archive gives null and is skipped
				PackageInfo pInfo = pkgManager.getPackageArchiveInfo(((File) obj).getAbsolutePath(), 0);
				if (null != pInfo) {
					appInfo = pInfo.applicationInfo;
					// the archive's info may leave the paths empty; label, icon and restore read them
					appInfo.sourceDir = appInfo.publicSourceDir = ((File) obj).getAbsolutePath();
				} else {
					continue;
				}
			}

			// entries that are neither ApplicationInfo nor File leave appInfo null and are dropped
			if (appInfo != null) {

				// if this is a system app, skip it
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

					// get the app's name
					String name = pkgManager.getApplicationLabel(appInfo).toString();

					// create an AppDetails class to handle it
					AppDetails appDetails = new AppDetails(appInfo.sourceDir, appInfo.packageName, name, 0L);
					// the package path is sourceDir, the saved file for an archive; restore()
					// and delete both rely on getPkgPath()
					appDetails.setIcon(pkgManager.getApplicationIcon(appInfo));

					// put it in the list
					apps.add(appDetails);
					// sorting after each add keeps the list ordered by name at every step; the
					// result is the same as sorting once after the loop
					Collections.sort(apps,new AppNameCompare());
				}
			}
		}
		return apps;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> av, View v,
			int pos, long id) {

		// show our checkbox as checked / unchecked
		CheckedTextView app = (CheckedTextView) v.findViewById(R.id.app_name);
		// the row's check state is flipped first and then read back, so the app's selected flag,
		// which a redrawn row shows, and the branch below follow the new state
		app.setChecked(! app.isChecked());
		((AppDetails) av.getAdapter().getItem(pos)).setSelected(app.isChecked());

		// get the clicked app
		if (app.isChecked()) {

			// get the app info from the list
			AppDetails thisApp = (AppDetails) av.getAdapter().getItem(pos);
			// a row checked twice without unchecking would add the same app twice, since
			// selectedApps is a list
			selectedApps.add(thisApp);
		}
		else
		{
			// get the app info from the list
			AppDetails appToRemove = (AppDetails) av.getAdapter().getItem(pos);

			// since the app was unchecked, remove it from our list
			selectedApps.remove(appToRemove);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(final AdapterView<?> av, View v, final int pos,
			long id) {

		// get the app info from the list
		AppDetails app = appList.get(pos);

		// show the confirmation
		new AlertDialog.Builder(this)
		.setMessage(
				getText(R.string.delete_apk_message1) +
				app.getAppName() +
				getText(R.string.delete_apk_message2)
		)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog, int which) {
				// pos is captured when the dialog opens; the list is reloaded only after the
				// delete
				AppDetails thisApp =
					(AppDetails) av.getAdapter().getItem(pos);						
				String sdir = thisApp.getPkgPath();
				try {
					// remove the file
					FileUtils.deleteFile(
							sdir
					);

					// update the listview
					setupListView();
				} catch (SecurityException ex) {
					logger.log(Level.SEVERE, "Error deleting app", ex);
					new DisplayUnexpectedError(context);
				}
			}
		}
		)
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog, int which) {						
				// do nothing
			}
		}
		)
		.setTitle(
				getText(R.string.delete_apk_title)
		)
		.create()
		.show();
		// returning true consumes the long press, so the normal click does not also toggle the
		// row's check
		return true;
	}


	/**
	 * takes the list of selected apps and restores them
	 */
	public void restore() {
		
		if (selectedApps.isEmpty()) {
			Toast.makeText(
					this,
					getText(R.string.restore_error_no_apps_selected),
					Toast.LENGTH_SHORT
			).show();
		}
		else {
			// each selected app starts its own installer activity; all of them share the LOADER
			// request code, so results can't be told apart
			for (int i = 0; i < selectedApps.size(); ++i) {            	
				// go through the list of selected apps and load them
				AppDetails appInfo = selectedApps.get(i);

				// create a uri for the app
				Uri packageURI = Uri.fromFile(new File(appInfo.getPkgPath()));

				// log it
				String tag = "RestoreApplicationList";
				String logString = "Restoring app " + packageURI;
				Log.d(tag, logString);

				// launch the package installer for the app
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// this MIME type makes the system package installer handle the file
				intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
				startActivityForResult(intent, LOADER);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a load still running when the screen goes must not leave its dialog behind
		if (dialog != null) dialog.dismiss();
	}

	@Override
	protected void onRestart() {
		String tag = "RestoreApplicationList";
		Log.d(tag, "onRestart() entered");
		super.onRestart();
	}	
	/**
	 * creates the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		boolean retVal = true;
		try {
			retVal = myMenu.setUpCategoryMenu(getResources(), optionsMenu);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error during menu creation", ex);
			new DisplayUnexpectedError(this);
			// just in case.
			retVal = true;
		}
		return retVal;
	}

	/**
	 * checks every app in the list
	 */
	private void selectAll() {

		// clear our list of checked apps
		selectedApps.clear();

		// check every item in the listview.  we have
		// to do this individually to update the 'checked'
		// status of the rows as we move through the list
		for (int i = 0; i < installedList.getCount(); ++i) {
			try 
			{
				// selectedApps is rebuilt from appList by index, so it assumes the listview count
				// equals appList's size
				AppDetails appInfo = appList.get(i);
				appInfo.setSelected(true);
				selectedApps.add(appInfo);
			}
			catch (NullPointerException e)
			{
				logger.warning("Could not check app " + String.valueOf(i) + ": " + e);
			}

		}

		// on an empty list the adapter may not exist yet, so it is only updated when there is data
		if (appList.size()>0)
		{
			// inform our adapter of the changed dataset
			adapter.updateData(appList);
		}
	}

	@Override
	protected void onResume() {
		String tag = "RestoreApplicationList";
		Log.d(tag, "onResume() entered");
		super.onResume();
		// reloading here means the list is built again on every resume, including after returning
		// from the installer, and every app is selected again
		setupListView();
	}

	/**
	 * the menu has been selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			switch (item.getItemId()) {

			// check all apps
			case menu.SELECT_ALL:
				selectAll();
				break;

				// clear all checks
			case menu.SELECT_NONE:
				// clear our list of checked apps
				selectedApps.clear();

				// uncheck every item in the listview.  we have
				// to do this individually to update the 'checked'
				// status of the rows as we move through the list
				for (int i = 0; i < installedList.getCount(); ++i) {
					try 
					{
						AppDetails appInfo = appList.get(i);
						appInfo.setSelected(false);
					}
					catch (NullPointerException e)
					{
						logger.warning("Could not check app " + String.valueOf(i) + ": " + e);
					}

				}

				if (appList.size()>0)
				{
					// inform our adapter of the changed dataset
					adapter.updateData(appList);
				}
				break;

			default:
				// any other item goes to the shared menu along with the current selection
				myMenu.menuItemSelected(this, item, selectedApps);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error during menu selection", ex);
			new DisplayUnexpectedError(this);			
		}
		return true;
	}

	public void run() {

		// declare our message to return to the handler
		Message msg = new Message();

		// get the requested list of apps
		File[] files = FileUtils.fileList();

		// a null file list is taken as no reachable storage and reported as a failure
		if (files!=null)
		{
			// do the work of packing the listview; the handler takes the list from the message
			msg.obj = setupAdapter(files);
			msg.arg1 = LOADER_SUCCESS;
		}
		else
		{
			msg.arg1 = LOADER_FAIL;
		}

		msg.what = LOADER;
		// msg.what is always LOADER; the handler looks only at arg1
		handler.sendMessage(msg);
	}

	// handles messages from the thread that fills out the listview
	private Handler handler = new Handler() {

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {

			// success builds a fresh adapter on the new list and checks every app by default
			if (msg.arg1==LOADER_SUCCESS)
			{
				appList = (ArrayList<AppDetails>) msg.obj;

				// create a new adapter
				adapter = new AppAdapter(
						context,
						R.layout.app_list_row,
						appList
				);

				// set our list to use the custom adapter
				installedList.setAdapter(adapter);

				//Select all items in the list
				selectAll();
			}
			else if(msg.arg1==LOADER_FAIL) {
				logger.log(Level.SEVERE, "Error loading saved apps");
				// on failure the old adapter, possibly null, is kept on the list
				installedList.setAdapter(adapter);
				Toast.makeText(
						context, 
						getText(R.string.restore_error_no_storage_card), 
						Toast.LENGTH_SHORT
				).show();
			}
			// the loading dialog is closed on both outcomes
			dialog.dismiss();
		}
	};



	private class AppAdapter extends ArrayAdapter<AppDetails> {

		public AppAdapter(Context context, int textViewResourceId, ArrayList<AppDetails> items) {
			super(context, textViewResourceId, items);
		}

		public void updateData(ArrayList<AppDetails> newData) {

			// copy the data first, since it may be the
			// adapter's own backing list
			@SuppressWarnings("unchecked")
			ArrayList<AppDetails> dataCopy = (ArrayList<AppDetails>) newData.clone();

			// clear the adapter
			this.clear();

			// add all our elements back
			for (AppDetails thisApp : dataCopy) {
				this.add(thisApp);
			}

			// do the update
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// rows are reused, so the checked state and icon must be set every time from the item,
			// not kept from the old row
			View v = convertView;
			if (v == null) {
				LayoutInflater vi =
					(LayoutInflater) 
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_list_row, null);
			}

			AppDetails le = getItem(position);
			if (le != null) {

				CheckedTextView appName =
					(CheckedTextView) v.findViewById(R.id.app_name);

				if (appName != null) {
					appName.setText(le.getAppName());
					appName.setChecked(le.isSelected());
				}

				ImageView appIcon =
					(ImageView) v.findViewById(R.id.app_icon);

				if (appIcon != null) {
					appIcon.setImageDrawable(
							(Drawable) le.getIcon());
				}
			}
			return v;
		}


	}

	@Override
	public void onStart()
	{
		String tag = "RestoreApplicationList";
		Log.d(tag, "onStart() entered");
		super.onStart();
		flurryAnalytics.onStart();
		googleAnalytics.onStart("Application Restore");
	}

	@Override
	public void onStop()
	{
		String tag = "RestoreApplicationList";
		Log.d(tag, "onStop() entered");
		// an analytics failure on stop is logged and shown but doesn't stop the activity from
		// stopping
		super.onStop();
		try {
			flurryAnalytics.onStop();
			googleAnalytics.onStop();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error during analytic stop", ex);
			new DisplayUnexpectedError(context);
		}
	}

}
