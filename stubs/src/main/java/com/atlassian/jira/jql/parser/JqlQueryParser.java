/* Host stand-in (stubs/): Jira's JqlQueryParser; only the members this plug-in calls. */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser
{
	Query parseQuery(String jqlQuery) throws JqlParseException;
}
