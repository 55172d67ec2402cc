/* Host stand-in (stubs/): the agile app's Page; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

import java.util.List;

public interface Page<T>
{
	List<T> getValues();
}
