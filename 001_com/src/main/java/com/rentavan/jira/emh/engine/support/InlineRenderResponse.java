package com.rentavan.jira.emh.engine.support;

/**
 * The result of inlining an image or avatar into outbound HTML: whether the content was changed, and the changed
 * content when it was.
 */
public class InlineRenderResponse
{
	public enum ResponseStatus
	{
		unmodified, modified
	}

	private ResponseStatus fStatus;

	private String fUpdatedContent;

	public ResponseStatus getStatus()
	{
		return fStatus;
	}

	public void setStatus(ResponseStatus status)
	{
		fStatus = status;
	}

	public String getUpdatedContent()
	{
		return fUpdatedContent;
	}

	public void setUpdatedContent(String updatedContent)
	{
		fUpdatedContent = updatedContent;
	}
}
