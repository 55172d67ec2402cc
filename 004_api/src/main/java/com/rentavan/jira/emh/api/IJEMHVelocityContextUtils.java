/*
 * Declares a toolkit of operations on the message being processed and its outgoing mail:
 * permission and user lookups, recipient and header additions, outcomes such as drop, forward,
 * filter and reject, inline static-resource images, local REST calls, result sets and LDAP access.
 * It holds no logic itself, only signatures, string constants and two nested enums with fixed
 * values. Several members come as set/get or add/get pairs, such as the inhibit-sending flag with
 * its reason, and the recipient adders alongside the additional-recipient getters.
 */
package com.rentavan.jira.emh.api;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.mail.TemplateUser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public interface IJEMHVelocityContextUtils
{
    /**
     * Hyphenated prefix; the raw prefix below uses underscores and its value equals its own
     * constant name, so the two strings are not interchangeable.
     */
    public final static String X_JEMH_ADHOC_PREFIX = "X-JEMH-ADHOC-";

    public final static String X_JEMH_RAW_PREFIX = "X_JEMH_RAW_PREFIX";

    public final static String ADDITIONAL_TO = "additionalTo";

    public final static String ADDITIONAL_CC = "additionalCc";

    public final static String ADDITIONAL_ATTACHMENTS = "additionalAttachments";

    /**
     * The stored key is additionalToUser, which differs from this constant's name, so code should
     * refer to it through the constant rather than a guessed literal.
     */
    public final static String ADDITIONAL_RECIPIENT_ADDRESS = "additionalToUser";

    public String getCalData();


    /**
     * Three-argument form; the two-argument overload below is deprecated in its favour, so new
     * callers use this one.
     */
    public boolean isAttachmentPresent(final Message theMessage, final String theFilter, final boolean reserved);

    @Deprecated
    public boolean isAttachmentPresent(final Message theMessage, final String theFilter);

    public boolean hasWorkflowPermission(String permissionName, Issue issue, ApplicationUser user);

    public boolean hasPermission(String permissionName, Issue issue, ApplicationUser user);

    public TimeZone getTimeZone(String timeZoneId);

    public InternetAddress getCatchEmailAddress();


    public String filterText(String text);

    /**
     * The flag and its reason are declared as separate setter/getter pairs, so a caller sets each
     * one with its own call.
     */
    public void setInhibitSending(final boolean theInhibitSending);

    public boolean isInhibitSending();

    public void setInhibitSendingReason(final String theReason);

    public String getInhibitSendingReason();

    /**
     * Overloaded for ApplicationUser and TemplateUser so either kind of user object can be checked
     * against a comment.
     */
    public boolean isPrivateJSDComment(final ApplicationUser user, Comment comment);

    public boolean isPrivateJSDComment(final TemplateUser user, Comment comment);

    public Properties getCommentProperties(Comment c);

    public void addMailHeader(String name, String value);

    public void addRawMailHeader(String name, String value);

    public void addRecipientsFromRole(String emailType, String role, Project project, String arg);

    public void addRecipientAddress(String type, String email);

    public void addRecipientGroup(String type, String groupName);

    public Map<String, List<String>> getParams();

    public Set<InternetAddress> getAdditionalAddressRecipients();

    public Set<InternetAddress> getAdditionalUserRecipients();

    public Set<String> getAdditionalRecipientGroups();

    public Set<String> getReferencedMessageIds();

    public ApplicationUser getUserByEmail(final InternetAddress theInternetAddress);

    public ApplicationUser getUserByEmail(final String theEmailAddress);


    /**
     * Each constant pairs a fully qualified implementation class name with the interface name it
     * goes with; MENTION_FINDER is the only entry, so values() yields just that one pair.
     */
    public static enum AllowList
    {
        MENTION_FINDER("com.atlassian.jira.mention.MentionFinderImpl",
                "com.atlassian.jira.mention.MentionFinder");

        private final String className;

        private final String interfaceName;

        private AllowList(final String theClassName, final String theInterfaceName)
        {
            className = theClassName;
            interfaceName = theInterfaceName;
        }

        public String getClassName()
        {
            return className;
        }

        public String getInterfaceName()
        {
            return interfaceName;
        }

    };

    /**
     * Drop, drop-and-exit-group, forward, filter and reject each take a single string (a reason,
     * an address or a subject); getProcessOutcome and getRejectReason are declared alongside to
     * report the outcome.
     */
    public void dropMessage(String reason);

    public void dropAndExitGroupMessage(String reason);

    public void forwardMessage(String address);

    public void filterMessage(String subject);

    public void rejectMessage(String rejectMessage);

    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getProcessOutcome();

    public String getRejectReason();

    public I18nHelper getLocaleI18nBean(String theLanguageTag);


    public String addStaticResourceAttachment(Integer resourceId);


    public String addStaticResourceAttachment(Project project, Integer resourceId);



    /**
     * Three overloads, narrowing from a resource id alone, to a project plus id, to a project, id
     * and filter string.
     */
    public String renderStaticResourceImage(Integer resourceId);



    public String renderStaticResourceImage(Project project, Integer resourceId);



    public String renderStaticResourceImage(Project project, Integer resourceId, String filter);


    public Map<String, Integer> getImageCidMap();

    public boolean isCustomFieldChanged(IssueEvent event, String cf);


    /**
     * Lowercase constant names, so Enum.valueOf needs lowercase text such as "cid"; cid is the
     * MIME Content-ID reference form and base64 the inline-encoded form.
     */
    public static enum InlineImageEncodingType
    {
        base64,

        cid;
    }

    public String urlencode(String value);

    public JSONObject request(Map<String, Object> uriParams);

    public JSONObject invokeLocalRest(String canonicalURITemplate);

    /**
     * Unlike invokeLocalRest, this variant declares the checked JSONException, so callers must
     * catch or rethrow it.
     */
    public JSONObject invokeLocalAnonRest(String canonicalURITemplate) throws JSONException;

    /**
     * Declares two checked exceptions, so each call site handles NoSuchAlgorithmException and
     * UnsupportedEncodingException.
     */
    public String hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException;


    /**
     * This method, getResultSets and addAdditionalResultSet share the Map<String, Object> row
     * type, so a map built here can be passed straight to addAdditionalResultSet.
     */
    public Map<String, Object> createResultSet();

    public Collection<Map<String, Object>> getResultSets();
    public void addAdditionalResultSet(final Map<String, Object> theResultSet);



    public void log(String category, String message);

    public void log(String message);

    public Message getMessage();

    public List<Message> getMessageSubParts(final MimeMessage theMessage);

    public String getMessagePartText(String mode);

    public String getMessageBody(final Message theMessage);

    /**
     * The no-argument and directory-id overloads return the same LDAP helper type.
     */
    public IJEMHLdapVelocityContextUtil getLdap();

    public IJEMHLdapVelocityContextUtil getLdap(int directoryId);

    public URI getUserAvatarURL(ApplicationUser user, int size);

    public ProjectContext getProjectContext(Long projectId);

    public IssueContext getIssueContext(Long projectId, String issueTypeId);


    public void addIndividualRecipientAddress(final String emailAddress);

    public void addIndividualRecipientUser(final String emailAddress);

    public void addIndividualRecipientGroup(final String theRecipientGroup);

    public List<InternetAddress> getOriginalAddressees(final PreProcHeaderBean preprocHeader);

    public InternetAddress createInternetAddress(final String theAddress, final String theName);

    /**
     * This overload takes an addressee list and returns a PreProcHeaderBean; the next takes an
     * encoded blob with a bean and returns nothing.
     */
    public PreProcHeaderBean updatePreProcHeader(final List<InternetAddress> originalAddressees,
            final PreProcHeaderBean preprocHeader);

    public void updatePreProcHeader(final String encodedBlob, final PreProcHeaderBean preProcHeader);

    public RequestTypeBean getRequestType(final String theRequestName);

    /**
     * T is inferred at the call site and, because of erasure, the cast happens there, so a
     * component of another type fails with ClassCastException in the caller.
     */
    public <T> T loadComponent(String componentName);

    public List<Map<String, Object>> createResultSetForAdditionalMailboxAddresses();

    public IJEMHJsdApiUtils getJsdApiUtils();

    public JSONObject createJSONFromSource(String source) throws JSONException;
}
