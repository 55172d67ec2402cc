package com.rentavan.jira.emh.engine;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.web.util.FileNameCharacterCheckerUtil;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;
import com.opensymphony.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Adds the attachments found under "attachments" in the directive map to an issue. Failures are
 * recorded as hints on the helper instead of being thrown.
 */
public class AttachmentUtils {
	private static final Logger LOG = Logger.getLogger(AttachmentUtils.class);

	private static final char INVALID_CHAR_REPLACEMENT = '_';
	private static final FileNameCharacterCheckerUtil fileNameCharacterCheckerUtil = new FileNameCharacterCheckerUtil();
	
	private final Map<String, Object> fMap;
	private final EMHConfiguration fConfig;

	private final AbstractFieldProcessor fHelper;

	private final MutableIssue fIssue;

	private final User fReporter;

	/**
	 * Utility
	 * 
	 * @param issue
	 * @param helper
	 * @param reporter
	 * @param config
	 * @param processedFields
	 *            The directive data.
	 */
	public AttachmentUtils(MutableIssue issue, AbstractFieldProcessor helper, User reporter, EMHConfiguration config, Map<String, Object> processedFields) {
		this.fMap = processedFields;
		this.fConfig = config;
		this.fHelper = helper;
		this.fIssue = issue;
		this.fReporter = reporter;
	}

	public Collection<ChangeItemBean> setupAttachments(IEmailEventTypeSink events) {
		MailUtils.Attachment[] atts = (MailUtils.Attachment[]) this.fMap.get("attachments");

		// Attachments present while disabled gives a non-rejecting hint and a null result. No
		// attachments at all gives an empty list even when disabled.
		if (atts != null && !fConfig.isIssueAttachmentsEnabled()) {
			IssueProcessingException ex = new IssueProcessingException("setupAttachments");
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint("Issue attachments are not enabled from the Jira Admin console", null, null, ex);
			this.fHelper.addFailureHint(hint);
			return null;
		}
		List<ChangeItemBean> cibList = new ArrayList<ChangeItemBean>();
		LOG.debug("Setting up Attachments");
		LOG.info("Found " + (atts != null ? "" + atts.length + " Attachments" : "0 (value was null)"));
		if (atts != null && atts.length > 0) {
			// fully handle all attachments here directly.

			for (int i = 0; i < atts.length; i++) {
				LOG.debug("Creating attachment: content-type=" + atts[i].getContentType() + ", name=" + atts[i].getFilename());

				// createAttachment returns null on failure, and that null is still added. The list
				// length therefore always equals the attachment count.
				ChangeItemBean cib = createAttachment(atts[i], fReporter, fIssue.getGenericValue());
				cibList.add(cib);

			}
			// record an issue-updated event for the added attachments
			events.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
		} else {
			// no attachments means no comment required.
			LOG.info("No attachments were found to add to the issue.");
		}
		return cibList;
	}

	/**
	 * Creates an attachment for an issue.
	 * 
	 * @param att
	 *            the received message attachment
	 * @param reporter
	 *            reporter for this issue
	 * @param issue
	 *            issue object
	 * @return the change item, or null if the attachment could not be created;
	 *         failures are recorded as a DirectiveHint.
	 */
	private ChangeItemBean createAttachment(MailUtils.Attachment att, User reporter, GenericValue issue) {
		try {
			String contentType = att.getContentType();
			String rawFilename = att.getFilename();
			if (rawFilename == null) {
				IssueProcessingException ex = new IssueProcessingException("createAttachment");
				ex.fillInStackTrace();
				DirectiveHint hint = new DirectiveHint("Cowardly not creating file attachment with null filename, bogus inline content?", null, null, ex);
				this.fHelper.addFailureHint(hint);
				return null;

			} else {
				String filename = rawFilename;

				// Only names wrapped as MIME encoded words, starting "=?" and ending "?=", are
				// decoded.
				if (filename != null && filename.startsWith("=?") && filename.endsWith("?=")) {
					String oldFilename = filename;
					filename = MimeUtility.decodeText(filename);
					LOG.warn("Decoded attachment filename " + oldFilename + " to " + filename);
				}
				File file = getFileFromAtt(att, issue);
				LOG.debug("Filename=" + filename + ", content type=" + contentType + ", content=" + att.getContentType());
				AttachmentManager attachmentManager = ComponentManager.getInstance().getAttachmentManager();

				// check that the filename is valid
				filename = renameFileIfInvalid(filename, issue, reporter);

				final ChangeItemBean cib = attachmentManager.createAttachment(file, filename, contentType, reporter, issue);
				if (cib != null) {
					LOG.info("Created attachment " + rawFilename + " for issue " + issue.get("key"));
				} else {
					IssueProcessingException ex = new IssueProcessingException("createAttachment");
					ex.fillInStackTrace();
					DirectiveHint hint = new DirectiveHint("(Ignoreable) error creating the attachment '" + (rawFilename != null ? rawFilename : "null") + "' for issue " + issue.get("key"), null, null, ex);
					this.fHelper.addFailureHint(hint);
				}
				return cib;
			}
		} catch (Exception e) {
			IssueProcessingException ex = new IssueProcessingException("createAttachment", e);
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint(e.getClass().getSimpleName() + ".  Unhandled Exception during creation of attachments", null, null, ex);
			this.fHelper.addFailureHint(hint);
		}
		return null;
	}

	/**
	 * Checks that the filename is valid, and if not, replaces the invalid
	 * characters and creates a comment indicating the rename.
	 * 
	 * @param filename
	 * @return the valid filename, or null if the filename was null
	 */
	private String renameFileIfInvalid(String filename, GenericValue issue, User reporter) {
		if (filename == null) {
			LOG.warn("Filename was null, cowardly not creating for issue: " + issue.toString() + ", reporter: " + reporter.getFullName());
			return null;
		}
		// Each character the checker rejects becomes '_'. An unchanged name means no comment is
		// made.
		String replacedFilename = fileNameCharacterCheckerUtil.replaceInvalidChars(filename, INVALID_CHAR_REPLACEMENT);
		if (!filename.equals(replacedFilename)) {
			// File name item != replacedFilename item, so create comment stating
			// the rename

			this.fHelper.getCommentManager().create(fHelper.getIssueFactory().getIssue(issue), reporter.getName(), fHelper.getI18nBean().getText("admin.renamed.file.cause.of.invalid.chars", filename, replacedFilename),
					false);
			return replacedFilename;
		}
		return filename;
	}

	/**
	 * Writes the contents of the given attachment to a temporary file.
	 * 
	 * @param att
	 * @return File representing the given attachment
	 * @throws IOException
	 * @throws MessagingException
	 */
	private File getFileFromAtt(MailUtils.Attachment att, GenericValue issue) throws IOException, MessagingException, GenericEntityException {
		File tempFile = null;
		try {
			// The suffix is used as given, with no dot, giving names such as "tempattach123dat".
			tempFile = File.createTempFile("tempattach", "dat");

			FileOutputStream out = new FileOutputStream(tempFile);

			try {
				out.write(att.getContents());
			} finally {
				// Closes the stream even when the write fails. The IOException still reaches the
				// catch below.
				out.close();
			}

		} catch (IOException e) {
			LOG.error("Problem reading attachment from email for issue " + (issue != null ? issue.getString("key") : "null"), e);
			IssueProcessingException ex = new IssueProcessingException("getFileFromAtt", e);
			ex.fillInStackTrace();
			DirectiveHint hint = new DirectiveHint("IOException during creation of attachments", null, null, ex);
			this.fHelper.addFailureHint(hint);
			if (tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
		}

		// Any failure, before or after the temp file exists, reaches this throw; a partly
		// written file is removed first.
		if (tempFile == null) {
			throw new IOException("Unable to create file?");
		}

		return tempFile;
	}

}
