/*
 * Defines the Active Objects columns for one audited message, plus three enums that turn the
 * record's stored integers and strings into typed results. A record stores an outcome id and a
 * status id. ProcessingOutcome.deriveOutcome refines the stored outcome using the exception, the
 * filter action and the created, updated or commented issue lists. ProcessingStatus.deriveStatus
 * maps the stored outcome, or else the stored status, to a processing status.
 * MessageFilterActionValue links the lowercase filter-action strings, which match the string
 * constants below, to outcomes. Existing rows are decoded through the enum ids, so those ids must
 * stay fixed.
 */
package com.rentavan.jira.emh.api.ao;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

public interface IJEMHFPAuditEventEntiyDef extends IJEMHEntityLifecycle
{
    // inner enum to allow type safe values for the FilterAction values
    static public enum MessageFilterActionValue
    {
        /**
         * Each constant ties a stored filter-action string to a display flag and to the
         * ProcessingOutcome it implies; for example, "dropAndExit" gives DROP_AND_EXIT_GROUP. The
         * two hidden constants, "ignore" and "reject", map to IGNORED and REJECTED.
         */
        ALLOW("allow", true,ProcessingOutcome.CAN_HANDLE),
        FORWARD("forward", true,ProcessingOutcome.FORWARDED),
        DROP("drop", true,ProcessingOutcome.DROPPED),
        DROP_AND_EXIT("dropAndExit", true,ProcessingOutcome.DROP_AND_EXIT_GROUP),
        HISTORIC_IGNORE("ignore", false,ProcessingOutcome.IGNORED),
        REJECT("reject", false,ProcessingOutcome.REJECTED);
        
        /**
         * The lowercase action string returned by getName(). This is distinct from the inherited
         * Enum.name(), so DROP_AND_EXIT.getName() is "dropAndExit" while DROP_AND_EXIT.name() is
         * "DROP_AND_EXIT".
         */
        private final String name;
        /**
         * getShownValues and getShownNames keep only constants where this is true, which excludes
         * HISTORIC_IGNORE and REJECT.
         */
        private final boolean isShown;
        private final ProcessingOutcome processingOutcome;
        
        private MessageFilterActionValue(String name, boolean isShown, ProcessingOutcome processingOutcome)
        {
            this.name = name;
            this.isShown = isShown;
            this.processingOutcome = processingOutcome;
        }

        public String getName()
        {
            return this.name;
        }
        
        public boolean isShown()
        {
            return this.isShown;
        }
        
        /**
         * Linear search on the exact, case-sensitive action string. It returns null, not an
         * exception, for a null or unmatched input: "drop" gives DROP, but "DROP" or "Drop" gives
         * null.
         */
        public static MessageFilterActionValue getValue(String action)
        {
            MessageFilterActionValue result = null;
            if (action != null)
            {
                for (MessageFilterActionValue value : MessageFilterActionValue.values())
                {
                    if (action.equals(value.getName()))
                    {
                        result = value;
                        
                        break;
                    }
                }
            }
            
            return result;
        }
        
        public ProcessingOutcome getProcessOutcome()
        {
            return this.processingOutcome;
        }
        
        /**
         * Uses the same exact getName() match as getValue, but answers with a boolean instead of
         * the constant.
         */
        public static boolean contains(String action)
        {
            boolean isContained = false;
            
            for (MessageFilterActionValue value : MessageFilterActionValue.values())
            {
                if (action.equals(value.getName()))
                {
                    isContained = true;
                    
                    break;
                }
            }
            
            return isContained;
        }
        
        /**
         * Builds a fresh set of the four displayed actions (ALLOW, FORWARD, DROP, DROP_AND_EXIT).
         * Because it is a HashSet, iteration order is not the declaration order.
         */
        public static Set<MessageFilterActionValue> getShownValues()
        {
            Set<MessageFilterActionValue> results = new HashSet<MessageFilterActionValue>();
            
            for (MessageFilterActionValue value : MessageFilterActionValue.values())
            {
                if (value.isShown)
                    results.add(value);
            }
            
            return results;
        }
        
        /**
         * Gives the same four entries as getShownValues, but as the action strings: allow,
         * forward, drop and dropAndExit.
         */
        public static Set<String> getShownNames()
        {
            Set<String> results = new HashSet<String>();
            
            for (MessageFilterActionValue value : MessageFilterActionValue.values())
            {
                if (value.isShown)
                    results.add(value.getName());
            }
            
            return results;
        }
    }
    
    // inner enum to allow type safe values for the ProcessingOutcome
    static public enum ProcessingOutcome
    {
        /**
         * Ids run from 1 to 15 with no gaps, so the largest id equals values().length, which is
         * the upper bound that getOutcome(int) checks.
         */
        BLOCKED(1),
        CAN_HANDLE(2),
        DELETED(3),
        DROPPED(4),
        DROP_AND_EXIT_GROUP(5),
        FOLDER_CLOSED(6),
        FORWARDED(7),
        HOLD(8),
        IGNORED(9),
        INTERNAL_ERROR(10),
        REJECTED(11),
        REMOVED(12),
        RUNNING(13),
        SUCCESS(14),
        UNKNOWN(15);
        
        /**
         * The integer a row keeps through setProcessOutcomeId, and which getOutcome(int) matches
         * against.
         */
        private final int id;
        
        private ProcessingOutcome(int id)
        {
            this.id = id;
        }
        
        public int id()
        {
            return this.id;
        }
        
        /**
         * First rejects ids outside 0 to 15 without searching, then scans for an exact id. 7 gives
         * FORWARDED. 0 passes the bound but matches nothing, and -1 or 16 fail the bound, so all
         * three give UNKNOWN.
         */
        public static ProcessingOutcome getOutcome(int id)
        {
            ProcessingOutcome result = UNKNOWN;
            if ((id > -1) && (id <= ProcessingOutcome.values().length))
            {
                for (ProcessingOutcome value : ProcessingOutcome.values())
                {
                    if (id == value.id())
                    {
                        result = value;
                        break;
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Matches the exact constant name, checked by contains first so that valueOf cannot throw.
         * "SUCCESS" gives SUCCESS, while null, "success" or "ALLOW" give UNKNOWN.
         */
        public static ProcessingOutcome getOutcome(String name)
        {
            ProcessingOutcome result = UNKNOWN;
            if (contains(name))
            {
                result = valueOf(name);
            }
            
            return result;
        }
        
        /**
         * Returns the stored outcome, except for two cases. A stored CAN_HANDLE becomes SUCCESS or
         * INTERNAL_ERROR depending on the issue lists and exception. A stored IGNORED becomes the
         * outcome implied by a recognised filter action. An unknown or unmatched stored id gives
         * UNKNOWN.
         */
        public static ProcessingOutcome deriveOutcome(IJEMHFPAuditEventEntiyDef entity)
        {
            ProcessingOutcome result = ProcessingOutcome.UNKNOWN;
            
            // Reads the numeric outcome id; the processOutcome string column plays no part in this
            // method.
            ProcessingOutcome outcome = ProcessingOutcome.getOutcome(entity.getProcessOutcomeId());
            if (!outcome.equals(ProcessingOutcome.UNKNOWN))
            {
                result = outcome;
                switch (outcome)
                {
                    case CAN_HANDLE :
                        // an exception, or no created, commented or updated issues, means an internal error
                        String exception = entity.getException();
                        String createdIssues = entity.getCreatedIssues();
                        String updatedIssues = entity.getUpdatedIssues();
                        String commentedIssues = entity.getCommentedIssues();
                        
                        // Say the exception is null and createdIssues is "ABC-1": the result is
                        // SUCCESS. If all three issue strings are null or empty, the result is
                        // INTERNAL_ERROR even when no exception was recorded.
                        boolean isInternalError = ((exception != null && !exception.isEmpty())
                                || ((createdIssues == null || createdIssues.length() == 0) && (commentedIssues == null || commentedIssues.length() == 0) 
                                    && (updatedIssues == null || updatedIssues.length() == 0)));
                        if (isInternalError)
                        {
                            result = ProcessingOutcome.INTERNAL_ERROR;
                        }
                        else
                        {
                            result = ProcessingOutcome.SUCCESS;
                        }
                        
                        break;
                    case IGNORED :
                        // An empty action is turned into null so it counts as absent. The result
                        // then stays IGNORED.
                        String filterAction = (entity.getFilterAction() != null && !entity.getFilterAction().isEmpty() ? entity.getFilterAction() : null);
                        MessageFilterActionValue filterActionValue = MessageFilterActionValue.getValue(filterAction);
                        // Inside this enum, contains means ProcessingOutcome.contains, so an
                        // action holding a constant name such as "REJECTED" also counts as valid.
                        boolean isFilterActionValid = (filterActionValue != null || contains(filterAction));
                        
                        if (filterAction != null && isFilterActionValid)
                        {
                            if (filterActionValue != null)
                            {
                                result = filterActionValue.getProcessOutcome();
                            }
                            else
                            {
                                // Reached only when the action exactly equals a ProcessingOutcome
                                // constant name, so valueOf succeeds; for example, "HOLD" gives
                                // HOLD.
                                result = ProcessingOutcome.valueOf(filterAction);
                            }
                        }
                        
                        break;
                    default :
                        // do nothing; just accept the values for the Entity object
                }
            }
            
            return result;
        }
        
        /**
         * Case-sensitive match against the constant names, with null giving false.
         * getOutcome(String), getStatus-style lookups and deriveOutcome use it to guard valueOf.
         */
        public static boolean contains(String outcome)
        {
            boolean isContained = false;
            
            if (outcome != null)
            {
                for (ProcessingOutcome value : ProcessingOutcome.values())
                {
                    if (outcome.equals(value.name()))
                    {
                        isContained = true;
                        
                        break;
                    }
                }
            }
            
            return isContained;
        }
        
        /**
         * Turns a filter-action string into an outcome and never returns null. A lowercase action
         * name maps through MessageFilterActionValue ("forward" gives FORWARDED). An exact outcome
         * name maps to itself ("HOLD" gives HOLD). Null, empty or any other string gives UNKNOWN.
         */
        public static ProcessingOutcome getProcessingOutcomeFromFilterAction(String filterAction)
        {
            MessageFilterActionValue mfiltAction = MessageFilterActionValue.getValue(filterAction);
            // True when no lookup recognises the string, which sends it to the UNKNOWN branch.
            // Because the null and empty checks come first, the contains calls never see null.
            boolean isCustomAction = (filterAction == null || filterAction.isEmpty() || (mfiltAction == null && !MessageFilterActionValue.contains(filterAction) && !ProcessingOutcome.contains(filterAction)));
            
            ProcessingOutcome filterOutcome = null;
            if (!isCustomAction)
            {
                if (mfiltAction != null)
                    filterOutcome = mfiltAction.getProcessOutcome();
                else if (MessageFilterActionValue.contains(filterAction))
                    filterOutcome = MessageFilterActionValue.valueOf(filterAction).getProcessOutcome();
                else if (contains(filterAction))
                    filterOutcome = valueOf(filterAction);
            }
            else
            {
                filterOutcome = ProcessingOutcome.UNKNOWN;
            }
            
            return filterOutcome;
        }
    }
    
    // inner enum to allow type safe values for deriving the processing status
    static public enum ProcessingStatus
    {
        /**
         * Ids run from 1 to 8 with no gaps, but they are not in alphabetical order: FILTERED is
         * last, at 8. Rows store these numbers through setStatusId.
         */
        HOLD(1),
        STOPPED(2),
        NOT_PROCESSED(3),
        PROCESSED(4),
        RE_PROCESSED(5),
        RUNNING(6),
        UNKNOWN(7),
        FILTERED(8);
            
        private final int id;
            
        private ProcessingStatus(int id)
        {
            this.id = id;
        }
        
        public int id()
        {
            return this.id;
        }
        
        /**
         * Exact, case-sensitive match on the constant name. Null or unmatched names, such as
         * "processed", give UNKNOWN.
         */
        public static ProcessingStatus getStatus(String name)
        {
            ProcessingStatus result = UNKNOWN;
            if (contains(name))
            {
                result = valueOf(name);
            }
            
            return result;
        }
        
        /**
         * Uses the same bound-then-scan lookup as ProcessingOutcome.getOutcome(int): 8 gives
         * FILTERED, while 0 or 9 give UNKNOWN.
         */
        public static ProcessingStatus getStatus(int id)
        {
            ProcessingStatus result = UNKNOWN;
            if ((id > -1) && (id <= ProcessingStatus.values().length))
            {
                for (ProcessingStatus value : ProcessingStatus.values())
                {
                    if (id == value.id())
                    {
                        result = value;
                        break;
                    }
                }
            }
            
            return result;
        }
            
        /**
         * Case-sensitive match against the constant names, with null giving false. It guards
         * valueOf in getStatus(String).
         */
        public static boolean contains(String status)
        {
            boolean isContained = false;
            
            if (status != null)
            {
                for (ProcessingStatus value : ProcessingStatus.values())
                {
                    if (status.equals(value.name()))
                    {
                        isContained = true;
                        
                        break;
                    }
                }
            }
            
            return isContained;
        }
        
        /**
         * Works from the stored outcome id, not from deriveOutcome, so a stored CAN_HANDLE yields
         * PROCESSED even when deriveOutcome would report INTERNAL_ERROR. When the outcome id is
         * unknown, the stored status is returned unchanged.
         */
        public static ProcessingStatus deriveStatus(IJEMHFPAuditEventEntiyDef entity)
        {
            ProcessingStatus result = ProcessingStatus.UNKNOWN;
            
            // The stored status is read up front because both the filter-style branch and the
            // unknown-outcome fallback return it.
            ProcessingStatus status = ProcessingStatus.getStatus(entity.getStatusId());
            ProcessingOutcome outcome = ProcessingOutcome.getOutcome(entity.getProcessOutcomeId());
            if (!outcome.equals(ProcessingOutcome.UNKNOWN))
            {
                switch (outcome)
                {
                    case DELETED :
                    case BLOCKED :
                    case REMOVED :
                    case FOLDER_CLOSED :
                        result = ProcessingStatus.NOT_PROCESSED;
                        break;
                    case FORWARDED :
                    case REJECTED :
                    case DROP_AND_EXIT_GROUP:
                    case DROPPED :
                    case IGNORED :
                        // A stored status is kept unless it is UNKNOWN or RUNNING. For example,
                        // DROPPED with stored status FILTERED stays FILTERED, while DROPPED with
                        // stored status RUNNING becomes STOPPED.
                        if (!(status.equals(ProcessingStatus.UNKNOWN)) && !(status.equals(ProcessingStatus.RUNNING)))
                        {
                            result = status;
                        }
                        else
                        {
                            result = ProcessingStatus.STOPPED;
                        }
                        break;
                    case CAN_HANDLE :
                    case SUCCESS:
                        result = ProcessingStatus.PROCESSED;
                        break;
                    case HOLD :
                        result = ProcessingStatus.HOLD;
                        break;
                    case INTERNAL_ERROR:
                        // processed if any issue was created, commented or updated
                        String createdIssues = entity.getCreatedIssues();
                        String updatedIssues = entity.getUpdatedIssues();
                        String commentedIssues = entity.getCommentedIssues();
                        
                        // This is the inverse of the test in deriveOutcome. For example,
                        // INTERNAL_ERROR with commentedIssues "ABC-2" gives PROCESSED, and with
                        // all three issue strings null or empty it gives NOT_PROCESSED.
                        boolean isProcessed = ((createdIssues != null && createdIssues.length() != 0) || (commentedIssues != null && commentedIssues.length() != 0) 
                                || (updatedIssues != null && updatedIssues.length() != 0));
                        
                        if (isProcessed)
                        {
                            result = ProcessingStatus.PROCESSED;
                        }
                        else
                        {
                            result = ProcessingStatus.NOT_PROCESSED;
                        }
                        
                        break;
                    case RUNNING :
                        result = ProcessingStatus.RUNNING;
                        break;
                    default :
                        // default of unknown is the correct value
                }
            }
            else
            {
                // Here getStatus(int) has already turned an unmatched status id into UNKNOWN, so
                // this never returns null.
                result = status;
            }
            
            return result;
        }
    }
    
    /**
     * These strings equal the MessageFilterActionValue names, so getValue maps each one:
     * BULK_DROP_VALUE, "drop", gives DROP and therefore DROPPED.
     */
    static public final String BULK_VALUE_ALLOW = "allow";
    static public final String BULK_VALUE_FORWARD = "forward";
    static public final String BULK_VALUE_DROPPED_EXIT = "dropAndExit";
    static public final String BULK_DROP_VALUE = "drop";
    static public final String VALUE_IGNORE_DROP_HISTORIC = "ignore";
    static public final String VALUE_REJECT = "reject";
    /**
     * The CUSTOM_ values repeat the BULK_ strings exactly, so both sets resolve to the same
     * MessageFilterActionValue constants.
     */
    static public final String CUSTOM_VALUE_ALLOW = "allow";
    static public final String CUSTOM_VALUE_FORWARD = "forward";
    static public final String CUSTOM_VALUE_DROPPED_EXIT = "dropAndExit";
    static public final String CUSTOM_DROP_VALUE = "drop";
    
    // Audit Data
    public void setProcessingTime(int processingTime);
    public int getProcessingTime();
    
    public void setProject(String project);
    /**
     * Indexed asks Active Objects to create a database index on the column. Indexed columns here
     * are project, issue key, from address, rejected, outcome id, status id, profile id and
     * reprocessed.
     */
    @Indexed
    public String getProject();
    
    public void setProjectId(long projectId);
    public long getProjectId();
    
    /**
     * @return the issueKey
     */
    @Indexed
    public String getIssueKey();

    /**
     * @param issueKey the issueKey to set
     */
    public void setIssueKey(String issueKey);

    /**
     * UNLIMITED lets the subject run past the length of an ordinary string column; the other
     * UNLIMITED columns in this interface follow the same rule.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setEmailSubject(String emailSubject);
    public String getEmailSubject();
    
    public void setFromAddress(String fromAddress);
    @Indexed
    public String getFromAddress();
    
    public void setFromDomain(String domain);
    public String getFromDomain();
    
    @StringLength(StringLength.UNLIMITED)
    public void setToAddress(String toAddress);
    public String getToAddress();
    
    @StringLength(StringLength.UNLIMITED)
    public void setCcAddress(String ccAddress);
    public String getCcAddress();
    
    public boolean isHintSent();
    public void setHintSent(boolean hintSent);
    
    
    // HANDLER meta data
    
    
    public void setProcessedOK(boolean processedOK);
    public boolean isProcessedOK();
    
    public void setRejected(boolean rejected);
    @Indexed
    public boolean isRejected();
    
    public void setForwarded(boolean forwarded);
    public boolean isForwarded();
    
    /**
     * A non-empty exception makes deriveOutcome report INTERNAL_ERROR for a stored CAN_HANDLE
     * outcome.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setException(String exception);
    public String getException();
    
    public void setHandled(boolean handled);
    public boolean isHandled();
    
    public void setCanHandle(boolean canHandle);
    public boolean isCanHandle();
    
    public void setDoDelete(boolean doDelete);
    public boolean isDoDelete();
    
    public void setFieldProcessor(String fieldProcessorName);
    public String getFieldProcessor();
    
    public void setCreatedCount(int createdCount);
    public int getCreatedCount();
    
    public void setUpdatedCount(int updatedCount);
    public int getUpdatedCount();
    
    public void setCommentedCount(int commentedCount);
    public int getCommentedCount();
    
    public void setRejectedCount(int rejectedCount);
    public int getRejectedCount();
    
    public void setNotifiedSender(boolean notifiedSender);
    public boolean isNotifiedSender();
    
    public void setHintogramRecipient(String recipient);
    public String getHintogramRecipient();
    
    public int getAttachmentCount();
    public void setAttachmentCount(int attachmentCount);
    
    @StringLength(StringLength.UNLIMITED)
    public void setFilterReason(String filterReason);
    public String getFilterReason();
    
    public void setFilterName(String filterName);
    public String getFilterName();
    
    /**
     * deriveOutcome reads this only when the stored outcome is IGNORED, accepting either a
     * lowercase action name or an exact ProcessingOutcome name.
     */
    public void setFilterAction(String filterAction);
    public String getFilterAction();
    
    public void setJemhVersion(String jemhVersion);
    public String getJemhVersion();
    
    public void setJiraVersion(String jiraVersion);
    public String getJiraVersion();
    
    public void setJiraBuildNumber(String jiraBuildNumber);
    public String getJiraBuildNumber();
    
    /**
     * Both derive methods treat a non-empty value here, or in the updated or commented lists, as
     * proof that an issue was touched.
     */
    public void setCreatedIssues(String createdIssues);
    
    @StringLength(StringLength.UNLIMITED)
    public String getCreatedIssues();
    
    public void setUpdatedIssues(String updatedIssues);
    
    @StringLength(StringLength.UNLIMITED)
    public String getUpdatedIssues();
    
    public void setCommentedIssues(String commentedIssues);
    
    @StringLength(StringLength.UNLIMITED)
    public String getCommentedIssues();
    
    public void setMessageSize(long messageSize);
    public long getMessageSize();
    
    public void setRealRun(boolean realRun);
    public boolean isRealRun();
    
    public boolean isSigned();
    public void setSigned(boolean isSigned);
    
    @StringLength(StringLength.UNLIMITED)
    public void setRejectReason(String reason);
    public String getRejectReason();
    
    /**
     * Both derive methods decode this number, using the ProcessingOutcome ids.
     */
    public void setProcessOutcomeId(int processOutcomeId);
    @Indexed
    public int getProcessOutcomeId();
    
    /**
     * A text form of the outcome. Neither derive method reads it, so it can disagree with the id
     * without changing any derived result.
     */
    public void setProcessOutcome(String processOutcome);
    public String getProcessOutcome();
    
    /**
     * deriveStatus decodes this number with the ProcessingStatus ids. It returns the status
     * directly when the outcome is unknown, and keeps it for filter-style outcomes unless it is
     * UNKNOWN or RUNNING.
     */
    public void setStatusId(int statusID);
    @Indexed
    public int getStatusId();
    
    public void setStatus(String status);
    public String getStatus();
    
    @StringLength(StringLength.UNLIMITED)
    public void setReport(String report);
    public String getReport();
    
    /**
     * @return the profileId
     */
    @Indexed
    public int getProfileId();

    /**
     * @param profileId the profileId to set
     */
    public void setProfileId(int profileId);

    
    
 // Reprocessing Fields
    
    
    @Indexed
    public boolean isReprocessed();
    public void setReprocessed(boolean reprocessed);
    
    public boolean isPreprocessed();
    public void setPreprocessed(boolean preprocessed);
    
    public void setReprocDate(Timestamp reprocDate);
    public Timestamp getReprocDate();
    
    public void setReprocProfileId(int reprocProfileId);
    public int getReprocProfileId();
    
    public void setReprocNextId(int reprocNextId);
    public int getReprocNextId();
    
    /**
     * This is a boxed Long, so unlike the primitive projectId column it can hold null.
     */
    public Long getRelatedIssueId();
    
    public void setRelatedIssueId(Long relatedIssueId);
    
    public void setMappingRuleType(String mappingRuleType);
    
    public String getMappingRuleType();
    
    public void setMappingRuleValue(String mappingRuleValue);
    
    public String getMappingRuleValue();
    
    public void setEmailSource(int emailSource);
    
    public int getEmailSource();
    
    public void setEmailSourceUserKey(String userKey);
    
    public String getEmailSourceUserKey();
    
    @StringLength(StringLength.UNLIMITED)
    public void setProcessorDetail(String processorDetail);
    
    public String getProcessorDetail();
    
    public void setMessageId(String id);
    
    public String getMessageId();
    
    public void setFieldProcessorKey(String key);
    
    public String getFieldProcessorKey();
}
