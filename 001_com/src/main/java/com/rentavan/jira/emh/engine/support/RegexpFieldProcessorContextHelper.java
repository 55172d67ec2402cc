/*
 * Holds one set of regex flags, DOTALL until setFlags changes it, that createPattern compiles
 * with, and wraps Matcher.quoteReplacement and plain matcher creation for callers.
 */
package com.rentavan.jira.emh.engine.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpFieldProcessorContextHelper
{
	private int fFlags;
	
	/**
	 * Default constructor using Pattern.DOTALL flag value
	 */
	public RegexpFieldProcessorContextHelper()
	{
		this.fFlags = Pattern.DOTALL;
	}
	
	public int getFlags()
	{
		return fFlags;
	}

	public void setFlags(int flags)
	{
		this.fFlags = flags;
	}

	public String quoteReplacement(String unquoted)
	{
		return Matcher.quoteReplacement(unquoted);
	}
	
	public Pattern createPattern(String pattern)
	{
		// Flags are read only at compile time, so setFlags affects patterns created after it, not
		// earlier ones.
		return Pattern.compile(pattern, fFlags);
	}
	
	public Matcher createMatcher(Pattern pattern, String quotedBody)
	{
		return pattern.matcher(quotedBody);
	}
}
