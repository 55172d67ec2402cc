/* Host stand-in (stubs/): the legacy user library (OSUser)'s UserManager; only the members this plug-in calls. */
package com.opensymphony.user;

public class UserManager
{
}
