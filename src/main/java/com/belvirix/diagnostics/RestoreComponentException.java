/*
 * Checked exception holding only a message; clearToStartRestore declares it.
 */
package com.belvirix.diagnostics;

public class RestoreComponentException extends Exception {

	private static final long serialVersionUID = -6900784227459634032L;

	public RestoreComponentException(String msg) {
		super(msg);
	}
	
}
