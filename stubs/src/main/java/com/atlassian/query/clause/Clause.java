/* Host stand-in (stubs/): the query library's Clause; only the members this plug-in calls. */
package com.atlassian.query.clause;

public interface Clause
{
}
