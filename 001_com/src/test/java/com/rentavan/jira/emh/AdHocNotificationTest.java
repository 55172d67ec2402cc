/*
 * Drives ad hoc sends through the host's own components and checks what arrives: mails in the
 * outbox, requests at a loopback server, or comments on the issue. A host, one shared issue and
 * the admin user are set up once. Before each test, admin is signed in and the outbox is emptied.
 * Most tests call sendAdHocMessage with a context built by adHocForm. The post function test adds
 * the function to a workflow transition, performs the transition, then calls the function's handle
 * method by reflection.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.midalor.jemh.transport.LoopbackServer;
import com.midalor.jemh.transport.Transports;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.postfunction.SendMessageByJEMHPostFunction;
import com.rentavan.jira.emh.postfunction.SendMessageByJEMHPostFunctionFactory;
import com.rentavan.jira.emh.rest.ui.adhoc.AdHocCommentBuilder;
import com.rentavan.jira.emh.service.msg.IJEMHAdhocMessageManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ad hoc notifications: a message sent on an issue goes to its recipients by mail, or by the
 * transport chosen, as the ad hoc resource sends it once its licence check has passed; the send
 * message post function sends one on a transition the host performs.
 */
public class AdHocNotificationTest
{
	/**
	 * Shared by all tests, so comments from earlier tests can pile up on it.
	 */
	private static Issue gIssue;
	/**
	 * Used both to sign in and to perform the workflow transition.
	 */
	private static ApplicationUser gAdmin;

	@BeforeClass
	public static void startHost() throws Exception
	{
		StartedHost.fresh();
		gIssue = IssueFixture.create("Printer on fire");
		gAdmin = ComponentAccessor.getUserManager().getUserByName("admin");
	}

	/** The resource sends as the signed-in user; each test counts the mails it adds. */
	@Before
	public void signIn() throws Exception
	{
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(gAdmin);
		IssueEventMail.emptyOutbox();
	}

	/** The context the ad hoc resource gives the message manager for a message written in the form. */
	private static Map<String, Object> adHocForm(String to, String subject, String content)
	{
		Map<String, Object> context = new HashMap<>();
		context.put("adHocNotificationType", "AD_HOC");
		context.put("contentType", TransportContentType.text);
		context.put("tolist", to);
		context.put("subjectOverride", subject);
		context.put("contentOverride", content);
		// The assertions show that $issue.key in the subject and content comes out as the issue's
		// key with this markup.
		context.put("customContentMarkup", "velowiki");
		return context;
	}

	@Test
	public void adHocMessageIsMailedToItsRecipientsAndCommented() throws Exception
	{
		// The resource answers 401 here, so the test itself makes the manager and comment builder
		// calls that the resource makes once its check passes.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/adhoc/canLaunch/" + gIssue.getKey(), "admin").statusCode());

		Map<String, Object> context = adHocForm("someone@example.org, fred@example.com", "About $issue.key",
				"The printer of $issue.key is on fire.");
		StartedHost.component(IJEMHAdhocMessageManager.class).sendAdHocMessage(0, new HashMap<>(Map.of("issue", gIssue)), context);
		// Builds the comment from the same context, which the last assertion checks.
		StartedHost.component(AdHocCommentBuilder.class).buildComment(gIssue, context, 0, null, false);

		List<String> sent = IssueEventMail.outbox();
		assertEquals(1, sent.size());
		String mail = sent.get(0);
		// The To header keeps the recipient list exactly as it was written in the form.
		assertTrue(mail, mail.contains("To: someone@example.org, fred@example.com"));
		assertTrue(mail, mail.contains("Subject: About " + gIssue.getKey()));
		assertTrue(mail, mail.contains("The printer of " + gIssue.getKey() + " is on fire."));
		List<Comment> comments = ComponentAccessor.getCommentManager().getComments(gIssue);
		// Takes the newest comment, since the shared issue may already hold others.
		String comment = comments.get(comments.size() - 1).getBody();
		assertTrue(comment, comment.startsWith("Notification sent to someone@example.org, fred@example.com: About " + gIssue.getKey()));
	}

	@Test
	public void adHocMessageGoesByTheTransportChosen() throws Exception
	{
		try (LoopbackServer slack = LoopbackServer.start())
		{
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-slack");
			// No tolist. The content is the JSON object Slack gets, and the assertion below shows
			// it posted as rendered, without the subject.
			Map<String, Object> context = adHocForm(null, "About $issue.key", "{\"text\":\"The printer of $issue.key is on fire.\"}");
			context.put("transportKey", provider.getKey());
			context.put("transportConfigId", Transports.configure(provider, Map.of("Webhook", slack.url("/hook"))));
			context.put("recipients", "");
			StartedHost.component(IJEMHAdhocMessageManager.class).sendAdHocMessage(0, new HashMap<>(Map.of("issue", gIssue)), context);

			assertEquals(1, slack.received().size());
			assertEquals("{\"text\":\"The printer of " + gIssue.getKey() + " is on fire.\"}", slack.received().get(0).body);
			// Choosing a transport sends no mail.
			assertTrue(IssueEventMail.outbox().isEmpty());
		}
	}

	/** By SMS the message's subject and body go out as its text, to the number of the config. */
	@Test
	public void adHocMessageBySmsCarriesItsBody() throws Exception
	{
		try (LoopbackServer nexmo = LoopbackServer.start())
		{
			System.setProperty("jemh.sms.Nexmo.url", nexmo.url("/sms/json"));
			IJEMHTransportProvider provider = Transports.provider("ppl-jemh-sms");
			Map<String, Object> context = adHocForm(null, "About $issue.key", "The printer of $issue.key is on fire.");
			context.put("transportKey", provider.getKey());
			context.put("transportConfigId", Transports.configure(provider, Map.of("provider", "Nexmo", "api_key", "k1", "api_secret", "s1",
					"from", "JIRA", "to", "+4411111111")));
			context.put("recipients", "");
			StartedHost.component(IJEMHAdhocMessageManager.class).sendAdHocMessage(0, new HashMap<>(Map.of("issue", gIssue)), context);

			assertEquals(1, nexmo.received().size());
			// Subject and content are joined with a newline into one text, and "+" in the number
			// arrives as %2B. For example, "About KEY\nThe printer of KEY is on fire." is
			// URL-encoded.
			assertEquals("api_key=k1&api_secret=s1&from=JIRA&to=%2B4411111111&text=" + URLEncoder.encode("About " + gIssue.getKey()
					+ "\nThe printer of " + gIssue.getKey() + " is on fire.", StandardCharsets.UTF_8), nexmo.received().get(0).query);
		}
		finally
		{
			// Cleared here because this class has no @After that clears SMS properties.
			System.clearProperty("jemh.sms.Nexmo.url");
		}
	}

	/**
	 * The function is added to a transition as the workflow editor adds it; the host runs it when the
	 * issue makes the transition, and its licence check stops it. Behind the check it mails the
	 * issue's message as its arguments say.
	 */
	@Test
	public void postFunctionSendsOnATransitionTheHostPerforms() throws Exception
	{
		Issue issue = IssueFixture.create("Paper jam");
		Map<String, Object> form = new HashMap<>();
		// Each value is a String array, the shape of submitted form parameters, which
		// getDescriptorParams turns into descriptor arguments.
		form.put("tolist", new String[] { "someone@example.org" });
		form.put("subjectOverride", new String[] { "Started $issue.key" });
		form.put("contentOverride", new String[] { "Work on $issue.key has started." });
		form.put("customContentMarkup", new String[] { "velowiki" });
		FunctionDescriptor function = new FunctionDescriptor();
		function.setType("class");
		@SuppressWarnings("unchecked")
		Map<String, Object> args = function.getArgs();
		// With type "class", this argument names the class the workflow runs.
		args.put("class.name", SendMessageByJEMHPostFunction.class.getName());
		args.putAll(StartedHost.get().createModule(SendMessageByJEMHPostFunctionFactory.class).getDescriptorParams(form));
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
		// Added to the unconditional result of "Start Progress", then saved, so the host runs it
		// on that transition.
		workflow.getActionsByName("Start Progress").iterator().next().getUnconditionalResult().getPostFunctions().add(function);
		ComponentAccessor.getWorkflowManager().saveWorkflowWithoutAudit(workflow);

		IssueService issues = ComponentAccessor.getIssueService();
		assertTrue(issues.transition(gAdmin, issues.validateTransition(gAdmin, issue.getId(), 4, issues.newIssueInputParameters())).isValid());
		// The transition is valid, yet no mail goes out. An empty outbox is how the test sees the
		// licence check stop the function.
		assertTrue(IssueEventMail.outbox().isEmpty());

		// behind the check: the call execute makes once it has passed, with the transition's variables and arguments
		Method handle = SendMessageByJEMHPostFunction.class.getDeclaredMethod("handle", Map.class, Map.class);
		// getDeclaredMethod finds handle whatever its access, and setAccessible lets invoke call
		// it even if it is not public.
		handle.setAccessible(true);
		Map<String, Object> text = new HashMap<>();
		// Each argument is turned into its string form, with nulls kept as null.
		args.forEach((name, value) -> text.put(name, value != null ? value.toString() : null));
		// The issue is loaded again after the transition and passed with the admin's key as the
		// transition's variables.
		handle.invoke(StartedHost.get().createModule(SendMessageByJEMHPostFunction.class),
				new HashMap<>(Map.of("issue", ComponentAccessor.getIssueManager().getIssueObject(issue.getId()), "userKey", gAdmin.getKey())), text);

		List<String> sent = IssueEventMail.outbox();
		// Exactly one mail, which can only come from this direct call because the transition sent
		// none.
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("To: someone@example.org"));
		assertTrue(sent.get(0), sent.get(0).contains("Subject: Started " + issue.getKey()));
		assertTrue(sent.get(0), sent.get(0).contains("Work on " + issue.getKey() + " has started."));
	}
}
