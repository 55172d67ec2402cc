/*
 * Checked exception for LDAP lookup and validation failures. Each constructor passes its message
 * and cause straight to Exception.
 */
package com.rentavan.jira.emh.net.ldap;

public class LDAPException
        extends Exception
{
    public LDAPException()
    {
    }

    public LDAPException(String message)
    {
        super(message);
    }

    public LDAPException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LDAPException(Throwable cause)
    {
        super(cause);
    }
}
