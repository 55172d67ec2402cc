/* Host stand-in (stubs/): Jira's PathUtils; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.io.File;

public class PathUtils
{
	private PathUtils()
	{
	}

	/** The parts joined by the file separator, each separator between them written once. */
	public static String joinPaths(String... paths)
	{
		StringBuilder sb = new StringBuilder();
		for (String path : paths)
		{
			if (path == null || path.isEmpty())
			{
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != File.separatorChar)
			{
				sb.append(File.separatorChar);
			}
			sb.append(sb.length() > 0 && path.charAt(0) == File.separatorChar ? path.substring(1) : path);
		}
		return sb.toString();
	}
}
