/* Host stand-in (stubs/): the agile app's SprintQuery; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.sprint;

public class SprintQuery
{
}
