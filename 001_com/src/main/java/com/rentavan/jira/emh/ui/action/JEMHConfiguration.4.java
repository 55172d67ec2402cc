package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The action accepts both GET and POST. WebSudoRequired makes the user hold an active WebSudo
 * session before any of it runs.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab {

    private final transient IJEMHActiveObjectService fActiveObjectService;
    private transient JEMHProfileEntity fProfile;
    private transient JEMHConfigEntity fConfiguration;
    // Starts empty rather than null, so the CC handling check below sees an empty list when
    // nothing was submitted.
    private transient List<String> fCcHandling = new ArrayList<>();
    private int fEatEmptyBodyLinesMax;
    private boolean fStripQuotes;
    private String fCustomEmailFromAddress;
    private String fCustomEmailFromName;
    private String fAssignNonJiraUserEmailAddressCF;
    private String fAssignJiraUserEmailAddressCF;
    private String fAssignJiraUserNameCF;
    private boolean fAutoFlushMailQueue;
    private String fCCHandlingJiraUsersCF, fCCHandlingNonJiraUsersCF;
    private boolean fIssueAttachmentsEnabled;
    private String fBulkHandlingAction;
    private String fBlacklistedAttachmentTypes;
    // Null means no sourced-by template selected, which is stored as null.
    private Integer fSourcedByEmailTemplateId = null;
    private Integer fHintogramTemplateId;
    private Integer fForwardTemplateId;
    private String fHtmlExtractMethod;
    private boolean fAssigneeIsFirstValidUser;
    private String fSubjectCleanupRegexps;
    private String fBodyCleanupRegexps;
    private boolean fNormaliseNewlines;
    private String fAssignNonJiraUserEmailNameCF;
    private String fSubjectIssueKeyRegexp;
    private boolean fIsPreValidateCustomFieldValues;
    private boolean fHideHtmlLinks;
    private boolean fRemoveNbsp;
    private boolean fIgnoreSubjectIssueKeys;
    private String fNonJiraIssueFormat;
    private String fBodyFormatPreference;
    private Integer fAutoLabellingMaxChars;
    private Integer fAutoLabellingMinChars;
    private boolean fAutoLabellingEnabled;
    private IJEMHDataTypes.AutoLabelCaptureMode fAutoLabellingCaptureMode;
    private boolean fAutoLabellingAddSuggestions;
    private boolean fAutoLabellingAddUniqueOriginals;
    private String fAutoLabellingDelimiter;
    private boolean fAutoLabellingCanCreate;
    private boolean fAddAttachmentImageWikiLinks;
    private boolean fAddAttachmentFileWikiLinks;
    private String fEmailSentDateCF;
    private String fSpamFlagHandling;
    private String fNonCatchmailMatchAction;
    private String fNoIssOnCommentAction;
    private IJEMHDataTypes.AttachEmailToIssueCondition fAddEmailToIssueCond;
    private boolean fThreadCheckDisabled;
    private IJEMHDataTypes.AddOrigBodyToIssueCondition fAddOrigBodyToIssue;
    private String fNoCommentHeaderAddresses;
    private String fHtmlImageHandlingAttributes;
    private boolean fIsUseProvidedHtmlImageAttributes;
    private String fHtmlImageHandling;
    private String fHtmlLinkHandling;
    private String fHtmlSpanTagHandling;
    private String fHtmlDivTagHandling;
    private String fWhitelistedAttachmentTypes;
    private String fHtmlTableTagHandling;
    private String fHtmlImgTagHandling;
    private String fHtmlParaTagHandling;
    private String fHtmlBreakTagHandling;
    private String fHtmlHeadingLevel;
    private String fHtmlHrTagHandling;
    private String fHtmlPreTagHandling;
    private String fHtmlBlkQtTagHandling;
    private String fHtmlCodeTagHandling;
    private Integer fUserSignupTemplateId;
    private boolean fUseReprocessedMessage;
    private String fCatchEmailHeaders;
    private IJEMHDataTypes.CommentHeaderCondition fCommentHeaderCondition;
    private String fHtmlBoldTagHandling;
    private String fHtmlItalicTagHandling;
    private String fHtmlOrderedListTagHandling;
    private String fHtmlUnorderedListTagHandling;
    private String fHtmlUnderlineTagHandling;
    private String fHtmlTableRendering;
    private String fHtmlTextColourHandling;
    private String fHtmlSubTagHandling;
    private String fHtmlSupTagHandling;
    private String fHtmlStrikeTagHandling;
    private String fAutoLabellingAddSenderDomainWhitelist;
    private String fAutoLabellingAddSenderDomainBlacklist;
    private boolean fAutoLabellingAddSenderDomain;
    private String fAutoLabellingAddSenderDomainCf;
    private IJEMHDataTypes.AutoLabelSenderStorage fAutoLabelSenderStorage;
    private String fCcEmailAddressesCf;
    private String fBlacklistedAttMimeTypes;
    private String fForwardSubjectPrefixes;
    private boolean fEmbeddedAttsEnabled;
    // Defaults to createAndComment, so the ordinal write above always has a value when the form
    // sends no mode.
    private IJEMHDataTypes.OperatingMode fOperatingMode = IJEMHDataTypes.OperatingMode.createAndComment;
    private String fCustomEmailReplyToAddress;
    private String fCustomEmailReplyToName;
    private String fNonRenamedAttCsvRegexp;
    private boolean fMergeResentMessages;
    private IJEMHDataTypes.FromAddressParseOrder fFromAddressParseOrder;

    // Copies every form-bound field into fConfiguration and persists it once at the end. Several
    // enum fields (fFromAddressParseOrder, fCommentHeaderCondition, fAutoLabelSenderStorage) must
    // be non-null by now, because `.name()` is called on them without a check. Other enum fields
    // get a default or a null when missing.
    private void updateEmailConfig() {
        // The operating mode is stored by ordinal, not by name. Reordering or inserting
        // OperatingMode constants changes the meaning of values already saved.
        fConfiguration.setOperatingMode(fOperatingMode.ordinal());
        fConfiguration.setBulkHandlingAction(fBulkHandlingAction);
        // No selection falls back to forward.
        fConfiguration.setFingerprintHandling(fFingerprintHandlingAction != null
                ? fFingerprintHandlingAction.name()
                : IJEMHDataTypes.FingerprintHandlingActions.forward.name());
        fConfiguration.setCatchEmailHeaders(fCatchEmailHeaders);
        fConfiguration.setNonCatchmailMatchAction(fNonCatchmailMatchAction);
        fConfiguration.setNoIssOnCommentAction(fNoIssOnCommentAction);
        fConfiguration.setXspamFlagHandling(fSpamFlagHandling);
        fConfiguration.setSubjectIssueKeyRegexp(fSubjectIssueKeyRegexp);
        fConfiguration.setForwardSubjectPrefixes(fForwardSubjectPrefixes);
        fConfiguration.setUseReprocessedMessage(fUseReprocessedMessage);
        // Pre-processing tasks are synced first. Their deletes and adds go straight through the
        // service, so they take effect even though the configuration itself is saved only at the
        // end.
        updatePreProcTasks();
        // Thread matching.
        fConfiguration.setThreadCheckDisabled(fThreadCheckDisabled);
        fConfiguration.setMergeResentMessages(fMergeResentMessages);
        // No selection falls back to none, so a thread match limit is always written.
        final String threadMatchLimit = fThreadMatchLimit != null
                                      ? fThreadMatchLimit.name()
                                      : IJEMHDataTypes.ThreadMatchLimitType.none.name();
        fConfiguration.setThreadMatchLimit(threadMatchLimit);
        fConfiguration.setThreadMatchRejectEnforced(fThreadRejectEnforced);
        fConfiguration.setThreadMatchJql(fThreadMatchJqlQuery);
        // A blank or whitespace-only resolution list is stored as null, so "empty" and "unset"
        // look the same downstream.
        if (fThreadMatchNotWithResolutions != null
                && fThreadMatchNotWithResolutions.trim().length() == 0) {
            fThreadMatchNotWithResolutions = null;
        }
        fConfiguration.setThreadMatchNotwithResl(fThreadMatchNotWithResolutions);
        fConfiguration.setNotifyThreadMatchReject(fNotifyThreadMatchReject);
        // Unlike most fields here, a null value leaves the stored reject-from source unchanged
        // rather than clearing it.
        if (fThreadMatchRejectFromSrc != null) {
            fConfiguration.setThreadMatchRejectFromSrc(
                    fThreadMatchRejectFromSrc.name());
        }
        fConfiguration.setThreadRejectSenderCfId(fThreadRejectSenderCfId);
        fConfiguration.setBodyFormatPreference(fBodyFormatPreference);
        // Must be non-null: its `name()` is taken without a null check.
        fConfiguration.setFromAddressParseOrder(fFromAddressParseOrder.name());
        fConfiguration.setIgnoreSubjectIssueKeys(fIgnoreSubjectIssueKeys);
        fConfiguration.setSubjectCleanupRegexps(fSubjectCleanupRegexps);
        fConfiguration.setBodyCleanupRegexps(fBodyCleanupRegexps);
        fConfiguration.setNormaliseNewlines(fNormaliseNewlines);
        fConfiguration.setHtmlExtractMethod(fHtmlExtractMethod);
        fConfiguration.setHideHtmlLinks(fHideHtmlLinks);
        fConfiguration.setRemoveNbsp(fRemoveNbsp);
        fConfiguration.setHtmlImageHandling(fHtmlImageHandling);
        fConfiguration.setHtmlImageAttributes(fHtmlImageHandlingAttributes);
        fConfiguration.setUseProvidedImgAttr(fIsUseProvidedHtmlImageAttributes);
        fConfiguration.setHtmlTableRendering(fHtmlTableRendering);
        fConfiguration.setHtmlLinkHandling(fHtmlLinkHandling);
        fConfiguration.setHtmlSpanTagHandling(fHtmlSpanTagHandling);
        fConfiguration.setHtmlDivTagHandling(fHtmlDivTagHandling);
        fConfiguration.setHtmlTableTagHandling(fHtmlTableTagHandling);
        fConfiguration.setHtmlImgTagHandling(fHtmlImgTagHandling);
        fConfiguration.setHtmlParaTagHandling(fHtmlParaTagHandling);
        fConfiguration.setHtmlBreakTagHandling(fHtmlBreakTagHandling);
        fConfiguration.setHtmlHeadingLevel(fHtmlHeadingLevel);
        fConfiguration.setHtmlHrTagHandling(fHtmlHrTagHandling);
        fConfiguration.setHtmlPreTagHandling(fHtmlPreTagHandling);
        fConfiguration.setHtmlBlkqtTagHandling(fHtmlBlkQtTagHandling);
        fConfiguration.setHtmlCodeTagHandling(fHtmlCodeTagHandling);
        fConfiguration.setHtmlTextColourHandling(fHtmlTextColourHandling);
        fConfiguration.setHtmlBoldTagHandling(fHtmlBoldTagHandling);
        fConfiguration.setHtmlStrikeTagHandling(fHtmlStrikeTagHandling);
        fConfiguration.setHtmlItalicTagHandling(fHtmlItalicTagHandling);
        fConfiguration.setHtmlSupTagHandling(fHtmlSupTagHandling);
        fConfiguration.setHtmlSubTagHandling(fHtmlSubTagHandling);
        fConfiguration.setHtmlUnderlineTagHandling(fHtmlUnderlineTagHandling);
        fConfiguration.setHtmlOlTagHandling(fHtmlOrderedListTagHandling);
        fConfiguration.setHtmlUlTagHandling(fHtmlUnorderedListTagHandling);
        fConfiguration.setHtmlEmTagHandling(fHtmlEmTagHandling);
        fConfiguration.setHtmlCiteTagHandling(fHtmlCiteTagHandling);

        fConfiguration.setEatEmptyBodyLinesMax(fEatEmptyBodyLinesMax);
        // Must be non-null: its `name()` is taken without a null check.
        fConfiguration.setCommentHeaderCondition(fCommentHeaderCondition.name());
        fConfiguration.setNoCommentHdrAddresses(fNoCommentHeaderAddresses);
        fConfiguration.setPreValidateCfValues(fIsPreValidateCustomFieldValues);
        // Auto-label configuration.
        JEMHAutoLabelConfigEntity alc = fConfiguration.getAutoLabelConfig();
        // The auto-label config is created and saved with its link to fConfiguration before its
        // fields are set, so the entity exists even on the first save of a profile. It is saved
        // again after the fields are filled.
        if (alc == null) {
            alc = fActiveObjectService.createAutoLabelConfigEntity();
            alc.setConfiguration(fConfiguration);
            alc.save();
        }
        alc.setEnabled(fAutoLabellingEnabled);
        if (fAutoLabellingCaptureMode != null) {
            alc.setCaptureMode(fAutoLabellingCaptureMode.name());
        } else {
            alc.setCaptureMode(null);
        }
        alc.setMaxChars(fAutoLabellingMaxChars);
        alc.setMinChars(fAutoLabellingMinChars);
        alc.setCanCreate(fAutoLabellingCanCreate);
        // A null or empty delimiter is stored as "++", so the subject delimiter is never blank.
        if (fAutoLabellingDelimiter == null
                || fAutoLabellingDelimiter.length() == 0) {
            alc.setSubjectDelimiter("++");
        } else {
            alc.setSubjectDelimiter(fAutoLabellingDelimiter);
        }
        alc.setAddSuggestions(fAutoLabellingAddSuggestions);
        alc.setAddUniqueOriginals(fAutoLabellingAddUniqueOriginals);
        // Must be non-null: its `name()` is taken without a null check.
        alc.setAutoLabelSenderStorage(fAutoLabelSenderStorage.name());
        alc.setAddSenderDomain(fAutoLabellingAddSenderDomain);
        alc.setSenderWhitelist(fAutoLabellingAddSenderDomainWhitelist);
        alc.setSenderBlacklist(fAutoLabellingAddSenderDomainBlacklist);
        alc.setSenderDomainCf(fAutoLabellingAddSenderDomainCf);
        alc.save();
        fConfiguration.setDlLdapConfigId(fDistListLdapId);
        // `valueOf` throws IllegalArgumentException for a name that is not an EmailFormatTypes
        // constant, so fNonJiraIssueFormat must match a constant name exactly. A null falls back
        // to text.
        if (fNonJiraIssueFormat != null) {
            IJEMHDataTypes.EmailFormatTypes selectedFormatValue = IJEMHDataTypes.EmailFormatTypes.valueOf(
                    fNonJiraIssueFormat);
            if (selectedFormatValue != null) {
                fConfiguration.setNonJiraIssueFormat(selectedFormatValue.name());
            }
        } else {
            fConfiguration.setNonJiraIssueFormat(IJEMHDataTypes.EmailFormatTypes.text.name());
        }
        // Each template id is checked against an existing template set. An id with no matching set
        // is stored as null, the same as no selection. The hintogram, forward, user-signup and
        // thread-reject templates below follow the same rule.
        if (fSourcedByEmailTemplateId == null) {
            fConfiguration.setSourcedByTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fSourcedByEmailTemplateId);
            if (templateSet != null) {
                fConfiguration.setSourcedByTmplId(templateSet.getID());
            } else {
                fConfiguration.setSourcedByTmplId(null);
            }
        }
        // Issue Hintogram notify templates.
        if (fHintogramTemplateId == null) {
            fConfiguration.setHintogramTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fHintogramTemplateId);
            if (templateSet != null) {
                fConfiguration.setHintogramTmplId(templateSet.getID());
            } else {
                fConfiguration.setHintogramTmplId(null);
            }
        }
        // Forward templates.
        if (fForwardTemplateId == null) {
            fConfiguration.setForwardTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fForwardTemplateId);
            if (templateSet != null) {
                fConfiguration.setForwardTmplId(templateSet.getID());
            } else {
                fConfiguration.setForwardTmplId(null);
            }
        }
        // User signup notification templates.
        if (fUserSignupTemplateId == null) {
            fConfiguration.setUserCreateTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fUserSignupTemplateId);
            if (templateSet != null) {
                fConfiguration.setUserCreateTmplId(templateSet.getID());
            } else {
                fConfiguration.setUserCreateTmplId(null);
            }
        }
        // Thread match reject templates.
        if (fThreadMatchRejectTemplateId == null) {
            fConfiguration.setThreadRejectTmplId(null);
        } else {
            final JEMHTemplateSetEntity templateSet = fActiveObjectService
                    .getTemplateSetById(fThreadMatchRejectTemplateId);
            if (templateSet != null) {
                fConfiguration.setThreadRejectTmplId(templateSet.getID());
            } else {
                fConfiguration.setThreadRejectTmplId(null);
            }
        }
        fConfiguration.setStripQuotes(fStripQuotes);
        fConfiguration.setIssueAttachmentsEnabled(fIssueAttachmentsEnabled);
        // A null condition is stored as null here. The add-email condition below instead defaults
        // to onCreateAndComment.
        String addBodyToIssueCond = null;
        if (fAddOrigBodyToIssue != null) {
            addBodyToIssueCond = fAddOrigBodyToIssue.name();
        }
        fConfiguration.setAddOrigEmailBodyToIssue(addBodyToIssueCond);
        fConfiguration.setBlacklistedAttachmentTypes(fBlacklistedAttachmentTypes);
        fConfiguration.setBlacklistedAttMimeTypes(fBlacklistedAttMimeTypes);
        fConfiguration.setWhitelistedAttachmentTypes(fWhitelistedAttachmentTypes);
        fConfiguration.setNonRenamedAtts(fNonRenamedAttCsvRegexp);
        fConfiguration.setDisableAttZipWrapper(fDisableAttZipWrapper);
        fConfiguration.setCreateEmailNameFormat(fCreateEmailNameFormat);
        fConfiguration.setCommentEmailNameFormat(fCommentEmailNameFormat);
        if (fAddEmailToIssueCond != null) {
            fConfiguration.setAddEmailToIssueCond(fAddEmailToIssueCond.name());
        } else {
            fConfiguration.setAddEmailToIssueCond(
                    IJEMHDataTypes.AttachEmailToIssueCondition.onCreateAndComment.name());
        }
        fConfiguration.setEmbeddedAttsEnabled(fEmbeddedAttsEnabled);
        fConfiguration.setAddAttachImgLinks(fAddAttachmentImageWikiLinks);
        fConfiguration.setAddAttachFileLinks(fAddAttachmentFileWikiLinks);
        fConfiguration.setCustomEmailFromAddress(fCustomEmailFromAddress);
        fConfiguration.setCustomEmailFromName(fCustomEmailFromName);
        fConfiguration.setCustomEmailReplyToAddress(fCustomEmailReplyToAddress);
        fConfiguration.setCustomEmailReplyToName(fCustomEmailReplyToName);
        fConfiguration.setAssignJiraUserNameCF(fAssignJiraUserNameCF);
        fConfiguration.setAssignJiraUserEmailCF(fAssignJiraUserEmailAddressCF);
        fConfiguration.setAddOrgMemberAsReqPart(fAddOrgMemberAsReqPart);
        fConfiguration.setAssignNonJiraUserNameCF(fAssignNonJiraUserEmailNameCF);
        fConfiguration.setAssignNonJiraUserEmailCF(fAssignNonJiraUserEmailAddressCF);
        fConfiguration.setCCEmailAddressesCF(fCcEmailAddressesCf);
        fConfiguration.setAssigneeFirstValidUser(fAssigneeIsFirstValidUser);
        // A null or empty selection is stored as null rather than an empty CSV string. Example:
        // ["a", "b"] is stored as the CSV that `toCSV` builds from those two entries.
        if (fCcHandling != null && !fCcHandling.isEmpty()) {
            fConfiguration.setCCHandling(EMHStringUtils.toCSV(fCcHandling));
        } else {
            fConfiguration.setCCHandling(null);
        }
        // No selection falls back to the none filter.
        fConfiguration.setJsdReqParticFilter(fJsdReqParticFilter != null
                ? fJsdReqParticFilter.name()
                : IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.none.name());
        fConfiguration.setCCHandlingJiraUsersCF(fCCHandlingJiraUsersCF);
        fConfiguration.setCCHandlingNonJiraUsersCF(fCCHandlingNonJiraUsersCF);
        fConfiguration.setEmailSentDateCF(fEmailSentDateCF);
        fConfiguration.setAutoFlushMailQueue(fAutoFlushMailQueue);
        fConfiguration.setProcessingThrottle(fProcessingThrottle);
        // This must stay last so that every setter above is included in the single save tied to
        // fProfile.
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    // Syncs stored pre-processing tasks with the comma-separated keys in fPreProcTasks. Stored
    // keys missing from the input are deleted, input keys not yet stored are added, and keys
    // present in both are left alone. Example: stored {a, b} with input "b,c" deletes a, adds c
    // and leaves b untouched. A null fPreProcTasks deletes every stored task. Keys are compared
    // exactly as `split` returns them.
    private void updatePreProcTasks() {
        final String[] currentTasks = fPreProcTasks != null
                                      ? fPreProcTasks.split(",")
                                      : null;
        // This snapshot is taken before any deletes, so the add loop below compares against the
        // tasks that existed on entry.
        final JEMHPreProcTaskEntity[] previousTasks = fConfiguration
                .getPreProcTasks();
        // Find previous task that has been removed.
        if (previousTasks != null) {
            LOG.info("delete");
            for (final JEMHPreProcTaskEntity previousTask : previousTasks) {
                final String prevTaskKey = previousTask.getKey();
                boolean match = false;
                if (currentTasks != null) {
                    for (final String currentTask : currentTasks) {
                        if (prevTaskKey.equals(currentTask)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) { // Delete from previous list.
                    fActiveObjectService.delete(previousTask);
                }
            }
        }
        // Find new task that has been added.
        if (currentTasks != null) {
            LOG.info("add");
            for (final String currentTask : currentTasks) {
                boolean match = false;
                if (previousTasks != null) {
                    for (final JEMHPreProcTaskEntity previousTask : previousTasks) {
                        if (currentTask.equals(previousTask.getKey())) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match) { // Add to list.
                    addPreProcTask(currentTask);
                }
            }
        }
    }
}
