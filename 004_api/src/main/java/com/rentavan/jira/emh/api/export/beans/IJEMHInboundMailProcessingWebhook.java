package com.rentavan.jira.emh.api.export.beans;

import java.sql.Timestamp;

/** Serialization container describing the outcome of inbound mail
    processing, for delivery to a webhook endpoint.
 */
public interface IJEMHInboundMailProcessingWebhook {

    /**
     * Outcome flag for the whole mail, separate from the filter outcome text below.
     */
    public boolean isProcessedSuccessfully();

    public void setProcessedSuccessfully(boolean val);    


    public String getEmailSubject(); 
    public void setEmailSubject(String val);
    
    
    public String getEmailSenderAddress();
    public void setEmailSenderAddress(String val);
    
    public String getCatchEmailAddress();
    public void setCatchEmailAddress(String val);
    
    
    //*** ISSUES THAT COME RELATED TO THIS TRANSACTION ***/  
    //parent issue key under which some actions were affected if any
    public String getParentIssueKey();
    public void setParentIssueKey(String val);
    
    //comments
    public String[] getCommentedIssueKeys();
    /**
     * Commented, created and updated keys are separate arrays. Per the comments, an issue created
     * in this transaction is not listed among the updated ones.
     */
    public void setCommentedIssueKeys(String[] vals);
    
    //issues that were created first time
    public String[] getCreatedIssueKeys();
    public void setCreatedIssueKeys(String[] vals);
    
    //issues that somehow, anyhow were updated (but not created)
    public String[] getUpdatedIssueKeys();
    public void setUpdatedIssueKeys(String[] vals);
    
    
    //*** FILTERS THAT COME RELATED TO THIS TRANSACTION ***/
    public String getProcessedOutcome();
    /**
     * Outcome and filter name, action and reason describe the filter that acted on this mail.
     */
    public void setProcessedOutcome(String val);
    
    public String getFilterName();
    public void setFilterName(String val);
    
    public String getFilterAction();
    public void setFilterAction(String val);
    
    public String getFilterReason();
    public void setFilterReason(String val);
    
    /**
     * Link to the audit entry for this transaction, kept as text.
     */
    public void setAuditEntryLink(String val);
    public String getAuditEntryLink();
    
    
    //THE ID OF THE RULE THAT CAUGHT THIS TRANSACTION
    public int getProfileId();
    /**
     * The rule id is an int, while the audit event id is a long.
     */
    public void setProfileId(int profileId);
    
    //OPTIONAL ITEMS TO ACCOMPANY THE PAYLOAD 
    public void setHints(String[] hints);
    /**
     * Hints are optional, so implementations may hold null here.
     */
    public String[] getHints();


    /** When the mail ended up being processed */
    public Timestamp getTimestamp();
    /**
     * java.sql.Timestamp keeps nanoseconds beyond the millisecond precision of java.util.Date.
     */
    public void setTimestamp(final Timestamp val);
    
    /** To select any particular event trail leading to outcomes */
    public long getAuditEventId();
    public void setAuditEventId(long val);

    
}
