package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory.RegexTimeoutException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Utility class for some useful Regex functions.
 * 
 * Note: some methods perform quoteReplacement of the
 * potentially unquoted content parameters, while some leave that up to
 * the caller.
 */
public class RegexUtil
{
	private static final Logger LOG = Logger.getLogger(RegexUtil.class);
	
	/**
	 * Used by the capture-group helpers: ^ and $ match at line breaks, dot matches newlines, and
	 * case is ignored in a Unicode-aware way.
	 */
	public static final int REGEXP_FLAGS = Pattern.MULTILINE
			| Pattern.DOTALL			// evaluate Dot to match EOL too
			| Pattern.UNICODE_CASE		// make pattern matching unicode-aware case-wise
			| Pattern.CASE_INSENSITIVE;
	
	public static final int CASE_SENSITIVE_REGEXP_FLAGS = Pattern.MULTILINE
			| Pattern.DOTALL			// evaluate Dot to match EOL too
			| Pattern.UNICODE_CASE;		// make pattern matching unicode-aware case-wise
	
	/**
	 * Prevent instantiation
	 */
	private RegexUtil()
	{
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Returns boolean true if address equals (ignoring case) or fully matches any of supplied regexp.
	 * 
	 * Backslashes and dollar signs in the address are escaped with
	 * Matcher.quoteReplacement before matching.
	 * 
	 * @param address String possible with regex special chars in it
	 * @param regexps Array of regular expression Strings to test address against
	 * @return boolean true if any match, otherwise false
	 */
	public static boolean isQuotedRegexpMatch(String address, String[] regexps)
	{
		boolean match = false;
		if (address != null && regexps != null)
		{
			for (int i = 0; i < regexps.length; i++)
			{
				// If the regexp is an exact match for the address then return true:
				if (address.equalsIgnoreCase(regexps[i]))
				{
					match = true;
					break;
				}

				// escape backslashes and dollar signs in the address
				String quotedContent = Matcher.quoteReplacement(address);

				// This is a whole-string match with default flags, so it is case-sensitive, unlike
				// the comparison above.
				match = Pattern.matches(regexps[i], quotedContent);
				if (match)
				{
					LOG.debug("Quoted Regexp match [" + quotedContent + "] with '" + regexps[i] + "'");
					// breakout as soon we get a match
					match = true;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * Returns boolean true if content contains a match for any of supplied regexp.
	 * 
	 * If supplied content is not supposed to be treated as regex then
	 * it must be quoteReplaced externally before passing in.
	 * 
	 * @param quotedContent with regex special chars quoted
	 * @param regexps Array of regular expression Strings to test quotedContent against
	 * @return boolean true if any match, otherwise false
	 */
	public static boolean isContentContainsMatches(String quotedContent, String[] regexps)
	{
		boolean match = false;
		if (quotedContent != null && regexps != null)
		{
			for (int i = 0; i < regexps.length; i++)
			{
				// Compiled with no flags and outside the try, so matching is case-sensitive and an
				// invalid regexp throws to the caller.
				Pattern p = Pattern.compile(regexps[i]);
				Matcher m = TimeLimitedMatcherFactory.matcher(p, quotedContent);
				try
				{
					if (m.find())
					{
						LOG.debug("Unquoted Regexp match [" + quotedContent + "] with '" + regexps[i] + "'");
						match = true;
						break;
					}
				}
				catch (RegexTimeoutException e)
				{
					LOG.warn("Timeout evaluating regular expression", e);
				}
				catch (Exception e)
				{
					LOG.warn("Exception evaluating regular expression", e);
				}
			}
		}
		return match;
	}

	/**
	 * Returns matched regexp String if quotedContent contains match for any of supplied regexp.
	 * 
	 * If supplied content is not supposed to be treated as regex then
	 * it must be quoteReplaced externally before passing in.
	 * 
	 * @param quotedContent with regex special chars quoted
	 * @param regexps Array of regular expression Strings to test quotedContent against
	 * @return String matching regexp String if any match, otherwise null
	 */
	public static String getQuotedRegexpMatch(String quotedContent, String[] regexps)
	{
		String match = null;
		if (quotedContent != null && regexps != null)
		{
			for (int i = 0; i < regexps.length; i++)
			{
				// The same rules apply as in isContentContainsMatches: no flags, an invalid regexp
				// throws, and a failing regexp is skipped.
				Pattern p = Pattern.compile(regexps[i]);
				Matcher m = TimeLimitedMatcherFactory.matcher(p, quotedContent);
				try
				{
					if (m.find())
					{
						LOG.debug("Unquoted Regexp match [" + quotedContent + "] with '" + regexps[i] + "'");
						match = regexps[i];
						break;
					}
				}
				catch (RegexTimeoutException e)
				{
					LOG.warn("Timeout evaluating regular expression", e);
				}
				catch (Exception e)
				{
					LOG.warn("Exception evaluating regular expression", e);
				}
			}
		}
		return match;
	}
	
	/**
	 * Searches for regexp in quotedContent and returns the first capture group (if any).
	 * 
	 * It requires that, if the regex special characters in the content text
	 * should be interpreted literally, they were quoteReplaced before.
	 * Match is case insensitive.
	 * 
	 * @param quotedContent with regex special chars quoted
	 * @param regexp a Regular Expression pattern to search for in quotedContent
	 * @return String representing the matching capture group
	 */
	public static String getFirstMatchingGroup(String quotedContent, String regexp)
	{
		String result = null;
		
		// Case-insensitive through REGEXP_FLAGS; only the first match and its group 1 are used,
		// and a pattern without a group 1 yields null.
		Pattern p = Pattern.compile(regexp, REGEXP_FLAGS);
		Matcher matcher = TimeLimitedMatcherFactory.matcher(p, quotedContent);
		try
		{
			// only interested if first match
			if (matcher.find())
			{
				try
				{
					// assume only first capture group is of interest
					result = matcher.group(1);
					if (result != null)
					{
						result = result.trim();
						// Pattern.quote adds \Q and \E to either end of the expression
						if (result.startsWith("\\Q") && result.endsWith("\\E"))
						{
							result = result.substring(2, result.length() - 2);
						}
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					// if there is no capture group 1 then there is nothing to do.
				}
			}
		}
		catch (RegexTimeoutException e)
		{
			LOG.warn("Timeout evaluating regular expression", e);
		}
		catch (Exception e)
		{
			LOG.warn("Exception evaluating regular expression", e);
		}
		
		return result;
	}
	
	/**
	 * Returns the match result (first capture group) for supplied Email and its Field Mapping
	 * 
	 * @param aConfig RegexpProcConfigBean configuration
	 * @param fieldMapping field mapping to apply
	 * @return String result or null
	 */
	public static String getFieldMatchResult(RegexpProcConfigBean aConfig, RegexpFieldProcMappingBean fieldMapping)
	{
		String result = null;
		
		String email = aConfig.getTestCaseEmail();
		if (email != null && fieldMapping != null)
		{
			try
			{
				String regexp = fieldMapping.getContentRegexp();
				if(regexp != null)
				{
					// append newline at end to make matching for end of string anchor easy
					result = getRegexpMatchResult(aConfig.isMatchMany(), email + "\n", regexp);
				}	
			}
			catch (PatternSyntaxException pse)
			{
				LOG.error("PatternSyntaxException during getFieldMatchResult: " + pse.getLocalizedMessage(), pse);
			}
			catch (IllegalStateException ise)
			{
				LOG.error("IllegalStateException during getFieldMatchResult: " + ise.getLocalizedMessage(), ise);
			}
		}

		return result;
	}
	
	/**
	 * Returns the first capture group of the first match, or when matchMany is set
	 * the comma separated first capture groups of all matches.
	 * 
	 * @param matchMany whether all matches are collected
	 * @param email content to search, a newline is appended
	 * @param regexp regular expression to search for
	 * @return result or null
	 */
	public static String getRegexpMatchResult(boolean matchMany, String email, String regexp)
	{
		String matchResult = null;
		Pattern p = Pattern.compile(regexp, REGEXP_FLAGS);
		// A trailing newline is always added to the searched text.
		Matcher matcher = TimeLimitedMatcherFactory.matcher(p, email + "\n");
		
		// Only this branch catches RegexTimeoutException and other exceptions; in the matchMany
		// branch they reach the caller.
		if (!matchMany)
		{
			try
			{
				// only supports first match from any field
				if (matcher.find())
				{
					try
					{
						// assume only first capture group is of interest
						matchResult = matcher.group(1);
						
						if (matchResult != null)
						{
							matchResult = matchResult.trim();
						}
						else
						{
							LOG.info("Expected a match with regexp [" + regexp + "] but got null capture group 1");
						}
					}
					catch (IndexOutOfBoundsException e)
					{
						// if there is no capture group 1 then there is nothing to do.
					}
				}
			}
			catch (RegexTimeoutException e)
			{
				LOG.warn("Timeout evaluating regular expression", e);
			}
			catch (Exception e)
			{
				LOG.warn("Exception evaluating regular expression", e);
			}
		}
		else
		{
			// support multiple matches
			ArrayList<String> matches = new ArrayList<String>();
			// A match whose group 1 is null is logged and skipped.
			while (matcher.find())
			{
				try
				{
					// assume only first capture group is of interest
					matchResult = matcher.group(1);
					
					if (matchResult != null)
					{
						matchResult = matchResult.trim();
						matches.add(matchResult);
					}
					else
					{
						LOG.info("Expected a match with regexp [" + regexp + "] but got null capture group 1");
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					// if there is no capture group 1 then there is nothing to do.
				}
			}
			
			// Results are joined by commas, so groups A-1 and B-2 give A-1,B-2; with no non-null
			// group the result stays null.
			if (!matches.isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> iterator = matches.iterator(); iterator.hasNext();)
				{
					String aMatch = iterator.next();
					sb.append(aMatch);
					if (iterator.hasNext())
					{
						sb.append(",");
					}
				}
				if (sb.length() > 0)
				{
					matchResult = sb.toString();
				}
			}
		}
		return matchResult;
	}

	/**
	 * Searches for regexp in quotedContent and returns every capture group (if any).
	 * If there is more than 1 match then it returns a comma separated list
	 *  
	 * @param quotedContent with regex special chars quoted
	 * @param regexp a Regular Expression pattern to search for in quotedContent
	 * @return String representing the matching capture group
	 */
	public static String getAllMatchingGroup(String quotedContent, String regexp)
	{
		String result = null;
		
		Pattern p = Pattern.compile(regexp, REGEXP_FLAGS);
		Matcher matcher = TimeLimitedMatcherFactory.matcher(p, quotedContent);
		// supports multiple matches
		List<String> results = new ArrayList<String>();
		// A timeout or exception ends the scan but keeps the groups already collected, which are
		// still joined below.
		try
		{
			// find all matches
			while (matcher.find())
			{
				try
				{
					// assume only first capture group is of interest
					result = matcher.group(1);
					if (result != null)
					{
						result = result.trim();
						results.add(result);
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					// if there is no capture group 1 then there is nothing to do.
				}
			}
		}
		catch (RegexTimeoutException e)
		{
			LOG.warn("Timeout evaluating regular expression", e);
		}
		catch (Exception e)
		{
			LOG.warn("Exception evaluating regular expression", e);
		}
		
		if (!results.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iterator = results.iterator(); iterator.hasNext();)
			{
				String aMatch = iterator.next();
				sb.append(aMatch);
				if (iterator.hasNext())
				{
					sb.append(",");
				}
			}
			// Comma-joined as in getRegexpMatchResult; null when no match had a non-null group 1.
			result = sb.toString();
		}
		
		return result;
	}
}
