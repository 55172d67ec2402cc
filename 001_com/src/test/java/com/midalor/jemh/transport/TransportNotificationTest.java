/*
 * Runs real transport sends end to end against loopback servers. One host and one issue are
 * started once and shared by every test. Most tests configure a transport through
 * Transports.configure, queue a rendered message with queue(), trigger the send job, then check
 * the requests the server recorded and how many items are still queued. The @After hook empties
 * the queue and clears the SMS URL properties, so no test sees another's leftovers.
 */
package com.midalor.jemh.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.scheduler.config.JobId;
import com.rentavan.jira.emh.IssueFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.service.IJEMHTransportQueueManager;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTransportItemEntity;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transports: the providers the module factory loads from the plug-ins' descriptors send the
 * notifications the transport queue holds when the host's scheduler runs the transport-send job,
 * each to a loopback server named by the transport's own settings. The allowlist refuses a URL it
 * does not name, and a failed send stays queued for the next run.
 */
public class TransportNotificationTest
{
	/**
	 * runSendJob hands this ID to the host's scheduler, so each test starts a send run itself at
	 * the point it chooses.
	 */
	private static final JobId TRANSPORT_SEND = JobId.of("com.rentavan.jira.jemh-ui:TransportSend");

	/**
	 * Created once for all tests. Its key and summary make up the expected text, for example "KEY
	 * Issue Created: Printer on fire".
	 */
	private static Issue gIssue;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The host must be up before the issue fixture and any component lookup can run.
		StartedHost.fresh();
		gIssue = IssueFixture.create("Printer on fire");
	}

	/** The transport's own issue created template rendered as the event processor renders it, queued for the send job. */
	private static void queue(IJEMHTransportProvider provider, int configId) throws Exception
	{
		// Event type 1L, with admin as the user. The same 1L picks the provider's issue-event
		// template below, which the expected "Issue Created" texts show.
		IssueEvent event = new IssueEvent(gIssue, null, ComponentAccessor.getUserManager().getUserByName("admin"), 1L);
		String message = StartedHost.component(IJEMHAdhocMessageManager.class)
				.createTransportMessage(provider.getIssueEventTemplate(1L, TransportContentType.text), "text", event).getMessage();
		// The final false leaves the item for the send job. The failure test near the end passes
		// true, which its comment calls an immediate send.
		StartedHost.component(IJEMHTransportQueueManager.class).addItem(new DefaultTransportNotificationItem(message,
				TransportContentType.text, provider.getKey(), configId, 1L, gIssue.getKey(), gIssue.getProjectId(), null, false));
	}

	private static int queued() throws Exception
	{
		// Starts at 0 in each test because of the @After clean-up, so the assertions can compare
		// exact counts.
		return StartedHost.component(IJEMHActiveObjectService.class).getAllQueuedTransportNotificationItems().length;
	}

	private static void runSendJob() throws Exception
	{
		// The assertions right after each call rely on the run having finished when this returns.
		StartedHost.get().getScheduler().runJob(TRANSPORT_SEND);
	}

	private static String basic(String user, String password)
	{
		// For example, basic("id1", "s3cret") Base64-encodes the UTF-8 bytes of "id1:s3cret" after
		// "Basic ". That is the Authorization value the loopback server records.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** What a test leaves queued would hold up the next test's items. */
	@After
	public void emptyTheQueue() throws Exception
	{
		IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
		for (JEMHTransportItemEntity item : aos.getAllQueuedTransportNotificationItems())
		{
			aos.delete(item);
		}
		// These three properties are set by the SMS tests. Left in place, a later test would send
		// to the URL of a server that has already closed.
		for (String provider : List.of("Twilio", "BulkSMS", "Nexmo"))
		{
			System.clearProperty("jemh.sms." + provider + ".url");
		}
	}

	@Test
	public void slackPostsTheRenderedTemplateToTheWebhook() throws Exception
	{
		try (LoopbackServer slack = LoopbackServer.start())
		{
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-slack");
			queue(provider, Transports.configure(provider, Map.of("Webhook", slack.url("/services/T1/B2/x"), "Description", "ops")));
			// Checks that the saved config, as the REST list returns it to admin, carries the
			// loopback webhook URL.
			HttpResponse<String> list = StartedHost.get("/rest/jemh/1.0/transport/config/list/ppl-jemh-slack", "admin");
			assertEquals(200, list.statusCode());
			assertTrue(list.body(), list.body().contains(slack.url("/services/T1/B2/x")));
			runSendJob();

			assertEquals(1, slack.received().size());
			LoopbackServer.Request request = slack.received().get(0);
			assertEquals("POST /services/T1/B2/x", request.method + " " + request.path);
			// The rendered text arrives wrapped as the "text" field of a JSON object.
			assertEquals("{\"text\":\"" + gIssue.getKey() + " Issue Created: Printer on fire\"}", request.body);
			// A successful send removes the item from the queue.
			assertEquals(0, queued());
		}
	}

	@Test
	public void smsReachesEachKindOfProviderAtTheUrlItsSettingNames() throws Exception
	{
		try (LoopbackServer sms = LoopbackServer.start())
		{
			// The account segment of this URL is replaced at send time by the config's accountsid.
			// The assertion below expects AC0123 in that place.
			System.setProperty("jemh.sms.Twilio.url", sms.url("/2010-04-01/Accounts/0123456789abcdef/Messages.json"));
			System.setProperty("jemh.sms.BulkSMS.url", sms.url("/v1/messages"));
			System.setProperty("jemh.sms.Nexmo.url", sms.url("/sms/json"));
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-sms");
			queue(provider, Transports.configure(provider, Map.of("provider", "Twilio", "accountsid", "AC0123", "authToken", "t0ken",
					"from", "+4400000", "to", "+4411111111,+4422222222")));
			queue(provider, Transports.configure(provider, Map.of("provider", "BulkSMS", "tokenId", "id1", "tokenSecret", "s3cret",
					"from", "+4400000", "to", "+4411111111")));
			queue(provider, Transports.configure(provider, Map.of("provider", "Nexmo", "api_key", "k1", "api_secret", "s1", "from", "JIRA",
					"to", "4411111111")));
			runSendJob();

			String text = gIssue.getKey() + " Issue Created: Printer on fire";
			// Four requests in all: two to Twilio (one per number in its comma-separated "to"),
			// one to BulkSMS and one to Nexmo.
			assertEquals(4, sms.received().size());
			List<LoopbackServer.Request> twilio = sms.received("/2010-04-01/Accounts/AC0123/Messages.json");
			assertEquals(2, twilio.size());
			assertEquals("POST " + basic("AC0123", "t0ken"), twilio.get(0).method + " " + twilio.get(0).authorization);
			// The body is form-encoded, so "+" in the numbers arrives as %2B.
			assertEquals("To=%2B4411111111&From=%2B4400000&Body=" + URLEncoder.encode(text, StandardCharsets.UTF_8), twilio.get(0).body);
			assertTrue(twilio.get(1).body.startsWith("To=%2B4422222222&"));
			LoopbackServer.Request bulkSms = sms.received("/v1/messages").get(0);
			assertEquals("POST " + basic("id1", "s3cret"), bulkSms.method + " " + bulkSms.authorization);
			// BulkSMS gets JSON, with the numbers as a "to" array.
			assertTrue(bulkSms.body, bulkSms.body.contains("\"to\":[\"+4411111111\"]") && bulkSms.body.contains("\"body\":\"" + text + "\""));
			LoopbackServer.Request nexmo = sms.received("/sms/json").get(0);
			// Nexmo is called with GET, with every field in the query string and no body.
			assertEquals("GET api_key=k1&api_secret=s1&from=JIRA&to=4411111111&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8),
					nexmo.method + " " + nexmo.query);
			assertEquals(0, queued());
		}
	}

	@Test
	public void hipChatPostsToTheRoomOfItsConfig() throws Exception
	{
		// HipChat is reached over https. The TLS server's key is trusted by the JDK client only
		// while this try block keeps the server open.
		try (LoopbackServer hipChat = LoopbackServer.startTls())
		{
			// The config names room "Dev", and the message below must go to room_id=9. So the
			// provider looks the name up in this list, not by its position.
			hipChat.answer("/v1/rooms/list", 200, "{\"rooms\":[{\"room_id\":7,\"name\":\"Ops\"},{\"room_id\":9,\"name\":\"Dev\"}]}");
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-hipchat");
			// The base URL is the bare https address, and the provider appends its /v1 paths to
			// it.
			queue(provider, Transports.configure(provider, Map.of("baseUrl", hipChat.url(""), "apiKey", "t0ken", "room", "Dev",
					"userName", "Jira Bot", "contentType", "text", "description", "dev room")));
			runSendJob();

			// Takes the last request, because the room list is fetched before the message is
			// posted.
			LoopbackServer.Request message = hipChat.received().get(hipChat.received().size() - 1);
			assertEquals("POST /v1/rooms/message auth_token=t0ken", message.method + " " + message.path + " " + message.query);
			// Form-encoded, so "Jira Bot" arrives as Jira+Bot.
			assertEquals("room_id=9&from=Jira+Bot&message=" + URLEncoder.encode(gIssue.getKey() + " Issue Created: Printer on fire",
					StandardCharsets.UTF_8) + "&message_format=text&notify=true&color=green", message.body);
			assertEquals(0, queued());
		}
	}

	/**
	 * A URL the allowlist does not name is not called: the SMS sender fails the send and the item
	 * stays queued, the Slack notifier logs the refusal and the item is done with.
	 */
	@Test
	public void allowlistRefusesAUrlItDoesNotName() throws Exception
	{
		try (LoopbackServer outside = LoopbackServer.start())
		{
			String notAllowed = outside.url("/hook").replace("127.0.0.1", "localhost");
			IJEMHTransportProvider slack = Transports.provider("ppl-jemh-slack");
			queue(slack, Transports.configure(slack, Map.of("Webhook", notAllowed)));
			runSendJob();
			// The Slack item is already gone here, before the SMS item is queued.
			assertEquals(0, queued());

			System.setProperty("jemh.sms.Nexmo.url", notAllowed);
			IJEMHTransportProvider sms = Transports.provider("ppl-jemh-sms");
			queue(sms, Transports.configure(sms, Map.of("provider", "Nexmo", "api_key", "k1", "api_secret", "s1", "from", "JIRA", "to", "44")));
			runSendJob();

			// Neither sender reached the server at all.
			assertTrue(outside.received().isEmpty());
			JEMHTransportItemEntity[] left = StartedHost.component(IJEMHActiveObjectService.class).getAllQueuedTransportNotificationItems();
			assertEquals(1, left.length);
			// The single item left is the SMS one, as the javadoc of this test describes.
			assertEquals("ppl-jemh-sms", left[0].getTransportKey());
		}
	}

	/** A post the Slack webhook answers with an error is not done with: the item stays queued. */
	@Test
	public void slackSendTheWebhookFailsStaysQueued() throws Exception
	{
		try (LoopbackServer slack = LoopbackServer.start())
		{
			slack.answer("/services/T1/B2/x", 500, "server_error");
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-slack");
			queue(provider, Transports.configure(provider, Map.of("Webhook", slack.url("/services/T1/B2/x"))));
			runSendJob();

			// The post was made, so the item stays queued because of the 500 answer and not
			// because it was never sent.
			assertEquals(1, slack.received().size());
			assertEquals(1, queued());
		}
	}

	/** A message the HipChat room answers with an error is not done with: the item stays queued. */
	@Test
	public void hipChatSendTheRoomFailsStaysQueued() throws Exception
	{
		try (LoopbackServer hipChat = LoopbackServer.startTls())
		{
			hipChat.answer("/v1/rooms/list", 200, "{\"rooms\":[{\"room_id\":9,\"name\":\"Dev\"}]}");
			hipChat.answer("/v1/rooms/message", 500, "{\"error\":\"down\"}");
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-hipchat");
			queue(provider, Transports.configure(provider, Map.of("baseUrl", hipChat.url(""), "apiKey", "t0ken", "room", "Dev",
					"userName", "Jira Bot", "contentType", "text", "description", "dev room")));
			runSendJob();

			// Filtered by path, so the room list requests are not counted.
			assertEquals(1, hipChat.received("/v1/rooms/message").size());
			assertEquals(1, queued());
		}
	}

	/**
	 * A send the service fails is kept: an immediate one is queued by the queue manager, a queued
	 * one stays for the job's next run, which sends it once the service answers.
	 */
	@Test
	public void failedSendStaysQueuedUntilARunSendsIt() throws Exception
	{
		try (LoopbackServer bulkSms = LoopbackServer.start())
		{
			bulkSms.answer("/v1/messages", 503, "{\"detail\":\"down\"}");
			System.setProperty("jemh.sms.BulkSMS.url", bulkSms.url("/v1/messages"));
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-sms");
			int configId = Transports.configure(provider, Map.of("provider", "BulkSMS", "tokenId", "id1", "tokenSecret", "s3cret", "from", "+44",
					"to", "+4411111111"));
			// Passes true and the bare summary as the message, with no rendering, unlike queue().
			StartedHost.component(IJEMHTransportQueueManager.class).addItem(new DefaultTransportNotificationItem("Printer on fire",
					TransportContentType.text, provider.getKey(), configId, 1L, gIssue.getKey(), gIssue.getProjectId(), null, true));
			// The failed immediate send reaches the queue some time after addItem returns. This
			// loop polls every 100 ms, for at most 100 tries (about 10 s), until the item appears.
			for (int i = 0; i < 100 && queued() == 0; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(1, queued());
			runSendJob();
			assertEquals(1, queued());
			// Two requests: the immediate attempt and the job's attempt. Both failed, so the item
			// is still queued.
			assertEquals(2, bulkSms.received().size());

			bulkSms.answer("/v1/messages", 201, "[]");
			runSendJob();
			assertEquals(0, queued());
			// The third request succeeds with 201, and the item is gone.
			assertEquals(3, bulkSms.received().size());
		}
	}
}
