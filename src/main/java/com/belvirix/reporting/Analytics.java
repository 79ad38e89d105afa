/*
 * Defines the reporting calls a backend must support: session start and stop, named screens,
 * events with optional attributes, and errors.
 */
package com.belvirix.reporting;

import java.util.HashMap;

public interface Analytics {
	public void onStart();
	public void onStart(String screenName);
	public void onStop();
	public void onEvent(String title);
	public void onEvent(String title, HashMap<String, String> attribs);
	public void onError(String errorId, String message, String errorClass);
}
