/*
 * Base class for plugin settings kept in the global plugin-settings store, with every key
 * namespaced by the plugin key from the license manager. Subclasses supply the artifact id and
 * plugin name. It also reads the i18n index file under the react-i18n path and turns its
 * locale=basename lines into a map, which the message source uses to find translation files.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Settings {
    private static final Logger LOG = LoggerFactory.getLogger(Settings.class);
    private static final String RESOURCES_PATH = "com/rentavan/jira/jemh/react-i18n/";
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginSettings globalSettings;
    private final PluginAccessor pluginAccessor;

    public Settings(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory, PluginAccessor pluginAccessor) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.globalSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginAccessor = pluginAccessor;

    }

    public String getSetting(String xtaKey) {
        return getSetting(xtaKey, null);

    }

    public String getSetting(String xtaKey, String defaultValue) {
        // Stored keys take the form pluginKey + "_" + key: with plugin key "p", the key "mode" is
        // read from "p_mode". setSetting writes with the same prefix.
        Object val = globalSettings.get(getPluginKey() + "_" + xtaKey);
        if (val == null) {
            val = defaultValue;
        }
        // Stored values are returned through toString; the result is null only when both the
        // stored value and the default are null.
        return val == null ? null : val.toString();

    }

    public void setSetting(String xtaKey, String value) {
        globalSettings.put(getPluginKey() + "_" + xtaKey, value);
    }

    public Boolean getBooleanSetting(String xtaKey, Boolean defaultValue) {
        Object val = globalSettings.get(getPluginKey() + "_" + xtaKey);
        if (val == null) {
            val = defaultValue;
        }
        // parseBoolean yields true only for "true" in any letter case; any other stored text, such
        // as "yes" or "1", reads as false.
        return Boolean.parseBoolean(val.toString());
    }

    public void setBooleanSetting(String xtaKey, Boolean value) {
        setSetting(xtaKey, value.toString());
    }

    public String getPluginKey() {
        return pluginLicenseManager.getPluginKey();
    }

    public abstract String getArtifactId();

    public Plugin getPlugin() {
        return pluginAccessor.getPlugin(getPluginKey());
    }

    public abstract String getPluginName();


    public String getResourcesPath() {
        return RESOURCES_PATH;
    }


    public Map<String, String> getResourcesBasenames() {


        ArrayList<String> resources = new ArrayList<String>();
        HashMap<String, String> resourcesMap = new HashMap<String, String>();
        try {

            // The stream is closed by the reader's try-with-resources below.
            InputStream is = getClass().getClassLoader().getResourceAsStream(RESOURCES_PATH + "jemh_resources.properties");

            if (is != null) {
                // create a buffered reader for the InputStream
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String resource;

                    while ((resource = reader.readLine()) != null) {
                        resources.add(resource);
                    }
                }
                String[] splitString = null;
                String locale = null;
                String resourceBaseName = null;
                boolean validResource = false;
                for (String resourceString : resources) {
                    validResource = false;
                    if (resourceString != null && resourceString.contains("=")) {
                        // Example: "en=messages_en" splits into two parts and is kept. "a=b=c"
                        // gives three parts, and "en=" gives one part because split drops the
                        // trailing empty string, so both are logged and skipped. Parts are not
                        // trimmed, and a repeated locale keeps its last basename.
                        splitString = resourceString.split("=");
                        if (splitString.length == 2) {
                            validResource = true;
                            locale = splitString[0];
                            resourceBaseName = splitString[1];
                            resourcesMap.put(locale, resourceBaseName);
                        }
                    }
                    // Lines without "=", including blank lines, are also logged here.
                    if (!validResource) {
                        LOG.error("Resource string is invalid and should be a Locale followed by an '=' then the name of the properties file containing the translations. Resource String: " + resourceString);
                    }
                }
            } else {
                LOG.error("Missing resource containing names of i18n resources: " + RESOURCES_PATH + "jemh_resources.properties");
            }
        } catch (IOException ioException) {
            LOG.error("caught IOException: " + ioException);
        }
        // The map is empty when the index file is missing. An IOException while reading also
        // leaves it empty, because parsing starts only after the whole file has been read.
        return resourcesMap;
    }


}
