/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user;

import com.sap.security.um.UMException;

/**
 * Thrown for an attribute name that the user store does not support.
 */
public class UnsupportedUserAttributeException extends UMException {

	private static final long serialVersionUID = 1L;

	public UnsupportedUserAttributeException(String message) {
		super(message);
	}
}
