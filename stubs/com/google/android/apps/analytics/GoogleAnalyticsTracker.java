/*
 * Stand-in for the Google Analytics tracker, which can't be had here. It sends nothing: it keeps
 * the open session's account and the page views it was handed, and moves them to dispatched on
 * dispatch, where a caller can read them.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/** The account of the open session, or null when none is open. */
	public String account;
	public final List<String> pageViews = new ArrayList<String>();
	public final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, Context context) {
		account = accountId;
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public boolean dispatch() {
		dispatched.addAll(pageViews);
		pageViews.clear();
		return true;
	}

	public void stop() {
		account = null;
	}
}
