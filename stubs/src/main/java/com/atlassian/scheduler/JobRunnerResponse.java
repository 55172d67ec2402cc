/* Host stand-in (stubs/): the scheduler's JobRunnerResponse; only the members this plug-in calls. */
package com.atlassian.scheduler;

public class JobRunnerResponse
{
	private final String fMessage;

	/**
	 * The success flag is dropped; only the message is kept.
	 */
	private JobRunnerResponse(boolean success, String message)
	{
		fMessage = message;
	}

	public static JobRunnerResponse success()
	{
		return new JobRunnerResponse(true, null);
	}

	public static JobRunnerResponse failed(String message)
	{
		return new JobRunnerResponse(false, message);
	}

	public static JobRunnerResponse failed(Throwable cause)
	{
		return new JobRunnerResponse(false, cause.toString());
	}

	public String getMessage()
	{
		return fMessage;
	}
}
