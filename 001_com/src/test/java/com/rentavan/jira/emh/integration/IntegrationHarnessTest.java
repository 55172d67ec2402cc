/*
 * Exercises the integration test harness and its managers on a fresh host holding one profile,
 * "Support", mapped to TEST. One test posts an exported copy of that profile to the profile create
 * resource as a non-admin and then as admin; one drives the group, listener mapping, template set,
 * test case and auditing managers; one updates a listener mapping. The three tests share the host,
 * so a listener entry or audit event made by one stays visible to the others.
 */
package com.rentavan.jira.emh.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.integration.IJEMHIntegrationTestHarness;
import com.rentavan.jira.emh.api.integration.ITEventListenerManager;
import com.rentavan.jira.emh.api.integration.ITGroupManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The integration test harness and its managers, exported for a vendor's integration tests, doing
 * what they name against the started host; the profile resource reaching the harness over HTTP.
 */
public class IntegrationHarnessTest
{
	private static IJEMHIntegrationTestHarness gHarness;
	private static IJEMHActiveObjectService gAos;
	/**
	 * The id of the Support profile, which export and test case install use.
	 */
	private static int gProfileId;

	@BeforeClass
	public static void aProfile() throws Exception
	{
		StartedHost.fresh();
		gHarness = StartedHost.component(IJEMHIntegrationTestHarness.class);
		gAos = StartedHost.component(IJEMHActiveObjectService.class);
		gProfileId = ConfigFixture.createProfileMappedToTest("Support").getID();
	}

	private static HttpResponse<String> postProfile(String user, String xml) throws Exception
	{
		// Posts the XML as a multipart file part named profileXml to the profile create resource,
		// as the given user.
		return ConfigFixture.postFile("/rest/jemh/1.0/api/profile/create", user, "profileXml", "profile.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theProfileResourceInstallsAnExportedProfileThroughTheHarnessForAnAdminOnly() throws Exception
	{
		// Renaming the export lets the import be told apart from the source profile; the next line
		// fails at once if the export held no ">Support<" to replace.
		String xml = gHarness.getProfileManager().exportProfileAsXML(gProfileId).replace(">Support<", ">Imported<");
		assertTrue(xml, xml.contains(">Imported<"));

		// Fred is refused with 401, and the check that follows runs before admin's post, so the
		// absence of "Imported" shows fred's post created nothing.
		assertEquals(401, postProfile("fred", xml).statusCode());
		assertTrue(gAos.getAllProfiles().stream().noneMatch(p -> p.getName().equals("Imported")));
		HttpResponse<String> created = postProfile("admin", xml);

		// The response body is the message, so a failed import shows the server's answer.
		assertEquals(created.body(), 200, created.statusCode());
		assertTrue(gAos.getAllProfiles().stream().anyMatch(p -> p.getName().equals("Imported")));
	}

	@Test
	public void theManagersCreateAGroupAMappingATemplateSetATestCaseAndReadAuditing() throws Exception
	{
		ITGroupManager groups = StartedHost.component(ITGroupManager.class);
		ApplicationUser fred = ComponentAccessor.getUserManager().getUserByName("fred");
		// createGroup returns the new group, into which fred is then added.
		groups.addUserToGroup(fred, groups.createGroup("escalation"));
		assertTrue(ComponentAccessor.getGroupManager().isUserInGroup(fred, "escalation"));

		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST");
		// The listener entry for TEST is then looked up by the project key.
		gHarness.getEventListenerManager().createEventListenerEntry(project);
		assertNotNull(gAos.getListenerProjectMappingByProjectKey("TEST"));

		// The template set XML gives a name, a subject, a body text and the type issueevent; the
		// returned bean's id reads the stored row back.
		TemplateSetBean templateSet = gHarness.getTemplateSetManager().installTemplateSet(new ByteArrayInputStream(
				("<TemplateSet><name>Escalated</name><subject>$issue.key escalated</subject><text>Escalated to you.</text>"
						+ "<type>issueevent</type></TemplateSet>").getBytes(StandardCharsets.UTF_8)));
		assertEquals("Escalated", gAos.getTemplateSetById(templateSet.getId()).getName());

		// The raw mail is stored as a test case for the profile under the name "printer"; a
		// message size above zero shows the mail was kept.
		int testCase = gHarness.getTestCaseManager().installTestCase(new ByteArrayInputStream(
				"From: fred@example.com\r\nTo: support@example.com\r\nSubject: Printer\r\n\r\nBroken.\r\n".getBytes(StandardCharsets.UTF_8)),
				gProfileId, "printer");
		assertTrue(gHarness.getTestCaseManager().getTestCaseMessageSize(testCase) > 0);

		// One audit event is saved directly, so the count must be 1 and the last inbound item must
		// carry its subject "Printer".
		JEMHAuditEventEntity event = gAos.createJEMHAuditEventEntity("<harness@example.com>");
		event.setEmailSubject("Printer");
		event.save();
		assertEquals(1, gHarness.getAuditingManager().getAuditIncomingMailEventsAsCount());
		assertEquals("Printer", gHarness.getAuditingManager().getLastInboundAuditItem().getEmailSubject());
	}

	@Test
	public void updatingAProjectMappingKeepsItsFromNameField() throws Exception
	{
		ITEventListenerManager listener = gHarness.getEventListenerManager();
		// Creates a listener entry for TEST and returns it as a bean to edit and send back.
		NotificationProjectMappingBean bean = listener.createEventListenerEntry(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST"));
		bean.setNonJiraUserCF("Participants");
		listener.updateProjectMapping(bean);
		JEMHLsnProjMapping stored = gAos.getListenerProjectMapping(bean.getId());
		assertEquals("Participants", stored.getNonJiraUserCF());
		// The update sets only the non-Jira user field; the from-name field must stay null after
		// it.
		assertNull(stored.getNonJiraFromPerCf());
	}
}
