/*
 * Static helpers for backup files: deleting a backup from its path without the .sbf extension, and
 * checking a proposed name by its characters and by a probe file in the app data directory.
 */
package com.belvirix.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

public class BackupFileManager {
	
	public static void deleteBackupFile(String file) throws IOException {
		// Callers pass the path without extension; the .sbf suffix is always added here.
		File aFile = new File(file + ".sbf");
		if (!aFile.delete())
			throw new IOException("Could not delete " + aFile.getPath());
	}
	
	public static boolean isFileNameValid(Context context, String fileName){
		boolean valid = true;
		
		if (fileName.length() == 0 || !charactersValid(fileName))
			return false;
		
		try {
			
			PackageManager pm = context.getPackageManager();
        	ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        	// Only an exception marks the name invalid; the probe file is deleted only when this
        	// call created it, so an existing entry of that name is kept.
        	File tempFile = new File(appInfo.dataDir + "/" + fileName);
        	boolean created = false;
        	
        	try {
        		created = tempFile.createNewFile();
        	} finally {
        		if (created)
        			tempFile.delete();
        	}
			
		} catch (Exception e) {
			valid = false;
		}
		
		return valid;
	}
	
	private static boolean charactersValid(String fileName) {
		
		for (int x = 0; x < fileName.length(); x++) {
			
			if (!Character.isLetterOrDigit(fileName.charAt(x)) && !Character.isSpaceChar(fileName.charAt(x)))
				return false;		
		}
		
		return true;
	}

}
