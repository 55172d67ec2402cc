/* Host stand-in (stubs/): the Atlassian platform's RandomGenerator; only the members this plug-in calls. */
package com.atlassian.core.util;

public class RandomGenerator
{
}
