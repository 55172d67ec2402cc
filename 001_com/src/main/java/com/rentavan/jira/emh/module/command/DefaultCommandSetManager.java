/*
 * Dispatches a slash command to the first command set provider that accepts it, and supplies the
 * provider list that help output uses. Providers come from a JEMHModuleFactory built in the
 * constructor over the plugin accessor. invokeCommand() asks each provider's canHandle() in list
 * order, invokes only the first that agrees, and turns exceptions into error results.
 */
package com.rentavan.jira.emh.module.command;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.extension.command.CommandHandlingException;
import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;
import com.rentavan.jira.emh.api.extension.command.IJEMHCommandSetProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 
 * <p>
 * Loads the command set providers and invokes command sets, etc.
 * 
 */
@ExportAsService
@Component
public class DefaultCommandSetManager implements ICommandSetManager {

	private JEMHModuleFactory fModuleFactory;

	public DefaultCommandSetManager() {

		// The plugin accessor is obtained from the static ComponentAccessor and is kept only
		// inside the module factory.
		PluginAccessor pa = ComponentAccessor.getPluginAccessor();

		// create the module factory
		this.fModuleFactory = new JEMHModuleFactory(pa);
	}

	public CommandResult invokeCommand(ApplicationUser invokingUser, String commandString) throws CommandHandlingException {
		// The result stays null when no provider accepts the string, so the caller gets null
		// rather than a message.
		CommandResult result = null;
		List<IJEMHCommandSetProvider> commandSetProviders = getCommandSetProviders();
		
		try {
			// scan each command set provider, until we find a winner or not
			for (Iterator<IJEMHCommandSetProvider> iterator = commandSetProviders.iterator(); iterator.hasNext();) {
				IJEMHCommandSetProvider commandSetProvider = iterator.next();
				if (commandSetProvider.canHandle(commandString)) {
					result = commandSetProvider.invokeCommand(invokingUser, commandString);
					// we can only dispatch it once, so we break
					break;
				}
			}
		} catch(CommandHandlingException che){
			// Expected failures such as an unknown issue key become "Error: '...'"; any other
			// exception is reported with the "Bug!" prefix.
			result = new CommandResult("Error: '" + che.getLocalizedMessage() + "'");
		}catch (Exception e) {
			result = new CommandResult("Bug! Unhandled Error: '" + e.getLocalizedMessage() + "'");
		}
		return result;
	}

	@Override
	public List<IJEMHCommandSetProvider> getCommandSetProviders() {
		// Delegates to the factory on every call rather than keeping a list here.
		return fModuleFactory.getCommandSetProviders();
	}

}
