/*
 * Enumerates three audience options for project-mapping automatic group joining.
 */
package com.rentavan.jira.emh.service.projectmapping;

public enum ProjectMappingAutoJoinGroupsAudience {
	
	 SENDER, ALL, ALL_WITHOUT_GROUPS
	 
}
