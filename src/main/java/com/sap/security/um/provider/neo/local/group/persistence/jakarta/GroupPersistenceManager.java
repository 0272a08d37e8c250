package com.sap.security.um.provider.neo.local.group.persistence.jakarta;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.jakarta.JsonUtils;
import com.sap.security.um.user.PersistenceException;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class that takes care for the core group operations of loading, searching and manipulation of group data.
 * 
 */
public class GroupPersistenceManager {
	
	/** The Constant LOCATION. */
	public static final String LOCATION = "com.sap.security.um.provider.neo.local";
	
	/** The Constant ROLES. */
	private static final String ROLES = "Roles";
	
	/** The Constant UID. */
	private static final String UID = "UID";
	
	/** The Constant GROUPS_NODE. */
	private static final String GROUPS_NODE = "Groups";
	
	/** The logger. */
	private static Logger logger = LoggerFactory
			.getLogger(LOCATION);
	
	/** The group file last modified. */
	private long groupFileLastModified;
	
	/** The group info file. */
	private File groupInfoFile;
	
	/** The group file contents. */
	private String groupFileContents;
	
	/** The parsed groups file. */
	private JsonObject parsedGroupsFile;

	/** The json utils. */
	private JsonUtils jsonUtils = JsonUtils.getInstance();
	
	
	/**
	 * Instantiates a new group persistence manager.
	 *
	 * @param groupInfoFile the group info file
	 */
	public GroupPersistenceManager(File groupInfoFile) {
		this.groupInfoFile = groupInfoFile;
		// The timestamp is taken right after reading, so isFileModified later reloads only when
		// the file on disk is newer than this read.
		this.groupFileContents = FileUtils.readFile(groupInfoFile);	
		this.groupFileLastModified = groupInfoFile.lastModified();		
		try {
			this.parsedGroupsFile = this.jsonUtils.parseJSONText(groupFileContents);						
		} catch (JsonSyntaxException exc)  {
		    logger.error("[Authentication & Authorization] neogroups.json file is malformed."
					+ " Try to edit the file trough server adapter's groups tab or manually by editing it in the dir:"
					+ " <local_ljs>/config_master/" + LOCATION +"/neogroups.json."
					+ " If edited by hand try to validate the file with some json validator.", exc);
			// A malformed file gives an empty cache, so lookups find no groups and construction
			// does not fail.
			this.parsedGroupsFile = new JsonObject();
		}
	}
	

	/**
	 * Gets the group.
	 *
	 * @param name the name
	 * @return the requested group (with the requested name) if exists or null otherwise
	 * @throws PersistenceException the persistence exception
	 */
	public GroupImpl getGroup(String name) throws PersistenceException {
		return findGroupByName(name);
	}
		
	/**
	 * Adds group information to neogroups.json file.
	 *
	 * @param group the group
	 * @throws GroupAlreadyExistsException the group already exists exception
	 */
	public void persistGroup(GroupImpl group) throws GroupAlreadyExistsException {				
		// The cache is reloaded from disk first if the file changed, so the new group is appended
		// to the latest contents before the whole cache is written back.
		refreshGroupFileContents(this.groupInfoFile);
		updateExistingCacheWithNewGroup(group,parsedGroupsFile);
		Gson gsonFileContentsBuilder = new GsonBuilder().setPrettyPrinting().create();
		updateFile(gsonFileContentsBuilder);
	}
	
	/**
	 * Deletes a group from neogroups.json file.
	 *
	 * @param name - the name of the group to be deleted
	 * @throws PersistenceException the persistence exception
	 */
	public void deleteGroup(String name) throws PersistenceException {
		
		 // Only the Groups node is carried into the replacement object. Any other top-level keys
		 // in the file are dropped when it is rewritten.
		 GroupImpl groupToDelete = findGroupByName(name);
		 JsonObject parsedGroupsFileToReplace = new JsonObject();
		 if (groupToDelete != null) {
		 		   JsonElement jsonElement = parsedGroupsFile.get(GROUPS_NODE);
				   JsonArray groupsArray = jsonElement.getAsJsonArray();							
					JsonArray arrayWithoutDeletedGroup = new JsonArray();
					Iterator<JsonElement> iterator = groupsArray.iterator();
					while(iterator.hasNext()) {
							   JsonElement groupElement = iterator.next();	
							   JsonObject jsonGroupObject = groupElement.getAsJsonObject();							   
							   JsonElement uidElement = jsonGroupObject.get(UID);							  
							   String uid = uidElement.getAsString();							  
							   // Every entry whose UID matches ignoring case is left out. Names
							   // differing only in case, such as "Admins" and "admins", are all
							   // removed.
							   if (!uid.equalsIgnoreCase(name)) {
								   arrayWithoutDeletedGroup.add(groupElement);
							   } 
															   
					  }						
																		
				  parsedGroupsFileToReplace.add(GROUPS_NODE, arrayWithoutDeletedGroup);
				  this.parsedGroupsFile = parsedGroupsFileToReplace;
				  Gson gsonFileContentsBuilder = new GsonBuilder().setPrettyPrinting().create();
				  updateFile(gsonFileContentsBuilder);		 				 		
			}
	}
	
	
	
	/**
	 * Updates the file and writes the cache json data in it.
	 *
	 * @param builder the builder
	 */		
	private void updateFile(Gson builder){			
		String jsonToWrite = builder.toJson(parsedGroupsFile);	
		FileUtils.writeFile(this.groupInfoFile, jsonToWrite);							
	}
	
	/**
	 * Updates the file contents if the file was modified and then adds the group to the "Groups" array
	  Group example:
	  "Groups": [
			    {
			      "UID": "test",
			      "Roles": [
			        "Read",
			        "Write"
			      ]
			    }
		]
	 *
	 * @param group - the group to be added to the existing JSON
	 * @param parsedCache the parsed cache - stores previous neogroups.json data
	 * @throws GroupAlreadyExistsException the group already exists exception
	 */	
	private void updateExistingCacheWithNewGroup(GroupImpl group, JsonObject parsedCache) throws GroupAlreadyExistsException {
		
		// Goes through getAllGroups, which refreshes the cache first, so the check sees edits made
		// to the file by hand.
		if (findGroupByName(group.getName()) != null) {
			throw new GroupAlreadyExistsException("Group with name " + group.getName() +  " already exists");
		}
		JsonObject jsonGroupToAdd = new JsonObject();
		jsonGroupToAdd.add(UID,new JsonPrimitive(group.getName()));
		Set<String> rolesToAdd = group.getRoles();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// A group with no roles has a null set, which becomes JsonNull. When read back, a
		// non-array Roles value leaves the group without roles.
		JsonElement rolesElement = gson.toJsonTree(rolesToAdd);
		jsonGroupToAdd.add(ROLES, rolesElement);
		// The group is appended in place to the Groups array, which is created when the cache has
		// none, as after an empty or malformed file.
		JsonArray jsonElement = (JsonArray)parsedCache.get(GROUPS_NODE);					
		if (jsonElement == null) {
			jsonElement = new JsonArray();
			parsedCache.add(GROUPS_NODE, jsonElement);
		}
		jsonElement.add(jsonGroupToAdd);
		
	}
	
	/**
	 * Find group by name.
	 *
	 * @param groupName 
	 * @return the group if a group with this name exists in neogroups.json file or null if such a group doesn't exist.
	 */
	private GroupImpl findGroupByName(String groupName) {
		Set<GroupImpl> allGroups = getAllGroups();
		if (logger.isInfoEnabled()) {
			logger.info("[Authentication & Authorization] Now seraching for group with name " + groupName);
		}
		for (GroupImpl groupImpl : allGroups) {
			// Names match ignoring case, and the first match wins.
			if (groupImpl.getName().equalsIgnoreCase(groupName)) {
				if (logger.isInfoEnabled()) {
					logger.info("[Authentication & Authorization] group found : " + groupImpl);
				}
				return groupImpl;
			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("[Authentication & Authorization] Could not find group with name " + groupName+" "
					 + "The group is not available. Try to search the group via the server adapter groups tab or into file <local_ljs_home>/config_master/" + LOCATION +"/neogroups.json");
		}
		return null;
	}
	
	/**
	 * Gets all groups defined in the neogroups.json file.
	 *
	 * @return the groups found as a collection of {@link GroupImpl} objects
	 */
	private Set<GroupImpl> getAllGroups() {
		refreshGroupFileContents(this.groupInfoFile);
		Set<GroupImpl> result = new HashSet<GroupImpl>();
		// A missing Groups node, or one that is not an array, yields an empty set.
		JsonElement jsonElement = this.parsedGroupsFile.get(GROUPS_NODE);
		if (jsonElement != null && jsonElement.isJsonArray()) {
			JsonArray asJsonArray = jsonElement.getAsJsonArray();
			Iterator<JsonElement> iterator = asJsonArray.iterator();
			while (iterator.hasNext()) {
				JsonElement nextElement = iterator.next();				 
				GroupImpl convertedToGroup = convertToGroup(nextElement);	
				if (convertedToGroup != null) {
					result.add(convertedToGroup);
				}
			}				
		}			
		return result;
	}
	
	
	/**
	 * Refresh group file contents if the file was modified.
	 *
	 * @param fileWithGroups the file with groups
	 */
	private void refreshGroupFileContents(File fileWithGroups) {
		if (isFileModified()) {
			this.groupFileContents = FileUtils.readFile(fileWithGroups);
			// Unlike the constructor, this path does not catch JsonSyntaxException, so a malformed
			// file that was edited later reaches the caller.
			this.parsedGroupsFile = this.jsonUtils.parseJSONText(groupFileContents);						
		}			
	}
	
	/**
	 * Converts a JSON element node to a {@link GroupImpl} object.
	 *
	 * @param groupElement the group element
	 * @return the group created from the JSON element
	 */
	private GroupImpl convertToGroup(JsonElement groupElement)  {					
		JsonObject jsonGroupObject = groupElement.getAsJsonObject();		
		JsonElement jsonElement = jsonGroupObject.get(UID);
		// Each entry must be an object with a UID member.
		String groupId = jsonElement.getAsString();
		GroupImpl groupToReturn = new GroupImpl(groupId); 
		JsonElement roles = jsonGroupObject.get(ROLES);
		assignGroupRoles(roles,groupToReturn);
		return groupToReturn;
	}
	
	/**
	 * Assign group roles.
	 *
	 * @param roles the roles
	 * @param group the group
	 */
	private void assignGroupRoles(JsonElement roles, GroupImpl group) {
		// Missing or non-array Roles leaves the group with null roles. Each array item must be
		// readable as a string.
		if (roles != null && roles.isJsonArray()) {
			JsonArray rolesArray = roles.getAsJsonArray();
			Iterator<JsonElement> iterator = rolesArray.iterator(); 
			while (iterator.hasNext()) {
				JsonElement nextRole = iterator.next();
				String roleName = nextRole.getAsString();					
				group.assignRole(roleName);
			}					
		}					
	}
	
	/**
	 * Checks if the file was modified.
	 *
	 * @return true, if the file was modified
	 */
	private boolean isFileModified() {		
		boolean isFileModified = this.groupInfoFile.lastModified() > this.groupFileLastModified;
		// The stored timestamp is updated on every call, so one change is reported once. Later
		// calls return false until the file changes again.
		this.groupFileLastModified = this.groupInfoFile.lastModified();		
		return isFileModified;
	}

	
	/**
	 * Gets the roles for the groups.
	 *
	 * @param groups the groups
	 * @return the roles assigned to the groups
	 */
	public Set<String> getRoles(Set<String> groups) {
		// Null input gives null, and an empty set gives an empty result.
		if (groups == null) {
			return null;
		}		
		Set<GroupImpl> allGroups = getAllGroups();
		Set<String> result = new HashSet<String>();
		Iterator<GroupImpl> groupIter = allGroups.iterator();
		while(groupIter.hasNext()) {
			GroupImpl group = groupIter.next();
			// Matching here is case-sensitive, unlike findGroupByName. For example, "EVERYONE"
			// matches a stored UID of "EVERYONE" but not "Everyone".
			if (groups.contains(group.getName())) {
				Set<String> groupRoles = group.getRoles();
				if (groupRoles != null) {
					result.addAll(groupRoles);
				}
			}
		}
		return result;
	}
	
	
	
	
}
