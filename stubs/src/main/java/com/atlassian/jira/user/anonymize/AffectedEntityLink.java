/* Host stand-in (stubs/): Jira's AffectedEntityLink, a link to the page where an affected entity is managed; only the members this plug-in calls. */
package com.atlassian.jira.user.anonymize;

import java.net.URI;

public class AffectedEntityLink
{
	public AffectedEntityLink(URI uri, String displayNameKey)
	{
	}
}
