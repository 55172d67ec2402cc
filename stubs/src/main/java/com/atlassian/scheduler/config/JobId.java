/* Host stand-in (stubs/): the scheduler's JobId; only the members this plug-in calls. */
package com.atlassian.scheduler.config;

public final class JobId
{
	private final String fId;

	private JobId(String id)
	{
		fId = id;
	}

	public static JobId of(String id)
	{
		return new JobId(id);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof JobId && fId.equals(((JobId) o).fId);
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
