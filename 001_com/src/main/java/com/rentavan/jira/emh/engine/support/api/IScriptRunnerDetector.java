package com.rentavan.jira.emh.engine.support.api;

/**
 * Detects if ScriptRunner is available, and provides a classloader that can be used to access classes, etc
 */
public interface IScriptRunnerDetector {

    /**
     * When this returns null, APIAccessor falls back to Jira's core classloader.
     */
    ClassLoader getScriptRunnerClassLoader();
}
