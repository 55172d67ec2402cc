/*
 * Fires the plug-in's scheduled jobs through the host's scheduler and checks which stored rows
 * each job leaves behind. A fresh host and the active-object service are shared across tests, and
 * JUnit runs the tests in method-name order. Rows are backdated by multiples of HOUR relative to
 * now. Purges are then judged by which rows fall inside or outside a retention window.
 * auditSettings always turns auditing on and fixes the profile audit window at one week, so
 * profile changes of eight and six days fall on either side of it. The transport and chat tests
 * check the queue, or the requests a loopback server received, instead of audit rows.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.service.IJEMHTransportQueueManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.scheduler.impl.JEMHPluginJobLauncher;
import com.rentavan.jira.emh.service.scheduling.JEMHJobSchedulerImpl;
import com.rentavan.jira.emh.service.scheduling.JEMHScheduledJob;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.scheduler.config.JobId;
import com.midalor.jemh.transport.LoopbackServer;
import com.midalor.jemh.transport.Transports;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Host;

/**
 * The plug-in's scheduled jobs, run as the host's scheduler fires them, and what each leaves in
 * the database. Both audit purges record when they last ran, which decides when the next is due:
 * the housekeeping test runs before the legacy one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScheduledJobsTest
{
	/**
	 * One hour in milliseconds. For example, 48 * HOUR backdates a row by two days.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	/**
	 * The started host is kept so that tests can reach its scheduler by job ID or by plugin job
	 * key.
	 */
	private static Host gHost;
	private static IJEMHActiveObjectService gAos;

	@BeforeClass
	public static void freshHost() throws Exception
	{
		gHost = StartedHost.fresh();
		gAos = StartedHost.component(IJEMHActiveObjectService.class);
		ConfigFixture.signIn("admin");
	}

	private static void runJob(String type)
	{
		// The job ID is the launcher's prefix followed by the type, for example the prefix plus
		// "PurgeAuditHistory". The scheduler's result must not be null.
		assertNotNull(gHost.getScheduler().runJob(JobId.of(JEMHPluginJobLauncher.JEMH_JOB_KEY_PREFIX + type)));
	}

	/** An inbound audit event received the given time ago, as the handler records one once the licence check has passed. */
	private static JEMHAuditEventEntity auditEvent(String messageId, long age)
	{
		// The event is created under the message ID, then its created time is rewritten to now
		// minus age and saved, so its age is measured from the moment of the call.
		JEMHAuditEventEntity event = gAos.createJEMHAuditEventEntity(messageId);
		event.setCreated(new Timestamp(System.currentTimeMillis() - age));
		event.save();
		return event;
	}

	/** The audit settings, changed as the auditing configuration resource changes them once its licence check has passed. */
	private static void auditSettings(String inboundRetention, boolean usageHistory, boolean profileAuditing) throws Exception
	{
		// saveAuditConfig applies the lambda to the stored audit settings. Only the inbound
		// retention and the two flags differ between callers.
		ConfigFixture.saveAuditConfig(config -> {
			config.setAuditingEnabled(true);
			config.setAutoDeleteRange(inboundRetention);
			config.setProfileAuditRetentionWindow("1w");
			config.setUsageHistoryEnabled(usageHistory);
			config.setProfileAuditingEnabled(profileAuditing);
		});
	}

	/** A profile change audited the given time ago. */
	private static JEMHProfileAuditEntity profileChange(long age)
	{
		// Every change is for profile ID 1, with placeholder XML before and after. The purge looks
		// only at the backdated created time.
		JEMHProfileAuditEntity change = gAos.createProfileAuditingEntity(1, IJEMHDataTypes.ProfileAuditEventType.UPDATE, "<a/>", "<b/>");
		change.setCreated(new Timestamp(System.currentTimeMillis() - age));
		change.save();
		return change;
	}

	@Test
	public void housekeepingPurgesAuditOlderThanTheRetentionAndRollsUpUsage() throws Exception
	{
		// The retention is one day, so the 48-hour event is past it and the one-hour event is
		// within it. Usage history is on, so current usage is rolled up.
		auditSettings("1d", true, true);
		JEMHAuditEventEntity old = auditEvent("<two-days@example.com>", 48 * HOUR);
		JEMHAuditEventEntity recent = auditEvent("<one-hour@example.com>", HOUR);
		// Eight days is past the one-week profile audit window that auditSettings sets, and six
		// days is within it.
		JEMHProfileAuditEntity oldChange = profileChange(8 * 24 * HOUR);
		JEMHProfileAuditEntity recentChange = profileChange(6 * 24 * HOUR);
		Project project = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST");
		// One inbound current usage row is created for TEST. Its message count of 1 must reappear
		// as the received volume of the hourly and daily rows once the current table is emptied.
		StartedHost.component(IJEMHUsageService.class).createCurrentUsage(project, IJEMHUsageService.MessageDirection.INBOUND, 2048, 1,
				new Timestamp(System.currentTimeMillis()));

		runJob("PurgeAuditHistory");

		assertNull(gAos.getAuditEventById(old.getID()));
		assertNotNull(gAos.getAuditEventById(recent.getID()));
		ProfileAuditingService profileAudit = StartedHost.component(ProfileAuditingService.class);
		assertFalse(profileAudit.getProfileAuditEntityById(oldChange.getID()).isPresent());
		assertTrue(profileAudit.getProfileAuditEntityById(recentChange.getID()).isPresent());
		assertTrue(gAos.getAllCurrentUsage().isEmpty());
		assertEquals(1, gAos.getAllHourlyUsage().size());
		assertEquals(1, gAos.getAllHourlyUsage().get(0).getMessageVolumeRxd());
		assertEquals(1, gAos.getAllDailyUsage().get(0).getMessageVolumeRxd());
		assertEquals(1, gAos.getAllMonthlyUsage().size());
		// The purge leaves its stored status at NOT_RUNNING when it has finished.
		assertEquals("NOT_RUNNING", gAos.getAuditConfigEntity().getPurgeStatus());
	}

	@Test
	public void housekeepingRemovesTemporaryFilesOlderThanAMinute() throws Exception
	{
		JEMHDataService data = StartedHost.component(JEMHDataService.class);
		// The first file is backdated by an hour, past the one-minute age, and the second file
		// stays new. setLastModified returns false when the time cannot be set, which is why the
		// call is asserted.
		File stale = data.createTmpFile();
		assertTrue(stale.setLastModified(System.currentTimeMillis() - HOUR));
		File fresh = data.createTmpFile();
		// the step the housekeeping job's audit purge begins with
		data.doJemhFileDirectoryHousekeeping();
		assertFalse(stale.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void profileChangeAuditingRecordsAProfileThatChangedSinceItsLastAudit() throws Exception
	{
		// A 52-week retention keeps all inbound audit. Usage history is off and profile auditing
		// is on.
		auditSettings("52w", false, true);
		int profileId = ConfigFixture.createProfileMappedToTest("Audited").getID();
		ProfileAuditingService auditing = StartedHost.component(ProfileAuditingService.class);
		ProfileAuditTracker earlier = new ProfileAuditTracker();
		earlier.setProfileId(profileId);
		earlier.setProfileXmlBeforeUpdate("<profile/>");
		earlier.setProfileXmlAfterUpdate("<profile><name>Audited before</name></profile>");
		// An earlier update is recorded whose after-XML differs from the profile's current state,
		// so the job sees a change to audit.
		auditing.auditProfileUpdate(earlier);

		runJob("ProfileChangeAuditing");

		JEMHProfileAuditEntity recorded = auditing.getLastUpdateAuditEntityForProfile(profileId).get();
		// The job's new entry must start from the last audited after-XML and end with the profile
		// as it stands now, which contains its name.
		assertEquals(earlier.getProfileXmlAfterUpdate(), recorded.getProfileXmlBeforeUpdate());
		assertTrue(recorded.getProfileXmlAfterUpdate(), recorded.getProfileXmlAfterUpdate().contains("Audited"));
		// unchanged since: nothing more is recorded
		int count = auditing.getProfileAuditEntities().size();
		runJob("ProfileChangeAuditing");
		assertEquals(count, auditing.getProfileAuditEntities().size());
	}

	@Test
	public void transportSendEmptiesTheQueueKeepingOnlyItemsWhoseTransportIsMissing() throws Exception
	{
		IJEMHTransportQueueManager queue = StartedHost.component(IJEMHTransportQueueManager.class);
		// The first item names the default-email transport key and the second names a key that no
		// transport provides. Both are stored before the run.
		queue.addItem(new DefaultTransportNotificationItem("TEST-1 created", TransportContentType.text, "default-email", 1, 1L, "TEST-1",
				10000L, null, false));
		queue.addItem(new DefaultTransportNotificationItem("TEST-2 created", TransportContentType.text, "uninstalled-transport", 1, 2L,
				"TEST-2", 10000L, null, false));
		assertEquals(2, gAos.getAllQueuedTransportNotificationItems().length);

		runJob("TransportSend");

		// mail items are no longer sent from this queue: they go; an item waits for its transport
		assertEquals(1, gAos.getAllQueuedTransportNotificationItems().length);
		// Only the item whose key has no transport is left.
		assertEquals("uninstalled-transport", gAos.getAllQueuedTransportNotificationItems()[0].getTransportKey());
	}

	@Test
	public void hipChatMonitorAnswersTheCommandsPostedInTheRoomSinceItLastChecked() throws Exception
	{
		// try-with-resources closes the TLS loopback server even when an assertion fails.
		try (LoopbackServer hipChat = LoopbackServer.startTls())
		{
			// The room list contains the configured room "Dev". The history starts empty, so the
			// first run finds no commands to answer.
			hipChat.answer("/v1/rooms/list", 200, "{\"status\":\"ok\",\"rooms\":[{\"room_id\":9,\"name\":\"Dev\"}]}");
			hipChat.answer("/v1/rooms/history", 200, "{\"messages\":[]}");
			hipChat.answer("/v1/users/show", 200, "{\"user\":{\"user_id\":\"5\",\"name\":\"Fred\",\"email\":\"fred@example.com\"}}");
			// The chat transport is pointed at the loopback URL with the room and bot name that
			// the monitor job uses.
			Transports.configure(Transports.provider("ppl-jemh-hipchat"), Map.of("baseUrl", hipChat.url(""), "apiKey", "t0ken", "room", "Dev",
					"userName", "JEMH Bot"));
			String job = "com.rentavan.jira.emh.transport.hipchat.scheduler.HipChatMonitorTask:job";
			// The first run finds an empty history, so it posts nothing, but it does store its
			// check time.
			gHost.getScheduler().runPluginJob(job);
			// The short pauses keep the new message's date after the stored check time and keep
			// the next run after the message.
			Thread.sleep(5);
			hipChat.answer("/v1/rooms/history", 200, "{\"messages\":[{\"date\":" + System.currentTimeMillis() + ",\"from\":{\"user_id\":\"5\",\"name\":\"Fred\"},"
					+ "\"message\":\"/whoami\"}]}");
			Thread.sleep(5);

			gHost.getScheduler().runPluginJob(job);

			List<LoopbackServer.Request> posted = hipChat.received("/v1/rooms/message");
			assertEquals(1, posted.size());
			assertTrue(posted.get(0).body, posted.get(0).body.contains("fred"));
			// the check time it stored is past the message: the command is not run again
			gHost.getScheduler().runPluginJob(job);
			assertEquals(1, hipChat.received("/v1/rooms/message").size());
		}
	}

	@Test
	public void legacyAuditPurgeDoesNothingInFreeUseModeAndPurgesBehindIt() throws Exception
	{
		// The inbound retention is one day, and usage history and profile auditing are both off.
		auditSettings("1d", false, false);
		JEMHAuditEventEntity old = auditEvent("<legacy-old@example.com>", 48 * HOUR);
		JEMHAuditEventEntity recent = auditEvent("<legacy-recent@example.com>", HOUR);

		// Run as a plug-in job under JOB_NAME, the purge does nothing, and the two-day-old event
		// survives.
		gHost.getScheduler().runPluginJob(JEMHJobSchedulerImpl.JOB_NAME);
		assertNotNull(gAos.getAuditEventById(old.getID()));

		// behind the free-use check: the job's purge with the audit provider the scheduler hands it
		Method purge = JEMHScheduledJob.class.getDeclaredMethod("flushAuditHistoryIfNeeded",
				com.rentavan.jira.emh.service.scheduling.DefaultJobAoProvider.class);
		// getDeclaredMethod reaches a non-public method, and setAccessible lets invoke call it.
		purge.setAccessible(true);
		// The purge is invoked on a new job instance with the host's provider component. Under the
		// one-day retention, the 48-hour event goes and the one-hour event stays.
		purge.invoke(new JEMHScheduledJob(), StartedHost.component(com.rentavan.jira.emh.service.scheduling.DefaultJobAoProvider.class));
		assertNull(gAos.getAuditEventById(old.getID()));
		assertNotNull(gAos.getAuditEventById(recent.getID()));
	}
}
