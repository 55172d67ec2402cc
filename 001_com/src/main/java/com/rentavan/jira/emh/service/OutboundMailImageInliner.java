/*
 * Rewrites HTML mail bodies so that references to an image attachment, full-size or thumbnail,
 * point at an inline MIME part through a cid: reference, and tests how a body refers to an
 * attachment. URLs are rebuilt from the Jira base URL read at construction, the attachment id and
 * the URL-encoded filename by getFullUrl and getThumbUrl. updateContentForAttachment loops over a
 * fixed order of string forms and replaces each one it finds. The three boolean checks reuse the
 * same builders to report whether the body embeds the attachment as an image, shows it as a
 * thumbnail or links to it.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.JiraUrlCodec;
import com.rentavan.jira.emh.engine.support.InlineRenderResponse;
import com.rentavan.jira.emh.engine.support.InlineRenderResponse.ResponseStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * We are going to search our email body for the URLs that JIRA generates for attachments.
 *
 * e.g. png files might be expected to be:
 *
 * - /secure/attachment/10000/10000_file.png
 * - /secure/thumbnail/10000/_thumb_10000.png
 *
 */
public class OutboundMailImageInliner {

    private static final Logger LOG = Logger.getLogger(OutboundMailImageInliner.class);

    private static final char QUOTE = '"';

    private static final char FWD = '/';

    private static final String HTTP = "http:/";

    private static final String SECURE_ATTS = FWD + "secure" + FWD + "attachment" + FWD;

    private static final String SECURE_THUMBNAIL = FWD + "secure" + FWD + "thumbnail" + FWD;

    /**
     * %1$s appears twice, so the attachment id fills both the directory and the filename prefix:
     * id 10000 and name a.png give /secure/attachment/10000/10000_a.png.
     */
    private static final String ATTACHMENT_PATH_FORMAT = SECURE_ATTS + "%1$s" + FWD + "%1$s_%2$s";

    private static final String HTTPS = "https:";

    public static final String US_JEMH_US_THUMB_US = "_jemh_thumb_";

    public static final String US_THUMB_US = "_thumb_";

    /**
     * Appended to the content id for thumbnail replacements, so a thumbnail gets a cid distinct
     * from the full-size image, e.g. cid:img1_thumb.
     */
    public static final String US_THUMB = "_thumb";

    private static final String PNG = ".png";

    private final String fBaseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

    /**
     * Replace references to the given image attachment with a cid: reference.
     *
     * @param htmlContent
     * @param attachmentObj
     * @param contentId
     * @return
     */
    public InlineRenderResponse updateContentForAttachment(final String htmlContent, final Attachment attachmentObj, final String contentId) {
        final InlineRenderResponse response = new InlineRenderResponse();
        response.setStatus(ResponseStatus.unmodified);
        // Attachments with no mimetype or a non-image one are left untouched, and the response
        // stays unmodified.
        if (attachmentObj.getMimetype() != null && attachmentObj.getMimetype().startsWith("image")) {
            String workingContent = htmlContent;

            // url like this: http://localhost:2990/jira/secure/attachment/10000/10000_7121317.png
            final URL fullAttURL = getFullUrl(attachmentObj);

            final String fullURLStr = fullAttURL.toString();

            // path part of the full url, e.g. /jira/secure/attachment/10000/10000_7121317.png
            final String relativeURLStr = fullAttURL.getFile();

            // /secure/thumbnail/10000/_thumb_10000.png
            final String thumbStr = getThumbUrl(attachmentObj);

            // http://localhost:2990/jira/secure/thumbnail/10000/_thumb_10000.png
            final String fullThumbUrlStr = fBaseUrl + thumbStr;

            // The error span for a missing embedded file is also replaced, with a new img tag
            // pointing at the content id.
            final String notFoundMessage = getNotFoundMessage(attachmentObj);

            // keep replacing until nothing more matches, bounded to 100 passes
            int count = 0;
            boolean found;
            do {
                found = false;
                // The check needs an exact quoted attribute value, but the replacement is
                // unquoted, so unquoted copies of the same URL elsewhere in the body are rewritten
                // too.
                if (workingContent.indexOf(QUOTE + fullURLStr + QUOTE) != -1) {
                    LOG.debug("Match on full url:");
                    workingContent = workingContent.replace(fullURLStr, "cid:" + contentId);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else if (workingContent.indexOf(QUOTE + relativeURLStr + QUOTE) != -1) {
                    LOG.debug("Match on partial (https://jira.atlassian.com/browse/JRA-33496) url:");
                    workingContent = workingContent.replace(relativeURLStr, "cid:" + contentId);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else if (workingContent.indexOf(QUOTE + HTTP + relativeURLStr + QUOTE) != -1) {
                    LOG.debug("Match on http prefix (broken) url:");
                    workingContent = workingContent.replace(HTTP + relativeURLStr, "cid:" + contentId);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else if (workingContent.indexOf(notFoundMessage) != -1) {
                    // Try to replace the error message
                    workingContent = workingContent.replace(notFoundMessage, createTag(attachmentObj, contentId));
                    response.setStatus(ResponseStatus.modified);
                    found = true;

                    // ... start of thumb checks
                } else if (workingContent.indexOf(QUOTE + fullThumbUrlStr + QUOTE) != -1) {
                    LOG.debug("Match on full thumb url:");
                    workingContent = workingContent.replace(fullThumbUrlStr, "cid:" + contentId + US_THUMB);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else if (workingContent.indexOf(QUOTE + thumbStr + QUOTE) != -1) {
                    LOG.debug("Match on partial thumb (https://jira.atlassian.com/browse/JRA-33496) url:");
                    workingContent = workingContent.replace(thumbStr, "cid:" + contentId + US_THUMB);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else if (workingContent.indexOf(QUOTE + HTTP + thumbStr + QUOTE) != -1) {
                    LOG.debug("Match on http prefix (broken) thumb url:");
                    workingContent = workingContent.replace(HTTP + thumbStr, "cid:" + contentId + US_THUMB);
                    response.setStatus(ResponseStatus.modified);
                    found = true;
                } else {
                    LOG.debug("Unable to find an image match for: " + attachmentObj.getFilename());
                }
            } while (found && count++ < 100);
            if (response.getStatus().equals(ResponseStatus.modified)) {
                response.setUpdatedContent(workingContent);
            }
            if (count >= 100) {
                LOG.warn("LOOP during image replacement, 100 images were either encountered or a loop condition occurred (bug), more than this are ignored");
            }
        }
        return response;
    }

    /**
     * Must equal the span in the body character for character, including the unescaped filename,
     * or the replacement loop will not find it.
     */
    public String getNotFoundMessage(final Attachment attachmentObj) {
        return "<span class=\"error\">Unable to render embedded object: File (" + attachmentObj.getFilename() + ") not found.</span>";
    }

    /**
     * Build the full url to the attachment, with the filename url encoded.
     *
     * @param attachmentObj
     * @return the url, or null if it could not be formed
     */
    public URL getFullUrl(final Attachment attachmentObj) {
        URL fullUrl = null;
        // the filename must be encoded so that attachments with special characters resolve
        final String encodedFilename = JiraUrlCodec.encode(attachmentObj.getFilename());
        try {
            final String combinedFormatStr = fBaseUrl + ATTACHMENT_PATH_FORMAT;
            fullUrl = new URL(String.format(combinedFormatStr, attachmentObj.getId(), encodedFilename));
        } catch (final MalformedURLException e) {
            // On failure the method returns null, which the boolean checks below test for.
            LOG.error("Attachment URL could not be formed", e);
        }
        return fullUrl;
    }

    /**
     * Build a relative url to the thumbnail.
     *
     * @param attachmentObj
     * @return /secure/thumbnail/10000/_thumb_10000.png
     */
    public String getThumbUrl(final Attachment attachmentObj) {
        // note: thumbnails are all PNGs
        return SECURE_THUMBNAIL + attachmentObj.getId() + FWD + US_THUMB_US + attachmentObj.getId().longValue() + PNG;
    }

    /**
     * Create an HTML tag for the inline image.
     *
     * @param attachmentObj
     * @param contentId
     * @return
     */
    private String createTag(final Attachment attachmentObj, final String contentId) {
        // The attribute values are single-quoted, which is why escapeAttribute also encodes the
        // apostrophe. A null filename concatenates as alt='null'.
        final StringBuilder imgTag = new StringBuilder();
        imgTag.append("<img alt='" + escapeAttribute(attachmentObj.getFilename()) + "' src='cid:" + contentId + "'>");
        return imgTag.toString();
    }

    private static String escapeAttribute(final String value) {
        if (value == null) {
            return null;
        }
        // & is encoded first so the ampersands introduced by the later replacements are not
        // encoded again; a<b's becomes a&lt;b&#39;s.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean isAttachmentReferredAsFullize(final Attachment anAtt, final String htmlBody) {
        // Only matches img tags written with the literal <img src=" prefix, so src must be the
        // first attribute. Each later check runs only if the one before it was false, and the
        // result is their OR.
        final URL fullAttURL = getFullUrl(anAtt);
        if (fullAttURL != null) {
            final String fullURLStr = fullAttURL.toString();

            // path part of the full url
            final String relativeURLStr = fullAttURL.getFile();

            final boolean isFullSizeImageReferred = htmlBody.indexOf("<img src=\"" + fullURLStr + "\"") != -1;
            // This is a prefix match with no closing quote, so any src that continues the relative
            // path also counts.
            final boolean isRelativeImageReferredViaHttp = !isFullSizeImageReferred && htmlBody.indexOf("<img src=\"" + relativeURLStr) != -1;
            // Applies only when the full URL starts with http:; it looks for the same URL
            // rewritten to https:.
            final boolean isRelativeImageReferredViaHttps = !isRelativeImageReferredViaHttp && fullURLStr.startsWith("http:") && htmlBody.indexOf("<img src=\"" + fullURLStr.replace("http:", "https:")) != -1;
            return isFullSizeImageReferred || isRelativeImageReferredViaHttp || isRelativeImageReferredViaHttps;
        }
        return false;


    }

    public boolean isAttachmentReferredAsThumb(final Attachment anAtt, final String htmlBody) {
        final OutboundMailImageInliner inliner = new OutboundMailImageInliner();

        // /secure/thumbnail/10000/_thumb_10000.png
        final String thumbUrl = inliner.getThumbUrl(anAtt);

        // http://localhost:2990/jira/secure/thumbnail/10000/_thumb_10000.png
        final String fullThumbUrl = fBaseUrl + thumbUrl;
        // These are plain substring searches anywhere in the body, not tied to a tag or to quotes,
        // so a thumbnail URL in text or in a link also counts.
        final boolean isReferredAsThumb = htmlBody.indexOf(thumbUrl) != -1;
        final boolean isReferredAsThumbViaHttp = !isReferredAsThumb && htmlBody.indexOf(fullThumbUrl) != -1;
        final boolean isReferredAsThumbViaHttps = !isReferredAsThumbViaHttp && fullThumbUrl.startsWith("http:") && htmlBody.indexOf(fullThumbUrl.replace("http:", "https:")) != -1;
        return isReferredAsThumb || isReferredAsThumbViaHttp || isReferredAsThumbViaHttps;
    }

    public boolean isAttachmentReferredAsAttached(final Attachment anAtt, final String htmlBody) {
        final URL fullAttURL = getFullUrl(anAtt);
        if (fullAttURL != null) {
            final String fullURLStr = fullAttURL.toString();

            // path part of the full url
            final String relativeURLStr = fullAttURL.getFile();

            // Uses the same three-step test as the full-size image check, but against <a href="
            // links, so it detects the attachment offered as a link rather than embedded.
            final boolean isFullSizeImageReferred = htmlBody.indexOf("<a href=\"" + fullURLStr + "\"") != -1;
            final boolean isRelativeImageReferredViaHttp = !isFullSizeImageReferred && htmlBody.indexOf("<a href=\"" + relativeURLStr) != -1;
            final boolean isRelativeImageReferredViaHttps = !isRelativeImageReferredViaHttp && fullURLStr.startsWith("http:") && htmlBody.indexOf("<a href=\"" + fullURLStr.replace("http:", "https:")) != -1;

            return isFullSizeImageReferred || isRelativeImageReferredViaHttp || isRelativeImageReferredViaHttps;
        }
        return false;
    }
}
