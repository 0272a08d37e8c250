/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user;

/**
 * Outcome of a password check.
 */
public enum PasswordCheckResult {
	PWD_OK, PWD_WRONG, PWD_DISABLED
}
