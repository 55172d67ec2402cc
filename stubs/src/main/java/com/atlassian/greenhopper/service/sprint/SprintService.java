/* Host stand-in (stubs/): the agile app's SprintService; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.sprint;

public interface SprintService
{
}
