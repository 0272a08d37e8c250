/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.service.api;

import com.sap.security.um.user.User;

import java.util.Map;
import java.util.TreeMap;

/**
 * The user cache of the session bound to the current thread. Names match ignoring case, as in the
 * user store.
 */
public class UserSessionAccessor {

	private static final ThreadLocal<UserSessionAccessor> current = new ThreadLocal<UserSessionAccessor>();

	private final Map<String, User> users = new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);

	private final String currentUserName;

	private UserSessionAccessor(String currentUserName) {
		this.currentUserName = currentUserName;
	}

	public static void initializeAccessor(String userName) {
		current.set(new UserSessionAccessor(userName));
	}

	/**
	 * Binds an accessor for the user and caches the user in it.
	 */
	public static void initializeAccessor(User user) {
		initializeAccessor(user.getName());
		current.get().putUser(user);
	}

	public static void removeSessionAccessor() {
		current.remove();
	}

	/**
	 * @return the accessor bound to the current thread, or null
	 */
	public static UserSessionAccessor getSessionAccessor() {
		return current.get();
	}

	/**
	 * @return the cached user of the name the accessor was initialized with
	 */
	public User getCurrentUser() {
		return getUser(currentUserName);
	}

	public User getUser(String name) {
		return users.get(name);
	}

	public void putUser(User user) {
		users.put(user.getName(), user);
	}

	public void deleteUser(String name) {
		users.remove(name);
	}
}
