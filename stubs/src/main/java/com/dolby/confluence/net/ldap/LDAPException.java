/* Host stand-in (stubs/): the third-party LDAP helper's LDAPException; only the members this plug-in calls. */
package com.dolby.confluence.net.ldap;

public class LDAPException extends Exception
{
	public LDAPException()
	{
	}

	public LDAPException(String message)
	{
		super(message);
	}
}
