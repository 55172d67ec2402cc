/*
 * Rewrites HTML mail content so that a user avatar image referenced by its Jira URL points at an
 * inline MIME part instead, and extracts an avatar id from HTML. updateContentForAttachment swaps
 * the quoted avatar URL for a quoted cid: reference and reports whether anything changed. It tries
 * the relative form first and then the form prefixed with the Jira base URL. getAvatarId matches
 * the HTML against a case-insensitive regular expression through a time-limited matcher. The base
 * URL is read from the application properties when each instance is constructed.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.InlineRenderResponse;
import com.rentavan.jira.emh.engine.support.InlineRenderResponse.ResponseStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OutboundMailAvatarInliner {

    /**
     * The leading and trailing .* let matches() span the whole input. Because the leading .* is
     * greedy, the captured digits come from the last avatar src in the text: with avatarId=10
     * followed later by avatarId=22, group 1 is 22.
     */
    private static final String PATTERN_STR= ".*src=\"/secure/useravatar\\?avatarId=([0-9]*)\".*";

    private static final char QUOTE = '"';

    private static final String SECURE_USERAVATAR = "/secure/useravatar?avatarId=";

    private final String fBaseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

    private static final Logger LOG = Logger.getLogger(OutboundMailAvatarInliner.class);

    public InlineRenderResponse updateContentForAttachment(final String htmlContent, final Long avatarId, final String contentId) {
        final InlineRenderResponse response = new InlineRenderResponse();
        response.setStatus(ResponseStatus.unmodified);
        String workingContent = htmlContent;

        // Try it two ways: relative url first, then the full url.
        final String fullUrl = fBaseUrl + SECURE_USERAVATAR;
        // The surrounding quotes restrict the match to a complete attribute value;
        // "/secure/useravatar?avatarId=10120" with content id av1 becomes "cid:av1", and replace()
        // rewrites every such occurrence. The full-URL form is tried only when no relative match
        // exists.
        if (workingContent.indexOf(QUOTE + SECURE_USERAVATAR + avatarId.longValue() + QUOTE) != -1) {
            workingContent = workingContent.replace(QUOTE + SECURE_USERAVATAR + avatarId.longValue() + QUOTE, QUOTE + "cid:" + contentId + QUOTE);
            response.setStatus(ResponseStatus.modified);
        } else if (workingContent.indexOf(QUOTE + fullUrl + avatarId.longValue() + QUOTE) != -1) {
            workingContent = workingContent.replace(QUOTE + fullUrl + avatarId.longValue() + QUOTE, QUOTE + "cid:" + contentId + QUOTE);
            response.setStatus(ResponseStatus.modified);
        }

        // Updated content is set only on modification, so callers should check the status before
        // reading it.
        if (response.getStatus().equals(ResponseStatus.modified)) {
            response.setUpdatedContent(workingContent);
        }
        return response;
    }

    public Long getAvatarId(final String html) {
        Long avatarId = null;
        final int flags2 = Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
        final Pattern pattern = Pattern.compile(PATTERN_STR, flags2);
        final String quoted = Pattern.quote(html);
        // A timeout or any other failure is caught and logged below, and in each of those cases
        // the method returns null.
        final Matcher matcher = TimeLimitedMatcherFactory.matcher(pattern, quoted);
        try {
            // An empty digit group makes Long.valueOf throw; the general catch logs it and the
            // result stays null.
            if (matcher.matches()) {
                final String id = matcher.group(1);
                avatarId = Long.valueOf(id);
            }
        } catch (final TimeLimitedMatcherFactory.RegexTimeoutException e) {
            LOG.warn("Timeout evaluating regular expression", e);
        } catch (final Exception e) {
            LOG.warn("Exception evaluating regular expression", e);
        }
        return avatarId;
    }
}
