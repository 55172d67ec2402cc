/* Host stand-in (stubs/): the Atlassian platform's FileStore; only the members this plug-in calls. */
package com.atlassian.dc.filestore.api;

public interface FileStore
{
	/**
	 * A path in the file store.
	 */
	interface Path
	{
	}
}
