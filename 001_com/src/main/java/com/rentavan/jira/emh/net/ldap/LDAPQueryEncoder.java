package com.rentavan.jira.emh.net.ldap;

/**
 * Escapes a value for use inside an LDAP search filter (RFC 4515): the characters that have a
 * meaning in a filter, backslash, asterisk, parentheses and NUL, become a backslash and their two
 * hex digits, so "a*(b)" is searched as "a\2a\28b\29". Attribute names and whole filters from the
 * configuration are not passed through here.
 */
public final class LDAPQueryEncoder
{
    private LDAPQueryEncoder()
    {
    }

    /**
     * @param value the raw value, may be null
     * @return the escaped value, or null for null
     */
    public static String encode(final String value)
    {
        if (value == null)
        {
            return null;
        }
        final StringBuilder buff = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++)
        {
            final char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    buff.append("\\5c");
                    break;
                case '*':
                    buff.append("\\2a");
                    break;
                case '(':
                    buff.append("\\28");
                    break;
                case ')':
                    buff.append("\\29");
                    break;
                case '\u0000':
                    buff.append("\\00");
                    break;
                default:
                    buff.append(c);
            }
        }
        return buff.toString();
    }
}
