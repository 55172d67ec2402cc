/*
 * Tests EMHMailAndUserUtils against the host's user store, using a profile made as an anonymous
 * DefaultConfigAdapter that overrides four user settings. One test looks up an existing address
 * and creates a user for an unknown one; the other checks the suffix for a taken id and a
 * blacklisted domain. The host is refreshed only before the class, so users made by one test stay
 * for the other.
 */
package com.rentavan.jira.emh.engine.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultConfigAdapter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import javax.mail.internet.InternetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Senders: a known address maps to its user, and an unknown sender becomes a user of the host
 * where the profile's user settings say so (its id from the name part of the address, made unique,
 * in the profile's auto-join groups), and not where the profile's domain blacklist holds it.
 */
public class SenderUserCreationTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
	}

	/**
	 * Ids come from the name part of the address, admin is the privileged user, new users join
	 * mail-senders, and the blacklist is the given array, null meaning none; the other constructor
	 * arguments are null apart from a new report and an APIAccessor.
	 */
	private static EMHMailAndUserUtils usersOf(String[] domainBlacklist)
	{
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		DefaultConfigAdapter profile = new DefaultConfigAdapter()
		{
			@Override
			public String getCreateUsersIDFrom()
			{
				return "name";
			}

			@Override
			public ApplicationUser getPrivilegedUser()
			{
				return admin;
			}

			@Override
			public String[] getDefaultAutoJoinGroups()
			{
				return new String[] {"mail-senders"};
			}

			@Override
			public String[] getCreateUsersIDFromEmailDomainBlacklist()
			{
				return domainBlacklist;
			}
		};
		return new EMHMailAndUserUtils(profile, new InboundMailProcessingReport(), null, null, null, new APIAccessor(), null);
	}

	@Test
	public void knownSenderMapsToItsUserAndAnUnknownOneIsCreated() throws Exception
	{
		EMHMailAndUserUtils users = usersOf(null);
		assertEquals("fred", users.getUserByEmailStr("fred@example.com").getName());
		ApplicationUser created = users.createUserFromEmailAddress(new InternetAddress("New Person <newbie@example.net>"));
		assertEquals("newbie", created.getName());
		assertEquals("newbie@example.net", ComponentAccessor.getUserManager().getUserByName("newbie").getEmailAddress());
		// The display name comes from the personal part of the address, "New Person".
		assertEquals("New Person", created.getDisplayName());
		assertTrue(ComponentAccessor.getGroupManager().isUserInGroup(created, ComponentAccessor.getGroupManager().getGroup("mail-senders")));
	}

	@Test
	public void aTakenIdGetsASuffixAndABlacklistedDomainGetsNoUser() throws Exception
	{
		// fred is already taken, so the id gets a three-digit suffix: fred becomes fred001.
		assertEquals("fred001", usersOf(null).createUserFromEmailAddress(new InternetAddress("fred@elsewhere.example")).getName());
		// The blacklist entry is a regular expression matched against the whole address; a match
		// returns null, and the next line shows no user bot was made.
		assertNull(usersOf(new String[] {".*@spam\\.example"}).createUserFromEmailAddress(new InternetAddress("bot@spam.example")));
		assertNull(ComponentAccessor.getUserManager().getUserByName("bot"));
	}
}
