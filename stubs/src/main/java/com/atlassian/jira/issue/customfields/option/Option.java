/* Host stand-in (stubs/): Jira's Option; only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option
{

	String getValue();

	List<Option> getChildOptions();

	Long getOptionId();
}
