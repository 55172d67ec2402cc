/* Host stand-in (stubs/): the scheduler's JobRunnerKey; only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public final class JobRunnerKey
{
	private final String fId;

	private JobRunnerKey(String id)
	{
		fId = id;
	}

	public static JobRunnerKey of(String id)
	{
		return new JobRunnerKey(id);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof JobRunnerKey && fId.equals(((JobRunnerKey) o).fId);
	}

	@Override
	public int hashCode()
	{
		return fId.hashCode();
	}

	@Override
	public String toString()
	{
		return fId;
	}
}
