/*
 * Decides whether the localized button and background images cached on disk must be regenerated,
 * regenerates them through the image factory, and loads them back as drawables for the views. The
 * current default locale is compared with the one stored under the "country" key of the shared
 * "belvirix.backup" preferences; a mismatch clears the cached files, otherwise a missing file for
 * the current orientation also calls for a redraw. The state list builders read the files that
 * redrawButtons writes. Each orientation choice goes through getScreenOrientation, with 0 as
 * portrait and any other value as landscape.
 */
package com.belvirix.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvirix.graphics.RedrawFileManager.Filename;
import com.belvirix.mechanic.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Manages redrawing of buttons if the language has changed
 *
 */

public class RedrawManager {
	
	private static Logger logger = Logger.getLogger(RedrawManager.class.getName());
	
	/**
	 * Used for preferences, string resources, the window service and for rebuilding the file
	 * manager in deleteExistingFiles.
	 */
	private Context context;
	private StateListDrawable stateListDrawable;
    /**
     * Package-private and replaced by deleteExistingFiles, so a reference taken before a language
     * change may point at a superseded instance.
     */
    RedrawFileManager redrawFileManager;
    ImageFactory imageFactory;

	
	/**
	 * Both helpers are built at once; a NameNotFoundException from building them propagates and no
	 * manager is created.
	 */
	public RedrawManager(Context context, WindowManager windowManager) throws PackageManager.NameNotFoundException {
		super();
		this.context = context;
		redrawFileManager = new RedrawFileManager(context);
		imageFactory = new ImageFactory(context, windowManager);
	}
	
	
	public boolean redrawRequired() throws SecurityException{
		// Returns true when the stored locale differs from the current one or when any cached
		// button image for the current orientation is missing. A locale change also deletes every
		// cached locale file.
		boolean redrawRequired = false;
		if(hasLanguageChanged()) {
			logger.finest("New language detected");
			// Runs only after hasLanguageChanged has already saved the new locale, so the next
			// call sees no change unless a file is missing.
			deleteExistingFiles();
			redrawRequired = true;
		} else {
			if(getScreenOrientation() == 0) {
				//Portrait
				logger.finest("Checking if portrait files exist");
				// Only the current orientation is checked, so files for the other orientation can
				// still be missing until the next check made in that orientation.
				redrawRequired = !redrawFileManager.doAllPortraitFilesExist();
			}
			else {
				//Landscape
				logger.finest("Checking if landscape files exist");
				redrawRequired = !redrawFileManager.doAllLandscapeFilesExist();
			}
			if(redrawRequired) {
				logger.info("No");
			}
			else {
				logger.finest("Yes");
			}
		}
		return redrawRequired;
	}
	
	
	/**
	 * Builds a new drawable on each call and also stores it in the shared stateListDrawable field,
	 * replacing the previous one. StateListDrawable uses the first entry whose states match, so
	 * focused and pressed are added before enabled; otherwise a pressed button, which is also
	 * enabled, would show the Out image.
	 */
	public StateListDrawable getBackupStateListDrawable() {
		stateListDrawable = new StateListDrawable();
		if(getScreenOrientation() == 0) {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.portraitBackupOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.portraitBackupOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.portraitBackupOut)));
		}
		else {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.landscapeBackupOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.landscapeBackupOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.landscapeBackupOut)));
		}
		return stateListDrawable;
	}


	/**
	 * Same pattern as the backup button, using the file browser images; focused and pressed share
	 * the Over file.
	 */
	public StateListDrawable getFileBrowserStateListDrawable() {
		stateListDrawable = new StateListDrawable();
		if(getScreenOrientation() == 0) {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.portraitFileBrowserOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.portraitFileBrowserOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.portraitFileBrowserOut)));
		}
		else {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.landscapeFileBroswerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.landscapeFileBroswerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.landscapeFileBrowserOut)));
		}
		return stateListDrawable;
	}


	/**
	 * Same pattern again for the process killer images.
	 */
	public StateListDrawable getProcessKillerStateListDrawable() {
		stateListDrawable = new StateListDrawable();
		if(getScreenOrientation() == 0) {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.portraitProcessKillerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.portraitProcessKillerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.portraitProcessKillerOut)));
		}
		else {
			stateListDrawable.addState(new int[] {android.R.attr.state_focused}, getImage(redrawFileManager.getFilePath(Filename.landscapeProcessKillerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, getImage(redrawFileManager.getFilePath(Filename.landscapeProcessKillerOver)));
			stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, getImage(redrawFileManager.getFilePath(Filename.landscapeProcessKillerOut)));
		}
		return stateListDrawable;
	}
	
	/**
	 * Goes through the current redrawFileManager, which deleteExistingFiles may have replaced.
	 */
	private Drawable getImage(String filename) {
		return redrawFileManager.getImage(filename);
	}
	
	/**
	 * Writes an Out and an Over image for each of the three labels, only for the current
	 * orientation; the other orientation is written when a later check made in it finds files
	 * missing.
	 */
	public void redrawButtons(String backup, String fileBrowser, String processKiller) throws OutOfMemoryError, FileNotFoundException, IOException {
		if(getScreenOrientation() == 0) {
			redrawPortraitButtons(backup, fileBrowser, processKiller);
		}
		else {
			redrawLandscapeButtons(backup, fileBrowser, processKiller);
		}
	}


	private void redrawPortraitButtons(String backup, String fileBrowser,
			String processKiller) throws OutOfMemoryError, FileNotFoundException, IOException {
    	logger.finest("Redraw portrait buttons");
    	// One size is computed from the three subtitle resources and reused for all six images, so
    	// every button gets the same text size.
    	int maxSize = getMaxFontSize();
    	// The last argument is 1, 2 or 3 per button, and each button uses the same value for its
    	// Out and Over images.
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.portraitBackupOut), 
    			backup, 
    			maxSize,
    			1);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.portraitBackupOver), 
    			backup, 
    			maxSize,
    			1);
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.portraitFileBrowserOut), 
    			fileBrowser, 
    			maxSize,
    			2);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.portraitFileBrowserOver), 
    			fileBrowser, 
    			maxSize,
    			2);
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.portraitProcessKillerOut), 
    			processKiller, 
    			maxSize,
    			3);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.portraitProcessKillerOver), 
    			processKiller, 
    			maxSize,
    			3);
	}


	private void redrawLandscapeButtons(String backup, String fileBrowser,
			String processKiller) throws OutOfMemoryError, FileNotFoundException, IOException {
    	logger.finest("Redraw landscape buttons");
    	// Same sequence as the portrait method, with the landscape file names.
    	int maxSize = getMaxFontSize();
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.landscapeBackupOut), 
    			backup, 
    			maxSize,
    			1);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.landscapeBackupOver), 
    			backup, 
    			maxSize,
    			1);
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.landscapeFileBrowserOut), 
    			fileBrowser, 
    			maxSize,
    			2);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.landscapeFileBroswerOver), 
    			fileBrowser, 
    			maxSize,
    			2);
    	imageFactory.createOutImage(redrawFileManager.getFilePath(Filename.landscapeProcessKillerOut), 
    			processKiller, 
    			maxSize,
    			3);
    	imageFactory.createOverImage(redrawFileManager.getFilePath(Filename.landscapeProcessKillerOver), 
    			processKiller, 
    			maxSize,
    			3);
	}



	/**
	 * Unlike redrawButtons, both orientations are written at once; the flag is true for the
	 * portrait file and false for the landscape one.
	 */
	public void redrawBackground() throws IOException {
		imageFactory.createBackground(false, redrawFileManager.getFilePath(Filename.landscapeBackground));
		imageFactory.createBackground(true, redrawFileManager.getFilePath(Filename.portraitBackground));
	}
	
    /**
     * Picks the file for the current orientation, which redrawBackground must have written.
     */
    public void setBackground(ImageView backgroundImage) {
        if(getScreenOrientation() == 0) {
        	backgroundImage.setBackgroundDrawable(redrawFileManager.getImage(redrawFileManager.getFilePath(Filename.portraitBackground)));
        } else {
        	backgroundImage.setBackgroundDrawable(redrawFileManager.getImage(redrawFileManager.getFilePath(Filename.landscapeBackground)));
        }
    }
	
	/**
	 * A fresh file manager replaces the old one before deletion, so later path lookups use the new
	 * instance. If building it fails, the old instance stays, nothing is deleted and false is
	 * returned; a SecurityException is declared and not caught here.
	 */
	private boolean deleteExistingFiles() throws SecurityException{
		boolean deleted;
		try {
			redrawFileManager = new RedrawFileManager(context);
			redrawFileManager.deleteAllLocaleFiles();
			deleted = true;
		} catch (PackageManager.NameNotFoundException e) {
			logger.log(Level.SEVERE, "Could not remove old graphics files", e);
			deleted = false;
		}
		return deleted;
	}

	
	public Dimension getButtonSize() {
		return imageFactory.getButtonSize();
	}
	
	
	/**
	 * Reads the three subtitles from resources on every call, so the size follows the current
	 * locale.
	 */
	public int getMaxFontSize() {
		return imageFactory.getTextFontSize(
				context.getResources().getString(R.string.backup_subtitle), 
				context.getResources().getString(R.string.file_browser_subtitle), 
				context.getResources().getString(R.string.process_killer_subtitle));
	}

	/**
	 * Asks the window service on each call instead of using the WindowManager passed to the
	 * constructor, so the current rotation is read.
	 */
	private int getScreenOrientation() {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getOrientation();
	}
	
    private boolean hasLanguageChanged() {
    	boolean languageChanged = false;
    	// Uses the whole locale, language and country, so a change in either is detected.
    	String currentLocale = Locale.getDefault().toString();
    	// On first run the stored value is empty, so any non-empty locale counts as a change and
    	// triggers a full redraw.
    	if(currentLocale.equals(getSavedLocale())) {
    		languageChanged = false;
    	} else {
    		// Saves the new locale before the files are deleted, so a failure during redraw is
    		// not retried as a language change.
    		saveLocale(currentLocale);
    		languageChanged = true;
    	}
		return languageChanged;
	}

	/**
	 * Shares the "belvirix.backup" preferences file with the location lists, under its own key.
	 */
	private String getSavedLocale() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE);
		return sharedPreferences.getString("country", "");
	}
	
	/**
	 * commit writes synchronously, so the new locale is stored before redrawRequired goes on to
	 * delete files.
	 */
	private void saveLocale(String locale) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit(); 
		editor.putString("country", locale);
		editor.commit();
	}

}
