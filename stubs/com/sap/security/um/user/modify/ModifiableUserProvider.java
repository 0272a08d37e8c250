/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.user.PersistenceException;

/**
 * Creates, saves and deletes users.
 */
public interface ModifiableUserProvider {

	ModifiableUser createUser(String name) throws PersistenceException, UnsupportedUserNameException;

	void deleteUser(String name) throws PersistenceException;

	ModifiableUser getModifiableUser(String name) throws PersistenceException;

	void persistUser(ModifiableUser user) throws UserAlreadyExistsException, PersistenceException;
}
