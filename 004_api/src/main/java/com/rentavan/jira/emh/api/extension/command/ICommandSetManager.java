package com.rentavan.jira.emh.api.extension.command;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * 
 * An interface used by the indicating the most basic functionality of a class
 * which manages access to all installed Command Handler
 * ({@link IJEMHCommandSetProvider}) instances on behalf of JEMH.
 * 
 * 
 */
public interface ICommandSetManager {

	/**
	 * A method called to invoke a command and return its result.
	 * 
	 * some examples: <code>
	 * !Ping Hello,
	 * !Query (summary or Project = X and summary ~ x) and Project = ABC,
	 * !Get-Issue ABC-1,
	 * !Align ABC-1 to XYZ-3
	 * </code>
	 * 
	 * @param aCommand
	 * @param user user to run the method under
	 * @return Command Result
	 * @throws CommandHandlingException
	 *             CommandHandlingException
	 */
	public CommandResult invokeCommand(ApplicationUser user, String aCommand) throws CommandHandlingException;

	/**
	 * get a list of all the instances of JEMHCommandSet classes
	 * 
	 * @return List of IJEMHCommandSetProviders
	 */
	public abstract List<IJEMHCommandSetProvider> getCommandSetProviders();

}
