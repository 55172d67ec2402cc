/*
 * Builds a Nashorn script engine restricted by a JEMHClassFilter_JDK17. The filter starts from its
 * defaults and also allows the runtime class of each non-null context value, so objects handed to
 * scripts stay usable. The engine factory's `getScriptEngine(String[], ClassLoader, ClassFilter)`
 * is then found and called by reflection, with the ClassFilter interface resolved by name at
 * runtime.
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

public class Jdk17ScriptEngineFactory implements IScriptEngineFactory {

    private static final String JDK_17_CLASS_FILTER_PACKAGE = "org.openjdk.nashorn.api.scripting.ClassFilter";

    @Override
    public ScriptEngine createScriptEngine(ClassLoader cl, Map<String, Object> contextAdditions, ScriptEngineFactory scriptEngineFactory) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // This throws ClassNotFoundException when the Nashorn ClassFilter interface is not visible
        // to this class's loader.
        Class clazz = Class.forName(JDK_17_CLASS_FILTER_PACKAGE);
        Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, new TrivialInvocationHandler());
        JEMHClassFilter_JDK17 classFilter = new JEMHClassFilter_JDK17();

        for (Map.Entry<String, Object> contextEntry : contextAdditions.entrySet()) {
            // Only the exact runtime class is allowed, not its supertypes or interfaces; a HashMap
            // value adds nothing new because HashMap is already whitelisted.
            if (contextEntry.getValue() != null && !classFilter.contains(contextEntry.getValue().getClass())) {
                classFilter.allowClassAccess(contextEntry.getValue().getClass());
            }
        }

        // `getDeclaredMethod` sees only methods declared on the factory's own class, not inherited
        // ones, and throws NoSuchMethodException otherwise.
        Method getScriptEngine = scriptEngineFactory.getClass().getDeclaredMethod("getScriptEngine", String[].class, ClassLoader.class, clazz);
        // The empty array passes no engine options.
        String[] arr = new String[] {};

        // Any exception thrown inside `getScriptEngine` arrives wrapped in an
        // InvocationTargetException.
        return (ScriptEngine) getScriptEngine.invoke(scriptEngineFactory, arr, cl, classFilter);

    }



    static class TrivialInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Every method invoked on the proxy returns null.
            return null;
        }
    }
}
