/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.security.um.user.modify;

import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;

/**
 * A user whose attributes can be changed.
 */
public interface ModifiableUser extends User {

	void setAttribute(String attributeName, String value) throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException;
}
