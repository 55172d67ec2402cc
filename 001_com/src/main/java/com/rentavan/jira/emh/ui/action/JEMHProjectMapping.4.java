package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProjectBodyDelimiterRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCleanupRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Accepts GET and POST only, and needs a web sudo session because it changes admin configuration.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab {

    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);

    // Services are transient so that serializing the action does not try to write them.
    private final transient IJEMHActiveObjectService fAos;
    private final transient UserManager fUserManager;

    private boolean fIsEdit;
    private String fProjectKey;
    private String fComponent;
    private String fReporter;
    private String fAssignee;
    private boolean fJoinGroupFromDomain;
    private String fAddGroupToRole;
    private String fJoinGroupToCustomField;
    private String fIssueType;
    private String fPriority;
    private String fAffectsVersion;
    private String fFixForVersion;
    private String fLabels;
    private String fWatchers;
    private String fViewableBy;
    private String fSecurityLevel;
    private String fSortMethod;
    private String fAutoJoinGroups;
    private String fAutoJoinGroupsCondition;
    private String fAutoJoinGroupsAudience;
    private String fIncludeAutoCreatedUsers;
    private boolean fIsDefaultMapping;
    private IJEMHDataTypes.DEFAULT_LABEL_HANDLING fDefaultLableHandling;
    private String fPrecedenceBulkAction;
    private String fPrecedenceJunkAction;
    private String fPrecedenceListAction;
    private String fFingerPrintAction;
    private String fXSpamAction;
    private String fForwardActionCustomHeaders;
    private String fDropActionCustomHeaders;
    private String fDropGroupActionCustomHeaders;
    private String[] fCleanupRegexps = null;
    private String[] fDelimiterRegexps = null;
    private String fArchivedIssueAction;
    private IJEMHDataTypes.JsdCommentVisibilityType fAgentCommentVisibility;
    private IJEMHDataTypes.JsdCommentVisibilityType fCollabCommentVisibility;
    private boolean fAddUninvolvedSenders;

    private String updateRulesConfig(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            // With no sort method submitted, rules are sorted by index.
            if (fSortMethod != null) {
                projectConfig.setSortMethod(fSortMethod);
            } else {
                projectConfig.setSortMethod(IJEMHDataTypes.ProjectMappingSortMethods.byIndex
                        .name());
            }

            // The form token goes into the redirect URL so the edit page that follows gets a valid
            // token.
            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
                    + projectConfig.getID()
                    + "&section=rules&ruleType=config&atl_token="
                    + this.getFormToken();

            this.getRedirect(url);
        } else {
            // On validation errors the form is shown again in edit mode with "success". Otherwise
            // null is returned after the redirect back to the section is set.
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateIssue(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        // Convert the "(none)" back to null.
        if (fProjectKey != null && fProjectKey.equalsIgnoreCase("(none)")) {
            fProjectKey = null;
        }

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            projectConfig.setComponent(cleanUpComponentCSV(fComponent));
            projectConfig.setProjectKey(fProjectKey);
            // Other defaults are untagged before this one is flagged, so at most one mapping in
            // the configuration stays default.
            if (fIsDefaultMapping) {
                clearAnyOtherDefaultMappingExcept(projectConfig);
                assignDefaultPrecedenceActionsIfNotSet(projectConfig);
                deleteAllRulesFrom(projectConfig);
            }
            projectConfig.setDefault(fIsDefaultMapping);

            projectConfig.setIssueType(fIssueType);
            projectConfig.setPriority(fPriority);
            projectConfig.setAffectsVersion(fAffectsVersion);
            projectConfig.setFixForVersion(fFixForVersion);
            projectConfig.setLabels(fLabels);
            // With no label handling submitted, the stored value is left unchanged.
            if (fDefaultLableHandling != null) {
                projectConfig.setDefaultLabelHandling(fDefaultLableHandling.name());
            }
            projectConfig.setJoinGroupFromDomain(fJoinGroupFromDomain);
            projectConfig.setAddGroupToRole(fAddGroupToRole);
            projectConfig.setJoinGroupToCustomField(fJoinGroupToCustomField);
            projectConfig.setAutoJoinGroups(fAutoJoinGroups);
            projectConfig.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
            projectConfig.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
            projectConfig.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);

            projectConfig.setSecurityLevel(fSecurityLevel);

            // An unknown reporter name leaves the stored reporter unchanged. Only an absent name
            // clears it.
            final ApplicationUser repUser = fUserManager.getUserByName(fReporter);
            if (repUser != null) {
                projectConfig.setReporter(repUser.getKey());
            } else if (fReporter == null) {
                // ... and allow the reporter to be cleared when none was given
                projectConfig.setReporter(null);
            }

            // As with the reporter, an unknown assignee name keeps the old assignee and only an
            // absent name clears it.
            final ApplicationUser user = fUserManager.getUserByName(fAssignee);
            if (user != null) {
                projectConfig.setAssignee(user.getKey());
            } else if (fAssignee == null) {
                // ... and allow the assignee to be cleared when none was given
                projectConfig.setAssignee(null);
            }

            // Watchers are stored as user keys, not names. Names that do not resolve are dropped
            // silently, so "a, b, x" with only a and b known stores "keyA,keyB".
            final List<String> allWatchers = new ArrayList<>();
            String allWatcherKeys = null;
            if (fWatchers != null) {
                final String[] split = fWatchers.split(",");
                for (final String s : split) {
                    final String watcher = s.trim();
                    final ApplicationUser watcherUser = fUserManager
                            .getUserByName(watcher);
                    if (watcherUser != null) {
                        allWatchers.add(watcherUser.getKey());
                    }
                }

                // If names were given but none resolved, this stores an empty string rather than
                // null. Null is stored only when no watcher field was sent.
                allWatcherKeys = String.join(",", allWatchers);
            }
            projectConfig.setWatchers(allWatcherKeys);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateEmail(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            if (projectConfig.getEmailConfig() != null) {
                updateEmailConfig(projectConfig.getEmailConfig());
            } else {
                JEMHProjectEmailConfEntity emailConfig = fAos
                        .createPMEmailConfig();
                emailConfig.setProjectMapping(projectConfig);

                // A new email config gets filter defaults and an archived-issue action of REJECT
                // for the default mapping and INHERIT otherwise. updateEmailConfig then sets the
                // archived-issue action from the submitted value, replacing this one.
                if (projectConfig.isDefault()) {
                    fAos.setDefaultPMFilterActions(emailConfig);
                    emailConfig
                            .setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT
                                    .name());
                } else {
                    fAos.setDefaultPMFilterActions(emailConfig);
                    emailConfig
                            .setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.INHERIT
                                    .name());
                }

                updateEmailConfig(emailConfig);
            }

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updatePreProcessing(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            // Cleanups are applied before delimiters. Each one deletes the entries that were not
            // submitted.
            updateCleanups(projectConfig);
            updateDelimiters(projectConfig);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    private String updateComments(final JEMHProjectMappingEntity projectConfig) {
        String retVal = null;

        validateUpdate(fProjectKey);

        if (!this.getHasErrors()) {
            projectConfig.setViewableBy(fViewableBy);
            // Visibility values are stored by enum name, and a null choice clears the stored
            // value.
            projectConfig.setAgentCommentVisibility(fAgentCommentVisibility != null ? fAgentCommentVisibility.name() : null);
            projectConfig.setCollabCommentVisibility(fCollabCommentVisibility != null ? fCollabCommentVisibility.name() : null);
            projectConfig.setAddUninvolvedSenders(fAddUninvolvedSenders);

            final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?section="
                    + this.getJemhFormSection()
                    + "&projConfigId="
                    + projectConfig.getID() + "&atl_token=" + this.getFormToken();

            this.getRedirect(url);
        } else {
            fIsEdit = true;
            retVal = "success";
        }
        return retVal;
    }

    /**
     * From the submitted values, creates new cleanup regexps, updates existing, and deletes those no longer needed.
     */
    private void updateCleanups(JEMHProjectMappingEntity projectConfig) {
        // Iterate through the existing regexps, if any, and update them
        // accordingly.
        JEMHProjectCleanupRegexpEntity[] existingCleanupRegexps = projectConfig.getCleanupRegexps();

        // A null or empty submission means the client removed every entry, so all existing cleanup
        // regexps for this mapping are deleted.
        if (fCleanupRegexps == null || fCleanupRegexps.length == 0) {
            // new config with no cleanup regexps or existing config with all regexps deleted from the client
            for (JEMHProjectCleanupRegexpEntity existingCleanupRegexp : existingCleanupRegexps) {
                fAos.delete(existingCleanupRegexp);
            }
        } else {
            // track the ids of submitted entities so the rest can be deleted
            Set<Integer> savedEntities = new HashSet<>();

            for (String fCleanupRegexp : fCleanupRegexps) {
                // id,type|regexp
                String working = decode(fCleanupRegexp);
                // Each entry is "id,type|regexp" after URL decoding, and must contain a '|'. Only
                // the first '|' splits, so the regexp itself may hold more, e.g. "unsaved-2,T|a|b"
                // gives id "unsaved-2", type "T" and regexp "a|b".
                int attribEndIdx = working.indexOf('|');
                String[] attribs = working.substring(0, attribEndIdx).split(",");
                String regexp = working.substring(attribEndIdx + 1);
                String id = attribs[0];
                IJEMHDataTypes.CleanupType type = IJEMHDataTypes.CleanupType.valueOf(attribs[1]);

                JEMHProjectCleanupRegexpEntity entity;

                // Ids starting with "unsaved-" were made on the client and have no row yet. Any
                // other id must parse as an integer, or Integer.valueOf throws.
                if (id.startsWith("unsaved-")) {
                    // new regexp created client side, not yet persisted
                    entity = fAos.createProjectMappingCleanupRegexp(regexp, type);
                    entity.setProjectMapping(projectConfig);
                    entity.save();
                } else {
                    // find existing entity, update and save
                    boolean changed = false;
                    entity = fAos.getProjectMappingCleanupRegexpById(Integer.valueOf(id));
                    if (regexp.trim().length() == 0) {
                        // Empty regexp - delete it
                        LOG.debug("Deleting empty cleanup regexp #" + id);
                        fAos.delete(entity);
                    } else {
                        if (entity.getRegexp() == null || !entity.getRegexp().equals(regexp)) {
                            changed = true;
                            entity.setRegexp(regexp);
                        }
                        if (entity.getCleanupType() == null || IJEMHDataTypes.CleanupType.valueOf(entity.getCleanupType()) != type) {
                            changed = true;
                            entity.setCleanupType(type.name());
                        }
                        if (changed) {
                            entity.save();
                        }
                    }
                }
                // The id of an entity deleted for an empty regexp is still recorded here, so the
                // sweep below does not delete it a second time.
                savedEntities.add(entity.getID());
            }
            // find any existing entity that was not submitted, delete it
            for (JEMHProjectCleanupRegexpEntity existingCleanupRegexp : existingCleanupRegexps) {
                if (!savedEntities.contains(existingCleanupRegexp.getID())) {
                    LOG.debug("Deleting unreferred cleanup exp: " + existingCleanupRegexp.getID());
                    fAos.delete(existingCleanupRegexp);
                }
            }
        }
    }

    private void updateDelimiters(JEMHProjectMappingEntity projectConfig) {
        // Iterate through the existing regexps, if any, and update them
        // accordingly.
        JEMHProjectBodyDelimiterRegexpEntity[] existingDelimiterRegexps = projectConfig.getBodyDelimiterRegexps();

        // A null or empty submission deletes every existing delimiter regexp for this mapping.
        if (fDelimiterRegexps == null || fDelimiterRegexps.length == 0) {
            // new config with no delimiter regexps or existing config with all regexps deleted from the client
            for (JEMHProjectBodyDelimiterRegexpEntity existingDelimiterRegexp : existingDelimiterRegexps) {
                fAos.delete(existingDelimiterRegexp);
            }
        } else {
            // track the ids of submitted entities so the rest can be deleted
            Set<Integer> savedEntities = new HashSet<>();

            for (String fDelimiterRegexp : fDelimiterRegexps) {
                // id,useOnCreate,useOnComment|regexp
                String working = decode(fDelimiterRegexp);
                // Each entry is "id,useOnCreate,useOnComment|regexp" after URL decoding. Flags
                // parse with Boolean.parseBoolean, so anything other than "true" in any case reads
                // as false.
                int attribEndIdx = working.indexOf('|');
                String[] attribs = working.substring(0, attribEndIdx).split(",");
                String regexp = working.substring(attribEndIdx + 1);
                String id = attribs[0];
                boolean useOnCreate = Boolean.parseBoolean(attribs[1]);
                boolean useOnComment = Boolean.parseBoolean(attribs[2]);
                JEMHProjectBodyDelimiterRegexpEntity entity;
                if (id.startsWith("unsaved-")) {
                    // new regexp created client side
                    entity = fAos.createProjectMappingBodyDelimiterRegexp(regexp, useOnCreate, useOnComment);
                    entity.setProjectMapping(projectConfig);
                    entity.save();
                    savedEntities.add(entity.getID());
                } else {
                    // find existing entity
                    boolean changed = false;
                    entity = fAos.getProjectMappingBodyDelimiterRegexpById(Integer.valueOf(id));
                    if (regexp.trim().length() == 0) {
                        // Empty regexp - delete it
                        LOG.debug("Deleting empty delimited regexp #" + id);
                        fAos.delete(entity);
                    } else {
                        if (entity.getRegexp() == null || !entity.getRegexp().equals(regexp)) {
                            changed = true;
                            entity.setRegexp(regexp);
                        }
                        // A row is saved only when the regexp or a flag differs from what is
                        // stored.
                        if (entity.isUseOnCreate() != useOnCreate) {
                            changed = true;
                            entity.setUseOnCreate(useOnCreate);
                        }
                        if (entity.isUseOnComment() != useOnComment) {
                            changed = true;
                            entity.setUseOnComment(useOnComment);
                        }
                        if (changed) {
                            entity.save();
                        }
                        savedEntities.add(entity.getID());
                    }
                }
            }
            // find any existing entity that was not submitted, delete it
            for (JEMHProjectBodyDelimiterRegexpEntity existingDelimiterRegexp : existingDelimiterRegexps) {
                if (!savedEntities.contains(existingDelimiterRegexp.getID())) {
                    LOG.debug("Deleting unreferred cleanup exp: " + existingDelimiterRegexp.getID());
                    fAos.delete(existingDelimiterRegexp);
                }
            }
        }
    }

    private String decode(String escaped) {
        String unescaped = escaped;
        try {
            // URLDecoder also turns '+' into a space. UTF-8 is a charset every Java platform must
            // support, so the fallback that returns the raw text is not expected to run.
            unescaped = URLDecoder.decode(escaped, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("Unsupported encoding: " + e.getLocalizedMessage(), e);
        }
        return unescaped;
    }

    private void updateEmailConfig(JEMHProjectEmailConfEntity emailConfig) {
        // Precedence actions are stored as one CSV of key=value pairs, holding only the ones
        // submitted, e.g. bulk "forward" and list "drop" give "bulk=forward,list=drop".
        List<String> precedenceActions = new ArrayList<>();

        if (fPrecedenceBulkAction != null) {
            precedenceActions.add("bulk=" + fPrecedenceBulkAction);
        }

        if (fPrecedenceJunkAction != null) {
            precedenceActions.add("junk=" + fPrecedenceJunkAction);
        }

        if (fPrecedenceListAction != null) {
            precedenceActions.add("list=" + fPrecedenceListAction);
        }

        // With nothing submitted, null is stored rather than an empty string.
        if (!precedenceActions.isEmpty()) {
            emailConfig.setPrecedenceActions(String.join(",", precedenceActions));
        } else {
            // Set the value to null explicitly if it's empty
            emailConfig.setPrecedenceActions(null);
        }

        emailConfig.setFingerprintAction(fFingerPrintAction);
        emailConfig.setXspamFlagAction(fXSpamAction);
        emailConfig.setArchivedIssueAction(fArchivedIssueAction);
        emailConfig.setForwardActionCustomHeaders(fForwardActionCustomHeaders);
        emailConfig.setDropActionCustomHeaders(fDropActionCustomHeaders);
        emailConfig.setDropGroupActionHeaders(fDropGroupActionCustomHeaders);
        // Every save stamps the current time and the logged-in user's key.
        emailConfig.setUpdated(new Timestamp(System.currentTimeMillis()));
        emailConfig.setUpdatedBy(this.getLoggedInUser().getKey());
        emailConfig.save();
    }

    private void clearAnyOtherDefaultMappingExcept(
            final JEMHProjectMappingEntity projectConfig) {
        // Any existing default should be untagged (not deleted)
        final JEMHProjectMappingEntity[] allProjectMappings = projectConfig
                .getConfiguration().getProjectMappings();
        for (final JEMHProjectMappingEntity aDefaultProjectMapping : allProjectMappings) {
            // Mappings are compared by ID. The old default is untagged and saved, never deleted.
            if (aDefaultProjectMapping.isDefault()
                    && (aDefaultProjectMapping.getID() != projectConfig.getID())) {
                final JEMHProjectMappingEntity oldDefaultProjectMapping = aDefaultProjectMapping;

                transferMissingFilterActions(projectConfig.getEmailConfig(),
                        oldDefaultProjectMapping.getEmailConfig());

                // If another mapping already uses the old default's project key, the old default's
                // key is cleared, so that key does not stay on two mappings.
                for (final JEMHProjectMappingEntity aProjectMapping : allProjectMappings) {
                    if (isProjectKeyEqual(oldDefaultProjectMapping,
                            aProjectMapping)) {
                        oldDefaultProjectMapping.setProjectKey(null);
                        break;
                    }
                }

                LOG.debug("Removing existing default tag from ProjectMapping "
                        + oldDefaultProjectMapping.getID());
                oldDefaultProjectMapping.setDefault(false);
                oldDefaultProjectMapping.save();
            }
        }
    }

    private void assignDefaultPrecedenceActionsIfNotSet(
            final JEMHProjectMappingEntity projectConfig) {
        JEMHProjectEmailConfEntity emailConfig = projectConfig.getEmailConfig();

        if (emailConfig != null) {
            final String precedenceActions = emailConfig
                    .getPrecedenceActions();
            String precedenceBulkAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "bulk");
            String precedenceJunkAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "junk");
            String precedenceListAction = EMHStringUtils
                    .getValueFromCSVKeyValue(precedenceActions, "list");

            // A missing value, or the literal text "null" in any case, becomes "forward". The CSV
            // is rebuilt with all three keys in the order bulk, junk, list.
            if (precedenceBulkAction == null || precedenceBulkAction.equalsIgnoreCase("null")) {
                precedenceBulkAction = "forward";
            }
            if (precedenceJunkAction == null || precedenceJunkAction.equalsIgnoreCase("null")) {
                precedenceJunkAction = "forward";
            }
            if (precedenceListAction == null || precedenceListAction.equalsIgnoreCase("null")) {
                precedenceListAction = "forward";
            }
            emailConfig.setPrecedenceActions(String.join(",", "bulk=" + precedenceBulkAction, "junk=" + precedenceJunkAction, "list=" + precedenceListAction));

            String fingerprintAction = emailConfig.getFingerprintAction();
            // Fingerprint and X-Spam-Flag actions get the same "forward" fallback when missing or
            // "null".
            if (fingerprintAction == null || fingerprintAction.equalsIgnoreCase("null")) {
                fingerprintAction = IJEMHDataTypes.FingerprintHandlingActions.forward.name();
            }
            emailConfig.setFingerprintAction(fingerprintAction);

            String xspamFlagAction = emailConfig.getXspamFlagAction();
            if (xspamFlagAction == null || xspamFlagAction.equalsIgnoreCase("null")) {
                xspamFlagAction = IJEMHDataTypes.SpamHandling.forward.name();
            }
            emailConfig.setXspamFlagAction(xspamFlagAction);
        } else {
            // With no email config on the mapping, a new one is created with every action set to
            // "forward".
            emailConfig = fAos.createPMEmailConfig();
            emailConfig.setPrecedenceActions(String.join(",", "bulk=forward", "junk=forward", "list=forward"));
            emailConfig.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
            emailConfig.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
        }
        emailConfig.save();
    }

    private boolean isProjectKeyEqual(
            final JEMHProjectMappingEntity projectMapping1,
            final JEMHProjectMappingEntity projectMapping2) {

        boolean result = false;
        // True only for two different mappings whose project keys are both non-null and equal with
        // case counted. A mapping never matches itself.
        if ((projectMapping1.getProjectKey() != null)
                && (projectMapping2.getProjectKey() != null)
                && (projectMapping1.getID() != projectMapping2.getID())
                && projectMapping1.getProjectKey().equals(
                projectMapping2.getProjectKey())) {

            result = true;
        }
        return result;
    }
}
