/* Host stand-in (stubs/): the script runner app's ScheduledScriptJobManager; only the members this plug-in calls. */
package com.onresolve.scriptrunner.scheduled;

public interface ScheduledScriptJobManager
{
}
