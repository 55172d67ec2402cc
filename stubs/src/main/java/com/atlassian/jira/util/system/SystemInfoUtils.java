/* Host stand-in (stubs/): Jira's SystemInfoUtils, facts about the server and its database; only the members this plug-in calls. */
package com.atlassian.jira.util.system;

import java.sql.SQLException;

import org.ofbiz.core.entity.GenericEntityException;

import com.atlassian.jira.JiraException;

public interface SystemInfoUtils
{
	String getAppServer();

	String getDatabaseType();

	String getDbDescriptorLabel();

	String getDbDescriptorValue();

	DatabaseMetaData getDatabaseMetaData() throws GenericEntityException, JiraException, SQLException;

	interface DatabaseMetaData
	{
		String getDatabaseProductVersion();

		String getDriverName();

		String getDriverVersion();
	}
}
