/* Host stand-in (stubs/): the legacy user library (OSUser)'s User; only the members this plug-in calls. */
package com.opensymphony.user;

public interface User
{
}
