/*
 * Turns an exported workflow rule bean into parsed form: enum names become enum constants,
 * comma-separated status, transition and issue type strings become arrays, and the run-as user
 * becomes a key plus a username looked up through Jira's user manager. Missing enum names fall
 * back to defaults, and missing lists leave the arrays null; after construction only setRuleId
 * changes state.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;

public class EnhancedWorkflowRuleBean {
    private IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION useDuring = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.create;
    private String workflowName;
    private String[] issueTypes;
    private int[] transitions;
    private long[] fromStatuses;
    private String properties;
    private int ruleId = 0;

    private String runAsUserKey = null;
    private String runAsUserName = null;
    private String description;
    private IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS runAsCondition;

    public EnhancedWorkflowRuleBean(WorkflowRuleBean wre) {
        this.ruleId = wre.getId();
        this.workflowName = wre.getWorkflow();
        this.description = wre.getDescription();
        if(wre.getUseDuring() != null){
            // Enum valueOf needs an exact constant name; an unknown name throws
            // IllegalArgumentException and the bean is not built.
            this.useDuring = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.valueOf(wre.getUseDuring());
        } else {
            this.useDuring = IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.create;
        }

        if(wre.getRunCondition() != null) {
            this.runCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.valueOf(wre.getRunCondition());
        } else{
            this.runCondition = IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee;
        }

        if(wre.getFromStatuses() != null) {
            // The string is split on commas with no trimming, so "3, 4" yields 3 and 0, because "
            // 4" does not parse; see convertToLong.
            this.fromStatuses = convertToLong(wre.getFromStatuses().split(","));
        }

        if(wre.getTransitions() != null){
            this.transitions = convertToInt(wre.getTransitions().split(","));
        }
        this.properties = wre.getProperties();

        if(wre.getRunAsCondition() != null){
            this.runAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.valueOf(wre.getRunAsCondition());

        } else{
            this.runAsCondition = IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly;
        }
        if(wre.getRunWhenIssueTypes() != null){
            this.issueTypes = wre.getRunWhenIssueTypes().split(",");
        }

        // The username is looked up once by key; if no user has that key, the key is kept and the
        // username stays null.
        if(wre.getRunAsUser() != null){
            this.runAsUserKey = wre.getRunAsUser().getKey();
            final ApplicationUser aUser = ComponentAccessor.getUserManager().getUserByKey(this.runAsUserKey);
            if(aUser != null){
                runAsUserName = aUser.getUsername();
            }
        }
    }

    /**
     * Parses each piece into the same slot, and a piece that is not a number is left at 0, so the
     * array length always equals the piece count: "10,abc,30" gives [10, 0, 30] and an empty
     * string gives [0].
     */
    private long[] convertToLong(String[] split) {
        long[] arr = new long[split.length];
        for(int i=0;i< split.length;i++){
            try{
                arr[i] = Long.valueOf(split[i]);
            } catch (NumberFormatException nfe){
                // skip
            }
        }
        return arr;
    }

    /**
     * Same rule with int values; a number beyond int range also becomes 0.
     */
    private int[] convertToInt(String[] split) {
        int[] arr = new int[split.length];
        for(int i=0;i< split.length;i++){
            try{
                arr[i] = Integer.valueOf(split[i]);
            } catch (NumberFormatException nfe){
                //skip
            }
        }
        return arr;
    }

    public void setRuleId(int id) {
        this.ruleId = id;
    }

    public int getRuleId() {
        return this.ruleId;
    }

    /**
     * Set only by the constructor, defaulting to forNonAssignee when the source bean has no run
     * condition.
     */
    private IJEMHDataTypes.RUN_WORKFLOW_CONDITION runCondition;

    public IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION getUseDuring() {
        return useDuring;
    }

    public IJEMHDataTypes.RUN_WORKFLOW_CONDITION getRunCondition() {
        return this.runCondition;
    }

    /**
     * Returns the stored array itself, not a copy; null when the source had no issue types.
     */
    public String[] getIssueTypes() {
        return issueTypes;
    }

    public int[] getTransitions() {
        return transitions;
    }

    public long[] getStatuses() {
        return fromStatuses;
    }

    public String getProperties() {
        return properties;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getRunAsUserKey() {
        return runAsUserKey;
    }

    public String getRunAsUserName() {
        return runAsUserName;
    }

    public String getDescription() {
        return this.description;
    }

    public IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS getRunAsCondition() {
        return runAsCondition;
    }

    /**
     * Same value as getRuleId, so setRuleId changes both.
     */
    public int getId() {
        return ruleId;
    }

}
