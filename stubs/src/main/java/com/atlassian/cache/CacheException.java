/* Host stand-in (stubs/): the cache library's CacheException; only the members this plug-in calls. */
package com.atlassian.cache;

public class CacheException extends RuntimeException
{
}
