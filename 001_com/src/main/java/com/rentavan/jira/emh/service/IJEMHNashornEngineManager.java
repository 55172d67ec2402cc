/*
 * Contract for getting a Nashorn ScriptEngine from a supplied factory and binding map, and the
 * fully qualified ClassFilter class names for the jdk.nashorn and org.openjdk.nashorn package
 * layouts.
 */
package com.rentavan.jira.emh.service;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

public interface IJEMHNashornEngineManager {

    public static final String JDK_11_CLASS_FILTER_PACKAGE = "jdk.nashorn.api.scripting.ClassFilter";
    public static final String JDK_17_CLASS_FILTER_PACKAGE = "org.openjdk.nashorn.api.scripting.ClassFilter";

    /**
     * Declared to throw the broad checked Exception, so every caller must handle failure while the
     * engine is created.
     */
    ScriptEngine getNashornScriptEngine(Map<String, Object> bindings,
                                        ScriptEngineFactory nashornScriptEngineFactory) throws Exception;
}
