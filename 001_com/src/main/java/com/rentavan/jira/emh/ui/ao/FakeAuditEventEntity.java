/*
 * Holds the audit record of one processed email entirely in memory. It implements the
 * JEMHAuditEventEntity contract with plain fields, so it can be serialized through JAXB or Jackson
 * without an ActiveObjects entity manager behind it. Each interface getter returns its field and
 * each setter stores into it, with no validation or conversion. The copy constructor snapshots a
 * subset of another entity's values. The persistence members (save, init, the entity manager and
 * type, property listeners) do nothing or return null, and getID, isPreprocessed and getMessageId
 * return fixed values whatever was set.
 */
package com.rentavan.jira.emh.ui.ao;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.beans.PropertyChangeListener;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * JAXB can treat instances as a root element. Jackson leaves out any property whose getter returns
 * null, so unset object fields such as the report or related issue id vanish from JSON. Primitive
 * int, long and boolean properties always appear, as 0 or false when unset.
 */
@XmlRootElement
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class FakeAuditEventEntity implements JEMHAuditEventEntity {
    private Timestamp fCreated;
    private String fCreatedBy;
    private Timestamp fUpdated;
    private String fUpdatedBy;
    private String fIssueKey;
    private String fEmailSubject;
    private String fFromAddress;
    private String fToAddress;
    /**
     * Kept exactly as passed in; setCcAddress names its parameter csv, but nothing here splits,
     * trims or checks the text.
     */
    private String fCcAddress;
    private boolean fHintSent;
    private boolean fProcessedOK;
    private boolean fRejected;
    private String fException;
    private boolean fHandled;
    private boolean fCanHandle;
    private boolean fDoDelete;
    private String fFieldProcessor;
    private int fCreatedCount;
    private int fUpdatedCount;
    private int fCommentedCount;
    private boolean fNotifiedSender;
    /**
     * Like the other String fields, this stays null until its setter runs; the copy constructor
     * never fills it.
     */
    private String fHintogramRecipient;
    private String fFilterReason;
    private String fFilterName;
    private String fFilterAction;
    private int fRejectedCount;
    private String fJemhVersion;
    private String fJiraVersion;
    private String fJiraBuildNumber;
    /**
     * The created, updated and commented issue lists are each held as one unparsed string, and
     * their getters return that string as given.
     */
    private String fCreatedIssuesCSV;
    private String fUpdatedIssuesCSV;
    private String fCommentedIssuesCSV;
    /**
     * Backs getMessageSize and setMessageSize; because it is a long, sizes beyond the int range
     * are held without truncation.
     */
    private long fSize;
    private boolean fIsRealRun;
    private String fFromDomain;
    private int fAttachmentCount;
    private boolean fIsSigned;
    private String fRejectReason;
    private boolean fForwarded;
    private String fProcessOutcome;
    private int fProcessingTime;
    private boolean fWasReprocessed;
    private int fProfileId;
    /**
     * The reprocessing timestamp, profile id and next id are independent fields; nothing here ties
     * them to the reprocessed flag or to each other.
     */
    private Timestamp fReprocTimestamp;
    private int fReprocProfileId;
    private int fReprocNextId;
    /**
     * A boxed Long, so unlike the primitive ids it can be null, and it stays null until
     * setRelatedIssueId is called; Jackson then omits it.
     */
    private Long fRelatedIssueId;
    private String fMappingRuleType;
    private String fMappingRule;
    /**
     * An int code stored as passed to setEmailSource; this class gives the values no meaning and
     * does not range-check them.
     */
    private int fEmailSource;
    private String fEmailSourceUserKey;
    private String fProcessorDetail;
    private String fReport;
    private String fProject;
    private long fProjectId;
    private String fFieldProcessorKey;
    /**
     * Status and process outcome are each kept twice, as a name string and an int id; the setters
     * do not keep the pairs consistent, and the copy constructor copies both halves of each pair.
     */
    private int fStatusId;
    private String fStatus;
    private int fProcessOutcomeId;
    /**
     * Filled by setId and by the copy constructor from the source's getID(). It can be read back
     * only through getId, since getID returns -1.
     */
    private int fId;


    /** Default constructor for JAXB usage */
    public FakeAuditEventEntity() {
    }


    /** "Copy" constructor */
    public FakeAuditEventEntity(JEMHAuditEventEntity xt) {
        // Copies only the values set below. Flags, counts, versions, reprocessing and mapping-rule
        // data, the issue key and the other fields keep Java defaults (false, 0, null). The id
        // comes from the source's getID(), so copying another FakeAuditEventEntity yields an id of
        // -1, because that method ignores the stored field.
        setId(xt.getID());
        setCreated(xt.getCreated());
        setProfileId(xt.getProfileId());
        setCreatedIssues(xt.getCreatedIssues());
        setCommentedIssues(xt.getCommentedIssues());
        setStatus(xt.getStatus());
        setStatusId(xt.getStatusId());
        setProcessOutcome(xt.getProcessOutcome());
        setProcessOutcomeId(xt.getProcessOutcomeId());
        setFromAddress(xt.getFromAddress());
        setToAddress(xt.getToAddress());
        setCcAddress(xt.getCcAddress());
        setEmailSubject(xt.getEmailSubject());
        setAttachmentCount(xt.getAttachmentCount());
        setMessageSize(xt.getMessageSize());
        setFieldProcessor(xt.getFieldProcessor());
        setFilterName(xt.getFilterName());
        setFilterAction(xt.getFilterAction());
        setFilterReason(xt.getFilterReason());
        // Explicitly null, so a copy never carries a report, and Jackson leaves the report
        // property out of its JSON.
        setReport(null);
    }


    /**
     * Besides the copy constructor, this is the only way to populate fId.
     */
    public void setId(int i) {
        fId = i;
    }


    /**
     * Returns the stored id, unlike getID, which returns -1 whatever is set here.
     */
    public int getId() {
        return fId;
    }


    @Override
    public Timestamp getCreated() {
        return fCreated;
    }


    @Override
    public void setCreated(Timestamp created) {
        this.fCreated = created;
    }


    @Override
    public String getCreatedBy() {
        return fCreatedBy;
    }


    @Override
    public void setCreatedBy(String userId) {
        this.fCreatedBy = userId;
    }


    @Override
    public Timestamp getUpdated() {
        return fUpdated;
    }


    @Override
    public void setUpdated(Timestamp updated) {
        this.fUpdated = updated;
    }


    @Override
    public String getUpdatedBy() {
        return fUpdatedBy;
    }


    @Override
    public void setUpdatedBy(String userId) {
        this.fUpdatedBy = userId;
    }


    /**
     * Always -1 regardless of setId, so every instance reports the same id to callers that use the
     * interface method.
     */
    @Override
    public int getID() {
        return -1;
    }


    /**
     * Does nothing; an instance needs no setup after construction.
     */
    public void init() {
    }


    /**
     * Does nothing, so setter changes live only in this object and are not written anywhere.
     */
    @Override
    public void save() {
    }


    /**
     * There is no entity manager; callers must not dereference the result for this class.
     */
    public EntityManager getEntityManager() {
        return null;
    }


    /**
     * Returns null for any requested type X; there is no entity class to report.
     */
    public <X extends RawEntity<Integer>> Class<X> getEntityType() {
        return null;
    }


    /**
     * The listener is discarded, and no setter here fires change events.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }


    /**
     * Nothing to remove, since addPropertyChangeListener keeps no listeners.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }


    @Override
    public void setIssueKey(String key) {
        this.fIssueKey = key;
    }


    @Override
    public String getIssueKey() {
        return fIssueKey;
    }


    @Override
    public void setEmailSubject(String subject) {
        this.fEmailSubject = subject;
    }


    @Override
    public String getEmailSubject() {
        return fEmailSubject;
    }


    @Override
    public void setFromAddress(String address) {
        this.fFromAddress = address;
    }


    @Override
    public String getFromAddress() {
        return fFromAddress;
    }


    @Override
    public void setToAddress(String address) {
        this.fToAddress = address;
    }


    @Override
    public String getToAddress() {
        return fToAddress;
    }


    @Override
    public void setCcAddress(String csv) {
        this.fCcAddress = csv;
    }


    @Override
    public String getCcAddress() {
        return fCcAddress;
    }


    @Override
    public boolean isHintSent() {
        return fHintSent;
    }


    @Override
    public void setHintSent(boolean hintSent) {
        this.fHintSent = hintSent;
    }


    @Override
    public void setProcessedOK(boolean ok) {
        this.fProcessedOK = ok;
    }


    @Override
    public boolean isProcessedOK() {
        return fProcessedOK;
    }


    @Override
    public void setRejected(boolean wasRejected) {
        this.fRejected = wasRejected;
    }


    @Override
    public boolean isRejected() {
        return fRejected;
    }


    @Override
    public void setException(String ex) {
        this.fException = ex;
    }


    @Override
    public String getException() {
        return fException;
    }


    @Override
    public void setHandled(boolean b) {
        this.fHandled = b;
    }


    @Override
    public boolean isHandled() {
        return fHandled;
    }


    @Override
    public void setCanHandle(boolean b) {
        this.fCanHandle = b;
    }


    @Override
    public boolean isCanHandle() {
        return fCanHandle;
    }


    @Override
    public void setDoDelete(boolean val) {
        this.fDoDelete = val;
    }


    @Override
    public boolean isDoDelete() {
        return fDoDelete;
    }


    @Override
    public void setFieldProcessor(String name) {
        this.fFieldProcessor = name;
    }


    @Override
    public String getFieldProcessor() {
        return fFieldProcessor;
    }


    @Override
    public void setCreatedCount(int size) {
        this.fCreatedCount = size;
    }


    @Override
    public int getCreatedCount() {
        return fCreatedCount;
    }


    @Override
    public void setUpdatedCount(int size) {
        this.fUpdatedCount = size;
    }


    @Override
    public int getUpdatedCount() {
        return fUpdatedCount;
    }


    @Override
    public void setCommentedCount(int size) {
        this.fCommentedCount = size;
    }


    @Override
    public int getCommentedCount() {
        return fCommentedCount;
    }


    public void setNotifiedSender(boolean b) {
       this.fNotifiedSender = b;
    }


    @Override
    public boolean isNotifiedSender() {
        return fNotifiedSender;
    }


    @Override
    public void setHintogramRecipient(String recip) {
        this.fHintogramRecipient = recip;
    }


    @Override
    public String getHintogramRecipient() {
        return fHintogramRecipient;
    }


    @Override
    public void setFilterReason(String reason) {
        this.fFilterReason = reason;
    }


    @Override
    public String getFilterReason() {
        return fFilterReason;
    }


    @Override
    public void setFilterName(String filter) {
        this.fFilterName = filter;
    }


    @Override
    public String getFilterName() {
        return fFilterName;
    }


    @Override
    public void setFilterAction(String action) {
        this.fFilterAction = action;
    }


    @Override 
    public String getFilterAction() {
        return fFilterAction;
    }


    public void setRejectedCount(int size) {
        this.fRejectedCount = size;
    }


    @Override
    public int getRejectedCount() {
        return fRejectedCount;
    }


    @Override
    public void setJemhVersion(String jemhVersion) {
        this.fJemhVersion = jemhVersion;
    }


    @Override
    public String getJemhVersion() {
        return fJemhVersion;
    }


    @Override
    public void setJiraVersion(String jiraVersion) {
        this.fJiraVersion = jiraVersion;
    }


    @Override
    public String getJiraVersion() {
        return fJiraVersion;
    }


    @Override
    public void setJiraBuildNumber(String buildNumber) {
        this.fJiraBuildNumber = buildNumber;
    }


    @Override
    public String getJiraBuildNumber() {
        return fJiraBuildNumber;
    }


    @Override
    public void setCreatedIssues(String csv) {
        this.fCreatedIssuesCSV = csv;
    }


    @Override
    public String getCreatedIssues() {
        return fCreatedIssuesCSV;
    }


    @Override
    public void setUpdatedIssues(String csv) {
        this.fUpdatedIssuesCSV = csv;
    }


    @Override
    public String getUpdatedIssues() {
        return fUpdatedIssuesCSV;
    }


    @Override
    public void setCommentedIssues(String csv) {
        this.fCommentedIssuesCSV = csv;
    }


    @Override
    public String getCommentedIssues() {
        return fCommentedIssuesCSV;
    }


    /**
     * Writes fSize, which getMessageSize reads back; the copy constructor fills it from the
     * source's getMessageSize().
     */
    @Override
    public void setMessageSize(long length) {
        this.fSize = length;
    }


    @Override
    public long getMessageSize() {
        return fSize;
    }


    @Override
    public void setRealRun(boolean realRun) {
        this.fIsRealRun = realRun;
    }


    @Override
    public boolean isRealRun() {
        return fIsRealRun;
    }


    @Override
    public void setFromDomain(String domain) {
        this.fFromDomain = domain;
    }


    @Override
    public String getFromDomain() {
        return fFromDomain;
    }


    @Override
    public int getAttachmentCount() {
        return fAttachmentCount;
    }


    @Override
    public void setAttachmentCount(int count) {
        this.fAttachmentCount = count;
    }


    @Override
    public boolean isSigned() {
        return fIsSigned;
    }


    public void setSigned(boolean isit) {
        this.fIsSigned = isit;
    }


    @Override
    public void setRejectReason(String hintMessage) {
        this.fRejectReason = hintMessage;
    }


    @Override 
    public String getRejectReason() {
        return fRejectReason;
    }


    @Override
    public void setForwarded(boolean wasForwarded) {
        this.fForwarded = wasForwarded;
    }


    @Override
    public boolean isForwarded() {
        return fForwarded;
    }


    @Override
    public void setProcessOutcome(String name) {
        this.fProcessOutcome = name;
    }


    @Override
    public String getProcessOutcome() {
        return fProcessOutcome;
    }


    @Override
    public void setProcessOutcomeId(int id) {
        this.fProcessOutcomeId = id;
    }


    @Override
    public int getProcessOutcomeId() {
        return fProcessOutcomeId;
    }


    /**
     * Stored without conversion or range checks, so zero or negative values are kept as given.
     */
    @Override
    public void setProcessingTime(int millis) {
        this.fProcessingTime = millis;
    }


    @Override
    public int getProcessingTime() {
        return fProcessingTime;
    }


    @Override
    public int getProfileId() {
        return fProfileId;
    }


    @Override
    public void setProfileId(int val) {
        this.fProfileId = val;
    }


    @Override
    public boolean isReprocessed() {
        return fWasReprocessed;
    }


    /**
     * Sets fWasReprocessed, the flag that isReprocessed returns; it has no effect on
     * isPreprocessed, which stays false.
     */
    @Override
    public void setReprocessed(boolean wasPreprocessed) {
        this.fWasReprocessed = wasPreprocessed;
    }


    @Override
    public void setReprocDate(Timestamp t) {
        fReprocTimestamp = t;
    }

    @Override
    public Timestamp getReprocDate() {
        return fReprocTimestamp;
    }


    @Override
    public void setReprocProfileId(int id) {
        this.fReprocProfileId = id;
    }


    @Override
    public int getReprocProfileId() {
        return this.fReprocProfileId;
    }


    @Override
    public void setReprocNextId(int id) {
        this.fReprocNextId = id;
    }


    @Override
    public int getReprocNextId() {
        return this.fReprocNextId;
    }


    @Override
    public Long getRelatedIssueId() {
        return fRelatedIssueId;
    }


    @Override
    public void setRelatedIssueId(Long id) {
        this.fRelatedIssueId = id;
    }


    @Override
    public void setMappingRuleType(String mappingRuleType) {
        this.fMappingRuleType = mappingRuleType;
    }


    @Override
    public String getMappingRuleType() {
        return fMappingRuleType;
    }


    /**
     * Pairs with getMappingRuleValue through fMappingRule; the rule type is stored separately and
     * is never checked against this value.
     */
    @Override
    public void setMappingRuleValue(String mappingRuleValue) {
        this.fMappingRule = mappingRuleValue;
    }


    @Override
    public String getMappingRuleValue() {
        return fMappingRule;
    }


    @Override
    public void setStatus(String status) {
        this.fStatus = status;
    }


    @Override
    public String getStatus() {
        return fStatus;
    }


    @Override
    public void setStatusId(int id) {
        this.fStatusId = id;
    }


    @Override
    public int getStatusId() {
        return fStatusId;
    }


    /**
     * Always false; setPreprocessed below discards its argument, so this flag cannot change on
     * this class.
     */
    @Override
    public boolean isPreprocessed() {
        return false;
    }


    @Override
    public void setPreprocessed(boolean b) {
    }


    @Override
    public void setEmailSource(int type) {
        fEmailSource = type;
    }


    @Override
    public int getEmailSource() {
        return fEmailSource;
    }


    @Override
    public void setEmailSourceUserKey(String key) {
        fEmailSourceUserKey = key;
    }


    @Override
    public String getEmailSourceUserKey() {
        return fEmailSourceUserKey;
    }


    @Override
    public void setProcessorDetail(String regexpdetail) {
        this.fProcessorDetail = regexpdetail;
    }


    @Override
    public String getProcessorDetail() {
        return fProcessorDetail;
    }


    @Override
    public void setReport(String report) {
        fReport = report;
    }


    @Override
    public String getReport() {
        return fReport;
    }


    @Override
    public void setProject(String key) {
        fProject = key;
    }


    @Override
    public String getProject() {
        return fProject;
    }


    /**
     * Nothing stores the id, so getMessageId still returns null after this call.
     */
    public void setMessageId(String messageID) {
        // do nothing
    }


    public String getMessageId() {
        return null;
    }


    @Override
    public String getFieldProcessorKey() {
        return fFieldProcessorKey;
    }


    @Override
    public void setFieldProcessorKey(String key) {
        fFieldProcessorKey = key;
    }


    /**
     * A primitive long, so an unset project id reads as 0 rather than null and always appears in
     * JSON output.
     */
    @Override
    public void setProjectId(long id) {
        fProjectId  = id;
    }


    @Override
    public long getProjectId() {
        return fProjectId;
    }


}
