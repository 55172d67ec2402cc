/* Host stand-in (stubs/): Jira's PersistenceFieldType, the column type a custom field's values are stored in; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType
{
	TYPE_UNLIMITED_TEXT
}
