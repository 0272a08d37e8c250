/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.role;

import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.ext.UserEx;

import java.util.Set;

/**
 * Gives the roles of a user.
 */
public interface RoleProvider {

	Set<String> getRoles(UserEx user) throws PersistenceException;
}
