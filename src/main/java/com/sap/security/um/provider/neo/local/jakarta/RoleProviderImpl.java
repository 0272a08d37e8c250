package com.sap.security.um.provider.neo.local.jakarta;

import com.sap.core.jpaas.security.utils.FileUtils;
import com.sap.security.um.provider.neo.local.group.persistence.jakarta.GroupPersistenceManager;
import com.sap.security.um.provider.neo.local.user.persistence.jakarta.UserPersistenceManager;
import com.sap.security.um.role.RoleProvider;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.ext.UserEx;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* RoleProvider can be used to retrieve the roles assigned to a user. Most importantly, getRoles(user) is called when the user
* is loaded by the UserFactory to initialize the roles of the user object. Authorization solutions might extend this point in
* order to enhance or modify user object instances with roles in order to handle permissions.
* 
*/
public class RoleProviderImpl implements RoleProvider {

    
  /** The Constant USER_ROLE_EVERYONE. */
  public static final String USER_ROLE_EVERYONE = "Everyone";
  
  /** The Constant NEO_USERS_FILE. */
  private static final String NEO_USERS_FILE = System.getProperty("server.config.home",".")
			                     + File.separator + "config_master" +  File.separator + GroupPersistenceManager.LOCATION +  File.separator + "neousers.json";
  
  /** The Constant NEO_GROUPS_FILE. */
  private static final String NEO_GROUPS_FILE = System.getProperty("server.config.home",".")
			                     + File.separator + "config_master" +  File.separator + GroupPersistenceManager.LOCATION +  File.separator + "neogroups.json";  
    
  /** The user persistence manager. */
  private UserPersistenceManager userPersistenceManager;

  /** The group persistence manager. */
  private GroupPersistenceManager groupPersistenceManager;
  
  /**
	 * Instantiates a new role provider impl.
	 *
	 * @param usersFile            the users file
	 * @param groupsFile            the groups file
	 */
	RoleProviderImpl(File usersFile, File groupsFile) {		   
			// Takes the files directly, skipping the getOrCreateJsonFile step that activate
			// performs.
			userPersistenceManager = new UserPersistenceManager(usersFile);		    
			groupPersistenceManager = new GroupPersistenceManager(groupsFile);
	}  
  
  /**
   * Instantiates a new role provider impl.
   */
  public RoleProviderImpl() {}
  
  
  
  /**
	 * Activate.
	 *
	 * @throws IOException if the users or groups file cannot be obtained
	 */
  	public void activate() throws IOException {  	
		    // Both paths were built once, at class load, from the server.config.home system
		    // property. When it is unset they fall back to the current directory.
		    File usersFile = FileUtils.getOrCreateJsonFile(NEO_USERS_FILE);		      
		    userPersistenceManager = new UserPersistenceManager(usersFile);
		    
		    File groupsFile = FileUtils.getOrCreateJsonFile(NEO_GROUPS_FILE);		     
		    groupPersistenceManager = new GroupPersistenceManager(groupsFile);
		    
	}
	

  public String getIdentifier() {
    return "LOCAL";
  }

  /**
	 * Returns roles of the user. If the userPersistenceManager or
	 * groupPersistenceManager are not yet initialized, they are
	 * initialized at this step.
	 *
	 * @param user the user
	 * @return the roles
	 * @throws PersistenceException the persistence exception
	 */
  @Override
  public Set<String> getRoles(UserEx user) throws PersistenceException {
	  								
		// Both managers are rebuilt if either is missing. An IOException while getting the files
		// is wrapped in PersistenceException.
		if ((userPersistenceManager == null) || (groupPersistenceManager == null)) {	
			try {
				activate();
			} catch (IOException exc) {				
				throw new PersistenceException(exc);
			}
		}

	Set<String> userRoles = userPersistenceManager.getRoles(user.getName());
	Set<String> groupNames = new HashSet<String>();
	// The EVERYONE group is always queried, so roles given to it in neogroups.json apply to every
	// user.
	groupNames.add(UserImpl.USER_GROUP_EVERYONE);
	Set<String> userGroups = user.getGroups();
	if (userGroups != null) {
		groupNames.addAll(userGroups);
	}
	Set<String> groupRoles = groupPersistenceManager.getRoles(groupNames);
	Set<String> result = new HashSet<String>();
	if (userRoles != null) {	
		result.addAll(userRoles);
	}	
	if (groupRoles != null) {
		result.addAll(groupRoles);
	}
	
	//remove the role Everyone
	Iterator<String> it = result.iterator();
	// Drops every case variant, such as "EVERYONE" or "everyone". The result then holds exactly
	// one "Everyone", added below, even when the user has no other roles.
	while(it.hasNext()) {
		String role = it.next();
	  if(role.equalsIgnoreCase(RoleProviderImpl.USER_ROLE_EVERYONE)) {
		  it.remove();
	  }	
	}
	//add the role Everyone to the result set
	result.add(USER_ROLE_EVERYONE);
	
	
    return result; 
    
  }
  
  /* (non-Javadoc)
   * @see com.sap.security.um.role.RoleProvider#getRoles(com.sap.security.um.user.ext.UserEx, java.util.Map)
   */
  public Set<String> getRoles(UserEx user, Map<String, String> configuration) throws PersistenceException {
    // The configuration map is ignored.
    return getRoles(user);
  }
  
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "RoleProviderImpl [getIdentifier()=" + getIdentifier() + "]";
    }
  
}
