/*
 * Sends session, event and error reports to the Flurry agent, but only while the prefReporting
 * setting is true; the setting is read again on each call. Sessions start with a key taken from a
 * string resource and end with onEndSession on the same context. sendFileSize turns a byte count
 * into one of nine fixed size bands and reports it as a File_Size attribute on an event named
 * after the file.
 */
package com.belvirix.reporting;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.belvirix.mechanic.R;

import java.util.HashMap;

public class FlurryAnalytics implements Analytics {
	private Context context = null;
	
	public FlurryAnalytics(Context context) {
		this.context = context;
	}
	
	public void onStart() {
		if (reportingEnabled()) {
			FlurryAgent.onStartSession(context, getKey(context));
		}
	}
	
	/**
	 * Screen names are not reported by this backend, so this call does nothing.
	 */
	public void onStart(String screenName) {
	}
	
	public void onStop() {
		if (reportingEnabled()) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	public void onEvent(String title) {
		if (reportingEnabled()) {
			try {
				FlurryAgent.onEvent(title);
			} catch (Exception e) {
				//Errors from the Flurry agent are ignored
			}
		}
	}
	
	public void onEvent(String title, HashMap<String, String> attribs) {
		if (reportingEnabled()) {
			try {
				FlurryAgent.onEvent(title, attribs);
			} catch (Exception e) {
				//Errors from the Flurry agent are ignored
			}
		}
	}
	
	public void onError(String errorId, String message, String errorClass) {
		if (reportingEnabled()) {
			// Unlike the onEvent methods, exceptions thrown here are not caught and reach the
			// caller.
			FlurryAgent.onError(errorId, message, errorClass);
		}
	}
	
	public String getKey(Context context) {
		return context.getResources().getString(R.string.flurry_code);
	}
	
	private boolean reportingEnabled() {
		// PreferenceActivity stores its values in the package name plus "_preferences" by default,
		// so this reads the checkbox the settings screen writes; it is false when unset.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("prefReporting", false);
	}

	//Reports the size group of a file against an Analytics event
	public void sendFileSize(String name, long size) {
		// Spaces become underscores, so "My File" is reported as the event "My_File".
		name = name.replaceAll(" ", "_");
		
		String sizeGroup;
		HashMap<String, String> flurry = new HashMap<String, String>();
		
		// Bands use decimal megabytes of 1,000,000 bytes; for example 7,500,000 fails the first
		// two tests and lands in "5 - 9.99MB".
		if (size >= 0  && size < 1000000) {
			sizeGroup = "< 1MB";
		} else if (size >= 1000000 && size < 5000000){
			sizeGroup = "1 - 4.99MB";
		} else if (size >= 5000000 && size < 10000000){
			sizeGroup = "5 - 9.99MB";
		} else if (size >= 10000000 && size < 20000000){
			sizeGroup = "10 - 19.99MB";
		} else if (size >= 20000000 && size < 50000000){
			sizeGroup = "20 - 49.99MB";
		} else if (size >= 50000000 && size < 100000000){
			sizeGroup = "50 - 99.99MB";
		} else if (size >= 100000000 && size < 500000000){
			sizeGroup = "100 - 499.99MB";
		} else if (size >= 500000000 && size < 1000000000){
			sizeGroup = "500 - 1GB";
		} else {
			sizeGroup = "> 1GB";
		}
		
		flurry.put("File_Size", sizeGroup);
		
		// Goes through onEvent, so nothing is sent while reporting is off, and Flurry errors are
		// swallowed.
		onEvent(name, flurry);
	
	}
}
