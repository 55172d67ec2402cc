/* Host stand-in (stubs/): Jira's ValueBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import java.util.Collection;

/** The values of a multi-value clause (in, not in). */
public interface ValueBuilder
{
	JqlClauseBuilder strings(Collection<String> values);
}
