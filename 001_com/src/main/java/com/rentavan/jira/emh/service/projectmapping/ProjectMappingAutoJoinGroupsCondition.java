/*
 * Enumerates three trigger options for project-mapping automatic group joining.
 */
package com.rentavan.jira.emh.service.projectmapping;

public enum ProjectMappingAutoJoinGroupsCondition {
	ON_CREATE, ON_COMMENT, ON_CREATE_AND_COMMENT
}
