/*
 * Checked exception whose only state is the message given to Exception.
 */
package com.belvirix.diagnostics;

public class BackupItemException extends Exception
{
	private static final long serialVersionUID = -3204986911240477103L;
	
	public BackupItemException(String msg) {
		super(msg);
	}
}
