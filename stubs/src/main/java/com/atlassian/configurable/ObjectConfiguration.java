/* Host stand-in (stubs/): the Atlassian platform's ObjectConfiguration; only the members this plug-in calls. */
package com.atlassian.configurable;

public interface ObjectConfiguration
{
}
