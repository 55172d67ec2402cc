package com.rentavan.jira.emh.ui.action.advisor;

/**
 * This class is used to advise on configuration issues for EMH where either a
 * Profile or perhaps the Configuration at least has issues with it that cannot
 * be validated when entered into it. An example here is an alias that is not
 * used.
 * <p>
 * This is basically a really simple improvement on the Validate pattern.
 */
public interface IAdvice {
	/**
	 * Validate the configuration or profile and add advice to the store when
	 * found.
	 */
	void validate();
}
