/*
 * Active Objects column definitions for a configuration record. It holds statuses to ignore,
 * sender address regular expressions, an unresolved-issue time limit, the target project,
 * components and reporter, the workflow action and resolution used to resolve an issue,
 * notification types, and one auto-close flag.
 */
package com.rentavan.jira.emh.api.ao;

public interface IJEMHNagiosConfigurationEntityDef
{
    public void setSearchFilterIgnoresStatuses(String statuses);
    public String getSearchFilterIgnoresStatuses();

    /**
     * Several expressions share this one String column. This interface does not fix a separator or
     * format for them.
     */
    public void setFromEmailAddressRegexps(String emailRegexps);
    public String getFromEmailAddressRegexps();
    
    public void setUnresolvedIssueTimeLimit(String timeLimit);
    public String getUnresolvedIssueTimeLimit();
    
    public void setNagiosProject(String nagiosProject);
    public String getNagiosProject();
    
    public void setNagiosComponents(String nagiosComponents);
    public String getNagiosComponents();
    
    public void setNagiosReporter(String nagiosReporter);
    public String getNagiosReporter();
    
    public void setResolvedWorkflowAction(String resolvedWorkflowAction);
    public String getResolvedWorkflowAction();
    
    public void setResolvedWorkflowResolution(String resolvedWorkflowResolution);
    public String getResolvedWorkflowResolution();
    
    public void setNotificationTypes(String NotificationTypes);
    public String getNotificationTypes();
    
    /**
     * This is the only boolean setting. Every other column here, including the time limit, is
     * stored as text.
     */
    public void setAutoCloseOrphanOkMessages(boolean autoClose);
    public boolean isAutoCloseOrphanOkMessages();
}
