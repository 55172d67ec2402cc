package com.rentavan.jira.emh.api.integration.beans;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.sql.Timestamp;

/**
 * Used to store the result of a single message run.
 * 
 */
public class AuditEventBean
{
    /**
     * A plain holder for one message run. Every field starts at its Java default (null, 0 or
     * false), and the setters store values without checks, so a partly filled bean is possible and
     * readers must allow for null strings and Timestamps.
     */
    private String fCreatedBy;
    /**
     * Timestamp objects are mutable and are stored and returned by reference. A caller that calls
     * setTime on one it passed in or got back changes this bean too.
     */
    private Timestamp fUpdated;
    private String fUpdatedBy;
    
    private int fID;
    private int fProcessingTime;
    private String fProject;
    private String fIssueKey;
    private String fEmailSubject;
    private String fFromAddress;
    private String fFromDomain;
    private String fToAddress;
    private String fCcAddress;
    private boolean fIsHintSent;
    private boolean fIsProcessedOK;
    private boolean fIsRejected;
    private boolean fIsForwarded;
    private String fException;
    private boolean fIsHandled;
    private boolean fIsCanHandle;
    private boolean fIsDoDelete;

    /**
     * These counts are independent of the issue lists below. Nothing here keeps createdCount equal
     * to the number of keys held in createdIssues, or the other pairs in step.
     */
    private int fCreatedCount;
    private int fUpdatedCount;
    private int fCommentedCount;
    private int fRejectedCount;
    
    private boolean fIsNotifiedSender;
    private String fHintogramRecipient;
    private int fAttachmentCount;
    private String fFilterReason;
    private String fFilterName;
    private String fFilterAction;
    
    private String fJemhVersion;
    private String fJiraVersion;
    private String fJiraBuildNumber;
    
    /**
     * The issue lists are single strings, and no separator or format is enforced when they are
     * set.
     */
    private String fCreatedIssues;
    private String fUpdatedIssues;
    private String fCommentedIssues;
    /**
     * A long, unlike the int counts and ids, so sizes above 2,147,483,647 bytes still fit.
     */
    private long fMessageSize;
    
    private boolean fIsRealRun;
    private boolean fIsSigned;
    
    private String fRejectReason;
    private String fProcessingOutcome;
    private String fStatus;
    private String fReport;
    private int fProfileId;
    private boolean fIsReprocessed;
    private boolean fIsPreprocessed;
    
    /**
     * Null until setReprocDate is called. Nothing here ties it to the reprocessed flag or to the
     * reproc profile and next ids.
     */
    private Timestamp fReprocDate;
    
    private int fReprocProfileId;
    private int fReprocNextId;
    /**
     * The only boxed id, so it is null until set, whereas the int ids and counts read as 0 when
     * never set.
     */
    private Long fRelatedIssueId;
    private String fMappingRuleType;
    private String fMappingRuleValue;
    private int fEmailSource;
    private String fEmailSourceUserKey;
    private String fProcessorDetail;
    
    private Timestamp fCreated;
    
    private String fFieldProcessor;
    private String fFieldProcessorKey;

    /**
     * Setter beans
     */
    
    
    /**
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy)
    {
        this.fCreatedBy = createdBy;
    }



    /**
     * @param updated the updated to set
     */
    public void setUpdated(Timestamp updated)
    {
        this.fUpdated = updated;
    }



    /**
     * @param updatedBy the updatedBy to set
     */
    public void setUpdatedBy(String updatedBy)
    {
        this.fUpdatedBy = updatedBy;
    }



    /**
     * @param id the id to set
     */
    public void setID(int id)
    {
        this.fID = id;
    }



    /**
     * @param processingTime the processingTime to set
     */
    public void setProcessingTime(int processingTime)
    {
        this.fProcessingTime = processingTime;
    }



    /**
     * @param project the project to set
     */
    public void setProject(String project)
    {
        this.fProject = project;
    }



    /**
     * @param issueKey the issueKey to set
     */
    public void setIssueKey(String issueKey)
    {
        // The issue key and relatedIssueId are set separately, and this bean does not check that
        // they refer to the same issue.
        this.fIssueKey = issueKey;
    }



    /**
     * @param emailSubject the emailSubject to set
     */
    public void setEmailSubject(String emailSubject)
    {
        this.fEmailSubject = emailSubject;
    }



    /**
     * @param fromAddress the fromAddress to set
     */
    public void setFromAddress(String fromAddress)
    {
        this.fFromAddress = fromAddress;
    }



    /**
     * @param fromDomain the fromDomain to set
     */
    public void setFromDomain(String fromDomain)
    {
        this.fFromDomain = fromDomain;
    }



    /**
     * @param toAddress the toAddress to set
     */
    public void setToAddress(String toAddress)
    {
        this.fToAddress = toAddress;
    }



    /**
     * @param ccAddress the ccAddress to set
     */
    public void setCcAddress(String ccAddress)
    {
        this.fCcAddress = ccAddress;
    }



    /**
     * @param isHintSent the isHintSent to set
     */
    public void setIsHintSent(boolean isHintSent)
    {
        // The boolean setters carry an "Is" prefix while the matching getters use plain "is"
        // names, e.g. setIsHintSent with isHintSent. Introspection sees a write-only "isHintSent"
        // and a read-only "hintSent", so name-based mapping must be told they are the same value.
        this.fIsHintSent = isHintSent;
    }



    /**
     * @param isProcessedOK the isProcessedOK to set
     */
    public void setIsProcessedOK(boolean isProcessedOK)
    {
        this.fIsProcessedOK = isProcessedOK;
    }



    /**
     * @param isRejected the isRejected to set
     */
    public void setIsRejected(boolean isRejected)
    {
        this.fIsRejected = isRejected;
    }



    /**
     * @param isForwarded the isForwarded to set
     */
    public void setIsForwarded(boolean isForwarded)
    {
        this.fIsForwarded = isForwarded;
    }



    /**
     * @param exception the exception to set
     */
    public void setException(String exception)
    {
        this.fException = exception;
    }



    /**
     * @param isHandled the isHandled to set
     */
    public void setIsHandled(boolean isHandled)
    {
        this.fIsHandled = isHandled;
    }



    /**
     * @param isCanHandle the isCanHandle to set
     */
    public void setIsCanHandle(boolean isCanHandle)
    {
        this.fIsCanHandle = isCanHandle;
    }



    /**
     * @param isDoDelete the isDoDelete to set
     */
    public void setIsDoDelete(boolean isDoDelete)
    {
        this.fIsDoDelete = isDoDelete;
    }



    /**
     * @param createdCount the createdCount to set
     */
    public void setCreatedCount(int createdCount)
    {
        this.fCreatedCount = createdCount;
    }



    /**
     * @param updatedCount the updatedCount to set
     */
    public void setUpdatedCount(int updatedCount)
    {
        this.fUpdatedCount = updatedCount;
    }



    /**
     * @param commentedCount the commentedCount to set
     */
    public void setCommentedCount(int commentedCount)
    {
        this.fCommentedCount = commentedCount;
    }



    /**
     * @param rejectedCount the rejectedCount to set
     */
    public void setRejectedCount(int rejectedCount)
    {
        this.fRejectedCount = rejectedCount;
    }



    /**
     * @param isNotifiedSender the isNotifiedSender to set
     */
    public void setIsNotifiedSender(boolean isNotifiedSender)
    {
        this.fIsNotifiedSender = isNotifiedSender;
    }



    /**
     * @param hintogramRecipient the hintogramRecipient to set
     */
    public void setHintogramRecipient(String hintogramRecipient)
    {
        this.fHintogramRecipient = hintogramRecipient;
    }



    /**
     * @param attachmentCount the attachmentCount to set
     */
    public void setAttachmentCount(int attachmentCount)
    {
        this.fAttachmentCount = attachmentCount;
    }



    /**
     * @param filterReason the filterReason to set
     */
    public void setFilterReason(String filterReason)
    {
        this.fFilterReason = filterReason;
    }



    /**
     * @param filterName the filterName to set
     */
    public void setFilterName(String filterName)
    {
        this.fFilterName = filterName;
    }



    /**
     * @param fFilterAction the fFilterAction to set
     */
    public void setFilterAction(String fFilterAction)
    {
        // The parameter has the same name as the field, so "this." is required. Without it the
        // parameter would be assigned to itself and the field would stay null.
        this.fFilterAction = fFilterAction;
    }



    /**
     * @param jemhVersion the jemhVersion to set
     */
    public void setJemhVersion(String jemhVersion)
    {
        this.fJemhVersion = jemhVersion;
    }



    /**
     * @param jiraVersion the jiraVersion to set
     */
    public void setJiraVersion(String jiraVersion)
    {
        this.fJiraVersion = jiraVersion;
    }



    /**
     * @param jiraBuildNumber the jiraBuildNumber to set
     */
    public void setJiraBuildNumber(String jiraBuildNumber)
    {
        this.fJiraBuildNumber = jiraBuildNumber;
    }



    /**
     * @param createdIssues the createdIssues to set
     */
    public void setCreatedIssues(String createdIssues)
    {
        this.fCreatedIssues = createdIssues;
    }



    /**
     * @param updatedIssues the updatedIssues to set
     */
    public void setUpdatedIssues(String updatedIssues)
    {
        this.fUpdatedIssues = updatedIssues;
    }



    /**
     * @param commentedIssues the commentedIssues to set
     */
    public void setCommentedIssues(String commentedIssues)
    {
        this.fCommentedIssues = commentedIssues;
    }



    /**
     * @param messageSize the messageSize to set
     */
    public void setMessageSize(long messageSize)
    {
        this.fMessageSize = messageSize;
    }



    /**
     * @param isRealRun the isRealRun to set
     */
    public void setIsRealRun(boolean isRealRun)
    {
        this.fIsRealRun = isRealRun;
    }



    /**
     * @param isSigned the isSigned to set
     */
    public void setIsSigned(boolean isSigned)
    {
        this.fIsSigned = isSigned;
    }



    /**
     * @param rejectReason the rejectReason to set
     */
    public void setRejectReason(String rejectReason)
    {
        this.fRejectReason = rejectReason;
    }



    /**
     * @param processingOutcome the processingOutcome to set
     */
    public void setProcessingOutcome(String processingOutcome)
    {
        this.fProcessingOutcome = processingOutcome;
    }



    /**
     * @param status the status to set
     */
    public void setStatus(String status)
    {
        this.fStatus = status;
    }



    /**
     * @param report the report to set
     */
    public void setReport(String report)
    {
        // Stores the raw report text, while getReport returns a parsed JSONObject. Getter and
        // setter therefore do not form one JavaBeans property of a single type.
        this.fReport = report;
    }



    /**
     * @param profileId the profileId to set
     */
    public void setProfileId(int profileId)
    {
        // A primitive, so an unset profile id reads as 0, the same as the reproc ids below.
        this.fProfileId = profileId;
    }



    /**
     * @param isReprocessed the isReprocessed to set
     */
    public void setIsReprocessed(boolean isReprocessed)
    {
        this.fIsReprocessed = isReprocessed;
    }



    /**
     * @param isPreprocessed the isPreprocessed to set
     */
    public void setIsPreprocessed(boolean isPreprocessed)
    {
        this.fIsPreprocessed = isPreprocessed;
    }



    /**
     * @param reprocDate the reprocDate to set
     */
    public void setReprocDate(Timestamp reprocDate)
    {
        this.fReprocDate = reprocDate;
    }



    /**
     * @param reprocProfileId the reprocProfileId to set
     */
    public void setReprocProfileId(int reprocProfileId)
    {
        this.fReprocProfileId = reprocProfileId;
    }



    /**
     * @param reprocNextId the reprocNextId to set
     */
    public void setReprocNextId(int reprocNextId)
    {
        this.fReprocNextId = reprocNextId;
    }



    /**
     * @param relatedIssueId the relatedIssueId to set
     */
    public void setRelatedIssueId(Long relatedIssueId)
    {
        this.fRelatedIssueId = relatedIssueId;
    }



    /**
     * @param mappingRuleType the mappingRuleType to set
     */
    public void setMappingRuleType(String mappingRuleType)
    {
        this.fMappingRuleType = mappingRuleType;
    }



    /**
     * @param mappingRuleValue the mappingRuleValue to set
     */
    public void setMappingRuleValue(String mappingRuleValue)
    {
        this.fMappingRuleValue = mappingRuleValue;
    }



    /**
     * @param emailSource the emailSource to set
     */
    public void setEmailSource(int emailSource)
    {
        // Kept as a raw int, and no range is enforced here.
        this.fEmailSource = emailSource;
    }



    /**
     * @param emailSourceUserKey the emailSourceUserKey to set
     */
    public void setEmailSourceUserKey(String emailSourceUserKey)
    {
        this.fEmailSourceUserKey = emailSourceUserKey;
    }



    /**
     * @param processorDetail the processorDetail to set
     */
    public void setProcessorDetail(String processorDetail)
    {
        this.fProcessorDetail = processorDetail;
    }



    /**
     * @param created the created to set
     */
    public void setCreated(Timestamp created)
    {
        this.fCreated = created;
    }



    /**
     * @param fieldProcessor the fieldProcessor to set
     */
    public void setFieldProcessor(String fieldProcessor)
    {
        this.fFieldProcessor = fieldProcessor;
    }



    /**
     * @param fieldProcessorKey the fieldProcessorKey to set
     */
    public void setFieldProcessorKey(String fieldProcessorKey)
    {
        this.fFieldProcessorKey = fieldProcessorKey;
    }



    /**
     * Getter beans
     */
    
    
    /**
     * @return the created
     */
    public Timestamp getCreated()
    {
        return fCreated;
    }

    /**
     * @return the createdBy
     */
    public String getCreatedBy()
    {
        return fCreatedBy;
    }



    /**
     * @return the updated
     */
    public Timestamp getUpdated()
    {
        return fUpdated;
    }



    /**
     * @return the updatedBy
     */
    public String getUpdatedBy()
    {
        return fUpdatedBy;
    }



    /**
     * @return the id
     */
    public int getID()
    {
        // Introspection keeps a name that starts with two capitals unchanged, so this getter
        // exposes a property called "ID", not "id".
        return fID;
    }



    /**
     * @return the processingTime
     */
    public int getProcessingTime()
    {
        return fProcessingTime;
    }



    /**
     * @return the project
     */
    public String getProject()
    {
        return fProject;
    }



    /**
     * @return the issueKey
     */
    public String getIssueKey()
    {
        return fIssueKey;
    }



    /**
     * @return the emailSubject
     */
    public String getEmailSubject()
    {
        return fEmailSubject;
    }



    /**
     * @return the fromAddress
     */
    public String getFromAddress()
    {
        return fFromAddress;
    }



    /**
     * @return the fromDomain
     */
    public String getFromDomain()
    {
        return fFromDomain;
    }



    /**
     * @return the toAddress
     */
    public String getToAddress()
    {
        return fToAddress;
    }



    /**
     * @return the ccAddress
     */
    public String getCcAddress()
    {
        return fCcAddress;
    }



    /**
     * @return the isHintSent
     */
    public boolean isHintSent()
    {
        return fIsHintSent;
    }



    /**
     * @return the isProcessedOK
     */
    public boolean isProcessedOK()
    {
        return fIsProcessedOK;
    }



    /**
     * @return the isRejected
     */
    public boolean isRejected()
    {
        return fIsRejected;
    }



    /**
     * @return the isForwarded
     */
    public boolean isForwarded()
    {
        return fIsForwarded;
    }



    /**
     * @return the exception
     */
    public String getException()
    {
        return fException;
    }



    /**
     * @return the isHandled
     */
    public boolean isHandled()
    {
        return fIsHandled;
    }



    /**
     * @return the isCanHandle
     */
    public boolean isCanHandle()
    {
        return fIsCanHandle;
    }



    /**
     * @return the isDoDelete
     */
    public boolean isDoDelete()
    {
        return fIsDoDelete;
    }



    /**
     * @return the fFieldProcessor
     */
    public String getFieldProcessor()
    {
        return fFieldProcessor;
    }



    /**
     * @return the fFieldProcessorKey
     */
    public String getFieldProcessorKey()
    {
        return fFieldProcessorKey;
    }



    /**
     * @return the createdCount
     */
    public int getCreatedCount()
    {
        return fCreatedCount;
    }



    /**
     * @return the updatedCount
     */
    public int getUpdatedCount()
    {
        return fUpdatedCount;
    }



    /**
     * @return the commentedCount
     */
    public int getCommentedCount()
    {
        return fCommentedCount;
    }



    /**
     * @return the rejectedCount
     */
    public int getRejectedCount()
    {
        return fRejectedCount;
    }



    /**
     * @return the isNotifiedSender
     */
    public boolean isNotifiedSender()
    {
        return fIsNotifiedSender;
    }



    /**
     * @return the hintogramRecipient
     */
    public String getHintogramRecipient()
    {
        return fHintogramRecipient;
    }



    /**
     * @return the attachmentCount
     */
    public int getAttachmentCount()
    {
        return fAttachmentCount;
    }



    /**
     * @return the filterReason
     */
    public String getFilterReason()
    {
        return fFilterReason;
    }



    /**
     * @return the filterName
     */
    public String getFilterName()
    {
        return fFilterName;
    }



    /**
     * @return the fFilterAction
     */
    public String getFilterAction()
    {
        return fFilterAction;
    }



    /**
     * @return the jemhVersion
     */
    public String getJemhVersion()
    {
        return fJemhVersion;
    }



    /**
     * @return the jiraVersion
     */
    public String getJiraVersion()
    {
        return fJiraVersion;
    }



    /**
     * @return the jiraBuildNumber
     */
    public String getJiraBuildNumber()
    {
        return fJiraBuildNumber;
    }



    /**
     * @return the createdIssues
     */
    public String getCreatedIssues()
    {
        return fCreatedIssues;
    }



    /**
     * @return the updatedIssues
     */
    public String getUpdatedIssues()
    {
        return fUpdatedIssues;
    }



    /**
     * @return the commentedIssues
     */
    public String getCommentedIssues()
    {
        return fCommentedIssues;
    }



    /**
     * @return the messageSize
     */
    public long getMessageSize()
    {
        return fMessageSize;
    }



    /**
     * @return the isRealRun
     */
    public boolean isRealRun()
    {
        return fIsRealRun;
    }



    /**
     * @return the isSigned
     */
    public boolean isSigned()
    {
        return fIsSigned;
    }



    /**
     * @return the rejectReason
     */
    public String getRejectReason()
    {
        return fRejectReason;
    }



    /**
     * @return the processingOutcome
     */
    public String getProcessOutcome()
    {
        // Named getProcessOutcome while the setter is setProcessingOutcome. Introspection
        // therefore reports a read-only "processOutcome" and a write-only "processingOutcome", so
        // code that copies properties by name will not carry this value across.
        return fProcessingOutcome;
    }



    /**
     * @return the status
     */
    public String getStatus()
    {
        return fStatus;
    }



    /**
     * @return the report
     * @throws JSONException 
     */
    public JSONObject getReport() throws JSONException
    {
        // Parses the stored report text on every call, so each caller gets a new JSONObject and
        // changes to it never reach the stored string. Text that is not a JSON object makes this
        // throw JSONException instead of returning a value. An unset report returns null.
        if (fReport == null)
        {
            return null;
        }
        return new JSONObject(fReport);
    }



    /**
     * @return the profileId
     */
    public int getProfileId()
    {
        return fProfileId;
    }



    /**
     * @return the isReprocessed
     */
    public boolean isReprocessed()
    {
        return fIsReprocessed;
    }



    /**
     * @return the isPreprocessed
     */
    public boolean isPreprocessed()
    {
        return fIsPreprocessed;
    }



    /**
     * @return the reprocDate
     */
    public Timestamp getReprocDate()
    {
        return fReprocDate;
    }



    /**
     * @return the reprocProfileId
     */
    public int getReprocProfileId()
    {
        return fReprocProfileId;
    }



    /**
     * @return the reprocNextId
     */
    public int getReprocNextId()
    {
        return fReprocNextId;
    }



    /**
     * @return the relatedIssueId
     */
    public Long getRelatedIssueId()
    {
        return fRelatedIssueId;
    }



    /**
     * @return the mappingRuleType
     */
    public String getMappingRuleType()
    {
        return fMappingRuleType;
    }



    /**
     * @return the mappingRuleValue
     */
    public String getMappingRuleValue()
    {
        return fMappingRuleValue;
    }



    /**
     * @return the emailSource
     */
    public int getEmailSource()
    {
        return fEmailSource;
    }



    /**
     * @return the emailSourceUserKey
     */
    public String getEmailSourceUserKey()
    {
        return fEmailSourceUserKey;
    }



    /**
     * @return the processorDetail
     */
    public String getProcessorDetail()
    {
        return fProcessorDetail;
    }
    
    
    
    
}
