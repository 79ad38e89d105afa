/*
 * Checked exception carrying nothing beyond the message passed to Exception.
 */
package com.belvirix.diagnostics;

public class RestoreItemException extends Exception
{
	private static final long serialVersionUID = -3905446623651241516L;
	
	public RestoreItemException(String msg) {
		super(msg);
	}

}
