/* Host stand-in (stubs/): Jira's NonQuotedCommentHandler; only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

/** Adds the body of a mail as a comment without the lines that quote an earlier mail. */
public class NonQuotedCommentHandler
{
	/** The body less its quoted lines: those whose first non-blank character is '>'. */
	protected String stripQuotedLines(String body)
	{
		if (body == null)
		{
			return null;
		}
		StringBuilder kept = new StringBuilder(body.length());
		for (String line : body.split("(?<=\n)"))
		{
			if (!line.trim().startsWith(">"))
			{
				kept.append(line);
			}
		}
		return kept.toString();
	}
}
