/*
 * Starts a fresh host once and fetches the exported command set manager. Every command is then
 * sent as one fixture user, and only the message of each result is kept. One test changes an issue
 * through watch, label and priority and then reads the issue back. One test checks the text that
 * help, whoami and show give. One test checks what commands that cannot act say. Each test that
 * needs an issue creates its own, so the tests don't depend on each other's changes or on the
 * order JUnit runs them in.
 */
package com.rentavan.jira.emh.module.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.IssueFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bundled basic commands, invoked through the command set manager the plug-in exports (as
 * its chat monitor invokes them), act on an issue of the host or answer with text.
 */
public class BasicCommandSetTest
{
	/**
	 * Set once in start and shared by every test, so start must run before invoke.
	 */
	private static ICommandSetManager gCommands;
	private static ApplicationUser gFred;

	@BeforeClass
	public static void start() throws Exception
	{
		StartedHost.fresh();
		gCommands = StartedHost.component(ICommandSetManager.class);
		// The user every command runs as; the expected messages embed this user's display name.
		gFred = ComponentAccessor.getUserManager().getUserByName("fred");
	}

	/**
	 * Returns the message of the result. For a command the manager does not know, invokeCommand
	 * returns null (see the last test), so such commands must be sent through gCommands directly
	 * and not through this helper.
	 */
	private static String invoke(String command) throws Exception
	{
		return gCommands.invokeCommand(gFred, command).getMessage();
	}

	@Test
	public void watchLabelAndPriorityActOnTheIssue() throws Exception
	{
		String key = IssueFixture.create("A command target").getKey();
		assertEquals("Command 'watch' by Fred User completed OK", invoke("/watch " + key));
		// The key is sent in lower case and the labels are separated by two spaces. The label
		// check below expects exactly red and blue, so the key must still find the issue and the
		// empty token must add no label.
		assertEquals("Command 'label' by Fred User completed OK", invoke("/label " + key.toLowerCase() + " red  blue"));
		assertEquals("Command 'priority' by Fred User completed OK", invoke("/priority " + key + " high"));
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(key);
		assertTrue(ComponentAccessor.getWatcherManager().isWatching(gFred, issue));
		assertEquals(new HashSet<>(Arrays.asList("red", "blue")), issue.getLabels().stream().map(Object::toString)
				.collect(java.util.stream.Collectors.toSet()));
		assertEquals("High", issue.getPriority().getName());
		// Unwatch comes after the watch state has been asserted; it must then remove the watcher
		// again.
		assertTrue(invoke("/unwatch " + key).endsWith("completed OK"));
		assertTrue(!ComponentAccessor.getWatcherManager().isWatching(gFred, issue));
	}

	@Test
	public void helpWhoamiAndShowAnswerWithText() throws Exception
	{
		String help = invoke("/help");
		assertTrue(help, help.contains("/watch ............... Watch an issue: /watch <issue key>"));
		assertTrue(help.contains("/priority ............"));
		String one = invoke("/help label");
		// Help for one command lists only that command, so the word watch must not appear in it.
		assertTrue(one, one.contains("label ............... Add labels") && !one.contains("watch"));
		assertEquals("No commands found: nosuch (use /help for a full list)", invoke("/help nosuch"));
		assertEquals("whoami response:\nkey: fred\nuserName: fred\ndisplayName: Fred User\n", invoke("/whoami"));
		assertTrue(invoke("/show uptime").startsWith("Up for "));
		// A fresh host is expected to have two users and no known licence count.
		assertTrue(invoke("/show usercount").startsWith("Users: 2, licensed users: unknown"));
	}

	@Test
	public void aCommandThatCannotActSaysWhy() throws Exception
	{
		String key = IssueFixture.create("A command target").getKey();
		// An issue key that does not exist gives an error text, not a completed message.
		assertEquals("Error: 'Issue specified [TEST-999] not found.'", invoke("/watch TEST-999"));
		// An unknown priority name fails inside the command; the message ends with that failure's
		// own text.
		assertTrue(invoke("/priority " + key + " urgent").endsWith("failed with an unhandled exception: Priority not found: urgent"));
		assertTrue(invoke("/unwatch " + key).contains("Not already watching " + key));
		// With no second word after the key, the command does not match its pattern, and the text
		// after the final colon is empty.
		assertEquals("Command [label nokey] doesn't match the expected pattern: <cmd> <issuekey> <args> : ", invoke("/label nokey"));
		// An unknown command gives a null result, so it is checked through the manager and not
		// through invoke.
		assertNull(gCommands.invokeCommand(gFred, "/nosuch " + key));
		// The failed priority change leaves the issue at its default priority.
		assertEquals("Medium", ComponentAccessor.getIssueManager().getIssueObject(key).getPriority().getName());
	}
}
