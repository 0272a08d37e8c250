/*
 * Runs a callable with a user session and a session accessor set up for the given user, by name or
 * by User object, and tears both down in a finally block whether the call succeeds or fails.
 */
package com.sap.security.um.provider.neo.local.jakarta;

import com.sap.core.jpaas.security.utils.umhelper.UserContextService;
import com.sap.security.auth.service.UserSession;
import com.sap.security.um.service.api.UserSessionAccessor;
import com.sap.security.um.user.User;

import java.util.concurrent.Callable;

public class UserContextServiceImpl implements UserContextService {
		
	public <C> C execute(String userName,Callable<C> callable) {
		
		try {
			UserSession.initialize(userName);
			UserSessionAccessor.initializeAccessor(userName);
			return callable.call();
		} catch (Exception exc) {
			// Any checked or unchecked exception from setup or from the callable is rethrown
			// wrapped in a RuntimeException, so callers only need to handle one unchecked type.
			throw new RuntimeException(exc);
		}finally {
			// Cleanup runs on every exit path, so the session set up above does not outlive this
			// call.
			UserSession.removeInstance();
			UserSessionAccessor.removeSessionAccessor();
		}			
	}
	
	/* (non-Javadoc)
	 * @see com.sap.core.jpaas.security.utils.umhelper.UserContextService#execute(com.sap.security.um.user.User, java.util.concurrent.Callable)
	 */
	public <C> C execute(User user,Callable<C> callable) {
	
		try {
			UserSession.initialize(user);
			UserSessionAccessor.initializeAccessor(user);
			return callable.call();
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		} finally {
			UserSession.removeInstance();
			UserSessionAccessor.removeSessionAccessor();
		}
	}
	
}
