/*
 * Locates issue attachments for outgoing notifications. It can find recently created attachments
 * not yet tagged for a given tag type, attachments that an HTML or wiki-text body refers to, and
 * the download URL of one attachment. The base URL is read once at construction and is shared by
 * getDTO's URL building and the prefix check in getReferredAttachmentsFromHtml. Tag state comes
 * from the active-object service and attachment lists from the attachment manager. The
 * set-returning methods give null instead of an empty set, so callers must null-check.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.rentavan.jira.emh.service.OutboundMailImageInliner;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class AttachmentLocator {

    private static final Logger LOG = Logger.getLogger(AttachmentLocator.class);

    private AttachmentManager fAttachmentManager;
    private String fBaseurl;
    private IJEMHActiveObjectService fAos;

    /**
     * Compared against attachment creation times in milliseconds, so the window is always relative
     * to the system clock at the moment of each check.
     */
    public static final long TWO_HOURS = 2L * 60L * 60L * 1000L;    //    2 hours

    /**
     * A plain holder with package-visible fields and no accessors; as a non-static inner class, an
     * instance needs an enclosing AttachmentLocator.
     */
    public class AttachmentReplaceBean {
        List<Attachment> attachments;
        String updatedHtml;
    }


    /**
     * getDTO fills attachment, filename and url; data stays null unless a caller sets it.
     */
    public class AttachmentDTO {
        private Attachment attachment;
        private String filename;
        private String url;
        private byte[] data;

        public Attachment getAttachment() {
            return attachment;
        }
        public void setAttachment(Attachment attachment) {
            this.attachment = attachment;
        }
        public String getFilename() {
            return filename;
        }
        public void setFilename(String filename) {
            this.filename = filename;
        }
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public byte[] getData() {
            return data;
        }
        public void setData(byte[] data) {
            this.data = data;
        }


    }


    public AttachmentLocator(final IJEMHActiveObjectService aos,
            final AttachmentManager attachmentManager,
            final ApplicationProperties applicationProperties ) {
        this.fAos = aos;
        this.fAttachmentManager = attachmentManager;
        // Read once here, so a later base-URL change is not seen by this instance.
        this.fBaseurl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
    }




    /**
     * Get all recently created attachments that haven't been tagged
     *
     * @param issue
     * @param tagType
     *
     * @return
     */
    public Set<Attachment> getUntaggedAttachments(final Issue issue, final JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType) {

        // Returns attachments created within the last 7,200,000 ms (two hours). A null tagType
        // skips the tag check entirely. Returns null, not an empty set, when nothing qualifies.
        List<Attachment> preExistingAtts = fAttachmentManager.getAttachments(issue);


        HashSet<Attachment> recentAtts = new HashSet<Attachment>();

        for ( Iterator<Attachment> iterator = preExistingAtts.iterator(); iterator.hasNext(); ) {

            Attachment anAttachment = iterator.next();

            // The comparison is strict, so an attachment created exactly two hours before now
            // counts as old. The clock is read again on each iteration, so the cutoff can move
            // slightly during the loop.
            boolean isCreatedRecently = anAttachment.getCreated().getTime() > System.currentTimeMillis() - AttachmentLocator.TWO_HOURS;

            if (isCreatedRecently) {

                // When a tag type is given, an attachment already tagged for that type is skipped.
                if (tagType == null) {
                    recentAtts.add(anAttachment);
                }
                else if (!fAos.isAttachmentTagged(anAttachment, tagType)) {
                    recentAtts.add(anAttachment);
                }
            }
            else {

                LOG.debug("Ignoring old attachment: " + anAttachment.getFilename() + " created " + anAttachment.getCreated().toString()
                        + " is earlier than 2h ago(" + new Timestamp(System.currentTimeMillis() - AttachmentLocator.TWO_HOURS).toString()
                        + ")");
            }

        }

        if (recentAtts.isEmpty()) {
            recentAtts = null;
        }

        return recentAtts;
    }


    /**
     * Get the data transfer object that represents the file
     * @param att
     * @return
     * @throws UnsupportedEncodingException
     */
    public AttachmentDTO getDTO(final Attachment att)
            throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder();
        sb.append(this.fBaseurl);
        sb.append("/secure/attachment/" + att.getId());
        // URLEncoder uses form encoding, so id 10100 with filename "van photo.png" yields base URL
        // + "/secure/attachment/10100/van+photo.png".
        sb.append("/" + URLEncoder.encode(att.getFilename(), "UTF-8"));

        AttachmentDTO dto = new AttachmentDTO();

        dto.filename = att.getFilename();
        dto.url = sb.toString();
        dto.attachment = att;

        return dto;

    }



    /**
     * Attempt to find the attachments that have been referred to from the
     * html body
     *
     * @param attachments
     * @param htmlBody
     *
     * @return
     */
    public Set<Attachment> getReferredAttachmentsFromHtml(final List<Attachment> attachments, final String htmlBody) {

        Set<Attachment> out = new HashSet<Attachment>();


        // A fresh inliner is created on each call; its URL and reference checks decide which
        // attachments count.
        OutboundMailImageInliner inliner = new OutboundMailImageInliner();

        for ( Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext(); ) {

            Attachment anAtt = iterator.next();

            URL fullAttURL = inliner.getFullUrl(anAtt);

            // Attachments for which the inliner gives no URL are skipped without logging.
            if(fullAttURL != null) {

                // Only URLs under the configured base URL are examined further; any other URL is
                // logged at debug level and skipped.
                if(fullAttURL.toString().startsWith(this.fBaseurl) ) {

                    String urlStr = fullAttURL.toString();

                    String notFoundStr = inliner.getNotFoundMessage(anAtt);

                    // This counts as a reference only when the full URL starts with "http"
                    // and the body contains the inliner's not-found text for this attachment.
                    boolean notFound = urlStr.toLowerCase().startsWith("http") && htmlBody.indexOf(notFoundStr) != -1 ? true : false;

                    // Any one of the four tests is enough. The result is a set, so each attachment
                    // appears at most once.
                    if ( inliner.isAttachmentReferredAsFullize(anAtt, htmlBody) ||
                    		inliner.isAttachmentReferredAsThumb(anAtt, htmlBody) ||
                    		inliner.isAttachmentReferredAsAttached(anAtt, htmlBody) ||
                            notFound) {


                        out.add(anAtt);

                    }

                }
                else {
                    LOG.debug("Generated URL for attachment [" + fullAttURL.toString() + "] doesnt start with the instance configured baseurl: "
                            + this.fBaseurl);
                }
            }
        }

        // Null instead of an empty set, matching the other set-returning methods.
        if(out.isEmpty()) {
            out = null;
        }


        return out;

    }

    /**
     * Attempt to find the attachments that have been referred to from the
     * text body
     *
     * @param attachments
     * @param textBody
     *
     * @return
     */
    public Set<Attachment> getReferredAttachmentsFromText(List<Attachment> attachments, String textBody) {

        Set<Attachment> out = new HashSet<Attachment>();


        for ( Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext(); ) {

            Attachment anAtt = iterator.next();
            // Matches the wiki-markup forms [^name], !name! and !name|thumbnail! as plain
            // substrings. For "van.png", the text "see [^van.png]" counts but a bare mention of
            // "van.png" does not. Filenames must match exactly, including case.
            if (textBody.indexOf("[^" + anAtt.getFilename() + "]") != -1 ||
                    textBody.indexOf("!" + anAtt.getFilename() + "!") != -1
                    || textBody.indexOf("!" + anAtt.getFilename() + "|thumbnail!") != -1){
                out.add(anAtt);
            }
        }

        // Empty results become null here too.
        if(out.isEmpty()) {
            out = null;
        }

        return out;

    }
}
