/* Host stand-in (stubs/): the shared access layer (SAL)'s ResponseException; only the members this plug-in calls. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
}
