/*
 * Checked exception holding only a message; clearToStartBackup declares it.
 */
package com.belvirix.diagnostics;

public class BackupComponentException extends Exception {

	private static final long serialVersionUID = -6900784227459634032L;

	public BackupComponentException(String msg) {
		super(msg);
	}
	
}
