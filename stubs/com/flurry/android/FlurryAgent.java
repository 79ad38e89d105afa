/*
 * Stand-in for the Flurry analytics agent, which can't be had here. It sends nothing: it keeps
 * the open session's key and the events and errors it was handed, where a caller can read them.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	/** The key of the open session, or null when no session is open. */
	public static String sessionKey;
	/** Each event's name, followed by its attributes when it had any. */
	public static final List<String> events = new ArrayList<String>();
	public static final List<String> errors = new ArrayList<String>();

	public static void onStartSession(Context context, String key) {
		sessionKey = key;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void onEvent(String eventId) {
		events.add(eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		errors.add(errorId + ": " + message + " (" + errorClass + ")");
	}
}
