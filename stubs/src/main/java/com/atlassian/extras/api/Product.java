/* Host stand-in (stubs/): the Atlassian platform's Product; only the members this plug-in calls. */
package com.atlassian.extras.api;

public interface Product
{
	boolean isPlugin();
}
