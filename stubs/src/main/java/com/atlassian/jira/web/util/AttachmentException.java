/* Host stand-in (stubs/): Jira's AttachmentException; only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class AttachmentException extends Exception
{
}
