/* Host stand-in (stubs/): the Assets app's ObjectTypeFacade; only the members this plug-in calls. */
package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

public interface ObjectTypeFacade
{
}
