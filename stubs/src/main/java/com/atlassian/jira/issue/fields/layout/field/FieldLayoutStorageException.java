/* Host stand-in (stubs/): Jira's FieldLayoutStorageException; only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

public class FieldLayoutStorageException extends Exception
{
	public FieldLayoutStorageException()
	{
	}

	public FieldLayoutStorageException(String message)
	{
		super(message);
	}
}
