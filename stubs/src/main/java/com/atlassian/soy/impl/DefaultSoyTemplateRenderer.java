/* Host stand-in (stubs/): the Atlassian platform's DefaultSoyTemplateRenderer; only the members this plug-in calls. */
package com.atlassian.soy.impl;

public interface DefaultSoyTemplateRenderer
{
}
