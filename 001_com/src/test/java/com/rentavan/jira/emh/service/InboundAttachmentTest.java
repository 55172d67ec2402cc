/*
 * Drives the attachment fixer directly with a hand-built FieldProcessorContext and a field map,
 * then reads what it left in that map: attachments under "_param_attachments" and the rewritten
 * "comment". The class setup registers a global blacklist fingerprint of the bytes "a signature
 * banner", so a part with that content is dropped. Profile settings come from anonymous subclasses
 * of AttachmentsOn, which enables attachments and full-size inline images.
 */
package com.rentavan.jira.emh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.module.attfilter.WinmailDatFilter;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;

import com.atlassian.mail.MailUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Attachments: the attachment fixer takes a mail's attachments and inline images for the issue,
 * drops a file whose fingerprint the global blacklist holds, and hands winmail.dat to the filter
 * that the profile's project mapping names.
 */
public class InboundAttachmentTest
{
	/**
	 * Base64 image data shared by every inline image part; only the file names are asserted, never
	 * the decoded contents.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
		// The fingerprint is taken from the stream's bytes, and the test's banner.txt part carries
		// the same text base64-encoded, so the part matches by content.
		StartedHost.component(ITBlacklistingManager.class).createBlacklistFingerprint(
				new ByteArrayInputStream("a signature banner".getBytes(StandardCharsets.UTF_8)), "banner.txt", "text/plain",
				"the sender's banner", null);
	}

	/**
	 * Builds one part of a multipart body with boundary b1. The name goes in both the Content-Type
	 * name and the Content-Disposition filename, and Content-ID is added only when cid is not
	 * null. For example, cid "logo1" gives "Content-ID: <logo1>", which the HTML's cid:logo1
	 * points at. The caller must close the body with "--b1--".
	 */
	private static String part(String type, String disposition, String name, String cid, String base64)
	{
		return "--b1\r\nContent-Type: " + type + "; name=\"" + name + "\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ (cid != null ? "Content-ID: <" + cid + ">\r\n" : "")
				+ "Content-Disposition: " + disposition + "; filename=\"" + name + "\"\r\n\r\n" + base64 + "\r\n";
	}

	private static String b64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void attachmentsAndInlineImagesAreTakenBlacklistedAndWinmailDatDropped() throws Exception
	{
		ProjectMappingItemBean mapping = new ProjectMappingItemBean();
		mapping.setDefault(true);
		mapping.setAttachmentFilters(WinmailDatFilter.JEMH_WINMAIL_DAT_FILTER_KEY);
		// The mapping is marked default and names the winmail.dat filter; getProjectDefaults
		// returns a new list holding it on each call.
		DefaultConfigAdapter config = new AttachmentsOn()
		{
			@Override
			public List<ProjectMappingItemBean> getProjectDefaults()
			{
				return new ArrayList<>(Arrays.asList(mapping));
			}
		};
		InboundMailProcessingReport report = new InboundMailProcessingReport();
		// Of the four parts after the HTML body, the filter drops winmail.dat and the blacklist
		// drops banner.txt, leaving logo.png and report.pdf.
		Map<String, Object> fields = fixup(config, report, "From: fred@example.com\r\nTo: jira@example.com\r\n"
				+ "Subject: with files\r\nMessage-ID: <att-1@example.com>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>See <img src=\"cid:logo1\"> and the files.</p>\r\n"
				+ part("image/png", "inline", "logo.png", "logo1", PNG)
				+ part("application/pdf", "attachment", "report.pdf", null, b64("%PDF-1.4 a report"))
				+ part("application/ms-tnef", "attachment", "winmail.dat", null, b64("TNEF data"))
				+ part("text/plain", "attachment", "banner.txt", null, b64("a signature banner"))
				+ "--b1--\r\n",
				"See !logo.png! and the files.");
		// A TreeSet sorts the names, so the expected string does not depend on the order the fixer
		// lists the attachments.
		TreeSet<String> names = new TreeSet<>();
		for (MailUtils.Attachment anAttachment : (MailUtils.Attachment[]) fields.get("_param_attachments"))
		{
			names.add(anAttachment.getFilename());
		}
		assertEquals("[logo.png, report.pdf]", names.toString());
		StringBuilder said = new StringBuilder();
		// The Attachments section's messages are joined one per line, so both checks read one
		// string, which also serves as the failure message.
		report.getMessages().get("Attachments").forEach(anEntry -> said.append(anEntry.getMessage()).append('\n'));
		assertTrue(said.toString(), said.toString().contains("[banner.txt] Blacklisted by Global Hash entry"));
		assertTrue(said.toString(), said.toString().contains("filtered attachment: winmail.dat"));
	}

	/** A profile that takes attachments and shows inline images full size. */
	private static class AttachmentsOn extends DefaultConfigAdapter
	{
		@Override
		public boolean isIssueAttachmentsEnabled()
		{
			return true;
		}

		@Override
		public IJEMHDataTypes.HtmlImageHandling getHtmlImageHandling()
		{
			return IJEMHDataTypes.HtmlImageHandling.fullSize;
		}
	}

	/**
	 * Only the message, configuration, report and audit event are set on the context. The comment
	 * is placed in the field map so the fixer can rewrite image references there. Results are read
	 * from that same map.
	 */
	private static Map<String, Object> fixup(DefaultConfigAdapter config, InboundMailProcessingReport report, String mail, String comment)
			throws Exception
	{
		FieldProcessorContext context = new FieldProcessorContext();
		context.setMessage(InboundMail.parse(mail));
		context.setConfig(config);
		context.setReport(report);
		context.setAuditEvent(new FakeAuditEventEntity());
		Map<String, Object> fields = new HashMap<>();
		fields.put("comment", comment);
		StartedHost.component(IJEMHAttachmentFixer.class).fixupAttachments(fields, context, new HashMap<>(), null, null,
				new EMHMailAndUserUtils(config));
		return fields;
	}

	@Test
	public void twoInlineImagesOnOneLineKeepTheTextBetweenThem() throws Exception
	{
		// Each placeholder carries an index and a Content-ID, such as 0 with logo1. Each must be
		// replaced by the file name of the part with that Content-ID while the text between them
		// is kept.
		Map<String, Object> fields = fixup(new AttachmentsOn(), new InboundMailProcessingReport(), "From: fred@example.com\r\nTo: jira@example.com\r\n"
				+ "Subject: two images\r\nMessage-ID: <att-2@example.com>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/related; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>See <img src=\"cid:logo1\"> and <img src=\"cid:chart1\"> here.</p>\r\n"
				+ part("image/png", "inline", "logo.png", "logo1", PNG)
				+ part("image/png", "inline", "chart.png", "chart1", PNG)
				+ "--b1--\r\n",
				"See !%JEMH_IMAGE_PLACEHOLDER_0_logo1%! and !%JEMH_IMAGE_PLACEHOLDER_1_chart1%! here.");
		assertEquals("See !logo.png! and !chart.png! here.", fields.get("comment"));
	}

	@Test
	public void styledHtmlBodyIsAttachedWithoutItsStyles() throws Exception
	{
		// Adds attaching the original body on create and disabling the zip wrapper, so the HTML
		// body is looked for among the attachments under a text/html content type.
		DefaultConfigAdapter config = new AttachmentsOn()
		{
			@Override
			public IJEMHDataTypes.AddOrigBodyToIssueCondition getAddOrigEmailBodyToIssue()
			{
				return IJEMHDataTypes.AddOrigBodyToIssueCondition.onCreate;
			}

			@Override
			public boolean isDisableAttZipWrapper()
			{
				return true;
			}
		};
		Map<String, Object> fields = fixup(config, new InboundMailProcessingReport(), "From: fred@example.com\r\nTo: jira@example.com\r\n"
				+ "Subject: styled\r\nMessage-ID: <att-3@example.com>\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/html; charset=UTF-8\r\n\r\n<p style=\"color: red\" class=\"note\">Printer on fire</p>\r\n",
				"Printer on fire");
		String html = null;
		// The empty-array default means a missing attachments entry leaves html null, and the
		// assertion then fails.
		for (MailUtils.Attachment anAttachment : (MailUtils.Attachment[]) fields.getOrDefault("_param_attachments",
				new MailUtils.Attachment[0]))
		{
			if (anAttachment.getContentType().startsWith("text/html"))
			{
				html = new String(anAttachment.getContents(), StandardCharsets.UTF_8);
			}
		}
		// Expects the style attribute removed and the class attribute kept.
		assertTrue(html, html != null && html.contains("<p class=\"note\">Printer on fire</p>"));
	}
}
