/* Host stand-in (stubs/): Jira's AffectedEntityType, what a user anonymization step does to an entity; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

public enum AffectedEntityType
{
	ANONYMIZE, REMOVE, TRANSFER_OWNERSHIP, MANUAL
}
