/* Host stand-in (stubs/): Jira's FileNameCharacterCheckerUtil; only the members this plug-in calls. */
package com.atlassian.jira.web.util;

public class FileNameCharacterCheckerUtil
{
	/** The characters Jira does not accept in an attachment's file name. */
	private static final String INVALID_CHARS = "\\/\"*?<>|:";

	/** The name with each character Jira rejects replaced by the given one. */
	public String replaceInvalidChars(String filename, char replacement)
	{
		if (filename == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(filename.length());
		for (char c : filename.toCharArray())
		{
			sb.append(INVALID_CHARS.indexOf(c) >= 0 ? replacement : c);
		}
		return sb.toString();
	}
}
