/*
 * Holds one user's name, password hash, multi-valued attributes and groups in memory, and loads
 * the user's roles lazily. The first role access that needs them (getRoles, hasRole for any role
 * other than Everyone, assignRole or removeRole) asks the registered role provider for roles and
 * caches them. Later assignRole and removeRole calls change only that cached set. Password checks
 * compare against the stored hash. setAttribute, setAttributeValues and setGroups change state,
 * while the locale, password, validity and certificate setters throw
 * UnsupportedOperationException.
 */
package com.sap.security.um.provider.neo.local.jakarta;

import com.sap.core.jpaas.security.utils.PasswordHash;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.PersistenceUserImpl;
import com.sap.security.um.service.api.RoleManagementAccessor;
import com.sap.security.um.user.PasswordCheckResult;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.modify.ModifiableUserEx;
import com.sap.security.um.user.modify.PasswordSetResult;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedLocaleException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User wrapper class. For a description of the methods see the {@link ModifiableUserEx} interface.
 * 
 */
public class UserImpl implements ModifiableUserEx
{
	
	private String name;
	
	/**
	 * Null until roles are loaded, and stays null if the provider returns null; role checks then
	 * treat the user as having no roles.
	 */
	private Set<String> roles;	
		
	private Set<String> groups;

	private HashMap<String,String[]> attributes;
	
	
	/**
	 * Set only after a successful provider call, so a failed load is retried on the next role
	 * access.
	 */
	private boolean rolesInitialized;
	
	private String passwordHash;
	
	/**
	 * Counts wrong passwords for this instance; it is only incremented in checkPassword and stops
	 * at Integer.MAX_VALUE instead of wrapping to a negative value.
	 */
	private int failedPasswordChecks; 
	

	/** The Constant USER_GROUP_EVERYONE. */
	public static final String USER_GROUP_EVERYONE = "EVERYONE";
	
	/**
	 * Matched case-insensitively by hasRole, which grants this role to every user without loading
	 * roles.
	 */
	public static final String USER_ROLE_EVERYONE = "Everyone";
	
	private static Logger logger = LoggerFactory
			.getLogger("com.sap.security.um.provider.neo.local");

	public UserImpl(String name)
	{
		this.name = name;
		this.attributes = new HashMap<String, String[]>();
		this.rolesInitialized = false;
		
	}
	
	/**
	 * Attributes are copied into a new map, so adding or removing attributes here does not change
	 * the persistence user's map, though the value arrays themselves are shared until replaced;
	 * roles and groups are left unset.
	 */
	public UserImpl(PersistenceUserImpl persistenceUser)
	{
		this.name = persistenceUser.getName();
		this.attributes = new HashMap<String, String[]>();
		HashMap<String, String[]> pAttr = persistenceUser.getAttributes();
		if (pAttr != null) {
			this.attributes.putAll(pAttr);
		}
		this.passwordHash = persistenceUser.getPasswordHash();
		this.rolesInitialized = false;		
	}
	
	/**
	 * @see com.sap.security.um.user.User#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @see com.sap.security.um.user.User#checkPassword(char[])
	 */
	public PasswordCheckResult checkPassword(char[] password) throws PersistenceException {		
		
		// A user with no stored hash cannot log in by password: the result is PWD_DISABLED and the
		// input is never hashed.
		if (this.passwordHash != null) {
			PasswordHash pwdHash = new PasswordHash(password);
			try {
				if (pwdHash.checkHash(this.passwordHash)) {
					return PasswordCheckResult.PWD_OK;
				} else {					
					logger.info("[Authentication & Authorization] Provided password does not match the one written into neousers.json file.");
					if (failedPasswordChecks < Integer.MAX_VALUE) {
						failedPasswordChecks++;
					}
					return PasswordCheckResult.PWD_WRONG;
				}
			} catch (Exception e) {				
				// Any failure during hashing surfaces as an unchecked exception rather than as a
				// wrong-password result, and the counter is not incremented.
				throw new RuntimeException("Cannot execute password check.",e);
			}
		}
		
		return PasswordCheckResult.PWD_DISABLED;
	}

	/**
	 * @see com.sap.security.um.user.UserAttributes#getAttribute(String)
	 */
	public String getAttribute(String attributeName)
			throws UnsupportedUserAttributeException
	{
		if ((attributeName == null) || (attributeName.equals("")))
		{
			throw new UnsupportedUserAttributeException(
					"Empty or null user attributes are not supported");
		}

		String[] attrValue = this.attributes.get(attributeName);
		// Only the first value of a multi-valued attribute is returned; for example stored
		// {"a","b"} yields "a", while an empty array or a missing key yields null.
		return (attrValue != null && attrValue.length > 0) ? attrValue[0]
				: null;
	}

	/**
	 * @see com.sap.security.um.user.UserAttributes#listAttributes()
	 */
	public Set<String> listAttributes()
	{
		HashSet<String> result = new HashSet<String>();
		Set<String> attrList = this.attributes.keySet();
		if (attrList != null)
		{
			result.addAll(attrList);
		}
		return result;
	}

	/**
	 * @see com.sap.security.um.user.UserAttributes#getLocale()
	 */
	public Locale getLocale()
	{
		return Locale.US;
	}

	/**
	 * @see com.sap.security.um.user.ext.UserEx#hasRole(java.lang.String)
	 */
	public boolean hasRole(String roleName)
	{
		// For example hasRole("EVERYONE") or hasRole("everyone") returns true at once, while every
		// other name is matched case-sensitively against the loaded set.
		if (roleName.equalsIgnoreCase(USER_ROLE_EVERYONE)) {
			if (logger.isDebugEnabled()) {
				logger.debug("User " + this.name + " has role Everyone");
			}
			return true;
		}
		if (!this.rolesInitialized)
		{
			initializeRoles();
		}
		if (this.roles != null)
		{
			return this.roles.contains(roleName);
		}
		return false;
	}

	/**
	 * @see com.sap.security.um.user.ext.UserEx#isValid(java.util.Calendar)
	 */
	public boolean isValid(Calendar date)
	{
		return true;
	}

	/**
	 * @see com.sap.security.um.user.ext.UserEx#getRoles()
	 */
	public Set<String> getRoles()
	{
		if (!this.rolesInitialized)
		{
			initializeRoles();
		}
		HashSet<String> result = new HashSet<String>();
		if (this.roles != null)
		{
			result.addAll(this.roles);
		}
		return result;
	}

	/**
	 * Synchronized, and the flag is checked again inside, so concurrent first accesses load roles
	 * only once.
	 */
	private synchronized void initializeRoles()
	{
		if (!this.rolesInitialized)
		{
			try
			{
				// Any roles held before are discarded, so if the provider throws, roles stays null
				// and role checks return false until a retry succeeds.
				this.roles = null;
				// The provider receives this user; RoleProviderImpl, for one, reads its name and
				// groups and always adds Everyone to the result.
				Set<String> providedRoles = RoleManagementAccessor.getInstance()
						.getRoleProvider().getRoles(this);
				if (providedRoles != null)
				{
					this.roles = new HashSet<String>();
					this.roles.addAll(providedRoles);
				}

				this.rolesInitialized = true;
			} catch (PersistenceException e)
			{
				// The exception is logged and not rethrown, and the flag stays false, so the
				// calling role method carries on with whatever roles holds.
				logger.error("Couldn't initialize roles");
			}
		}
	}

	/**
	 * @see com.sap.security.um.user.ext.UserEx#assignRole(java.lang.String)
	 */
	public void assignRole(String roleName)
	{
		if (!this.rolesInitialized)
		{
			initializeRoles();
		}

		// Needed when the provider returned null, so that the assigned role still has a set to go
		// into.
		if (this.roles == null)
		{
			this.roles = new HashSet<String>();
		}

		this.roles.add(roleName);
	}

	/**
	 * @see com.sap.security.um.user.ext.UserEx#removeRole(java.lang.String)
	 */
	public void removeRole(String roleName)
	{
		// Roles are loaded first, as in assignRole, so a later load cannot bring the role back.
		if (!this.rolesInitialized)
		{
			initializeRoles();
		}
		if (this.roles != null)
		{
			this.roles.remove(roleName);
		}
	}
	
	


	public void setAttribute(String attributeName, String value)
			throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException,
			ReadonlyAttributeException
	{
		if ((attributeName == null) || (attributeName.equals("")))
		{
			throw new UnsupportedUserAttributeException(
					"Empty or null user attribute names are not supported");
		}

		// Replaces any existing values with a single-element array; a null value is stored as
		// {null}, which getAttribute then returns as null.
		this.attributes.put(attributeName, new String[] { value });
	}

	public void setLocale(Locale locale) throws UnsupportedLocaleException,
			ReadonlyAttributeException
	{
		throw new UnsupportedOperationException();
	}

	public PasswordSetResult setPassword(char[] initialPassword)
	{
		throw new UnsupportedOperationException();
	}

	public PasswordSetResult setPassword(char[] currentPassword,
			char[] newPassword)
	{
		throw new UnsupportedOperationException();
	}

	public void setValidity(Calendar notBefore, Calendar notOnOrAfter)
			throws IllegalArgumentException, ReadonlyAttributeException
	{
		throw new UnsupportedOperationException();
	}

	public void setX509Certificate(X509Certificate certificate)
			throws ReadonlyAttributeException
	{
		throw new UnsupportedOperationException();
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "UserImpl [name=" + name + ", roles=" + roles + ", groups=" + groups + ", attributes="
				+ attributes + "]";
	}

	/**
	 * Gets the password hash.
	 *
	 * @return the passwordHash
	 */	
	public String getPasswordHash() {
		return passwordHash;
	}


	/**
	 * Gets the attribute values.
	 *
	 * @param attributeName the attribute name
	 * @return a copy of the attribute array, or null if the attribute is not set
	 */
	public String[] getAttributeValues(String attributeName) {		
		String[] attrValue = this.attributes.get(attributeName);
		if(attrValue !=null) {
			String[] result = new String[attrValue.length];
			// A copy is returned so that callers cannot change the stored values through the
			// array.
			System.arraycopy(attrValue, 0, result, 0, attrValue.length);	
			return result;
		} else {
			return null;
		}					
	}
	
	
	/* (non-Javadoc)
	 * @see com.sap.security.um.user.UserAttributes#getGroups()
	 */
	@Override
	public Set<String> getGroups() {
		HashSet<String> result = new HashSet<String>();
		if (groups != null)
		{
			result.addAll(groups);
		}
		return result;
	}
	
	/**
	 * Set a new attributes map on the user or remove an existing attribute.
	 * If the attribute exists, its values will be replaced.
	 * If the values array is null, then the attribute will be removed.
	 * 
	 * @param attributeName
	 * @param values
	 * @throws UnsupportedUserAttributeException
	 * @throws UnsupportedUserAttributeValueException
	 * @throws ReadonlyAttributeException
	 */
	@Override
	public void setAttributeValues(String attributeName, String[] values) throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		// The input is copied, so later changes to the caller's array do not reach this user; a
		// null array removes the attribute instead of storing it.
		String[] valuesCopy = null;
		if(values!=null) {
			valuesCopy = new String[values.length];
			System.arraycopy(values, 0, valuesCopy, 0, values.length);
			this.attributes.put(attributeName,valuesCopy);
		} else {
			this.attributes.remove(attributeName);
		}
	}
	
	@Override
	public void setGroups(Set<String> groups) {
		// Cleared first, so a null argument leaves the user with no groups, which getGroups
		// reports as an empty set.
		this.groups = null;
		if (groups != null)
		{
			this.groups = new HashSet<String>();
			this.groups.addAll(groups);
		}
	}


	}
