/*
 * Checked exception whose only state is its message string.
 */
package com.belvirix.diagnostics;

public class LicensingException extends Exception {

	private static final long serialVersionUID = 1300419146014925149L;

	public LicensingException(String msg) {
		super(msg);
	}
}
