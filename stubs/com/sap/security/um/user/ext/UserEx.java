/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.ext;

import com.sap.security.um.user.User;

import java.util.Set;

/**
 * A user with groups and roles.
 */
public interface UserEx extends User {

	Set<String> getGroups();

	boolean hasRole(String roleName);

	Set<String> getRoles();
}
