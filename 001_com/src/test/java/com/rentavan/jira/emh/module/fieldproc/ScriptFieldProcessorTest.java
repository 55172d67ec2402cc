/*
 * Start creates a profile mapped to TEST and gives it a script configuration through the same
 * initialiser the configuration screen uses. run writes a script onto that stored configuration,
 * saves the profile into a runtime config and initialises the registered processor keyed script
 * with a context built around one fixed mail. The tests then read the processor, the report or the
 * audit event. All tests share one profile and each overwrites its script, so every test must set
 * its own script through run. The last test instead runs the at-prefix processor through a
 * ProfileRun.
 */
package com.rentavan.jira.emh.module.fieldproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileRun;
import com.rentavan.jira.emh.ui.action.FieldProcessorConfigIntitialiser;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script field processor: enabled on a profile as the configuration screen enables it,
 * it runs the profile's script (the bundled example by default) on Nashorn, loaded through
 * 008_scripting, and reads the mail into issue fields, or filters the mail where the script says so.
 */
public class ScriptFieldProcessorTest
{
	/**
	 * The one profile every test writes its script to; it is set in start.
	 */
	private static JEMHProfileEntity gProfile;

	@BeforeClass
	public static void start() throws Exception
	{
		StartedHost.fresh();
		gProfile = ConfigFixture.createProfileMappedToTest("script");
		// Only the processor keyed script gets a configuration. If no such processor is
		// registered, nothing is created here, and run later fails with its AssertionError.
		for (IJEMHFieldProcessor processor : StartedHost.component(JEMHModuleFactory.class).getFieldProcessors())
		{
			if (processor.getKey().equals("script"))
			{
				new FieldProcessorConfigIntitialiser(ConfigFixture.aos(), StartedHost.component(JiraDataAccessor.class),
						ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), gProfile.getConfiguration(),
						StartedHost.component(IJEMHScriptEngineManager.class)).createProcessor(processor);
			}
		}
	}

	/** Runs the script field processor over the mail, as the processor runner initialises each one. */
	private static IJEMHFieldProcessor run(String script, String subject, InboundMailProcessingReport report, JEMHAuditEventEntity event)
			throws Exception
	{
		// The profile is read back from the store and its script configuration is changed and
		// saved there, before the profile is turned into a runtime config.
		JEMHScriptFPEntity scriptConfig = ConfigFixture.aos().getProfileById(gProfile.getID()).getConfiguration().getScriptConfiguration();
		scriptConfig.setScript(script);
		scriptConfig.save();
		// Saving after the script is stored makes the runtime config carry the new script.
		IJEMHRuntimeConfig config = ConfigFixture.save(gProfile);
		for (IJEMHFieldProcessor processor : StartedHost.component(JEMHModuleFactory.class).getFieldProcessors())
		{
			if (processor.getKey().equals("script"))
			{
				FieldProcessorContext context = new FieldProcessorContext();
				context.setReport(report);
				context.setConfig(config);
				context.setAuditEvent(event);
				// The parsed mail and the plain body give the script the same text. The Message-ID
				// matches the one the tests give their audit events.
				context.setMessage(InboundMail.parse("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: " + subject
						+ "\r\nMessage-ID: <script@example.com>\r\n\r\nThe body.\r\n"));
				context.setBody("The body.\n");
				// The tests check the report and the audit event right after this call, so the
				// script's effects on them are expected by the time init returns.
				processor.init(context);
				return processor;
			}
		}
		throw new AssertionError("the script field processor is not registered");
	}

	/**
	 * Matches by substring against the entries grouped under the Field Processor key, so the
	 * report must contain that group.
	 */
	private static boolean reported(InboundMailProcessingReport report, String text)
	{
		for (IJEMHReportEntry entry : report.getMessages().get("Field Processor"))
		{
			if (entry.getMessage().contains(text))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void theExampleScriptReadsTheMailIntoFields() throws Exception
	{
		// The saved profile's script settings must name this engine.
		assertEquals("OpenJDK Nashorn", ConfigFixture.save(gProfile).getScriptConfigBean().getEngine());
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		// the example script the data service loads, which a new script configuration starts from
		IJEMHFieldProcessor processor = run(StartedHost.component(JEMHDataService.class).getScriptFieldProcEcma(), "Printer on fire", report, ConfigFixture.aos().createJEMHAuditEventEntity("<script@example.com>"));
		// Two fields are expected, for the summary and the description, which are the two the
		// example script reports.
		assertEquals(2, processor.getFieldCount());
		assertTrue(reported(report, "summary = Printer on fire : String"));
		assertTrue(reported(report, "description = The body.\n : String"));
		assertTrue(reported(report, "Script Field Processor set the summary and description"));
		assertFalse(processor.isHandlerOwnsMessage());
	}

	@Test
	public void aScriptFiltersTheMailOrFailsWithItsError() throws Exception
	{
		JEMHAuditEventEntity event = ConfigFixture.aos().createJEMHAuditEventEntity("<script@example.com>");
		// indexOf equal to 0 means the subject starts with the marker, so this mail is dropped
		// with the given reason.
		IJEMHFieldProcessor processor = run("if (subject.indexOf('[spam]') == 0) { jemhUtils.dropMessage('no spam'); }", "[spam] buy now",
				new InboundMailProcessingReport(), event);
		assertEquals("DROPPED", event.getFilterAction());
		assertEquals("no spam", event.getFilterReason());
		assertTrue(processor.isHandlerOwnsMessage());
		// Once the script drops the mail, the processor owns the message and reports a field count
		// of 10000.
		assertEquals(10000, processor.getFieldCount());

		// The same audit event is reused. The script uses an undefined name, and the error is
		// expected only when the field maps are asked for.
		processor = run("resultMap.put('summary', nosuchvariable);", "a mail", new InboundMailProcessingReport(), event);
		try
		{
			processor.getFieldMaps();
			fail("a failing script gives no fields");
		}
		catch (FieldProcessorException e)
		{
			// The error text names the script's language and the undefined name.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to process Script[language=ECMAScript]") && e.getMessage().contains("nosuchvariable"));
		}
	}

	@Test
	public void aScriptThatClearsAFieldStillGivesItsFields() throws Exception
	{
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		// A null value is put into the result map; it must be reported as null rather than raise
		// an unhandled exception.
		run("resultMap.put('summary', subject); resultMap.put('assignee', null);", "Printer on fire", report,
				ConfigFixture.aos().createJEMHAuditEventEntity("<script@example.com>"));
		assertTrue(reported(report, "assignee = null : null"));
		assertFalse(reported(report, "Unhandled Exception"));
	}

	@Test
	public void aDirectiveSetsTheCustomFieldItNames() throws Exception
	{
		CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
		// A text custom field named Site is created in the global context, so directives can
		// address it by name.
		CustomField site = fields.createCustomField("Site", null, fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:textfield"),
				null, List.of(GlobalIssueContext.getInstance()), List.of());
		ProfileRun run = new ProfileRun("site");
		// a field that does not exist is left aside
		MimeMessage mail = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: Printer broken\r\n"
				+ "Message-ID: <site-1@example.com>\r\n\r\n@Site=Berlin\r\n@Nosuch=1\r\nFirst words.\r\n");
		run.runWith("atprefix", mail, null);
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(run.fAuditEvent.getRelatedIssueId());
		assertEquals("Berlin", issue.getCustomFieldValue(site));
		MimeMessage reply = run.begin("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: RE: Printer broken\r\n"
				+ "Message-ID: <site-2@example.com>\r\nIn-Reply-To: <site-1@example.com>\r\n\r\n@Site=Hamburg\r\nMoved.\r\n");
		// The reply is run against the issue that locate matched through In-Reply-To, so its
		// directive updates that issue rather than creating a new one.
		run.runWith("atprefix", reply, run.locate(reply).getFinalMatch());
		// The issue is read again by id so the check sees the value the reply stored.
		assertEquals("Hamburg", ComponentAccessor.getIssueManager().getIssueObject(issue.getId()).getCustomFieldValue(site));
	}
}
