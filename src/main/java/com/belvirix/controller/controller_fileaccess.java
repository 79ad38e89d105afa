/*
 * Maps a storage location, 0 for the app data directory and 1 for external storage, to a
 * spritebackup folder, and builds backup or restore paths from names saved in the
 * spritebackup.backup preferences. Paths travel without the .sbf extension, which is added only
 * where the disk is touched. The listing method turns the folder's .sbf files into file_entry
 * records, newest first, with title, readable size and friendly date, and the delete methods hand
 * a full path to BackupFileManager.
 */
package com.belvirix.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.belvirix.diagnostics.BackupComponentException;
import com.belvirix.diagnostics.RestoreComponentException;
import com.belvirix.locations.operation_locations;
import com.belvirix.mechanic.R;
import com.belvirix.mechanic.common.global;
import com.belvirix.mechanic.logs.LogHelper;
import com.belvirix.mechanic.settings.file_entry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class controller_fileaccess {	

	/**
	 * Used only by deleteBackupFile, to record the exception when a delete throws.
	 */
	private static Logger logger = Logger.getLogger(controller_fileaccess.class.getName());
	
	/**
	 * Returns the folder path plus the saved backup name when Operation is 1, otherwise plus the
	 * saved restore name, and creates the spritebackup folder on first use. Null comes back when
	 * the name is empty, the folder cannot be made, external storage is not mounted or the
	 * location is neither 0 nor 1.
	 */
	public String getOperationFilePath(Context context, int Operation) {
		String filename = null;
		
		operation_locations myLocations = new operation_locations(context, Operation);
		
		// The location index comes from operation_locations built for this Operation; any value
		// other than 0 or 1 leaves filename null.
		switch (myLocations.getCurrentLocation()) {
			case global.DEVICE: /* Application data directory */
				String basepath = "";
				PackageManager pm = context.getPackageManager();
				try {
					ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
					// If the package lookup fails, basepath stays empty and the folder resolves to
					// /spritebackup at the file system root.
					basepath = appInfo.dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Sprite Mobile", "Error loading device locations");
					e.printStackTrace();
				}
				String folderpath = basepath + File.separator + "spritebackup";
				File xdir = new File(folderpath);
				String fname;
				/* Operation 1 is a backup, anything else a restore */
				if (Operation == 1) {
					fname = getBackupFilename(context);
					if (fname.equals("")) {
						return null;
					}
				} else {
					fname = getRestoreFilename(context);
					if (fname.equals("")) {
						return null;
					}
				}
				// mkdir creates only the last level, so the base directory must already exist.
				if (!xdir.exists()) {
					/* Make the directory */
					if (!xdir.mkdir()) {
						return null;
					}
				}
				// Example: a saved backup name of weekly gives <base>/spritebackup/weekly, with no
				// .sbf added here.
				filename = folderpath + File.separator + fname;
				break;
			case global.STORAGE_CARD: /* External storage */
				String ext = Environment.getExternalStorageState();
				// When external storage is not mounted nothing is set and the method returns null.
				if (ext.equals(Environment.MEDIA_MOUNTED)) {
					File sdpath = Environment.getExternalStorageDirectory();
					folderpath = sdpath.getPath() + File.separator + "spritebackup";
					xdir = new File(folderpath);
					/* Set filename */
					if (Operation == 1) {
						fname = getBackupFilename(context);
						if (fname.equals("")) {
							return null;
						}
					} else {
						fname = getRestoreFilename(context);
						if (fname.equals("")) {
							return null;
						}
					}
					if (!xdir.exists()) {
						/* Make the directory */
						if (!xdir.mkdir()) {
							return null;
						}
					}
					filename = folderpath + File.separator + fname;
				}
				break;
		}
		
		return filename;
	}

	public String getBackupFilename(Context myContext) {
		// Yields an empty string when the key was never stored, which getOperationFilePath treats
		// as no name.
		return myContext.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE).getString("backup-filename", "");
	}
	
	public String getRestoreFilename(Context myContext) {
		
		// Same preferences file as the backup name, under its own key; empty when never set.
		return myContext.getSharedPreferences("belvirix.backup", Context.MODE_PRIVATE).getString("restore-filename", "");

	}
	
	public void clearToStartBackup(Context myContext) throws BackupComponentException {
	}

	public void clearToStartRestore(Context myContext) throws RestoreComponentException {
	}

	/**
	 * A location other than 0 or 1, or a spritebackup folder that is missing or cannot be listed,
	 * yields an empty list.
	 */
	public ArrayList<file_entry> getBackupFilesForLocation(Context myContext, int Location)
	{
		
		ArrayList<file_entry> allFiles = new ArrayList<file_entry>();
		String basePath ="";
		/* See which location we are using */
		switch(Location) {
		case global.DEVICE: /* Application data directory */
			PackageManager pm = myContext.getPackageManager();
			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(myContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Sprite Mobile", "Could not load device locations");
				e.printStackTrace();
			}
			basePath = appInfo.dataDir;
			break;
		case global.STORAGE_CARD: /* External storage */
			File aFile = Environment.getExternalStorageDirectory();
			basePath = aFile.getPath();
			break;
		default:
			Log.e("Delete Files", "Cannot generate file list");
			return allFiles;
		}

		String folderPath = basePath + File.separator + "spritebackup";
		File xdir = new File(folderPath);
		if (xdir.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".sbf");
				};
			};
			File[] prefFiles = xdir.listFiles(filter);
			if (prefFiles == null) {
				return allFiles;
			}
			// The comparator compares f2 with f1, giving descending order: a file modified at 2000
			// ms sorts before one modified at 1000 ms.
			Arrays.sort(prefFiles, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.compare(f2.lastModified(), f1.lastModified());
				}
			});
			/* Make file_entry objects for each file */
			allFiles.clear();
			for (File f : prefFiles) {
				/* Make the object and set the name */
				file_entry thisFile = new file_entry();

				/* Get the nice name of this file (strip off extension) */
				String lname = f.getName();
				// The filter guarantees a .sbf ending, so a dot exists; cutting at the last dot
				// turns my.data.sbf into my.data.
				int mid = lname.lastIndexOf(".");
				thisFile.setFileTitle(lname.substring(0, mid));
				
				try {
					// The extensionless path is passed because getFileSize re-appends .sbf; any
					// exception while sizing shows Unknown instead of dropping the entry.
					thisFile.setFileSize(getFileSize(myContext, folderPath + File.separator + lname.substring(0, mid)));
				} catch (Exception e) {
					thisFile.setFileSize("Unknown");
				}
				thisFile.setFileDate(getFileDate(myContext, folderPath + File.separator + lname.substring(0, mid)));
				
				allFiles.add(thisFile);
			}
		}
		
		return allFiles;
		
	}
	
	private String getFileDate(Context myContext, String Path) {
		// A missing file reports lastModified 0, which lands in the older-than-yesterday branch of
		// getFriendlyDate.
		File file = new File(Path + ".sbf");
		return getFriendlyDate(myContext, file.lastModified());
	}
	
	/**
	 * Picks one of three formats by comparing the timestamp with local midnight today and the
	 * midnight before it; Calendar.MONTH is zero-based, hence the +1 in the full date, where day
	 * and month are unpadded.
	 */
	private String getFriendlyDate(Context myContext, long modified) {
		Calendar mod_time = Calendar.getInstance();
		mod_time.setTimeInMillis(modified);
		Calendar midnight = Calendar.getInstance();
		Date now = new Date();
		midnight.setTime(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// Pads hours and minutes to two digits, so 9:05 prints as 09:05.
		NumberFormat formatter = new DecimalFormat("00");
		String friendlyDate;
		if (mod_time.getTimeInMillis() > midnight.getTimeInMillis()) {
			/* It was today */
			/* Format just the time */
			friendlyDate = myContext.getResources().getString(R.string.log_today_at) + " "
					+ formatter.format(mod_time.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ formatter.format(mod_time.get(Calendar.MINUTE));
		} else {
			/* Start of yesterday in milliseconds */
			long yesterday = midnight.getTimeInMillis() - (24 * 60 * 60 * 1000);
			// Yesterday's start is today's midnight minus 86,400,000 ms; a file from 22:30 the
			// previous evening lands here, while one from two days back falls through to the full
			// date.
			if (mod_time.getTimeInMillis() > yesterday) {
				/*
				 * It was yesterday
				 */
				/* Format just the time */
				friendlyDate = myContext.getResources().getString(R.string.log_yesterday_at) + " "
						+ formatter.format(mod_time
								.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ formatter.format(mod_time.get(Calendar.MINUTE));
			} else {
				/*
				 * It was beyond yesterday, so show the date (DD-MM-YYYY) and time
				 */
				friendlyDate = mod_time.get(Calendar.DATE) + "-"
						+ (mod_time.get(Calendar.MONTH) + 1) + "-"
						+ mod_time.get(Calendar.YEAR) + " " + myContext.getResources().getString(R.string.log_date_at) + " "
						+ formatter.format(mod_time.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ formatter.format(mod_time.get(Calendar.MINUTE));
			}
		}
		return friendlyDate;
	}
	
	public long getRawFileSize(Context myContext, String Path) {
		File file = new File(Path + ".sbf");
		// File.length gives 0 for a missing file rather than throwing, so missing and empty look
		// alike.
		return file.length();
	}

	private String getFileSize(Context myContext, String Path) throws IOException {
		File file = new File(Path + ".sbf"); 
		return new LogHelper(myContext).getFriendlySize(file.length());
		   
	}
	
	/**
	 * Builds <base>/spritebackup/<fileName> for location 0 or 1 and returns null for any other
	 * location; the name is used as given, with .sbf added later by BackupFileManager.
	 */
	private String getFullFilePath(Context myContext, int Location, String fileName)
	{
		String Path;
		
		switch(Location) {
		case global.DEVICE: /* Application data directory */
			PackageManager pm = myContext.getPackageManager();
			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(myContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Sprite Mobile", "Could not get the full file path for file: " + fileName);
				e.printStackTrace();
			}
			Path = appInfo.dataDir;
			break;
		case global.STORAGE_CARD: /* External storage */
			File sdPath = Environment.getExternalStorageDirectory();
			Path = sdPath.getPath();
			break;
		default:
			Log.e("Delete Files", "Cannot generate file list");
			return null; 
		}

		return Path + File.separator + "spritebackup" + File.separator + fileName;
	}
	
	/**
	 * True means the file was deleted; BackupFileManager throws when it could not be.
	 */
	public boolean deleteBackupFile(String fileToDelete) {
		try {
			BackupFileManager.deleteBackupFile(fileToDelete);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not delete backup file", e);
			return false;
		}
		
		return true;
	}
	
	public boolean deleteThisFile(Context myContext, int Location, String fileName)
	{
		boolean success = false;
        // A file_entry title from getBackupFilesForLocation fits here, as both leave out .sbf.
        String filePath = getFullFilePath(myContext, Location, fileName);
        try{
        	BackupFileManager.deleteBackupFile(filePath);
        	success = true;
        }catch(Exception ignored){}
        return success;
    }
	
}
