package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.service.util.handler.MessageErrorHandler;
import com.rentavan.jira.emh.engine.DirectiveHint;
import com.rentavan.jira.emh.engine.EMHEventWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.ofbiz.core.entity.GenericValue;

/**
 *
 * An Interface for Message field/body processors, which will act upon the provided javax.mail.Message and MutableIssue
 * to perform any pre, post, or in line hand-eye-coordination work on the things.
 *
 */
public interface IMessageFieldProcessor {

    public final static String KEY_FIELD_PROCESSOR_HINT = "processorName";
    public final static String RAW_MESSAGE = "_jemhRawMessage";
    public final static String DIRECTIVE_DEFINED_ISSUE = "_directiveDefinedIssue";
    public final static String KEY_SUMMARY = "summary";
    public final static String KEY_REPORTER = "reporter";
    public final static String KEY_EMAIL_SENDER_USERID = "emailSenderAsUser";
    public final static String KEY_ASSIGNEE = "assignee";
    public final static String KEY_ISSUETYPE = "issueType";
    public final static String KEY_ISSUE_KEY = "issueKey";
    public final static String KEY_PRIORITY = "priority";
    public final static String KEY_DESCRIPTION = "description";
    public final static String KEY_COMPONENTS = "components";
    public final static String KEY_PROJECT = "project";
    public final static String KEY_DUE_DATE = "dueDate";
    public final static String KEY_DUE_DATE_FORMAT = "dueDateFormat";
    public final static String KEY_WATCHERS = "watchers";
    public final static String KEY_VIEWABLE = "viewable";
    public final static String KEY_CC_USERS = "ccusers";
    public final static String KEY_WORK_ESTIMATE = "workEstimate";
    public final static String KEY_ENVIRONMENT = "environment";
    public final static String KEY_LINKTO = "linkto";
    public final static String KEY_AFFECTS_VERSIONS = "affectsVersions";
    public final static String KEY_FIX_VERSIONS = "fixVersions";
    public final static String KEY_VOTE = "vote";
    public final static String KEY_LOG_WORK_DONE = "logWorkDone";
    public final static String KEY_SECURITY_LEVEL = "securityLevel";
    public final static String KEY_ATTACHMENTS = "attachments";
    public final static String KEY_STRIP_COMMENTS = "stripComments";
    public final static String KEY_WORKLOG = "wl";
    public final static String KEY_WORKLOG_TIME_SPENT = KEY_WORKLOG + ".timeSpent";
    public final static String KEY_WORKLOG_START_DATE = KEY_WORKLOG + ".startDate";
    public final static String KEY_WORKLOG_NEW_REMAINING_ESTIMATE = KEY_WORKLOG + ".newEstimate";
    public final static String KEY_WORKLOG_KEEP_ESTIMATE = KEY_WORKLOG + ".keepEstimate";
    public final static String KEY_WORKLOG_VIEWAWBLE = KEY_WORKLOG + ".viewable";
    public final static String KEY_WORKLOG_VIEWABLE_ROLE = KEY_WORKLOG_VIEWAWBLE + ".role";
    public final static String KEY_WORKLOG_VIEWABLE_GROUP = KEY_WORKLOG_VIEWAWBLE + ".group";
    public final static String KEY_WORKLOG_PARAMS = KEY_WORKLOG + ".params";
    public final static String KEY_WORKFLOW = "workflow";
    public final static String KEY_WORKFLOW_PARAMS = KEY_WORKFLOW + ".params";
    public final static String KEY_NOTIFY_ON_EDIT = "notifyOnEdit";
    public final static String DEFAULT_ISSUE_LINK_DIRECTION = "to";
    public final static String KEY_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS = "overrideHintOgramEmailAddress";
    public final static String[] STANDARD_JIRA_ISSUE_ATTRIBUTES = { KEY_PROJECT, KEY_ISSUETYPE, KEY_ISSUE_KEY,
                                                                    KEY_SUMMARY, KEY_REPORTER, KEY_ASSIGNEE, KEY_PRIORITY,
                                                                    KEY_DESCRIPTION, KEY_COMPONENTS, KEY_DUE_DATE,
                                                                    KEY_DUE_DATE_FORMAT, KEY_WORK_ESTIMATE, KEY_ENVIRONMENT,
                                                                    KEY_WATCHERS, KEY_LINKTO, KEY_AFFECTS_VERSIONS, KEY_FIX_VERSIONS,
                                                                    KEY_VOTE, KEY_LOG_WORK_DONE, KEY_SECURITY_LEVEL, KEY_ATTACHMENTS,
                                                                    KEY_STRIP_COMMENTS, KEY_VIEWABLE, KEY_WORKFLOW,
                                                                    KEY_WORKLOG_VIEWABLE_GROUP, KEY_WORKLOG_VIEWABLE_ROLE,
                                                                    KEY_WORKLOG_KEEP_ESTIMATE, KEY_WORKLOG_TIME_SPENT,
                                                                    KEY_WORKLOG_NEW_REMAINING_ESTIMATE, KEY_WORKLOG_START_DATE,
                                                                    KEY_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS };
    public final static String[] CUSTOM_DIRECTIVES = { KEY_NOTIFY_ON_EDIT };
    public final static String DEFEAT_REPORTER_OVERRIDE_CHECK = "_jemh_defeatReporterOverrideCheck";

    /**
     * return a display name to tag to your handler, for logging purposes.
     *
     * @return a name, never null.
     */
    public String getName();

    /**
     * initialize the field processor with the contexts of this processors execution.
     *
     * @param configuration
     *        the handler configuration
     * @param issueRecord
     *        the issue record
     * @param message
     *        the message being processed
     */
    public void init(EMHConfiguration configuration, GenericValue issueRecord, Message message);

    /**
     * return a list of maps whose keys are directive names, and values are whatever the directive needs to pass through.
     *
     * Which MUST include a value Object for key "wl" if you want any work log entries created.  The value is a String value that would be readable by
     * JIRA TimeTracker, which would look like "1d", "1 d", "1w 2d", "1h 30m", etc.
     *
     * @throws MessagingException
     * @throws InvalidDirectiveDataException
     * @throws EMHProcessingFailureException
     */
    public List<Map<String, Object>> extractFieldsAndBody() throws MessagingException, InvalidDirectiveDataException, EMHProcessingFailureException;

    /**
     * Get the issue that this field processor knows something about.  Callers of this interface's methods should call this method after extractFieldsAndBody() to receive the object created
     * (or updated in the handling...) for comment processing.
     *
     * @param fields
     *        LinkedHashMap to preserve output ordering of the fields
     * @param errorHandler
     *        the message error handler
     * @param events
     *        the events raised during processing
     * @return the issue
     *
     * @throws InvalidDirectiveDataException
     */
    public MutableIssue getIssueObject(Map<String, Object> fields, MessageErrorHandler errorHandler, List<EMHEventWrapper> events) throws InvalidDirectiveDataException;

    /**
     * Performs an action after a comment has been added- such as close, etc
     *
     * @param issue
     *        the issue the comment was added to, or the changeItems represent. Never null.
     * @param changeItems
     *        the change items
     * @param fields
     *        the Hashmap of directives that tell the processor what to do.
     * @param events
     *        the events raised during processing
     * @return the comment, may be null
     */
    public Comment handleCommentOrPostIssueCreationActions(MutableIssue issue, Collection<ChangeItemBean> changeItems, Map<String, Object> fields, List<EMHEventWrapper> events);

    /**
     * Return the parse priority of this handler. The processors will be executed in ascending order of priority.  May go negative (which is fine)
     */
    public int getParsePriority();

    /**
     * Return the count of directives processed for this message
     */
    public int getDirectiveCount();

    public List<DirectiveHint> getFailureHints();

    public boolean isNotifyOnEdit();

    public void setNotifyOnEdit(boolean isNotifyOnEdit);

    /**
     * get the override recipient for a hintogram email for this message.
     *
     * @return the email address or null if not set
     */
    public String getOverrideHintOgramRecipient();
}
