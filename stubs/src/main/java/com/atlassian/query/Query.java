/* Host stand-in (stubs/): the query library's Query; only the members this plug-in calls. */
package com.atlassian.query;

public interface Query
{
}
