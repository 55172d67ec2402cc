/* Host stand-in (stubs/): Jira's Options; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option>
{

	List<Option> getRootOptions();

	Option getOptionForValue(String value, Long parentOptionId);
}
