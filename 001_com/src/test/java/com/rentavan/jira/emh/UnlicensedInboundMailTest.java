package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.ProjectMappingService;

import com.atlassian.jira.component.ComponentAccessor;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;
import standin.mail.MailFolderPoller;

/**
 * Unlicensed, the message handler itself refuses a mail that a profile and its project mapping
 * would place: it returns false (the mail stays in the mailbox) and creates nothing.
 */
public class UnlicensedInboundMailTest
{
	@BeforeClass
	public static void profileWithDefaultMapping() throws Exception
	{
		StartedHost.fresh();
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
		ProfileService profiles = StartedHost.component(ProfileService.class);
		ProfileCreationBean profile = new ProfileCreationBean();
		profile.setProfileName("Support");
		profile.setMailboxAddress("jira@example.com");
		profile.setMailboxAddressType("PLAIN");
		int profileId = profiles.createProfile(profiles.validateCreate(profile)).getProfileBean().getProfileId();
		ProjectMappingService mappings = StartedHost.component(ProjectMappingService.class);
		ProjectMappingCreationBean mapping = new ProjectMappingCreationBean();
		mapping.setProfileId(profileId);
		mapping.setProjectKey("TEST");
		mapping.setIssueType(ComponentAccessor.getConstantsManager().getAllIssueTypeObjects().iterator().next().getId());
		mapping.setPriority("Medium");
		mapping.setMakeDefault(true);
		assertTrue(mappings.createProjectMapping(mappings.validateCreate(mapping)).isValid());
	}

	/** A clean host for the classes after this one. */
	@AfterClass
	public static void cleanHost() throws Exception
	{
		StartedHost.fresh();
	}

	@Test
	public void handlerReturnsFalseAndCreatesNothing() throws Exception
	{
		Host host = StartedHost.get();
		assertFalse(host.getMailPoller().getHandler().handleMessage(InboundMail.parse("From: fred@example.com\r\n"
				+ "To: jira@example.com\r\nSubject: Printer broken\r\nMessage-ID: <unlicensed-1@example.com>\r\n\r\n"
				+ "The printer is broken.\r\n"), MailFolderPoller.context()));
		assertEquals(0, ComponentAccessor.getIssueManager().getIssueCountForProject(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId()));
		File[] sent = host.getSettings().getOutbox().listFiles();
		assertEquals(0, sent == null ? 0 : sent.length);
	}
}
