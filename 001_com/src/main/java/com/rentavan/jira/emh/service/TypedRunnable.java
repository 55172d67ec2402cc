package com.rentavan.jira.emh.service;

/**
 * A runnable that carries a job type.
 * 
 */
public abstract class TypedRunnable implements Runnable {

	/**
	 * Job type
	 */
	public static enum JobType {
		eventListener, postfunction
	}

	/**
	 * The job type
	 */
	private JobType fJobType = null;

	/**
	 * Constructor
	 * 
	 * @param type
	 */
	public TypedRunnable(JobType type) {
		// No null check: a null type is stored and getType returns it as is.
		fJobType = type;
	}

	/**
	 * Get the type
	 * 
	 * @return type
	 */
	public JobType getType() {
		return fJobType;
	}

	@Override
	public abstract void run();

}
