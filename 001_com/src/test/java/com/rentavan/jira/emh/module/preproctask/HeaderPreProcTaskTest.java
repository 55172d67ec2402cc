/*
 * Checks that a profile's header pre-processing tasks rewrite malformed headers in the stored
 * audit copy of a mail before the engine reloads it. The class setup builds one shared profile
 * with six tasks enabled from their default settings, and profileWith builds single-task profiles
 * for tests that need a changed setting. Each test passes mail through the preProcess overloads.
 * These store it as an audit event, run the PreProcTaskRunner over its audit file and parse the
 * rewritten bytes back into a Message. The host is started fresh before any profile is created.
 */
package com.rentavan.jira.emh.module.preproctask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.AuditedMail;
import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.PreProcTaskRunner;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The header pre-processing tasks a profile enables (as the configuration screen adds them)
 * mend the malformed headers of the mail's audit copy in the host before it is parsed, as the
 * engine runs them over the audited mail.
 */
public class HeaderPreProcTaskTest
{
	/**
	 * Runtime configuration of the shared six-task profile, set once in start and read by the
	 * two-argument preProcess, so tests using that overload rely on start having run.
	 */
	private static IJEMHRuntimeConfig gConfig;

	@BeforeClass
	public static void start() throws Exception
	{
		// The host is restarted before any profile entity is made, so the profile and its tasks
		// are created against a clean host.
		StartedHost.fresh();
		JEMHProfileEntity profile = ConfigFixture.createProfileMappedToTest("pre-processing");
		// Walks every header task the module factory offers and keeps those whose key is in the
		// list; a listed key the factory does not offer is skipped without failing.
		for (IJEMHMailHeaderPreProcTask task : StartedHost.component(JEMHModuleFactory.class).getMailHeaderPreProcTasks())
		{
			if (List.of("jemh-mh-trailing-dot-address-removal", "jemh-semi-address-separator-remover", "jemh-single-qutoed-content-type-fixer",
					"jemh-mh-quoted-address-removal", "jemh-mh-missingtoaddress-type", "jemh-mysql-subject-cleaner").contains(task.getKey()))
			{
				List<ConfigField> fields = task.getDefaultConfig();
				if (task.getKey().equals("jemh-mh-missingtoaddress-type"))
				{
					fields.get(0).setValue("jira@example.com");
				}
				// Each matching task is stored on the profile's configuration, and the profile is
				// saved only after the loop, so the saved configuration holds all of them.
				ConfigFixture.aos().createPreProcTask(profile.getConfiguration(), task.getKey(), fields);
			}
		}
		gConfig = ConfigFixture.save(profile);
	}

	/** Audits the mail as the audit trail does, runs the profile's tasks over the audit copy and gives the copy as the engine reloads it. */
	private static Message preProcess(String mail, InboundMailProcessingReport report) throws Exception
	{
		return preProcess(gConfig, mail, report);
	}

	private static Message preProcess(IJEMHRuntimeConfig config, String mail, InboundMailProcessingReport report) throws Exception
	{
		return preProcess(config, InboundMail.parse(mail), report);
	}

	/**
	 * The order matters: the mail is stored as an audit event, the runner rewrites the audit file,
	 * and only then is the content reloaded. The runner must report true and must leave the
	 * original copy as a separate file.
	 */
	private static Message preProcess(IJEMHRuntimeConfig config, MimeMessage mail, InboundMailProcessingReport report) throws Exception
	{
		JEMHAuditEventEntity event = AuditedMail.store(mail, report);
		JEMHDataService data = StartedHost.component(JEMHDataService.class);
		assertTrue(new PreProcTaskRunner().runTasks(config, data.getAuditFile(event), report));
		assertTrue(data.getOrigAuditFile(event).isFile());
		// The returned message is parsed from the rewritten audit bytes, not from the input mail,
		// so the assertions see the tasks' changes.
		return MailMessageLoader.loadMessage(new ByteArrayInputStream(data.getAuditMailContent(event)));
	}

	@Test
	public void malformedAddressesAndContentTypeAreMended() throws Exception
	{
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		// The trailing dot after the From address, the semicolon between To addresses and the
		// single-quoted charset are each a fault that one of the enabled tasks targets.
		Message mended = preProcess("From: fred@example.com.\r\nTo: a@example.com; b@example.com\r\nSubject: pre-processing\r\n"
				+ "Message-ID: <pre-1@example.com>\r\nContent-Type: text/plain; charset='utf-8'\r\n\r\nThe body.\r\n", report);
		assertArrayEquals(new InternetAddress[] {new InternetAddress("fred@example.com")}, mended.getFrom());
		assertArrayEquals(InternetAddress.parse("a@example.com, b@example.com"), mended.getRecipients(Message.RecipientType.TO));
		assertEquals("text/plain; charset=utf-8", mended.getContentType());
		assertEquals("The body.", ((String) mended.getContent()).trim());
		// The report's "Pre-Processing Tasks" section must log the From change with its before and
		// after values.
		assertTrue(report.getMessages().get("Pre-Processing Tasks").stream()
				.anyMatch(entry -> entry.getMessage().contains("changed the header [From] from [fred@example.com.] to [fred@example.com]")));
	}

	@Test
	public void aMissingToAQuotedSenderAndAFourByteSubjectAreMended() throws Exception
	{
		// The subject is an encoded word holding a character outside the Basic Multilingual Plane
		// (four bytes in UTF-8), the sender address sits in single quotes, and there is no To
		// header.
		Message mended = preProcess("From: Fred <'fred@example.com'>\r\nSubject: =?UTF-8?B?" + java.util.Base64.getEncoder()
				.encodeToString("smile \uD83D\uDE00 please".getBytes(StandardCharsets.UTF_8)) + "?=\r\nMessage-ID: <pre-2@example.com>\r\n\r\nThe body.\r\n",
				new InboundMailProcessingReport());
		assertEquals("fred@example.com", ((InternetAddress) mended.getFrom()[0]).getAddress());
		assertArrayEquals(new InternetAddress[] {new InternetAddress("jira@example.com")}, mended.getRecipients(Message.RecipientType.TO));
		// Requires only that no supplementary code point survives and that the leading text is
		// kept; what replaces the character is not fixed.
		assertFalse(mended.getSubject(), mended.getSubject().codePoints().anyMatch(Character::isSupplementaryCodePoint));
		assertTrue(mended.getSubject(), mended.getSubject().startsWith("smile "));
	}

	/**
	 * The mapping sends a charset name to itself in another case; the timeout makes a task that
	 * keeps rewriting fail the test instead of hanging it.
	 */
	@Test(timeout = 60000)
	public void anEncodedWordMappedToItsOwnCharsetNameIsMendedOnce() throws Exception
	{
		Message mended = preProcess(profileWith("charset map", "jemh-mh-content-type", fields -> fields.get(0).setValue("utf-8=UTF-8")), "From: fred@example.com\r\nTo: jira@example.com\r\nSubject: =?utf-8?B?"
				+ java.util.Base64.getEncoder().encodeToString("Printer on fire".getBytes(StandardCharsets.UTF_8))
				+ "?=\r\nMessage-ID: <pre-3@example.com>\r\n\r\nThe body.\r\n", new InboundMailProcessingReport());
		assertEquals("Printer on fire", mended.getSubject());
	}

	@Test
	public void anEightBitLatin1BodyKeepsItsBytesWhenTheTransferEncodingIsMended() throws Exception
	{
		// The mail is built from ISO-8859-1 bytes, so é and è reach the task as single 8-bit
		// bytes; once 8-bit is mapped to 8bit, the body must decode to the same characters.
		Message mended = preProcess(profileWith("transfer encoding", "jemh-mh-content-transfer-encoding-type", fields -> fields.get(0).setValue("8-bit=8bit")),
				new MimeMessage(null, new ByteArrayInputStream(("From: fred@example.com\r\nTo: jira@example.com\r\nSubject: latin-1\r\nMessage-ID: <pre-6@example.com>\r\n"
						+ "Content-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: 8-bit\r\n\r\nCaf\u00e9 cr\u00e8me\r\n").getBytes(StandardCharsets.ISO_8859_1))),
				new InboundMailProcessingReport());
		assertEquals("Caf\u00e9 cr\u00e8me", ((String) mended.getContent()).trim());
	}

	/** A profile mapped to TEST with the one task enabled, its default settings changed as given. */
	private static IJEMHRuntimeConfig profileWith(String name, String taskKey, Consumer<List<ConfigField>> settings) throws Exception
	{
		// A new profile on each call, so a single-task test does not share the six tasks from
		// start.
		JEMHProfileEntity profile = ConfigFixture.createProfileMappedToTest(name);
		for (IJEMHMailHeaderPreProcTask task : StartedHost.component(JEMHModuleFactory.class).getMailHeaderPreProcTasks())
		{
			// If no factory task has this key, the profile is saved with no pre-processing task
			// added.
			if (task.getKey().equals(taskKey))
			{
				List<ConfigField> fields = task.getDefaultConfig();
				// The consumer edits the default fields in place before they are stored; the
				// groupwise test passes one that changes nothing.
				settings.accept(fields);
				ConfigFixture.aos().createPreProcTask(profile.getConfiguration(), task.getKey(), fields);
			}
		}
		return ConfigFixture.save(profile);
	}

	@Test
	public void aGroupwiseAtSignFragmentAfterASemicolonBecomesAnEmptyGroup() throws Exception
	{
		// The To header ends in an @-prefixed fragment after a semicolon; it is expected to become
		// an empty group named Sales, joined by a comma.
		Message mended = preProcess(profileWith("groupwise", "jemh-mh-groupwise", fields -> {
		}), "From: fred@example.com\r\nTo: \"Fred\" <fred@example.com>; @Sales\r\nSubject: groupwise\r\n"
				+ "Message-ID: <pre-4@example.com>\r\n\r\nThe body.\r\n", new InboundMailProcessingReport());
		assertArrayEquals(new String[] {"\"Fred\" <fred@example.com>, Sales: ;"}, mended.getHeader("To"));
		assertEquals("fred@example.com", ((InternetAddress) mended.getRecipients(Message.RecipientType.TO)[0]).getAddress());
	}

	@Test
	public void aHeaderScriptThatFailsLeavesTheHeadersItMatches() throws Exception
	{
		// Only the field named by HEADER_SCRIPT_STR gets the script, which throws on every run;
		// the other fields keep their defaults.
		IJEMHRuntimeConfig config = profileWith("failing script", ScriptPreProcTask.SCRIPT_PRE_PROC_TASK_KEY, fields -> {
			for (ConfigField field : fields)
			{
				if (field.getName().equals(ScriptPreProcTask.HEADER_SCRIPT_STR))
				{
					field.setValue("throw 'no rule for this subject';");
				}
			}
		});
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		// The mail is stored directly rather than through preProcess, because that helper asserts
		// the runner returns true and here it must return false.
		JEMHAuditEventEntity event = AuditedMail.store(InboundMail.parse("From: fred@example.com\r\nTo: jira@example.com\r\n"
				+ "Subject: Printer on fire\r\nMessage-ID: <pre-5@example.com>\r\n\r\nThe body.\r\n"), report);
		JEMHDataService data = StartedHost.component(JEMHDataService.class);
		assertFalse(new PreProcTaskRunner().runTasks(config, data.getAuditFile(event), report));
		// The subject read back from the audit content is unchanged, so the failed script left the
		// matched header as it was.
		assertEquals("Printer on fire", MailMessageLoader.loadMessage(new ByteArrayInputStream(data.getAuditMailContent(event))).getSubject());
	}
}
