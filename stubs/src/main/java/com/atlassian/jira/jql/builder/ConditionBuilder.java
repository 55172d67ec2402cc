/* Host stand-in (stubs/): Jira's ConditionBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import java.util.Collection;

/** The operator and value of the clause whose field was just named. */
public interface ConditionBuilder
{
	JqlClauseBuilder eq(String value);

	JqlClauseBuilder eq(Long value);

	JqlClauseBuilder like(String value);

	JqlClauseBuilder notIn(String... values);

	ValueBuilder notIn();

	ValueBuilder in();

	JqlClauseBuilder in(String... values);

	JqlClauseBuilder inStrings(Collection<String> values);

	JqlClauseBuilder isEmpty();

	JqlClauseBuilder isNotEmpty();

	JqlClauseBuilder notEq(String value);
}
