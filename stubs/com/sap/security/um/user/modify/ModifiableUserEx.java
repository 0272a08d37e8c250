/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.ext.UserEx;

import java.util.Set;

/**
 * A user with groups and roles whose attributes and groups can be changed.
 */
public interface ModifiableUserEx extends ModifiableUser, UserEx {

	void setAttributeValues(String attributeName, String[] values) throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException;

	void setGroups(Set<String> groups);
}
