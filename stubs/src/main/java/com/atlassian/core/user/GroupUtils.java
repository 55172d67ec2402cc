/* Host stand-in (stubs/): the Atlassian platform's GroupUtils; only the members this plug-in calls. */
package com.atlassian.core.user;

public class GroupUtils
{
}
