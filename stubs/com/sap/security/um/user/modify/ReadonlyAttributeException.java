/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.UMException;

/**
 * Thrown when an attribute cannot be changed.
 */
public class ReadonlyAttributeException extends UMException {

	private static final long serialVersionUID = 1L;
}
