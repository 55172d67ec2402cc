/* Host stand-in (stubs/): the Assets app's ObjectSchemaFacadeImpl; only the members this plug-in calls. */
package com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl;

public interface ObjectSchemaFacadeImpl
{
}
