/* Host stand-in (stubs/): the agile app's RapidViewService; only the members this plug-in calls. */
package com.atlassian.greenhopper.service.rapid.view;

public interface RapidViewService
{
}
