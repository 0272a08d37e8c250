package com.sap.security.um.provider.neo.local.group.persistence.jakarta;

import java.util.HashSet;
import java.util.Set;

/**
 * User group implementation class.
 * 
 *
 */
public class GroupImpl {
	
	
	private String name;
	/**
	 * Stays null until the first assignRole. getRoles can therefore return null, while hasRole and
	 * removeRole treat null as no roles.
	 */
	private Set<String> roles;
		
	/**
	 * Instantiates a new group impl.
	 *
	 * @param name the name
	 */
	public GroupImpl(String name) {
		this.name = name;			
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Checks for role.
	 *
	 * @param roleName the role name
	 * @return true, if group has provided role
	 */
	public boolean hasRole(String roleName) {
		if (this.roles != null) {
			return this.roles.contains(roleName);
		} else {
			return false;
		}
	}
	
	/**
	 * Gets the roles assigned to this group.
	 *
	 * @return the roles
	 */
	public Set<String> getRoles() {
		// Returns the stored set itself, not a copy, so changes made through it change this group.
		return this.roles;
	}
	
	/**
	 * Assign role to group.
	 *
	 * @param roleName the role name
	 */
	public void assignRole(String roleName) {
		if (this.roles == null) {
			this.roles = new HashSet<String>();
		}
		this.roles.add(roleName);
	}
	
	/**
	 * Removes role from group.
	 *
	 * @param roleName the role name
	 */
	public void removeRole(String roleName) {
		if (this.roles != null) {
			this.roles.remove(roleName);
		}
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "GroupImpl [name=" + name + ", roles=" + roles + "]";
	}
	
	
	

}
