/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.auth.service;

import com.sap.security.um.user.User;

/**
 * The session's user, bound to the current thread.
 */
public class UserSession {

	private static final ThreadLocal<Object> sessionUser = new ThreadLocal<Object>();

	public static void initialize(String userName) {
		sessionUser.set(userName);
	}

	public static void initialize(User user) {
		sessionUser.set(user);
	}

	public static void removeInstance() {
		sessionUser.remove();
	}
}
