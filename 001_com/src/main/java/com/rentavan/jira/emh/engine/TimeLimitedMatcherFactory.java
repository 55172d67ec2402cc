/*
 * Builds regex matchers that give up once a deadline passes. The input is wrapped in a
 * CharSequence that checks the clock on every charAt call, so a runaway match throws
 * RegexTimeoutException instead of running on. The deadline is fixed when the wrapper is built
 * inside matcher(), so time counts from matcher creation, not from find or matches.
 */
package com.rentavan.jira.emh.engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeLimitedMatcherFactory
{
    public static final long DEFAULT_REGEX_TIMEOUT = 5000L;

    private TimeLimitedMatcherFactory()
    {
    }

    public static Matcher matcher(final Pattern pattern, final CharSequence input)
    {
        return matcher(pattern, input, DEFAULT_REGEX_TIMEOUT);
    }

    public static Matcher matcher(final Pattern pattern, CharSequence input, final long timeout)
    {
        // Input that is already wrapped keeps its existing deadline instead of getting a fresh
        // one.
        if (!(input instanceof TimeLimitedCharSequence))
        {
        	input = new TimeLimitedCharSequence(input, timeout, pattern);
        }

        return pattern.matcher(input);
    }

    private static class TimeLimitedCharSequence implements CharSequence
    {
        private CharSequence original;
        private long timeout;
        private long timeoutAfterTimestamp;
        @SuppressWarnings("unused")
		private Pattern pattern;

        private TimeLimitedCharSequence(final CharSequence original, final long timeout, final Pattern pattern)
        {
            this.original = original;
            this.timeout = timeout;
            this.pattern = pattern;

            timeoutAfterTimestamp = System.currentTimeMillis() + timeout;
        }

        @Override
        public int length()
        {
            return original.length();
        }

        @Override
        public char charAt(int index)
        {
            // Checked on every character read; with the 5000 ms default, any read more than five
            // seconds after construction throws.
            if (System.currentTimeMillis() > timeoutAfterTimestamp)
            {
                throw new RegexTimeoutException("Regex evaluation exceeded timeout");
            }
            return original.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Sub-sequences get the full timeout again, counted from now, not the parent's
            // remaining time.
            return new TimeLimitedCharSequence(original.subSequence(start, end), timeout, pattern);
        }

        @Override
        public String toString()
        {
            return original.toString();
        }
    }

    public static class RegexTimeoutException extends RuntimeException
    {
        private RegexTimeoutException(String s)
        {
            super(s);
        }
    }
}
