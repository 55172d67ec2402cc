/*
 * Implements IScriptRunnerDetector with a single private lookup of the scheduled script job
 * manager from the OSGi container. The lookup runs once at construction and again on each
 * class-loader request, and the loader is taken from the manager's runtime class.
 */
package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.onresolve.scriptrunner.scheduled.ScheduledScriptJobManager;

public class ScriptRunnerDetector implements IScriptRunnerDetector {

    /**
     * Resolves the scheduler up front so that missing ScriptRunner classes show on construction.
     */
    public ScriptRunnerDetector() {
        getScheduler();
    }

    @Override
    public ClassLoader getScriptRunnerClassLoader() {
        return getScheduler().getClass().getClassLoader();
    }

    private ScheduledScriptJobManager getScheduler() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ScheduledScriptJobManager.class);
    }

}
