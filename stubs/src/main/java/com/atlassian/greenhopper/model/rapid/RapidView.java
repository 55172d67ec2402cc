/* Host stand-in (stubs/): the agile app's RapidView; only the members this plug-in calls. */
package com.atlassian.greenhopper.model.rapid;

public interface RapidView
{
	Long getId();
}
