/*
 * Handles slash commands sent by users: /help and /? list or describe the commands of every
 * registered command set, /whoami and /show answer about the caller or a parameter, and watch,
 * unwatch, label and priority act on a Jira issue. invokeCommand() receives the full string with
 * its leading '/', strips the slash, routes help, whoami and show by prefix, checks the rest with
 * canHandle(), and passes issue commands to handleCommand(). handleCommand() parses 'cmd KEY
 * args', loads the issue and calls one do* method. Those methods throw CommandHandlingException on
 * permission or validation problems, which handleCommand() turns into a red CommandResult, while
 * an unknown issue key propagates to the caller.
 */
package com.rentavan.jira.emh.module.command;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.command.CommandHandlingException;
import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;
import com.rentavan.jira.emh.api.extension.command.IJEMHCommandSetProvider;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Provides basic JIRA commands to watch, label, set priority, etc.
 * 
 */
public class BasicCommandSetProvider implements IJEMHCommandSetProvider, InternalModuleMarker {

	private static final Logger LOG = Logger.getLogger(BasicCommandSetProvider.class);

	/**
	 * Width that command names are padded to with dots in help listings; see pad().
	 */
	static final int PAD_SIZE = 20;

	static final String BASIC_COMMANDSET_KEY = "jemh-basic-commands";

	static final String BASIC_COMMANDSET_NAME = "JEMH Basic Commands";

	static final String BASIC_COMMANDSET_DESC = "Bundled set of commands, including /help access to all registered cmds";

	private IssueManager fIssueManager;

	private IssueService fIssueService;

	private ConstantsManager fConstantsManager;

	private WatcherManager fWatcherManager;

	private LabelManager fLabelManager;

	private PermissionManager fPermissionManager;

	private I18nHelper fI18nHelper;

	private ICommandSetManager fCommandSetManager;

	private JEMHDataService fDataService;

	private IJEMHActiveObjectService fAos;

	private JEMHSupport fSupport;

	/**
	 * The Jira services are injected, while the data service and the JEMHSupport used by /show are
	 * built here from the static accessor, so each instance creates its own.
	 */
	public BasicCommandSetProvider(@ComponentImport IssueManager im, ConstantsManager cm, IssueService is, WatcherManager wm, @ComponentImport LabelManager lm,
			@ComponentImport PermissionManager pm, I18nHelper helper, ICommandSetManager csm, IJEMHActiveObjectService aos, JiraStaticAccessor jsa, PluginLicenseManager plm,
			IJEMHVelocityManager velocityManager) {
		this.fIssueManager = im;
		this.fConstantsManager = cm;
		this.fIssueService = is;
		this.fWatcherManager = wm;
		this.fLabelManager = lm;
		this.fPermissionManager = pm;
		this.fI18nHelper = helper;
		this.fCommandSetManager = csm;
		this.fDataService = new JEMHDataService(jsa.getJiraHome(), jsa.getProjectManager());
		this.fAos = aos;
		this.fSupport = new JEMHSupport(fAos, fDataService, jsa.getJiraDataAccessor(), plm, velocityManager);
	}

	/**
	 * The commands supported by this provider. Issue commands take the form
	 * <code>cmd issue-key args</code>.
	 *
	 */
	public enum COMMANDS {
		/**
		 * The enum names are the literal command words: getCommands() exposes them and
		 * handleCommand() maps cmd back to a constant with valueOf().
		 */
		help, watch, unwatch, label, priority, whoami, show;
	}

	public String getVendor() {
		return "Example Plugin Vendor";
	}

	public String getVendorUrl() {
		return "https://vendor.example/wiki";
	}

	public String getKey() {
		return BASIC_COMMANDSET_KEY;
	}

	@Override
	public String getName() {
		return BASIC_COMMANDSET_NAME;
	}

	@Override
	public String getDescription() {
		return BASIC_COMMANDSET_DESC;
	}

	/**
	 * 
	 * command set provider callback
	 */
	@Override
	public Set<String> getCommands() {
		// convert the supported commands to the underlying set of command keys to return
		COMMANDS[] commands = COMMANDS.values();
		// A new set is built on each call, and since HashSet order is unspecified, doHelp() sorts
		// the names before printing them.
		Set<String> commandSet = new HashSet<String>();
		for (int i = commands.length - 1; i >= 0; i--) {
			commandSet.add(commands[i].name());
		}
		return commandSet;
	}

	/**
	 * 
	 * given a cmd string, check if its first word is a command we can handle
	 */
	@Override
	public boolean canHandle(String commandString) {
		boolean handle = false;

		// The first character, expected to be '/', is dropped and the first space-separated word
		// is tested; e.g. '/watch ABC-1' gives 'watch' and returns true, '/?' gives '?' and
		// returns true, and '//?' gives '/?' and also returns true.
		if (commandString != null) {

			// parse out the first word
			String[] split = commandString.substring(1).split(" ");

			// Handle "/?"
			if (split[0].equals("/?")) {
				// old style responses with '/?'
				handle = true;
			} else if (split.length > 0) {
				// is the given command string in the set of commands we can perform
				handle = getCommands().contains(split[0]) || split[0].equals("?");
			}
		}

		return handle;
	}

	/**
	 * Callback
	 */
	@Override
	public CommandResult invokeCommand(ApplicationUser user, String commandString) throws CommandHandlingException {

		CommandResult result = null;

		// drop the '/'
		String withoutSlash = commandString.substring(1);

		// Help, whoami and show are matched by prefix before canHandle() runs, so they never reach
		// handleCommand(); e.g. '/help show' goes to doHelp("help show").
		if (withoutSlash.startsWith(COMMANDS.help.name()) || withoutSlash.startsWith("?")) {
			// handle help and 'old style' '?' help request
			result = new CommandResult(doHelp(withoutSlash));

		} else if (withoutSlash.startsWith(COMMANDS.whoami.name())) {
			result = new CommandResult(doWhoAmI(user, withoutSlash));

		} else if (withoutSlash.startsWith(COMMANDS.show.name())) {
			result = new CommandResult(doShow(user, withoutSlash));

		} else if (!canHandle(commandString)) {
			// unknown
			result = new CommandResult("Command not found, try /help : " + commandString);
		} else {
			// Only watch, unwatch, label and priority arrive here, still without the '/'.
			result = this.handleCommand(user, withoutSlash);
		}

		return result;
	}

	/**
	 * 
	 * Handle the case of user asking who they are, which includes their key, user
	 * name and display name.
	 */
	private String doWhoAmI(ApplicationUser user, String withoutSlash) {
		String result;
		// A null user means the sender could not be mapped to a Jira account.
		if (user != null) {

			StringBuilder sb = new StringBuilder();
			sb.append("whoami response:\n");
			sb.append("key: " + user.getKey() + "\n");
			sb.append("userName: " + user.getUsername() + "\n");
			sb.append("displayName: " + user.getDisplayName() + "\n");
			result = sb.toString();

		} else {
			result = "I dont know who you are, your remote ID isn't registered in this JIRA instance:";
		}
		return result;
	}

	private String doShow(ApplicationUser user, String withoutSlash) throws CommandHandlingException {
		String result;
		// e.g. 'show foo' passes 'foo' to ShowParamHelper, while a plain 'show' returns the help
		// text for show.
		if (user != null) {

			// parse out the param
			String[] split = withoutSlash.split(" ");

			// validate
			if (split.length == 1 || split[1].length() == 0) {
				// no param given, show the help for 'show'
				result = this.doHelp(COMMANDS.help.name() + " " + COMMANDS.show.name());
			} else {

				// grab the show param and call the helper
				String param = split[1];

				// A helper is created for each request from the shared I18n helper and support
				// object.
				ShowParamHelper sph = new ShowParamHelper(fI18nHelper, fSupport);
				result = sph.showParam(param);
			}

		} else {
			result = "I dont know who you are, your HipChat email address isn't registered in this JIRA instance:";
		}
		return result;
	}

	private CommandResult handleCommand(ApplicationUser user, String commandString) throws CommandHandlingException {

		// all commands should fit this signature: cmd <key> <args>
		CommandResult result = null;
		String cmd = null;
		Issue issue = null;
		String args = null;
		// Group 1 is letters only, group 2 a key like ABC-12 and group 3 the rest; e.g. 'label
		// abc-12 foo bar' gives cmd 'label', key 'abc-12' and args ' foo bar'. A string with no
		// space after the command word does not match.
		Pattern commandPattern = Pattern.compile("([a-zA-Z]*) ([a-zA-Z]*-[0-9]*)(.*)");
		Matcher m = commandPattern.matcher(commandString);

		if (m.matches()) {

			cmd = m.group(1);
			String issueKey = m.group(2);
			args = m.group(3);

			if (issueKey != null) {

				// upper case it
				issueKey = issueKey.toUpperCase();

				// Keys are upper-cased before lookup, so 'abc-12' finds ABC-12. An unknown key
				// throws outside the try below, so it reaches the caller instead of becoming a red
				// result.
				issue = fIssueManager.getIssueObject(issueKey);

				if (issue == null) {
					throw new CommandHandlingException("Issue specified [" + issueKey + "] not found.");
				}
			}

			if (args != null) {
				// Trimming removes the space that the regex leaves at the start of group 3.
				args = args.trim();
			}

			LOG.info("Cmd [" + cmd + "] on " + issueKey + " with args: " + args);

			String who = (user != null) ? user.getDisplayName() : "unregistered user";

			// valueOf() throws IllegalArgumentException for a word that is not an enum name, and
			// the catch below reports it like any other failure. Each handler signals failure only
			// by throwing, so reaching the result line means success.
			try {
				// map the cmd to its handler
				if (COMMANDS.valueOf(cmd).equals(COMMANDS.watch)) {
					
					doWatch(user, cmd, issue);
					
				} else if (COMMANDS.valueOf(cmd).equals(COMMANDS.unwatch)) {
					
					doUnWatch(user, cmd, issue);
					
				} else if (COMMANDS.valueOf(cmd).equals(COMMANDS.label)) {
					
					doLabel(user, cmd, issue, args);
					
				} else if (COMMANDS.valueOf(cmd).equals(COMMANDS.priority)) {
					
					doPriority(user, cmd, issue, args);
					
				}

				result = new CommandResult("Command '" + cmd + "' by " + who + " completed OK");
				// Success is shown in gray, and the failure result below in red.
				result.setColour(CommandResult.COLOUR.gray);

			} catch (Exception e) {
				result = new CommandResult("Command '" + cmd + "' by " + who + " failed with an unhandled exception: " + e.getLocalizedMessage());
				result.setColour(CommandResult.COLOUR.red);
			}

		} else {
			result = new CommandResult("Command [" + commandString + "] doesn't match the expected pattern: <cmd> <issuekey> <args> : ");
		}
		return result;
	}


	/**
	 * 
	 * sets priority by NAME (case-insensitive)
	 */
	private void doPriority(ApplicationUser appUser, String cmd, Issue issue, String args) throws CommandHandlingException {

		IssueService.IssueResult issueResult;
		IssueService.UpdateValidationResult validationResult;
		IssueInputParameters inputParams = fIssueService.newIssueInputParameters();

		// The first priority whose name equals args, ignoring case, is used; e.g. 'high' selects a
		// priority named High.
		Collection<Priority> priority = fConstantsManager.getPriorities();
		Priority matchedPrio = null;
		for (Iterator<Priority> iterator = priority.iterator(); iterator.hasNext();) {
			Priority aPrio = iterator.next();
			if (aPrio.getName().equalsIgnoreCase(args)) {
				// found it
				matchedPrio = aPrio;
				break;
			}
		}

		if (matchedPrio == null) {
			throw new CommandHandlingException("Priority not found: " + args);
		}

		inputParams.setPriorityId(matchedPrio.getId());
		// Only the priority id is placed in the input parameters. The update runs only after
		// validateUpdate() reports the change valid, and either failure throws with the joined
		// error messages.
		validationResult = fIssueService.validateUpdate(appUser, issue.getId(), inputParams);

		if (validationResult.isValid()) {
			issueResult = fIssueService.update(appUser, validationResult);

			if (!issueResult.isValid()) {
				throw new CommandHandlingException("Update failed: " + getResultMessage(issueResult.getErrorCollection()));
			}

		} else {
			throw new CommandHandlingException("Update was not valid: " + getResultMessage(validationResult.getErrorCollection()));
		}

	}

	/**
	 * joins the error messages with commas
	 */
	private String getResultMessage(ErrorCollection errorCollection) {

		// e.g. the messages 'a' and 'b' give 'a, b', and an empty collection gives an empty
		// string.
		Collection<String> errors = errorCollection.getErrorMessages();

		StringBuilder sb = new StringBuilder();
		for (Iterator<String> iterator = errors.iterator(); iterator.hasNext();) {
			String anError = iterator.next();
			sb.append(anError);

			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	private void doLabel(ApplicationUser user, String cmd, Issue issue, String args) throws CommandHandlingException {

		// Adding labels requires the EDIT_ISSUES permission on the issue for the acting user.
		if (!fPermissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user)) {
			throw new CommandHandlingException("No Permission to EDIT " + issue.getKey() + " for '" + user.getKey() + ": " + user.getName() + "'");
		}

		// args is split on single spaces and empty pieces are skipped; e.g. 'foo  bar' adds the
		// labels foo and bar.
		String[] labels = args.split(" ");
		for (int i = 0; i < labels.length; i++) {

			String labelStr = labels[i].trim();
			if (labelStr.length() > 0) {
				fLabelManager.addLabel(user, issue.getId(), labelStr, false);
			}
		}
	}


	private void doWatch(ApplicationUser user, String cmd, Issue issue) throws CommandHandlingException {

		// Watching requires BROWSE_PROJECTS; without it nothing changes and the command fails.
		if (fPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {

			fWatcherManager.startWatching(user, issue);

		} else {
			throw new CommandHandlingException("No Permission to BROWSE " + issue.getKey() + " for '" + user.getKey() + ": " + user.getName() + "'");
		}
	}


	private void doUnWatch(ApplicationUser user, String cmd, Issue issue) throws CommandHandlingException {

		// Unwatching by a user who is not a watcher is reported as a failure rather than ignored.
		if (fWatcherManager.isWatching(user, issue)) {
			fWatcherManager.stopWatching(user, issue);
		} else {
			throw new CommandHandlingException("Not already watching " + issue.getKey() + " for '" + user.getKey() + ": " + user.getName() + "'");
		}

	}


	private String doHelp(String command) throws CommandHandlingException {
		StringBuilder sb = new StringBuilder();
		String aCommand;
		IJEMHCommandSetProvider aCommandSetProvider;

		// Help covers every provider registered with the manager, including this one.
		List<IJEMHCommandSetProvider> commandSetProviders = fCommandSetManager.getCommandSetProviders();

		String[] words = command.split(" ");
		// words[0] must be exactly 'help' or '?'; otherwise nothing is appended and an empty
		// string is returned.
		if (words[0].equals(COMMANDS.help.name()) || words[0].equals("?")) {

			// With no second word, the commands of every provider are listed in alphabetical
			// order, each as '/' plus the padded name plus its description.
			if (words.length == 1) {
				// return full help
				sb.append("JEMH Command Help\n");
				sb.append("NOTE: all commands are prefixed with '/'");
				for (Iterator<IJEMHCommandSetProvider> iterator = commandSetProviders.iterator(); iterator.hasNext();) {
					aCommandSetProvider = iterator.next();

					Set<String> csCommands = aCommandSetProvider.getCommands();
					// alpha sort for readability
					List<String> arr = new ArrayList<String>();
					arr.addAll(csCommands);
					Collections.sort(arr);

					sb.append("\n[" + aCommandSetProvider.getName() + " : " + aCommandSetProvider.getDescription() + "]\n");
					for (Iterator<String> iterator2 = arr.iterator(); iterator2.hasNext();) {
						aCommand = iterator2.next();

						sb.append("/" + pad(aCommand));
						String desc = aCommandSetProvider.getCommandDescription(aCommand);
						if (desc != null) {
							sb.append(desc + "\n");
						} else {
							sb.append("(no description)");
						}
					}
					sb.append("\n");
				}
			} else {

				// 'help <cmd>'
				// lookup the given command and return documentation for JUST that cmd
				StringBuilder commandsFound = new StringBuilder();
				// With a second word, e.g. 'help watch', every provider that contains that command
				// adds an entry, so a name shared by two providers is listed twice.
				int matchesFound = 0;
				for (Iterator<IJEMHCommandSetProvider> iterator = commandSetProviders.iterator(); iterator.hasNext();) {
					aCommandSetProvider = iterator.next();

					Set<String> csCommands = aCommandSetProvider.getCommands();

					if (csCommands.contains(words[1])) {
						matchesFound++;
						commandsFound.append("\n[" + aCommandSetProvider.getName() + " : " + aCommandSetProvider.getDescription() + "]\n");
						commandsFound.append(pad(words[1]));
						String desc = aCommandSetProvider.getCommandDescription(words[1]);
						if (desc != null) {
							commandsFound.append(desc + "\n");
						} else {
							commandsFound.append("(no description)");
						}
					}
				}

				if (matchesFound > 0) {
					sb.append(commandsFound.toString());
				} else {
					sb.append("No commands found: " + words[1] + " (use /help for a full list)");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * right pad
	 */
	private String pad(String command) {
		StringBuilder sb = new StringBuilder();
		sb.append(command);
		sb.append(" ");

		// right pad
		if (command.length() < PAD_SIZE) {
			// e.g. 'watch' (5 chars) becomes 'watch ' plus 15 dots plus ' ', while names of 20 or
			// more chars get no dots.
			int spacesNeeded = PAD_SIZE - command.length();
			for (int i = 0; i < spacesNeeded; i++) {
				sb.append(".");
			}
		}
		sb.append(" ");

		return sb.toString();
	}

	@Override
	public String getCommandDescription(String command) {
		// Descriptions come from the i18n bundle; e.g. 'watch' reads the key
		// com.rentavan.jira.emh.extension.commands.watch.description.
		String pluginKey = "com.rentavan.jira.emh.extension.commands." + command + ".description";
		return fI18nHelper.getText(pluginKey);
	}

	public String getStatus() {
		return "OK";
	}

	public boolean isUsable() {
		return true;
	}
}
