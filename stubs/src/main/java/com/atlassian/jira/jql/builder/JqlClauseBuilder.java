/* Host stand-in (stubs/): Jira's JqlClauseBuilder; only the members this plug-in calls. */
package com.atlassian.jira.jql.builder;

import java.util.Date;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

/**
 * Builds the where part of a JQL query clause by clause. Clauses added one after another are
 * joined by the default operator (AND unless set otherwise), or by the one given with and()/or().
 */
public interface JqlClauseBuilder
{
	JqlClauseBuilder defaultAnd();

	JqlClauseBuilder defaultOr();

	JqlClauseBuilder and();

	/** Opens a bracketed group, which starts with the default operator AND. */
	JqlClauseBuilder sub();

	JqlClauseBuilder endsub();

	ConditionBuilder project();

	JqlClauseBuilder project(String... projects);

	JqlClauseBuilder issueType(String... issueTypes);

	ConditionBuilder status();

	ConditionBuilder summary();

	ConditionBuilder customField(Long customFieldId);

	JqlClauseBuilder createdAfter(Date date);

	JqlClauseBuilder updatedAfter(Date date);

	Query buildQuery();

	ConditionBuilder resolutionDate();

	JqlClauseBuilder resolutionDateAfter(Date date);

	/** Adds a clause built elsewhere, bracketed when it joins several. */
	JqlClauseBuilder addClause(Clause clause);

	/** The clauses so far as one clause; null when there are none. */
	Clause buildClause();
}
