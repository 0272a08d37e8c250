/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.service.api;

import com.sap.security.um.role.RoleProvider;

/**
 * Hands out the role provider that the server registered.
 */
public class RoleManagementAccessor {

	private static final RoleManagementAccessor instance = new RoleManagementAccessor();

	private volatile RoleProvider roleProvider;

	public static RoleManagementAccessor getInstance() {
		return instance;
	}

	public RoleProvider getRoleProvider() {
		return roleProvider;
	}

	/**
	 * Called by the server when it registers the role provider.
	 */
	public void setRoleProvider(RoleProvider roleProvider) {
		this.roleProvider = roleProvider;
	}
}
