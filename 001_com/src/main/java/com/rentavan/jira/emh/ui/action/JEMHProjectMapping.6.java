package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import java.sql.Timestamp;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * GET and POST are allowed for the class, and each action method narrows this further with its own
 * annotation.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
@SuppressWarnings("serial")
public class JEMHProjectMapping extends JEMHTab
{
    private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);

    private final transient IJEMHActiveObjectService fAos;
    // The message is resolved through getText when the action is constructed, once per instance.
    private final transient String fProjectDomainMappingErrorMessage = getText("jemh.mappingrules.projectdomainmapping.errormessage");
    private int fProjectConfigId;

    private int fProfileId;

    // ///////////////
    // Rule IDs and operations

    /**
     * Ids of the project mapping rule being worked on, one per rule type
     * (group, domain, keyword, script).
     */
    private int fProjGroupRuleId;
    private int fProjDomainRuleId;
    private int fProjKeywordRuleId;
    private int fProjScriptRuleId;

    private boolean fIsEdit;

    // /////////////
    // Rule Components

    /**
     * FOR DOMAIN RULES
     */
    private String fProjectDomainMapping;// regex
    private boolean fAddressee = false;

    /**
     * FOR ALL RULES
     */
    private String fSortIndex;

    /**
     * FOR GROUP, DOMAIN, KEYWORD AND SCRIPT RULES
     */
    private String fAutoJoinGroups;

    private String fAutoJoinGroupsCondition;

    private String fAutoJoinGroupsAudience;


    private String fIncludeAutoCreatedUsers;// if mapping rule included auto created users in creating a new JEMH Issue when creating new issue
    private String fRulePriorityStr;
    private String fRuleDescription;
    
    /**
     * FOR SCRIPT RULES
     */
    private String fScript;
    private String fScriptLanguage;
    private String fScriptEngine;
    private transient JEMHProfileEntity fProfile;

    private transient ProjectMappingItemBean fProjectConfigBeanForEdit;

    /**
     * When editing rules, this has the name of the section being edited,
     * issue, email or cfDefaults; null for the rule configuration itself
     */
    private String fMappingRuleSection;

    // This method changes data but is limited to GET, so the XSRF token has to arrive in the query
    // string. Each redirect URL below carries atl_token for that reason.
    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.GET })
    public String doMoveDown()
    {
        // /////////////
        // Move down only ever looks at one kind of rule. Afterwards,
        // redirect back to the rule list

        // Fallback redirect when no rule id is set
        int configId = 0;
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                + "&section=project-mapping&atl_token=" + getFormToken();
        boolean hasUpdated = false;

        // Only one rule type is handled per request, in this order: script, domain, group,
        // keyword. If several ids are set, the first positive one wins. If none is positive,
        // nothing is changed and the fallback URL is used.
        if (fProjScriptRuleId > 0)
        {
            // Move the script rule down
            JEMHProjectScriptMappingEntity mapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectScriptMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectScriptMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=script&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjScriptRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        // The sorted array puts the rule that follows this one at i + 1, so moving
                        // down means taking that neighbour's sort index and giving it ours. For
                        // example, with indexes 10 and 20 this rule ends at 20 and the neighbour
                        // at 10. When both are equal, swapping would change nothing, so only this
                        // rule's index is changed.
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            break;
                        }

                        // The neighbour is saved before this rule. Each entity is saved on its
                        // own, so if the second save fails the two rules can end up sharing an
                        // index, and the equal-index branch above handles that case.
                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjDomainRuleId > 0)
        {
            // Move the domain rule down
            JEMHProjectDomainMappingEntity mapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectDomainMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectDomainMappings());
            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=domain&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjDomainRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            break;
                        }

                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjGroupRuleId > 0)
        {
            JEMHProjectGroupMappingEntity mapping = fAos
                    .getProjectGroupMappingById(fProjGroupRuleId);
            configId = mapping.getProjectConfig().getID();
            JEMHProjectGroupMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig()
                    .getProjectGroupMappings());

            url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId
                    + "&section=rules&ruleType=group&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++)
            {
                if (allMappings[i].getID() == fProjGroupRuleId)
                {
                    if ((i + 1) < allMappings.length)
                    {
                        int upIndex = allMappings[i + 1].getSortIndex();
                        int nowIndex = mapping.getSortIndex();
                        if (upIndex == nowIndex)
                        {
                            // Potential conflict; sort-index values are not
                            // unique
                            if (upIndex == 0)
                            {
                                // Both at zero: give this rule a non-zero index
                                mapping.setSortIndex(10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            else
                            {
                                // Push this rule below its neighbour
                                mapping.setSortIndex(nowIndex + 10);
                                mapping.save();
                                hasUpdated = true;
                            }
                            break;
                        }

                        allMappings[i + 1].setSortIndex(nowIndex);
                        allMappings[i + 1].save();
                        mapping.setSortIndex(upIndex);
                        mapping.save();
                        hasUpdated = true;
                        break;
                    }
                    else
                    {
                        // Last rule: push it further down
                        mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
                        mapping.save();
                        hasUpdated = true;
                    }
                    break;
                }
            }
        }
        else if (fProjKeywordRuleId > 0)
        {
            JEMHProjectKeywordMappingEntity mapping = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
            configId = mapping.getProjectConfig().getID();
            // The redirect for keyword rules is built before the list is searched, so it is used
            // even if the rule id is not found in its config.
            JEMHProjectKeywordMappingEntity[] allMappings = ProjectMappingSorter.sort(mapping.getProjectConfig().getProjectKeywordMappings()); url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?" + fProfileId + "&projConfigId=" + configId + "&section=rules&ruleType=keyword&atl_token=" + getFormToken();
            for (int i = 0; i < allMappings.length; i++) {
            	if (allMappings[i].getID() == fProjKeywordRuleId) {
            		if ((i + 1) < allMappings.length) {
            			int upIndex = allMappings[i + 1].getSortIndex();
            			int nowIndex = mapping.getSortIndex();
            			if (upIndex == nowIndex) {
            				// Potential conflict; sort-index values are not unique
            				if (upIndex == 0) {
            					// Both at zero: give this rule a non-zero index
            					mapping.setSortIndex(10);
            					mapping.save();
            					hasUpdated = true;
            				}
            				else {
            					// Push this rule below its neighbour
            					mapping.setSortIndex(nowIndex + 10);
            					mapping.save();
            					hasUpdated = true;
            				}
            				break;
            			}

            			allMappings[i + 1].setSortIndex(nowIndex);
            			allMappings[i + 1].save();
            			mapping.setSortIndex(upIndex);
            			mapping.save();
            			hasUpdated = true;
            			break;
            		}
            		else {
            			// Last rule: push it further down
            			mapping.setSortIndex(allMappings[i].getSortIndex() + 1000);
            			mapping.save();
            			hasUpdated = true;
            		}
            		break;
            	}
            }
        }

        // The profile is saved only when some rule's sort index was written. If the rule id was
        // not found in its own config's list, the profile is left untouched.
        if (hasUpdated)
        {
            fAos.saveJEMHConfigEntity(null, fProfile);
        }
        // Every path ends in a redirect back to the rule list for the matching rule type. The null
        // return leaves the response to that redirect.
        this.getRedirect(url);
        return null;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdateScriptRule()
    {
        String retVal = null;
        // The rule id must be set. A negative id gets past this check and goes to the lookup.
        if (fProjScriptRuleId == 0) {
            throw new IllegalStateException("projScriptRuleId not set");
        }

        JEMHProjectScriptMappingEntity scriptMapping = fAos.getProjectScriptMappingById(fProjScriptRuleId);
        String targetProjectKey = scriptMapping.getProjectConfig().getProjectKey();
        // Validation uses the project key of the config that owns the rule, and it runs before any
        // field is written. Any error leaves the stored rule unchanged.
        validateUpdate(targetProjectKey);

        boolean hasErrors = getHasErrors();
        if (!hasErrors) {
            if (fMappingRuleSection == null) {
                retVal = updateScriptRuleConfiguration(scriptMapping);
            }
            else if (fMappingRuleSection.contentEquals("issue")) {
                retVal = updateRuleIssue(scriptMapping);
                scriptMapping.setAutoJoinGroups(fAutoJoinGroups);
                scriptMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
                scriptMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                scriptMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
            }
            else if (fMappingRuleSection.contentEquals("email")) {
                // The rule gets an email config, created and saved with a link back to this rule,
                // before updateRuleEmail runs.
                JEMHProjectEmailConfEntity ruleEmailConfig = scriptMapping.getEmailConfig();
                if (ruleEmailConfig == null) {
                    JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
                    emailConfig.setScriptRule(scriptMapping);
                    fAos.saveJEMHConfigEntity(emailConfig, fProfile);
                }

                retVal = updateRuleEmail(scriptMapping);
            }

            hasErrors = getHasErrors();
            if (!hasErrors) {
                if (scriptMapping.getEmailConfig() != null) {
                    LOG.error("TODO fixme");
                }

                // The updated time and user are stamped only when no section update added errors.
                scriptMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                scriptMapping.setUpdatedBy(getLoggedInUser().getKey());
                fAos.saveJEMHConfigEntity(scriptMapping, fProfile);
            }
        }

        if (hasErrors) {
            // On errors the rule ids are set up again and the edit flag is set, so the action
            // returns SUCCESS instead of null. The redirect below is still issued in both cases.
            initRuleIds();
            // retVal will be null from validation. Setting it to new value for
            // struts processing.
            fIsEdit = true;
            retVal = SUCCESS;
        }
        // The redirect keeps the section being edited and the rule id, so the user returns to the
        // same part of the same rule.
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId + "&section=rules&ruleType=script" + (fMappingRuleSection != null ? "&ruleSec=" + fMappingRuleSection : "") + "&projScriptMapId=" + fProjScriptRuleId + "&atl_token=" + getFormToken();
        this.getRedirect(url);
        return retVal;

    }
    
    // This always returns SUCCESS, even after adding errors. Callers must check getHasErrors()
    // afterwards, and doUpdateScriptRule does. The null checks are chained, so only the first
    // missing field is reported.
    private String updateScriptRuleConfiguration(JEMHProjectScriptMappingEntity scriptMapping) {
        
        boolean doContinue = true;

        {
            // Script, engine and language must all be present
            if (fScript == null) {
                addError("projectScriptMapping", "Script field cannot be empty");
                doContinue = false;
            }
            else if (fScriptEngine == null) {
                addError("projectScriptMapping", "Script Engine field cannot be empty");
                doContinue = false;
            }
            else if (fScriptLanguage == null) {
                addError("projectScriptMapping", "Script Language field cannot be empty");
                doContinue = false;
            }


            if (doContinue) {
                int rulePriority = 0;
                // A missing or non-numeric priority is stored as 0 and only logged. parseInt does
                // not trim, so " 5" also becomes 0.
                if (fRulePriorityStr != null) {
                    try {
                        rulePriority = Integer.parseInt(fRulePriorityStr);
                    }
                    catch (NumberFormatException nfe) {
                        LOG.info(nfe);
                    }
                }
                scriptMapping.setRulePriority(rulePriority);

                int sortIndex = 0;
                if (fSortIndex != null) {
                    try {
                        sortIndex = Integer.parseInt(fSortIndex);
                    }
                    catch (NumberFormatException nfe) {
                        LOG.info(nfe);
                    }
                }
                scriptMapping.setSortIndex(sortIndex);
                scriptMapping.setDescription(fRuleDescription);
                scriptMapping.setScript(fScript);

                // A blank language or engine passes the null check above and is stored as null. A
                // blank script is stored as given.
                if (fScriptLanguage.equalsIgnoreCase("")) {
                    scriptMapping.setLanguage(null);
                }
                else {
                    scriptMapping.setLanguage(fScriptLanguage);
                }

                if (fScriptEngine.equalsIgnoreCase("")) {
                    scriptMapping.setEngine(null);
                }
                else {
                    scriptMapping.setEngine(fScriptEngine);
                }

                // The configuration section stores the auto-join condition, audience and new-user
                // condition, but not the auto-join groups. Those are written only from the "issue"
                // section.
                scriptMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                scriptMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
                scriptMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);

                scriptMapping.save();
            }
        }
        
        String retVal = SUCCESS;
        return retVal;
    }


    /**
     *
     * Method used to check if group rule key already exists.
     *
     * @param groupBean
     * @return true if another rule uses the same group
     */
    public boolean groupRuleHasDuplicateKey(ProjectGroupMappingBean groupBean)
    {
        // This needs fProjectConfigBeanForEdit to be set. The comparison calls equals on each
        // existing rule's group, so a null group there throws.
        List<ProjectGroupMappingBean> groupMappings = fProjectConfigBeanForEdit.getProjectGroupMappings();
        for (ProjectGroupMappingBean eachDomainBean : groupMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachDomainBean.getGroup().equals(groupBean.getGroup()) && eachDomainBean.getRuleId() != groupBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Method used to check if keyword rule key already exists.
     *
     * @param keywordBean
     * @return true if another rule uses the same keywords
     */
    public boolean keywordRuleHasDuplicateKey(ProjectKeywordMappingBean keywordBean)
    {
        // This needs fProjectConfigBeanForEdit to be set. Keywords are compared with exact equals,
        // so case or spacing differences are not treated as duplicates.
        List<ProjectKeywordMappingBean> keywordMappings = fProjectConfigBeanForEdit.getProjectKeywordMappings();
        for (ProjectKeywordMappingBean eachKeywordBean : keywordMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachKeywordBean.getKeywords().equals(keywordBean.getKeywords()) && eachKeywordBean.getRuleId() != keywordBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Method used to check if domain rule key already exists.
     *
     * @param domainBean
     * @return true if another rule uses the same domain regexp
     */
    public boolean domainRuleHasDuplicateKey(ProjectDomainMappingBean domainBean)
    {
        // The regexps are compared as text, not by what they match, so two patterns that match the
        // same domains are not caught.
        List<ProjectDomainMappingBean> domainMappings = fProjectConfigBeanForEdit.getProjectDomainMappings();
        for (ProjectDomainMappingBean eachDomainBean : domainMappings)
        {
            // The same key on the rule itself is not a duplicate
            if (eachDomainBean.getDomainRegexp().equals(domainBean.getDomainRegexp()) && eachDomainBean.getRuleId() != domainBean.getRuleId()) return true;
        }
        return false;
    }

    /**
     *
     * Checks if Domain Rule already exists with same Name.
     *
     * @return true if another rule has the same domain regexp or the domain
     *         regexp is empty while rules exist; an error is added in both cases
     */
    public boolean checkRuleNameDoesntExist()
    {
        boolean exists = false;

        // When the config has no domain rules yet, this returns false even for a null or empty
        // regexp. An empty regexp is rejected only when rules already exist.
        if (fProjectConfigBeanForEdit.getProjectDomainMappings() != null && !fProjectConfigBeanForEdit.getProjectDomainMappings().isEmpty())
        {
            // In this method true means the new value conflicts or is missing. In both cases an
            // error is recorded on projectDomainMapping.
            if (fProjectDomainMapping == null || fProjectDomainMapping.isEmpty())
            {
                addError("projectDomainMapping", fProjectDomainMappingErrorMessage);
                return true;
            }
            List<ProjectDomainMappingBean> domainMappings = fProjectConfigBeanForEdit.getProjectDomainMappings();
            for (ProjectDomainMappingBean domainRegex : domainMappings)
            {

                // The rule's own id is skipped, so saving a rule with its unchanged regexp does
                // not count as a duplicate. The check reads fProjDomainRuleId, not a bean's rule
                // id.
                if (domainRegex.getDomainRegexp().equals(fProjectDomainMapping) && domainRegex.getRuleId() != fProjDomainRuleId)
                {
                    addError("projectDomainMapping", "There is already a Domain Mapping with the same Email Domain Rules: \"" + fProjectDomainMapping + "\"");

                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    @RequiresXsrfCheck
    @WebSudoRequired
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdateDomainRule()
    {
        String retVal = null;
        if (fProjDomainRuleId == 0) {
            throw new IllegalStateException("projDomainRuleId not set");
        }

        JEMHProjectDomainMappingEntity mapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);
        String targetProjectKey = mapping.getProjectConfig().getProjectKey();
        validateUpdate(targetProjectKey);

        boolean hasErrors = getHasErrors();

        if (!hasErrors) {
            // The rule is looked up a second time here. The email-config check below reads the
            // first lookup, while the new config is linked to this one.
            JEMHProjectDomainMappingEntity domainMapping = fAos.getProjectDomainMappingById(fProjDomainRuleId);

            if (fMappingRuleSection == null) {
                retVal = updateDomainRuleConfiguration(domainMapping);
            }
            else if (fMappingRuleSection.contentEquals("issue")) {
                retVal = updateRuleIssue(domainMapping);
                domainMapping.setAutoJoinGroups(fAutoJoinGroups);
                domainMapping.setAutoJoinGroupsCondition(fAutoJoinGroupsCondition);
                domainMapping.setJoinNewUsersCondition(fIncludeAutoCreatedUsers);
                domainMapping.setAutoJoinGroupsAudience(fAutoJoinGroupsAudience);
            }
            else if (fMappingRuleSection.contentEquals("email")) {
                JEMHProjectEmailConfEntity ruleEmailConfig = mapping.getEmailConfig();
                if (ruleEmailConfig == null) {
                    JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
                    emailConfig.setDomainRule(domainMapping);
                    fAos.saveJEMHConfigEntity(emailConfig, fProfile);
                }

                retVal = updateRuleEmail(domainMapping);
            }
            else if (fMappingRuleSection.contentEquals("cfDefaults")) {
            }

            hasErrors = getHasErrors();

            if (!hasErrors) {
                domainMapping.setUpdated(new Timestamp(System.currentTimeMillis()));
                domainMapping.setUpdatedBy(getLoggedInUser().getKey());
                fAos.saveJEMHConfigEntity(domainMapping, fProfile);
            }
        }

        if (hasErrors) {
            initRuleIds();
            // retVal will be null from validation. Setting it to new value for
            // struts processing.
            fIsEdit = true;
            retVal = SUCCESS;
        }
        String url = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId + "&section=rules&ruleType=domain" + (fMappingRuleSection != null ? "&ruleSec=" + fMappingRuleSection : "") + "&projDomainMapId=" + fProjDomainRuleId + "&atl_token=" + getFormToken();
        this.getRedirect(url);
        return retVal;
    }

    // Unlike the script path, nothing here checks the regexp. A null or unparsable
    // fProjectDomainMapping is stored as given.
    private String updateDomainRuleConfiguration(JEMHProjectDomainMappingEntity domainMapping) {
        int rulePriority = 0;
        if (fRulePriorityStr != null) {
            try {
                rulePriority = Integer.parseInt(fRulePriorityStr);
            }
            catch (NumberFormatException nfe) {
                LOG.info(nfe);
            }
        }
        domainMapping.setRulePriority(rulePriority);

        int sortIndex = 0;
        if (fSortIndex != null) {
            try {
                sortIndex = Integer.parseInt(fSortIndex);
            }
            catch (NumberFormatException nfe) {
                LOG.info(nfe);
            }
        }
        domainMapping.setSortIndex(sortIndex);
        domainMapping.setDescription(fRuleDescription);
        domainMapping.setDomainRegexp(fProjectDomainMapping);
        // The addressee flag starts false and keeps that value unless the request sets it.
        domainMapping.setAddressee(fAddressee);

        domainMapping.save();
        String retVal = SUCCESS;
        return retVal;

    }



}
