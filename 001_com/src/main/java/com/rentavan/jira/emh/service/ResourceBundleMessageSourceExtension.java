/*
 * Serves per-locale translation maps built from the properties files named in the settings'
 * locale=basename map. A Guava cache keyed by Locale is filled lazily. The first miss loads every
 * configured bundle, strips the plugin-key prefix from message keys, rewrites numbered
 * placeholders and stores each locale's map, so later lookups for any configured locale hit the
 * cache. Lookups for a locale that is not configured fall back to the "default" entry. doGetBundle
 * replaces Spring's lookup by reading a file chosen only by basename under the settings' resources
 * path.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.core.util.ClassLoaderUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class ResourceBundleMessageSourceExtension extends ResourceBundleMessageSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBundleMessageSourceExtension.class);

    private static final Pattern NUMBER_PARAMETER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
    // File contains {locale}={basename}
    private Map<String, String> localesAndBaseNames;
    private String RESOURCES_PATH;
    private String pluginKey;

    /**
     * On a miss the loader walks every configured locale, not only the requested one, and puts
     * each loaded map into the cache itself. It returns the requested locale's map, or an empty
     * map when that locale is not configured or its bundle failed.
     */
    private LoadingCache<Locale, Map<String, String>> cache = CacheBuilder.newBuilder().build(
            new CacheLoader<Locale, Map<String, String>>() {
                @Override
                public Map<String, String> load(Locale locale) {
                    Map<String, String> messagesForCurrentLocale = new HashMap<>();
                    for (String key : localesAndBaseNames.keySet()) {
                        Map<String, String> localeTranslationMap = new ConcurrentHashMap<>();
                        ResourceBundle bundle = null;
                        try {
                            // A failing bundle is logged and skipped, so one bad file does not
                            // stop the other locales from loading.
                            bundle = doGetBundle(localesAndBaseNames.get(key), new Locale(key));
                        } catch (RuntimeException re) {
                            LOGGER.error(re.getLocalizedMessage(), re);
                        }
                        if (bundle != null) {
                            for (String messageKey : bundle.keySet()) {
                                // Example: with plugin key "abc", message key "abc.title" is
                                // stored as "title"; keys without that prefix are stored
                                // unchanged.
                                localeTranslationMap.put(StringUtils.removeStart(messageKey, pluginKey + "."),
                                        processMessage(getStringOrNull(bundle, messageKey)));
                            }
                            cache.put(new Locale(key), localeTranslationMap);
                            // new Locale(key) lowercases its argument, so key "en_US" gives a
                            // Locale whose toString is "en_us"; the case-insensitive compare still
                            // matches it to a requested "en_US".
                            if (locale.toString().equalsIgnoreCase(key)) {
                                messagesForCurrentLocale = localeTranslationMap;
                            }
                        }
                    }
                    return messagesForCurrentLocale;
                }
            });

    @Autowired
    public ResourceBundleMessageSourceExtension(Settings settings) {
        this.RESOURCES_PATH = settings.getResourcesPath();
        setLocalesAndBaseNames(settings.getResourcesBasenames());
        this.pluginKey = settings.getPluginKey();

    }

    public Map<String, String> getKeyValues(Locale locale) {
        // Matching uses the full toString. If only "en" is configured, a request for en_GB falls
        // back to "default", not to "en". When the map is null the locale passes through
        // unchanged.
        if (localesAndBaseNames != null && !localesAndBaseNames.containsKey(locale.toString())) {
            locale = new Locale("default");
        }

        try {
            return cache.get(locale);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Messages for userLocale " + locale + " could not be loaded: " + e.getMessage(),
                    e);
        }
    }

    public Map<String, String> getKeyValues(String userLocale) {
        // Unlike the Locale overload, this starts from "default" and switches only when the string
        // is a configured key, so a null map always yields the default messages.
        Locale locale = new Locale("default");

        if (localesAndBaseNames != null && localesAndBaseNames.containsKey(userLocale)) {
            locale = new Locale(userLocale);
        }

        try {
            return cache.get(locale);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Messages for userLocale " + userLocale + " could not be loaded: " + e.getMessage(),
                    e);
        }
    }

    private String processMessage(String message) {
        try {
            // transform {0} to {{_0}}
            String processed = NUMBER_PARAMETER_PATTERN.matcher(message).replaceAll("{{_$1}}");
            // convert doubled single quotes ('') to single ones ('), as MessageFormat does
            return processed.replaceAll("''", "\'");
        } catch (Exception e) {
            LOGGER.error("Message " + message + " could not be processed. " + e.getClass().getName() + " "
                    + StringUtils.defaultIfEmpty(e.getMessage(), ""), e);
            // If processing fails, the raw text is kept so the key still has a value.
            return message;
        }
    }

    /**
     * The locale is used only in the log line; the file path is RESOURCES_PATH + basename +
     * ".properties".
     */
    protected ResourceBundle doGetBundle(String basename, Locale locale) throws MissingResourceException {
        String propertyFile = RESOURCES_PATH + basename + ".properties";
        Class<?> thisClass = this.getClass();
        try (InputStream resource = ClassLoaderUtils.getResourceAsStream(propertyFile, thisClass)){
            LOGGER.info("Loading resource bundle {} userLocale {}", basename, locale);

            if (resource == null) {
                String msg = "i18n resource [" + propertyFile + "] could not be found. Please review the basename entry [" + basename
                        + "] in the jemh_resources file at [" + RESOURCES_PATH + "]";

                throw new IllegalStateException(msg);
            }
            return new PropertyResourceBundle(resource);
        } catch (IOException e) {
            // This wrapped exception is thrown from a catch clause, so the RuntimeException clause
            // below does not log it. Only the missing-file and other runtime failures from the try
            // body are logged there.
            throw new RuntimeException("Resource " + " " + propertyFile + " not found!!", e);
        } catch (RuntimeException e) {
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), "");
            LOGGER.error("Resource Bundle " + basename + " could not be loaded. "
                            + e.getClass().getName() + " " + msg, e);
            // Rethrown after logging; the cache loader catches it and skips that locale.
            throw e;
        }
    }

    public void setLocalesAndBaseNames(Map<String, String> localesAndBaseNames) {
        this.localesAndBaseNames = localesAndBaseNames;
    }
}
