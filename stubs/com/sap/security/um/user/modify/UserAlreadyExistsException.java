/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.UMException;

/**
 * Thrown when a user to be created exists already.
 */
public class UserAlreadyExistsException extends UMException {

	private static final long serialVersionUID = 1L;
}
