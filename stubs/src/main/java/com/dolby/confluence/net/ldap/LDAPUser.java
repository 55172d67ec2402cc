/* Host stand-in (stubs/): the third-party LDAP helper's LDAPUser; only the members this plug-in calls. */
package com.dolby.confluence.net.ldap;

public interface LDAPUser
{
}
