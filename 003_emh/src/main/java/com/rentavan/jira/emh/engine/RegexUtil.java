/*
 * Tests a string against a list of regular expressions and stops at the first one that matches the
 * whole string.
 */
package com.rentavan.jira.emh.engine;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RegexUtil
{
    private static final Logger LOG = Logger.getLogger(RegexUtil.class);

    public static boolean isRegexpMatch(final String string, final String[] regexps)
    {
        boolean match = false;
        if ((string != null) && (regexps != null))
        {
            for (int i = 0; i < regexps.length; i++)
            {
                // Pattern.matches needs the whole string to match: "abc" fails against "b" but
                // matches ".*b.*". A null string or null array gives false.
                match = Pattern.matches(regexps[i], string.subSequence(0, string.length()));
                if (match)
                {
                    LOG.info("Regexp match [" + string + "] with '" + regexps[i] + "'");
                    match = true;
                    return match;
                }
            }
        }
        return match;
    }
}
