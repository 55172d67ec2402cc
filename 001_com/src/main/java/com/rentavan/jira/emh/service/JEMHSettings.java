/*
 * Spring component that gives the shared Settings base a fixed artifact id and plugin name. The
 * constructor only forwards the three imported Atlassian services to the superclass. The two
 * overridden getters return the constant strings, so every instance reports the same identity.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JEMHSettings extends Settings {
    
    private final String artifactId = "jemh";
    private final String pluginName = "Enterprise Mail Handler";
    
    @Autowired
    public JEMHSettings(@ComponentImport final PluginLicenseManager pluginLicenseManager,
            @ComponentImport final PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport final PluginAccessor pluginAccessor) {
        super(pluginLicenseManager, pluginSettingsFactory, pluginAccessor);
        
    }

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }
    
    
}
