/*
 * Builds plug-in rows that mention fred, then anonymizes fred once in favour of admin and keeps
 * the run's results in static fields for both tests to read. Fred's rows are a profile he created
 * with him as privileged user, reporter and forward user, a profile admin created and fred saved
 * last, an audit event sent from and to him, and TEST's ad hoc security list. Near matches sit
 * beside them: freddy and alfred as user values, alfred's address, and fred's address inside a
 * hint recipient. The user signed in before each save decides whom a row records as creator or
 * updater.
 */
package com.rentavan.jira.emh.gdpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.jira.user.HostUserAnonymization;

/**
 * User anonymization as Jira runs it, through the handlers the plug-in declares: what the user owns
 * goes to another user, their addresses in the audit history are anonymized and their key changes,
 * in the plug-in's rows.
 */
public class UserAnonymizationTest
{
	private static IJEMHActiveObjectService gAos;
	private static JEMHProfileEntity gFredsProfile;
	private static JEMHProfileEntity gAdminsProfileFredUpdated;
	private static JEMHConfigEntity gNearMatches;
	private static JEMHAuditEventEntity gFredsMail;
	private static JEMHAuditEventEntity gNearMatchMail;
	/**
	 * Holds each handler's ServiceResult and fred's new user key.
	 */
	private static HostUserAnonymization.Run gRun;

	/**
	 * The profile's address is its name in lower case at example.com; the three user columns are
	 * set on its configuration and saved by the user signed in at the call.
	 */
	private static JEMHConfigEntity profile(String name, String privilegedUser, String reporter, String forwardUser) throws Exception
	{
		int id = ConfigFixture.createProfile(name, name.toLowerCase() + "@example.com").getProfileId();
		JEMHConfigEntity config = gAos.getProfileById(id).getConfiguration();
		config.setPrivilegedUser(privilegedUser);
		config.setReporterUserName(reporter);
		config.setForwardUser(forwardUser);
		gAos.saveJEMHConfigEntity(config, gAos.getProfileById(id));
		return config;
	}

	private static JEMHAuditEventEntity mail(String from, String to, String hintogramRecipient)
	{
		// The audit event is keyed by a message id built from the sender value passed in.
		JEMHAuditEventEntity event = gAos.createJEMHAuditEventEntity("<" + from + "@example.com>");
		event.setFromAddress(from);
		event.setToAddress(to);
		event.setHintogramRecipient(hintogramRecipient);
		event.save();
		return event;
	}

	@BeforeClass
	public static void fredsDataThenAnonymizeFred() throws Exception
	{
		StartedHost.fresh();
		gAos = StartedHost.component(IJEMHActiveObjectService.class);
		ConfigFixture.signIn("fred");
		gFredsProfile = profile("Freds", "fred", "fred", "admin,fred").getJEMHProfileEntity();
		ConfigFixture.signIn("admin");
		gNearMatches = profile("Near", "freddy", "admin", "alfred");
		gAdminsProfileFredUpdated = profile("Mixed", "admin", "admin", "admin").getJEMHProfileEntity();
		ConfigFixture.signIn("fred");
		// Fred saves the Mixed profile without a configuration, so admin stays its creator and
		// fred becomes its updater.
		gAos.saveJEMHConfigEntity(null, gAdminsProfileFredUpdated);
		ConfigFixture.signIn("admin");
		// Two recipients separated by comma and space; the row read back later joins them with a
		// comma only.
		gFredsMail = mail("fred@example.com", "jira@example.com, fred@example.com", null);
		// alfred contains fred, so a LIKE search selects this row; the hint recipient holds fred's
		// address in display-name form.
		gNearMatchMail = mail("alfred@example.com", "alfred@example.com", "Fred User <fred@example.com>");
		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST");
		AdHocDefaults adHoc = new AdHocDefaults();
		adHoc.setConfigSource("project");
		adHoc.setSecurityConfigSource("project");
		// The list holds fred and admin and is expected to end holding admin alone.
		adHoc.setSecurityUsers(new String[] { "fred", "admin" });
		StartedHost.component(DefaultAdHocNotificationConfigManager.class).setProjectSettings(project, adHoc);

		// Anonymizes fred and hands what he owns to admin, through the handlers the plug-in
		// declares.
		gRun = StartedHost.component(HostUserAnonymization.class).anonymize("fred", "admin");
	}

	@Test
	public void fredsRowsHoldTheNewOwnerTheAnonymizedAddressAndTheNewKey() throws Exception
	{
		// Every handler result must be valid; its error collection is the assertion message.
		for (ServiceResult result : gRun.fResults)
		{
			assertTrue(result.getErrorCollection() + "", result.isValid());
		}
		JEMHConfigEntity config = gAos.getProfileById(gFredsProfile.getID()).getConfiguration();
		assertEquals("admin", config.getPrivilegedUser());
		assertEquals("admin", config.getReporterUserName());
		// Each fred entry in the comma list becomes admin, so "admin,fred" turns into
		// "admin,admin" with the duplicate kept.
		assertEquals("admin,admin", config.getForwardUser());
		JEMHAuditEventEntity mail = gAos.getAuditEventById(gFredsMail.getID());
		// The address keeps its local part and moves to the jira.invalid domain.
		assertEquals("fred@jira.invalid", mail.getFromAddress());
		assertEquals("jira@example.com,fred@jira.invalid", mail.getToAddress());
		assertArrayEquals(new String[] { "admin" }, StartedHost.component(DefaultAdHocNotificationConfigManager.class)
				.getProjectConfig(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST")).getSecurityUsers());
		// Creator and updater columns hold user keys, so both become the new key, which starts
		// with "JIRAUSER".
		assertEquals(gRun.fNewUserKey, gAos.getProfileById(gFredsProfile.getID()).getCreatedBy());
		assertEquals(gRun.fNewUserKey, gAos.getProfileById(gFredsProfile.getID()).getUpdatedBy());
		// a row admin created and fred last updated keeps its creator
		JEMHProfileEntity mixed = gAos.getProfileById(gAdminsProfileFredUpdated.getID());
		assertEquals("admin", mixed.getCreatedBy());
		assertEquals(gRun.fNewUserKey, mixed.getUpdatedBy());
		// The Near profile was saved only by admin, so its updater stays admin.
		assertEquals("admin", gAos.getProfileById(gNearMatches.getJEMHProfileEntity().getID()).getUpdatedBy());
		assertTrue(gRun.fNewUserKey.startsWith("JIRAUSER"));
	}

	/** Exact columns change only for the user's own value; a LIKE column picks out a near match, which is left as it was. */
	@Test
	public void exactColumnsMatchTheWholeValueAndLikeColumnsOnlySelect() throws Exception
	{
		JEMHConfigEntity config = gAos.getConfigurationById(gNearMatches.getID());
		assertEquals("freddy", config.getPrivilegedUser());
		assertEquals("alfred", config.getForwardUser());
		JEMHAuditEventEntity mail = gAos.getAuditEventById(gNearMatchMail.getID());
		assertEquals("alfred@example.com", mail.getFromAddress());
		assertEquals("alfred@example.com", mail.getToAddress());
		// a hint recipient that holds the address is replaced whole
		assertEquals("fred@jira.invalid", mail.getHintogramRecipient());
	}
}
