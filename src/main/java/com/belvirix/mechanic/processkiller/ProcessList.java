/*
 * Lists running apps that match an installed package, lets the user tick rows, and asks the
 * ActivityManager to restart the ticked packages. Each onResume, and each kill, calls
 * setupListView, which shows a progress dialog and starts a background thread running run(). run()
 * builds a sorted list and posts it to handler, which on the UI thread installs it in procList and
 * a new AppAdapter, clears the selection and dismisses the dialog. selectedApps and each item's
 * selected flag together hold the selection, and onItemClick, selectAll and selectNone keep them
 * in step. Other menu choices go to the shared menu helper together with the selected items.
 */
package com.belvirix.mechanic.processkiller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessList extends Activity implements Runnable,AdapterView.OnItemClickListener {
	private PackageManager pkgManager;
	private ArrayList<ProcessDetails> procList;
	private ListView processList;
	private static Logger logger = Logger.getLogger(ProcessList.class.getName());
	private AppAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Items currently ticked; kill() and the shared menu act on this list.
	 */
	private ArrayList<ProcessDetails> selectedApps;
	private Context context;
	private menu myMenu;
	private Analytics flurryAnalytics;
	private Analytics googleAnalytics;
	private final int LOADER = 100;
	private final int LOADER_SUCCESS = 1;
	private final int LOADER_FAIL = 0;
	
	/**
	 * Runs on the UI thread. Unless arg1 is LOADER_SUCCESS, the adapter is not rebuilt, so the
	 * previous adapter (or null on the first load) is attached. Any earlier selection is cleared
	 * after each load.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == LOADER_SUCCESS){
				procList = (ArrayList<ProcessDetails>) msg.obj;
				adapter = new AppAdapter(context, R.layout.process_list_row, procList);
            }
            processList.setAdapter(adapter);
    		selectNone();
    		dialog.dismiss();
    		if (msg.arg1 == LOADER_FAIL)
    		{
    			logger.log(Level.SEVERE,"Error loading saved apps");
    			new DisplayUnexpectedError(context);
    		}
        }
    };
    
    /**
     * Both lists start empty, so selectAll, selectNone and kill have a list to work on before the
     * first load finishes.
     */
    public ProcessList()
    {	
    	myMenu = new menu();
    	selectedApps = new ArrayList<ProcessDetails>();
		procList = new ArrayList<ProcessDetails>();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.process_list);
    	
    	setTitle(getResources().getText(R.string.app_name) + " - " +
    			getResources().getText(R.string.process_killer_subtitle));
    	
    	context = this;
    	
    	flurryAnalytics = new FlurryAnalytics(this);
    	googleAnalytics = new GoogleAnalytics(this);
    	
    	pkgManager = getPackageManager();
    	
		processList = (ListView) findViewById(R.id.lstApps);
		processList.setOnItemClickListener(this);
		// The button with id btnStart runs kill() on the selected items.
		Button abort = (Button) findViewById(R.id.btnStart);
		abort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				kill();
			}
		});
    }
    
    private void setupListView()
    {
		// A dialog already on screen is reused, so a kill during a running load does not stack a
		// second dialog.
		if(dialog == null || ! dialog.isShowing())
		{
			dialog = ProgressDialog.show(this, "", 
					getResources().getString(R.string.process_killer_loading), true);
		}
	
		// Each call starts a new thread that builds a new list from scratch; the handler puts it in
		// procList and the adapter on the UI thread, so overlapping loads don't share a list.
		Thread thread = new Thread(this);
		thread.start();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The check mark shown in the row is the source of truth: the item's selected flag follows
		// it, so a redrawn row keeps it, and the item is added when the row becomes checked and
		// removed when it becomes unchecked.
		CheckedTextView app = (CheckedTextView) view.findViewById(R.id.app_name);
    	app.setChecked(!app.isChecked());
    	((ProcessDetails) parent.getAdapter().getItem(position)).setSelected(app.isChecked());
    	if (app.isChecked())
    	{
    		selectedApps.add((ProcessDetails) parent.getAdapter().getItem(position));
    	}
    	else
    	{
    		// remove uses equals, which ProcessDetails does not override, so it drops the first
    		// entry that is this same object.
    		selectedApps.remove(parent.getAdapter().getItem(position));
    	}
	}

    public void kill()
    {
    	// With nothing selected, only a short toast is shown and nothing is restarted.
    	if (selectedApps.isEmpty())
    	{
    		Toast.makeText(this, getText(R.string.process_killer_error_no_apps_selected),
					Toast.LENGTH_SHORT).show();    		
    	}
    	else
    	{
		   	ActivityManager amg = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		   	Iterator<ProcessDetails> iterator = selectedApps.iterator();
		
		   	while(iterator.hasNext())
		   	{
		   		ProcessDetails proc = iterator.next();
		   		logger.info("Killing " + proc.toString());
		   		// Passes the stored process name, which run() kept only because it equals an
		   		// installed package name, ignoring case.
		   		amg.restartPackage(proc.getProcess());
		   	}
		   	// Reloads the list after the restart requests; the reload also clears the selection
		   	// through handler.
		   	setupListView();
    	}
   }
    
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
    	boolean success = true;
    	try
    	{
    		// The helper's result decides whether the menu is shown; after an exception success
    		// stays true.
    		success = myMenu.setUpCategoryMenu(getResources(), optionsMenu);
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,"Error during menu creation", e);
    		new DisplayUnexpectedError(this);
    	}
    	return success;
    }
    
    private class AppAdapter extends ArrayAdapter<ProcessDetails> {

	    public AppAdapter(Context context, int textViewResourceId, ArrayList<ProcessDetails> items) {
	            super(context, textViewResourceId, items);
	    }
	    
	    public void updateData(ArrayList<ProcessDetails> newData) {
	    	// clear() empties the adapter's backing list, which is procList itself when newData is
	    	// procList, so the items are copied first or nothing would be added back.
	    	ArrayList<ProcessDetails> dataCopy = (ArrayList<ProcessDetails>) newData.clone();
	        clear();
	        for(ProcessDetails thisApp : dataCopy) {
	          add(thisApp);
	        }
	        notifyDataSetChanged();
	      }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Rows are recycled: a reused view is refilled below, and its check mark is set
	            // from the item's flag so it does not keep another item's mark.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.process_list_row, null);
	                }
	            ProcessDetails le = getItem(position);
	            if (le != null) {
	            	CheckedTextView appName = (CheckedTextView) v.findViewById(R.id.app_name);
	            	if (appName != null) {
	            		appName.setText(le.getName());
	            		appName.setChecked(le.isSelected());
	            	} 
	                ImageView appIcon = (ImageView) v.findViewById(R.id.app_icon);
	                if (appIcon != null) {
	                	appIcon.setImageDrawable((Drawable) le.getIcon());
	                }
	            }
	            return v;
	    }
    }
    
    private void selectAll()
    {
    	selectedApps.clear();
		// Walks indexes by the list view's count and reads procList at the same index, so the two
		// are expected to hold the same items in the same order.
		for (int i = 0; i < processList.getCount(); i++)
		{
			try {
				ProcessDetails appInfo = procList.get(i);
				appInfo.setSelected(true);
				selectedApps.add(appInfo);
			} catch (NullPointerException e) {
				logger.warning("Could not check process " + i + ": " + e);
			}
		}
		
		// Redraws the rows so the check marks follow the new flags.
		if (procList.size() > 0) adapter.updateData(procList);
    }
    
    private void selectNone()
    {
    	// Unlike selectAll, the loop only clears flags; selectedApps is emptied once up front.
    	selectedApps.clear();
		for (int i = 0; i < processList.getCount(); i++)
		{
			try {
				ProcessDetails appInfo = procList.get(i);
				appInfo.setSelected(false);
			} catch (NullPointerException e) {
				logger.warning("Could not check process " + i + ": " + e);
			}
		}
		
		if (procList.size() > 0) adapter.updateData(procList);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
    		switch (item.getItemId()) {
    			// Every item other than select-all and select-none goes to the shared menu along
    			// with the current selection.
    			case menu.SELECT_ALL:
    				selectAll();
    				break;
    			case menu.SELECT_NONE:
    				selectNone();
    				break;
    			default:
    				myMenu.menuItemSelected(this, item, selectedApps);
    		}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE,"Error during menu selection", e);
    		new DisplayUnexpectedError(this);
    	}
    	return true;
    }
    
    public void run() {
    	// Runs on the worker thread started by setupListView; the result reaches procList only
    	// through handler on the UI thread.
    	Message msg = new Message();
    	msg.what = LOADER;
    	ArrayList<ProcessDetails> loaded = new ArrayList<ProcessDetails>();
    	List<PackageInfo> pkgInfos = pkgManager.getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_SHARED_LIBRARY_FILES);
    	ActivityManager activityManager = (ActivityManager)  getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> processInfo = activityManager.getRunningAppProcesses();

	    // Keeps a running process only when its process name equals an installed package name,
	    // ignoring case, and the inner break stops at the first match. A process named "a.b:svc"
	    // matches no package "a.b" and is left out.
	    for (int n = 0; n < processInfo.size(); n++) {
			for (int k = 0; k < pkgInfos.size(); k++) {
				if (pkgInfos.get(k).packageName.equalsIgnoreCase(processInfo.get(n).processName)) {
					PackageInfo pkg = pkgInfos.get(k);
					// The app's label becomes the display name, and its icon is stored for the
					// row.
					String name = pkgManager.getApplicationLabel(pkg.applicationInfo).toString();
					ProcessDetails pd = new ProcessDetails(processInfo.get(n).processName, name); 
					pd.setIcon(pkgManager.getApplicationIcon(pkg.applicationInfo));
			        loaded.add(pd);
					break;
				}
			}
		}
	    // Sorted by display name so the rows read in order.
	    Collections.sort(loaded, new ProcessNameCompare());
	    
	    // loaded is made above and never null, so this always reports success.
	    if (loaded != null)
	    {
	    	msg.arg1 = LOADER_SUCCESS;
	    	msg.obj = loaded;
	    }
	    else
	    {
	    	msg.arg1 = LOADER_FAIL;
	    }
	    
	    // Handing the message to handler moves the result onto the UI thread, where the views may
	    // be touched.
	    handler.sendMessage(msg);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// Reloads on every return to the screen, so the list reflects processes started or ended
		// meanwhile.
		setupListView();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A load still running when the screen goes must not leave its dialog behind.
    	if (dialog != null) dialog.dismiss();
    }
    
    @Override
   	public void onStart() {
   		super.onStart();
   		   		
   		// Analytics start and stop bracket the visible period; failures during stop are logged and
   		// shown, while failures during start are not caught.
   		flurryAnalytics.onStart();
   		googleAnalytics.onStart("Process Killer");
   	}
   	
   	@Override
   	public void onStop() {
   		 super.onStop();
   		 try {
	   		flurryAnalytics.onStop();
	   		googleAnalytics.onStop();
   		 } catch (Exception e)
   		 {
   			logger.log(Level.SEVERE,"Error during analytic stop", e);
   			new DisplayUnexpectedError(context);
   		 }
   	}
}
