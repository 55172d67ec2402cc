package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.rest.publicapi.MailboxDeliveryBean;
import com.rentavan.jira.emh.service.ProfileProcessingResult;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import com.atlassian.jira.component.ComponentAccessor;

import java.net.http.HttpResponse;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public mailbox: a mail delivered over REST to a profile open to the API. Unlicensed the
 * message handler it hands the mail to refuses it; behind that check the engine runs it as an
 * inbound mail.
 */
public class PublicMailboxTest
{
	private static final String MAIL = "From: jane@example.com\r\nTo: jira@example.com\r\nSubject: Delivered over REST\r\n"
			+ "Message-ID: <rest@example.com>\r\n\r\nPlease help.\r\n";

	private static int gApi;
	private static int gClosed;

	@BeforeClass
	public static void createProfiles() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		gApi = ConfigFixture.createProfile("Open to the API", "jira@example.com").getProfileId();
		gClosed = ConfigFixture.createProfile("Closed to the API", "jira@example.com").getProfileId();
		// opened as ProfilesResource saves a profile edit
		JEMHProfileEntity open = StartedHost.component(IJEMHActiveObjectService.class).getProfileById(gApi);
		open.setApiEnabled(true);
		open.save();
	}

	private static HttpResponse<String> deliver(String user, int profileId) throws Exception
	{
		return ConfigFixture.postForm("/rest/jemh/1.0/public/mailbox/deliver", user, "profileId", "" + profileId, "email", MAIL);
	}

	@Test
	public void unlicensedTheDeliveredMailIsRefused() throws Exception
	{
		HttpResponse<String> refused = deliver("admin", gApi);
		assertEquals(200, refused.statusCode());
		JsonNode status = new ObjectMapper().readTree(refused.body());
		assertEquals("No issue created, for some reason.", status.get("error").getTextValue());
		assertTrue(status.get("createdIssues").isNull());
		assertNull(ComponentAccessor.getIssueManager().getIssueObject("TEST-1"));
	}

	@Test
	public void deliveryMistakesAreAnsweredBeforeTheMailIsRead() throws Exception
	{
		assertEquals("Im alive", StartedHost.get("/rest/jemh/1.0/public/mailbox/ping", null).body());
		// a profile closed to the API, an unknown profile, no signed-in user, no mail
		assertEquals(401, deliver("admin", gClosed).statusCode());
		assertEquals(401, deliver("admin", 999).statusCode());
		assertEquals(401, deliver(null, gApi).statusCode());
		assertEquals(204, ConfigFixture.postForm("/rest/jemh/1.0/public/mailbox/deliver", "admin", "profileId", "" + gApi).statusCode());
	}

	@Test
	public void behindTheCheckTheEngineRunsTheMailForTheProfile() throws Exception
	{
		// the mailbox hands the mail to a handler for the profile; once its check has passed the engine runs it
		ProfileProcessingResult result = InboundMail.run(InboundMail.parse(MAIL), Map.of("profileId", "" + gApi));
		MailboxDeliveryBean status = new MailboxDeliveryBean(result.getAuditEvent(), null, null, StartedHost.get().getBaseUrl());
		// the profile's configuration takes its collaborators only when licensed (DefaultProfileBasedConfigImpl),
		// so the run stops there: the mail is forwarded, not placed, and the delivery reports why
		assertTrue(status.getForwarded());
		assertNull(status.getCreatedIssues());
		assertTrue(status.getProcessingException() != null);
		assertNull(ComponentAccessor.getIssueManager().getIssueObject("TEST-1"));
	}
}
