package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetAddress;

/**
 * Holds one sender's details and the outcome of the last evaluation: callers read isIgnore() and
 * getNewVal() after a get call. fIgnore is only ever set to true, so once an instance flags a
 * field as ignored, it stays ignored for every later call.
 */
public class EmailAddressCustomFieldHelper {

    private String fromAddressNonJiraUserCustomFieldID;
    
    private String fromAddressNonJiraUserNameCustomFieldID;

    private String fromAddressJiraUserEmailCustomFieldID;
    
    private String fromAddressJiraUserNameCustomFieldID;

    /**
     * True means no change should be written. It is never cleared, so it carries over across calls
     * on the same instance.
     */
    private boolean fIgnore;
    
    /**
     * Reset by merge() to the caller's newVal. getValueToApply sets it when it writes a first
     * non-Jira sender address.
     */
    private Object fNewVal;
    
    private ApplicationUser fSender;
    
    private IJEMHRuntimeConfig fConfig;
    
    private APIAccessor fApiAccessor;
    
    private EMHMailAndUserUtils fUserUtils;
    
    private final JemhAddresseeLocator jemhAddresseeLocator;
    
    public EmailAddressCustomFieldHelper(
                            IJEMHRuntimeConfig config,
                            APIAccessor apiAccessor,
                            String nonJiraSenderAddressCFId,
                            String nonJiraSenderNameCFId,
                            String jiraUserSenderAddressCFId,
                            String jiraUserSenderNameCFId,
                            ApplicationUser sender,
                            EMHMailAndUserUtils userUtils) {
        fromAddressNonJiraUserCustomFieldID = nonJiraSenderAddressCFId;
        fromAddressNonJiraUserNameCustomFieldID = nonJiraSenderNameCFId;
        fromAddressJiraUserEmailCustomFieldID = jiraUserSenderAddressCFId;
        fromAddressJiraUserNameCustomFieldID = jiraUserSenderNameCFId;
        fSender = sender;
        fConfig = config;
        jemhAddresseeLocator = new JemhAddresseeLocator();
        fApiAccessor = apiAccessor;
        fUserUtils = userUtils;
    }
    
    
    public boolean isIgnore() {
        return fIgnore;
    }

    public Object getNewVal() {
        return fNewVal;
    }

    /**
     * Merge participant email addresses into a single field for CC Handling.
     */
    public Object merge(
            InternetAddress fromAddress, 
            Object cfValueToApply, 
            Object oldVal, 
            Object newVal, 
            boolean ccPartipantsEnabledAndSame) {
        // Start from the caller's new value. The branches below clear it only when nothing can be
        // merged.
        fNewVal = newVal;
        // A multi-value input, such as a CC list, is merged with the values already stored rather
        // than replacing them.
        if (cfValueToApply instanceof String[]) {
            String[] valueToApplyArray = (String[]) cfValueToApply;;
            String[] existingVals = EMHStringUtils.extractMultipleValuesFrom(oldVal);;
            String[] newlySorted = mergeAndSort(valueToApplyArray, existingVals);
            // Null means there were no existing values to merge with. Nothing is written and the
            // field is flagged as ignored.
            if (newlySorted == null) {
                fNewVal = null;
                fIgnore = true;
            }
            else {
               cfValueToApply = newlySorted;
            }
        }
        /*
         * Existing CF content stored as a string list is merged and sorted
         * with the sender address.
         */
        else if (oldVal instanceof String) {
            // Here fromAddress must be non-null, unlike the fallback branch below, which checks
            // it.
            String[] valueToApplyArray = {fromAddress.getAddress()};
            String[] existingVals = EMHStringUtils.extractMultipleValuesFrom(oldVal);;
            String[] newlySorted = mergeAndSort(valueToApplyArray, existingVals);
            if (newlySorted == null) {
                fNewVal = null;
                fIgnore = true;
            }
            else {
               cfValueToApply = newlySorted;
            }
        }
        else {
            // There is no stored string content, so the sender address replaces the value. A null
            // fromAddress passes cfValueToApply through unchanged.
            if (fromAddress != null) {
                cfValueToApply = fromAddress.getAddress();
            }
        }
        return cfValueToApply;
    }


    // Returns the merged, sorted and trimmed addresses, or null when there are no existing values
    private String[] mergeAndSort(String[] valueToApplyArray, String[] existingVals) {
        List <String> mergedAddresses = mergeEmailAddresses(existingVals, valueToApplyArray);
        String[] newlySorted = null;
        if (existingVals != null && !mergedAddresses.isEmpty()) {
            newlySorted = new String[mergedAddresses.size()];
            Collections.sort(mergedAddresses);
            int idx= 0;
            for (Iterator<String> iterator = mergedAddresses.iterator(); iterator.hasNext();) {
                String anAddress = iterator.next();
                newlySorted[idx++] = anAddress.trim();
            }
        }
        return newlySorted;
    }
    
    /**
     * Merge Email Addresses, adding new values not already present (case-insensitive).
     */
    private List <String> mergeEmailAddresses(String[] oldVals, String[] newValues) {
        // Lower-case copies are used only for the membership test; the output keeps the original
        // casing. Only old values are in the test list, so duplicates among newValues are all
        // added. For example, old ["a@x"] with new ["A@X", "b@x", "B@x"] gives ["a@x", "b@x",
        // "B@x"].
        List <String> currentLcValues = new ArrayList <String>();
        List <String> currentValues = new ArrayList <String>();
        if (oldVals != null) {
            for (int i = 0; i < oldVals.length; i++) {
                currentValues.add(oldVals[i]);
                currentLcValues.add(oldVals[i].toLowerCase());
            }
        }
        /*
         * Now look through values to check current has all of the
         * given values
         */
        for (int i = 0; i < newValues.length; i++) {
            if (!currentLcValues.contains(newValues[i].toLowerCase())){
                currentValues.add(newValues[i]);
            }
        }
        return currentValues;
    }
    
    
    /**
     * This method will check if the Personal part of the From header can be added to the given custom field.
     */
    public Object getNonJiraUserPersonalCustomField(Issue issue, CustomField aCustomField, InternetAddress fromAddress, Object cfValueToApply, Object oldVal) {
        // The name is filled only when the field has no value and a sender is known. Otherwise the
        // field is flagged as ignored and null is returned.
        if (oldVal == null && fromAddress != null) {
            if (issue == null) {
                // With no issue yet, the raw personal name is returned, without the comma
                // replacement below.
                return fromAddress.getPersonal(); 
            }
            String aNewUserPersonal = fromAddress.getPersonal();
            if (aNewUserPersonal != null) {
                // The comma is the joining separator used below, so "Smith, John" becomes "Smith.
                // John" to keep it a single entry.
                aNewUserPersonal = aNewUserPersonal.replace(',', '.');
            }
            String existingVal = (String)aCustomField.getValueFromIssue(issue);
            if (existingVal != null) {                        
                // Even though this is not a multi-select, this data may have at some point used 
                // a multi-value separator as defined in EMHConfig.  So, inspect the data for that.
                String[] vals = EMHStringUtils.extractMultipleValuesFrom(existingVal);
                // Check for existing content and if its already there, just ignore...no change.
                boolean match = false;
                for (int i=0; i < vals.length; i++) {
                    if (vals[i] != null) {
                        if (vals[i].equals(aNewUserPersonal)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) {
                    cfValueToApply = existingVal + "," + aNewUserPersonal;
                }
                else {
                    // The comparison is exact and case-sensitive. A name already present means no
                    // change.
                    this.fIgnore = true;
                }
            }
            else {
                cfValueToApply = aNewUserPersonal;
            }
        }
        else {
            this.fIgnore = true;
            cfValueToApply = null;
        }
        return cfValueToApply;
    }

    /**
     * This method will check if the email address of the sender can be added to the given custom field.
     */
    public Object getJiraUserEmailCustomField(Issue issue, CustomField aCustomField, InternetAddress fromAddress, Object cfValueToApply,
                                              Object oldVal, Object newVal) {
        if (issue == null) {
            // With no issue yet, the sender address is used directly, skipping the creation-method
            // check. fromAddress must be non-null on this path.
            return fromAddress.getAddress();
        }
        String aNewUserAddress = fromAddress.getAddress();
        String currentNewVal = (String)aCustomField.getValueFromIssue(issue);
        boolean flexibleReporterEnabled = fConfig.isTreatUnprivilegedAsNonJira();
        // This is true only when the configured unprivileged action equals the "jira" action name,
        // ignoring case.
        boolean treatUnprivAsJira = 
                        fConfig.getUnprivReporterAction() != null
                        && fConfig.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
        EMHProjectAuthUtils.IssueCreationMethod method = EMHProjectAuthUtils.determineCreationMethod(
                fSender, issue.getProjectObject(), fApiAccessor.getJsdApi(), flexibleReporterEnabled, treatUnprivAsJira);
        // When the sender will be handled as non-Jira with the default reporter, cfValueToApply is
        // returned as passed in.
        if (method != EMHProjectAuthUtils.IssueCreationMethod.asNonJiraSenderWithDefaultReporter) {
            if (currentNewVal == null) {
                cfValueToApply = aNewUserAddress;
            }
            else {
                boolean match = false;
                if (oldVal != null) {
                    // Even though this is not a multi-select, this data may have at some point used 
                    // a multi-value separator as defined in EMHConfig.  So, inspect the data for that.
                    String[] vals = EMHStringUtils.extractMultipleValuesFrom(oldVal);
                    if (vals != null) {
                        for (int i=0; i < vals.length; i++) {
                            if (vals[i] != null) {
                                // The match is case-sensitive, unlike the address merge in
                                // mergeEmailAddresses.
                                if (vals[i].equals(aNewUserAddress)) {
                                    match = true;
                                    break;
                                }
                            } 
                        }
                    }
        
                }
                if (!match) {
                    cfValueToApply = oldVal + "," + aNewUserAddress;
                }
                else {
                    this.fIgnore = true;
                }
            }
        }
        return cfValueToApply;
    }
    
    /**
     * This method will check if the user name of the sender can be added to the given custom field.
     */
    public Object getJiraUserNameCustomField(Issue issue, CustomField aCustomField, InternetAddress fromAddress, Object cfValueToApply,
                                              Object oldVal, Object newVal) {
        // Without a Jira sender there is no user name to record.
        if (fSender == null) {
            return null;
        }
        if (issue == null) {
            // A sender whose address matches the catch-email configuration is never recorded in
            // this field.
            if (!jemhAddresseeLocator.isAddressCatchEmailMatch(fConfig, fSender.getEmailAddress())) {
                return fSender.getUsername();
            }
            else {
                return null;
            }
        }
        String currentNewVal = (String)aCustomField.getValueFromIssue(issue);
        boolean flexibleReporterEnabled = fConfig.isTreatUnprivilegedAsNonJira();
        boolean treatUnprivAsJira = 
                        fConfig.getUnprivReporterAction() != null
                        && fConfig.getUnprivReporterAction().equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.jira.name());
        EMHProjectAuthUtils.IssueCreationMethod method = EMHProjectAuthUtils.determineCreationMethod(
                fSender, issue.getProjectObject(), fApiAccessor.getJsdApi(), flexibleReporterEnabled, treatUnprivAsJira);
        if (method != EMHProjectAuthUtils.IssueCreationMethod.asNonJiraSenderWithDefaultReporter) {
            if (currentNewVal == null) {
                cfValueToApply = fSender.getUsername();
            }
            else {
                boolean match = false;
                if (oldVal != null) {
                    // Even though this is not a multi-select, this data may have at some point used 
                    // a multi-value separator as defined in EMHConfig.  So, inspect the data for that.
                    String[] vals = EMHStringUtils.extractMultipleValuesFrom(oldVal);
                    if (vals != null) {
                        for (int i=0; i < vals.length; i++) {
                            if (vals[i] != null) {
                                if (vals[i].equals(fSender.getUsername())) {
                                    match = true;
                                    break;
                                }
                            }  
                        }
                    }
        
                }
                if (!match) {
                    // The same catch-email exclusion applies when appending, and the field is
                    // flagged as ignored instead.
                    if (jemhAddresseeLocator.isAddressCatchEmailMatch(fConfig, fSender.getEmailAddress())) {
                        this.fIgnore = true;
                    }
                    else {
                        cfValueToApply = oldVal + "," + fSender.getUsername();
                    }
                }
                else {
                    this.fIgnore = true;
                }
            }
        }
        return cfValueToApply;
    }
    
    
    /**
     * Set relevant custom fields related to the sender of the email.  
     * Sender is not a Jira User:
     *     fromAddressNonJiraUserCustomFieldID
     *     fromAddressNonJiraUserNameCustomFieldID
     * Sender is a Jira User:
     *     fromAddressJiraUserEmailCustomFieldID
     *     fromAddressJiraUserNameCustomFieldID
     */
    public Object getValueToApply(
                                IJEMHRuntimeConfig config,
                                String userId, 
                                CustomField aCustomField, 
                                Issue relatedIssue, 
                                InternetAddress fromAddress,
                                Object cfValueToApply,
                                Object oldVal,
                                Object newVal) {
        String cfId = aCustomField.getId();
        /*
         * An unprivileged Jira sender may be overridden, in which case it is handled
         * like a non-Jira sender.
         */
        boolean overrideUnprivSenderReporter = fUserUtils.overrideUnprivSenderReporter(userId);

        // A null userId, or a sender overridden as unprivileged, takes the non-Jira branch below.
        if (userId != null && !overrideUnprivSenderReporter) {
            // Only update these fields when there is no related issue.
            if (relatedIssue == null) {
                // The Jira user fields are only reached with relatedIssue null, so both helpers
                // take their no-issue early return. The two checks are independent: if both IDs
                // name the same field, the user name result wins.
                if ((null != fromAddressJiraUserEmailCustomFieldID) && (cfId.equalsIgnoreCase(fromAddressJiraUserEmailCustomFieldID))) {
                    // set the email address of the sender
                    cfValueToApply = getJiraUserEmailCustomField(relatedIssue, aCustomField, fromAddress, cfValueToApply, oldVal, newVal);
                } 
                if ((null != fromAddressJiraUserNameCustomFieldID) && (cfId.equalsIgnoreCase(fromAddressJiraUserNameCustomFieldID))) {
                    // set the user name of the sender
                    cfValueToApply = getJiraUserNameCustomField(relatedIssue, aCustomField, fromAddress, cfValueToApply, oldVal, newVal);                                        
                } 
            }
        }
        else {
            // This can route a field into merge() even when its id differs from
            // fromAddressNonJiraUserCustomFieldID, because the check uses the ids from config.
            boolean ccPartipantsEnabledAndSame = ccHandlingIsSameField(config, cfId);
            if ((null != fromAddressNonJiraUserCustomFieldID) && 
                    (cfId.equalsIgnoreCase(fromAddressNonJiraUserCustomFieldID) || ccPartipantsEnabledAndSame)) {
                // set the email address of the sender
                if (ccPartipantsEnabledAndSame) {
                    cfValueToApply = merge(fromAddress, cfValueToApply, oldVal, newVal, ccPartipantsEnabledAndSame);
                }
                else if (oldVal == null && newVal == null) {
                    cfValueToApply = fromAddress.getAddress();
                    fNewVal = cfValueToApply;
                } 
            }
            
            // This is checked after the address field. If both IDs name the same field, the
            // personal-name result overwrites the address.
            if ((null != fromAddressNonJiraUserNameCustomFieldID) && (cfId.equalsIgnoreCase(fromAddressNonJiraUserNameCustomFieldID))) {
                // set the personal (name) section of the sender
                cfValueToApply = getNonJiraUserPersonalCustomField(relatedIssue, aCustomField, fromAddress, cfValueToApply, oldVal);                                        
            } 
        }
        return cfValueToApply;
    }
    
    // True when CC handling targets a custom field that is both the non-Jira sender address field and the participants field
    private boolean ccHandlingIsSameField(IJEMHRuntimeConfig config, final String cfId) {
        boolean ccHandlingIsSameForSenderAndParticipants = false;
        if (config.getCCHandling() != null) {
            String[] ccHandling = config.getCCHandling();
            for (int i = 0; i < ccHandling.length; i++) {
                // Only the first "toCustomField" entry counts, because of the break. The id
                // comparisons here are case-sensitive, unlike those in getValueToApply.
                if (ccHandling[i].equals("toCustomField")) {
                    String nonJiraSenderAddressCFId = config.getNonJiraUserSenderEmailAddressCFId();
                    String nonJiraParticpantsCfId = config.getCCHandlingNonJiraUsersCFId();
                    if ((nonJiraSenderAddressCFId != null) && (nonJiraParticpantsCfId != null)) {
                        ccHandlingIsSameForSenderAndParticipants = 
                                    cfId.equals(nonJiraSenderAddressCFId) && cfId.equals(nonJiraParticpantsCfId);
                    }
                    break;
                }
            }
        }
        return ccHandlingIsSameForSenderAndParticipants;
    }

    
}
