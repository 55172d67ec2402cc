package com.rentavan.jira.emh.engine;

import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class DirectiveHint
{
	/* project permissions */
	/** permission used to administer a project */
    public static final int ADMINISTER               = 0;
    /** permission used to see that a project exists and click through to view details */
    public static final int USE                      = 1;
    /** a system administrator (e.g. this is a JIRA/EMH system setting, not project specific) */
    public static final int SYSTEM_ADMIN             = 44;
    /** a project administrator */
    public static final int PROJECT_ADMIN            = 23;
    
    /* issue permissions */
    /** permission to browse an issue */
	public static final int BROWSE = 10;
    /** permission to create issues of any type */
	public static final int CREATE_ISSUE = 11;
    /** permission to edit an issue's summary, type, priority, etc */
	public static final int EDIT_ISSUE = 12;
    /** permission to assign issues to any user */
	public static final int ASSIGN_ISSUE = 13;
    /** permission to resolve and reopen issues */
	public static final int RESOLVE_ISSUE = 14;
    /** permission to comment issues */
	public static final int COMMENT_ISSUE = 15;
    /** permission to delete issues of any type */
	public static final int DELETE_ISSUE = 16;
    /** permission to be a target for assignment */
	public static final int ASSIGNABLE_USER = 17;
    /** permission to close issues */
	public static final int CLOSE_ISSUE = 18;
    /** permission to adding attachments to an issue */
	public static final int CREATE_ATTACHMENT = 19;
    /** permission to logging work for an issue */
	public static final int WORK_ISSUE = 20;
    /** permission to link one issue to another */
	public static final int LINK_ISSUE = 21;
    /** permission to create and share queries and favorite (individual) issue filters */
	public static final int CREATE_SHARED_OBJECTS = 22;
    /** permission to manage group queries and email subscriptions */
	public static final int MANAGE_GROUP_FILTER_SUBSCRIPTIONS = 24;
	/** permission to edit any "other" user's comments */
    public static final int COMMENT_EDIT_ALL        = 34;
    /** permission to edit their own user's comments */
    public static final int COMMENT_EDIT_OWN        = 35;
    /** permission to move an issue type (e.g., a bug to an enhancement) */
	public static final int MOVE_ISSUE = 25;
    /** permission to set an issue's security level */
	public static final int SET_ISSUE_SECURITY = 26;
    /** permission to have a user picker custom field */
	public static final int USER_PICKER = 27;
    /** permission to schedule issues */
	public static final int SCHEDULE_ISSUE = 28;
    /** permission to view links to view revisions controlled by a version control system */
	public static final int VIEW_VERSION_CONTROL = 29;
    /** permission to modify an issue's reporter */
	public static final int MODIFY_REPORTER = 30;
    /** permission to view the number of voters for an issue */
	public static final int VIEW_VOTERS_AND_WATCHERS = 31;
    /** permission to show and ability to manage users who "watch" an issue */
	public static final int MANAGE_WATCHER_LIST = 32;
    /** permission to be able to perform bulk changes on issues */
	public static final int BULK_CHANGE = 33;
	
    /** permission to delete any "other" user's comments */
    public static final int COMMENT_DELETE_ALL       = 36;
    /** permission to delete their own user's comments */
    public static final int COMMENT_DELETE_OWN       = 37;
    /** permission to delete any "other" user's attachments */
    public static final int ATTACHMENT_DELETE_ALL    = 38;
    /** permission to delete their own attachments */
    public static final int ATTACHMENT_DELETE_OWN    = 39;
    
    /** permission to add work logs and changing their own work logs */
    public static final int WORKLOG_EDIT_OWN         = 40;
    /** permission to edit all work logs */
    public static final int WORKLOG_EDIT_ALL         = 41;
    /** permission to delete own work logs */
    public static final int WORKLOG_DELETE_OWN         = 42;
    /** permission to delete all work logs */
    public static final int WORKLOG_DELETE_ALL         = 43;
    
    /** no reporter property was set on the issue that was rejected */
    public static final int NO_REPORTER_SET          = 1000;
    /** the 'from' email address did not match a user in JIRA and there was no
     * defined reporter set in EMH
     */
    public static final int UNABLE_TO_FIND_USER      = 1001;
    

    private String fHintMessage;
    private String fProvidedValue;
    private List<Object> fValidValues;
    private Exception fException;
    private boolean fCausedRejection;
    private int fMissingPrivilegeID = 0;
    
    public DirectiveHint(String hint, String providedValue, List<Object> validValues, Exception e) {
        this.fHintMessage = hint;
        this.fProvidedValue = providedValue;
        this.fValidValues = validValues;
        this.fException = e;
    }
    
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this);
    }

    public void setHintID(int id) {
        fMissingPrivilegeID = id;
    }
    public int getHintID() {
        return fMissingPrivilegeID;
    }
    
    public String getHintMessage() {
        return this.fHintMessage;
    }

    public String getProvidedValue() {
        return this.fProvidedValue;
    }

    public List<Object> getValidValues() {
        return this.fValidValues;
    }



    public Exception getException() {
        return this.fException;
    }
    
    public String getExceptionMessage() {
        String message = null;
        if(this.fException != null && this.fException.getMessage() != null) {
            message = this.fException.getMessage();
        }
        return message;
    }
    
    
    public StackTraceElement getFirstStackElement() {
        StackTraceElement ste = null;
        if(this.fException != null && this.fException.getStackTrace()[0] != null) {
            ste = this.fException.getStackTrace()[0];
        }
        return ste;
    }
    
    public void setCausedRejection(boolean val) {
        this.fCausedRejection = val;

    }

    public boolean getCausedRejection() {
        return this.fCausedRejection;
    }
}
