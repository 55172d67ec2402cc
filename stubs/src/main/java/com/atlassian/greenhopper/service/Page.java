/* Host stand-in (stubs/): the agile app's Page; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

public interface Page<T>
{
}
