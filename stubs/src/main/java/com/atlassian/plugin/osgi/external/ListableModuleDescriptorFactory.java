/* Host stand-in (stubs/): the plugin framework's ListableModuleDescriptorFactory; only the members this plug-in calls. */
package com.atlassian.plugin.osgi.external;

public interface ListableModuleDescriptorFactory
{
}
