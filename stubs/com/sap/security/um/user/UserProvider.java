/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * Looks users up, searches them and checks their passwords.
 */
public interface UserProvider {

	/**
	 * How a search criterion is matched.
	 */
	enum SearchOperator {
		EQUALS
	}

	/**
	 * Whether a search compares case-sensitively.
	 */
	enum CaseSensitive {
		YES, NO
	}

	User getUser(String name) throws PersistenceException;

	User getCurrentUser() throws PersistenceException;

	User getUser(X509Certificate certificate) throws PersistenceException;

	Set<String> searchUser(String attribute, String criteria, SearchOperator operator,
			CaseSensitive preferredCaseSensitivity);

	PasswordCheckResult checkUserPassword(String userName, char[] password) throws PersistenceException;
}
