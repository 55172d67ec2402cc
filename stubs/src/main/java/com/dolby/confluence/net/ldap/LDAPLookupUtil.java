/* Host stand-in (stubs/): the third-party LDAP helper's LDAPLookupUtil; only the members this plug-in calls. */
package com.dolby.confluence.net.ldap;

public class LDAPLookupUtil
{
}
