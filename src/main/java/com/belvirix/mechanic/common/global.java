/*
 * Holds shared constants: text settings and two sets of small integer codes, the second reusing
 * the first's values.
 */
package com.belvirix.mechanic.common;

public class global 
{
	public static final String SUPPORT_EMAIL = "beta@vendor.example";
	public static final String SUPPORT_URL = "http://www.vendor.example/support";
	public static final String DEFAULT_FOLDER = "spritebackup"; 
	public static final String preferencePath = "belvirix.backup";
	public static final String ERROR_TITLE = "Device Toolbox";

	public static final int ALL 		= 0;
	public static final int BACKUP 		= 1;
	public static final int BROWSER 	= 2;
	public static final int KILLER		= 3;

	/**
	 * Each alias shares its value with a code above (DEVICE and ALL are 0, STORAGE_CARD and BACKUP
	 * are 1), so a switch cannot use both names of a pair.
	 */
	public static final int DEVICE = ALL;
	public static final int STORAGE_CARD = BACKUP;
	public static final int ONLINE = BROWSER;
}
