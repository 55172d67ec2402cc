/* Host stand-in (stubs/): the Assets app's ObjectSchemaFacade; only the members this plug-in calls. */
package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

public interface ObjectSchemaFacade
{
}
