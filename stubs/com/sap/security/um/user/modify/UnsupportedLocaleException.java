/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.UMException;

/**
 * Thrown for a locale that the user store does not support.
 */
public class UnsupportedLocaleException extends UMException {

	private static final long serialVersionUID = 1L;
}
