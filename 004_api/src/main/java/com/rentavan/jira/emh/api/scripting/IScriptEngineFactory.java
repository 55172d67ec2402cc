package com.rentavan.jira.emh.api.scripting;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * createScriptEngine declares class-loading and reflective-invocation exceptions, so every caller
 * must catch or rethrow each of them.
 */
public interface IScriptEngineFactory {
	
	/**
	 * Request a {@link ScriptEngine} instance 
	 * 
	 * @param options optional list of options that are used to configure how {@link ScriptEngine} instances are initialized.
	 * @return the instance of {@link ScriptEngine} that can run the requested script language 
	 */
	ScriptEngine createScriptEngine(final ClassLoader classloader, Map<String, Object> options, final ScriptEngineFactory factory)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException;	

}
