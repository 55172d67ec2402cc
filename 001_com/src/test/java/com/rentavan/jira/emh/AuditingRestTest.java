/*
 * Exercises the auditing side of the mail handler on one started host. A class-level setup turns
 * two inbound mails into stored audit events. The tests then read those events back through the
 * active-object service, the data service and the report manager, or over HTTP through the project
 * auditing resources. The static service handle and the two events are shared by every test, and
 * tests that change audit settings put them back in a finally block so later tests see the stored
 * values they expect.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.rest.requestbeans.NotificationSourcePageRequestBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.factory.ProfileAuditBeanFactory;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileAuditBean;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.ProcessorRunner;
import com.rentavan.jira.emh.service.ProfileRun;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity.NotificationDirection;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.service.scheduler.jobs.UsageDataMigrationJob;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.rest.requestbeans.IncomingMailPageRequestBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.model.AuditEventEntityBean;
import com.rentavan.jira.emh.rest.ui.model.EmailDetailEntity;
import com.rentavan.jira.emh.rest.ui.model.IJEMHHourlyUsageItem;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHInstallHistoryEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.mail.MailFolderPoller;

/**
 * Auditing: the records that inbound runs leave, listed, viewed, downloaded and deleted through the
 * calls the auditing resources make once their licence check has passed, and over HTTP where a
 * resource checks only the caller's rights on the project; the auditing settings, purge by age,
 * install history, summary and reprocessing.
 */
public class AuditingRestTest
{
	/**
	 * Active-object service shared by all tests, fetched once in the class setup after the host
	 * has started.
	 */
	private static IJEMHActiveObjectService gAos;
	/**
	 * Event of the mail from jane; tests look it up by id and by sender, and reprocessing uses its
	 * id as a limit, so no test deletes it.
	 */
	private static JEMHAuditEventEntity gFirst;
	/**
	 * Event of the mail from joe; its id is searched for directly and used as the reprocessing
	 * limit, so it must stay stored.
	 */
	private static JEMHAuditEventEntity gSecond;

	/**
	 * Runs once before any test; the order matters, because the admin session, the profile and
	 * inbound auditing must all be in place before the two mails run.
	 */
	@BeforeClass
	public static void runTwoMails() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		ConfigFixture.createProfile("Support", "jira@example.com");
		// Fetched only after StartedHost.fresh(), so it belongs to the host the tests use.
		gAos = StartedHost.component(IJEMHActiveObjectService.class);
		// inbound auditing on, as AuditingConfigResource.putInboundStatus stores it
		ConfigFixture.saveAuditConfig(config -> config.setAuditingEnabled(true));
		// Each mail has its own sender, so the sender searches below can expect exactly one hit
		// for jane.
		gFirst = AuditedMail.run(mail("jane@example.com", "First question", "first"));
		gSecond = AuditedMail.run(mail("joe@example.com", "Second question", "second"));
	}

	private static String mail(String from, String subject, String id)
	{
		return "From: " + from + "\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\nMessage-ID: <" + id
				+ "@example.com>\r\n\r\nThe body of " + id + ".\r\n";
	}

	/** A search of AuditEventResource.search once its check has passed, as JSON (its beans are field-bound). */
	private static JsonNode search(String type, String query) throws Exception
	{
		// Page size 10 is room enough for the few events created here.
		IncomingMailPageRequestBean request = new IncomingMailPageRequestBean();
		request.setPageSize(10);
		request.setType(type);
		request.setQuery(query);
		// A single empty project entry, the same filter the HTTP request body in the licence test
		// sends.
		request.setFilteredProjects(new String[] {""});
		// The result beans hold their data in fields, so the mapper is told to read any field;
		// writing and re-reading gives a tree that tests query by total, results, subject and id.
		ObjectMapper mapper = new ObjectMapper().setVisibility(JsonMethod.FIELD, Visibility.ANY);
		// An unknown type or an unusable query makes this line throw IllegalArgumentException
		// before any query runs, which the search-mistake test relies on.
		return mapper.readTree(mapper.writeValueAsString(gAos.getAuditEventsForSearch(new IncomingMailSearchDto(request))));
	}

	/** An XSRF token handed to the admin's session (the licensing screen holds one). */
	private static String token() throws Exception
	{
		// Reads the licensing screen as admin and captures the value of the atl_token input,
		// everything up to the closing quote.
		Matcher matcher = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"")
				.matcher(StartedHost.get("/secure/admin/jemh/JEMHLicensing.jspa", "admin").body());
		// Stops the calling test here if the screen carries no token, instead of sending an empty
		// one.
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	@Test
	public void unlicensedTheAuditResourcesRefuse() throws Exception
	{
		// No licence is installed, so the paged search answers 401 even though admin is signed in
		// and the body has the same shape the search helper builds.
		assertEquals(401, StartedHost.send(StartedHost.request("/rest/jemh/1.0/auditing/auditevent/page", "admin")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
						"{\"pageSize\":10,\"type\":\"ID\",\"query\":\"\",\"filteredProjects\":[\"\"]}"))).statusCode());
	}

	@Test
	public void inboundRunsAreListedViewedAndDownloaded() throws Exception
	{
		// The id is passed as text, as the query field carries it; a match on it must give exactly
		// the second event.
		JsonNode second = search("ID", "" + gSecond.getID());
		assertEquals(1, second.get("total").getIntValue());
		assertEquals("Second question", second.get("results").get(0).get("subject").getTextValue());
		// An empty ID query lists all events; at least two, since other tests may have added more
		// before this one.
		assertTrue(search("ID", "").get("total").getIntValue() >= 2);
		JsonNode fromJane = search("sender", "jane@example.com");
		assertEquals(1, fromJane.get("total").getIntValue());
		// Confirms the single sender match is the first event, not merely an event from that
		// sender.
		assertEquals(gFirst.getID(), fromJane.get("results").get(0).get("id").getIntValue());

		// the report (getReport), the details (getDetail) and the download (export) of the first
		JEMHAuditEventEntity first = gAos.getAuditEventById(gFirst.getID());
		// The view bean built from the stored row; its report is the JSON that AuditedMail.run
		// saved, which must hold at least one section.
		AuditEventEntityBean view = new AuditEventEntityBean(first);
		assertEquals("jane@example.com", view.getFromAddress());
		assertTrue(view.getReport(), new ObjectMapper().readTree(view.getReport()).get("sections").size() > 0);
		JEMHDataService data = StartedHost.component(JEMHDataService.class);
		// The mail copy stored by AuditedMail.store is read back as bytes and parsed again, so
		// this checks the stored content, not the original message.
		EmailDetailEntity detail = new EmailDetailEntity(first,
				MailMessageLoader.loadMessage(new ByteArrayInputStream(data.getAuditMailContent(first))));
		assertEquals("The body of first.", detail.getContent().trim());
		// A mail run straight through the handler is not flagged as preprocessed.
		assertFalse(first.isPreprocessed());
		// The download is the stored mail file, so its raw headers include the subject line.
		String download = Files.readString(data.getAuditFile(first).toPath());
		assertTrue(download, download.contains("Subject: First question"));
		// The rendered report template shows the subject in its own table cell.
		String html = StartedHost.component(IJEMHReportManager.class).renderTemplate(first);
		assertTrue(html, html.contains("<td>First question</td>"));
	}

	@Test
	public void deletingAnEventRemovesItsRecordAndItsMail() throws Exception
	{
		// A third mail is used so deleting it leaves the shared events untouched.
		JEMHAuditEventEntity third = AuditedMail.run(mail("sam@example.com", "Third question", "third"));
		// The file path is taken before the delete, since the event cannot be looked up
		// afterwards.
		File mailFile = StartedHost.component(JEMHDataService.class).getAuditFile(third);
		assertTrue(mailFile.exists());
		gAos.delete(gAos.getAuditEventById(third.getID()));
		// The delete removes the row, the stored mail file and the event's place in sender
		// searches.
		assertNull(gAos.getAuditEventById(third.getID()));
		assertFalse(mailFile.exists());
		assertEquals(0, search("sender", "sam@example.com").get("total").getIntValue());
	}

	/**
	 * Four cases: an unknown type, a non-numeric ID, an unknown status and a missing query.
	 */
	@Test
	public void searchMistakesAreRefusedBeforeAnyQuery() throws Exception
	{
		// AuditEventResource.search answers 400 to each of these
		for (String[] typeAndQuery : new String[][] {{"colour", ""}, {"ID", "abc"}, {"STATUS", "asleep"}, {"ID", null}})
		{
			try
			{
				// The search helper must throw before any result is returned.
				search(typeAndQuery[0], typeAndQuery[1]);
				// Reached only when no exception was thrown; the message names the failing type
				// and query.
				fail(typeAndQuery[0] + " " + typeAndQuery[1]);
			}
			catch (IllegalArgumentException expected)
			{
				// the search bean's own refusal
			}
		}
		// an unknown event: the resources answer their "missing audit event" error
		assertNull(gAos.getAuditEventById(999));
	}

	/**
	 * These resources check only the caller's rights on the project, so they answer without a
	 * licence.
	 */
	@Test
	public void projectAuditingAnswersOverHttpWithoutLicence() throws Exception
	{
		// Detail of the first event, asked for within project TEST.
		HttpResponse<String> detail = StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/detail/TEST?id=" + gFirst.getID(), "admin");
		assertEquals(200, detail.statusCode());
		JsonNode mail = new ObjectMapper().readTree(detail.body());
		// Headers come back as an object keyed by header name.
		assertEquals("First question", mail.get("headers").get("Subject").getTextValue());
		assertEquals("The body of first.", mail.get("content").getTextValue().trim());
		// a test case from the audited mail, in the project
		HttpResponse<String> testCase = StartedHost.send(StartedHost.request("/rest/jemh/1.0/project/auditing/auditevent/testcase/TEST/"
				+ gSecond.getID() + "?atl_token=" + token(), "admin").PUT(HttpRequest.BodyPublishers.noBody()));
		// The body of the answer is the new test case id, parsed below to look it up and to build
		// the run path.
		assertEquals(200, testCase.statusCode());
		// The test case is stored against the project named in the path.
		assertEquals("TEST", gAos.getTestCaseEmailById(Integer.parseInt(testCase.body())).getProject());
		// running it changes state: a GET (as a cross-site link sends) does not reach the run, a POST meets the licence check
		String run = "/rest/jemh/1.0/project/testcase/run/TEST/" + testCase.body();
		// The run accepts no GET, so a plain link cannot start it.
		assertEquals(405, StartedHost.get(run, "admin").statusCode());
		// A POST gets past the method check but meets the licence check, which fails here.
		assertEquals(401, StartedHost.send(StartedHost.request(run, "admin").POST(HttpRequest.BodyPublishers.noBody())).statusCode());

		// an unknown event, a caller without rights on the project, a report of an event that created no issue there
		assertEquals(404, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/detail/TEST?id=999", "admin").statusCode());
		// fred has no rights on TEST, so the same detail that admin read answers 401.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/detail/TEST?id=" + gFirst.getID(), "fred").statusCode());
		// The first mail created no issue in TEST, so its report is refused there; the next test
		// shows an event that commented an issue is answered.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/report/TEST/" + gFirst.getID(), "admin").statusCode());
		// A token that does not match the session is refused.
		assertEquals(401, StartedHost.send(StartedHost.request("/rest/jemh/1.0/project/auditing/auditevent/testcase/TEST/"
				+ gSecond.getID() + "?atl_token=forged", "admin").PUT(HttpRequest.BodyPublishers.noBody())).statusCode());
	}

	@Test
	public void projectSummaryOfAnEventThatCommentedAnIssueThere() throws Exception
	{
		// An issue in TEST that the reply below will comment on.
		Issue issue = IssueFixture.create("Toner low");
		// A profile that lets unprivileged senders act, saved before the mail is begun.
		ProfileRun run = new ProfileRun("Replies").unprivilegedSendersCreate();
		run.save();
		// The issue key in brackets in the subject is what lets the profile locate the issue for
		// the reply.
		MimeMessage reply = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: [" + issue.getKey()
				+ "] Toner low\r\nMessage-ID: <toner@example.com>\r\n\r\nStill low.\r\n");
		// the stored audit event, as the audit trail creates it once its licence check has passed, and the
		// engine run on the issue the profile group runner finds for the reply
		run.fAuditEvent = AuditedMail.store(reply, run.fReport);
		// Runs the processor directly with the issue match found for the reply, the stored audit
		// event and a new inbound notification history bean, so the comment is recorded on that
		// event.
		StartedHost.component(ProcessorRunner.class).execute(MailFolderPoller.context(), run.fReport, new HashMap<>(), reply, run,
				run.locate(reply).getFinalMatch(), run.fAuditEvent, run.mailUtils(), StartedHost.component(INotificationHistoryManager.class)
						.createNotificationHistoryBean(null, reply, run.fAuditEvent, NotificationDirection.inbound), new HashMap<>());
		// Saved after the run so the commented issues set during processing are in the row read
		// back below.
		run.fAuditEvent.save();
		try
		{
			// run.said() is the failure message, showing what the run reported if no issue was
			// commented.
			assertEquals(run.said(), issue.getKey(), gAos.getAuditEventById(run.fAuditEvent.getID()).getCommentedIssues());
			// the summary answers for the issues the event commented, as the report does
			assertEquals(200, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/report/TEST/" + run.fAuditEvent.getID(), "admin").statusCode());
			// The summary answers for the same event the report does.
			assertEquals(200, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/summary/TEST/" + run.fAuditEvent.getID(), "admin").statusCode());
		}
		finally
		{
			// Deleted in finally so a failed assertion leaves no extra event to change other
			// tests' counts.
			gAos.delete(gAos.getAuditEventById(run.fAuditEvent.getID()));
		}
	}

	@Test
	public void auditSettingsAreStoredAndCached() throws Exception
	{
		// Every setting is changed at once and each is then read back from the cache manager's
		// copy, which must reflect the save.
		ConfigFixture.saveAuditConfig(config -> {
			config.setExportAsEml(true);
			config.setUsageHistoryEnabled(true);
			config.setNotifSourceAuditEnabled(true);
			config.setProfileAuditingEnabled(true);
			config.setAutoDeleteRange("4w");
		});
		try
		{
			IJEMHCacheManager cache = StartedHost.component(IJEMHCacheManager.class);
			assertTrue(cache.getCachedAuditConfig().isExportAsEml());
			assertTrue(cache.getCachedAuditConfig().isUsageHistoryEnabled());
			assertTrue(cache.getCachedAuditConfig().isNotifSourceAuditEnabled());
			assertTrue(cache.getCachedAuditConfig().isProfileAuditingEnabled());
			assertEquals("4w", cache.getCachedAuditConfig().getAutoDeleteRange());
		}
		finally
		{
			// Resets to the values other tests expect; the purge test checks that the stored range
			// is "1w".
			ConfigFixture.saveAuditConfig(config -> {
				config.setExportAsEml(false);
				config.setUsageHistoryEnabled(false);
				config.setNotifSourceAuditEnabled(false);
				config.setProfileAuditingEnabled(false);
				config.setAutoDeleteRange("1w");
			});
		}
	}

	@Test
	public void purgeDryRunCountsOnlyEventsOlderThanTheRange() throws Exception
	{
		// A fresh event that is then backdated.
		JEMHAuditEventEntity old = AuditedMail.run(mail("old@example.com", "Old question", "old"));
		// Moved back fourteen days, 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, computed in long
		// arithmetic.
		old.setCreated(new Timestamp(System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000));
		old.save();
		try
		{
			// AuditingPurgeResource.doPurgeCheckMatches: the cutoff of the stored range (one week), then the count
			IJEMHAuditTrailManager trail = StartedHost.component(IJEMHAuditTrailManager.class);
			assertEquals("1w", StartedHost.component(IJEMHCacheManager.class).getCachedAuditConfig().getAutoDeleteRange());
			// A one-week cutoff lies seven days back; only the fourteen-day-old event is older,
			// since the rest were created during this run.
			assertEquals(1, gAos.getPurgeAuditEventCandidateCount(trail.getHistoricCutoff("1w")));
			// A four-week cutoff lies twenty-eight days back, beyond the fourteen-day event, so
			// nothing qualifies.
			assertEquals(0, gAos.getPurgeAuditEventCandidateCount(trail.getHistoricCutoff("4w")));
			// At least the two setup events and the old one are stored at this point.
			assertTrue(gAos.getAuditIncomingMailEventCount() >= 3);
			try
			{
				// "3d" is not a range the cutoff accepts, so it must throw instead of returning a
				// date.
				trail.getHistoricCutoff("3d");
				fail();
			}
			catch (IllegalStateException expected)
			{
				assertEquals("Unexpected value: 3d", expected.getMessage());
			}
		}
		finally
		{
			// Removes the backdated event even when an assertion fails, so it cannot qualify in
			// later purge counts.
			gAos.delete(gAos.getAuditEventById(old.getID()));
		}
	}

	@Test
	public void notificationSourcesAreListedAndDeleted() throws Exception
	{
		IJEMHNotificationSourceAuditingService sources = StartedHost.component(IJEMHNotificationSourceAuditingService.class);
		// The service creates records only while this setting is on, so it is turned on first and
		// off again in finally.
		ConfigFixture.saveAuditConfig(config -> config.setNotifSourceAuditEnabled(true));
		try
		{
			// the event processor records each issue event once its licence check has passed and this auditing is on
			assertTrue(sources.isNotificationSourceAuditingEnabled());
			ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
			Issue one = IssueFixture.create("One");
			Issue two = IssueFixture.create("Two");
			// An update event creates a record; the first is kept so it can be deleted below.
			JEMHNotificationSourceAuditEntity first = sources.createAuditEntity(new IssueEvent(one, new HashMap<>(), admin, EventType.ISSUE_UPDATED_ID));
			sources.createAuditEntity(new IssueEvent(two, new HashMap<>(), admin, EventType.ISSUE_UPDATED_ID));
			// an issue deletion is not a notification source
			assertNull(sources.createAuditEntity(new IssueEvent(two, new HashMap<>(), admin, EventType.ISSUE_DELETED_ID)));

			NotificationSourcePageRequestBean page = new NotificationSourcePageRequestBean();
			page.setPageSize(10);
			page.setType("ISSUE_KEY");
			page.setQuery(two.getKey());
			// The search keeps to TEST, where the fixture creates its issues.
			page.setFilteredProjects(new String[] {"TEST"});
			NotificationSourceAuditEventBean[] found = gAos.getOutboundAuditEventsForSearch(new NotificationHistorySearchDto(page)).getResults();
			assertEquals(1, found.length);
			assertEquals(two.getKey(), found[0].getIssueKey());
			assertEquals("TEST", found[0].getProjectKey());

			// The record is fetched by id and then deleted, after which the lookup gives null.
			sources.delete(sources.getNotificationSourceAuditEntityById(first.getID()));
			assertNull(sources.getNotificationSourceAuditEntityById(first.getID()));
			// an unknown id: the resource answers 404 "Event with ID: 999 not found."
			assertNull(sources.getNotificationSourceAuditEntityById(999));
			// Clears every record; an empty ID query afterwards must list nothing.
			sources.deleteAllAuditEntities();
			page.setType("ID");
			page.setQuery("");
			assertEquals(0, gAos.getOutboundAuditEventsForSearch(new NotificationHistorySearchDto(page)).getResults().length);
		}
		finally
		{
			ConfigFixture.saveAuditConfig(config -> config.setNotifSourceAuditEnabled(false));
		}
	}

	@Test
	public void notificationSourceSearchByIssueKeyKeepsToTheChosenProjects() throws Exception
	{
		IJEMHNotificationSourceAuditingService sources = StartedHost.component(IJEMHNotificationSourceAuditingService.class);
		ConfigFixture.saveAuditConfig(config -> config.setNotifSourceAuditEnabled(true));
		try
		{
			Issue issue = IssueFixture.create("Searched");
			sources.createAuditEntity(new IssueEvent(issue, new HashMap<>(), ComponentAccessor.getUserManager().getUserByName("admin"), EventType.ISSUE_UPDATED_ID));
			// Searching within TEST finds the one record for the issue.
			assertEquals(1, sources.search(new IJEMHNotificationSourceAuditingService.SearchQuery(10, 1, new String[] {"TEST"}, issue.getKey())).getTotalResultCount());
			// the issue is in TEST, not in the project searched
			assertEquals(0, sources.search(new IJEMHNotificationSourceAuditingService.SearchQuery(10, 1, new String[] {"OTHER"}, issue.getKey())).getTotalResultCount());
		}
		finally
		{
			// Clears the record so the earlier test's counts cannot see it.
			sources.deleteAllAuditEntities();
			ConfigFixture.saveAuditConfig(config -> config.setNotifSourceAuditEnabled(false));
		}
	}

	@Test
	public void profileChangesAreListedExportedAndRestored() throws Exception
	{
		ProfileAuditingService audit = StartedHost.component(ProfileAuditingService.class);
		ProfileExporter exporter = ConfigFixture.profileExporter();
		ConfigFixture.saveAuditConfig(config -> config.setProfileAuditingEnabled(true));
		try
		{
			// a change of the profile, kept as the profile auditing filter keeps it once the request has run
			JEMHProfileEntity profile = gAos.getAllProfiles().get(0);
			// Built by hand as the profile auditing filter would build it: an export before the
			// change, then one after.
			ProfileAuditTracker change = new ProfileAuditTracker();
			change.setProfileId(profile.getID());
			change.setProfileXmlBeforeUpdate(exporter.exportForDiff(profile));
			profile.setDescription("Changed description");
			profile.save();
			// The profile is read again so the after-export reflects the saved row.
			change.setProfileXmlAfterUpdate(exporter.exportForDiff(gAos.getProfileById(profile.getID())));
			audit.auditProfileUpdate(change);

			// This is the only profile change recorded, so the first page holds exactly one entry.
			SearchResponse<JEMHProfileAuditEntity> page = audit.findProfileAuditEntities(10, 1, null, null);
			assertEquals(1, page.getTotalResultCount());
			JEMHProfileAuditEntity entry = page.getFilteredResults().get(0);
			// The entry is fetched again by id and turned into the view bean the screens use.
			ProfileAuditBean view = StartedHost.component(ProfileAuditBeanFactory.class).getBeanForEntity(audit.getProfileAuditEntityById(entry.getID()).get());
			assertEquals(profile.getID(), view.getProfile().getProfileId());
			// the before and after exports differ by the description
			assertFalse(view.getProfileXmlBeforeUpdate().contains("Changed description"));
			assertTrue(view.getProfileXmlAfterUpdate().contains("Changed description"));

			// Restoring puts back the before-export, so the description returns to the one the
			// profile wizard gave it.
			assertTrue(audit.restoreProfile(entry).isSuccess());
			assertEquals("Created by profile wizard", gAos.getProfileById(profile.getID()).getDescription());
			// an unknown entry: the resource answers 404
			assertFalse(audit.getProfileAuditEntityById(999).isPresent());
			// Clears the entries so a later run of this test again sees exactly one.
			audit.deleteAllProfileAuditEntities();
			assertEquals(0, audit.findProfileAuditEntities(10, 1, null, null).getTotalResultCount());
		}
		finally
		{
			ConfigFixture.saveAuditConfig(config -> config.setProfileAuditingEnabled(false));
		}
	}

	@Test
	public void usageOfAnOutboundMailReachesTheUsageHistory() throws Exception
	{
		ConfigFixture.saveAuditConfig(config -> config.setUsageHistoryEnabled(true));
		try
		{
			assertTrue(StartedHost.component(IJEMHCacheManager.class).getCachedAuditConfig().isUsageHistoryEnabled());
			// an outbound notification of an issue, recorded as the message manager queues it
			MimeBodyPart body = new MimeBodyPart();
			body.setText("Twelve bytes");
			// Marks the part with the description "emailBody"; the data volume checked below
			// equals this text's length, 12.
			body.setDescription("emailBody");
			MimeMultipart content = new MimeMultipart();
			content.addBodyPart(body);
			Email email = new Email("fred@example.com").setSubject("Usage").setMultipart(content);
			// Records usage for an issue in TEST and queues the mail.
			StartedHost.component(IJEMHUsageService.class).recordOutboundUsageAndAddToMailQueue(new SingleMailQueueItem(email), IssueFixture.create("Usage"));
			// the hourly housekeeping moves the current usage into the history that the usage screens read
			IJEMHCacheManager cache = StartedHost.component(IJEMHCacheManager.class);
			// Runs only the migration step the hourly job would run, moving current usage into the
			// history.
			new UsageDataMigrationJob(gAos, null, cache).migrateUsageData(null);
			List<IJEMHHourlyUsageItem> hours = cache.getHourlyUsageSummary().getHourlyUsageBeans();
			// One hourly row: one message and 12 bytes sent for TEST, nothing received.
			assertEquals(1, hours.size());
			assertEquals("TEST", hours.get(0).getProjectKey());
			assertEquals(1, hours.get(0).getMessageVolTxd());
			assertEquals("Twelve bytes".length(), hours.get(0).getDataVolTxd());
			assertEquals(0, hours.get(0).getMessageVolRxd());
			assertEquals(1, gAos.getAllDailyUsage().size());
			// deleting the usage before a date (UsageHistoryResource.deleteUsageDataBeforeGivenDate) keeps today's
			gAos.deleteDataUsageBeforeGivenDate(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
			assertEquals(1, gAos.getAllHourlyUsage().size());
			// Clears all usage so the next usage test starts empty.
			gAos.deleteAllUsage();
			assertTrue(gAos.getAllHourlyUsage().isEmpty());
		}
		finally
		{
			ConfigFixture.saveAuditConfig(config -> config.setUsageHistoryEnabled(false));
		}
	}

	@Test
	public void anOutboundMailWithAPlainBodyIsSentWhileUsageIsRecorded() throws Exception
	{
		ConfigFixture.saveAuditConfig(config -> config.setUsageHistoryEnabled(true));
		try
		{
			// a mail of one plain body, no parts, as the message manager queues some notices
			Email email = new Email("fred@example.com").setSubject("Plain usage").setBody("No parts");
			// A body with no parts must still be queued and counted.
			StartedHost.component(IJEMHUsageService.class).recordOutboundUsageAndAddToMailQueue(new SingleMailQueueItem(email), IssueFixture.create("Plain usage"));
			// The mail reached the outbox, so recording usage did not stop the send.
			assertTrue(IssueEventMail.outbox().stream().anyMatch(mail -> mail.contains("Subject: Plain usage")));
			// One current-usage row for the one mail.
			assertEquals(1, gAos.getAllCurrentUsage().size());
		}
		finally
		{
			gAos.deleteAllUsage();
			ConfigFixture.saveAuditConfig(config -> config.setUsageHistoryEnabled(false));
		}
	}

	@Test
	public void usageOfAProjectSinceDeletedIsClearedByTheMigration() throws Exception
	{
		// A project that answers only its key "GONE" and id 99 and gives null for everything else.
		Project gone = (Project) Proxy.newProxyInstance(Project.class.getClassLoader(), new Class<?>[] {Project.class},
				(proxy, method, args) -> method.getName().equals("getKey") ? "GONE" : method.getName().equals("getId") ? 99L : null);
		gAos.addCurrentUsage(gone, IJEMHUsageService.MessageDirection.INBOUND, 12, 1, new Timestamp(System.currentTimeMillis()));
		// The migration drops usage whose project no longer exists, so both the current and the
		// hourly lists end up empty.
		gAos.migrateCurrentToHourly();
		assertTrue(gAos.getAllCurrentUsage().isEmpty());
		assertTrue(gAos.getAllHourlyUsage().isEmpty());
	}

	@Test
	public void installHistoryAndProjectSummary() throws Exception
	{
		JEMHInstallHistoryEntity[] installs = gAos.getPreviousJEMHInstallVersions();
		// Exactly one install record, for version 1.0.0, without a data center licence.
		assertEquals(1, installs.length);
		assertEquals("1.0.0", installs[0].getJemhVersion());
		assertFalse(installs[0].getDcLicensed());
		// No audited event created an issue in TEST, so the created total is zero.
		assertEquals(0, gAos.getAuditSummary(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST")).getIssueCreatedTotal());
	}

	@Test
	public void reprocessingCountsTheEventsItWouldRunAgain() throws Exception
	{
		IJEMHAuditReProcessingManager reprocessing = StartedHost.component(IJEMHAuditReProcessingManager.class);
		// no reprocessing type chosen: nothing to check
		assertNull(reprocessing.doCheck());
		ConfigFixture.saveAuditConfig(config -> {
			config.setReprocType("withNoCreateOrComment");
			// Only events up to the second mail's id are considered.
			config.setReprocMaxId(gSecond.getID());
		});
		try
		{
			// neither mail created or commented an issue
			assertEquals(2, reprocessing.doCheck().getRecordsToProcess());
			// Lowering the limit to the first mail's id leaves just that one event.
			ConfigFixture.saveAuditConfig(config -> config.setReprocMaxId(gFirst.getID()));
			assertEquals(1, reprocessing.doCheck().getRecordsToProcess());
		}
		finally
		{
			// Clears the type and the limit so other checks find no reprocessing configured.
			ConfigFixture.saveAuditConfig(config -> {
				config.setReprocType(null);
				config.setReprocMaxId(0);
			});
		}
	}
}
