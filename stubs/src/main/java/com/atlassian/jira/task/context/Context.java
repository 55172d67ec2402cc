/* Host stand-in (stubs/): Jira's task Context, the progress of a long-running task counted in units of work; only the members this plug-in calls. */
package com.atlassian.jira.task.context;

public interface Context
{
	/** Shows the stage the task is at. */
	void setName(String name);

	/** Starts one unit of work; closing the returned task completes it. */
	Task start(Object input);

	interface Task extends AutoCloseable
	{
		@Override
		void close();
	}
}
