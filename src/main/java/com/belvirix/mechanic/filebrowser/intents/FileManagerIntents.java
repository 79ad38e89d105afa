package com.belvirix.mechanic.filebrowser.intents;

/**
 * Intent actions and extras used by the file browser.
 */
public final class FileManagerIntents
{

	/**
	 * Intent for picking a file.
	 */
	public static final String ACTION_PICK_FILE = "com.belvirix.mechanic.action.PICK_FILE";

	/**
	 * Bundle extra for specifying the title in the top bar.
	 * Uses its default, if not specified.
	 */
	public static final String EXTRA_TITLE = "com.belvirix.mechanic.extra.TITLE";
	
	/**
	 * Bundle extra with text for the button.
	 * Uses its default, if not specified.
	 */
	public static final String EXTRA_BUTTON_TEXT = "com.belvirix.mechanic.extra.BUTTON_TEXT";
	
	/**
	 * Intent for picking a directory.
	 * 
	 */
	public static final String ACTION_PICK_DIRECTORY = "com.belvirix.mechanic.action.PICK_DIRECTORY";
}
