package com.rentavan.jira.emh.api.extension.command;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

import java.util.Set;

/**
 * An interface implemented by instances which can handle MailHandler Command
 * emails, extracted as content in the body of an email message of format
 * <code>![command] [parameters]...</code> e.g. <br>
 * <br>
 * <code>!Get-Issue DEV-17</code> <br>
 * <br>
 * String returned from invokeCommand method is then used as the body of the mail
 * in the reply
 * 
 * 
 */
public interface IJEMHCommandSetProvider extends IJEMHModuleProvider {

	/**
	 * get a set of command names which the class provides implementations for
	 * 
	 * @return set of command names
	 */
	public abstract Set<String> getCommands();

	/**
	 * return a description of the named command which can be used to render the
	 * help text
	 * 
	 * @param command
	 * @return
	 */
	public abstract String getCommandDescription(String command);

	/**
	 * A method called by the ICommandSetManager to ask a set if it can
	 * 'handle' a command with a given name
	 * 
	 * @param aCommand
	 * @return
	 */
	public abstract boolean canHandle(String aCommand);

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
	 * @param user
	 * @return the textual result of the command
	 * @throws CommandHandlingException
	 *             thrown if the processing of the command fails for any reason
	 */
	public abstract CommandResult invokeCommand(ApplicationUser user, String aCommand)
	        throws CommandHandlingException;

}
