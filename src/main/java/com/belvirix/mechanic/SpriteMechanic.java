/*
 * Home screen activity: it shows three buttons that open app backup, the file browser and the
 * process list, and it sizes the buttons and background through a RedrawManager. On creation it
 * sets up logging once per process, draws the screen and attaches the button handlers. On every
 * resume it compares the stored "current-version" preference with the installed version name. If
 * they differ, it opens the EULA for a result; acceptance shows the release notes and stores the
 * version, so later resumes skip the EULA. A refused EULA or activation finishes the activity, and
 * analytics sessions follow onStart and onStop.
 */
package com.belvirix.mechanic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvirix.diagnostics.DisplayUnexpectedError;
import com.belvirix.graphics.Dimension;
import com.belvirix.graphics.RedrawManager;
import com.belvirix.mechanic.appbackup.AppBackup;
import com.belvirix.mechanic.common.EULA;
import com.belvirix.mechanic.filebrowser.filemanager.FileManagerActivity;
import com.belvirix.mechanic.layout.ReleaseNotes;
import com.belvirix.mechanic.layout.menu;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.processkiller.ProcessList;
import com.belvirix.reporting.Analytics;
import com.belvirix.reporting.FlurryAnalytics;
import com.belvirix.reporting.GoogleAnalytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpriteMechanic extends Activity
{
	
	private static Logger logger = Logger.getLogger(SpriteMechanic.class.getName());

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; in this
	 * class only EULA_REPLY is launched, while ACTIVATE_REPLY is only handled.
	 */
	static final int EULA_REPLY = 1;
	static final int LOADER_REPLY = 2;
	static final int ACTIVATE_REPLY = 3;	

	private RedrawManager redrawManager;
	private Analytics flurryAnalytics;
	private Analytics googleAnalytics;
	
	/**
	 * Set by isThisTheFirstRun from the package's versionName and written by firstRunComplete, so
	 * the check must run before the store; it stays empty until the first check.
	 */
	private String currentVersion = "";	
	/**
	 * Static, so it outlives a single activity instance and the log helper setup runs once per
	 * process; if setup throws, it stays true and the next onCreate tries again.
	 */
	private static boolean firstRun = true;
	
	//menu
	menu myMenu = new menu();
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        flurryAnalytics = new FlurryAnalytics(this);        
        googleAnalytics = new GoogleAnalytics(this);
        
        //Initialise the Logging Helper
        if (firstRun)
        {
        	// The LogHelper is opened and closed straight away and not kept; only the side effect
        	// of constructing it is wanted here.
        	try {
        		LogHelper logHelper = new LogHelper(this);		
        		logHelper.close();	
        		firstRun = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	
        }
				
		//Hide the title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The title-less window feature above has to be requested before setContentView, because
        // Android refuses feature requests once content has been added.
        setContentView(R.layout.home);
        
        //Display and resize all the Home Screen buttons
        refreshScreen();
        
        // Handlers are attached after refreshScreen has sized the buttons; each one only calls a
        // launch method that reports a missing activity instead of crashing.
        ImageButton btnAppBackup = (ImageButton)findViewById(R.id.btnAppBackup);
        btnAppBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				launchAppBackup();
			}
		});
        
        ImageButton btnFileBrowser = (ImageButton)findViewById(R.id.btnFileBrowser);
        btnFileBrowser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				launchFileBrowser();
			}
		});

        ImageButton btnKiller = (ImageButton)findViewById(R.id.btnProcessKiller);
        btnKiller.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				launchKiller();
			}
		});        
    }
    
    /**
     * Runs on every resume. On a fresh install the stored version is "" while the installed one
     * is, for example, "1.2", so the EULA opens; after acceptance the stored value is "1.2" and
     * nothing opens. Android delivers onActivityResult before the following onResume, so the
     * version is already saved when this check runs again.
     */
    private void checkEULA()
    {
    	//Check to see if this is the first run for the customers device
		if (isThisTheFirstRun())
    	{     	
    		//Display EULA
	    	Intent EULAIntent = new Intent(getApplicationContext(), EULA.class);
	    	startActivityForResult(EULAIntent, EULA_REPLY);  
    	}
    }
    
    private void displayReleaseNotes()
    {
    	// The release notes object is built with this activity and not kept; whatever it displays
    	// is driven by its own constructor.
    	new ReleaseNotes(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Backing out of the EULA or the activation screen answers RESULT_CANCELED, which also
    	// closes the home screen.
    	switch (requestCode){ 
    		//First Run Eula
    		case (EULA_REPLY) : 	    			
				if (resultCode == RESULT_CANCELED)
				{
					finish();
				}        			
				else
				{	
					//Display the Release Notes to the user
					displayReleaseNotes();
					
					//Store that the device has completed its first run
					firstRunComplete();
	        	}
    			break;

    		case (ACTIVATE_REPLY) : 
    			//If the system has not been activated then exit the software.
				if (resultCode == RESULT_CANCELED)
				{
					finish();
				}
    			break;
    	}
    }
    
    //Internal Procedures
    private boolean isThisTheFirstRun()
    {
    	// Starts as true so that a failed package lookup still counts as a first run and the EULA
    	// is shown.
    	boolean isFirstRun = true;
		//Create shared preferences object
    	String optionName =  "current-version";
		SharedPreferences settings = getSharedPreferences("belvirix.backup", MODE_PRIVATE);
		String oldVersion = settings.getString(optionName, "");
		
		//Init the Packet Manager
		PackageManager packMan = getPackageManager();
	    
		//Attempt to retrieve the package information for this application
		try 
	    {
			// Looks up this app's own package by its fixed name; the version name comes from the
			// manifest.
			PackageInfo pkgInfo = packMan.getPackageInfo("com.belvirix.mechanic", 0);	  	        
	        currentVersion = pkgInfo.versionName;
	    }
		catch(android.content.pm.PackageManager.NameNotFoundException e) 
	    {
			return isFirstRun;	        
	    }
	    
		//A different stored version means this version has not been run yet
		isFirstRun = (oldVersion.compareTo(currentVersion) != 0);
		
    	// Any difference, including the empty default before anything was stored, means first run;
    	// equal strings mean this version's EULA was already accepted.
    	return isFirstRun;
    }
    
    /**
     * Writes to the same preferences file and key that isThisTheFirstRun reads. It relies on that
     * method having set currentVersion first; otherwise an empty string is saved and the EULA
     * shows again.
     */
    private void firstRunComplete()
    {
		//Create shared preferences object
		SharedPreferences settings = getSharedPreferences("belvirix.backup", MODE_PRIVATE);
		String optionName =  "current-version";
		SharedPreferences.Editor editor = settings.edit();
		
		//Record the version that has completed its first run
		editor.putString(optionName, currentVersion);
		// commit writes synchronously, so the value is stored before the next resume checks it.
		editor.commit();
    }
    
    private void launchAppBackup()
    {
    	// The only failure caught is a missing activity declaration; it is logged at SEVERE and
    	// shown through DisplayUnexpectedError, and the home screen stays open.
    	try
        {  	
    		Intent myIntent = new Intent(getApplicationContext(), AppBackup.class).putExtra("Type", 1);
        	startActivity(myIntent);
        }
        catch (ActivityNotFoundException ex)
        {
        	logger.log(Level.SEVERE,"Error during Backup launch", ex);
        	new DisplayUnexpectedError(this);
        }
    }
    
    private void launchFileBrowser()
    {
    	try
        {  	
    		Intent myIntent = new Intent(getApplicationContext(), FileManagerActivity.class);  
        	startActivity(myIntent);
        }
        catch (ActivityNotFoundException ex)
        {
        	logger.log(Level.SEVERE, "Error during File Browser launch", ex);
        	new DisplayUnexpectedError(this);
        }
    }
    
    private void launchKiller() 
    {
    	try 
        {  	
    		Intent myIntent = new Intent(getApplicationContext(), ProcessList.class);
        	startActivity(myIntent);
        }
        catch (ActivityNotFoundException ex)
        {
        	logger.log(Level.SEVERE,"Error during Process Killer launch", ex);
        	new DisplayUnexpectedError(this);
        }
	}
    
    /**
     * Builds a fresh RedrawManager each time and regenerates the button and background bitmaps
     * only when it reports that a redraw is needed, drawing the three subtitle strings into the
     * buttons. Any listed failure, including running out of memory while handling bitmaps, falls
     * back to refreshButtons(false), which shows plain buttons and an error notice; on that path
     * the background is not set.
     */
    private void refreshScreen()
    {
    	try
    	{
            //Display the correct background, based on device screen size       
        	redrawManager = new RedrawManager(getApplicationContext(), getWindowManager());
        
        	if (redrawManager.redrawRequired() == true)
        	{
        		//Regenerate the button and background graphics
            	redrawManager.redrawButtons(getResources().getString(R.string.backup_subtitle), 
            			getResources().getString(R.string.file_browser_subtitle),
            			getResources().getString(R.string.process_killer_subtitle));
            	redrawManager.redrawBackground();                          	
        	}
        	
        	//Resize and Redraw the screens background and buttons
        	refreshBackground();
        	// The background is applied before the buttons, and both use the manager just built.
        	refreshButtons(true);  
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
        	logger.log(Level.SEVERE, "Error during home screen generation", e);   
        	refreshButtons(false);
    	}    	
    	catch (OutOfMemoryError e)
    	{   
    		logger.log(Level.SEVERE, "Error during home screen generation", e); 
    		refreshButtons(false);
    	}
    	catch (FileNotFoundException e)
    	{   
    		logger.log(Level.SEVERE, "Error during home screen generation", e); 
    		refreshButtons(false);
    	}
    	catch (Resources.NotFoundException e)
    	{   
    		logger.log(Level.SEVERE, "Error during home screen generation", e); 
    		refreshButtons(false);
    	}
    	catch (IOException e)
    	{   
    		logger.log(Level.SEVERE, "Error during home screen generation", e); 
    		refreshButtons(false);
    	}
        
    }
    
    private void refreshBackground()
    {
    	ImageView background;
	    background = (ImageView)findViewById(R.id.imgBackground);
	    redrawManager.setBackground(background);
    }
    
    /**
     * safeToLoadGraphics chooses between two results: the manager's state-list images with
     * captions that depend on orientation, or empty image buttons plus an error notice.
     */
    private void refreshButtons(boolean safeToLoadGraphics)
    {    	
    	int Orientation;
		boolean showDescriptions = true;
    	// Each button takes the manager's size as its minimum and a null background, so only the
    	// image drawable is drawn and all three buttons match in size. Without a manager, as when
    	// it could not be built, the buttons keep the layout's size.
    	Dimension buttonSize = redrawManager != null ? redrawManager.getButtonSize() : new Dimension();  
		
    	//Check how the screen is orientated
    	Orientation = getWindowManager().getDefaultDisplay().getOrientation() ; 

		//set the buttons description visibility properly and record the orientation of the screen
    	//If this is the case then hide the description of the buttons (as the screen is in landscape)
 		if (Orientation == Surface.ROTATION_90 || Orientation == Surface.ROTATION_270)
		{
			// ROTATION_90 and ROTATION_270 hide the captions; for rotations 0 and 180 the flag
			// stays true and the captions stay visible.
			showDescriptions = false;
		}
		
    	//Get the buttons
    	TextView appBackup = (TextView)findViewById(R.id.txtAppBackup_description); 
    	TextView fileBrowser = (TextView)findViewById(R.id.txtFileBrowser_description); 
    	TextView procKiller = (TextView)findViewById(R.id.txtProcessKiller_description); 
    	     
        ImageButton btnBackup = (ImageButton)findViewById(R.id.btnAppBackup);
        btnBackup.setMinimumWidth(buttonSize.getWidth());
        btnBackup.setMinimumHeight(buttonSize.getHeight());
        btnBackup.setBackgroundDrawable(null);
        
        ImageButton btnFileBrowser = (ImageButton)findViewById(R.id.btnFileBrowser);
        btnFileBrowser.setMinimumWidth(buttonSize.getWidth());
        btnFileBrowser.setMinimumHeight(buttonSize.getHeight());
        btnFileBrowser.setBackgroundDrawable(null);
        
        ImageButton btnProcessKiller = (ImageButton)findViewById(R.id.btnProcessKiller);
        btnProcessKiller.setMinimumWidth(buttonSize.getWidth());
        btnProcessKiller.setMinimumHeight(buttonSize.getHeight());
        btnProcessKiller.setBackgroundDrawable(null);
        
        if (safeToLoadGraphics == true)
        {
        	//It is safe to load up the backup buttons graphics
            btnBackup.setImageDrawable(redrawManager.getBackupStateListDrawable());
            btnFileBrowser.setImageDrawable(redrawManager.getFileBrowserStateListDrawable());
            btnProcessKiller.setImageDrawable(redrawManager.getProcessKillerStateListDrawable());
            
            if (showDescriptions == true) //If we cant hide it
            {
            	// INVISIBLE keeps the caption's layout space, so the buttons do not move when the
            	// captions are hidden.
            	appBackup.setVisibility(View.VISIBLE);
            	fileBrowser.setVisibility(View.VISIBLE);
            	procKiller.setVisibility(View.VISIBLE);
            }
            else //If we need to hide it
            {
            	appBackup.setVisibility(View.INVISIBLE);
            	fileBrowser.setVisibility(View.INVISIBLE);
            	procKiller.setVisibility(View.INVISIBLE);
            }               
        }
        else
        {
        	//Bitmaps were not loaded, so the buttons are drawn without images
        	logger.warning("Displaying AppBackup button in safe mode");

        	// In this branch the caption visibility is left as the layout declares it.
        	btnBackup.setImageDrawable(null);
        	btnFileBrowser.setImageDrawable(null);
        	btnProcessKiller.setImageDrawable(null);
        }
        
        // The error notice is shown once, after all three buttons have been cleared.
        if (safeToLoadGraphics == false)
        {    
        	//new display to the user that we could not load some of images
        	new DisplayUnexpectedError(this);
        }
    }
    
    @Override
    public void onStart() 
    {
    	super.onStart();
    	// Each analytics start here is matched by a stop in onStop, and the Google session is
    	// tagged "Main Menu".
    	flurryAnalytics.onStart();
    	googleAnalytics.onStart("Main Menu");
    }
	
	@Override
	public void onStop()
	{
		super.onStop();   		
		// Stop failures are caught and logged, so an analytics error cannot break leaving the
		// screen.
		try
		{
			flurryAnalytics.onStop();
	        googleAnalytics.onStop(); 		
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error during analytic stop", e); 
		}
	}
	
	@Override
	public void onResume()
	{	    	    
	    super.onResume();    
	    
	    //Check to see if the user has accepted the EULA
    	checkEULA();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (this.isFinishing()) 
		{
			finish();	    
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    
	    // Setup errors are logged and reported, and true is still returned, so the menu shows in
	    // whatever state setUpMenu left it.
	    try
	    {
	    	myMenu.setUpMenu(this.getResources(), menu);
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error during menu creation", e);
			new DisplayUnexpectedError(this);
	    }
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    super.onOptionsItemSelected(item);
	     
	    try
	    {
	    	// The selection goes to the shared menu helper with this activity. True is returned
	    	// whether or not the helper handled the item.
	    	myMenu.menuItemSelected(this, item);
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.SEVERE, "Error during menu selection", e);
	    	new DisplayUnexpectedError(this);
	    }

	    return true;
	}
}
