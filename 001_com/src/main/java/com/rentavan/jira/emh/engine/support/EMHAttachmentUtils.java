/*
 * Turns the attachments of inbound email messages into Jira issue attachments. getAttachments
 * merges the mail library's attachment listing with parts found by walking the MIME tree, drops
 * duplicates by content hash or by name and size, can recurse into attached messages, and swaps
 * inline image placeholders in the comment text for generated file names, returning both in an
 * InlineAttachmentDTO. setupAttachments filters an attachment array taken from a field map by
 * blacklists, size, emptiness and content already on the issue, then creates the rest through
 * temporary files. fReport collects notes and fInlineIndex numbers generated image names across
 * calls.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.jira.web.util.FileNameCharacterCheckerUtil;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.rentavan.jira.emh.engine.JEMHasher;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Instances carry state between calls: fInlineIndex is advanced while naming images and cleared at
 * the start of getAttachments, and notes accumulate in fReport, which the one-argument constructor
 * creates fresh and which no method of this class hands back.
 */
public class EMHAttachmentUtils {

    private final static Logger LOG = Logger.getLogger(EMHAttachmentUtils.class);
    /**
     * Used by renameFileIfInvalid for every character Jira's filename checker rejects, so a name
     * keeps its length; if ':' is rejected, "a:b.txt" becomes "a_b.txt".
     */
    public static final char INVALID_CHAR_REPLACEMENT = '_';

    /**
     * One static checker is shared by all instances and is used only through renameFileIfInvalid.
     */
    private static final FileNameCharacterCheckerUtil fileNameCharacterCheckerUtil = new FileNameCharacterCheckerUtil();

    /**
     * Fallback type given to Jira by createAttachment when a mail attachment carries no content
     * type.
     */
    public static final String APPLICATION_OCTET = "application/octet-stream";
    /**
     * 1024 * 1024 = 1,048,576 bytes. The comparisons differ by call site:
     * isAttachmentAlreadyPresentOnIssue refuses mail content at or above it, the mail-API merge in
     * getAttachments hashes up to and including it, and the base64, found-attachment and
     * existing-attachment hash maps need strictly less, so content of exactly 1,048,576 bytes is
     * hashed in one place and skipped in the others.
     */
    public static final long MAX_ATT_SIZE_FOR_MD5_HASH = (1024 * 1024);
    /**
     * Matches the literal "!%JEMH_IMAGE_PLACEHOLDER_", a run of digits, "_data:image/" and then as
     * much as possible up to a final '%'; for
     * "!%JEMH_IMAGE_PLACEHOLDER_2_data:image/png;base64,<data>%" the whole token is one match.
     * Because (.*) is greedy and '.' stops at line breaks, two placeholders on the same line are
     * caught as one match ending at the last '%' of that line.
     */
    public static final String JEMH_INLINE_IMAGE_BASE64 = "\\!\\%JEMH_IMAGE_PLACEHOLDER_[0-9]+_data:image/(.*)%";

    /**
     * Supplies the blacklisted extension and MIME type lists read by setupAttachments and the
     * switch for the deep scan of attached messages in getAttachments.
     */
    private final IJEMHRuntimeConfig fConfig;
    /**
     * Receives notes from most methods; setupAttachments also writes blacklist notes to the report
     * passed as its parameter, which need not be this one.
     */
    private IJEMHInboundReport fReport;
    /**
     * Counter behind generated "image-N.ext" names in getImageAttFrom; it is pre-incremented, so
     * the first generated name after a reset is "image-1.ext".
     */
    private int fInlineIndex = 0;

    /**
     * Delegates to the two-argument constructor with a newly created InboundMailProcessingReport.
     */
    public EMHAttachmentUtils(IJEMHRuntimeConfig config) {
        this(new InboundMailProcessingReport(), config);
    }
    
    public EMHAttachmentUtils(IJEMHInboundReport report, IJEMHRuntimeConfig config) {
        fConfig = config;
        fReport = report;
    }

    /**
     * Jira's global allow-attachments option is read afresh on every call; nothing is cached here.
     */
    public boolean isJiraAttachmentsEnabled(){
        return ComponentAccessor.getApplicationProperties().getOption(APKeys.JIRA_OPTION_ALLOWATTACHMENTS);
    }

    /**
     * Returns one change item per attachment actually created and appends each created attachment
     * to createdAtts in the same order, so the two can be paired. Null entries are skipped; then
     * items are dropped by extension rule, by MIME type rule, when already on relatedIssue, when
     * over Jira's multipart size limit or when empty; the rest go to createAttachment. Nothing is
     * created when relatedIssue is null, because createAttachment returns null for a missing
     * issue, yet an ISSUE_UPDATED event is still queued whenever the array had entries.
     */
    public Collection<ChangeItemBean> setupAttachments(
            Issue relatedIssue, 
            IEmailEventTypeSink events, 
            List<MailUtils.Attachment> createdAtts, 
            final IJEMHInboundReport report,
            final ApplicationUser reporter, 
            final Map<String, Object> extractedFieldMap) {

        // A missing key gives null and the method falls through to the "no attachments" branch
        // with an empty list; a value of another type fails this cast with a ClassCastException.
        MailUtils.Attachment atts[] = (MailUtils.Attachment[]) extractedFieldMap.get("_param_attachments");

        List<ChangeItemBean> cibList = new ArrayList<ChangeItemBean>();

        // The admin setting is consulted only when an array is present, even an empty one, so a
        // message without the key never produces the "not enabled" note.
        if (atts != null) {
            boolean isJiraAttachmentsEnabled = this.isJiraAttachmentsEnabled();
            if(!isJiraAttachmentsEnabled) {
                fReport.addMessage("Attachments", "Issue attachments are not enabled from the Jira Admin console (but have been enabled in the JEMH Profile)");
                return cibList;
            }
        }

        LOG.debug("Setting up Attachments");

        LOG.debug("Found " + (atts!= null ? ""+atts.length+" Attachments" : "0 (value was null)"));

        if(atts != null && atts.length > 0 ) {

            // Either list may be null, which turns that filter off; an empty array likewise
            // blacklists nothing.
            String[] blacklistedAttachmentTypes = fConfig.getBlacklistedAttachmentTypes();
            String[] blacklistedAttMimeTypes = fConfig.getBlacklistedAttMimeTypes();

            mailAttachmentLoop:
            for(MailUtils.Attachment att : atts){

                // A null entry is logged and skipped rather than ending the loop, so one bad
                // element does not cost the remaining attachments.
                if(att == null) {
                    LOG.error("Found a null attachment during processing, probably a bug, please create a support ticket @ https://vendor-support.example/servicedesk/customer/portal/1/group/1/create/4 and attach THIS email from JEMH Audit History");
                    continue mailAttachmentLoop;
                }

                if(blacklistedAttachmentTypes != null) {
                    boolean blacklisted=false;

                    // The rule is a case-sensitive suffix test on the raw filename: rule ".exe"
                    // drops "setup.exe" but keeps "SETUP.EXE", and rule "exe" also drops a dotless
                    // name such as "myexe". A null filename matches no rule.
                    String filename = att.getFilename();
                    for(String blacklistedAttachmentType : blacklistedAttachmentTypes){
                        if(filename != null ) {
                            if (filename.endsWith(blacklistedAttachmentType)) {
                                blacklisted = true;
                                String msg = "Blacklisted attachment: " + att.getFilename() + " due to matched TYPE (extension) rule: "
                                        + blacklistedAttachmentType;
                                LOG.info(msg);
                                report.addMessage("Attachments",msg);
                                break;
                            }
                        }
                    }
                    if (blacklisted) continue mailAttachmentLoop; // Bit ugly, but using labels to break out from a nested loop
                }

                if(blacklistedAttMimeTypes!=null){
                    boolean blacklisted = false;

                    // Rules are tried in order and the first hit stops the loop, so only one rule
                    // is reported per attachment.
                    for(String blacklistedAttMimeType : blacklistedAttMimeTypes){

                        // The content type is fetched and lowercased inside the loop, once per
                        // rule.
                        String contentType = att.getContentType();
                        // A missing content type ends the rule loop with blacklisted still false,
                        // so such an attachment always passes this filter.
                        if(contentType==null){
                            break;
                        }
                        contentType = contentType.toLowerCase();

                        // The exact test ignores case, but the regex fallback runs the rule as
                        // written against the lowercased type and must match the whole string:
                        // rule "image/.*" drops "image/png", while rule "image/png" drops
                        // "image/png; name=a.png" by neither test.
                        boolean isExactMatch = contentType.equalsIgnoreCase(blacklistedAttMimeType);
                        boolean isRegexpMatch = false;

                        if(!isExactMatch){

                            //try a regexp match
                            try {
                                isRegexpMatch = Pattern.matches(blacklistedAttMimeType, contentType);
                            } catch(PatternSyntaxException pse){
                                // An invalid rule is reported and counts as no match; the
                                // remaining rules are still tried.
                                String msg = "Blacklisting attachment mime type regexp fail, used regexp of [" + blacklistedAttMimeType + "] against mime type: "+contentType+" :: " + pse.getLocalizedMessage();
                                LOG.debug(msg);
                                fReport.addMessage("Attachments", msg, pse);
                            }
                        }
                        blacklisted = isExactMatch || isRegexpMatch;

                        if (blacklisted) {
                            String msg = "Blacklisted attachment: " + att.getFilename() + " for type " + contentType + " due to matched MIME_TYPE rule: "
                                    + blacklistedAttMimeType;
                            LOG.info(msg);
                            report.addMessage("Attachments",msg);
                            break;
                        }
                    }
                    if (blacklisted) continue mailAttachmentLoop; // Bit ugly, but using labels to break out from a nested loop
                }// end check for mimetype blacklisting


                boolean attachmentAlreadyExists = false;
                if(relatedIssue != null) { // Maybe this is a call to create a brand new issue, no need to perform the check
                    // Only the same filename together with the same content hash counts as
                    // present, so a renamed copy, or a changed file under an existing name, is
                    // added again.
                    attachmentAlreadyExists = isAttachmentAlreadyPresentOnIssue(relatedIssue, att);
                }
                if(!attachmentAlreadyExists) {

                    // Jira's multipart upload limit is read and parsed for each attachment; a
                    // value that is not a whole number throws NumberFormatException out of this
                    // method, ending processing of the rest.
                    String val = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.WEBWORK_MULTIPART_MAX_SIZE);
                    long maxFileLength = Long.parseLong(val);

                    byte[] contents = att.getContents();
                    long attLen = (contents != null ? contents.length : 0);

                    // With a limit of 10,485,760 bytes, a 12,000,000-byte attachment is skipped
                    // here with a hint instead of being passed to Jira.
                    if(attLen > maxFileLength) {
                        String msg = "Attachment '" + att.getFilename() + "' of size " + FileSize.format(attLen) + " exceeds system maximum size (" +FileSize.format(maxFileLength) + ") so will be ignored.";
                        LOG.debug(msg);
                        fReport.addMessage("Hints", msg);
                        continue mailAttachmentLoop;
                    }
                    // Null contents were counted as length 0 above, so both missing and empty data
                    // are skipped here with the hint.
                    if(attLen==0) {
                        String msg = "Attachment '" + att.getFilename() + "' did not have any data, so it has not been added.  Possibly a protocol timeout caused this, enable Auditing (eg 10day retention) and set: Profile > Email > Pre-Processing > Use Preprocessed Message";
                        LOG.warn(msg);
                        fReport.addMessage("Hints", msg);
                        continue mailAttachmentLoop;
                    }

                    LOG.debug("Creating attachment: content-type=" + att.getContentType() + ", name=" + att.getFilename());
                    // createAttachment returns null on any failure, so the attachment is then left
                    // out of both lists and the loop moves on.
                    ChangeItemBean cib = createAttachment(att, reporter, relatedIssue);
                    if(cib!=null){
                        createdAtts.add(att);
                        cibList.add(cib);
                    }

                } else {

                    LOG.debug("Ignoring attachment (already exists): content-type=" + att.getContentType() + ", name=" + att.getFilename());

                }


            }

            // Queued even when every attachment was filtered out or failed, as long as the array
            // had entries.
            events.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));

        } else {
            LOG.debug("No attachments were found to add to the issue.");
        }
        return cibList;
    }

    /**
     * True only when the issue holds an attachment with exactly the same filename, compared
     * case-sensitively, whose stored file has the same content hash as the mail attachment. The
     * scan stops at the first attachment with that name, so if that one is 1 MiB or larger or its
     * file is missing, the result is false even when a later attachment of the same name would
     * match.
     */
    private boolean isAttachmentAlreadyPresentOnIssue(Issue relatedIssue, MailUtils.Attachment attachmentByEmail){

        boolean sameFilename = false;
        boolean sameHash = false;


        // Null input, null contents and mail content of 1 MiB or more are never compared; both
        // flags are still false, so the attachment counts as new.
        if(attachmentByEmail == null || attachmentByEmail.getContents() == null || attachmentByEmail.getContents().length >= MAX_ATT_SIZE_FOR_MD5_HASH){
            LOG.info("Passed attachment was null, can't check against existin issue attachments");
            return (sameFilename && sameHash);
        }

        try{


            // The mail side is hashed once, before the loop, and compared against each candidate.
            String attachmentByEmailHash = JEMHasher.generateHash(attachmentByEmail.getContents());

            AttachmentManager am = ComponentAccessor.getAttachmentManager();

            List<Attachment> existingAtts = am.getAttachments(relatedIssue);

            for(Attachment existingAttachment : existingAtts){

                // A null mail filename is checked per iteration, so the info message is logged
                // once per existing attachment and the method returns false.
                if(attachmentByEmail.getFilename() != null) {

                    String emailFilename = attachmentByEmail.getFilename();
                    String existingFilename = existingAttachment.getFilename();

                    sameFilename = existingFilename.equals(emailFilename);

                    // Existing attachments of 1 MiB or more are not read, so sameHash stays false
                    // for them.
                    final boolean notTooBig = (existingAttachment.getFilesize() < MAX_ATT_SIZE_FOR_MD5_HASH);
                    if(sameFilename && notTooBig) {

                        // The stored file is looked up at <default attachment path>/<project
                        // key>/<issue key>/<attachment id>; when nothing exists there, sameHash
                        // stays false and the mail attachment is treated as new.
                        String filePath = PathUtils.joinPaths(ComponentAccessor.getAttachmentPathManager().getDefaultAttachmentPath(), 
                                relatedIssue.getProjectObject().getKey(), 
                                relatedIssue.getKey(), 
                                existingAttachment.getId().toString());
                        File file = new File(filePath);

                        if(file.exists()){
                            byte[] existingData;
                            try (FileInputStream fis = new FileInputStream(file)) {
                                existingData = IOUtils.toByteArray(fis);
                            }

                            String existingHash = JEMHasher.generateHash(existingData);

                            sameHash = attachmentByEmailHash.equals(existingHash);
                        }

                    }
                    if(sameFilename ) break; // Only break out if the filenames are matched, otherwise check the next attachment
                } else {
                    LOG.info("A null attachment was found on the issue, shouldnt happen, please raise a bug report with the related audit history email export attached.");
                }

            }


        } catch(Exception e) {
            // Any failure while listing, reading or hashing is logged and the flags are returned
            // as they stand, which makes the attachment count as new unless both were already
            // true.
            LOG.error("Unable to compare attachments: " + e.getLocalizedMessage());
        }

        return (sameFilename && sameHash);

    }

    /**
     * Returns null without further work when issue is null. Otherwise it settles a content type, a
     * filename (deriving one for rfc822 parts), strips double quotes, decodes a whole-name encoded
     * word, replaces characters Jira rejects, writes the bytes to a temporary file and asks Jira's
     * AttachmentManager to create the attachment from it. Every exception is reported to fReport
     * and yields null.
     */
    private ChangeItemBean createAttachment(final MailUtils.Attachment att, final ApplicationUser reporter, final Issue issue)
    {

        ChangeItemBean cib = null;

        if (issue != null)
        {
            try
            {

                String contentType = (att.getContentType() != null ? att.getContentType() : APPLICATION_OCTET);

                String rawFilename = att.getFilename();

                // A nameless part is kept only when it is message/rfc822, which gets a name from
                // its subject; every other nameless part ends here with null.
                if(rawFilename == null){

                    rawFilename = getRawFilenameFromMailMessageLoader(att, contentType);
                    if(rawFilename==null){
                        return null;
                    }

                }

                // Quotes are removed before the encoded-word test, so a quoted
                // "\"=?UTF-8?Q?caf=C3=A9.txt?=\"" is still recognised and decodes to "café.txt".
                String filename = rawFilename.replaceAll("[\"]", "");

                // Only a name that both starts with "=?" and ends with "?=" is decoded; an encoded
                // word followed by other text is kept as written.
                if(filename.startsWith("=?") && filename.endsWith("?=")){

                    String oldFilename = filename;
                    filename = MimeUtility.decodeText(filename);
                    String msg = "Decoded attachment filename " + oldFilename + " to " + filename;
                    LOG.warn(msg);
                    fReport.addMessage("Attachments", msg);

                }

                final AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();

                // The bytes go to a temporary file because the Jira create call takes a File; an
                // IOException here is caught below and reported as an unhandled exception.
                File file = getFileFromAtt(att, issue);

                LOG.debug("Filename="  + filename + ", contentType=" + contentType);

                // Runs after decoding so that characters produced by the decoded form are checked
                // too.
                filename = this.renameFileIfInvalid(filename);

                CreateAttachmentParamsBean capb = new CreateAttachmentParamsBean.Builder(
                        file,
                        filename,
                        contentType,
                        reporter,
                        issue
                ).build();

                // The change item is what setupAttachments treats as the success signal; a null
                // result is reported as ignorable here.
                cib = attachmentManager.createAttachment(capb);

                if (cib != null)
                {
                    LOG.debug("Created attachment " + rawFilename + " of type " + contentType + " for issue " + issue.getKey());
                } else {
                    String msg = "(Ignoreable) error creating the attachment '" + rawFilename + "' for issue " + issue.getKey();
                    fReport.addMessage("Attachments", msg);
                }

            }
            catch (Exception e)
            {
                // Catching Exception keeps one failing attachment from stopping the others in
                // setupAttachments.
                String msg = "Unhandled Exception [" + e.getClass().getSimpleName() + "] During creation of attachments";
                fReport.addMessage("Attachments", msg, e);
            }
        }

        return cib;
    }

    /**
     * For message/rfc822 content the bytes are parsed as a message and named after its subject,
     * passed through CharTypeFilter.filterText and trimmed, plus ".eml", or "untitled.eml" without
     * a subject; subject "Weekly report" yields "Weekly report.eml". Any other type returns null,
     * and createAttachment then creates nothing.
     */
    private String getRawFilenameFromMailMessageLoader(MailUtils.Attachment att, String contentType) throws MessagingException {

        String rawFilename;

        LOG.info("Ignoring attachment with no filename, possibly an mime-encoded alternate body");
        if(contentType != null && contentType.equals("message/rfc822")) {

            // A failure while loading the message propagates to the catch in createAttachment,
            // which reports it and skips the attachment.
            Message m = MailMessageLoader.loadMessage(new ByteArrayInputStream(att.getContents()));

            StringBuilder buff = new StringBuilder();

            if(m.getSubject() != null) {
                buff.append(CharTypeFilter.filterText(m.getSubject()).trim());
            } else {
                buff.append("untitled");
            }

            buff.append(".eml");
            rawFilename = buff.toString();
        } else {
            return null;
        }
        return rawFilename;

    }


    /**
     * Null passes through as null; any other name comes back with each rejected character replaced
     * by INVALID_CHAR_REPLACEMENT.
     */
    public String renameFileIfInvalid(String filename) {
        if(filename == null) return null;

        return fileNameCharacterCheckerUtil.replaceInvalidChars(filename, INVALID_CHAR_REPLACEMENT);
    }


    /**
     * Writes the attachment bytes to a new file in the JVM's default temporary directory, named
     * "tempattach<random>dat" since the suffix has no dot, and returns it. On an IOException the
     * partly written file is deleted and the failure reported before the IOException below is
     * thrown. Nothing here deletes the file after a successful write.
     */
    private File getFileFromAtt(final MailUtils.Attachment att, Issue issue) throws IOException{

        File tempFile = null;

        try
        {
            tempFile = File.createTempFile("tempattach", "dat");

            try (FileOutputStream out = new FileOutputStream(tempFile);){
                out.write(att.getContents());
            }
        }
        catch (IOException e)
        {
            String msg = "Problem reading attachment from email for issue " + (issue != null ? issue.getKey() : "null");
            LOG.error(msg, e);
            fReport.addMessage("Attachments", "getFileFromAtt() : " + msg, e);
            if (tempFile != null)
            {
                tempFile.delete();
                tempFile = null;
            }
        }

        // Any failure, before or after the temp file exists, leads to the exception below; a
        // partly written file is removed first.
        if (tempFile == null)
        {
            throw new IOException("Unable to create file?");
        }

        return tempFile;
    }


    /**
     * Returns null only when message is null. It lists mail-API attachments and cleans their names
     * and types, opens the content (re-parsing raw and S/MIME signed bodies), collects MIME-walk
     * attachments and merges in mail-API ones not already present, optionally adds content from
     * attached messages, compacts nulls out, then resolves inline image placeholders in
     * currentComment. contentIdFilenameMap is filled with Content-ID to filename pairs as images
     * are named.
     */
    public InlineAttachmentDTO getAttachments(Message message, String currentComment, Map<String, String> contentIdFilenameMap, Issue relatedIssue) throws MessagingException, IOException{

        InlineAttachmentDTO ret = null;

        if(message != null) {
            String updatedComment = currentComment;

            // Reset on every call, including the nested calls for attached messages, so generated
            // "image-N" numbering restarts inside each nested message.
            fInlineIndex = 0;

            // Tracks only names decoded from encoded words below; a decoded name already in the
            // list gets a "-N" suffix from getOneUpFilename.
            List<String> filenamesUsed = new ArrayList<String>();

            MailUtils.Attachment[] atts = null;
            try{
                // getPre72AtlAtts returns an empty array rather than null when nothing is listed.
                atts = getPre72AtlAtts(message);

                int removed = 0;
                // Entries without contents are dropped while keeping order: five entries, two
                // without contents, become an array of three.
                for(int i=0; i<atts.length; i++){
                    if(atts[i].getContents()==null){
                        atts[i]=null;
                        removed++;
                    }
                }

                // Re-package the list, removing the null ones
                if(removed > 0) {
                    MailUtils.Attachment updatedAtts[] = new MailUtils.Attachment[atts.length - removed];
                    int j=0;
                    for(int i=0; i<atts.length; i++) {
                        if(atts[i] != null) {
                            updatedAtts[j++] = atts[i];
                        }
                    }
                    atts = updatedAtts;
                }

                // Line breaks inside names are removed and the result trimmed, so "report\r\n.pdf"
                // becomes "report.pdf"; names without line breaks are left untrimmed.
                for (int i=0; i<atts.length; i++)
                {
                    String filename = atts[i].getFilename();
                    if (filename != null && (filename.indexOf('\n') != -1 || filename.indexOf('\r') != -1))
                    {
                        filename = filename.replace("\r", "").replace("\n", "");
                        MailUtils.Attachment updatedAtt = new MailUtils.Attachment(atts[i].getContentType(), filename.trim(), atts[i].getContents());
                        atts[i] = updatedAtt;
                    }
                }

            } catch(NullPointerException npe) {
                // A NullPointerException anywhere in this block abandons the whole message: an
                // empty array is returned with the comment untouched, skipping the MIME walk and
                // placeholder handling. Other exceptions only leave atts as it was when thrown,
                // null if the listing itself failed, and processing continues.
                return new InlineAttachmentDTO(new MailUtils.Attachment[0], currentComment);
            } catch(MessagingException me) {
                LOG.debug("encountered a messaging problem extracting attachments ("+me.getLocalizedMessage()+"), taking alternate path");
            } catch(Exception e) {
                LOG.debug("encountered a problem extracting attachments ("+e.getLocalizedMessage()+"), taking alternate path");
            }

            if (atts != null && atts.length > 0)
            {
                String fileName;
                String contentType;
                byte[] contents;
                for (int i=0; i<atts.length; i++)
                {
                    fileName = atts[i].getFilename();

                    // The filtered type is used for every test below and stored in each rebuilt
                    // attachment.
                    contentType = CharTypeFilter.filter(atts[i].getContentType());
                    contents = atts[i].getContents();

                    // Unlike createAttachment, this needs only "=?" at the start and "?="
                    // somewhere after it, so names with text after the encoded word are decoded
                    // too.
                    if(fileName != null && fileName.startsWith("=?") && fileName.indexOf("?=") != -1){

                        fileName = MimeUtility.decodeText(CharTypeFilter.filterText(fileName));

                        if(filenamesUsed.contains(fileName)) {
                            fileName = getOneUpFilename(fileName, filenamesUsed);
                        }
                        filenamesUsed.add(fileName);

                        atts[i]= new MailUtils.Attachment(contentType, fileName, contents);

                    }

                    // Dotless names are completed from the type: a nameless "image/png" part
                    // becomes "image.png", "logo" with "image/jpeg" becomes "logo.jpg", rfc822
                    // content becomes "message.eml", and any other type is set to null and dropped
                    // at compaction. A null type leaves the entry unchanged.
                    if( (fileName == null || fileName.indexOf('.') == -1) && (contentType != null) ) {

                        if (contentType.toLowerCase().startsWith("image"))
                        {
                            String ext = getExtension(contentType);

                            if(fileName==null){
                                fileName = "image."+ext;
                            } else {
                                fileName += "."+ext;
                            }

                            atts[i] = new MailUtils.Attachment(contentType, fileName, contents);
                        } else if (contentType.toLowerCase().startsWith("message/rfc822"))
                        {

                            fileName = "message.eml";

                            atts[i] = new MailUtils.Attachment(contentType, fileName, contents);
                        } else {

                            atts[i]=null;
                            continue;
                        }

                    }

                    // Parameters are cut from the type: "application/pdf; name=a.pdf" becomes
                    // "application/pdf". Entries nulled above never reach this because of the
                    // continue.
                    if (contentType != null && contentType.indexOf(';') != -1)
                    {
                        contentType = contentType.substring(0, contentType.indexOf(';')).trim();
                        atts[i] = new MailUtils.Attachment(contentType, fileName, contents);
                    }
                }
            }

            // Content and content type come from the outer message whatever the listing found.
            Object content = message.getContent();
            String partType = EMHMailBodyExtractor.getPartType(message.getContentType());
            String smimeContentType = EMHMailBodyExtractor.getSmimeType(message.getContentType());

            // When the mail library hands back raw bytes, the whole message body is read again and
            // parsed as a multipart using the message's own filtered content type, so the walk
            // below still runs.
            if (content instanceof SharedByteArrayInputStream)
            {
                content = new MimeMultipart(new ByteArrayDataSource(IOUtils.toByteArray(message.getInputStream()), CharTypeFilter.filter(message.getContentType())));
            }
            else if (smimeContentType != null && smimeContentType.equalsIgnoreCase("signed-data") && 
                    (   "application/pkcs7-mime".equalsIgnoreCase(partType) 
                    || "application/x-pkcs7-mime".equalsIgnoreCase(partType)    )) {
                // Opaque S/MIME signed data is unwrapped with Bouncy Castle and its payload parsed
                // as a multipart using the outer content type lowercased. A failure is rethrown as
                // MessagingException, so the caller gets no result for this message.
                try {
                    // Extract any non-signature attachments
                    SMIMESigned signed = new SMIMESigned(message);
                    CMSProcessable signedContent = signed.getSignedContent();
                    byte[] data = (byte[]) signedContent.getContent();
                    content = new MimeMultipart(new ByteArrayDataSource(data, message.getContentType().toLowerCase()));
                } catch (SMIMEException | CMSException e) {
                    String msg = "Failed to extract PKCS7 part : " + e.getLocalizedMessage();
                    LOG.error(msg, e);
                    throw new MessagingException(msg,e);
                }
            }


            // Embedded attachments (images etc pasted into emails) are loaded in here
            // Only attachments missing from the mail api results are added in
            if (content instanceof MimeMultipart)
            {
                MimeMultipart multipartContent = (MimeMultipart) content;
                List<MailUtils.Attachment> jemhLocatedAttachments = new ArrayList<>();
                // extractAttachments already removes duplicate bytes within the walk, so
                // jemhLocatedAttachments never holds identical content twice.
                extractAttachments(jemhLocatedAttachments, multipartContent, contentIdFilenameMap);

                // Once we have the body, check whether any attachments were missed
                // by the mail api

                // First, create a list from the attachments located above
                List<MailUtils.Attachment> finalAttachments = new ArrayList<MailUtils.Attachment>(jemhLocatedAttachments.size());
                finalAttachments.addAll(jemhLocatedAttachments);

                // atts represents the results of the standard mail api way
                if(atts != null) {

                    // Ignore files already present, but add in those not present
                    Set<String> finalAttachmentHashes = new HashSet<>();

                    // Every walk result is hashed regardless of size, so even a large walk
                    // attachment can be matched by hash below.
                    for(MailUtils.Attachment finalAtt : finalAttachments) {
                        String aHash = JEMHasher.generateHash(finalAtt.getContents());
                        finalAttachmentHashes.add(aHash);
                    }

                    //for every attachment in the mail api list
                    for(MailUtils.Attachment att : atts) {
                        // Entries nulled earlier, dotless names of types other than image and
                        // message, are skipped.
                        if(att==null) continue;

                        boolean matchFound = false;

                        // Mail-API attachments up to and including 1 MiB are compared by hash;
                        // identical bytes in the walk results mean the mail-API copy is dropped,
                        // whatever its name.
                        if(att.getContents().length <= MAX_ATT_SIZE_FOR_MD5_HASH) {
                            //compute the hash
                            String attHash = JEMHasher.generateHash(att.getContents());

                            //iterate every matched attachment, looking for a hash match
                            for(String finalAttachmentHash : finalAttachmentHashes){

                                boolean identical = attHash.equals(finalAttachmentHash);
                                if(identical){
                                    matchFound=true;
                                    LOG.info("Ignoring pre-existing attachment with hash: " + att.getFilename());
                                    break;
                                }

                            }//end for every final attachment, attempt to match using a hash
                        }//end if hash is less the 1meg, so compute it

                        boolean fileAlreadyFound=false;
                        // For anything unmatched by hash, the fallback counts it as present only
                        // when a walk attachment has the same non-null name, the same length, and
                        // is larger than 1 MiB. A 2 MiB "clip.mp4" found both ways is kept once,
                        // while a 500 KB file whose bytes differ is added even when its name
                        // matches.
                        if(!matchFound){//so hashing didnt find a match

                            for(MailUtils.Attachment attachment : finalAttachments){

                                boolean filenameSame = ((att.getFilename() != null && attachment.getFilename() !=null) && (att.getFilename().equals(attachment.getFilename()) ));

                                boolean fileSizeSame = ( (att.getContents().length == attachment.getContents().length) && (attachment.getContents().length > MAX_ATT_SIZE_FOR_MD5_HASH));


                                if(filenameSame && fileSizeSame){

                                    fileAlreadyFound=true;

                                }

                            }
                        }//end of backup/attempt #2, handle >1meg based on name/size alone

                        // Added after all walk results, so the final order is walk attachments
                        // first, then mail-API extras in listing order.
                        if(!matchFound &&!fileAlreadyFound){
                            LOG.info("Adding in missing (or large) attachment: " + att.getFilename());
                            finalAttachments.add(att);
                        }

                    }//for every mail api attachment
                }//end if there were mail lib attachments

                // convert back to array
                int i=0;
                // The array is rebuilt only on the multipart path; for other content atts stays as
                // the cleaned mail-API listing, possibly with null entries.
                atts = new MailUtils.Attachment[finalAttachments.size()];
                for (MailUtils.Attachment finalAttachment : finalAttachments) {
                    atts[i++] = finalAttachment;
                }
            }//end if MimeMultipart

            // Reached when the listing failed and the content was not multipart.
            if (atts == null) {
                atts = new MailUtils.Attachment[0];
            }

            /*
				Optional deep scan of attached messages for further attachments
             */
            if(fConfig.isEmbeddedAttsEnabled()){

                // For each message/rfc822 attachment the bytes are parsed and run through this
                // same method with an empty comment, so messages attached inside it are scanned in
                // turn. Their attachments and the nested body, stored as a text/plain attachment,
                // are gathered here and merged in front of the existing attachments.
                List<MailUtils.Attachment>  deepScanAttachmentList = new ArrayList<MailUtils.Attachment>();

                EMHMailAndUserUtils mauUtils = new EMHMailAndUserUtils(fConfig);

                /*
					Were they sent as 'attachment' messages?
				 */
                for(MailUtils.Attachment att : atts){

                    String contentType = att.getContentType();
                    if(contentType!=null && contentType.equalsIgnoreCase("message/rfc822")){

                        LOG.debug("Extracting attachments from 'attached' message/rfc822 parts");

                        byte[] inData = att.getContents();

                        Message internalMessageObj = MailMessageLoader.loadMessage(new ByteArrayInputStream(inData));
                        // The nested call resets fInlineIndex and adds to the same
                        // contentIdFilenameMap.
                        InlineAttachmentDTO localDto = this.getAttachments(internalMessageObj, "", contentIdFilenameMap, relatedIssue);

                        MailUtils.Attachment[] arr = localDto.getAtts();
                        if(arr!=null && arr.length > 0){
                            deepScanAttachmentList.addAll(Arrays.asList(arr));
                        }

                        /*
							above may turn up nothing, so add in the body of the message as an attachment
                         */
                        String contentStr;

                        try{

                            // The text from getBody is stored as UTF-8 bytes; a null body adds
                            // nothing, and an exception is only logged so the other attachments
                            // are kept.
                            contentStr = mauUtils.getBody(internalMessageObj, relatedIssue);

                            if(contentStr!=null){
                                // The name has no extension and uses the current time in
                                // milliseconds, so two bodies handled within the same millisecond
                                // get the same name.
                                String fileName = "included-email-content-"+System.currentTimeMillis();
                                byte[] contentBytes = contentStr.getBytes(StandardCharsets.UTF_8);
                                deepScanAttachmentList.add(new MailUtils.Attachment("text/plain", fileName, contentBytes));
                            }
                        }catch(Exception e){
                            LOG.error("Unhandled Exception during getAttachments, unable to get body for embedded mail object: " + e.getLocalizedMessage(),e);
                        }

                    }

                }

                if(!deepScanAttachmentList.isEmpty()) {
                    // mergeAtts puts the deep-scan results first and appends the existing non-null
                    // attachments after them.
                    atts = this.mergeAtts(atts, deepScanAttachmentList);
                }

            }


            // Need to compact atts, as it might have null entries
            int nullAtts = 0;
            // Four entries with one null, for example, become an array of three in the same order.
            for(MailUtils.Attachment att : atts){
                if(att == null) nullAtts++;
            }
            if(nullAtts > 0) {
                MailUtils.Attachment[] tmp = new MailUtils.Attachment[atts.length - nullAtts];
                int idx = 0;
                for(MailUtils.Attachment att : atts) {
                    if(att != null) {
                        tmp[idx++] = att;
                    }
                }
                atts = tmp;
            }


            // Do the resolution of image placeholders to attachments at the last possible point
            // in time, so that all extracted images are available
            ret = addInlineAttachments(updatedComment, atts, relatedIssue, message);


        }

        return ret;

    }

    /**
     * Returns null when the issue is null, not yet created, or the manager throws
     * IllegalStateException; getExistingAttachmentHashes treats null as no attachments. Each name
     * is logged at info level.
     */
    private List<Attachment> getExistingIssueAttachments(Issue issue){

        List<Attachment> preExistingAtts = null;

        if (issue != null && issue.isCreated())
        {
            try
            {
                preExistingAtts = ComponentAccessor.getAttachmentManager().getAttachments(issue);
                for (Attachment attachment : preExistingAtts)
                {
                    String name = attachment.getFilename();
                    LOG.info("Got name: " + name);
                }
            }
            catch (IllegalStateException e)
            {
                // Hapens on a Create, issue is not persisted yet so getAttachments throws this
            }
        }

        return preExistingAtts;

    }


    /**
     * A simple data transfer object - taking
     * advantage of handling multiple returned
     * data elements.
     *
     */
    public class InlineAttachmentDTO{
        /**
         * The non-static class keeps a reference to its enclosing instance. Both fields are
         * package-visible, and the constructor stores the given array reference as is, so later
         * changes to that array show through getAtts.
         */
        MailUtils.Attachment[] atts = null;
        String updatedComment = null;

        public InlineAttachmentDTO(MailUtils.Attachment[] atts, String comment){
            this.atts = atts;
            this.updatedComment = comment;
        }
        public MailUtils.Attachment[] getAtts() {
            return atts;
        }

        public String getUpdatedComment() {
            return updatedComment;
        }
    }

    /**
     * First appends the message's own body when the message is marked inline, then, for a non-null
     * comment, swaps placeholders for generated names and, only if any were found, turns them into
     * attachments. embeddedFieldMap is local, so nothing from an earlier message reaches this
     * call. When no placeholder is found the returned DTO keeps the original comment.
     */
    private InlineAttachmentDTO addInlineAttachments(String comment, MailUtils.Attachment[] atts, Issue issue, Message message) throws MessagingException{
        Map<String, Object> embeddedFieldMap = new HashMap<String, Object>();

        atts = getReferencedInlineEmailAttachments(atts, message);

        String updatedComment = comment;

        InlineAttachmentDTO ret = new InlineAttachmentDTO(atts, updatedComment);

        if(comment != null){

            updatedComment = extractBase64EmbeddedAttachments(embeddedFieldMap, comment);

            if(!embeddedFieldMap.isEmpty()) {
                ret = addExtractedBase64Attachments(updatedComment, atts, embeddedFieldMap, issue);
            }

        }


        return ret;

    }


    /**
     * Replaces each placeholder match with "!" followed by a generated name and records name to
     * original markup under "_jemh_embeddedAttachments" in extractedFieldMap, for
     * addExtractedBase64Attachments to decode later. Names are
     * "anon_embedded_img_<millis>-<n>.<subtype>", n counting accepted images from 0: two pasted
     * images, PNG then JPEG, become "..._T-0.png" and "..._T-1.jpeg". A null comment returns null
     * and leaves the map alone.
     */
    public String extractBase64EmbeddedAttachments(Map<String, Object> extractedFieldMap, String comment){

        Map<String, String> attachmentMap = new LinkedHashMap<String, String>();

        // An existing map under this key is reused and added to in place, so entries from earlier
        // calls stay; the unchecked cast fails if the stored value is not a Map.
        if(extractedFieldMap.get("_jemh_embeddedAttachments") != null){
            attachmentMap = (Map<String, String>) extractedFieldMap.get("_jemh_embeddedAttachments");
        }

        // One timestamp per call, so names within a call differ only by their index.
        long id = System.currentTimeMillis();

        if(comment != null){

            Map<String, String> replacedAnonImages = new HashMap<String, String>();
            Map<String, String> foundAttachments = new HashMap<>();

            int dataIdx, base64Idx;

            // This one incls base64 content for inline pastes
            Pattern p = Pattern.compile(JEMH_INLINE_IMAGE_BASE64);
            // The matcher comes from TimeLimitedMatcherFactory; a RegexTimeoutException during
            // find is caught below and ends the scan, keeping the replacements already gathered.
            Matcher m = TimeLimitedMatcherFactory.matcher(p, comment);

            int idx=0;
            try{
                while(m.find()){

                    String completeMatch = m.group();

                    String lcMatch = completeMatch.toLowerCase();
                    // Positions come from a lowercased copy, so ";BASE64," is found as well; the
                    // type is then cut from the original text and lowercased.
                    dataIdx = lcMatch.indexOf("data:");
                    base64Idx = lcMatch.indexOf(";base64,");

                    String b64Data = lcMatch.substring(base64Idx + "base64,".length());
                    // These decoded bytes serve only the size test and hash below; the map keeps
                    // the original markup, which addExtractedBase64Attachments decodes again.
                    byte[] contents = Base64.decodeBase64(b64Data.getBytes());

                    if( (dataIdx != -1) && (base64Idx != -1) ){

                        String contentType = completeMatch.substring("data:".length()+dataIdx, base64Idx).toLowerCase();

                        if(contentType.startsWith("image/")){

                            // The extension is the subtype as written: "image/jpeg" gives "jpeg",
                            // "image/svg+xml" gives "svg+xml".
                            String ext = contentType.substring(contentType.indexOf('/')+1);
                            String fileName = "anon_embedded_img_" + id + "-"+idx + "." + ext;

                            if(contents.length < EMHAttachmentUtils.MAX_ATT_SIZE_FOR_MD5_HASH){
                                String hash = JEMHasher.generateHash(contents);
                                // Only the first image's hash is ever recorded, so later images
                                // are compared against it alone; a later exact copy reuses its
                                // name, making both placeholders refer to one entry whose map
                                // value becomes the later markup. Images of 1 MiB or more are
                                // never compared.
                                if(foundAttachments.isEmpty()){
                                    foundAttachments.put(hash, fileName);
                                } else if(foundAttachments.containsKey(hash)) {
                                    fileName = foundAttachments.get(hash);
                                }
                            }

                            attachmentMap.put(fileName, completeMatch);

                            replacedAnonImages.put(completeMatch, "!" + fileName);
                            // Counts only image matches, so a non-image match does not consume an
                            // index.
                            idx++;
                        }

                    }


                }
            }catch(TimeLimitedMatcherFactory.RegexTimeoutException e){
                // Timeouts and other errors are logged, and the replacements gathered so far are
                // still applied.
                LOG.warn("Timeout evaluating regular expression", e);
            }catch(Exception e){
                LOG.warn("Exception evaluating regular expression", e);
            }

            Set<String> setOfMarkupToReplace = replacedAnonImages.keySet();
            for(String markupToReplace : setOfMarkupToReplace){
                String with = replacedAnonImages.get(markupToReplace);
                // String.replace replaces every occurrence, so identical markup repeated in the
                // text is covered by one entry.
                comment = comment.replace(markupToReplace, with);
            }

            // Written back only when non-empty; a reused map is already present under the key.
            if(attachmentMap!= null && !attachmentMap.isEmpty()) {
                extractedFieldMap.put("_jemh_embeddedAttachments", attachmentMap);
            }

        }

        return comment;

    }


    /**
     * For each name whose markup entry still appears in comment, the base64 payload is decoded
     * into an image attachment unless an equal image exists. Under 1 MiB, a hash already on the
     * issue or among atts means no new attachment, and the generated name in the text becomes the
     * existing filename: a paste identical to issue attachment "diagram.png" turns
     * "!anon_embedded_img_T-0.png" into "!diagram.png". New images are merged in front of atts.
     */
    public InlineAttachmentDTO addExtractedBase64Attachments(String comment, MailUtils.Attachment[] atts, Map<String, Object> extractedFieldMap, Issue issue){

        String updatedComment = comment;

        List<MailUtils.Attachment> base64Images = new ArrayList<MailUtils.Attachment>();


        try{

            Map<String, String> embeddedAttachments = new HashMap<String, String>();
            Map<String, String> replacedAnonImages = new HashMap<String, String>();

            // The unchecked cast assumes the map written by extractBase64EmbeddedAttachments.
            if(extractedFieldMap.get("_jemh_embeddedAttachments") != null){
                embeddedAttachments = (Map<String, String>) extractedFieldMap.get("_jemh_embeddedAttachments");
            }

            if(!embeddedAttachments.isEmpty()) {
                String attachmentLc;
                int dataIdx, b64Idx, base64Idx;

                // Issue attachments are listed only for created issues; a null list gives an empty
                // hash map.
                List<Attachment> existingIssueAttachments = this.getExistingIssueAttachments(issue);
                Map<String, String> computedExistingAttHashes = getExistingAttachmentHashes(existingIssueAttachments);
                // Grows below as new images are accepted, so a repeated paste within this comment
                // maps to the first one's name.
                Map<String, String> computedFoundAttHashes = getFoundAttachmentHashes(atts);

                for(Map.Entry<String, String> attachment : embeddedAttachments.entrySet()) {

                    // A plain substring test; entries left from earlier calls whose names are
                    // absent from this comment are skipped.
                    if(comment.contains(attachment.getKey())){

                        attachmentLc = attachment.getValue().toLowerCase();

                        dataIdx = attachmentLc.indexOf("data:");
                        base64Idx = attachmentLc.indexOf(";base64,");

                        if( (dataIdx != -1) && (base64Idx != -1) ){

                            String contentType = attachment.getValue().substring("data:".length()+dataIdx, base64Idx).toLowerCase();

                            if(contentType.startsWith("image/")){


                                String b64Data = attachment.getValue();
                                // This search is on the original text and case-sensitive, so
                                // markup with ";BASE64," passes the lowercase test above but is
                                // skipped here.
                                b64Idx = b64Data.indexOf("base64,");

                                if(b64Idx != -1) {



                                    b64Data = b64Data.substring(b64Idx+"base64,".length());

                                    String fileName = attachment.getKey();
                                    byte[] contents = Base64.decodeBase64(b64Data.getBytes());
                                    String existingFilename = null;

                                    // Check if this attachment is a duplicate of an existing issue attachment
                                    // OR a duplicate of an already found mail attachment
                                    if(contents.length < EMHAttachmentUtils.MAX_ATT_SIZE_FOR_MD5_HASH) {
                                        String hash = JEMHasher.generateHash(contents);
                                        // Issue attachments are checked before mail attachments,
                                        // so when both hold the same image the issue's filename
                                        // wins.
                                        if(computedExistingAttHashes.containsKey(hash)){
                                            existingFilename = computedExistingAttHashes.get(hash);
                                        } else if (computedFoundAttHashes.containsKey(hash)) {
                                            existingFilename = computedFoundAttHashes.get(hash);
                                        } else {
                                            // Records a new image under its generated name, so a
                                            // second identical paste maps to this name instead of
                                            // being added again.
                                            computedFoundAttHashes.put(hash, fileName);
                                        }


                                    }else {
                                        LOG.debug("Skipping Embedded Attachment hash check. Attachment [" + fileName + "] is larger than 1MB");
                                    }

                                    if(existingFilename !=null) {
                                        LOG.debug("Embedded Attachment [" + fileName + "] was a duplicate of existing attachment [" + existingFilename + "]. Attachment not added to issue");
                                        // Key and replacement are both filenames: every occurrence
                                        // of the generated name in the text becomes the existing
                                        // file's name.
                                        replacedAnonImages.put(attachment.getKey(), existingFilename);
                                    } else {
                                        MailUtils.Attachment anInlineB64Att = new MailUtils.Attachment(contentType, fileName, contents);
                                        base64Images.add(anInlineB64Att);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Now replace all the !%JEMH_IMAGE_% in the text/html
            if (replacedAnonImages!=null && !replacedAnonImages.isEmpty()) {

                Set<String> setOfMarkupToReplace = replacedAnonImages.keySet();
                for (String markupToReplace : setOfMarkupToReplace) {
                    String with = replacedAnonImages.get(markupToReplace);
                    updatedComment = updatedComment.replace(markupToReplace, with);
                }

            }

        }catch(IllegalArgumentException iae){
            // Errors are logged and the images collected so far are still merged and returned, but
            // an exception inside the loop skips the replacement step, leaving generated names in
            // the text.
            LOG.error("attachment processing failed, likely a regexp problem, inline images may not work", iae);
        } catch(TimeLimitedMatcherFactory.RegexTimeoutException e){
            LOG.warn("Timeout evaluating regular expression during attachment processing", e);
        }catch(Exception e){
            LOG.warn("Exception evaluating regular expression", e);
        }



        // With no new images atts comes back unchanged; otherwise the new images come first,
        // followed by the non-null existing ones.
        atts = mergeAtts(atts, base64Images);

        return new InlineAttachmentDTO(atts, updatedComment);

    }

    /**
     * Handles a message whose own Content-Disposition is inline, such as a single-part image mail:
     * its whole body is appended as one more attachment. The type is the last Content-Type item
     * without '=', the name a "name=" item with quotes removed; "image/png; name=\"shot.png\""
     * gives type "image/png" and name "shot.png". Only a body returned as an InputStream is
     * appended, and each inline disposition header appends again.
     */
    public MailUtils.Attachment[] getReferencedInlineEmailAttachments(MailUtils.Attachment[] atts, Message message) throws MessagingException {
        String[] disposition = message.getHeader("Content-Disposition");
        if(disposition != null && disposition.length > 0) {
            for (String s : disposition) {
                String[] split = s.split(";");
                if(split.length < 1) continue;
                // Only the disposition value before the first ';' is compared, ignoring case.
                if(split[0].equalsIgnoreCase("inline")) {

                    String fileName = null, contentType = null;

                    String contentTypeStr = message.getContentType();
                    String[] contentTypeArr = message.getHeader("Content-Type");
                    for(String value : contentTypeArr){
                        String[] contentTypeArrSplit = value.split(";");
                        for(String item : contentTypeArrSplit){
                            if (item.indexOf('=') == -1 ) {
                                contentType = item.trim();
                            } else {
                                // The "name=" test is case-sensitive and other parameters such as
                                // "charset=utf-8" are ignored; without a name item the appended
                                // attachment has a null name.
                                if(item.trim().startsWith("name=")){
                                    fileName = item.substring(item.indexOf('=')+1);
                                    fileName = fileName.replaceAll("[\"']", "");
                                }
                            }
                        }
                    }

                    try {
                        Object content = message.getContent();
                        if(content instanceof InputStream){
                            byte[] contents = IOUtils.toByteArray((InputStream)content);

                            // The array grows by one through a copy, keeping earlier entries in
                            // place at the front.
                            MailUtils.Attachment[] updatedAtts = new MailUtils.Attachment[atts.length+1];
                            System.arraycopy(atts, 0, updatedAtts, 0, atts.length);
                            updatedAtts[updatedAtts.length-1] = new MailUtils.Attachment(contentType, fileName, contents);
                            atts = updatedAtts;
                        }
                    } catch(IOException e) {
                        // The IOException is reported and the attachments are returned without the
                        // body; a MessagingException from getContent propagates.
                        fReport.addMessage("Attachments", "Unable to extract attachment [contentType="+contentTypeStr+"] : ", e);

                        LOG.error("IOException during getReferencedInlineEmailAttachments: " + e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return atts;
    }

    /**
     * Maps content hash to filename for attachments under 1 MiB; when two share content, the later
     * filename overwrites the earlier.
     */
    private Map<String,String> getFoundAttachmentHashes(MailUtils.Attachment[] atts) {

        HashMap<String, String> hashes = new HashMap<>();
        for(MailUtils.Attachment anAtt : atts){
            byte[] contents = anAtt.getContents();

            if(contents.length < MAX_ATT_SIZE_FOR_MD5_HASH){
                String hash = JEMHasher.generateHash(contents);
                hashes.put(hash, anAtt.getFilename());
            } else {
                LOG.debug("Skipping hash generation of found attachment " + anAtt.getFilename() + " as it is > 1MB (performance optimisation)");
            }

        }

        return hashes;

    }


    /**
     * Maps content hash to filename for stored issue attachments under 1 MiB, reading each file at
     * the location AttachmentUtils gives. A missing file reports length 0, so it passes the size
     * test, fails to open, and is logged and left out.
     */
    private Map<String,String> getExistingAttachmentHashes(List<Attachment> existingIssueAttachments) {
        HashMap<String, String> hashes = new HashMap<String, String>();
        if(existingIssueAttachments!=null){
            for(Attachment att : existingIssueAttachments){
                File file = AttachmentUtils.getAttachmentFile(att);

                if(file.length() < MAX_ATT_SIZE_FOR_MD5_HASH){
                    try {
                        byte[] data;
                        try (FileInputStream fis = new FileInputStream(file)) {
                            data = IOUtils.toByteArray(fis);
                        }
                        String hash = JEMHasher.generateHash(data);
                        hashes.put(hash, att.getFilename());
                    } catch (FileNotFoundException e) {
                        LOG.error("FileNotFoundException during getExistingAttachmentHashes: " + e.getLocalizedMessage(), e);
                    } catch (IOException e) {
                        LOG.error("IOException during getExistingAttachmentHashes: " + e.getLocalizedMessage(), e);
                    }
                } else {
                    LOG.debug("Skipping hash generation of existing attachment " + file.getName() + " as it is > 1MB (performance optimisation)");
                }

            }
        }
        return hashes;
    }

    /**
     * Returns fromAtts unchanged when the list is empty. Otherwise the non-null entries of
     * fromAtts are appended to the given list, which is modified, and the array is built in list
     * order, so the list's own entries come first.
     */
    private MailUtils.Attachment[] mergeAtts(MailUtils.Attachment[] fromAtts, List<MailUtils.Attachment> toAttList) {


        if(!toAttList.isEmpty()){

            if (fromAtts != null)
            {
                for (MailUtils.Attachment fromAtt : fromAtts)
                {
                    if(fromAtt!=null) { // need to add legit attachments even if message had BOTH extracted inlines as well as mail api atts
                        toAttList.add(fromAtt);
                    }

                }

                // convert back to array
                fromAtts = new MailUtils.Attachment[toAttList.size()];
                toAttList.toArray(fromAtts);
            }else {
                fromAtts = new MailUtils.Attachment[toAttList.size()];
            }
        }

        return fromAtts;

    }


    /**
     * Walks the direct parts of the multipart. Parts of the seven listed image types go to
     * getImageAttFrom; other MimeBodyParts in a multipart/alternative, mixed or signed container
     * are taken as named parts, unnamed attached messages, nested multiparts (images only, via
     * saveParts) or base64 images in HTML; parts elsewhere are kept only when named. Every result
     * passes addIfNotHashed with one hash set for the whole walk.
     */
    private void extractAttachments(List<MailUtils.Attachment> inlinePastes, MimeMultipart mimecontent, Map<String, String> contentIdFilenameMap) throws IOException{

        // One set for the whole walk, shared with saveParts, so identical bytes reached through
        // different branches are kept once and the first found wins.
        Set<String> hashes = new HashSet<>();

        try{
            int bodypartCount = mimecontent.getCount();
            // Numbers unnamed attached messages, so their names end "-1.eml", "-2.eml" in walk
            // order.
            int inline = 0;
            for(int bCntIdx=0; bCntIdx  < bodypartCount; bCntIdx++)
            {
                Part anInlinePart = mimecontent.getBodyPart(bCntIdx);

                // This is the container's content type, not the part's: it drives the multipart
                // branch below and is what getImageAttFrom receives as contentType.
                String contentType = mimecontent.getContentType();



                if ( contentType == null) {
                    LOG.info("No content type");
                } else {
                    // Every header of every part is logged at info level.
                    Enumeration<Header> e = anInlinePart.getAllHeaders();

                    while (e.hasMoreElements()) {
                        Header header = e.nextElement();

                        LOG.info("Header: " + header.getName() + " = " + header.getValue().replace("\r\n",""));

                    }

                    String[] contentIDHeaders = anInlinePart.getHeader("Content-ID");

                    String lcContentType = contentType.toLowerCase();
                    LOG.info("Have content type: " + contentType.replace("\r\n",""));


                    // Image parts are picked by the part's own type; types outside this list, such
                    // as image/webp, fall through to the other branches.
                    if(
                        //We expect an image
                        anInlinePart.isMimeType("image/png") ||
                            anInlinePart.isMimeType("image/x-png") ||
                            anInlinePart.isMimeType("image/jpeg") ||
                            anInlinePart.isMimeType("image/svg+xml") ||
                            anInlinePart.isMimeType("image/gif") ||
                            anInlinePart.isMimeType("image/bmp") ||
                            anInlinePart.isMimeType("image/tiff")
                        ) {

                        // We have an image

                        MailUtils.Attachment anAtt = getImageAttFrom(anInlinePart, contentIdFilenameMap, lcContentType, contentIDHeaders);
                        addIfNotHashed(hashes, anAtt, inlinePastes);
                    } else {
                        if ((anInlinePart instanceof MimeBodyPart)
                                && (contentType != null)
                                && (
                                (lcContentType.startsWith("multipart/alternative"))
                                        || (lcContentType.startsWith("multipart/mixed"))
                                        || (lcContentType.startsWith("multipart/signed"))
                        )
                                )
                        {
                            // We have an inline attachment, which could be absolutely anything
                            MimeBodyPart bodyPart = (MimeBodyPart) anInlinePart;


                            // Probes the content once, so the later getContent call is made only
                            // when this one did not throw an IOException.
                            boolean canGetContent = false;

                            try
                            {
                                anInlinePart.getContent();
                                canGetContent = true;
                            } catch (IOException ex) {
                                LOG.warn("IOException getting part content: ", ex);
                            }

                            String filename = bodyPart.getFileName();
                            // A ".pdf" filename forces application/pdf whatever the part declared.
                            String mimetype = sanitizeMimeTypeforFileName(CharTypeFilter.filter(bodyPart.getContentType()),filename);
                            boolean isMessage = (mimetype!= null && mimetype.equals("message/rfc822"));

                            Enumeration<?> headerLines = bodyPart.getAllHeaderLines();

                            boolean added = false;

                            // With both a name and a type the part is taken directly; an
                            // unreadable stream gives empty contents from readDataFrom, which
                            // setupAttachments later skips. The type is cut at ';', so
                            // "application/pdf; name=a.pdf" becomes "application/pdf".
                            if(filename != null && mimetype != null) {

                                InputStream is = bodyPart.getInputStream();

                                byte[] data = readDataFrom(is);

                                //further filter mimetype
                                int semiIdx = mimetype.indexOf(';');
                                if(semiIdx != -1) {
                                    mimetype = mimetype.substring(0, semiIdx);
                                }

                                // The filename only passes CharTypeFilter.filterText; unlike image
                                // names it is not decoded from encoded words here.
                                MailUtils.Attachment anAtt = new MailUtils.Attachment(mimetype ,CharTypeFilter.filterText(filename), data);
                                addIfNotHashed(hashes, anAtt, inlinePastes);
                            } else {

                                // We must look at the headers to find out if there is something special
                                while(headerLines.hasMoreElements() && (filename == null || mimetype == null) )
                                {

                                    // Header lines are read until both a name and a type are known
                                    // or the lines run out, and a line can also trigger one of the
                                    // extraction routes below.
                                    String el = (String) headerLines.nextElement();
                                    LOG.info("Have header line: " + el);

                                    // Find the filename
                                    if(filename == null) {
                                        // The extra +1 skips one character after the label:
                                        // "Content-Location: pic.png" gives "pic.png", and
                                        // "name=\"a.png\"" gives "a.png\"" before quotes are
                                        // stripped below.
                                        if( el.toLowerCase().startsWith("content-location:")) {
                                            filename = el.substring("content-location:".length()+1, el.length()).trim();
                                        } else if (el.toLowerCase().startsWith("name=")) {
                                            filename = el.substring("name=".length()+1, el.length()).trim();
                                        } else if (el.toLowerCase().startsWith("filename=")) {
                                            filename = el.substring("filename=".length()+1, el.length()).trim();
                                        }

                                        if( filename != null ) {
                                            filename = filename.replace("\"", "").trim();
                                            LOG.info("extracted multipart content filename: " + filename);
                                        } else if ( isMessage && mimetype != null && !mimetype.toLowerCase().contains("text/plain")
                                        ) {
                                            // An unnamed attached message is named after its
                                            // subject with spaces turned into underscores plus a
                                            // running number, or "message-N" without a subject or
                                            // when reading it fails: subject "Order 5" as the
                                            // first such part gives "Order_5-1.eml".
                                            InputStream is = bodyPart.getInputStream();

                                            String type = "eml";

                                            byte[] data = IOUtils.toByteArray(is);

                                            Message internalMessageObj = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));

                                            try{
                                                String subject = internalMessageObj.getSubject();

                                                if (subject == null) {
                                                    filename="message-"+ ++inline + "."+type;
                                                } else {
                                                    filename = CharTypeFilter.filterText(subject).replace("\\?", "").trim().replace(" ","_") + "-" + ++inline + "." + type;
                                                }}
                                            catch(MessagingException me){
                                                filename="message-"+ ++inline + "."+type;
                                            }
                                            MailUtils.Attachment anAtt = new MailUtils.Attachment(mimetype ,filename, data);
                                            addIfNotHashed(hashes, anAtt, inlinePastes);

                                            added = true;

                                        } else if(canGetContent && anInlinePart.getContent() instanceof MimeMultipart) {

                                            // A nested multipart is searched through saveParts,
                                            // which yields only images; an
                                            // UnsupportedEncodingException moves on to the next
                                            // header line.
                                            try{
                                                MimeMultipart multipart = (MimeMultipart)anInlinePart.getContent();
                                                saveParts(hashes, inlinePastes,multipart, contentIdFilenameMap);
                                            } catch(UnsupportedEncodingException uee) {
                                                LOG.error("Mail has an unprocessable contentype: " + anInlinePart.getContentType() );
                                                continue;
                                            }

                                        } else if( (inlinePastes.isEmpty()) &&
                                                ( el.toLowerCase().startsWith("content-type:")
                                                        && el.contains("text/html") )
                                        ) {
                                            // Scan html in email for possible attachments
                                            String charType = EMHMailBodyExtractor.getCharType(el.substring(el.indexOf("content-type:")+"content-type:".length()+1).trim());

                                            Enumeration<?> localHeaderLines = bodyPart.getAllHeaderLines();
                                            while (localHeaderLines.hasMoreElements()) {
                                                String anEl = (String) localHeaderLines.nextElement();
                                                if(anEl.toLowerCase().startsWith("content-transfer-encoding")){
                                                    break;
                                                }
                                            }
                                            // HTML is scanned for base64 images only while the
                                            // walk has found nothing yet, and only on a header
                                            // line declaring text/html; the charset passed on is
                                            // derived from that line by
                                            // EMHMailBodyExtractor.getCharType.
                                            scanHtmlForAttachments(bodyPart.getInputStream(), charType, inlinePastes);


                                            // Since the scan runs only when the list was empty,
                                            // any entry now present came from this scan.
                                            if(!inlinePastes.isEmpty()){
                                                LOG.info("Found some html pastes: " + inlinePastes.size());
                                                added = true;
                                            }

                                        }

                                        if(added){
                                            break; // prevent inline attachments appearing multiple times
                                        }
                                    }


                                    // Find the mimetype
                                    if ( mimetype == null && el.toLowerCase().startsWith("content-type:")) {
                                        // The type is captured from the first "content-type:" line
                                        // only when none was known.
                                        mimetype = el.substring("content-type:".length()+1, el.length()).trim();
                                    }
                                }
                            }

                        } else {

                            // Outside the listed containers, only parts with a filename are kept,
                            // with their raw content type including parameters.
                            String fileName = anInlinePart.getFileName();

                            if (fileName != null)
                            {
                                String type = anInlinePart.getContentType();

                                byte[] data = readDataFrom(anInlinePart.getInputStream());

                                MailUtils.Attachment anAtt = new MailUtils.Attachment(type, CharTypeFilter.filterText(fileName), data);
                                addIfNotHashed(hashes,anAtt, inlinePastes);

                            }
                        }
                    }// end else is not image

                }//end else contentType == null

            }// end for every bit part

        }catch(MessagingException me){
            // A MessagingException at any point ends the walk, keeping what was already collected.
            LOG.info("No mime multiparts found, no attachments possible", me);
        }

    }



    /**
     * Adds the attachment only when its content hash is new to the set; duplicates are reported to
     * fReport and dropped, and null is only logged. Content of every size is hashed here.
     */
    private void addIfNotHashed(Set<String> hashes, MailUtils.Attachment anAtt, List<MailUtils.Attachment> inlinePastes){
        if(anAtt!=null) {
            String attHash = JEMHasher.generateHash(anAtt.getContents());
            if (!hashes.contains(attHash)) {
                hashes.add(attHash);
                inlinePastes.add(anAtt);
            } else {
                String msg = "Attachment with name: (" + anAtt.getFilename() + ") and hash value: (" + attHash + ") is a duplicate and will not be added to the issue";
                LOG.debug(msg);
                fReport.addMessage("Attachments", msg);
            }
        } else {
            String msg = "Attachment was null and could not be added to issue";
            LOG.debug(msg);
        }


    }


    /**
     * Returns null unless the part's own content type starts with "image/". Otherwise it picks a
     * MIME type and extension (jpeg gives "jpg", x-png gives "png"), a name (decoded filename, a
     * name parameter, else "image-N.ext"), and a Content-ID without angle brackets, recorded with
     * the name in contentIdFilenameMap. An unnamed "image/png" part with Content-ID "<img1@host>"
     * right after a reset becomes "image-1.png", mapped from "img1@host".
     */
    private MailUtils.Attachment getImageAttFrom(Part anInlinePart, Map<String, String> contentIdFilenameMap, String contentType, String[] contentIDHeaders) throws MessagingException, IOException {

        String name = decodeFilename(anInlinePart.getFileName());

        // A name already mapped from another Content-ID is dropped so that a fresh name is
        // generated instead of reusing it.
        if(name != null && contentIdFilenameMap.values().contains(name)) {
            LOG.info("Already have a ["+ name +"], renaming");
            name = null; // name conflicts with existing image, so a new name is generated below
        }

        // Correct content type
        String mimeType = null, type = null;

        boolean typeIsImage = (anInlinePart.getContentType() != null
                && anInlinePart.getContentType().toLowerCase().startsWith("image/"));

        if (!typeIsImage)
        {
            return null;
        }


        if (anInlinePart.isMimeType("image/jpeg") || anInlinePart.isMimeType("image/jpg"))
        {
            mimeType = "image/jpeg";
            type = "jpg";
        }
        else if (anInlinePart.isMimeType("image/svg+xml"))
        {
            mimeType = "image/svg+xml";
            type = "svg";
        }
        else if (anInlinePart.isMimeType("image/gif"))
        {
            mimeType = "image/gif";
            type = "gif";
        }
        else if (anInlinePart.isMimeType("image/png") || anInlinePart.isMimeType("image/x-png") )
        {
            mimeType = "image/png";
            type = "png";
        }
        else if (anInlinePart.isMimeType("image/bmp"))
        {
            mimeType = "image/bmp";
            type = "bmp";
        }
        else if (anInlinePart.isMimeType("image/tiff"))
        {
            mimeType = "image/tiff";
            type = "tif";
        }
        else
        {
            // For other image types both are derived only when the name has an extension: the
            // first "image/" item of contentType becomes the MIME type and the text after the last
            // dot the extension.
            LOG.info("Deriving type from available information.");
            if ( name != null && name.indexOf('.') != -1 ) {
                String[] mimeSplit = contentType.toLowerCase().split(";");
                for (String s : mimeSplit) {
                    if (s.startsWith("image/")) {
                        mimeType = s.trim();
                        break;
                    }
                }
                type = name.substring(name.lastIndexOf('.') + 1);
            }
        }

        if(name == null) {
            String disposition = anInlinePart.getDisposition();
            if(disposition!=null) {
                int filenameIdx = disposition.toLowerCase().indexOf("filename=");
                if(filenameIdx != -1) {
                    name = decodeFilename(disposition.substring(filenameIdx + 1).trim().replace("\"", ""));
                }
            }
        }

        // The lowercased type is split into items and only the first key=value item is examined
        // before the loop breaks; "image/png; name=\"Shot.PNG\"" yields the name "shot.png" when
        // none was found yet.
        String[] contentInfo = contentType.toLowerCase().split(";");
        String contentId = null;
        String s, nameSplit[];
        if (contentInfo.length >= 2) {
            for (int idx = 0; idx < contentInfo.length; idx++) {
                s = contentInfo[idx];
                nameSplit = s.split("=");
                if (nameSplit.length == 2) {
                        /*
						extraction of NAME is sometimes broken in the image block, but not always, so we have it here as a backup
						 */

                    if(name == null && nameSplit[0].trim().equalsIgnoreCase("name")) {
                        name = nameSplit[1].replace("\"", "").trim();
                        if(contentIdFilenameMap.values().contains(name)) { name = null; } // name conflicts with existing image, so a new name is generated below
                    }

                    if (nameSplit[0].trim().equalsIgnoreCase("boundary")) {

                        // On a "boundary" item, which occurs when contentType is the container's,
                        // a Content-ID header wins; without one the boundary value itself becomes
                        // the content ID.
                        if (contentIDHeaders != null && contentIDHeaders.length > 0) {
                            contentId = contentIDHeaders[0].replace("<", "").replace(">", "").trim();
                        } else {
                            contentId = nameSplit[1].trim();
                        }
                    }

                    if(contentId == null && contentIDHeaders != null && contentIDHeaders.length >0 ) {
                        contentId = contentIDHeaders[0].replace("<", "").replace(">", "").trim();
                    }
                    break;
                }
            }
        }

        // Otherwise the first non-empty Content-ID header is used.
        if(contentId == null && contentIDHeaders != null && contentIDHeaders.length > 0){
            for (String contentIDHeader : contentIDHeaders)
            {
                String str = contentIDHeader.replace("<", "").replace(">", "").trim();
                if (str.length() > 0)
                {
                    contentId = str;
                    break;
                }
            }
        }

        // Generated names take the subtype when no extension is known, so "image/webp" gives
        // "image-N.webp" and that MIME type; fInlineIndex is pre-incremented, so numbering starts
        // at 1 after each reset.
        if (name == null)
        {
            if (type == null) {
                String partType = anInlinePart.getContentType().toLowerCase().split(";")[0].trim();
                if (mimeType == null) {
                    mimeType = partType;
                }
                type = partType.substring(partType.indexOf('/') + 1);
            }
            name = "image-"+ ++fInlineIndex +"."+type;
        }

        if (contentId != null)
        {
            // Only names mapped from a Content-ID get a missing extension appended.
            if ( name.indexOf('.') == -1 && type != null ) {
                name += "."+type;
            }
            contentIdFilenameMap.put(contentId, name);
        }


        // An unreadable stream yields empty contents rather than an exception.
        byte[] data = readDataFrom(anInlinePart.getInputStream());

        return new MailUtils.Attachment(mimeType, name, data);
    }

    /**
     * Decodes a name that starts with "=?" and contains "?=" after CharTypeFilter.filterText; an
     * unknown charset keeps the name as received, and null passes through.
     */
    private String decodeFilename(String fileName)  {
        String ret = fileName;

        if(fileName != null && fileName.startsWith("=?") && fileName.contains("?=")){
            try{
                ret = MimeUtility.decodeText(CharTypeFilter.filterText(fileName));
            } catch(UnsupportedEncodingException e) {
                LOG.info("Couldnt decode: " + fileName + ", got: " + e.getLocalizedMessage());
            }
        }

        return ret;
    }


    /**
     * Scans HTML for img tags with data URIs "data:<type>;base64,<payload>" and adds each decoded,
     * non-empty image as "inline-paste-N.<ext>", N starting at 1 in each call. The payload runs
     * from the comma to the next double quote, or single quote if none follows, and HTML entities
     * are unescaped before decoding. The scan resumes after the payload and stops when no tag is
     * left or a tag lacks "data:", a comma, a ';' or base64 encoding.
     */
    private void scanHtmlForAttachments(InputStream inputStream, String charType, List<MailUtils.Attachment> inlinePastes) {

        int inlinePasteIdx = 1;

        try {
            String content = IOUtils.toString(inputStream, charType);

            int end = 0;
            int idx;
            int lastIdx = 0;
            do {
                // Only all-lowercase "<img" and all-uppercase "<IMG" are found, and the uppercase
                // form is tried only when no lowercase tag remains.
                idx = content.indexOf("<img", lastIdx);
                if (idx == -1) { // fall back to the upper case tag
                    idx = content.indexOf("<IMG", lastIdx);
                }
                if (idx > 0) {
                    int dataIdx = content.indexOf("data:", idx);
                    int commaIdx = content.indexOf(',', dataIdx);
                    if (dataIdx != -1 && commaIdx != -1) {
                        end = content.indexOf('\"', commaIdx);
                        String dataInfo = content.substring(dataIdx + "data:".length(), commaIdx);
                        int semiIdx = dataInfo.indexOf(';');
                        if (semiIdx != -1) {
                            String[] data = dataInfo.split(";");
                            // A header like "image/png;charset=x;base64" has three items and is
                            // skipped, but the scan carries on after it.
                            if (data.length == 2) {


                                String mimeType = data[0], pasteEncoding = data[1];

                                if(pasteEncoding.equalsIgnoreCase("base64")) {
                                    int endIdx = content.indexOf('\"', commaIdx + 1);
                                    if(endIdx == -1) {
                                        endIdx = content.indexOf('\'', commaIdx + 1);
                                    }

                                    if(endIdx != -1) {


                                        String subStr = content.substring(commaIdx+1, endIdx);
                                        // HTML entities are unescaped before decoding, because the
                                        // base64 text can contain escaped characters such as
                                        // "&#43;" for '+'.
                                        String unescaped = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(subStr);


                                        byte[] bytes = Base64.decodeBase64(unescaped.getBytes());

                                        if (bytes.length > 0) {

                                            String extension = getExtension(mimeType);
                                            String filename = "inline-paste-" + inlinePasteIdx++ + '.' + extension;
                                            MailUtils.Attachment at = new MailUtils.Attachment(mimeType, filename, bytes);
                                            inlinePastes.add(at);

                                        }

                                    } else {
                                        // Unable to find end of inline paste
                                        LOG.info("Unable locate ending quote for base64 content, start at offset " + commaIdx );
                                    }
                                } else {
                                    LOG.info("Unkown encoding format: " + pasteEncoding +", please raise a feature request @ https://vendor-support.example/servicedesk/customer/portal/1/group/1/create/4");
                                    idx=-1;
                                }
                            }// end if encoding type size == 2
                        } else {
                            LOG.info("never found ; separator");
                            idx = -1;
                        }
                    } else {
                        LOG.info("Never found both 'data:' and ',' in the tag");
                        idx = -1;
                    }

                } else {
                    LOG.info("No closing tag found, end of stream");
                    idx = -1;
                }

                lastIdx = end; // set this very last, makes code easier to follow
            } while ( idx != -1 && lastIdx != -1 );


        } catch (IOException e)
        {
            LOG.error("IOException during scanHtmlForAttachments: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Picks an extension by substring test on the lowercased type, first match winning, so
     * parameters do not matter: "image/jpeg; name=a" gives "jpg". Null gives "bin", and a type
     * outside the list, such as "application/pdf", gives null.
     */
    public static String getExtension(String mimeType){
        String ret = null;

        if(mimeType != null){
            String lcType = mimeType.toLowerCase();
            if(lcType.contains("image/png") || lcType.contains("image/x-png")){
                ret = "png";
            } else if(lcType.contains("image/svg+xml")) {
                ret = "svg";
            } else if(lcType.contains("image/jpg") || lcType.contains("image/jpeg") ) {
                ret = "jpg";
            } else if (lcType.contains("image/bmp")) {
                ret = "bmp";
            } else if(lcType.contains("image/gif")) {
                ret = "gif";
            } else if (lcType.contains("image/tiff")) {
                ret = "tif";
            } else if(lcType.contains("text/plain")) {
                ret = "txt";
            } else if(lcType.contains("text/html")) {
                ret = "html";
            } else if(lcType.contains("message/rfc822")) {
                ret = "eml";
            }
        } else {
            ret = "bin";
        }

        return ret;
    }

    // Uses a more 'standard' type like application/pdf for pdf filenames
    // so the filename extension can be set correctly
    private String sanitizeMimeTypeforFileName(final String contentType, final String filename) {
        String ret = contentType;

        // Only a ".pdf" ending, in any case and ignoring surrounding spaces, changes the type;
        // every other name keeps contentType as given, including null.
        if(filename != null) {
            String lcFilename = filename.toLowerCase().trim();
            if(lcFilename.endsWith(".pdf")) {
                ret = "application/pdf";
            }
        }

        return ret;
    }


    /**
     * Converts MailAttHelper's listing into MailUtils.Attachment objects, correcting PDF types by
     * filename, and returns an empty array rather than null when nothing is listed.
     */
    private MailUtils.Attachment[] getPre72AtlAtts(Message message) throws MessagingException, IOException {

        MailAttHelper.Attachment[] localAtts = MailAttHelper.getAttachments(message);

        MailUtils.Attachment[] ret = null;

        if(localAtts.length > 0) {

            ret = new MailUtils.Attachment[localAtts.length];

            for(int i=0; i < ret.length; i++) {
                String contentType = localAtts[i].getContentType();
                String filename = localAtts[i].getFilename();
                ret[i] = new MailUtils.Attachment(sanitizeMimeTypeforFileName(contentType, filename), filename, localAtts[i].getContents());
            }
        } else {
            ret = new MailUtils.Attachment[0];
        }

        return ret;
    }

    /**
     * Appends the first free "-N" before the extension: with "report.pdf" and "report-1.pdf" used,
     * the result is "report-2.pdf". A dot at position 0 does not count as an extension, so
     * ".profile" becomes ".profile-1". The caller records the result in the list.
     */
    private String getOneUpFilename(String fileName, List<String> filenamesUsed) {

        int idx = 0;
        String targetFilename = fileName;
        String name = null, ext = null;
        if(fileName.lastIndexOf('.') > 0) {
            name = fileName.substring(0, fileName.lastIndexOf('.'));
            ext = fileName.substring(fileName.lastIndexOf('.')+1, fileName.length());
        } else {
            name = fileName;
        }

        while(filenamesUsed.contains(targetFilename)) {

            idx++;

            if(ext != null){
                targetFilename = name + "-" + idx + "."+ext;
            } else {
                targetFilename = name + "-"+idx;
            }
        }

        return targetFilename;

    }


    /**
     * Recursively collects image attachments from nested multiparts.
     *
     * @param contentIdFilenameMap 
     *
     */
    private void saveParts(Set<String> hashes, List<MailUtils.Attachment> inlinePastes, MimeMultipart content, Map<String, String> contentIdFilenameMap)
            throws IOException, MessagingException
    {
        // Each part is cast to MimeBodyPart, nested multiparts are searched recursively, and
        // leaves go to getImageAttFrom with their own lowercased type, so only image parts are
        // collected, sharing the caller's hash set.
        int parts = ((Multipart) content).getCount();
        for (int j = 0; j < parts; j++)
        {
            MimeBodyPart part = (MimeBodyPart) ((Multipart) content).getBodyPart(j);

            if (part.getContent() instanceof Multipart)
            {
                saveParts(hashes, inlinePastes, (MimeMultipart) part.getContent(), contentIdFilenameMap);
            }
            else
            {

                String contentType = part.getContentType().toLowerCase();
                String[] contentIDHeaders = part.getHeader("Content-ID");

                MailUtils.Attachment anAtt = getImageAttFrom(part, contentIdFilenameMap, contentType, contentIDHeaders);
                if(anAtt!=null){
                    addIfNotHashed(hashes, anAtt, inlinePastes);
                }


            }

        }
    }

    /**
     * Any IOException becomes an empty array, so callers see zero-length content instead of an
     * error; setupAttachments later skips such attachments with a hint.
     */
    private byte[] readDataFrom(InputStream inputStream)
    {
        try
        {
            return IOUtils.toByteArray(inputStream);
        }
        catch (IOException e)
        {
            return new byte[0];
        }

    }

}
