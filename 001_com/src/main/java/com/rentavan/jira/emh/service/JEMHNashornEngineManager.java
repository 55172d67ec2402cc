package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.scripting.IScriptEngineFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.apache.log4j.Logger;

/**
 * Manager for accessing Nashorn Script Engine which works across multiple verions of JDK/OpenJDK
 *
 */
public class JEMHNashornEngineManager implements IJEMHNashornEngineManager {
	

	/**
	 * Picks the Nashorn package by probing for a marker class, then loads a matching factory by
	 * reflection.
	 */
	private static final Logger LOG = Logger.getLogger(JEMHNashornEngineManager.class);
	
	/**
	 * Factory classes are named as strings, so only the one matching the available Nashorn package
	 * is ever loaded.
	 */
	private static final String JDK_11_SCRIPT_ENGINE_FACTORY 
		= "com.rentavan.jira.emh.service.scripting.Jdk11ScriptEngineFactory";
	
	private static final String JDK_17_SCRIPT_ENGINE_FACTORY 
		= "com.rentavan.jira.emh.service.scripting.Jdk17ScriptEngineFactory";

	/**
	 * Detect whether we are on JDK 8 or 11.
	 * <p>
	 * Determines if the Nashorn classes are available in the package known with JDK/OpenJDK 8 and 11
	 * (<code>jdk.nashorn.api.scripting</code>).
	 *
	 * @return true if the JDK 8/11 Nashorn classes are found on the classpath else false.
	 */
	public static boolean isJdk8or11() {
		boolean found = false;
		
		try {
			// A missing class throws ClassNotFoundException, which is caught here and simply
			// yields false.
			Class<?> clazz = Class.forName("jdk.nashorn.api.scripting.ClassFilter");

			if (clazz != null) {
				found = true;
			}
		} catch (ClassNotFoundException cnfe) {
		}
		return found;
	}

	/**
	 * <p>Detect whether we are on JDK 17, internal package is org.openjdk.nashorn.api.scripting</p>
	 * @return true if JDK 17 Nashorn internal classes are found on the classpath else false.
	 */
	public static boolean isJdk17() {
		boolean found = false;

		try {
			// Class.forName resolves through this class's own loader, so a Nashorn library visible
			// only to another loader is not seen here.
			Class<?> clazz = Class.forName("org.openjdk.nashorn.api.scripting.ClassFilter");

			if (clazz != null) {
				found = true;
			}
		} catch (ClassNotFoundException cnfe) {
		}
		return found;
	}
	
	
	/**
	 * Detect whether we are on JDK 17, internal package is org.openjdk.nashorn.api.scripting
	 * @return true if JDK 17 Nashorn internal classes are found in the provided  ClassLoader else false.
	 */
	public static boolean isJdk17lib(ClassLoader factoryCl) {
		boolean found = false;

		try {
			// Probes the supplied loader instead, so a Nashorn library visible only to that loader
			// is found.
			Class<?> clazz = factoryCl.loadClass("org.openjdk.nashorn.api.scripting.ClassFilter");
			if (clazz != null) {
				found = true;
			}
		} catch (ClassNotFoundException cnfe) {
		}
		return found;
	}
	
	

	/**
	 * <p>Constructs a Nashorn ScriptEngine for this plugin instance and returns it
	 * for use as required.</p>
	 *
	 * @return Nashorn ScriptEngine for this plugin, or null if none could be created
	 * @throws Exception General Exception on internal issue
	 */
	@Override
	public ScriptEngine getNashornScriptEngine(
			final Map<String, Object> contextAdditions
            , ScriptEngineFactory scriptEngineFactory) throws Exception {

	    ScriptEngine ret = null;

		// The JDK 8/11 package is checked first, so it wins when both are visible. Null is
		// returned when neither package is present.
		if (isJdk8or11()) {
		    ret = initJdk8or11ScriptEngine(contextAdditions, scriptEngineFactory);
		} else if (isJdk17()) {
		    ret = initJdk17ScriptEngine(contextAdditions, scriptEngineFactory);
		}


		return ret;
	}
	
	
	private ScriptEngine initJdk17ScriptEngine(
	        final Map<String, Object> contextAdditions
	        , ScriptEngineFactory scriptEngineFactory) {
        
	    LOG.debug("initJdk17ScriptEngine()");
        ScriptEngine ret = null;
        try {
            // Loading by name keeps this class from linking to the JDK 17 factory at compile time.
            Class<?> c = Class.forName(JDK_17_SCRIPT_ENGINE_FACTORY);
            if (c == null) {
                LOG.error("Unable to load JDK17 Script Engine Factory, was null: " + JDK_17_SCRIPT_ENGINE_FACTORY);
            } else {
                Constructor<?>[] cstr = c.getDeclaredConstructors();
                // exactly one constructor is expected
                if (cstr == null || cstr.length != 1) {
                }
                else {
                    try {
                        // The single constructor is invoked with no arguments. Any other signature
                        // throws IllegalArgumentException, which is caught, leaving the result
                        // null.
                        IScriptEngineFactory factory = (IScriptEngineFactory) cstr[0].newInstance();
                        // Built with DefaultJEMHScriptEngineManager's class loader plus the
                        // caller's context additions and script engine factory.
                        ret = factory.createScriptEngine(
                                DefaultJEMHScriptEngineManager.class.getClassLoader()
                                ,contextAdditions
                                , scriptEngineFactory);
                        LOG.debug("JDK11 Script Engine created: " + (ret != null));
                    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                        LOG.error("Failed to instantiate JDK11 Nashorn ScriptEngine : " + e.getLocalizedMessage(), e);
                    }
                }
            }
        } catch (ClassNotFoundException cnfe) {
            // Failures are logged rather than thrown, so callers must expect null.
            LOG.error("ClassNotFoundException - failed to load class: " + JDK_17_SCRIPT_ENGINE_FACTORY);
        }
        
        return ret;
    }
	
	private ScriptEngine initJdk8or11ScriptEngine(
	        final Map<String, Object> contextAdditions
	        , ScriptEngineFactory scriptEngineFactory) {

	    LOG.debug("initJdk8or11ScriptEngine()");
		ScriptEngine ret = null;
		try {
			// Same reflective path as the JDK 17 method, but with the JDK 11 factory class name.
			Class<?> c = Class.forName(JDK_11_SCRIPT_ENGINE_FACTORY);
			if (c == null) {
				LOG.error("Unable to load JDK11 Script Engine Factory, was null: " + JDK_11_SCRIPT_ENGINE_FACTORY);
			} else {
				Constructor<?>[] cstr = c.getDeclaredConstructors();
				// exactly one constructor is expected
				if (cstr == null || cstr.length != 1) {
				}
				else {
					try {
                        IScriptEngineFactory factory = (IScriptEngineFactory) cstr[0].newInstance();
						ret = factory.createScriptEngine(
						        DefaultJEMHScriptEngineManager.class.getClassLoader()
                                ,contextAdditions
                                , scriptEngineFactory);
						LOG.debug("JDK11 Script Engine created: " + (ret != null));
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
						LOG.error("Failed to instantiate JDK11 Nashorn ScriptEngine : " + e.getLocalizedMessage(), e);
					}
				}
			}
		} catch (ClassNotFoundException cnfe) {
			LOG.error("ClassNotFoundException - failed to load class: " + JDK_11_SCRIPT_ENGINE_FACTORY);
		}
		
		return ret;
	}
	
}
