package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean.TemplateSetType;
import com.rentavan.jira.emh.service.IJEMHRemoteUserIssueStatusManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHUserSignupManager;
import com.rentavan.jira.emh.service.scheduling.DefaultJobAoProvider;
import com.rentavan.jira.emh.service.scheduling.JEMHScheduledJob;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status notifications and user event mails: the status of the requests an email-only user takes
 * part in is mailed to them (on demand, and by the scheduled job when due), the user signup, forgot
 * password and forgot username mails go out on the host's user events, and the signup confirmation
 * link answers over HTTP.
 */
public class StatusAndUserEventMailTest
{
	/**
	 * Set once in startHost and read by the tests; the request's key and summary are what the
	 * status mail must list.
	 */
	private static ApplicationUser gAdmin;
	private static JEMHProfileEntity gProfile;
	private static Issue gRequest;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Stops any host an earlier test class left, so the profile, field and issue made here
		// land on an empty home.
		StartedHost.fresh();
		gAdmin = ComponentAccessor.getUserManager().getUserByName("admin");
		ConfigFixture.signIn("admin");
		// The created profile is read back by its id through the active objects service, so later
		// calls work on the stored entity.
		gProfile = ConfigFixture.aos().getProfileById(ConfigFixture.createProfile("support", "support@example.com").getProfileId());

		// the profile keeps the email-only participants of an issue in a text field
		CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
		CustomFieldType<?, ?> textArea = fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:textarea");
		CustomField participants = fields.createCustomField("Email participants", null, textArea, fields.getDefaultSearcher(textArea),
				List.of(), List.of());
		IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
		JEMHConfigEntity config = gProfile.getConfiguration();
		// The field id must be in the saved configuration before the issue gets its participant,
		// or no one is found to mail.
		config.setAssignNonJiraUserEmailCF(participants.getId());
		aos.saveJEMHConfigEntity(config, gProfile);
		// This address is the one assertStatusMailOfTheRequest expects in the To line.
		gRequest = IssueFixture.create("Printer on fire", input -> input.addCustomFieldValue(participants.getIdAsLong(), "someone@example.org"));

		// status notifications configured as the status notifications screen saves them
		JEMHStatusNotificationEntity status = aos.getStatusNotificationConfig();
		// Daily is what makes the scheduled job send on its first call and hold back on the
		// second.
		status.setSchedule(JEMHStatusNotificationEntity.Schedule.daily.name());
		status.setHistoryWindow(30);
		status.setNotificationFormat(JEMHStatusNotificationEntity.NotificationFormat.text.name());
		// Open is not in this list, so the request counts as unresolved and is listed with
		// "(Open)".
		status.setResolvedStatuses("Resolved,Closed");
		status.setContextUser(gAdmin.getKey());
		status.save();
	}

	@Before
	public void emptyTheOutbox() throws Exception
	{
		// Every test counts mails from zero, so mails from an earlier test can't pass or fail it.
		IssueEventMail.emptyOutbox();
	}

	@Test
	public void statusNotificationListsTheRequestsOfAnEmailOnlyUser() throws Exception
	{
		// the status resource asks for the licence; sent as the status notifications screen's send now button sends it
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/statusnotification/matches", "admin").statusCode());
		// Called on the manager itself because the REST route above answers 401.
		StartedHost.component(IJEMHRemoteUserIssueStatusManager.class).flushNotifications(null, 10);

		assertStatusMailOfTheRequest(IssueEventMail.outbox());
	}

	@Test
	public void aCustomJqlThatDoesNotParseSendsNoStatusMail() throws Exception
	{
		JEMHStatusNotificationEntity status = StartedHost.component(IJEMHActiveObjectService.class).getStatusNotificationConfig();
		// "project = " has no value and does not parse; the test needs flushNotifications to
		// return without throwing and send nothing.
		status.setCustomJql("project = ");
		status.save();
		try
		{
			StartedHost.component(IJEMHRemoteUserIssueStatusManager.class).flushNotifications(null, 10);
			assertEquals(0, IssueEventMail.outbox().size());
		}
		finally
		{
			// Reset in finally so later tests get the default query even when the assertion fails.
			status.setCustomJql(null);
			status.save();
		}
	}

	@Test
	public void aMalformedTestAddressIsReportedAndNothingIsFlushed() throws Exception
	{
		// the send now button with a test address that does not validate
		HttpResponse<String> page = ConfigFixture.postForm("/secure/admin/jemh/JEMHStatusNotifications!flushNow.jspa", "admin", "testAddress",
				"tester@@example.org");
		// An empty outbox shows the bad address stopped the flush before any mail went out.
		assertEquals(0, IssueEventMail.outbox().size());
		assertTrue(page.body(), page.body().contains("Invalid SMTP address: tester@@example.org"));
		// The saved marker is absent, so the page reports the error and no success.
		assertFalse(page.body(), page.body().contains("id=\"saved\""));
	}

	private static void assertStatusMailOfTheRequest(List<String> sent)
	{
		// Exactly one mail: the one participant with the one open request.
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("To: someone@example.org"));
		assertTrue(sent.get(0), sent.get(0).contains("Subject: The status of your requests"));
		// Each request is listed as "KEY: summary (Status)", here e.g. "TEST-1: Printer on fire
		// (Open)".
		assertTrue(sent.get(0), sent.get(0).contains(gRequest.getKey() + ": Printer on fire (Open)"));
	}

	@Test
	public void scheduledJobSendsTheStatusMailOnceADayAndNotWhenOff() throws Exception
	{
		// behind the free-use check: the job's notification step with the provider the scheduler hands it
		Method flush = JEMHScheduledJob.class.getDeclaredMethod("flushNotifications", DefaultJobAoProvider.class);
		// The step is declared in JEMHScheduledJob and not public, so it is made accessible before
		// invoke.
		flush.setAccessible(true);
		DefaultJobAoProvider provider = StartedHost.component(DefaultJobAoProvider.class);

		// daily, none sent before
		flush.invoke(new JEMHScheduledJob(), provider);
		assertStatusMailOfTheRequest(IssueEventMail.outbox());
		// sent: the next is due a day later
		IssueEventMail.emptyOutbox();
		flush.invoke(new JEMHScheduledJob(), provider);
		assertEquals(0, IssueEventMail.outbox().size());
		// a day on, but switched off
		JEMHStatusNotificationEntity status = provider.getAoInstance().getStatusNotificationConfig();
		// Moves the last send back 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, so a daily
		// send would be due; the off schedule is then the only reason nothing goes out.
		status.setLastNotification(new Timestamp(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		status.setSchedule(JEMHStatusNotificationEntity.Schedule.off.name());
		status.save();
		flush.invoke(new JEMHScheduledJob(), provider);
		assertEquals(0, IssueEventMail.outbox().size());
	}

	/**
	 * Builds a user event carrying only a user and a type, enough for the listener to pick a
	 * template set and a recipient.
	 */
	private static UserEvent userEvent(ApplicationUser user, int type)
	{
		return new UserEvent()
		{
			@Override
			public ApplicationUser getUser()
			{
				return user;
			}

			@Override
			public int getEventType()
			{
				return type;
			}
		};
	}

	@Test
	public void userSignupForgotPasswordAndForgotUsernameMailsGoOut() throws Exception
	{
		// each event notifies with its own template set, made from the default templates as the templates screen makes it
		IJEMHTemplateManager templates = StartedHost.component(IJEMHTemplateManager.class);
		JEMHUserEventConfigEntity config = StartedHost.component(IJEMHActiveObjectService.class).getListenerConfiguration().getUserEventConfig();
		// One template set per event setting, each made from a default template and stored by id;
		// save writes all four at once.
		config.setNotifyOnUserCreated(templates.createTemplateSetEntity(null, TemplateSetType.userEvent, gAdmin, 0).getID());
		config.setNotifyOnUserSignup(templates.createTemplateSetEntity(null, TemplateSetType.userEvent, gAdmin, 1).getID());
		config.setNotifyOnForgotUser(templates.createTemplateSetEntity(null, TemplateSetType.userEvent, gAdmin, 2).getID());
		config.setNotifyOnForgotPass(templates.createTemplateSetEntity(null, TemplateSetType.userEvent, gAdmin, 3).getID());
		config.save();

		ApplicationUser fred = ComponentAccessor.getUserManager().getUserByName("fred");
		for (int type : new int[] { 0, 3, 2 }) // Jira's signup, forgot username, forgot password
		{
			// The outbox is read right after these calls, so each event's mail must be in it by
			// the time publish returns.
			StartedHost.get().publish(userEvent(fred, type));
		}

		List<String> sent = IssueEventMail.outbox();
		// Three events published, three mails; the created-user set is configured but no event
		// here triggers it.
		assertEquals(3, sent.size());
		String all = String.join("\n", sent);
		assertTrue(all, all.contains("Subject: Welcome, Fred User"));
		assertTrue(all, all.contains("Subject: Your username"));
		assertTrue(all, all.contains("Subject: Resetting your password"));
		// The forgot username mail carries the username itself.
		assertTrue(all, all.contains("your username is fred"));
		for (String mail : sent)
		{
			assertTrue(mail, mail.contains("To: fred@example.com"));
		}
	}

	@Test
	public void signupConfirmationLinkCreatesTheUserOverHttp() throws Exception
	{
		// A message with no session, used only to carry the sender's address and name into the
		// signup manager.
		javax.mail.internet.MimeMessage signup = new javax.mail.internet.MimeMessage((javax.mail.Session) null);
		signup.setFrom(new javax.mail.internet.InternetAddress("newcomer@example.org", "New Comer"));
		// The returned id ties the pending signup to the profile and is what the link carries.
		String guid = StartedHost.component(IJEMHUserSignupManager.class).generateGuidFor(signup, gProfile.getID(), null);

		// Sent anonymously, as the new user has no account to sign in with.
		HttpResponse<String> confirm = StartedHost.get("/rest/jemh/1.0/user/signup/confirm?id=" + guid, null);
		assertEquals(200, confirm.statusCode());
		assertTrue(confirm.body(), confirm.body().startsWith("Thanks"));
		// Looks the user up by full address and falls back to the address's local part, so either
		// username the signup picks passes.
		assertNotNull(ComponentAccessor.getUserManager().getUserByName("newcomer@example.org") != null
				? ComponentAccessor.getUserManager().getUserByName("newcomer@example.org")
				: ComponentAccessor.getUserManager().getUserByName("newcomer"));
	}
}
