/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

/**
 * Outcome of setting a password.
 */
public enum PasswordSetResult {
}
