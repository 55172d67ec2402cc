/*
 * Post-processes the attachments of an inbound email before an issue is created or commented on,
 * and rewrites the comment's image placeholders to match the final file names. fixupAttachments is
 * the single entry point. It pulls attachments from the message and may add a truncated-body file
 * and the original email, either zipped or as separate files. It then runs a fixed chain of
 * filters that each take and return the attachment array, and renames clashing names. Finally it
 * swaps placeholders for file names and cleans leftovers out of the comment. Per-message state
 * travels through the field map, the content-ID-to-filename map and the hash maps, while the
 * injected services and the icon fingerprint list loaded at construction are the only instance
 * state.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.util.FileNameCharacterCheckerUtil;
import com.atlassian.mail.MailUtils;
import com.atlassian.modzdetector.IOUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.attfilter.AttFilterFailureException;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.CommentDto;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.MapResult;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHAttachmentUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.FilenameFormatBuilder;
import com.rentavan.jira.emh.engine.support.ProfileAttachmentBlacklistFilter;
import com.rentavan.jira.emh.engine.support.mapping.AttachmentFilterResolver;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHAttachmentFixer implements IJEMHFieldProcessorKeys,
		IJEMHAttachmentFixer {
	private final static Logger LOG = Logger
			.getLogger(IJEMHAttachmentFixer.class);
	/**
	 * Matches names that already carry a hyphen-number index before a dot, with group 1 holding
	 * the digits: "report-3.txt" yields "3", while "report.txt" does not match and gets a first
	 * index appended instead.
	 */
	private final static String FILENAME_ONE_UP_PATTERN = ".*-([0-9]*)\\..*";

	/**
	 * Image placeholder token carried in the comment text; group 1 captures the trailing
	 * identifier, which dealWithNewAttachments looks up as a content ID, and the non-greedy group
	 * stops at the first closing percent sign.
	 */
	private final static String JEMH_IMAGE_PLACEHOLDER = "%JEMH_IMAGE_PLACEHOLDER_[0-9]*_(.*?)%";

	/**
	 * Classpath resource of image fingerprints, loaded into fInternalBlacklistedJiraIcons and
	 * handed to the profile blacklist filter.
	 */
	private final static String DEFAULT_INTERNAL_IMAGE_BLACKLIST_PROPERTIES = "com/rentavan/jira/jemh/filteredImageFingerprints.properties";

	/**
	 * May be null; fixupAttachments then treats attachments as enabled system-wide.
	 */
	private AttachmentManager fAttachmentManager;

	private JEMHModuleFactory fModuleFactory;

	private IJEMHAvatarHashManager fAvatarHashManager;

	private IJEMHActiveObjectService fAos;

	/**
	 * Loaded once in the constructor and passed to every ProfileAttachmentBlacklistFilter built by
	 * filterProfileBlacklistedFiles.
	 */
	private Properties fInternalBlacklistedJiraIcons;

	@Autowired
	public DefaultJEMHAttachmentFixer(final IJEMHActiveObjectService aos,
			final AttachmentManager attachmentManager,
			final JEMHModuleFactory moduleFactory,
			final IJEMHAvatarHashManager avatarHashManager) {

		this.fAos = aos;
		this.fAttachmentManager = attachmentManager;
		this.fModuleFactory = moduleFactory;
		this.fAvatarHashManager = avatarHashManager;

		// A load failure is only logged, so the list may stay empty or partial and the profile
		// filter then runs without the full built-in fingerprints.
		this.fInternalBlacklistedJiraIcons = new Properties();
		try (final InputStream is = this
				.getClass()
				.getClassLoader()
				.getResourceAsStream(
						DEFAULT_INTERNAL_IMAGE_BLACKLIST_PROPERTIES)) {
			this.fInternalBlacklistedJiraIcons.load(is);
		} catch (final IOException e) {
			LOG.error(
					"IOException during init (Unable to load internal property list for blacklisted icons, please raise a bug report)",
					e);
		}

	}

	/**
	 * Reads the comment and marker entries from extractedFieldMap and writes back the rewritten
	 * comment, the final attachment array under "_param_attachments" and the content-ID map;
	 * hashes receives a hash for each kept, hashed attachment name. Any exception is caught at the
	 * end and reported, so callers see a partly updated map instead of a failure.
	 */
	@Override
	public void fixupAttachments(final Map<String, Object> extractedFieldMap,
			final IJEMHFieldProcessorContext context,
			final Map<String, String> hashes, final Issue localRelatedIssue,
			final String preTruncatedBody,
			final EMHMailAndUserUtils emhMailUtils) {

		final Message message = context.getMessage();
		final IJEMHRuntimeConfig config = context.getConfig();
		final IJEMHInboundReport report = context.getReport();
		final EMHAttachmentUtils attachmentUtils = new EMHAttachmentUtils(
				report, config);

		// A null manager counts as enabled, so processing continues without a Jira attachment
		// manager.
		final boolean systemWideAttsEnabled = this.fAttachmentManager == null
				|| this.fAttachmentManager.attachmentsEnabled();

		LOG.debug("fixupAttachments...");

		// Content stripped from the comment, used later to filter images it referred to
		String strippedCommentText = null;
		// Stripped content is only read when a comment exists, which guarantees
		// filterImagesFromStrippedContent a non-null comment to check against.
		final String comment = (String) extractedFieldMap.get("comment");
		if (comment != null) {
			strippedCommentText = (String) extractedFieldMap.get("_jemh_strippedContent");
		}

		// Any handling mode other than none counts as enabled; this decides below whether kept
		// attachments are renamed against existing issue attachments.
		final boolean inlineImagesEnabled = config.getHtmlImageHandling() != null
				&& !(config.getHtmlImageHandling()
						.equals(IJEMHDataTypes.HtmlImageHandling.none));

		final boolean attachmentsEnabled = config.isIssueAttachmentsEnabled();

		try {

			// commentDto holds the working comment that each step rewrites; the field map is
			// updated from it only near the end.
			final CommentDto commentDto = new CommentDto(
					(String) extractedFieldMap.get("comment"));
			final Map<String, String> contentIdFilenameMap = new HashMap<>();// contentID,
			// filename
			final Map<String, String> duplicateMd5HashMap = new HashMap<>();// nameOfDuplicate,
			// preExistingName

			List<Attachment> preExistingAtts = null;
			MailUtils.Attachment[] atts = null;

			// Extracts the message's attachments, replaces inline images in the comment with
			// placeholders and fills contentIdFilenameMap with each content ID and the filename it
			// maps to.
			EMHAttachmentUtils.InlineAttachmentDTO attDto = attachmentUtils
					.getAttachments(message, commentDto.getCurrentComment(),
							contentIdFilenameMap, localRelatedIssue);
			if (attDto != null) {

				// Convert embedded attachments if found
				if (extractedFieldMap.get("_jemh_embeddedAttachments") != null) {
					// Embedded base64 content found earlier becomes further attachments, and the
					// DTO is replaced by one that includes them.
					attDto = attachmentUtils.addExtractedBase64Attachments(
							commentDto.getCurrentComment(), attDto.getAtts(),
							extractedFieldMap, localRelatedIssue);
				}

				// When the profile disables issue attachments, atts stays null here and commentDto
				// keeps the comment without the placeholder rewrite.
				if (attachmentsEnabled) {
					atts = attDto.getAtts();
					commentDto.setCurrentComment(attDto.getUpdatedComment());
					LOG.debug("Attachments found "
							+ (atts != null ? Integer.toString(atts.length)
									: "0"));
				}
			}

			// Existing issue attachments are fetched only when commenting on an issue; they drive
			// the duplicate-name and duplicate-content checks below.
			if (localRelatedIssue != null) {
				preExistingAtts = getExistingIssueAttachments(
						config.getBodyFormatPreference(), localRelatedIssue);
			}

			// A non-null pre-truncation body means the comment was shortened, so the full text may
			// be attached and linked from the comment.
			if (preTruncatedBody != null) {
				atts = addTruncatedContentAttachment(atts, preExistingAtts,
						extractedFieldMap, commentDto, preTruncatedBody);
			}

			// The original email can be attached even when the profile disables issue attachments,
			// as long as Jira allows attachments at all.
			if (systemWideAttsEnabled) {
				atts = addOriginalEmailAsAttachment(config, report, message,
						atts, contentIdFilenameMap, localRelatedIssue,
						emhMailUtils);
			}

			// Filter order matters: each filter takes and returns the array, and the hash check
			// runs after names are made unique because it keys hashes by file name.
			if (attachmentsEnabled && systemWideAttsEnabled) {

				LOG.debug("Attachments are enabled");

				// Perform post filters
				if (strippedCommentText != null) {
					atts = filterImagesFromStrippedContent(report, atts,
							strippedCommentText, contentIdFilenameMap, comment);
				}

				atts = filterContentForAttachments(message, atts);
				atts = filterSignatureFiles(report,
						context.getAuditEvent().isSigned(), atts);
				atts = filterUnwantedFiles(report, atts);
				atts = filterProfileBlacklistedFiles(config, report, atts,
						contentIdFilenameMap, commentDto);
				// The next two steps index into the array without a null check, so they run only
				// when an array survived the earlier filters.
				if (atts != null) {
					atts = ensureUniqueAttachmentFilenames(atts,
							config.getNonRenamedAtts());
					atts = filterAttachmentsByMd5Hash(report, atts,
							duplicateMd5HashMap, preExistingAtts, hashes,
							localRelatedIssue);
				}
				// Attachment filter modules from the project mapping get the final say, after
				// deduplication.
				atts = filterByEnabledModule(config, message, report, atts,
						extractedFieldMap);

			}

			// With the final attachment list, non-duplicate attachments are
			// renamed if inline images are enabled and their name collides
			// with an existing issue attachment or an earlier email attachment

			final Map<String, String> emailRenamedFileMap = new HashMap<>();
			// Kept entries are compacted toward the front of the same array, with i as the write
			// index; attachments recorded as content duplicates are skipped.
			if (atts != null && atts.length > 0) {
				int i = 0;
				final List<String> emailAddedFiles = new ArrayList<>();
				for (int j = 0; j < atts.length; j++) {

					MailUtils.Attachment anAtt = atts[j];
					final String attName = anAtt.getFilename();

					if (!duplicateMd5HashMap.keySet().contains(attName)) {
						if (inlineImagesEnabled) {

							LOG.debug("Inline images enabled, checking current attachment for name collision with pre-existing issue attachments: "
									+ attName);
							// Example: with image.png already on the issue, an incoming image.png
							// is renamed image-1.png and the pair is recorded in
							// emailRenamedFileMap for placeholder rewriting.
							final String name = createUniqueFilenameIfExists(
									preExistingAtts, emailAddedFiles, attName,
									anAtt.getContentType(),
									config.getNonRenamedAtts());
							if (name.equals(attName)) {
								LOG.info("No attachment of name ["
										+ attName
										+ " exists on the issue");
								// Names taken by this email are tracked so that a later attachment
								// cannot claim the same name.
								emailAddedFiles.add(attName);
							} else {
								LOG.info("An existing attachment called ["
										+ attName
										+ "] exists, making current one unique: ["
										+ name + "]");
								emailRenamedFileMap.put(attName, name);
								emailAddedFiles.add(name);
							}

							final byte[] data = anAtt.getContents();
							String type = anAtt.getContentType();

							// strip the name value and anything after it
							if (type != null) {
								// Drops the name parameter and everything after it, e.g.
								// "image/png; name=\"a.png\"" becomes "image/png; ", because the
								// attachment is rebuilt under a possibly new name.
								final int nameIdx = type.toLowerCase()
										.indexOf("name");
								if (nameIdx != -1) {
									type = type.substring(0, nameIdx);
								}
							}
							// A missing type falls back to a generic binary type.
							if (type == null) {
								type = "application/octet-stream";
							}
							anAtt = new MailUtils.Attachment(type, name, data);
						}

						atts[i++] = anAtt;
					}
				}
			}

			final IJEMHFPAuditEventEntiyDef event = context.getAuditEvent();
			// The block also runs when content duplicates were found, so their placeholders are
			// still rewritten even when no new attachment remains.
			if (event != null && atts != null && atts.length > 0
					|| !duplicateMd5HashMap.keySet().isEmpty()) {
				event.setAttachmentCount(atts != null ? atts.length : 0);

				// The final array is published here; it is removed again at the end if it turns
				// out empty.
				extractedFieldMap.put("_param_attachments", atts);
				if (atts != null) {
					for (int i = 0; i < atts.length; i++) {

						// The logged hash is null for attachments that were never hashed, such as
						// those of 1 MiB or more.
						report.addMessage(
								"Attachments",
								"Adding attachment candidate: "
										+ atts[i].getFilename()
										+ " (length="
										+ atts[i].getContents().length
										+ ", hash="
										+ hashes.get(atts[i].getFilename())
										+ ", contentType="
										+ atts[i].getContentType() + ")");
					}
				}

				// For each incoming attachment dropped as a content duplicate, the placeholder
				// that referred to it is pointed at the existing issue attachment instead.
				if (commentDto.getCurrentComment() != null) {

					// Replace placeholders of duplicate images with the name
					// of the pre-existing attachment, or its renamed name

					final Set<String> duplicates = duplicateMd5HashMap
							.keySet();
					for (final Iterator<String> iterator = duplicates
							.iterator(); iterator.hasNext();) {

						String aFilename = iterator.next();

						final Set<String> filenamesNow = contentIdFilenameMap
								.keySet();

						String finalFilename = duplicateMd5HashMap
								.get(aFilename);
						// Placeholders are keyed by content ID, so the duplicate's name is
						// translated back to the first content ID mapped to it; if none maps to
						// it, the file name itself is used.
						for (final Iterator<String> iterator2 = filenamesNow
								.iterator(); iterator2.hasNext();) {
							final String aContentId = iterator2
									.next();
							final String aFilenameUsed = contentIdFilenameMap
									.get(aContentId);
							if (aFilename.equals(aFilenameUsed)) {

								// finalFilename starts as the pre-existing attachment's name; when
								// that name is also a key in emailRenamedFileMap, its renamed
								// value is used instead.
								if (finalFilename == null) {
									finalFilename = aFilenameUsed;
								} else {
									if (emailRenamedFileMap.keySet().contains(
											finalFilename)) {
										finalFilename = emailRenamedFileMap
												.get(finalFilename);
									}
								}
								aFilename = aContentId;
								break;

							}
						}

						// Pattern.quote keeps characters in the identifier literal, so a name such
						// as a+b.png is matched as written.
						final Pattern p = Pattern
								.compile("%JEMH_IMAGE_PLACEHOLDER_[0-9]*_"
										+ Pattern.quote(aFilename) + "%");

						final String quoted = Pattern.quote(commentDto
								.getCurrentComment());

						final Matcher m = TimeLimitedMatcherFactory.matcher(p,
								quoted);
						try {
							if (m.find()) {
								final String group = m.group();
								LOG.info("Updating comment cadaver, replacing placeholder ["
										+ group
										+ "] with final image name ["
										+ finalFilename + "]");
								// String.replace swaps every occurrence of the matched placeholder
								// text, not only the first.
								commentDto.setCurrentComment(commentDto
										.getCurrentComment().replace(group,
												finalFilename));
							}
						} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
							LOG.warn("Timeout evaluting regular expression", e);
						} catch (final Exception e) {
							LOG.warn("Exception evaluating regular expression",
									e);
						}
					}
					// Placeholders for attachments that are actually being added are resolved
					// separately, after the duplicates.
					dealWithNewAttachments(config, commentDto,
							contentIdFilenameMap, atts, emailRenamedFileMap);
				}
			}

			// After all adjustments, few more comment cleanups
			if (commentDto.getCurrentComment() != null) {

				// Remove table cells that only hold an unresolved image
				// placeholder
				commentDto
				.setCurrentComment(replaceWithNewline(
						commentDto.getCurrentComment(),
						"^\\|[ ][!]%JEMH_IMAGE_PLACEHOLDER_[0-9]*_[^%]*%[!][ ]\\|$",
						""));

				// Remove table cells left empty
				commentDto
				.setCurrentComment(replaceWithNewline(
						commentDto.getCurrentComment(),
						"^\\|[ ]{4}\\|$",
						""));

				// Remove any remaining image placeholders entirely
				commentDto
						.setCurrentComment(replaceWithNewline(
								commentDto.getCurrentComment(),
								"(\n|\n )*[!]%JEMH_IMAGE_PLACEHOLDER_[0-9]*_.*?%[!](\n|\n )*",
								"\n"));

				// When things are filtered the comment will have new lines at
				// the start of end, remove
				commentDto.setCurrentComment(commentDto.getCurrentComment()
						.trim());
			}
			// Only a non-null comment is written back, so otherwise the map's comment entry is
			// left as it was.
			if (commentDto.getCurrentComment() != null) {
				extractedFieldMap.put("comment",
						commentDto.getCurrentComment());
			}

			// The content-ID map is published under its key only when it has entries.
			if (contentIdFilenameMap.size() > 0) {
				extractedFieldMap.put("_jemh_ContentIdFilenameMap",
						contentIdFilenameMap);
			}

			// Clears any value set above, including one for an empty array, so the key remains
			// only when at least one attachment is left.
			if (atts == null || atts.length == 0) {
				extractedFieldMap.remove("_param_attachments");
			} else {
				LOG.info("Current attachments are:");
				for (int i = 0; i < atts.length; i++) {
					LOG.info(Integer.toString(i) + ": name="
							+ atts[i].getFilename() + ", contentType="
							+ atts[i].getContentType() + " length="
							+ atts[i].getContents().length);
				}
			}
		} catch (final Exception e) {
			// Don't let attachment problems fail the whole thing
			final String msg = "Unhandled exception occurred during attachments fix-up";
			// Attachment problems are logged and reported but never rethrown, so processing
			// continues with whatever the map already holds.
			LOG.error(msg, e);
			report.addMessage("Exception", msg, e);
		}
	}

	/**
	 * Picks a name not yet used on the issue, starting from truncated-email-content.txt. Only when
	 * the shortened comment ends with the (...) marker does it replace that marker with a link and
	 * append the full body as a UTF-8 text/plain attachment; otherwise the input array is returned
	 * unchanged.
	 */
	private MailUtils.Attachment[] addTruncatedContentAttachment(
			final MailUtils.Attachment[] attsToAdd,
			final List<Attachment> preExistingAtts,
			final Map<String, Object> extractedFieldMap,
			final CommentDto commentDto, final String preTruncatedBody) {
		MailUtils.Attachment[] ret = attsToAdd;
		int count = 0;
		String currentFilename = "truncated-email-content.txt";
		// Names are compared ignoring case here, unlike createUniqueFilenameIfExists.
		if (preExistingAtts != null && !preExistingAtts.isEmpty()) {
			final Pattern p = Pattern.compile(FILENAME_ONE_UP_PATTERN);
			boolean exists;
			do {
				exists = false;
				for (final Iterator<Attachment> existingAttIterator = preExistingAtts
						.iterator(); existingAttIterator.hasNext();) {
					final Attachment anAtt = existingAttIterator.next();
					if (anAtt.getFilename().equalsIgnoreCase(currentFilename)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					// Example: a taken truncated-email-content.txt gives
					// truncated-email-content-1.txt; if that is taken too, the regex finds index 1
					// and count 2 replaces it, giving truncated-email-content-2.txt.
					count++;

					final Matcher m = TimeLimitedMatcherFactory.matcher(p,
							currentFilename);
					try {
						if (m.matches()) {
							final String existingIdx = m.group(1);

							// Replace the existing index with count
							currentFilename = currentFilename.replace("-"
									+ existingIdx + ".", "-" + count + ".");
							LOG.info("Incremented an alredy indexed filename index to: "
									+ currentFilename);
						} else {
							String basename = null;
							String extension = null;
							final int lastDot = currentFilename.lastIndexOf('.');
							if (lastDot == -1) {
								currentFilename = new StringBuilder(
										currentFilename).append('-')
										.append(count).toString();
							} else {
								basename = currentFilename.substring(0, lastDot);
								extension = currentFilename.substring(lastDot);
								currentFilename = new StringBuilder(basename)
										.append('-').append(count)
										.append(extension).toString();
							}
							LOG.info("Set an initial increment for filename: "
									+ currentFilename);
						}
					} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
						LOG.warn("Timeout evaluating regular expression", e);
					} catch (final Exception e) {
						LOG.warn("Exception evaluating regular expression", e);
					}
				}

				// stop after 100 attempts
			} while (exists && count < 100);
		}

		// If the truncation text "(...)" is found then add the link to the
		// comment and the attachment too
		final String postTruncateBody = (String) extractedFieldMap
				.get("comment");
		// The comment is read from the field map, not from the DTO, and the trim means whitespace
		// after the marker is ignored.
		if (postTruncateBody.trim().endsWith("(...)")) {

			// Append the filename to the end of the body
			final String linkedBody = postTruncateBody.substring(0,
					postTruncateBody.lastIndexOf("(...)"))
					+ "([...|^" + currentFilename + "])";

			extractedFieldMap.put("comment", linkedBody);

			// Update the dto too
			commentDto.setCurrentComment(linkedBody);

			// Lastly; add the full content as an attachment
			final MailUtils.Attachment fullCommentAtt = new MailUtils.Attachment(
					"text/plain",
					currentFilename,
					preTruncatedBody.getBytes(StandardCharsets.UTF_8));
			// The new attachment always goes last, after any existing ones.
			if (attsToAdd == null || attsToAdd.length == 0) {
				ret = new MailUtils.Attachment[] { fullCommentAtt };
			} else {
				ret = new MailUtils.Attachment[attsToAdd.length + 1];
				System.arraycopy(attsToAdd, 0, ret, 0, attsToAdd.length);
				ret[ret.length - 1] = fullCommentAtt;
			}
		}
		return ret;
	}

	/**
	 * Replaces the remaining image placeholders in the comment with final file names, either by
	 * content ID or, when no content IDs are known, by position. Regex failures are caught and
	 * logged, leaving the comment partly rewritten rather than failing.
	 */
	private void dealWithNewAttachments(final IJEMHRuntimeConfig config,
			final CommentDto commentDto,
			final Map<String, String> contentIdFilenameMap,
			final MailUtils.Attachment[] atts,
			final Map<String, String> emailRenamedFileMap) {
		try {
			if (atts != null && atts.length > 0
					&& commentDto.getCurrentComment() != null) {

				// Each placeholder's group 1 is looked up as a content ID, and a rename from
				// emailRenamedFileMap wins over the mapped name; placeholders with no mapping are
				// left for the final cleanup in fixupAttachments to remove.
				if (contentIdFilenameMap.size() != 0) {

					final Pattern p = Pattern.compile(JEMH_IMAGE_PLACEHOLDER);
					final String quoted = Pattern.quote(commentDto
							.getCurrentComment());
					final Matcher m = TimeLimitedMatcherFactory.matcher(p,
							quoted);
					while (m.find()) {
						final String fullMatch = m.group();
						final String group = m.group(1);
						LOG.info("Processing: " + group);

						final String mappedName = contentIdFilenameMap
								.get(group);
						LOG.info("Entry [" + group + "] has mappedName: "
								+ mappedName);

						final String renamedName = emailRenamedFileMap
								.get(mappedName);

						if (renamedName == null && mappedName != null) {
							LOG.info("Updating comment cadaver, replacing placeholder ["
									+ fullMatch
									+ "] with image name ["
									+ Matcher.quoteReplacement(mappedName)
									+ "]");
							commentDto.setCurrentComment(commentDto
									.getCurrentComment().replace(
											fullMatch,
											mappedName));
						} else if (renamedName != null) {
							LOG.info("Updating comment cadaver, replacing placeholder ["
									+ fullMatch
									+ "] with renamed image name ["
									+ Matcher.quoteReplacement(renamedName)
									+ "]");
							commentDto
									.setCurrentComment(commentDto
											.getCurrentComment()
											.replace(
													fullMatch,
													renamedName));
						}
					}

				} else {// No contentIdFilenameMap

					LOG.debug("There were "
							+ atts.length
							+ " attachments found, but NO contendIDMap, assuming inline pastes, mapping to as many files as were found.");

					// Without content IDs the placeholders are filled in attachment order, the
					// first placeholder getting the first attachment; once placeholders run out,
					// replaceFirst changes nothing.
					if (config.getHtmlImageHandling() != IJEMHDataTypes.HtmlImageHandling.none) {

						for (int i = 0; i < atts.length; i++) {
							final String filename = atts[i].getFilename();
							// In seeAttached mode a placeholder becomes text such as "(see
							// [^a.png] attached)".
							if (config.getHtmlImageHandling() == IJEMHDataTypes.HtmlImageHandling.seeAttached) {
								commentDto
										.setCurrentComment(commentDto
												.getCurrentComment()
												.replaceFirst(
														JEMH_IMAGE_PLACEHOLDER,
														"(see [^"
																+ Matcher
																		.quoteReplacement(filename)
																+ "] attached)"));
							} else {
								// expanded view of actual image
								String opts = "";
								// Example: thumbnail mode with attributes width=100 gives
								// a.png|thumbnail,width=100; fullSize uses only the attributes,
								// and fullSize without attributes or any other mode gives the bare
								// name.
								final String imgAttributes = config
										.getHtmlImageAttributes();

								if (config.getHtmlImageHandling() == IJEMHDataTypes.HtmlImageHandling.thumbnail) {
									opts = "|thumbnail" + (imgAttributes != null ? "," + imgAttributes : "");
								} else if (config.getHtmlImageHandling() == IJEMHDataTypes.HtmlImageHandling.fullSize
										&& (imgAttributes != null)) {
									opts = "|" + imgAttributes;
								}

								// Only the placeholder text is replaced, so any surrounding !
								// markers remain and form image markup such as !a.png|thumbnail!.
								commentDto
										.setCurrentComment(commentDto
												.getCurrentComment()
												.replaceFirst(
														JEMH_IMAGE_PLACEHOLDER,
														Matcher.quoteReplacement(filename
																+ opts)));
							}
						}
					}
				}
			}
		} catch (final IllegalArgumentException iae) {
			// Attachment processing failed; we don't want it to cause the
			// issue to not be created.
			LOG.error(
					"attachment processing failed, likely a regexp problem, inline images may not work",
					iae);
		} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
			LOG.warn(
					"Timeout evaluating regular expression during attachment processing",
					e);
		} catch (final Exception e) {
			LOG.warn("Exception evaluating regular expression", e);
		}
	}

	/**
	 * Runs each attachment through the attachment filter providers that apply to the matched
	 * project mapping or to the project defaults. An attachment is kept only when the last
	 * provider consulted returns use; with no applicable providers the array is returned
	 * unchanged.
	 */
	private MailUtils.Attachment[] filterByEnabledModule(
			final IJEMHRuntimeConfig config, final Message message,
			final IJEMHInboundReport report, MailUtils.Attachment[] atts,
			final Map<String, Object> extractedFieldMap) {

		MailUtils.Attachment[] filteredAtts = atts;
		if (atts != null && atts.length > 0) {

			// The project mapping rule, if one matched earlier, selects which filters apply.
			MapResult mappedResult = (MapResult) extractedFieldMap
					.get("_jemh_ProjectMappingRule");
			ProjectMappingItemBean parentProjectMapping = null;
			if (mappedResult != null) {
				parentProjectMapping = mappedResult.getProjectMappingConfig();
			}
			final AttachmentFilterResolver attachmentResolver = new AttachmentFilterResolver(
					this.fModuleFactory, config.getProjectDefaults());
			final List<IJEMHAttachmentFilterProvider> applicableAttFilterProviders = attachmentResolver
					.getAttachmentFilters(parentProjectMapping);
			if (!applicableAttFilterProviders.isEmpty()) {
				List<MailUtils.Attachment> usedAtts = new ArrayList<>();
				for (int j = 0; j < atts.length; j++) {
					final String filename = atts[j].getFilename();

					IJEMHAttachmentFilterProvider.AttachmentOutcome attFilterOutcome = null;
					IJEMHAttachmentFilterProvider aFilter;
					for (final Iterator<IJEMHAttachmentFilterProvider> iterator = applicableAttFilterProviders
							.iterator(); iterator.hasNext();) {
						aFilter = iterator.next();

						// Providers are consulted in list order, and the first one that returns
						// filter or null stops the chain for this attachment.
						try {
							attFilterOutcome = aFilter.filter(message, config,
									report, atts[j]);
						} catch (final AttFilterFailureException e) {
							// A provider failure is logged and leaves attFilterOutcome as it was,
							// so a failure on the first provider ends the chain with null and
							// drops the attachment.
							LOG.error("Failed to filter att[" + filename
									+ "] : ", e);
						}

						if (attFilterOutcome == null
								|| attFilterOutcome == IJEMHAttachmentFilterProvider.AttachmentOutcome.filter) {
							// Blacklisted, quit now
							LOG.debug("AttachmentFilter ["
									+ aFilter.getName()
									+ "] blacklisted "
									+ filename
									+ " reason=" + aFilter.getReason());
							break;
						}

					}

					// Only use keeps an attachment: outcomes use then filter drop it, while use
					// from every provider keeps it.
					if (attFilterOutcome != null
							&& attFilterOutcome == IJEMHAttachmentFilterProvider.AttachmentOutcome.use) {
						usedAtts.add(atts[j]);
					}
				}

				// When providers exist but none keeps anything, an empty array is returned rather
				// than null.
				if (!usedAtts.isEmpty()) {
					filteredAtts = new MailUtils.Attachment[usedAtts.size()];
					usedAtts.toArray(filteredAtts);
				} else {
					filteredAtts = new MailUtils.Attachment[0];
				}
			}
		}

		return filteredAtts;
	}

	/**
	 * Applies withRegexp to each non-blank line on its own, so ^ and $ anchor to a single comment
	 * line. A line that the replacement leaves blank is dropped, blank input lines are kept, and
	 * every kept line ends with a newline. Example: a line holding only an unresolved placeholder
	 * table cell becomes empty and disappears, while a replacement of "\n" inside a line splits
	 * that line in two.
	 */
	private String replaceWithNewline(final String payload,
			final String withRegexp, final String matchReplacement) {

		final LineNumberReader lnr = new LineNumberReader(new StringReader(
				payload));
		final Stream<String> stream = lnr.lines();

		final StringBuilder sb = new StringBuilder();
		String aStreamedLine;
		for (final Iterator<String> iterator = stream.iterator(); iterator
				.hasNext();) {
			aStreamedLine = iterator.next();
			if (aStreamedLine != null) {
				if (aStreamedLine.trim().length() > 0) {

					final String replaced = aStreamedLine.replaceAll(
							withRegexp, matchReplacement);
					if (replaced.trim().length() > 0) {
						sb.append(replaced + "\n");
					}

				} else {
					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Adds the raw email and/or its body according to the profile's conditions. They are either
	 * packed into one zip appended after the input attachments or added as separate files placed
	 * before them; the input array is returned when nothing is added.
	 */
	private MailUtils.Attachment[] addOriginalEmailAsAttachment(
			final IJEMHRuntimeConfig config,
			final IJEMHInboundReport report, final Message message,
			final MailUtils.Attachment[] in,
			final Map<String, String> contentIdFilenameMap,
			final Issue localRelatedIssue, final EMHMailAndUserUtils emhMailUtils) {

		MailUtils.Attachment[] out = null;
		final int inLen = in != null ? in.length : 0;

		final IJEMHDataTypes.AttachEmailToIssueCondition addEmailCondition = config
				.getAddEmailToIssueCond();

		// True for onCreateAndComment, for onCreate when there is no related issue (a new issue),
		// or for onComment when there is one; null or never disables it. The body flag below
		// follows the same rule.
		final boolean addEmailToIssue = addEmailCondition != null
				&& (null != addEmailCondition && IJEMHDataTypes.AttachEmailToIssueCondition.never != addEmailCondition)
				&& ((IJEMHDataTypes.AttachEmailToIssueCondition.onCreateAndComment == addEmailCondition)
						|| (IJEMHDataTypes.AttachEmailToIssueCondition.onCreate == addEmailCondition && localRelatedIssue == null) || (IJEMHDataTypes.AttachEmailToIssueCondition.onComment == addEmailCondition && localRelatedIssue != null));

		final IJEMHDataTypes.AddOrigBodyToIssueCondition addBodyCondition = config
				.getAddOrigEmailBodyToIssue();

		final boolean addEmailBodyToIssue = addBodyCondition != null
				&& (null != addBodyCondition && IJEMHDataTypes.AddOrigBodyToIssueCondition.never != addBodyCondition)
				&& ((IJEMHDataTypes.AddOrigBodyToIssueCondition.onCreateAndComment == addBodyCondition)
						|| (IJEMHDataTypes.AddOrigBodyToIssueCondition.onCreate == addBodyCondition && localRelatedIssue == null) || (IJEMHDataTypes.AddOrigBodyToIssueCondition.onComment == addBodyCondition && localRelatedIssue != null));

		if (addEmailToIssue || addEmailBodyToIssue) {
			if (!config.isDisableAttZipWrapper()) {

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The zip is built in memory; closing the stream writes the zip's trailing
				// directory, which is why the bytes are read only after close.
				final ZipOutputStream outZipStr = new ZipOutputStream(baos);

				// By default always zip the contents into the zip
				final String filename = getContentFilename(message, config,
						"zip", localRelatedIssue);

				// Each helper reports its own failure, so the zip may hold the eml, the body, both
				// or neither, and is attached either way.
				if (addEmailToIssue) {
					addSerializedEmlToZip(report, config, message, outZipStr,
							localRelatedIssue);
				}

				if (addEmailBodyToIssue) {
					addContentToZip(message, report, emhMailUtils, config,
							config.getBodyFormatPreference(), outZipStr, in,
							contentIdFilenameMap, localRelatedIssue);
				}

				try {
					outZipStr.close();
				} catch (final IOException e) {
					report.addMessage(
							"Attachments",
							"An error occurred while creating a zip file", e);
				}

				final byte[] zipData = baos.toByteArray();

				// Add the zipped eml att
				out = new MailUtils.Attachment[inLen + 1];
				if (in != null) {
					System.arraycopy(in, 0, out, 0, inLen);
				}
				out[out.length - 1] = new MailUtils.Attachment("application/zip",
						filename, zipData);
			} else {
				// The zipping is disabled, deal with attaching content
				// individually

				final List<MailUtils.Attachment> atts = new ArrayList<>();
				// Separate files: a message/rfc822 copy of the whole message first, then a body
				// file chosen by preference.
				if (addEmailToIssue) {

					// Add the email as an attachment
					try {
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						message.writeTo(baos);

						final MailUtils.Attachment emailAtt = new MailUtils.Attachment(
								"message/rfc822", getContentFilename(message,
										config, "eml", localRelatedIssue),
								baos.toByteArray());

						atts.add(emailAtt);
						report.addMessage("Attachments",
								"Adding orig message/rfc822 email to issue directly");
					} catch (final Exception e) {
						report.addMessage("Attachments",
								"Unable to add orig message/rfc822 email to issue directly",
								e);
					}
				}

				if (addEmailBodyToIssue) {
					final IJEMHDataTypes.ContentTypePreference preference = config
							.getBodyFormatPreference();
					MailUtils.Attachment contentAtt = null;
					try {
						// With the text preference, non-blank text becomes a .txt file; blank or
						// missing text, or any other preference, falls through to the HTML path.
						if (preference == IJEMHDataTypes.ContentTypePreference.text) {
							String text = emhMailUtils.getExactBody(message, IJEMHDataTypes.ContentTypePreference.text, localRelatedIssue);
							if (text != null && text.trim().length() > 0) {
								contentAtt = new MailUtils.Attachment(
										"text/plain", getContentFilename(
												message, config, "txt",
												localRelatedIssue), text.getBytes());
								if (contentAtt != null) {
									report.addMessage(
											"Attachments",
											"Adding orig text/plain content to issue directly");
								}
							}
						}

						// The HTML copy has scripts and styles stripped and its cid images
						// inlined, so it displays without the other attachments.
						if (contentAtt == null) {
							// Try html
							String html = getInlinedMessageHtml(message, report,
									emhMailUtils, in, contentIdFilenameMap,
									localRelatedIssue);
							if (html != null && html.trim().length() > 0) {
								contentAtt = new MailUtils.Attachment(
										"text/html", getContentFilename(
												message, config, "html",
												localRelatedIssue), html.getBytes());
								if (contentAtt != null) {
									report.addMessage(
											"Attachments",
											"Adding orig text/html content to issue directly");
								}
							} else {
								report.addMessage(
										"Attachments",
										"No text/plain or text/html found, unable to add content directly");
							}
						}

						if (contentAtt != null) {
							atts.add(contentAtt);
						}

					} catch (final Exception e) {
						LOG.error(
								"Unhandled exception in addOriginalEmailAsAttachment",
								e);
						report.addMessage("Attachments",
								"Unable to add orig content to issue directly",
								e);
					}
				}

				// The new files go first and the original attachments after them, the reverse of
				// the zip path, where the zip is appended last.
				if (!atts.isEmpty()) {
					if (in != null && in.length > 0) {
						out = new MailUtils.Attachment[in.length + (atts.size())];

						atts.toArray(out);

						// now re-insert the original attachments
						System.arraycopy(in, 0, out, atts.size(), in.length);
					} else {
						out = new MailUtils.Attachment[atts.size()];
						atts.toArray(out);
					}
				}
			}
		}

		// Pickup new atts or use the original;
		return out != null ? out : in;
	}

	// If the message itself is of an application type, add its content as an
	// attachment
	private MailUtils.Attachment[] filterContentForAttachments(
			final Message message, MailUtils.Attachment[] atts)
					throws MessagingException, IOException {

		// Case-sensitive prefix test on the top-level content type; example: "application/pdf;
		// name=\"x.pdf\"" gives type application/pdf and name x.pdf, while a type with no name
		// parameter keeps unknown.bin.
		if (message.getContentType().startsWith("application")) {

			final String[] contentType = message.getContentType().split(";");
			String fileName = "unknown.bin";

			if (contentType.length > 1) {
				for (int i = 0; i < contentType.length; i++) {
					final String name = contentType[i].trim()
							.replaceAll("\"", "").replaceAll("'", "");
					if (name.toLowerCase().startsWith("name=")) {
						fileName = name.substring("name=".length()).trim();
					}
				}
			}
			// The cast relies on getContent returning an InputStream for this content type.
			final Object contentObj = message.getContent();
			final byte[] contents = IOUtils
					.toByteArray((InputStream) contentObj);

			final MailUtils.Attachment bodyAtt = new MailUtils.Attachment(
					contentType[0], fileName, contents);

			// The body attachment is appended last.
			if (atts == null) {
				atts = new MailUtils.Attachment[] { bodyAtt };
			} else {
				final MailUtils.Attachment[] old = atts;
				atts = new MailUtils.Attachment[atts.length + 1];
				for (int i = 0; i < old.length; i++) {
					atts[i] = old[i];
				}
				atts[atts.length - 1] = bodyAtt;
			}

		}
		return atts;
	}

	/**
	 * Drops incoming attachments whose content hash equals that of an existing issue attachment,
	 * recording incomingName to existingName in duplicateMd5HashMap. Each kept, hashed
	 * attachment's hash goes into hashes, keyed by file name. Files of 1 MiB (1,048,576 bytes) or
	 * more are not hashed on either side, so incoming ones are always kept. With no related issue
	 * or no existing attachments, it only records hashes.
	 */
	private MailUtils.Attachment[] filterAttachmentsByMd5Hash(
			final IJEMHInboundReport report, MailUtils.Attachment[] atts,
			final Map<String, String> duplicateMd5HashMap,
			final List<Attachment> preExistingAtts,
			final Map<String, String> hashes, final Issue localRelatedIssue)
					throws IOException {

		LOG.debug("Filtering files that already exist in the issue (by hash match)");
		byte[] contents;
		MailUtils.Attachment anAtt;

		if (localRelatedIssue != null && preExistingAtts != null
				&& !preExistingAtts.isEmpty()) {

			final Map<String, Attachment> existingAttachmentHashes = new HashMap<>();

			// Create a map of hash to existing attachment
			File file;

			for (final Iterator<Attachment> iterator = preExistingAtts
					.iterator(); iterator.hasNext();) {
				final Attachment att = iterator.next();
				// File.length() is 0 for a missing file, so the size test passes and the existence
				// check below makes the decision.
				file = AttachmentUtils.getAttachmentFile(att);

				// Only bother calculating if exists and file isn't too big
				// (perf)
				if (file.length() < (1024 * 1024)) {
					if (file.exists()) {
						try (final FileInputStream fis = new FileInputStream(file)) {
							contents = org.apache.commons.io.IOUtils
									.toByteArray(fis);
						}
						final String hash = JEMHasher.generateHash(contents);
						// Existing attachments with identical content share one hash key, and the
						// last one seen wins.
						existingAttachmentHashes.put(hash, att);
					} else {
						final String msg = "Skipping hash generation of existing attachment "
								+ file.getName()
								+ " as file does not exist in Jira file system";
						LOG.debug(msg);
						report.addMessage("Attachments", msg);
					}
				} else {
					final String msg = "Skipping hash generation of existing attachment "
							+ file.getName()
							+ " as it is > 1MB (performance optimisation)";
					LOG.debug(msg);
					report.addMessage("Attachments", msg);
				}
			}

			String aHash;
			final List<MailUtils.Attachment> tokeep = new ArrayList<>();
			for (int i = 0; i < atts.length; i++) {
				anAtt = atts[i];
				contents = anAtt.getContents();
				if (contents.length < (1024 * 1024)) {
					aHash = JEMHasher.generateHash(contents);
					if (existingAttachmentHashes.keySet().contains(aHash)) {
						// Duplicate do not readd
						final String msg = "HASH verification, duplicate found; the attachment: "
								+ anAtt.getFilename()
								+ " already exists, hash: " + aHash + " matched";
						LOG.info(msg);
						duplicateMd5HashMap.put(anAtt.getFilename(),
								existingAttachmentHashes.get(aHash)
								.getFilename());
						report.addMessage("Attachments", msg);
					} else {
						// Hashes are keyed by name, which is why names are made unique before this
						// filter runs.
						hashes.put(anAtt.getFilename(), aHash);
						tokeep.add(anAtt);
					}
				} else {
					LOG.debug("Skipping checking attachment "
							+ (anAtt.getFilename() != null ? anAtt
									.getFilename() : "null")
									+ " as it is > 1MB (performance optimisation)");
					tokeep.add(anAtt);
				}
			}
			// The array is rebuilt even when nothing was dropped.
			atts = new MailUtils.Attachment[tokeep.size()];
			tokeep.toArray(atts);
		} else {

			// No existing attachments to compare against, just record hashes
			String aHash;
			for (int i = 0; i < atts.length; i++) {
				anAtt = atts[i];
				contents = anAtt.getContents();
				if (contents.length < (1024 * 1024)) {
					final String contentType = anAtt.getContentType();
					// SVG text is trimmed before hashing, so surrounding whitespace does not
					// change the hash; this special case applies only when there is nothing to
					// compare against.
					if (contentType != null
							&& contentType.equalsIgnoreCase("image/svg+xml")) {
						// SVG content is trimmed before hashing
						final String svgText = new String(contents,
								StandardCharsets.UTF_8).trim();
						aHash = JEMHasher.generateHash(svgText.getBytes());
						hashes.put(anAtt.getFilename(), aHash);
					} else {
						aHash = JEMHasher.generateHash(contents);
						hashes.put(anAtt.getFilename(), aHash);
					}
				}
			}
		}

		return atts;
	}

	/**
	 * Builds a fresh blacklist filter per call from the injected services, this config and report,
	 * and the fingerprint list loaded in the constructor, then returns whatever array it produces.
	 */
	private MailUtils.Attachment[] filterProfileBlacklistedFiles(
			final IJEMHRuntimeConfig config,
			final IJEMHInboundReport report,
			final MailUtils.Attachment[] attsIn,
			final Map<String, String> contentIdFilenameMap,
			final CommentDto commentDto) {

		final ProfileAttachmentBlacklistFilter profileFilter = new ProfileAttachmentBlacklistFilter(
				this.fAos, this.fAvatarHashManager, config, report,
				this.fInternalBlacklistedJiraIcons);

		return profileFilter.filter(commentDto, attsIn, contentIdFilenameMap);
	}

	/**
	 * Drops parts named exactly smime.p7s or smime.p7m (case-sensitive) and names with the
	 * thumbnail prefix, whether or not the message was signed. Null entries are dropped, entries
	 * with a null name are kept, and a new array is built only when the count changed.
	 */
	private MailUtils.Attachment[] filterUnwantedFiles(
			final IJEMHInboundReport report, MailUtils.Attachment[] atts) {

		final List<MailUtils.Attachment> tokeep = new ArrayList<>();
		if (atts != null && atts.length > 0) {
			for (int i = 0; i < atts.length; i++) {
				if (atts[i] != null) {

					final String fileName = atts[i].getFilename();

					if (fileName != null) {

						if ("smime.p7s".equals(fileName)) {
							final String msg = "Ignoring attachment [smime.p7s] as its largely useless and attaching it is probably not desired.";
							LOG.debug(msg);
							report.addMessage(
									"Attachments",
									msg);
						} else if ("smime.p7m".equals(fileName)) {
							final String msg = "Ignoring attachment [smime.p7m] as its largely useless and attaching it is probably not desired.";
							LOG.debug(msg);
							report.addMessage(
									"Attachments",
									msg);
						} else if (fileName.startsWith("_jemh_thumb_")) {
							// Ignore JEMH thumbnail attachments
							final String msg = "Ignoring attachment [" + fileName
									+ "] as it has a prefix matching the JEMH thumbnail expression [" + "_jemh_thumb_" + "] and attaching it is probably not desired.";
							LOG.debug(msg);
							report.addMessage(
									"Attachments",
									msg);

						} else {
							tokeep.add(atts[i]);
						}
					} else {
						tokeep.add(atts[i]);
					}
				}
			}
		}
		if ((atts != null) && (tokeep.size() != atts.length)) {
			atts = new MailUtils.Attachment[tokeep.size()];
			int i = 0;
			for (final Iterator<MailUtils.Attachment> iterator = tokeep
					.iterator(); iterator.hasNext();) {
				atts[i++] = iterator.next();
			}
		}
		return atts;
	}

	/**
	 * Acts only on signed messages, dropping signature.asc and smime.p7s in any letter case;
	 * unsigned messages pass through untouched.
	 */
	private MailUtils.Attachment[] filterSignatureFiles(
			final IJEMHInboundReport report, final boolean isSigned,
			MailUtils.Attachment[] atts) {
		final List<MailUtils.Attachment> tokeep = new ArrayList<>();

		LOG.debug("Filtering signature.asc files");
		if (atts != null && atts.length > 0 && isSigned) {

			for (int i = 0; i < atts.length; i++) {
				if (atts[i] != null) {
					final String fileName = atts[i].getFilename();

					if ("signature.asc".equalsIgnoreCase(fileName)) {
						final String msg = "Ignoring attachment [signature.asc], because the related email was signed and this is probably not desired.";
						LOG.info(msg);
						report.addMessage(
								"Attachments",
								msg);
					} else if ("smime.p7s".equalsIgnoreCase(fileName)) {
						final String msg = "Ignoring attachment smime.p7s, because the related email was signed and this is probably not desired.";
						LOG.info(msg);
						report.addMessage(
								"Attachments",
								msg);
					} else {
						tokeep.add(atts[i]);
					}
				}
			}
			if (tokeep.size() != atts.length) {
				atts = new MailUtils.Attachment[tokeep.size()];
				int i = 0;
				for (final Iterator<MailUtils.Attachment> iterator = tokeep
						.iterator(); iterator.hasNext();) {
					atts[i++] = iterator.next();
				}
			}
		}
		return atts;
	}

	/**
	 * Renames repeated names within this email only, since no issue attachments are consulted,
	 * keeping input order: two image.png become image.png and image-1.png. Names matching a
	 * leave-alone expression may repeat.
	 */
	private MailUtils.Attachment[] ensureUniqueAttachmentFilenames(
			final MailUtils.Attachment[] mailAtts,
			final String[] nonRenamedAtts) {

		final List<String> currentFilenames = new ArrayList<>();
		final List<MailUtils.Attachment> currentFiles = new ArrayList<>();
		for (int k = 0; k < mailAtts.length; k++) {
			final MailUtils.Attachment anAtt = mailAtts[k];
			final String attFilename = anAtt.getFilename();

			final boolean leaveAlone = isAttachmentToBeLeftAlone(nonRenamedAtts,
					attFilename);

			if (!leaveAlone && currentFilenames.contains(attFilename)) {

				// duplicate (AND we havent been told to leave this one
				// alone!), give it a new file name
				final String renamedFilename = createUniqueFilenameIfExists(
						null, currentFilenames, attFilename,
						anAtt.getContentType(), nonRenamedAtts);

				final byte[] data = anAtt.getContents();
				final String type = anAtt.getContentType();
				final MailUtils.Attachment updatedAtt = new MailUtils.Attachment(
						type, renamedFilename, data);

				currentFilenames.add(renamedFilename);
				currentFiles.add(updatedAtt);

			} else {
				currentFilenames.add(anAtt.getFilename());
				currentFiles.add(anAtt);
			}
		}

		// currentFiles has exactly one entry per input, so toArray fills and returns the passed-in
		// array itself.
		return currentFiles.toArray(mailAtts);

	}

	/**
	 * True when any non-blank expression matches the whole name, ignoring case; expressions are
	 * tried in order and the first match ends the loop.
	 */
	private boolean isAttachmentToBeLeftAlone(final String[] nonRenamedExpr,
			final String name) {
		boolean dontRename = false;
		if (nonRenamedExpr != null) {
			for (int i = 0; i < nonRenamedExpr.length; i++) {
				if (nonRenamedExpr[i] != null
						&& nonRenamedExpr[i].trim().length() > 0) { // empty
					// strings
					// etc
					// ignored
					final Pattern p = Pattern.compile(nonRenamedExpr[i],
							(Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
									| Pattern.DOTALL | Pattern.UNICODE_CASE));
					// The name passes through Matcher.quoteReplacement first, so backslashes and
					// dollar signs reach the matcher escaped.
					final Matcher m = TimeLimitedMatcherFactory.matcher(p,
							Matcher.quoteReplacement(name));
					try {
						if (m.matches()) {
							LOG.debug("Located a match on attachment ["
									+ name
									+ "] 'leave alone' expression: "
									+ nonRenamedExpr[i]
											+ ", will not be hyphenated.");

							dontRename = true;
							break;
						}
					} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
						// A timeout or runtime error on one expression only skips that expression.
						LOG.warn("Timeout evaluating regular expression", e);
					} catch (final Exception e) {
						LOG.warn("Exception evaluating regular expression", e);
					}
				}
			}
		}
		return dontRename;
	}

	/**
	 * Returns the first candidate free in both the issue's attachments and emailAdditions, adding
	 * or bumping a -N index before the extension. Example: a taken image.png gives image-1.png; if
	 * image-1.png is taken too, the regex finds index 1 and count 2 yields image-2.png.
	 */
	private String createUniqueFilenameIfExists(
			final List<Attachment> preExistingAtts,
			final List<String> emailAdditions, String filename,
			final String contentType, final String[] nonRenamedAtts) {

		// A missing name is derived from the content type: image types get image plus an
		// extension, message/rfc822 gets message.eml, and anything else gets unknown-file.bin.
		if (filename == null) {
			if (contentType.toLowerCase().startsWith("image")) {
				filename = "image." + EMHAttachmentUtils.getExtension(contentType);
			} else if (contentType.toLowerCase().startsWith("message/rfc822")) {
				filename = "message.eml";
			} else {
				filename = "unknown-file.bin";
			}
		}

		final Pattern p = Pattern.compile(FILENAME_ONE_UP_PATTERN);
		String currentFilename = filename;
		int count = 0;
		boolean matched;

		do {
			matched = false;

			// First checked issue attachments if there are any
			if (preExistingAtts != null) {
				for (final Iterator<Attachment> iterator = preExistingAtts
						.iterator(); iterator.hasNext();) {
					final Attachment issueAtt = iterator.next();
					final String issueAttFilename = issueAtt.getFilename();

					if (issueAttFilename.equals(currentFilename)) {
						// A clash with an issue attachment is ignored when the name matches a
						// leave-alone expression; clashes with this email's own additions below
						// have no such exemption.
						if (!isAttachmentToBeLeftAlone(nonRenamedAtts,
								currentFilename)) {
							matched = true;
							LOG.info("Attachment already exists ["
									+ currentFilename
									+ "], triggering a filename increment");
						} else {
							LOG.info("Attachment already exists ["
									+ currentFilename
									+ "] AND this filename matches as rename opt-out expression, wont be index-renamed");
						}
						break;
					}
				}
			}

			// Next try: if not already matched against the existing list
			// check the additions too
			if (!matched && !emailAdditions.isEmpty()) {
				for (final Iterator<String> iterator = emailAdditions
						.iterator(); iterator.hasNext();) {
					final String issueAttFilename = iterator.next();

					if (issueAttFilename.equals(currentFilename)) {
						matched = true;
						break;
					}
				}
			}

			if (matched) {
				count++;

				final Matcher m = TimeLimitedMatcherFactory.matcher(p,
						currentFilename);
				try {
					if (m.matches()) {
						final String existingIdx = m.group(1);

						// Replace the existing index with count
						currentFilename = currentFilename.replace("-"
								+ existingIdx + ".", "-" + count + ".");

					} else {
						String basename = null;
						String extension = null;
						final int lastDot = currentFilename.lastIndexOf('.');
						// Without a dot the index is appended at the end, e.g. README becomes
						// README-1.
						if (lastDot == -1) {
							currentFilename = new StringBuilder(currentFilename)
							.append('-').append(count).toString();
						} else {
							basename = currentFilename.substring(0, lastDot);
							extension = currentFilename.substring(lastDot);
							currentFilename = new StringBuilder(basename)
									.append('-').append(count)
									.append(extension).toString();
						}
						LOG.info("Set an initial increment for filename: "
								+ currentFilename);
					}
				} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
					LOG.warn("Timeout evaluating regular expression", e);
					// A regex failure ends the search and returns the current candidate.
					break;
				} catch (final Exception e) {
					LOG.warn("Exception evaluating regular expression", e);
					break;
				}
			}

			// stop after 100 attempts
		} while (matched && count < 100);

		// count reaches 100 only when the cap ended the loop, in which case the returned candidate
		// may still clash.
		if (count == 100) {
			LOG.info("wow, issue has a lot of attachments (we stopped testing at 100), falling back to just using the input file so will 'version' up given attachment");
		}

		LOG.info("Resolved a non-conflicting filename for input [filename="
				+ filename + ", contentType=" + contentType + "]: "
				+ currentFilename);
		return currentFilename;

	}

	/**
	 * Drops an image attachment when a placeholder for one of its content IDs appears in the
	 * content stripped from the comment but no longer in the final comment. An image still
	 * referenced in the final comment is kept, and non-image attachments or images not linked to
	 * any content ID pass through.
	 */
	private MailUtils.Attachment[] filterImagesFromStrippedContent(
			final IJEMHInboundReport report,
			final MailUtils.Attachment[] attsIn,
			final String strippedContent,
			final Map<String, String> contentIdFilenameMap, // ContendId,Filename
			final String currentCommentText) {

		LOG.debug("Filtering image attachments found in stripped content");

		MailUtils.Attachment[] attsOut = attsIn;
		final List<MailUtils.Attachment> tokeep = new ArrayList<>();
		if (attsIn != null) {

			MailUtils.Attachment anAtt;
			for (int i = 0; i < attsIn.length; i++) {

				boolean keep = true;
				anAtt = attsIn[i];

				if (anAtt.getContentType().toLowerCase().startsWith("image")) {
					final String filename = anAtt.getFilename();
					// Iterate all content IDs mapped to this filename to check
					// if it was referenced in the stripped content

					if (contentIdFilenameMap.values().contains(filename)) {

						LOG.debug("Checking for image reference to: " + filename);
						// Several content IDs can map to one file name, so each is checked, and
						// the first one showing the image was stripped decides.
						for (final Iterator<String> cidIterator = contentIdFilenameMap
								.keySet().iterator(); cidIterator.hasNext();) {
							String aCid = null;
							aCid = cidIterator.next();
							String currentFileName = null;
							currentFileName = contentIdFilenameMap.get(aCid);
							if (currentFileName.equals(filename)) {

								final Pattern p = Pattern
										.compile("%JEMH_IMAGE_PLACEHOLDER_[0-9]*_"
												+ Pattern.quote(aCid) + "%");
								final Matcher m = TimeLimitedMatcherFactory
										.matcher(p,
												Pattern.quote(strippedContent));
								try {
									if (m.find()) {
										// Stripped but was it also stripped from
										// the current final comment text?

										final Matcher postStrippedMatcher = TimeLimitedMatcherFactory
												.matcher(p, currentCommentText);
										if (!postStrippedMatcher.find()) {
											final String msg = "Ignoring image attachment "
													+ filename
													+ " as it was referred in stripped comment content and is probably not wanted";
											LOG.debug(msg);
											report.addMessage(
													"Attachments",
													msg);
											keep = false;
											break;
										} else {
											final String msg = "Attachment "
													+ filename
													+ " was referred in stripped email content but is still referred in final content, not removing attachment";
											report.addMessage(
													"Attachments",
													msg);
											LOG.debug(msg);
										}
									}
								} catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
									LOG.warn(
											"Timeout evaluating regular expression",
											e);
								} catch (final Exception e) {
									LOG.warn(
											"Exception evaluating regular expression",
											e);
								}
							}
						}
					}
				}

				if (keep) {
					tokeep.add(attsIn[i]);
				}

			}

		}
		// A new array is built only when something was dropped.
		if ((attsIn != null) && (tokeep.size() != attsIn.length)) {
			attsOut = new MailUtils.Attachment[tokeep.size()];
			int i = 0;
			for (final Iterator<MailUtils.Attachment> iterator = tokeep
					.iterator(); iterator.hasNext();) {
				attsOut[i++] = iterator.next();
			}
		}
		return attsOut;
	}

	/**
	 * Returns the issue's attachments, or null when there is no issue or the manager throws
	 * IllegalStateException; callers treat null as no existing attachments.
	 */
	private List<Attachment> getExistingIssueAttachments(
			final IJEMHDataTypes.ContentTypePreference preference,
			final Issue localRelatedIssue) {

		List<Attachment> preExistingAtts = null;
		if (localRelatedIssue != null) {
			try {
				preExistingAtts = this.fAttachmentManager
						.getAttachments(localRelatedIssue);

				LOG.info("Issue "
						+ localRelatedIssue.getKey()
						+ " has "
						+ ((preExistingAtts != null) ? preExistingAtts.size()
								: 0) + " pre-existing attachments");
			} catch (final IllegalStateException ise) {
				LOG.error("Unhandled exception in getExistingIssueAttachments",
						ise);
			}
			LOG.debug("Issue "
					+ localRelatedIssue.getKey()
					+ " has "
					+ ((preExistingAtts != null) ? preExistingAtts.size() : 0)
					+ " pre existing attachments");
		}
		return preExistingAtts;
	}

	/**
	 * The text preference writes a .txt entry; any other preference tries HTML first and falls
	 * back to text when there is no HTML body or writing it fails.
	 */
	private void addContentToZip(final Message message,
			final IJEMHInboundReport report,
			final EMHMailAndUserUtils emhMailUtils,
			final IJEMHRuntimeConfig config,
			final IJEMHDataTypes.ContentTypePreference preference,
			final ZipOutputStream outZipStr, final MailUtils.Attachment[] in,
			final Map<String, String> contentIdFilenameMap,
			final Issue localRelatedIssue) {

		boolean added = false;
		if (preference == IJEMHDataTypes.ContentTypePreference.text) {
			// TEXT
			added = addTextToZip(message, report, config,emhMailUtils, outZipStr,
					localRelatedIssue);
		} else {
			// HTML
			if (!added) {
				added = addHtmlToZip(message, report, config, emhMailUtils,
						localRelatedIssue, outZipStr, in, contentIdFilenameMap);
			}
		}

		// Final fallback is TEXT
		if (!added) {
			addTextToZip(message, report, config, emhMailUtils, outZipStr,
					localRelatedIssue);
		}
	}

	/**
	 * Chooses the create or comment format by whether a related issue exists, with defaults when
	 * unset, and lets the builder expand the format tokens from the message; then @ becomes - and
	 * characters Jira rejects in file names become _.
	 */
	private String getContentFilename(final Message message, final IJEMHRuntimeConfig config, final String extension, final Issue localRelatedIssue) {

		final FilenameFormatBuilder ffb = new FilenameFormatBuilder();

		String format;
		if (localRelatedIssue == null) {
			format = config.getCreateEmailNameFormat();
		} else {
			format = config.getCommentEmailNameFormat();
		}
		if (format == null) {
			if (localRelatedIssue == null) {
				format = "create-%Y-%T-%P";
			} else {
				format = "comment-%Y-%T-%P";
			}
		}
		String filename = ffb.getFilename(message, format+ "." + extension, config.getFromAddressParseOrder());
		filename = filename.replaceAll("@", "-");
		return new FileNameCharacterCheckerUtil().replaceInvalidChars(filename, '_');

	}

	/**
	 * Writes the full RFC 822 message as a .eml entry in the open zip; returns false and reports
	 * the problem when writing fails.
	 */
	private boolean addSerializedEmlToZip(final IJEMHInboundReport report, final IJEMHRuntimeConfig config, final Message message, final ZipOutputStream outZipStr, final Issue localRelatedIssue) {

		boolean added = false;
		final ZipEntry zipEntry = new ZipEntry(getContentFilename(message, config, "eml",localRelatedIssue));

		try {
			outZipStr.putNextEntry(zipEntry);
			message.writeTo(outZipStr);
			zipEntry.setComment("Created by JEMH");

			added = true;
			report.addMessage("Attachments",
					"Adding orig message/rfc822 email to issue via zip");
		} catch (final Exception e) {
			LOG.error(
					"Unhandled exception in addSerializedEmlToZip", e);
			report.addMessage("Attachments",
					"Unable to add orig message/rfc822 email to issue via zip",
					e);
		}

		return added;

	}

	/**
	 * Writes the plain-text body as a .txt entry whenever one exists, even when it is blank,
	 * unlike the separate-file path, which skips blank text; bytes use the platform default
	 * charset.
	 */
	private boolean addTextToZip(final Message message,
			final IJEMHInboundReport report, final IJEMHRuntimeConfig config,
			final EMHMailAndUserUtils emhMailUtils,
			final ZipOutputStream outZipStr,
			final Issue localRelatedIssue) {
		boolean added = false;
		String text;
		try {
			text = emhMailUtils.getExactBody(message,
					IJEMHDataTypes.ContentTypePreference.text,
					localRelatedIssue);
			if (text != null) {
				final ZipEntry zipEntry = new ZipEntry(getContentFilename(
						message, config, "txt", localRelatedIssue));
				outZipStr.putNextEntry(zipEntry);
				outZipStr.write(text.getBytes());

				added = true;
				report.addMessage("Attachments",
						"Adding orig TEXT content to issue via zip");
			}
		} catch (final Exception e) {
			LOG.error("Unhandled exception in addTextToZip",
					e);
			report.addMessage("Attachments",
					"Unable to add orig TEXT content to issue via zip", e);
		}
		return added;
	}

	/**
	 * Adds the cleaned, image-inlined HTML body as a .html entry; returns false when there is no
	 * HTML body or writing fails, which lets addContentToZip fall back to text.
	 */
	private boolean addHtmlToZip(final Message message,
			final IJEMHInboundReport report, final IJEMHRuntimeConfig config,
			final EMHMailAndUserUtils emhMailUtils,
			final Issue localRelatedIssue,
			final ZipOutputStream outZipStr, final MailUtils.Attachment[] in,
			final Map<String, String> contentIdFilenameMap) {
		boolean added = false;
		String html;
		try {
			html = getInlinedMessageHtml(message, report, emhMailUtils, in,
					contentIdFilenameMap, localRelatedIssue);
			if (html != null) {

				final ZipEntry zipEntry = new ZipEntry(getContentFilename(
						message, config, "html", localRelatedIssue));
				outZipStr.putNextEntry(zipEntry);
				outZipStr.write(html.getBytes());

				added = true;
				report.addMessage("Attachments",
						"Adding orig HTML content to issue via zip");
			}
		} catch (final Exception e) {
			LOG.error(
					"Unhandled exception in addHtmlToZip", e);
			report.addMessage("Attachments",
					"Unable to add orig HTML content to issue via zip", e);
		}
		return added;
	}

	/**
	 * Returns the HTML body of the message with scripts, styles and event
	 * attributes removed and cid: images inlined as data URIs, or null if the
	 * message has no HTML body.
	 */
	private String getInlinedMessageHtml(final Message message,
			final IJEMHInboundReport report,
			final EMHMailAndUserUtils emhMailUtils,
			final MailUtils.Attachment[] in,
			final Map<String, String> contentIdFilenameMap,
			final Issue localRelatedIssue)
					throws MessagingException, IOException {

		String html = emhMailUtils.getExactBody(message,
				IJEMHDataTypes.ContentTypePreference.html,
				localRelatedIssue);

		if (html != null) {
			final Document doc = Jsoup.parse(html);
			// Remove any scripts, styles or anything explicitly marked hidden
			doc.select("script, style, .hidden").remove();
			final Elements all = doc.select("*");
			// Scan all elements removing style attributes and anything
			// starting with on[attribute name]
			for (final Element el : all) {
				// Attributes are copied to a new list before removal so the live attribute set is
				// not changed while it is iterated; any attribute whose name starts with on is
				// removed.
				for (final Attribute attr : new ArrayList<>(el.attributes().asList())) {
					final String attrKey = attr.getKey();
					if ("style".equals(attrKey)
							|| attrKey.startsWith("on")) {
						el.removeAttr(attrKey);
					}
				}
			}

			final Elements images = doc.select("img");

			// Process all inline image tags
			for (final Element image : images) {
				if (image.hasAttr("src")
						&& image.attr("src").startsWith("cid:")) {
					try {

						// Strips the cid: prefix; the rest is looked up in contentIdFilenameMap,
						// and the matching attachment is found in the input array by file name.
						String contentId = image.attr("src").substring(4);

						if ((contentId != null)
								&& (contentIdFilenameMap
										.containsKey(contentId))) {
							String mappedFileName = contentIdFilenameMap
									.get(contentId);

							for (int i = 0; i < in.length; i++) {
								MailUtils.Attachment att = in[i];
								String attFileName = att.getFilename();
								if (attFileName != null
										&& attFileName.equals(mappedFileName)) {

									String id = image.attr("id");
									if (id != null) {
										if ("email-avatar".equals(id)){
											// This size is set after style attributes were
											// stripped above, so it survives into the output.
											image.attr("style", "width:32px;height:32px;");
										}
									}

									// Found it, just inline this part
									image.attr("src", "data:"
											+ att.getContentType()
											+ ";base64,"
											+ Base64.encodeBase64String(att
													.getContents()));
									// The src now holds a base64 data URI, so the HTML no longer
									// needs the separate attachment; only the first attachment
									// with the mapped name is inlined.
									break;
								}
							}
						}
					} catch (final Exception e) {
						LOG.error(
								"Unhandled exception in getInlinedMessageHtml",
								e);
						report.addMessage(
								"Attachments",
								"Failed to build inlined HTML part of zipped attached email",
								e);
					}
				}
			}

			// The edited document is serialised back to HTML; without an HTML body, null is
			// returned.
			html = doc.html();
		}
		return html;
	}

}
