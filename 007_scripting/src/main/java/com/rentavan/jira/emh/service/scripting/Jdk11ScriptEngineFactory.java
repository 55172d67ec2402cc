/*
 * Builds a Nashorn script engine whose scripts can only reach the classes that a
 * JEMHClassFilter_JDK11 allows. It loads Nashorn's ClassFilter interface by name and makes a proxy
 * of it. It then allows the fixed list plus the runtime class of each context value. Last, it
 * finds the factory's getScriptEngine(String[], ClassLoader, ClassFilter) by reflection and calls
 * it with that filter.
 */
package com.rentavan.jira.emh.service.scripting;

import com.rentavan.jira.emh.api.scripting.IScriptEngineFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

public class Jdk11ScriptEngineFactory implements IScriptEngineFactory {
	private static final String JDK_11_CLASS_FILTER_PACKAGE = "jdk.nashorn.api.scripting.ClassFilter";

	@Override
	public ScriptEngine createScriptEngine(ClassLoader cl, Map<String, Object> contextAdditions,
			ScriptEngineFactory scriptEngineFactory) throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// Throws ClassNotFoundException if Nashorn's ClassFilter is not on the classpath.
		Class clazz = Class.forName(JDK_11_CLASS_FILTER_PACKAGE);
		InvocationHandler handler = new TrivialInvocationHandler();
		Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, handler);

		// Let scripts access the classes of the objects placed into their context
		JEMHClassFilter_JDK11 classFilter = new JEMHClassFilter_JDK11();
		for (Map.Entry<String, Object> contextEntry : contextAdditions.entrySet()) {
			// Null values are skipped, and only the exact runtime class is added, not its
			// supertypes. For example, an ArrayList value exposes ArrayList but not List.
			if (contextEntry.getValue() != null && !(classFilter.contains(contextEntry.getValue().getClass())))
				classFilter.allowClassAccess(contextEntry.getValue().getClass());
		}

		// Nashorn's getScriptEngine(String[], ClassLoader, ClassFilter) is looked up reflectively
		Method getScriptEngine = scriptEngineFactory.getClass().getDeclaredMethod("getScriptEngine", String[].class,
				ClassLoader.class, clazz);
		// An empty array passes no engine options.
		String[] arr = new String[0];

		// Any exception thrown inside getScriptEngine reaches the caller wrapped in
		// InvocationTargetException.
		return (ScriptEngine) getScriptEngine.invoke(scriptEngineFactory, arr, cl, classFilter);
	}

	/**
	 * Answers every proxied call with null.
	 */
	static class TrivialInvocationHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			return null;
		}
	}
}
