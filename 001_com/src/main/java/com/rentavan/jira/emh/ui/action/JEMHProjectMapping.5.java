package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Admin action for a project mapping's rules. Every request needs web sudo. Updates are POST only
 * with an XSRF check; moving a rule up is a GET with an XSRF check.
 */
@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class JEMHProjectMapping extends JEMHTab {
    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);

    private final transient IJEMHActiveObjectService fAos;

    private int fProjectConfigId;
    private int fProfileId;

    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;

    private boolean fIsEdit;

    private String fProjectGroupMapping;
    private String fKeywords;

    private boolean fIncludeBodyInKeywordScan;

    private String fSortIndex;
    private String fRulePriorityStr;
    private String fRuleDescription;

    private transient JEMHProfileEntity fProfile;

    private String fMappingRuleSection;

    // Fills every null filter action on newDefConf from oldDefConf and then saves newDefConf.
    // Nothing happens, and nothing is saved, unless both configs are non-null.
    private void transferMissingFilterActions(JEMHProjectEmailConfEntity newDefConf, JEMHProjectEmailConfEntity oldDefConf) {
        if ((newDefConf != null) && (oldDefConf != null)) {

            // Each precedence action keeps the value from the new config and takes the old one
            // only where the new one is null. For example, a new config with only bulk set keeps
            // that bulk action and inherits junk and list from the old config.
            final String newPrecedenceBulkAction = (this.getPrecedenceAction(newDefConf, "bulk") != null)
                    ? this.getPrecedenceAction(newDefConf, "bulk")
                    : this.getPrecedenceAction(oldDefConf, "bulk");
            final String newPrecedenceJunkAction = (this.getPrecedenceAction(newDefConf, "junk") != null)
                    ? this.getPrecedenceAction(newDefConf, "junk")
                    : this.getPrecedenceAction(oldDefConf, "junk");
            final String newPrecedenceListAction = (this.getPrecedenceAction(newDefConf, "list") != null)
                    ? this.getPrecedenceAction(newDefConf, "list")
                    : this.getPrecedenceAction(oldDefConf, "list");

            // The stored value is always rebuilt as the three pairs in the order bulk, junk, list.
            // If neither config has an action for a key, string concatenation writes the literal
            // text null for it.
            newDefConf.setPrecedenceActions(String.join(",",
                    "bulk="+newPrecedenceBulkAction,
                    "junk="+newPrecedenceJunkAction,
                    "list="+newPrecedenceListAction));

            // Same rule for the single-valued actions: a non-null value on the new config always
            // wins.
            newDefConf.setXspamFlagAction((newDefConf.getXspamFlagAction() != null) ? newDefConf.getXspamFlagAction() : oldDefConf.getXspamFlagAction());
            newDefConf.setFingerprintAction((newDefConf.getFingerprintAction() != null) ? newDefConf.getFingerprintAction() : oldDefConf.getFingerprintAction());
            newDefConf.setForwardActionCustomHeaders((newDefConf.getForwardActionCustomHeaders() != null) ? newDefConf.getForwardActionCustomHeaders() : oldDefConf.getForwardActionCustomHeaders());

            // dropAction
            newDefConf.setDropActionCustomHeaders((newDefConf.getDropActionCustomHeaders() != null) ? newDefConf.getDropActionCustomHeaders() : oldDefConf.getDropActionCustomHeaders());
            newDefConf.setDropGroupActionHeaders((newDefConf.getDropActionCustomHeaders() != null) ? newDefConf.getDropActionCustomHeaders() : oldDefConf.getDropActionCustomHeaders());

            newDefConf.save();
        }
    }

    // Offers every enum value as an option; none are filtered out.
    public IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION[] getDuringOptions() {
        return IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.values();
    }

    // ------------------------------------------------------------------------
    // Rules proper
    // ------------------------------------------------------------------------

    private void deleteAllRulesFrom(JEMHProjectMappingEntity projectConfig) {
        // The four arrays are read before any delete runs. The project config itself is kept; only
        // its rules are removed.
        final JEMHProjectGroupMappingEntity[] groupMappings = projectConfig.getProjectGroupMappings();
        final JEMHProjectDomainMappingEntity[] domainMappings = projectConfig.getProjectDomainMappings();
        final JEMHProjectKeywordMappingEntity[] keywordMappings = projectConfig.getProjectKeywordMappings();
        final JEMHProjectScriptMappingEntity[] scriptMappings = projectConfig.getProjectScriptMappings();

        for (final JEMHProjectGroupMappingEntity mapping : groupMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectDomainMappingEntity mapping : domainMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectKeywordMappingEntity mapping : keywordMappings) {
            this.fAos.delete(mapping);
        }
        for (final JEMHProjectScriptMappingEntity mapping : scriptMappings) {
            this.fAos.delete(mapping);
        }
    }

    // Returns null for null or blank input. Returns the input unchanged when every extracted value
    // has text. Otherwise it returns a new CSV of the values that have text. Kept values are not
    // trimmed.
    private String cleanUpComponentCSV(String component) {
        String ret = null;
        if ((component != null) && (component.trim().length() > 0)) {
            final String[] data = EMHStringUtils.extractMultipleValuesFrom(component);
            final List<String> validValues = new ArrayList<String>();
            for (final String datum : data) {
                if (datum.trim().length() > 0) {
                    validValues.add(datum);
                }
            }
            // Equal sizes mean nothing was dropped, so the original string, including its spacing,
            // is kept.
            if (validValues.size() == data.length) {
                ret = component;
            } else {
                ret = EMHStringUtils.toCSV(validValues);
            }
        }
        return ret;
    }

    // Updates one part of a group rule. With no ruleSec it updates the core fields; "issue" and
    // "email" update those sections. Any other section value leaves retVal null, but the rule is
    // still stamped and saved.
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateGroupRule() {
        String retVal = null;

        // The id must come from the request; 0 means it was never bound.
        if (this.fProjGroupRuleId == 0) {
            throw new IllegalStateException("projGroupRuleId not set");
        }

        final JEMHProjectGroupMappingEntity groupMapping = this.fAos.getProjectGroupMappingById(this.fProjGroupRuleId);
        // Validation uses the project that owns the stored rule, not any project id sent with the
        // form.
        final String targetProjectKey = groupMapping.getProjectConfig().getProjectKey();

        // Fall back to the stored group when none was submitted
        this.fProjectGroupMapping = (this.fProjectGroupMapping != null) ? this.fProjectGroupMapping : groupMapping.getGroup();
        this.validateUpdate(targetProjectKey);

        boolean hasErrors = this.getHasErrors();
        if (!hasErrors) {
            if (this.fMappingRuleSection == null) {
                retVal = this.updateGroupRuleConfiguration(groupMapping);

            } else if (this.fMappingRuleSection.contentEquals("issue")) {
                retVal = this.updateRuleIssue(groupMapping);

            } else if (this.fMappingRuleSection.contentEquals("email")) {
                final JEMHProjectEmailConfEntity ruleEmailConfig = groupMapping.getEmailConfig();

                // The email section needs a config to edit, so one is created and linked to this
                // rule the first time the section is saved.
                if (ruleEmailConfig == null) {
                    final JEMHProjectEmailConfEntity emailConfig = this.fAos.createPMEmailConfig();
                    emailConfig.setGroupRule(groupMapping);
                    this.fAos.saveJEMHConfigEntity(emailConfig, this.fProfile);
                }

                retVal = this.updateRuleEmail(groupMapping);
            }

            // The section update may have added errors
            hasErrors = this.getHasErrors();
            if (!hasErrors) {
                // The updated stamp and author are written only when both validation and the
                // section update passed.
                groupMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                groupMapping.setUpdatedBy(this.getLoggedInUser().getKey());

                this.fAos.saveJEMHConfigEntity(groupMapping, this.fProfile);
            }
        }

        // On errors the rule ids are reloaded and edit mode is set, so the form is shown again
        // with its messages. The redirect below is still registered.
        if (hasErrors) {
            this.initRuleIds();
            this.fIsEdit = true;

            retVal = "success";
        }

        // ruleSec is appended only when a section was given, so the redirect returns to the same
        // section.
        final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + this.fProjectConfigId
                + "&section=rules&ruleType=group" + ((this.fMappingRuleSection != null) ? "&ruleSec=" + this.fMappingRuleSection : "")
                + "&projGroupMapId=" + this.fProjGroupRuleId
                + "&atl_token=" + this.getFormToken();
        this.getRedirect(url);

        return retVal;
    }

    // A null group name, or a group the user manager cannot find, adds an error and changes
    // nothing. The result is "success" in every case.
    private String updateGroupRuleConfiguration(JEMHProjectGroupMappingEntity groupMapping) {
        boolean doContinue = true;
        if (this.fProjectGroupMapping == null) {
            this.addError("projectGroupMapping", "Field cannot be empty");
            doContinue = false;

        } else if (this.getUserManager().getGroup(this.fProjectGroupMapping) == null) {
            this.addError("projectGroupMapping", "The group (" + this.fProjectGroupMapping + ") could not be found");
            doContinue = false;
        }

        if (doContinue) {
            // A missing or non-numeric priority becomes 0 and is only logged at info level. For
            // example, "abc" is stored as 0.
            int rulePriority = 0;
            if (this.fRulePriorityStr != null) {
                try {
                    rulePriority = Integer.parseInt(this.fRulePriorityStr);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            groupMapping.setRulePriority(rulePriority);

            // Sort index falls back to 0 the same way as priority.
            int sortIndex = 0;
            if (this.fSortIndex != null) {
                try {
                    sortIndex = Integer.parseInt(this.fSortIndex);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            groupMapping.setSortIndex(sortIndex);

            groupMapping.setSortIndex(sortIndex);

            groupMapping.setDescription(this.fRuleDescription);

            // The group name is stored as submitted, after it was resolved above.
            groupMapping.setGroup(this.fProjectGroupMapping);

            groupMapping.save();
        }

        final String retVal = "success";
        return retVal;
    }

    // Same flow as doUpdateGroupRule, for keyword rules and the keyword redirect.
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateKeywordRule() {
        String retVal = null;

        if (this.fProjKeywordRuleId == 0) {
            throw new IllegalStateException("projKeywordRuleId not set");
        }

        final JEMHProjectKeywordMappingEntity mapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);
        final String targetProjectKey = mapping.getProjectConfig().getProjectKey();
        this.validateUpdate(targetProjectKey);

        boolean hasErrors = this.getHasErrors();

        if (!hasErrors) {
            final JEMHProjectKeywordMappingEntity keywordMapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);

            if (this.fMappingRuleSection == null) {
                retVal = this.updateKeywordRuleConfiguration(keywordMapping);

            } else if (this.fMappingRuleSection.contentEquals("issue")) {
                retVal = this.updateRuleIssue(keywordMapping);

            } else if (this.fMappingRuleSection.contentEquals("email")) {
                // The email config is read from the first lookup of the rule. The new config is
                // linked to the second lookup, which has the same id.
                final JEMHProjectEmailConfEntity ruleEmailConfig = mapping.getEmailConfig();

                if (ruleEmailConfig == null) {
                    final JEMHProjectEmailConfEntity emailConfig = this.fAos.createPMEmailConfig();
                    emailConfig.setKeywordRule(keywordMapping);
                    this.fAos.saveJEMHConfigEntity(emailConfig, this.fProfile);
                }

                retVal = this.updateRuleEmail(keywordMapping);
            }

            // The section update may have added errors
            hasErrors = this.getHasErrors();
            if (!hasErrors) {
                keywordMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                keywordMapping.setUpdatedBy(this.getLoggedInUser().getKey());

                this.fAos.saveJEMHConfigEntity(keywordMapping, this.fProfile);
            }
        }

        if (hasErrors) {
            this.initRuleIds();
            this.fIsEdit = true;

            retVal = "success";
        }

        final String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + this.fProjectConfigId
                + "&section=rules&ruleType=keyword" + ((this.fMappingRuleSection != null) ? "&ruleSec=" + this.fMappingRuleSection : "")
                + "&projKeywordMapId=" + this.fProjKeywordRuleId
                + "&atl_token=" + this.getFormToken();
        this.getRedirect(url);

        return retVal;
    }

    // Only a null keyword string is rejected; an empty string is saved. Priority and sort index
    // fall back to 0 as for group rules. The result is always "success".
    private String updateKeywordRuleConfiguration(JEMHProjectKeywordMappingEntity keywordMapping) {
        if (this.fKeywords == null) {
            this.addError("projectKeywordMapping", "Keywords field cannot be empty");

        } else {
            int rulePriority = 0;
            if (this.fRulePriorityStr != null) {
                try {
                    rulePriority = Integer.parseInt(this.fRulePriorityStr);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            keywordMapping.setRulePriority(rulePriority);

            int sortIndex = 0;
            if (this.fSortIndex != null) {
                try {
                    sortIndex = Integer.parseInt(this.fSortIndex);
                } catch (final NumberFormatException nfe) {
                    LOG.info(nfe);
                }
            }
            keywordMapping.setSortIndex(sortIndex);

            keywordMapping.setDescription(this.fRuleDescription);

            // The field is a primitive boolean, so it is false unless the request set it.
            keywordMapping.setIncludeBody(this.fIncludeBodyInKeywordScan);
            keywordMapping.setKeywords(this.fKeywords);

            keywordMapping.save();
        }

        final String retVal = "success";
        return retVal;
    }

    // Handles only one rule type per request, checked in the order script, domain, group, keyword.
    // Only the first positive id is used, even if several are set.
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({RequestMethod.GET})
    public String doMoveUp() {
        int configId = 0;
        // This URL is built before any rule is loaded, so projConfigId is 0 here. It is replaced
        // whenever one of the rule ids is positive.
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                + "&section=project-mapping" + "&atl_token=" + this.getFormToken();

        boolean hasUpdated = false;
        if (this.fProjScriptRuleId > 0) {
            final JEMHProjectScriptMappingEntity mapping = this.fAos.getProjectScriptMappingById(this.fProjScriptRuleId);
            configId = mapping.getProjectConfig().getID();
            // Sorting first makes allMappings[i - 1] the rule shown directly before this one,
            // which is the one it trades places with.
            final JEMHProjectScriptMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectScriptMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=script"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjScriptRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();

                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }

                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    // Ids are unique within the list, so the scan stops at the first match.
                    break;
                }
            }

        } else if (this.fProjDomainRuleId > 0) {
            final JEMHProjectDomainMappingEntity mapping = this.fAos.getProjectDomainMappingById(this.fProjDomainRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectDomainMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectDomainMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=domain"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjDomainRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        } else if (this.fProjGroupRuleId > 0) {
            final JEMHProjectGroupMappingEntity mapping = this.fAos.getProjectGroupMappingById(this.fProjGroupRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectGroupMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectGroupMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=group"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjGroupRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        } else if (this.fProjKeywordRuleId > 0) {
            final JEMHProjectKeywordMappingEntity mapping = this.fAos.getProjectKeywordMappingById(this.fProjKeywordRuleId);
            configId = mapping.getProjectConfig().getID();
            final JEMHProjectKeywordMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectKeywordMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + this.fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=keyword"
                    + "&atl_token=" + this.getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
                if (allMappings[i].getID() == this.fProjKeywordRuleId) {
                    if (i > 0) {
                        final int upIndex = allMappings[i - 1].getSortIndex();
                        final int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex) {
                            if (upIndex == 0) {
                                allMappings[i - 1].setSortIndex(10);
                                allMappings[i - 1].save();
                                hasUpdated = true;

                            } else {
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                        } else {
                            allMappings[i - 1].setSortIndex(nowIndex);
                            allMappings[i - 1].save();
                            mapping.setSortIndex(upIndex);
                            mapping.save();
                            hasUpdated = true;
                        }
                    } else {
                        mapping.setSortIndex(0);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }

        // This is only reached when some sort index changed, so a request with no matching rule
        // saves nothing.
        if (hasUpdated) {
            this.fAos.saveJEMHConfigEntity(null, this.fProfile);
        }
        this.getRedirect(url);

        // Returning null leaves navigation to the redirect set above.
        return null;
    }

}
