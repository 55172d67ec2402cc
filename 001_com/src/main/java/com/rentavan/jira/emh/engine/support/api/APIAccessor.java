package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.user.util.UserManager;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component with no per-instance state. The JSD and Greenhopper objects are kept in static
 * fields, so every instance shares them.
 */
@Component
public class APIAccessor {

    private static final Logger LOG = Logger.getLogger(APIAccessor.class);

    /**
     * Holds the last JSD API built by getJsdApi. It is replaced on each successful build, and a
     * failed call returns whatever value it already holds.
     */
    private static IJemhJsdApi gJsdInstance = null;
    /**
     * Holds the last Greenhopper API built by getGreenhopperApi, with the same replace-on-success
     * rule as the JSD field.
     */
    private static IJEMHGreenhopperAPI gGreenhopperInstance = null;

    /**
     * 
     * @return null if the JSD API is not available (or access fails), else an instance of the JSD API.
     */
    public IJemhJsdApi getJsdApi() {
        try {
            // The class is loaded by name rather than referenced, so this class still links when
            // the JSM classes are absent. A missing class shows up as an exception or
            // NoClassDefFoundError and is handled below.
            final Class<?> clazz = Class.forName("com.rentavan.jira.emh.engine.support.api.DefaultJsdApi");
            if (clazz != null) {
                final Constructor<?>[] cstr = clazz.getDeclaredConstructors();
                if (cstr != null && cstr.length > 0) {
                    // The first declared constructor is called with no arguments. DefaultJsdApi
                    // must therefore keep a single no-arg constructor, or newInstance throws and
                    // the error branch logs it.
                    gJsdInstance = IJemhJsdApi.class.cast(cstr[0].newInstance());
                }

            }
            else {
                LOG.debug("JSM not available, clazz not found");
                gJsdInstance = null;
            }
        } catch (final NoClassDefFoundError e) {
            LOG.debug("JSM not available, class not found: " + e.getLocalizedMessage());
        } catch (final IllegalStateException e) {
            LOG.debug("JSM not available, required components missing: " + e.getLocalizedMessage());
        } catch (final Exception e) {
            LOG.error("Unable to Load JSD API to enable access to a JSD specific feature: " + e);
        }
        return gJsdInstance;
    }

    /**
     * Respective the return value of this method to use with 'instanceof' or cast to your desired class prior to use
     * in implemented logic
     * 
     * Will return null if API is invalid or unresolvable
     * 
     * @return null if the AssetsObject API is not available (or access fails), else an instance of the AssetsObject API.
     */
    public Object getAssetsObjectFacade() {
        // Stays null unless Assets is detected and the detector hands back a facade.
        Object o = null;
        // Every facade call probes first and then builds a fresh detector, so each call constructs
        // the detector twice.
        if (isAssetsInstalled()) {
            try {
                final IJiraAssetsDetector detector = IJiraAssetsDetector.class.cast(
                        Class.forName("com.rentavan.jira.emh.engine.support.api.JiraAssetsDetector").getDeclaredConstructors()[0].newInstance());
                o = detector.getObjectFacade();
            } catch (final NoClassDefFoundError e) {
                LOG.debug("JiraAssets not available, class not found: " + e.getLocalizedMessage());
            } catch (final IllegalStateException e) {
                LOG.debug("JiraAssets not available, required components missing: " + e.getLocalizedMessage());
            } catch (final Exception e) {
                LOG.error("Unable to Load JiraAssets API to enable access to a JiraAssets specific feature: " + e);
            }
        }
        return o;
    }

    /**
     * Respective the return value of this method to use with 'instanceof' or cast to your desired class prior to use
     * in implemented logic
     * 
     * Will return null if API is invalid or unresolvable
     * 
     * @return null if the AssetsObjectType API is not available (or access fails), else an instance of the AssetsObjectType API.
     */
    public Object getAssetsObjectTypeFacade() {
        Object o = null;
        if (isAssetsInstalled()) {
            try {
                // Loading the detector by name keeps the Assets types out of this class; the
                // facade comes back as a plain Object.
                Constructor<?>[] constructors = Class.forName("com.rentavan.jira.emh.engine.support.api.JiraAssetsDetector").getDeclaredConstructors();
                if (ArrayUtils.isNotEmpty(constructors)) {
                    IJiraAssetsDetector detector = IJiraAssetsDetector.class.cast(constructors[0].newInstance());
                    o = detector.getObjectTypeFacade();
                }
            } catch (final NoClassDefFoundError e) {
                LOG.debug("JiraAssets not available, class not found: " + e.getLocalizedMessage());
            } catch (final IllegalStateException e) {
                LOG.debug("JiraAssets not available, required components missing: " + e.getLocalizedMessage());
            } catch (final Exception e) {
                LOG.error("Unable to Load JiraAssets API to enable access to a JiraAssets specific feature: " + e);
            }
        }
        return o;
    }

    /**
     * Respective the return value of this method to use with 'instanceof' or cast to your desired class prior to use
     * in implemented logic
     * 
     * Will return null if API is invalid or unresolvable
     * 
     * @return null if the AssetsObjectSchema API is not available (or access fails), else an instance of the AssetsObjectSchema API.
     */
    public Object getAssetsObjectSchemaFacade() {
        Object o = null;
        if (isAssetsInstalled()) {
            try {
                Constructor<?>[] constructors = Class.forName("com.rentavan.jira.emh.engine.support.api.JiraAssetsDetector").getDeclaredConstructors();
                if (ArrayUtils.isNotEmpty(constructors)) {
                    IJiraAssetsDetector detector = IJiraAssetsDetector.class.cast(constructors[0].newInstance());
                    o = detector.getObjectSchemaFacade();
                }
            } catch (final NoClassDefFoundError e) {
                LOG.debug("JiraAssets not available, class not found: " + e.getLocalizedMessage());
            } catch (final IllegalStateException e) {
                LOG.debug("JiraAssets not available, required components missing: " + e.getLocalizedMessage());
            } catch (final Exception e) {
                LOG.error("Unable to Load JiraAssets API to enable access to a JiraAssets specific feature: " + e);
            }
        }
        return o;
    }

    /**
     * Respective the return value of this method to use with 'instanceof' or cast to your desired class prior to use
     * in implemented logic
     * 
     * Will return null if API is invalid or unresolvable
     * 
     * @return null if the AssetsObjectTypeAttribute API is not available (or access fails), else an instance of the AssetsObjectTypeAttribute API.
     */
    public Object getAssetsObjectTypeAttributeFacade() {
        Object o = null;
        if (isAssetsInstalled()) {
            try {
                Constructor<?>[] constructors = Class.forName("com.rentavan.jira.emh.engine.support.api.JiraAssetsDetector").getDeclaredConstructors();
                if (ArrayUtils.isNotEmpty(constructors)) {
                    IJiraAssetsDetector detector = IJiraAssetsDetector.class.cast(constructors[0].newInstance());
                    o = detector.getObjectTypeAttributeFacade();
                }
            } catch (final NoClassDefFoundError e) {
                LOG.debug("JiraAssets not available, class not found: " + e.getLocalizedMessage());
            } catch (final IllegalStateException e) {
                LOG.debug("JiraAssets not available, required components missing: " + e.getLocalizedMessage());
            } catch (final Exception e) {
                LOG.error("Unable to Load JiraAssets API to enable access to a JiraAssets specific feature: " + e);
            }
        }
        return o;
    }

    /**
     * Detects if the JiraAssets API is available
     * 
     * @return true if JIRA Assets is available, else false
     */
    public boolean isAssetsInstalled() {
        // Detection counts as successful when the detector class loads and its first declared
        // constructor runs without throwing. Any Exception or LinkageError leaves the result
        // false.
        boolean available = false;
        try {
            final Constructor<?>[] cstr = Class.forName("com.rentavan.jira.emh.engine.support.api.JiraAssetsDetector").getDeclaredConstructors();
            if (cstr != null && cstr.length > 0) {
                final Object o = cstr[0].newInstance();
                if (o != null) {
                    LOG.debug("JiraAssets IS detected");
                    available = true;
                }
                else {
                    LOG.debug("JiraAssets NOT detected");
                    available = true;
                }
            }
        } catch (final Exception e) {
            LOG.debug("JiraAssets NOT detected : " + e.getLocalizedMessage());
        } catch (final LinkageError err) {
            LOG.debug("JiraAssets NOT detected" + err.getLocalizedMessage());
        }
        return available;
    }

    /**
     * Detects if the ScriptRunner API is available
     * 
     * @return true if ScriptRunner is available
     */
    public boolean isScriptRunnerInstalled() {
        // Uses the same probe as isAssetsInstalled, applied to the ScriptRunner detector class.
        boolean available = false;
        try {
            final Constructor<?>[] cstr = Class
                    .forName("com.rentavan.jira.emh.engine.support.api.ScriptRunnerDetector")
                    .getDeclaredConstructors();
            if (cstr != null && cstr.length > 0) {
                final Object o = cstr[0].newInstance();
                if (o != null) {
                    LOG.debug("ScriptRunner IS detected");
                    available = true;
                }
                else {
                    LOG.debug("ScriptRunner NOT detected");
                    available = true;
                }
            }
        } catch (final Exception e) {
            LOG.debug("ScriptRunner NOT detected : " + e.getLocalizedMessage());
        } catch (final LinkageError err) {
            LOG.debug("ScriptRunner Not detected" + err.getLocalizedMessage());
        }
        return available;
    }

    /**
     * @return nullsafe classloader that should be used for anything requiring ScriptRunner access
     */
    public ClassLoader getScriptRunnerGroovyClassLoader() {
        ClassLoader cl = null;
        try {
            final Constructor<?>[] cstr = Class
                    .forName("com.rentavan.jira.emh.engine.support.api.ScriptRunnerDetector")
                    .getDeclaredConstructors();
            if (cstr != null && cstr.length > 0) {
                final Object o = cstr[0].newInstance();
                final IScriptRunnerDetector srd = IScriptRunnerDetector.class.cast(o);
                cl = srd.getScriptRunnerClassLoader();
            }
        } catch (final Exception e) {
            // The throwable is passed to the logger so the stack trace is recorded at debug level.
            LOG.debug("ScriptRunner NOT detected : " + e.getLocalizedMessage(), e);
        } catch (final LinkageError err) {
            LOG.debug("ScriptRunner NOT detected : " + err.getLocalizedMessage(), err);
        }
        // Never returns null. When no ScriptRunner loader is found, the loader that loaded Jira's
        // UserManager is used instead.
        if (cl == null) {
            LOG.debug("unable to resolve groovy runtime providing classloader, falling back to JIRA core classloader for INST/lib");
            cl = UserManager.class.getClassLoader();
        }
        return cl;
    }

    /**
     * 
     * @return null if the Greenhopper API is not available (or access fails), else an instance of the Greenhopper API.
     */
    public IJEMHGreenhopperAPI getGreenhopperApi() {
        try {
            // Loaded by name for the same linking reason as getJsdApi. A failure returns the
            // previously built Greenhopper instance, or null if none was ever built.
            final Class<?> clazz = Class.forName("com.rentavan.jira.emh.engine.support.api.DefaultJEMHGreenhopperAPI");
            if (clazz != null) {
                final Constructor<?>[] cstr = clazz.getDeclaredConstructors();
                if (cstr != null && cstr.length > 0) {
                    gGreenhopperInstance = IJEMHGreenhopperAPI.class.cast(cstr[0].newInstance());
                }

            }
            else {
                LOG.debug("Greeenhopper not available, class not found");
                gJsdInstance = null;
            }
        } catch (final NoClassDefFoundError e) {
            LOG.debug("Greenhopper not available, class not found: " + e.getLocalizedMessage());
        } catch (final IllegalStateException e) {
            LOG.debug("Greenhopper not available, required components missing: " + e.getLocalizedMessage());
        } catch (final Exception e) {
            LOG.error("broke: " + e);
        }
        return gGreenhopperInstance;
    }

}
