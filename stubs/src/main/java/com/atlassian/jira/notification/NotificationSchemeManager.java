/* Host stand-in (stubs/): Jira's NotificationSchemeManager; only the members this plug-in calls. */
package com.atlassian.jira.notification;

import com.atlassian.jira.scheme.Scheme;

public interface NotificationSchemeManager
{

	Scheme getSchemeObject(Long id);

	java.util.List<com.atlassian.jira.scheme.Scheme> getSchemeObjects();

	Scheme getSchemeFor(com.atlassian.jira.project.Project project);

	Scheme getDefaultSchemeObject();

	org.ofbiz.core.entity.GenericValue getScheme(Long id) throws org.ofbiz.core.entity.GenericEntityException;

	java.util.List<org.ofbiz.core.entity.GenericValue> getEntities(org.ofbiz.core.entity.GenericValue scheme, Long entityTypeId) throws org.ofbiz.core.entity.GenericEntityException;

	boolean hasEntities(org.ofbiz.core.entity.GenericValue scheme, Long entityTypeId, String type, String parameter, Long templateId) throws org.ofbiz.core.entity.GenericEntityException;

	org.ofbiz.core.entity.GenericValue createSchemeEntity(org.ofbiz.core.entity.GenericValue scheme, com.atlassian.jira.scheme.SchemeEntity schemeEntity) throws org.ofbiz.core.entity.GenericEntityException;

	void removeSchemesFromProject(com.atlassian.jira.project.Project project);
}
