/*
 * Orders AppDetails by app name; any exception, such as a null name, makes the pair compare as
 * equal.
 */
package com.belvirix.mechanic.appbackup;

import java.util.Comparator;

public class AppNameCompare implements Comparator<AppDetails>
{
	@Override
	public int compare(AppDetails first, AppDetails second) 
	{
		int retValue = 0;
		
		try
		{
			retValue = first.getAppName().compareTo(second.getAppName());
		}
		catch(Exception e)
		{
			
		}
		
		return retValue;
	}
}
