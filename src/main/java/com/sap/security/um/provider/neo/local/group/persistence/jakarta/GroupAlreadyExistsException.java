package com.sap.security.um.provider.neo.local.group.persistence.jakarta;

import com.sap.security.um.UMException;

/**
 * Custom exception class to be thrown in case when the group with provided name already exists.
 * 
 *
 */
public class GroupAlreadyExistsException extends UMException {

	/**
	 * Thrown by GroupPersistenceManager.persistGroup when a stored group already has the same
	 * name, compared ignoring case. It is thrown before anything is added or written.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new group already exists exception.
	 *
	 * @param technicalMessage
	 *            the technical message
	 * @param cause
	 *            the cause
	 */
	public GroupAlreadyExistsException(String technicalMessage, Throwable cause) {
		super(technicalMessage, cause);
	}

	/**
	 * Instantiates a new group already exists exception.
	 *
	 * @param technicalMessage
	 *            the technical message
	 */
	public GroupAlreadyExistsException(String technicalMessage) {
		super(technicalMessage);
	}

	/**
	 * Instantiates a new group already exists exception.
	 *
	 * @param cause
	 *            the cause
	 */
	public GroupAlreadyExistsException(Throwable cause) {
		super(cause);
	}

}
