/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.core.jpaas.security.utils.umhelper;

import com.sap.security.um.user.User;

import java.util.concurrent.Callable;

/**
 * Runs code as a given user.
 */
public interface UserContextService {

	<C> C execute(String userName, Callable<C> callable);

	<C> C execute(User user, Callable<C> callable);
}
