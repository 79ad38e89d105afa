/*
 * Reports sessions and screen views to Google Analytics through the shared GoogleAnalyticsTracker
 * instance, gated by the same prefReporting setting as the Flurry backend. Events and errors are
 * accepted but ignored.
 */
package com.belvirix.reporting;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;

public class GoogleAnalytics implements Analytics {
	private Context context = null;
	private GoogleAnalyticsTracker tracker = null;
	
	public GoogleAnalytics(Context context) {
		this.context = context;
		this.tracker = GoogleAnalyticsTracker.getInstance();
	}
	
	public void onStart() {
		if (reportingEnabled()) {
			tracker.start("UA-XXXXXXXX-X", context);
		}
	}
	
	/**
	 * Starts tracking, records the page view, then dispatches at once, so each screen view is sent
	 * immediately.
	 */
	public void onStart(String screenName) {
		if (reportingEnabled()) {			
			tracker.start("UA-XXXXXXXX-X", context);			
			tracker.trackPageView(screenName);			
			tracker.dispatch();
		}
	}
	
	public void onStop() {
		if (reportingEnabled()) {
			tracker.stop();
		}
	}
	
	public void onEvent(String title) {
		//Do nothing
	}
	
	public void onEvent(String title, HashMap<String, String> attribs) {
		//Do nothing
	}
	
	public void onError(String errorId, String message, String errorClass) {
		//Do nothing
	}
	
	/**
	 * Reads the value the settings screen stores under prefReporting, defaulting to false, so
	 * nothing is tracked until the user turns reporting on.
	 */
	private boolean reportingEnabled() {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("prefReporting", false);
	}
}
