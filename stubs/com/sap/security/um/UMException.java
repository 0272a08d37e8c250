/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um;

/**
 * Checked base exception of the user management API.
 */
public class UMException extends Exception {

	private static final long serialVersionUID = 1L;

	public UMException() {
	}

	public UMException(String message) {
		super(message);
	}

	public UMException(String message, Throwable cause) {
		super(message, cause);
	}

	public UMException(Throwable cause) {
		super(cause);
	}
}
