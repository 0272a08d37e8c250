/*
 * Holds one user record as read from or written to the JSON users file: name, role set, attributes
 * and password hash. Records are built either empty from a name, then filled by the parser, or
 * from a User plus the roles already stored for it, when saving. Attribute values are kept as
 * arrays, but each setter stores a one-element array and each reader uses only the first element.
 */
package com.sap.security.um.provider.neo.local.user.persistence.jakarta;

import com.sap.security.um.provider.neo.local.jakarta.UserImpl;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PersistenceUserImpl {

	private String name;

	private Set<String> roles;

	/**
	 * Maps attribute name to a one-element value array.
	 */
	private HashMap<String, String[]> attributes;

	private String passwordHash;

	public PersistenceUserImpl(String name) {
		this.name = name;
		this.attributes = new HashMap<String, String[]>();
		this.roles = new HashSet<String>();
	}

	/**
	 * Each listed attribute's single value is copied; the roles set passed in is kept as the same
	 * object, not copied, and null becomes an empty set.
	 */
	public PersistenceUserImpl(User user, Set<String> roles) throws UnsupportedUserAttributeException {

		this.name = user.getName();

		attributes = new HashMap<String, String[]>();
		Set<String> attributeNames = user.listAttributes();

		if (attributeNames != null) {
			Iterator<String> attrIter = attributeNames.iterator();
			while (attrIter.hasNext()) {
				String attrName = attrIter.next();
				String attrValue = user.getAttribute(attrName);
				attributes.put(attrName, new String[]{attrValue});
			}
		}
		
		this.roles = (roles == null) ? new HashSet<String>() : roles;
		
		if (user instanceof UserImpl) {
			// Only a UserImpl carries a hash; any other User gets null, which
			// UserPersistenceManager.persistUser then refuses to write.
			this.passwordHash = ((UserImpl) user).getPasswordHash();
		} else {
			this.passwordHash = null;
		}
	}

	public String getName() {
		return name;
	}
	
	/**
	 * A null or empty name throws; an unknown name or an empty value array gives null.
	 */
	public String getAttribute(String attributeName) throws UnsupportedUserAttributeException {
		if (attributeName == null || attributeName.equals("")) {
			throw new UnsupportedUserAttributeException("Empty or null user attributes are not supported");
		}

		String attrValue[] = attributes.get(attributeName);
		return (attrValue != null && attrValue.length > 0) ? attrValue[0] : null;
	}

	/**
	 * Returns the map's live key set, so changes to the attributes show through it.
	 */
	public Set<String> listAttributes() {
		return attributes.keySet();
	}

	public Set<String> getRoles() {
		return roles;
	}

	/**
	 * Recreates the set if it is null.
	 */
	public void assignRole(String roleName) {
		if (roles == null) {
			roles = new HashSet<String>();
		}
		roles.add(roleName);
	}

	public void removeRole(String roleName) {
		if (roles != null)
			roles.remove(roleName);
	}

	/**
	 * A later value for the same name replaces the earlier one; a null value is stored as a
	 * one-element array holding null.
	 */
	public void setAttribute(String attributeName, String value) throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		if (attributeName == null || attributeName.equals("")) {
			throw new UnsupportedUserAttributeException("Empty or null user attribute names are not supported");
		}
		attributes.put(attributeName, new String[] { value });
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getPasswordHash() {
		return passwordHash;
	}
	
	public HashMap<String, String[]> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// The password hash is not included; findUserByName logs this string at info level.
		return "UserImpl [name=" + name + ", roles=" + roles + ", attributes=" + attributes + "]";
	}
}
