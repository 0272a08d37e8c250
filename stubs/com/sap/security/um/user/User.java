/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user;

import java.util.Set;

/**
 * A user of the user store.
 */
public interface User {

	String getName();

	PasswordCheckResult checkPassword(char[] password) throws PersistenceException;

	String getAttribute(String attributeName) throws UnsupportedUserAttributeException;

	Set<String> listAttributes();
}
