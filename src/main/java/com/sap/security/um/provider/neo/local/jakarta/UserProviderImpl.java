/*
 * Looks up, creates, saves and deletes users and checks their passwords, keeping them in a JSON
 * users file through UserPersistenceManager, with a session-level user cache from
 * UserSessionAccessor layered on top. The persistence manager is set by the package-private
 * constructor or the setter, or else built lazily by activate() on first use. Reads always ask the
 * file first, and a cached user is returned only when the file also has that name. Saves write the
 * file and then the cache, while deletes clear the cache before the file.
 */
package com.sap.security.um.provider.neo.local.jakarta;

import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.PersistenceUserImpl;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.UserPersistenceManager;
import com.sap.security.um.service.api.UserSessionAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;
import com.sap.security.um.user.modify.ModifiableUser;
import com.sap.security.um.user.modify.ModifiableUserProvider;
import com.sap.security.um.user.modify.UnsupportedUserNameException;
import com.sap.security.um.user.modify.UserAlreadyExistsException;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProviderImpl implements UserProvider, ModifiableUserProvider{

	/**
	 * The base directory comes from the server.config.home system property, or the working
	 * directory "." when it is unset; with "/srv" on Unix the path is
	 * /srv/config_master/com.sap.security.um.provider.neo.local/neousers.json.
	 */
	private static final String NEO_USERS_FILE = System.getProperty("server.config.home", ".") + File.separator +"config_master" + File.separator + "com.sap.security.um.provider.neo.local" + File.separator + "neousers.json";

	private UserPersistenceManager userPersistenceManager;

	private static Logger logger = LoggerFactory.getLogger("com.sap.security.um.provider.neo.local");
	
	/**
	 * The manager stays null here; getUserPersistenceManager fills it on first use.
	 */
	public UserProviderImpl() {
	}

	/**
	 * Binds to the given file directly and skips the configured path and activate().
	 */
	UserProviderImpl(File usersFile) {
		userPersistenceManager = new UserPersistenceManager(usersFile);
	}

	/**
	 * The file is created if absent; on IOException only an error is logged and the field keeps
	 * its previous value.
	 */
	public void activate() {
		try {
			File usersFile = FileUtils.getOrCreateJsonFile(NEO_USERS_FILE);
			userPersistenceManager = new UserPersistenceManager(usersFile);
		} catch (IOException e) {
			logger.error("Cannot create file [" + NEO_USERS_FILE + "]: ", e);
		}
	}

	/**
	 * While the field is null, every call tries activate() again, so a failed creation is retried
	 * on the next access.
	 */
	private UserPersistenceManager getUserPersistenceManager() {
		if (userPersistenceManager == null) {
			activate();
		}
		return userPersistenceManager;
	}

	@Override
	public ModifiableUser createUser(String name) throws PersistenceException, UnsupportedUserNameException {
		// Only ASCII spaces at either end are rejected, and a line feed anywhere in
		// the name.
		if (name == null || name.startsWith(" ") || name.endsWith(" ") || name.indexOf('\n') != -1) {
			throw new UnsupportedUserNameException("User name \"" + name
					+ "\" contains leading spaces, trailing spaces, carriage return character or is null.");
		}
		// An existing user (from the cache or the file) is returned instead of a new one, and
		// nothing is written until persistUser is called.
		User user = getUser(name);
		if (user == null) {
			user = new UserImpl(name);
		}
		return (ModifiableUser)user;
	}

	@Override
	public void deleteUser(String name) throws PersistenceException {
		// The cache entry is removed first, so the session can't keep serving a user whose file
		// entry is being deleted.
		deleteUserFromCache(name);
		getUserPersistenceManager().deleteUser(name);
	}

	@Override
	public ModifiableUser getModifiableUser(String name) throws PersistenceException {
		return (ModifiableUser) getUser(name);
	}

	@Override
	public void persistUser(ModifiableUser user) throws UserAlreadyExistsException, PersistenceException {
		try {
			// Roles already stored for this name are carried over, because the new record takes
			// its roles only from this argument and not from the ModifiableUser.
			PersistenceUserImpl currentPersistenceUser = getUserPersistenceManager().getUser(user.getName());
			Set<String> roles = null;
			if (currentPersistenceUser != null) {
				roles = currentPersistenceUser.getRoles();
			}
			PersistenceUserImpl persistenceUser = new PersistenceUserImpl(user, roles);
			getUserPersistenceManager().persistUser(persistenceUser);
			// The cache is updated only after the file write returned without throwing.
			putUserIntoCache(user);
		} catch (UnsupportedUserAttributeException e) {
			throw new PersistenceException(e);
		}

	}

	@Override
	public User getUser(String name) throws PersistenceException {
		User user = null;
		// The file lookup ignores case, but the cache is then asked with the name exactly as
		// passed.
		PersistenceUserImpl persistenceUser = getUserPersistenceManager().getUser(name);
		if (persistenceUser != null) {
			user = getUserFromCache(name);
			if (user == null) {
				user = new UserImpl(persistenceUser);
			}
		}
		return user;
	}

	@Override
	public User getCurrentUser() throws PersistenceException {
		// A null name makes getUserFromCache return the session's current user, or null without a
		// session accessor.
		return getUserFromCache(null);
	}

	@Override
	public User getUser(X509Certificate certificate) throws PersistenceException {
		// Certificate lookup is not backed by the file and always yields null.
		return null;
	}

	@Override
	public Set<String> searchUser(String attribute, String criteria, SearchOperator operator,
			CaseSensitive preferredCaseSensitivity) {
		// The result is null both when nothing matches and when the attribute name is rejected.
		return getUserPersistenceManager().searchUser(attribute, criteria, operator,
				preferredCaseSensitivity);
	}

	@Override
	public PasswordCheckResult checkUserPassword(String userName, char[] password) throws PersistenceException {
		User user = getUser(userName);
		if (user != null) {
			PasswordCheckResult checkPasswordResult = user.checkPassword(password);
			// Success is reported as null, not PWD_OK, and puts the user into the session cache;
			// other results are passed back unchanged.
			if (checkPasswordResult == PasswordCheckResult.PWD_OK) {
				putUserIntoCache(user);
				return null;
			}
			return checkPasswordResult;
		}

		if (logger.isInfoEnabled()) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("[Authorization & Authentication] User with name: ");
			stringBuilder.append(userName);
			stringBuilder
					.append("[Authorization & Authentication] is not present into neousers.json file. Please check whether it exists trough server adapter's Users type or in the dir: <local_ljs>/config_master/com.sap.security.um.provider.neo.local/neousers.json. If edited by hand try to validate the file with some json validator");
			logger.info(stringBuilder.toString());
		}

		// An unknown name is answered like a wrong password.
		return PasswordCheckResult.PWD_WRONG;
	}

	/**
	 * Replaces the manager outright, so the next call reads the given file.
	 */
	protected void setUserPersitenceManager(File file) {
		userPersistenceManager = new UserPersistenceManager(file);
	}

	/**
	 * Null name selects the current user, any other name a cached user by name; both give null
	 * when no session accessor exists.
	 */
	private User getUserFromCache(String name) {
		UserSessionAccessor userCache = UserSessionAccessor.getSessionAccessor();
		if (userCache != null) {
			if (name == null) {
				return userCache.getCurrentUser();
			}
			return userCache.getUser(name);
		} else {
			logDebugMessage("UserCache is unavailable.");
			return null;
		}
	}

	/**
	 * Without a session accessor this only logs at debug level.
	 */
	private void deleteUserFromCache(String name) {
		UserSessionAccessor userCache = UserSessionAccessor.getSessionAccessor();
		if (userCache != null) {
			userCache.deleteUser(name);
			logDebugMessage("User " + name + " was deleted from cache.");
		} else {
			logDebugMessage("UserCache is unavailable.");
		}
	}

	/**
	 * Called after a successful save or password check; without a session accessor it only logs.
	 */
	private void putUserIntoCache(User user) {
		UserSessionAccessor userCache = UserSessionAccessor.getSessionAccessor();
		if (userCache != null) {
			userCache.putUser(user);
			logDebugMessage("User " + user.getName() + " was added to cache.");
		} else {
			logDebugMessage("UserCache is unavailable.");
		}
	}

	private void logDebugMessage(String message) {
		if (logger.isDebugEnabled())
			logger.debug(message);
	}

}
