/*
 * Reads and writes users in a JSON file holding a top-level "Users" array, where each entry has
 * UID, Password, a Roles string array and an Attributes array of attributeName/attributeValue
 * objects. The parsed document is kept in parsedUsersFile and re-read from disk whenever the
 * file's modification time has grown since the last check, which happens on each lookup through
 * getAllUsers. Lookups match the UID ignoring case and rebuild PersistenceUserImpl objects from
 * the JSON each time. Saves and deletes change the in-memory document and then overwrite the whole
 * file with pretty-printed Gson output.
 */
package com.sap.security.um.provider.neo.local.user.persistence.jakarta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.UMException;
import com.sap.security.um.provider.neo.local.jakarta.JsonUtils;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.UserProvider;
import com.sap.security.um.user.modify.ReadonlyAttributeException;
import com.sap.security.um.user.modify.UnsupportedUserAttributeValueException;
import com.sap.security.um.user.modify.UserAlreadyExistsException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPersistenceManager {

	public static final String LOCATION = "com.sap.security.um.provider.neo.local";
	private static final String ATTRIBUTE_VALUE = "attributeValue", ATTRIBUTE_NAME = "attributeName",
			ATTRIBUTES = "Attributes", ROLES = "Roles", PASSWORD = "Password", UID = "UID", USERS_NODE = "Users";

	private static Logger logger = LoggerFactory.getLogger("com.sap.security.um.provider.neo.local");

	/**
	 * Last modification time seen, in milliseconds, compared by isFileModified.
	 */
	private long userFileLastModified;

	private File userInfoFile;

	private String userFileContents;

	private JsonObject parsedUsersFile;
	
	private JsonUtils jsonUtils;

	/**
	 * Malformed JSON is logged and replaced by an empty object, so the manager starts with no
	 * users; the timestamp is taken after the read so the same content is not parsed again.
	 */
	public UserPersistenceManager(File userInfoFile) {
		jsonUtils = JsonUtils.getInstance();
		this.userInfoFile = userInfoFile;
		userFileContents = FileUtils.readFile(userInfoFile);
		try {
			parsedUsersFile = jsonUtils.parseJSONText(userFileContents);
		} catch (JsonSyntaxException exc) {
			logger.error(
					"[Authentication & Authorization] neousers.json file is malformed. Try to edit the file trough server adapter's Users tab or manually by editing it in the dir: <local_ljs>/config_master/com.sap.security.um.provider.neo.local/neousers.json. If edited by hand try to validate the file with some json validator.",
					exc);
			parsedUsersFile = new JsonObject();
		}
		userFileLastModified = userInfoFile.lastModified();
	}

	/**
	 * Returns null when no UID matches; attribute errors while rebuilding users become a
	 * PersistenceException.
	 */
	public PersistenceUserImpl getUser(String name) throws PersistenceException {

		try {
			return findUserByName(name);
		} catch (UMException exc) {
			throw new PersistenceException("Some user attributes are not supported", exc);
		}
	}

	public Set<String> searchUser(String attribute, String criteria, UserProvider.SearchOperator operator,
			UserProvider.CaseSensitive preferredCaseSensitivity) {
		try {
			return searchUserByAttribute(attribute, criteria, operator, preferredCaseSensitivity);
		} catch (UMException e) {
			// Reached for example when attribute is null or empty, since getAttribute throws for
			// such names; the caller gets null just as for no match.
			logger.warn("Some user attributes are not supported ", e);
			return null;
		}

	}

	public void persistUser(PersistenceUserImpl user) throws UserAlreadyExistsException, PersistenceException {

		// Such records come from users that are not UserImpl, since only those carry a hash.
		if (user.getPasswordHash() == null) {
			if (logger.isInfoEnabled()) {
				logger.info("User with name " + user.getName()
						+ " won't be persisted into json file, because it has no password set");
			}
			throw new PersistenceException("User with name " + user.getName()
					+ " won't be persisted into json file, because it has no password set");
		}
		
		try {
			// Replace is delete then append. Delete writes the file once, and the record moves to
			// the end of the array. A PersistenceException inside this block is logged and rethrown.
			deleteUser(user.getName());
			// The new entry is appended to the in-memory document, which deleteUser may just have
			// replaced; the file is written next.
			updateExistingCacheWithNewUser(user, parsedUsersFile);

			Gson gsonFileContentsBuilder = new GsonBuilder().setPrettyPrinting().create();

			updateFile(gsonFileContentsBuilder);
		} catch (PersistenceException e) {
			logger.debug("User can't be updated", e);
			throw e;
		}
	}

	/**
	 * The entry is located case-insensitively, and every entry whose UID matches name ignoring case
	 * is dropped. The rebuilt document holds only the Users node, so other top-level keys are
	 * discarded.
	 */
	public void deleteUser(String name) throws PersistenceException {
		try {
			PersistenceUserImpl userToDelete = findUserByName(name);
			JsonObject parsedUsersFileToReplace = new JsonObject();
 			// When the name is not found, neither the document nor the file is touched.
 			if (userToDelete != null) {
				JsonElement jsonElement = parsedUsersFile.get(USERS_NODE);
				JsonArray usersArray = jsonElement.getAsJsonArray();
				JsonArray arrayWithoutDeletedUser = new JsonArray();
				Iterator<JsonElement> iterator = usersArray.iterator();
				while (iterator.hasNext()) {
					JsonElement userElement = iterator.next();
					JsonObject jsonUserObject = userElement.getAsJsonObject();
					String uid = jsonUserObject.get(UID).getAsString();
					// Every entry with a matching UID is skipped, so case variants of the same
					// name are all removed.
					if (!uid.equalsIgnoreCase(name)) {
						arrayWithoutDeletedUser.add(userElement);
					}
				}
				parsedUsersFileToReplace.add(USERS_NODE, arrayWithoutDeletedUser);
				parsedUsersFile = parsedUsersFileToReplace;
				Gson gsonFileContentsBuilder = new GsonBuilder().setPrettyPrinting().create();
				// Writing bumps the file's modification time, so the next lookup re-parses the
				// content just written.
				updateFile(gsonFileContentsBuilder);
			}
		} catch (UMException exc) {
			throw new PersistenceException("Some user attributes are not supported", exc);
		}
	}

	/**
	 * The whole file is overwritten with the current document.
	 */
	private void updateFile(Gson builder) {
		String jsonToWrite = builder.toJson(parsedUsersFile);
		FileUtils.writeFile(userInfoFile, jsonToWrite);
	}
	
	/**
	 * The Users array is created when parsedCache has none. Only the first value of each attribute
	 * is written, and an attribute whose value is null is left out.
	 */
	private void updateExistingCacheWithNewUser(PersistenceUserImpl user, JsonObject parsedCache)
			throws PersistenceException {
		String userName = user.getName();
		JsonObject jsonUserToAdd = new JsonObject();
		jsonUserToAdd.add(UID, new JsonPrimitive(userName));

		String passHash = user.getPasswordHash();
		// persistUser has already checked that the hash is not null.
		jsonUserToAdd.add(PASSWORD, new JsonPrimitive(passHash));

		Set<String> rolesToAdd = user.getRoles();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Gson turns the role set into a JSON string array; an empty set gives [].
		JsonElement rolesElement = gson.toJsonTree(rolesToAdd);
		jsonUserToAdd.add(ROLES, rolesElement);

		HashMap<String, String[]> attributesToAdd = user.getAttributes();
		Set<String> keySet = attributesToAdd.keySet();
		JsonArray arrayOfAttributes = new JsonArray();
		for (String key : keySet) {
			if (attributesToAdd.get(key)[0] == null) {
				continue;
			}
			JsonObject attributeObject = new JsonObject();
			attributeObject.add(ATTRIBUTE_NAME, new JsonPrimitive(key));
			attributeObject.add(ATTRIBUTE_VALUE, new JsonPrimitive(attributesToAdd.get(key)[0]));
			arrayOfAttributes.add(attributeObject);
		}
		jsonUserToAdd.add(ATTRIBUTES, arrayOfAttributes);

		// The cast assumes the Users value, when present, is an array.
		JsonArray jsonElement = (JsonArray) parsedCache.get(USERS_NODE);
		if (jsonElement == null) {
			jsonElement = new JsonArray();
			parsedCache.add(USERS_NODE, jsonElement);
		}
		jsonElement.add(jsonUserToAdd);
	}

	private Set<String> searchUserByAttribute(String attribute, String criteria, UserProvider.SearchOperator operator,
			UserProvider.CaseSensitive preferredCaseSensitivity)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		// getAllUsers checks the file again, so this first refresh only moves the stored timestamp
		// forward.
		refreshUserFileContents(userInfoFile);
		Set<PersistenceUserImpl> allUsers = getAllUsers();
		Set<String> usersToReturn = new HashSet<String>();
		for (PersistenceUserImpl userImpl : allUsers) {
			String matchedUserName = matchUserName(attribute, criteria, preferredCaseSensitivity, userImpl);
			if (matchedUserName != null) {
				usersToReturn.add(matchedUserName);
			}
		}
		// No matches give null rather than an empty set.
		if (usersToReturn.size() == 0) {
			return null;
		}
		return usersToReturn;
	}

	/**
	 * Only CaseSensitive.YES compares exactly; any other value, including null, ignores case. With
	 * value "Anna" and criteria "anna", NO matches and YES does not.
	 */
	private String matchUserName(String attribute, String criteria, UserProvider.CaseSensitive preferredCaseSensitivity,
			PersistenceUserImpl userImpl) throws UnsupportedUserAttributeException {
		String attributeValue = userImpl.getAttribute(attribute);
		if (attributeValue == null) {
			return null;
		}
		if (UserProvider.CaseSensitive.YES.equals(preferredCaseSensitivity)) {
			if (attributeValue.equals(criteria)) {
				return userImpl.getName();
			}
		} else {
			if (attributeValue.equalsIgnoreCase(criteria)) {
				return userImpl.getName();
			}
		}
		return null;
	}

	/**
	 * Users come from a HashSet, so if two UIDs differ only by case, which one is returned is not
	 * fixed.
	 */
	private PersistenceUserImpl findUserByName(String userName)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		Set<PersistenceUserImpl> allUsers = getAllUsers();
		if (logger.isInfoEnabled()) {
			logger.info("[Authentication & Authorization] Now searching for user with name " + userName);
		}
		for (PersistenceUserImpl userImpl : allUsers) {
			if (userImpl.getName().equalsIgnoreCase(userName)) {
				if (logger.isInfoEnabled()) {
					logger.info("[Authentication & Authorization] user found : " + userImpl);
				}
				return userImpl;
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("[Authentication & Authorization] Could not find user with name " + userName
					+ " The user is not available. Try to search the user via the server adapter Users tab or into file <local_ljs_home>/config_master/com.sap.security.um.provider.neo.local/neousers.json");
		}
		return null;
	}

	/**
	 * Each call builds new objects from the JSON, so changes to them never reach the file; a
	 * missing or non-array Users node gives an empty set.
	 */
	private Set<PersistenceUserImpl> getAllUsers() throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		refreshUserFileContents(userInfoFile);

		Set<PersistenceUserImpl> result = new HashSet<PersistenceUserImpl>();
		JsonElement jsonElement = parsedUsersFile.get(USERS_NODE);
		if (jsonElement != null && jsonElement.isJsonArray()) {

			JsonArray asJsonArray = jsonElement.getAsJsonArray();
			Iterator<JsonElement> iterator = asJsonArray.iterator();
			while (iterator.hasNext()) {
				JsonElement nextElement = iterator.next();
				PersistenceUserImpl convertedToUser = convertToUser(nextElement);
				if (convertedToUser != null) {
					result.add(convertedToUser);
				}
			}
		}
		return result;
	}

	/**
	 * A reload of a malformed file is not caught here, so its JsonSyntaxException goes to the
	 * caller.
	 */
	private void refreshUserFileContents(File fileWithUsers) {
		if (isFileModified()) {
			userFileContents = FileUtils.readFile(fileWithUsers);
			parsedUsersFile = jsonUtils.parseJSONText(userFileContents);
		}
	}

	/**
	 * Each entry must have UID and Password; Roles and Attributes may be absent.
	 */
	private PersistenceUserImpl convertToUser(JsonElement userElement) throws UnsupportedUserAttributeException,
			UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		JsonObject jsonUserObject = userElement.getAsJsonObject();
		JsonElement jsonElement = jsonUserObject.get(UID);
		String userId = jsonElement.getAsString();
		PersistenceUserImpl userToReturn = new PersistenceUserImpl(userId);
		String userPass = jsonUserObject.get(PASSWORD).getAsString();
		userToReturn.setPasswordHash(userPass);
		JsonElement roles = jsonUserObject.get(ROLES);
		assignUserRoles(roles, userToReturn);
		JsonElement attributes = jsonUserObject.get(ATTRIBUTES);
		assignUserAttributes(attributes, userToReturn);

		return userToReturn;
	}

	private void assignUserAttributes(JsonElement attributes, PersistenceUserImpl user)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		if (attributes != null && attributes.isJsonArray()) {
			JsonArray attributesArray = attributes.getAsJsonArray();
			Iterator<JsonElement> iterator = attributesArray.iterator();
			while (iterator.hasNext()) {
				JsonElement nextElement = iterator.next();
				assignSingleAttribute(user, nextElement);
			}
		}
	}

	private void assignSingleAttribute(PersistenceUserImpl user, JsonElement nextElement)
			throws UnsupportedUserAttributeException, UnsupportedUserAttributeValueException, ReadonlyAttributeException {
		JsonObject attributeObject = nextElement.getAsJsonObject();
		JsonElement attributeNameElement = attributeObject.get(ATTRIBUTE_NAME);
		JsonElement attributeValueElement = attributeObject.get(ATTRIBUTE_VALUE);
		// Pairs lacking a name or a value are skipped; a later pair with the same name overwrites
		// an earlier one.
		if (attributeNameElement != null && attributeValueElement != null) {
			String attributeName= attributeNameElement.getAsString();
			String attributeValue = attributeValueElement.getAsString();
			user.setAttribute(attributeName, attributeValue);
		}

	}

	private void assignUserRoles(JsonElement roles, PersistenceUserImpl user) {
		if (roles == null || !roles.isJsonArray()) {
			return;
		}
		JsonArray rolesArray = roles.getAsJsonArray();
		Iterator<JsonElement> iterator = rolesArray.iterator();
		while (iterator.hasNext()) {
			JsonElement nextRole = iterator.next();
			String roleName = nextRole.getAsString();
			user.assignRole(roleName);
		}
	}

	/**
	 * The stored time is updated on every call, so a change is reported once: stored 1000 and file
	 * 2000 give true and store 2000, and the next call gives false. An equal or older time never
	 * counts as a change.
	 */
	private boolean isFileModified() {
		boolean isFileModified = userInfoFile.lastModified() > userFileLastModified;
		userFileLastModified = userInfoFile.lastModified();
		return isFileModified;
	}

	/**
	 * Null means the user is unknown; any failure, checked or not, becomes a PersistenceException.
	 */
	public Set<String> getRoles(String userName) throws PersistenceException {
		try {
			PersistenceUserImpl user = findUserByName(userName);
			if (user == null) {
				return null;
			}
			return user.getRoles();
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

}
