/*
 * Picks the project mapping, and the rule inside it, that fits an inbound email, then folds that
 * choice into the field map that later issue creation or commenting reads. For a new issue, every
 * non-default mapping is tried in list order; for a comment, only the mapping for the issue's own
 * project is tried, or the default mapping if there is none. Values are then layered as extracted
 * field, then matched rule, then mapping, then default mapping. Along the way the code can create
 * components, join users to groups and add a domain group to a project role. The apply methods
 * store per-message state in fields that the rule getters read, so one instance serves one message
 * and each apply call has to set that state first.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.cache.request.RequestCacheController;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.api.pm.CustomFieldResult;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsAudience;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsCondition;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * <p>
 * Applies {@link ProjectMappingItemBean} rules
 */

public class ProjectMapper {
    private static final Logger LOG = Logger.getLogger(ProjectMapper.class);
    private GroupManager fGroupManager;
    private JiraDataAccessor fJiraDataHelper;
    private ApplicationProperties fJiraApplicationProperties;
    private CustomFieldManager fCustomFieldManager;
    private IJEMHGenericContextProvider fContextProvider;
    private IJEMHScriptEngineManager fScriptEngineManager;
    private UserManager fUserManager;
    private IJEMHFPAuditEventEntiyDef fAuditEvent;
    /**
     * Header names taken from getCatchEmailHeaders; init passes them to the domain rule resolver
     * to collect recipients, and they also go into each ProjectMapperContext.
     */
    private String[] fBccHeaders;
    /**
     * Set at the start of each apply call. The rule getters throw IllegalStateException, and
     * getBestRuleForProjectMapping throws IllegalArgumentException, for any value other than
     * firstMatchWins or rulePriority.
     */
    private IJEMHDataTypes.ProjectMappingEvalStrategy fEvalStrategy;
    private String fGroupNameFromDomain;
    /**
     * Recipients gathered by the domain rule resolver from the message and fBccHeaders, handed to
     * domain rule matching through ProjectMapperContext.
     */
    private Set<InternetAddress> fAllRecipients;
    /**
     * Sender address string, used in log lines and in ProjectMapperContext. init leaves it
     * unchanged when the message has no from address.
     */
    private String fFromAddressStr;
    private IJEMHRuntimeConfig fConfig;
    /**
     * Recreated on every apply call with the current report, so addressee lookups for one message
     * report into that message's report.
     */
    private JemhAddresseeLocator fLocator;
    private Message fMessage;
    /**
     * Reporter passed to the latest apply call. Group rules match against this user's groups, and
     * applyResult only reads the extracted reporter when this field is null.
     */
    private ApplicationUser fReporter;
    /**
     * Subject in lower case, so keyword rules, which are also lower-cased, match without regard to
     * case. When it is null, keyword matching is skipped entirely.
     */
    private String fRawSubject;
    /**
     * Lower-cased subject split on single spaces, for example "urgent: db down" gives ["urgent:",
     * "db", "down"]. Keyword rules first test these tokens for exact equality.
     */
    private String[] fRawSubjectTokens;
    /**
     * Counts script, group and subject keyword rules as they are evaluated, for the performance
     * report. It is only ever incremented here, so it keeps growing across apply calls on the same
     * instance.
     */
    private int fRulesEvaluated = 0;
    private long fEvalTimeMillis = 0;
    /**
     * Priority of the rule currently in the lead. -1 means no leader yet, 0 means a leader without
     * priority, and a positive value is the leader's priority. Each rule getter updates it on a
     * match and uses it under rulePriority to skip rules that cannot win.
     */
    private int fCurrentLeadePrio = -1;
    private IJEMHInboundReport fReport;
    /**
     * Set while looping for create when the default mapping entry is reached. The comment path and
     * applyResult use the local theDefault instead.
     */
    private ProjectMappingItemBean fDefaultMapping;
    /**
     * Message body after earlier processing. Keyword body search, script rules and rendered custom
     * field defaults all read it.
     */
    private String fPreProcessedBody;
    private EMHMailAndUserUtils fMailUtils;
    private JemhStaticAccessor fJemhStaticAccessor;
    /**
     * Additional result sets from the most recent script rule match, exposed through
     * getAdditionalFieldMaps. Rules of other types do not reset it.
     */
    private Collection<Map<String,Object>> fAdditionalFieldMaps = null;
    /**
     * Field map of the current apply call, handed to the context provider before each script rule
     * runs.
     */
    private Map<String, Object> fExtractedFieldMap;
    private IJEMHDomainRuleResolver fDomainRuleResolver;

    /**
     * Stores collaborators only. All message-specific state except the body is set by the apply
     * methods, so a rule getter called before an apply method sees null strategy, config and
     * sender.
     */
    public ProjectMapper(GroupManager gm, JiraDataAccessor jda, 
            ApplicationProperties ap, CustomFieldManager cfm, JemhStaticAccessor jsa, 
            IJEMHScriptEngineManager scriptEngineManager, IJEMHInboundReport report, 
            UserManager userManager, EMHMailAndUserUtils mailUtils, String preProcessedBody, IJEMHFieldProcessorContext fpContext, 
            IJEMHDomainRuleResolver domainRuleResolver)
    {
        fGroupManager = gm;
        fJiraDataHelper = jda;
        // The generic script context provider is taken from the static accessor rather than passed
        // in; it builds the variables seen by script rules and rendered defaults.
        fContextProvider = jsa.getJEMHGenericContextProvider();
        fJiraApplicationProperties = ap;
        fCustomFieldManager = cfm;
        fReport = report;
        fScriptEngineManager = scriptEngineManager;
        fUserManager = userManager;
        fMailUtils = mailUtils;
        fPreProcessedBody = preProcessedBody;
        fJemhStaticAccessor = jsa;
        fDomainRuleResolver = domainRuleResolver;
    }
    
    /**
     * Returns the mapping whose rule won for a new issue, after writing its defaults into
     * extractedFieldMap and recording the match on config and the audit event. Returns null when
     * config has no mappings or no rule matched. Any exception thrown during evaluation or
     * application is wrapped in EMHProcessingFailureException with the original as its cause.
     */
    public ProjectMappingItemBean applyProjectMappingsForCreate(IJEMHRuntimeConfig config, 
            IJEMHFPAuditEventEntiyDef auditEvent, Message message, 
            Map<String, Object> extractedFieldMap, ApplicationUser reporter, ApplicationUser user) 
                    throws EMHProcessingFailureException
    {
        // These fields must be assigned before init and the rule getters run, because both read
        // them instead of taking parameters. The start time feeds the reported evaluation
        // duration.
        fEvalTimeMillis = System.currentTimeMillis();
        fMessage = message;
        fEvalStrategy = config.getProjectMappingEvalStrategy();
        fAuditEvent = auditEvent;
        fBccHeaders = config.getCatchEmailHeaders();
        fConfig = config;
        fLocator = new JemhAddresseeLocator(fReport);
        fReporter = reporter;
        fExtractedFieldMap = extractedFieldMap;
        ProjectMappingItemBean ret = null;
        // The list is used in the order the config returns it; unlike the comment path, it is not
        // sorted here first.
        List<ProjectMappingItemBean> projectMappings = config.getProjectDefaults();
        if(projectMappings!=null)
        {
            // init reads fConfig and fBccHeaders set just above, and fills the subject, subject
            // tokens, sender and recipients that the rule getters use.
            init(config, message);
            try
            {
                // The default mapping is found up front so it can be passed to applyResult as the
                // last fallback, even when it sits after the winning mapping in the list.
                ProjectMappingItemBean theDefault = null;
                for(ProjectMappingItemBean bean : projectMappings)
                {
                    if(bean.isDefault())
                    {
                        theDefault = bean;
                        break;
                    }
                }
                // Holds the winning MapResult. Under firstMatchWins that is the first match; under
                // rulePriority it is replaced whenever a better priority turns up.
                MapResult currentLeader = null; //used by both rule strategy executions
                boolean isEvalFirstMatchWins = fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins;
                // This is computed once, before the loop, while currentLeader is still null, so it
                // is false. Under firstMatchWins the loop therefore ends through the break on the
                // first match, or when the list runs out.
                boolean firstMatchCriteriaMet = currentLeader!=null && fDefaultMapping!=null;
                boolean isEvalRulePriority = fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority;
                Iterator<ProjectMappingItemBean> iterator = projectMappings.iterator();
                // The loop only runs for the two known strategies. Any other strategy skips it,
                // leaves currentLeader null, and the method returns null.
                while(iterator.hasNext() && ((isEvalFirstMatchWins && !firstMatchCriteriaMet) || isEvalRulePriority))
                {
                    ProjectMappingItemBean bean = iterator.next();
                    // The default mapping is never evaluated for rules here. It is only recorded,
                    // and it is used to fill missing values once another mapping wins.
                    if(bean.isDefault())
                    {
                        fDefaultMapping = bean;
                        continue;
                    }

                    if((isEvalFirstMatchWins && currentLeader == null) || isEvalRulePriority)
                    {
                        /*
                         * firstMatchWins -> the first project mapping with a matching rule wins.
                         * rulePriority -> every project mapping is evaluated; a rule with a smaller non-zero
                         *  priority beats the current leader, and a rule with priority beats one without.
                         */
                        MapResult result = getBestRuleForProjectMapping(message, config, bean, user, null);
                        // getBestRuleForProjectMapping sets the project on every non-null result,
                        // so in practice this only filters out mappings with no match.
                        if(result != null && result.getProject() != null)
                        {
                            if(isEvalFirstMatchWins)
                            {
                                currentLeader = result;
                                break;
                            }
                            if(isEvalRulePriority)
                            {
                                LOG.debug("Checking rulePriority");
                                // The first matching mapping always becomes leader. Its priority
                                // is stored in fCurrentLeadePrio so the rule getters for later
                                // mappings only consider rules that could beat it.
                                if(currentLeader == null)
                                {
                                    LOG.debug("Map result with priority "+result.getRulePriority()+" is the new leader");
                                    currentLeader = result;
                                    fCurrentLeadePrio = currentLeader.getRulePriority();
                                    continue;
                                }
                                // A later result replaces the leader only when it has a positive
                                // priority and the leader has none or a larger one. For example,
                                // leader 0 and result 3 gives the new leader 3; leader 3 and
                                // result 2 gives 2; leader 3 and result 5 or 0 keeps 3. On a tie
                                // the earlier mapping stays.
                                if(result!=null && 
                                    result.getRulePriority()>0 && 
                                        (currentLeader.getRulePriority()==0 || result.getRulePriority()<currentLeader.getRulePriority()))
                                {
                                    LOG.debug("Map result with priority "+result.getRulePriority()+" is better (smaller) than the current leader " + currentLeader.getRulePriority());
                                    currentLeader = result;//result is better we have a winner
                                    fCurrentLeadePrio = currentLeader.getRulePriority();
                                }
                                //otherwise the result is no better so move to the next project
                            }
                        }
                    }
                }
   
                // With no leader nothing is applied, no report entry is written, and ret stays
                // null.
                if(currentLeader != null)
                {
                    LOG.debug("processing currentLeader: " + currentLeader.getMappingRuleType());
                    // Duration is taken before the defaults are applied, so the reported time
                    // covers rule evaluation only.
                    long duration = System.currentTimeMillis()-fEvalTimeMillis;
                    fAuditEvent.setMappingRuleType(currentLeader.getMappingRuleType());
                    ret = currentLeader.getProjectMappingConfig();
                    // The winning MapResult is stored under a fixed key so later processing stages
                    // can read which rule matched.
                    extractedFieldMap.put("_jemh_ProjectMappingRule", currentLeader);
                    if(currentLeader.getScriptMapping()!=null)
                    {
                        //Copy any script rule resultMap entries into the field map prior to applying defaults,
                        //a single report entry is created for all of them
                        if(currentLeader.getResultMap()!=null && !currentLeader.getResultMap().isEmpty())
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Script rule applied resultMap updates: ");
                            Set<String> keys = currentLeader.getResultMap().keySet();
                            for(String key : keys)
                            {
                                // For a resultMap of {a=1, b=2}, the loop builds "Script rule
                                // applied resultMap updates: a=1,b=2," and the trailing comma is
                                // then removed. The order follows the map's key set.
                                Object tempVal = currentLeader.getResultMap().get(key);
                                sb.append(key+"="+tempVal+",");
                                extractedFieldMap.put(key, tempVal);
                            }
                            String msg = sb.toString();
                            if(msg.endsWith(","))
                            {
                                //trim the trailing comma before going to the report
                                msg = msg.substring(0, msg.length()-1);
                            }
                            fReport.addMessage("Project Mapping", msg);
                        }
                    }
                    // Applies components, defaults, group joins and role joins for the winner;
                    // theDefault may be null when no default mapping exists.
                    applyResult(config, extractedFieldMap, reporter, currentLeader, theDefault);
                    fAuditEvent.setProject(currentLeader.getProject().getKey());
                    fAuditEvent.setProjectId(currentLeader.getProject().getId());
                    // Stays 0 when the leader carries none of the four rule beans.
                    int ruleId = 0;
                    // Only one rule type is recorded on config, checked in the order domain,
                    // group, keyword, script; a MapResult normally carries just one of them.
                    if(currentLeader.getDomainMapping()!=null)
                    {
                        config.setMatchingDomainRule(currentLeader.getDomainMapping());
                        ruleId = currentLeader.getDomainMapping().getRuleId();
                    }
                    else if(currentLeader.getGroupMapping()!=null)
                    {
                        config.setMatchingGroupRule(currentLeader.getGroupMapping());
                        ruleId = currentLeader.getGroupMapping().getRuleId();
                    }
                    else if(currentLeader.getKeywordMapping()!=null)
                    {
                        config.setMatchingKeywordRule(currentLeader.getKeywordMapping());
                        ruleId = currentLeader.getKeywordMapping().getRuleId();
                    }
                    else if(currentLeader.getScriptMapping()!=null)
                    {
                        config.setMatchingScriptRule(currentLeader.getScriptMapping());
                        ruleId = currentLeader.getScriptMapping().getRuleId();
                    }
                    config.setMatchingParent(currentLeader.getProjectMappingConfig());

                    String project = currentLeader.getProject()!=null ? 
                            currentLeader.getProject().getKey() : null;

                    String ruleValue = currentLeader.getMappingRuleValue();
                    // Long rule values are cut for the report, for example a 40-character value
                    // becomes its first 32 characters followed by "... ".
                    if(ruleValue!=null&&ruleValue.length()>32)
                    {
                        ruleValue = ruleValue.substring(0,32) + "... ";
                    }
                    
                    //the rule summary below is also stored on the FP audit event
                    fReport.addMessage("Performance", 
                        fRulesEvaluated +" Project Mapping rules evaluated in " + duration + " ms");

                    // Builds the summary text that goes both to the "Project" report entry and to
                    // the audit event's rule value.
                    String msg = "type="+currentLeader.getMappingRuleType()+", value="
                            +ruleValue+" ; rule{id=" 
                            + ruleId + ", match=" + fEvalStrategy + ", rulesEvaluated=" + fRulesEvaluated
                            + ", evalTime=" + duration + "mS}";
                    
                    fReport.addMessage("Project", 
                            "Project Mapping [" + project + "] "+fEvalStrategy+" match: " 
                                    + msg);
                    fAuditEvent.setMappingRuleValue(msg);
                }
            }
            catch(Exception e)
            {
                String msg = "ProjectMapper failed to fixup applyProjectMappingsForCreate: "
                        + e.getLocalizedMessage();
                throw new EMHProcessingFailureException(msg,e);
            }
        }
        return ret;
    }
    

    
    
    /**
     * Any specified components will be created in the project unless they already exist by name
     * (case insensitive). Trimming is applied to all component names.
     * @param defaultMapResult the result holding the project and the component CSV
     */
    public void createComponentsAsNeeded(MapResult defaultMapResult) {
        // A name that is already among the project's components is matched instead of created
        // again. A blank entry, such as the middle of "Web, ,api", is skipped after trimming.
        Collection<ProjectComponent> existingComponents = defaultMapResult.getProject().getComponents();
        if(defaultMapResult.getComponentCsv()!=null) {
            String[] csv = defaultMapResult.getComponentCsv().split(",");
            for(String s : csv) {
                String aComponentName = s.trim();
                if(aComponentName.length()>0) {
                    boolean exists = false;
                    ProjectComponent matchingComponent = null;
                    for(ProjectComponent projectComponent : existingComponents) {
                        if(projectComponent.getName().equalsIgnoreCase(aComponentName)) {
                            matchingComponent = projectComponent;
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        // New components take the project's lead and default assignee type, so
                        // they behave like the project's other components for assignment.
                        ProjectComponentManager pcm = ComponentAccessor.getProjectComponentManager();
                        String lead = defaultMapResult.getProject().getLeadUserName();
                        long assigneeType = defaultMapResult.getProject().getAssigneeType();
                        Long projectId = defaultMapResult.getProject().getId();
                        ProjectComponent pc = pcm.create(
                                aComponentName, 
                                "Auto-created by JEMH", 
                                lead, 
                                assigneeType, 
                                projectId);
                        // A null result from create is only logged at debug; processing goes on
                        // and the CSV is still written to the field map by the caller.
                        if(pc != null) {
                            // The new component is added to the local collection, so a repeated
                            // name later in the same CSV is matched instead of created a second
                            // time.
                            existingComponents.add(pc);
                            LOG.debug("Created component ["+aComponentName + 
                                "] in Project [" + defaultMapResult.getProject().getKey()
                                +"] due to referral in default project mapping");
                        }
                        else {
                            LOG.debug("Failed to created component ["+aComponentName + 
                                    "] in Project [" + defaultMapResult.getProject().getKey()
                                    +"] due to referral in default project mapping");
                        }
                    }
                    else {
                        existingComponents.add(matchingComponent);
                    }
                }
            }
        }
    }

    /**
     * The order matters: components, then field defaults, then the reporter fallback, then the
     * domain group join, then the role join. The later steps read values that the earlier ones put
     * into extractedFieldMap.
     */
    private void applyResult(IJEMHRuntimeConfig config, Map<String, Object> extractedFieldMap, 
            ApplicationUser reporter, MapResult currentLeader, ProjectMappingItemBean theDefault) 
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, 
            InvalidGroupException, OperationFailedException {
        LOG.debug("applyResult");
        ProjectMappingItemBean projectMapping = currentLeader.getProjectMappingConfig();
        ApplicationUser roleCheckUser = null;
        Group group = null;
        
        // Components named by the matched rule take precedence. The mapping's own component CSV is
        // used only when the rule gave none; it is split on commas here without trimming.
        if((currentLeader.getComponentCsv()==null || currentLeader.getComponentCsv().isEmpty()) 
                && projectMapping.getComponent()!=null)
        {
            String[] components = projectMapping.getComponent().split(",");
            ProjectComponentsUtils.updateProjectComponentsInResult(
                currentLeader.getProject(), components, currentLeader);
        }

        // Runs before the reporter fallback below, because it may itself put a "reporter" entry
        // into the map.
        applyDefaultsForCreation(config, theDefault, projectMapping, extractedFieldMap, reporter, currentLeader, fMessage);

        // Only when neither the stored reporter nor the passed one exists is the extracted
        // reporter value looked up as a user name. A name with no matching user leaves reporter
        // null.
        if(fReporter==null && reporter==null && extractedFieldMap.get("reporter")!=null)
        {
            //use the reporter from the extracted field map
            reporter = ComponentAccessor.getUserManager().getUserByName((String)extractedFieldMap.get("reporter"));
        }
        // The domain group is joined only when the mapping names a custom field to receive it; the
        // group's name is then stored under that field's id.
        if(projectMapping.getJoinGroupToCustomField()!=null)
        {
            group = joinGroupFromDomain(config, reporter, projectMapping);
            if(group!=null&&projectMapping.getJoinGroupToCustomField()!=null)
            {
                extractedFieldMap.put(projectMapping.getJoinGroupToCustomField(), group.getName());
            }
        }
        // Group and role changes run as the configured privileged user. Without one, the error is
        // logged whenever this point is reached, whether or not a role is configured.
        ApplicationUser privilegedUser = config.getPrivilegedUser();
        if(privilegedUser != null)
        {
            LOG.info("Using privilegedUserKey for group operations: " + privilegedUser);
            roleCheckUser = privilegedUser;
        }
        else
        {
            LOG.error("Cannot assign projectRole ["
                    + projectMapping.getAddGroupToRole()
                    + "] as there is no 'privileged user' set in the Security configuration.");
        }
        // The role join needs a privileged user, a role name and a reporter; if any one is
        // missing, the step is skipped without any report entry.
        if(roleCheckUser != null && projectMapping.getAddGroupToRole()!=null && reporter != null)
        {
            LOG.info("Checking user ["+reporter.getName()+"] for Project [" + 
                    currentLeader.getProject().getKey()+ 
                    "] in role ["+ projectMapping.getAddGroupToRole() + "]");
    
            // group is set only by joinGroupFromDomain, which runs only when
            // joinGroupToCustomField is set.
            if(group!=null)
            {
                joinProjectRole(currentLeader.getProject(), 
                        fGroupNameFromDomain, 
                        group, 
                        roleCheckUser,
                        projectMapping.getAddGroupToRole());
            }
            else
            {
                LOG.info("No group defined, so cant join to project [" 
                        + currentLeader.getProject().getKey() 
                        + "] role: " + projectMapping.getAddGroupToRole());
            }
        }
    }
    
    /**
     * Handles two independent stages. Groups from the global config are asserted through the mail
     * utilities for the users the global join condition selects. Then, if applyMappingLevelGroups
     * is true, the mapping's CSV groups are joined for the chosen audience. Candidate users come
     * from the final recipient keys in the message metadata plus the sender.
     */
    private void addUsersToAutoJoinGroups(String autoJoinGroups, 
            ProjectMappingAutoJoinGroupsAudience audience, Map<String, Object> extractedFieldMap,
            boolean applyMappingLevelGroups) {

        // When metadata is null, both user sets stay empty, so neither stage joins anyone.
        IJEMHMessageMetaData metaData = fConfig.getMessageMetaData();
        Set<ApplicationUser> usersWithoutGroups = new HashSet<ApplicationUser>();

        // AutoJoinGroups come either from a mapping level configuration or
        // from the config (which acts like a last default)

        Set<ApplicationUser> allJiraUsers = new HashSet<ApplicationUser>();

        // Either the mapping audience ALL or the global condition forAllJiraUsers makes every
        // known recipient and the sender a candidate.
        boolean applyForAllUsers = 
                (audience!=null && audience.name().equals(ProjectMappingAutoJoinGroupsAudience.ALL.name())) 
                    || (fConfig.getAutoJoinGroupCond()!=null 
                            && fConfig.getAutoJoinGroupCond().equals(IJEMHDataTypes.UserAutoJoinGroupCondition.forAllJiraUsers));

        // Either the mapping audience ALL_WITHOUT_GROUPS or the global condition
        // onCreationOrForUsersWithoutGroups narrows candidates to users who currently belong to no
        // group.
        boolean applyForAllWithoutGroups = (audience!=null && audience.name().equals(ProjectMappingAutoJoinGroupsAudience.ALL_WITHOUT_GROUPS.name())) 
                    || (fConfig.getAutoJoinGroupCond()!=null 
                            && fConfig.getAutoJoinGroupCond().equals(IJEMHDataTypes.UserAutoJoinGroupCondition.onCreationOrForUsersWithoutGroups));

        if (applyForAllUsers || applyForAllWithoutGroups) {
            if (metaData != null) {
                // Only recipient keys that resolve to an existing user are kept, and the sender is
                // added because they may be the only Jira user involved.
                Set<String> recipientUserKeys = metaData.getFinalRecipientUserKeys();

                for (String userKey : recipientUserKeys) {
                    ApplicationUser matchingUser = fUserManager.getUserByKey(userKey);
                    if (matchingUser != null) {
                        allJiraUsers.add(matchingUser);
                    }
                }

                // populate the senderUser too as this could be the only one.
                ApplicationUser senderUser = getSenderUser();
                if(senderUser!=null) {
                    allJiraUsers.add(senderUser);
                }
            }

            if (applyForAllWithoutGroups) {
                for (ApplicationUser user : allJiraUsers) {
                    // Group membership is read before any joins in this call, so a user joined in
                    // the global stage still counts as groupless for the mapping stage.
                    if (user != null && fGroupManager.getGroupsForUser(user).isEmpty()) {
                        usersWithoutGroups.add(user);
                    }
                }
            }
        }
        
        // apply the global auto join groups according to the configured join condition
        if (fConfig.getDefaultAutoJoinGroups()!=null) {
            Set<ApplicationUser> usersToJoinToGroups = new HashSet<ApplicationUser>();
            String joinCondition = fConfig.getAutoJoinGroupCond()!=null ? fConfig.getAutoJoinGroupCond().name() : "";
            if (joinCondition.equalsIgnoreCase
                    (IJEMHDataTypes.UserAutoJoinGroupCondition.forAllJiraUsers.name())) {
                usersToJoinToGroups = allJiraUsers;
            } if (joinCondition.equalsIgnoreCase
                    (IJEMHDataTypes.UserAutoJoinGroupCondition.onCreationOrForUsersWithoutGroups.name())){
                usersToJoinToGroups = usersWithoutGroups;
            }

            for (ApplicationUser user : usersToJoinToGroups) {
                if (user != null) {
                    try {
                        // Each user's membership of the configured global groups is asserted by
                        // the mail utilities. A failure for one user is logged and the loop moves
                        // on to the next.
                        fMailUtils.assertAutoJoinGroupMembership(user);
                    } catch (Exception e) {
                        LOG.error("UnhandledException in addUsersToGlobalAutoJoinGroups (Unable to add user auto-join groups for pre-existing user)", e);
                    }
                }

            }
            // Clears request-scoped caches after membership may have changed, so later lookups in
            // this request are not served stale group data.
            RequestCacheController.clearAll();
        }

        //apply Mapping Level AutoJoinGroups
        if (applyMappingLevelGroups) {
            // The CSV is split on commas without trimming, so a name with surrounding spaces is
            // looked up exactly as written.
            if(autoJoinGroups!=null && !autoJoinGroups.isEmpty()) {
                String[] groupSplit = autoJoinGroups.split(",");
                Set<ApplicationUser> usersToJoinToGroups = new HashSet<ApplicationUser>();

                // SENDER joins only the sender user, and nothing at all when the sender has no
                // Jira account. ALL and ALL_WITHOUT_GROUPS reuse the sets built above.
                if (audience == ProjectMappingAutoJoinGroupsAudience.SENDER && metaData != null) {
                    //without the senderUser the set stays empty and nothing is joined
                    ApplicationUser senderUser = getSenderUser();
                    if(senderUser!=null) {
                        usersToJoinToGroups.add(senderUser);
                    }
                }
                else if (audience == ProjectMappingAutoJoinGroupsAudience.ALL && metaData != null) {
                    usersToJoinToGroups = allJiraUsers;

                    // If isCreateUsers=true, pass these on so that users created later
                    // also get added to the groups
                    if (fConfig.isCreateUsers()) {
                        extractedFieldMap.put("_jemh_AutoJoinGroups", autoJoinGroups);
                        extractedFieldMap.put("_jemh_AutoJoinGroupsAudience", audience.name());
                    }
                }
                else if (audience == ProjectMappingAutoJoinGroupsAudience.ALL_WITHOUT_GROUPS && metaData != null) {
                    usersToJoinToGroups = usersWithoutGroups;

                    // If isCreateUsers=true, pass these on so that users created later
                    // also get added to the groups
                    if (fConfig.isCreateUsers()) {
                        extractedFieldMap.put("_jemh_AutoJoinGroups", autoJoinGroups);
                        extractedFieldMap.put("_jemh_AutoJoinGroupsAudience", audience.name());
                    }
                }

                for(ApplicationUser user : usersToJoinToGroups) {
                    if(user!=null) {
                        for(String group : groupSplit) {
                            Group matchingGroup = fGroupManager.getGroup(group);
                            if(matchingGroup != null) {
                                // Users who are already members are skipped, so a repeated message
                                // adds no duplicate report lines; each actual add is reported and
                                // its failure only logged.
                                if(!fGroupManager.isUserInGroup(user, matchingGroup)) {
                                    String msg = "Adding user [" + user.getName() + "/" + user.getEmailAddress()+"] to group ["+group+"]";
                                    LOG.debug(msg);
                                    fReport.addMessage("General", msg);
                                    try {
                                        fGroupManager.addUserToGroup(user,matchingGroup);
                                        LOG.debug("Succeeded in adding user to group: " + matchingGroup.getName()); 
                                    }
                                    catch(Exception e) {
                                        LOG.error("Unhandled Exception during applyAutoJoinGroups: " + e.getLocalizedMessage(), e);
                                    }
                                }
                            }
                            else {
                                LOG.error("Group ["+group+"] does not exist anymore, can't add user");
                            }
                        }
                    }
                }
                RequestCacheController.clearAll();
            }
        }
    }
    
    /**
     * Resolves the sender address from the message metadata to a user through the mail utilities.
     * Returns null when there is no metadata, no from address, no matching user, or reading the
     * address throws MessagingException.
     */
    private ApplicationUser getSenderUser() {
        ApplicationUser senderUser = null;
        IJEMHMessageMetaData metaData = fConfig.getMessageMetaData();
        if(metaData!=null) {
            try {
                InternetAddress senderAddress = metaData.getFrom();
                if(senderAddress!=null) {
                    senderUser = fMailUtils.getUserByEmailStr(senderAddress.getAddress());
                }
            } catch (MessagingException e) {
                LOG.warn("Exception getting sender address", e);
            }

        }
        return senderUser;
    }

    /**
     * For a comment the mapping is not chosen by competing rules. The first non-default mapping
     * whose project key equals the issue's project is used, or else the default mapping. Its rules
     * are then evaluated against the issue, and comment defaults are applied. Returns the mapping
     * used, or null when there are no mappings and no default fallback applies.
     */
    public ProjectMappingItemBean applyProjectMappingsForComment(IJEMHRuntimeConfig config, 
            IJEMHFPAuditEventEntiyDef auditEvent, Message message, Map<String, Object> extractedFieldMap, 
            ApplicationUser reporter, Issue issue) throws
            EMHProcessingFailureException {
        fEvalTimeMillis = System.currentTimeMillis();
        fMessage = message;
        fEvalStrategy = config.getProjectMappingEvalStrategy();
        fAuditEvent = auditEvent;
        fBccHeaders = config.getCatchEmailHeaders();
        fConfig = config;
        fLocator = new JemhAddresseeLocator(fReport);
        fReporter = reporter;
        fExtractedFieldMap = extractedFieldMap;
        List<ProjectMappingItemBean> projectMappings = config.getProjectDefaults();
        // The list's order is set by the sorter before the mappings are searched; the create path
        // has no such call.
        ProjectMappingSorter.sortProjectMappings(projectMappings);
        ProjectMappingItemBean ret = null;
        if(projectMappings!=null)
        {
            init(config, message);
            try
            {
                ProjectMappingItemBean theDefault = null;
                for(ProjectMappingItemBean bean : projectMappings)
                {
                    if(bean.isDefault())
                    {
                        theDefault = bean;
                        break;
                    }
                }
                //first check for a project mapping matching the issue project
                boolean matchFound = false;
                ProjectMappingItemBean mappedBean = null;
                // The project key is compared without regard to case. The mapping becomes the
                // matching parent right away, even if none of its rules match.
                for(ProjectMappingItemBean bean : projectMappings)
                {
                    //Check for direct match first...
                    if(bean.getProjectKey()!=null && bean.getProjectKey().equalsIgnoreCase(issue.getProjectObject().getKey()) 
                            && !bean.isDefault())
                    {
                        mappedBean = bean;
                        config.setMatchingParent(bean);
                        break;
                    }
                }
                //either use the project mapping bean that matches on the same project, or fall back to the global default
                ProjectMappingItemBean bean = mappedBean!=null ? mappedBean : theDefault;
                // The issue is passed so script rules can see it, and so any additional result
                // sets from a script are ignored while commenting.
                MapResult mappingResult = getBestRuleForProjectMapping(message, config, bean, reporter, issue);
                if(mappingResult != null)
                {
                    // When a rule matched, the mapping is returned and comment defaults come from
                    // the rule first, then the mapping, then the default.
                    matchFound = true;
                    ret = bean;
                    extractedFieldMap.put("_jemh_ProjectMappingRule", mappingResult);
                    applyDefaultsForComment(fConfig, theDefault, mappingResult.getProjectMappingConfig(), extractedFieldMap, 
                    		mappingResult, issue, fMessage);
                    
                    // The matched rule type is recorded on config in the same domain, group,
                    // keyword, script order as for create.
                    if(mappingResult.getDomainMapping()!=null)
                    {
                        config.setMatchingDomainRule(mappingResult.getDomainMapping());
                    }
                    else if(mappingResult.getGroupMapping()!=null)
                    {
                        config.setMatchingGroupRule(mappingResult.getGroupMapping());
                    }
                    else if(mappingResult.getKeywordMapping()!=null)
                    {
                        config.setMatchingKeywordRule(mappingResult.getKeywordMapping());
                    }
                    else if(mappingResult.getScriptMapping()!=null)
                    {
                        config.setMatchingScriptRule(mappingResult.getScriptMapping());
                    }
                }
                else
                {
                	// With no rule match, a placeholder result holding the chosen mapping and the
                	// issue's project goes into the map, so later stages still find a mapping. No
                	// defaults are applied in this branch.
                	MapResult fakeResult = new MapResult();
                	fakeResult.setProjectMappingConfig(bean);
                	fakeResult.setProject(issue.getProjectObject());
                	extractedFieldMap.put("_jemh_ProjectMappingRule", fakeResult);
                }
                // When no rule matched and a default mapping exists, the placeholder is replaced
                // by one for the default, comment defaults are applied from the default alone, and
                // the default becomes the return value.
                if(theDefault != null && !matchFound)
                {
                	MapResult fakeResult = new MapResult();
                	fakeResult.setProjectMappingConfig(theDefault);
                	fakeResult.setProject(issue.getProjectObject());
                	extractedFieldMap.put("_jemh_ProjectMappingRule", fakeResult);
                	applyDefaultsForComment(fConfig, theDefault, theDefault, extractedFieldMap, fakeResult, issue, fMessage);
                    ret = theDefault;
                    //the default only becomes the matching parent when it maps to the issue's project
                    if(theDefault.getProjectKey()!=null && 
                            theDefault.getProjectKey().equalsIgnoreCase(issue.getProjectObject().getKey()))
                    {
                        config.setMatchingParent(theDefault);
                        return ret;
                    }
                }
            }
            catch(MessagingException e)
            {
                String msg = "ProjectMapper failed to fixup applyProjectMappingsForComment, an addressee address was likely invalid: "
                        + e.getLocalizedMessage();
                throw new EMHProcessingFailureException(msg,e);
            }
        }
        return ret;
    }

    /**
     * Must run before any rule getter. It reads the subject from fConfig's metadata, so fConfig
     * has to be assigned first. A message with no from address still gets its subject and
     * recipients set, but the sender fields keep their earlier values.
     */
    private void init (IJEMHRuntimeConfig config, Message message) throws EMHProcessingFailureException {
        try {
            // The sender is taken from the message headers in the order the config lists, so a
            // configured header can take precedence over From.
            InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
            fAllRecipients = fDomainRuleResolver.getAllRecipients(fBccHeaders, message);
            fRawSubject = fConfig.getMessageMetaData().getSubject();
            if (fRawSubject!=null) {
                fRawSubject = fRawSubject.toLowerCase();
                fRawSubjectTokens = fRawSubject.split(" ");
            }
            if(fromAddress==null) {
                LOG.info("No from address, not applying project mappings.");
                return;
            }
            fFromAddressStr = fromAddress.getAddress();
            String[] fromParts = fFromAddressStr.split("@");
            fGroupNameFromDomain = fromParts.length>1 ? fromParts[1].toLowerCase() : null;
        }
        catch(MessagingException e) {
            String msg = "ProjectMapper failed to fixup applyProjectMappingsForComment, the from: address was not valid: "
                    + e.getLocalizedMessage();
            throw new EMHProcessingFailureException(msg,e);
        }

    }

    /**
     * Adds the domain group to the named project role unless a group actor with a descriptor
     * equal, ignoring case, to groupNameFromDomain is already present. Every failure along the way
     * is logged and none is thrown, so mail processing goes on. roleCheckUser only appears in the
     * log message when permission is missing.
     */
    private void joinProjectRole(Project project, String groupNameFromDomain, Group group, 
            ApplicationUser roleCheckUser, String joinProjectRole)
    {
        /*
         * Check if the domain group is a member of the mapped project role, and if not add it.
         * Failures are logged.
         */
        ProjectRoleService projectRoleService = ComponentAccessor.getComponent(ProjectRoleService.class);
        if(projectRoleService.hasProjectRolePermission(project))
        {
            SimpleErrorCollection errorCollection = new SimpleErrorCollection();
            // Errors from the role lookup collect in the shared error collection; a null role or
            // any error ends the attempt with an error log.
            ProjectRole projectRole = projectRoleService.getProjectRoleByName(joinProjectRole, errorCollection);
            if(projectRole != null && !errorCollection.hasAnyErrors())
            {
                ProjectRoleActors projectRoleActors = 
                        projectRoleService.getProjectRoleActors(projectRole , project, errorCollection );
                boolean groupInRoleExists = false;
                if(projectRoleActors!=null)
                {
                    for(RoleActor arole : 
                        projectRoleActors.getRoleActorsByType("atlassian-group-role-actor"))
                    {
                        String descriptor = arole.getDescriptor();
                        if(descriptor.equalsIgnoreCase(groupNameFromDomain))
                        {
                            groupInRoleExists = true;
                            break;
                        }
                    }
                    if(!groupInRoleExists)
                    {
                        LOG.info("Project [" + 
                                project.getKey() + 
                                "] doesn't have the domain based group [" 
                                + groupNameFromDomain + "] in role [" + joinProjectRole + "] auto-creating");
                        Collection<String> roleActors = new ArrayList<String>();
                        roleActors.add(group.getName());
                        // The actor added is group.getName(), while the check above compared
                        // against groupNameFromDomain.
                        projectRoleService.addActorsToProjectRole(roleActors, projectRole, project, 
                                "atlassian-group-role-actor", errorCollection);
                        // Add failures are logged at info with the error count and messages.
                        if(errorCollection.hasAnyErrors())
                        {
                            String msg = "Failed to add group ["
                                    + group.getName() + "] to project [" + project.getKey() + "] role [" 
                                    + (joinProjectRole!=null?joinProjectRole:"") + "], there were " 
                                    + errorCollection.getErrorMessages().size() 
                                    + " errors: " + EMHStringUtils.toCSV(errorCollection.getErrorMessages());
                            LOG.info(msg);
                        }
                    }
                }
                else
                {
                    LOG.error("Unable to get project role actors for project ["
                            + project.getKey()+"] : "
                            + EMHStringUtils.toCSV(errorCollection.getErrorMessages()));
                }
            }
            else
            {
                String msg = "Project Role [" + (joinProjectRole!=null?joinProjectRole:"") 
                        + "] not found for project [" + project.getKey() 
                        + "], errors: " + EMHStringUtils.toCSV(errorCollection.getErrorMessages());
                LOG.error(msg);
            }
        }
        else
        {
            LOG.error("The privileged user listed as ["+roleCheckUser+"] does not have permission to modify roles in the project [" 
                    + project.getKey() + "], unable to add user to role.");
        }
    }

    /**
     * Derives a group name from the reporter's email domain, creates the group if it does not
     * exist, and joins the reporter unless they are the configured default reporter. Returns the
     * group, or null when reporter is null. The domain is not lower-cased here, and an address
     * without '@' throws ArrayIndexOutOfBoundsException to the caller.
     */
    private Group joinGroupFromDomain(IJEMHRuntimeConfig config, ApplicationUser reporter, ProjectMappingItemBean mapping) 
            throws OperationNotPermittedException, InvalidGroupException, 
            GroupNotFoundException, UserNotFoundException, OperationFailedException {
        Group group = null;
        if(reporter!=null)
        {
            String groupNameFromDomain = reporter.getEmailAddress().split("@")[1];
            boolean exists = fGroupManager.groupExists(groupNameFromDomain);
            // The group is looked up before the existence check is acted on; when it is missing,
            // the reference is replaced by the newly created group.
            group = fGroupManager.getGroup(groupNameFromDomain);
            if(!exists)
            {
                LOG.info("create projectDefault [" + mapping.getProjectKey() 
                        + "] group [" + groupNameFromDomain + "]");
                group = fGroupManager.createGroup(groupNameFromDomain);
            }
            boolean isMember = fGroupManager.isUserInGroup(reporter, groupNameFromDomain);
            if(!isMember)
            {
                boolean addToGroup = true;
                // The default reporter key is compared with the username ignoring case; that user
                // is never joined to a domain group.
                if(config.getDefaultReporterUserKey()!=null && config.getDefaultReporterUserKey().equalsIgnoreCase(reporter.getUsername()))
                {
                    addToGroup = false;
                }
                if(addToGroup)
                {
                    LOG.info("Joining the JIRA user [" + reporter + "] to projectDefault [" + mapping.getProjectKey() 
                            + "] group [" + group.getName() + "]");
                    fGroupManager.addUserToGroup(reporter, group);
                    // Clears request-scoped caches after the membership change so later group
                    // checks in this request see the new member.
                    RequestCacheController.clearAll();
                }
            }
        }
        return group;
    }
    
    /**
     * Only acts when the result carries a project. It fills emailSenderAsUser, the comment
     * visibility, auto-join groups and comment-time custom field defaults. It also sets fConfig
     * and fMessage because the custom field rendering below reads them.
     */
    public void applyDefaultsForComment(IJEMHRuntimeConfig config, ProjectMappingItemBean defaultMapping, 
            ProjectMappingItemBean projectMapping, Map<String, Object> extractedFieldMap, MapResult mappingResult, 
            Issue issue, Message message)
    {
        fConfig = config;
        fMessage = message;
        
        if(mappingResult.getProject()!=null)
        {
	        // The mapping's reporter user key is used as the acting user only when the map has
	        // neither a reporter nor an emailSenderAsUser entry.
	        if(extractedFieldMap.get("reporter")==null && extractedFieldMap.get("emailSenderAsUser")==null 
	                && projectMapping.getReporterUser()!=null )
	        {
	            extractedFieldMap.put("emailSenderAsUser", projectMapping.getReporterUser().getKey());
	        }
        
	        
	        String viewableBy = null;
	        
	        // Visibility is taken from the matched rule first, then from the mapping, then from
	        // the default.
	        if(mappingResult.getDomainMapping()!=null)
	        {
	        	ProjectDomainMappingBean dm = mappingResult.getDomainMapping();
	        	viewableBy = dm.getViewableBy();
	        }
	        else if(mappingResult.getGroupMapping()!=null)
	        {
	        	ProjectGroupMappingBean gm = mappingResult.getGroupMapping();
	        	viewableBy = gm.getViewableBy();
	        }
	        else if(mappingResult.getKeywordMapping()!=null)
	        {
	        	ProjectKeywordMappingBean km = mappingResult.getKeywordMapping();
	        	viewableBy = km.getViewableBy();
	        }
	        else if(mappingResult.getScriptMapping()!=null)
	        {
	        	ProjectScriptMappingBean psm = mappingResult.getScriptMapping();
	        	viewableBy = psm.getViewableBy();
	        }
	
	        //fall back to the project mapping
	        if(viewableBy==null)
	        {
	        	viewableBy = projectMapping.getViewableBy();
	        }
	        
	        //then to the shared default
	        if(viewableBy==null && defaultMapping!=null)
	        {
	            viewableBy = defaultMapping.getViewableBy();
	        }
	
	        
	        
	        // Mapping-level groups apply here only when their condition is ON_COMMENT or
	        // ON_CREATE_AND_COMMENT.
	        applyAutoJoinGroups(mappingResult, defaultMapping, extractedFieldMap, ProjectMappingAutoJoinGroupsCondition.ON_COMMENT);
	
	        
	        if(viewableBy!=null)
	        {
	        	// Unlike the create path, this overwrites any extracted "viewable" value whenever
	        	// a rule, mapping or default supplies one.
	        	extractedFieldMap.put("viewable", viewableBy);
	        }
	        
    		// isDuringCreate false selects defaults with comment or createAndComment apply rules,
    		// and the issue lets Velocity defaults use it.
    		applyCFDefaultsForMappingResult(mappingResult, extractedFieldMap, false, issue);
        }
    }

    /**
     * Fills missing issue fields for creation. Each value keeps the extracted field if present,
     * else the matched rule's value, else the mapping's, else the default mapping's. The results
     * are then written back to extractedFieldMap, usually only where no value exists. Reporter,
     * assignee, role and custom field hand-offs run even when neither a project nor a default
     * applies.
     */
    public void applyDefaultsForCreation(IJEMHRuntimeConfig config, ProjectMappingItemBean defaultMapping, ProjectMappingItemBean projectMapping,
            Map<String, Object> extractedFieldMap, ApplicationUser reporterUser, MapResult mappingResult, Message message)
    {
        fConfig = config;
        fMessage = message;

        List<Map<String,Object>> allResults = new ArrayList<>();
        allResults.add(mappingResult.getResultMap());
        if(mappingResult.getAdditionalResultSets()!=null) {
            allResults.addAll(mappingResult.getAdditionalResultSets());
        }

        // Starts null rather than from the extracted reporter; it collects only rule, mapping or
        // default reporter names, and is written at the end under the conditions set there.
        String reporter = null;

        // The default mapping still supplies values when no project resolved; any other mapping
        // without a project skips straight to the reporter handling.
        if(mappingResult.getProject()!=null || projectMapping.isDefault())
        {

            if(mappingResult.getProject()!=null) {
                // The mapped project key replaces any project already in the map.
                extractedFieldMap.put("project", mappingResult.getProject().getKey());
                LOG.debug("Using project mapping defined project : " + mappingResult.getProject().getKey());
            }

            // Components are created in the project before their CSV is written, so the names
            // refer to existing components. This only happens when nothing has extracted
            // components.
            if(mappingResult.getComponentCsv()!=null 
                    && mappingResult.getProject()!=null && extractedFieldMap.get("components")==null) {
               createComponentsAsNeeded(mappingResult);
               extractedFieldMap.put("components", mappingResult.getComponentCsv());
            }

            /*
             * compute the final properties, the most specific source wins:
             * extracted fields, then the matched rule, then the project mapping, then the default mapping
             */
            String priority = (String) extractedFieldMap.get("priority");
            // Each value starts from the extracted map, so an extracted field always beats any
            // configured default. For example, with no extracted priority and a domain rule
            // priority of "High", "High" is used and the mapping's priority is never looked at.
            String issueType = (String) extractedFieldMap.get("issueType");
            String affectsVersion = (String) extractedFieldMap.get("affectsVersions");
            String fixForVersion = (String) extractedFieldMap.get("fixVersions");
            String labels = (String) extractedFieldMap.get("labels");
            String assignee = (String) extractedFieldMap.get("assignee");
            // Watchers start null rather than from the map; any extracted watchers are merged in
            // when the value is written back.
            String watchers = null;
            String securityLevel = (String) extractedFieldMap.get("securityLevel");
            String viewableBy = (String) extractedFieldMap.get("viewable");
            
            // Only one rule branch runs, checked in the order domain, group, keyword, script.
            if(mappingResult.getDomainMapping()!=null)
            {
                ProjectDomainMappingBean dm = mappingResult.getDomainMapping();
                if(priority==null) priority = dm.getPriority();
                if(issueType==null) issueType = dm.getIssueType();
                if(affectsVersion==null) affectsVersion = dm.getAffectsVersion();
                if(fixForVersion==null) fixForVersion = dm.getFixForVersion();
                if(labels==null) labels = dm.getLabels();
                if(assignee==null && dm.getAssigneeUser()!=null) 
                {
                    assignee = dm.getAssigneeUser().getName();
                }
                if(reporter==null && dm.getReporterUser()!=null) 
                {
                    reporter = dm.getReporterUser().getName();
                }
                // Rule watchers become a comma-joined list of names, skipping null entries and
                // null names, in set iteration order, for example "alice,bob".
                if(dm.getWatcherUsers()!=null)
                {
                    Set<JEMHUserBean> watcherBeans = dm.getWatcherUsers();
                    StringBuilder watcherString = new StringBuilder();
                    for(JEMHUserBean watcher : watcherBeans)
                    {
                        if(watcher!=null && watcher.getName()!=null)
                        {
                            watcherString.append(watcher.getName()).append(",");
                        }
                    }
                    // The trailing comma is dropped. An empty result leaves watchers null, so the
                    // mapping and default watchers are tried next.
                    if(watcherString.length()>0)
                    {
                        watcherString.deleteCharAt(watcherString.length()-1);
                        watchers=watcherString.toString();
                    }
                }
                if(securityLevel==null)
                {
                    securityLevel = dm.getSecurityLevel();
                }
                if(viewableBy==null)
                {
                    viewableBy = dm.getViewableBy();
                }
            }
            else if(mappingResult.getGroupMapping()!=null)
            {
                // Same filling as the domain branch, from the group rule's values.
                ProjectGroupMappingBean gm = mappingResult.getGroupMapping();
                if(priority==null) priority = gm.getPriority();
                if(issueType==null) issueType = gm.getIssueType();
                if(affectsVersion==null) affectsVersion = gm.getAffectsVersion();
                if(fixForVersion==null) fixForVersion = gm.getFixForVersion();
                if(labels==null) labels = gm.getLabels();
                if(assignee==null && gm.getAssigneeUser()!=null) 
                {
                    assignee = gm.getAssigneeUser().getName();
                }
                if(reporter==null && gm.getReporterUser()!=null) 
                {
                    reporter = gm.getReporterUser().getName();
                }
                if(gm.getWatcherUsers()!=null)
                {
                    Set<JEMHUserBean> watcherBeans = gm.getWatcherUsers();
                    StringBuilder watcherString = new StringBuilder();
                    for(JEMHUserBean watcher : watcherBeans)
                    {
                        if(watcher!=null && watcher.getName()!=null)
                        {
                            watcherString.append(watcher.getName()).append(",");
                        }
                    }
                    if(watcherString.length()>0)
                    {
                        watcherString.deleteCharAt(watcherString.length()-1);
                        watchers=watcherString.toString();
                    }
                }
                if(securityLevel==null)
                {
                    securityLevel = gm.getSecurityLevel();
                }
                if(viewableBy==null)
                {
                    viewableBy = gm.getViewableBy();
                }
            }
            else if(mappingResult.getKeywordMapping()!=null)
            {
                // Same filling as the domain branch, from the keyword rule's values.
                ProjectKeywordMappingBean kwm = mappingResult.getKeywordMapping();
                if(priority==null) priority = kwm.getPriority();
                if(issueType==null) issueType = kwm.getIssueType();
                if(affectsVersion==null) affectsVersion = kwm.getAffectsVersion();
                if(fixForVersion==null) fixForVersion = kwm.getFixForVersion();
                if(labels==null) labels = kwm.getLabels();
                if(assignee==null && kwm.getAssigneeUser()!=null) 
                {
                    assignee = kwm.getAssigneeUser().getName();
                }
                if(reporter==null && kwm.getReporterUser()!=null) 
                {
                	reporter = kwm.getReporterUser().getName();
                }
                if(kwm.getWatcherUsers()!=null)
                {
                	Set<JEMHUserBean> watcherBeans = kwm.getWatcherUsers();
                	StringBuilder watcherString = new StringBuilder();
                	for(JEMHUserBean watcher : watcherBeans)
                	{
                		if(watcher!=null && watcher.getName()!=null)
                		{
                			watcherString.append(watcher.getName()).append(",");
                		}
                	}
                	if(watcherString.length()>0)
                	{
                		watcherString.deleteCharAt(watcherString.length()-1);
                		watchers=watcherString.toString();
                	}
                }
                if(securityLevel==null)
                {
                    securityLevel = kwm.getSecurityLevel();
                }
                if(viewableBy==null)
                {
                    viewableBy = kwm.getViewableBy();
                }
            }
            else if(mappingResult.getScriptMapping()!=null)
            {
                // Same filling as the domain branch, from the script rule's values.
                ProjectScriptMappingBean psm = mappingResult.getScriptMapping();
                if(priority==null) priority=psm.getPriority();
                if(issueType==null) issueType=psm.getIssueType();
                if(affectsVersion==null) affectsVersion=psm.getAffectsVersion();
                if(fixForVersion==null) fixForVersion = psm.getFixForVersion();
                if(labels==null) labels = psm.getLabels();
                if(assignee==null && psm.getAssigneeUser()!=null) 
                {
                    assignee = psm.getAssigneeUser().getName();
                }
                if(reporter==null && psm.getReporterUser()!=null) 
                {
                	reporter = psm.getReporterUser().getName();
                }
                if(psm.getWatcherUsers()!=null)
                {
                	Set<JEMHUserBean> watcherBeans = psm.getWatcherUsers();
                	StringBuilder watcherString = new StringBuilder();
                	for(JEMHUserBean watcher : watcherBeans)
                	{
                		if(watcher!=null && watcher.getName()!=null)
                		{
                			watcherString.append(watcher.getName()).append(",");
                		}
                	}
                	if(watcherString.length()>0)
                	{
                		watcherString.deleteCharAt(watcherString.length()-1);
                		watchers=watcherString.toString();
                	}
                }
                if(securityLevel==null)
                {
                    securityLevel = psm.getSecurityLevel();
                }
                if(viewableBy==null)
                {
                	viewableBy = psm.getViewableBy();
                }
            }

            // Mapping and default priorities go through applyProjectMappingPriority, which returns
            // null when the value is not valid for the project; no priority is then written. A
            // mapping priority that is set but invalid does not fall back to the default's.
            if(priority==null)
            {
                if(projectMapping.getPriority()!=null)
                {
                    priority = applyProjectMappingPriority(projectMapping, projectMapping.getPriority());
                }
                else if(defaultMapping!=null)
                {
                    // The default's priority is validated against the matched mapping's project,
                    // not the default mapping's project.
                    priority = applyProjectMappingPriority(projectMapping, defaultMapping.getPriority());
                }
            }
    
            if(issueType==null)
            {
                if(projectMapping.getIssueType()!=null) issueType = projectMapping.getIssueType();
                else if (defaultMapping!=null) issueType = defaultMapping.getIssueType();
            }
    
            if(affectsVersion==null)
            {
                if(projectMapping.getAffectsVersion()!=null) affectsVersion = projectMapping.getAffectsVersion();
                else if (defaultMapping!=null) affectsVersion = defaultMapping.getAffectsVersion();
            }
    
            if(fixForVersion==null)
            {
                if(projectMapping.getFixForVersion()!=null) fixForVersion = projectMapping.getFixForVersion();
                else if (defaultMapping!=null) fixForVersion = defaultMapping.getFixForVersion();
            }
    
            // Only the mapping's labels are taken here; default labels are added only through the
            // inherit label handling below.
            if(labels==null)
            {
                labels = projectMapping.getLabels();
            }
    
            if(reporter==null)
            {
                // Reporter names come from the mapping, then from the default mapping, as a last
                // resort.
                if(projectMapping.getReporterUser()!=null) 
                {
                    reporter = projectMapping.getReporterUser().getName();
                }
                else if (defaultMapping!=null && defaultMapping.getReporterUser()!=null) 
                {
                	//the default mapping is the last resort
                	reporter = defaultMapping.getReporterUser().getName();
                }
            }
    
            if(assignee==null)
            {
                if(projectMapping.getAssigneeUser()!=null) assignee = projectMapping.getAssigneeUser().getName();
                else if (defaultMapping!=null && defaultMapping.getAssigneeUser()!=null) assignee = defaultMapping.getAssigneeUser().getName();
            }
    
            // A mapping watcher set wins over the default's even if none of its names are usable,
            // in which case watchers stays null.
            if(watchers==null)
            {
            	Set<JEMHUserBean> watcherBeans = null;
            	if(projectMapping.getWatcherUsers()!=null)
            	{
            		watcherBeans = projectMapping.getWatcherUsers();
            	}
            	else if (defaultMapping!=null && defaultMapping.getWatcherUsers()!=null)
            	{
            		watcherBeans = defaultMapping.getWatcherUsers();
            	}
            	if(watcherBeans!=null)
            	{
            		StringBuilder watcherString = new StringBuilder();
            		for(JEMHUserBean watcher : watcherBeans)
            		{
            			if(watcher!=null && watcher.getName()!=null)
            			{
            				watcherString.append(watcher.getName()).append(",");
            			}
            		}
            		if(watcherString.length()>0)
            		{
            			watcherString.deleteCharAt(watcherString.length()-1);
            			watchers=watcherString.toString();
            		}
            	}
            }
            
            if(securityLevel==null)
            {
                if(projectMapping.getSecurityLevel()!=null)
                {
                    securityLevel = projectMapping.getSecurityLevel();
                }
                else if(defaultMapping!=null)
                {
                    securityLevel = defaultMapping.getSecurityLevel();
                }
            }
            
            if(viewableBy==null)
            {
            	if(projectMapping.getViewableBy()!=null)
            	{
            		viewableBy = projectMapping.getViewableBy();
            	}
            	else if(defaultMapping!=null)
            	{
            		viewableBy = defaultMapping.getViewableBy();
            	}
            }

            // Runs before the computed values are written, using the ON_CREATE condition.
            applyAutoJoinGroups(mappingResult, defaultMapping, extractedFieldMap, ProjectMappingAutoJoinGroupsCondition.ON_CREATE);
    
            //with 'inherit' label handling the default mapping labels are appended
            boolean defaultMappingExistsWithLabels = defaultMapping!=null && defaultMapping.getLabels()!=null;
            // With inherit label handling, the default's labels are appended, for example "a" and
            // "b" gives "a,b"; when labels is null it simply becomes the default's labels.
            if((IJEMHDataTypes.DEFAULT_LABEL_HANDLING.inherit.name()).equals(projectMapping.getDefaultLabelHandling()) 
                    && defaultMappingExistsWithLabels)
            {
                String defaultLabels = defaultMapping.getLabels();
                if(labels!=null) {
                    labels = String.join(",", labels, defaultLabels);
                }
                else {
                    labels = defaultLabels;
                }
            }
            
            // Priority is written without checking the map; when an extracted priority existed,
            // the same value is written back.
            if(priority!=null) extractedFieldMap.put("priority", priority);
            if(issueType!=null && extractedFieldMap.get("issueType")==null) extractedFieldMap.put("issueType", issueType);
            if(affectsVersion!=null && extractedFieldMap.get("affectsVersions")==null) extractedFieldMap.put("affectsVersions", affectsVersion);
            if(fixForVersion!=null && extractedFieldMap.get("fixVersions")==null) 
            {
                extractedFieldMap.put("fixVersions", fixForVersion);
            }
            // The computed labels are appended after any labels already in the map, joined with a
            // comma.
            if(labels!=null)
            {
                String current = (String)extractedFieldMap.get("labels");
                if(current!=null)
                {
                    extractedFieldMap.put("labels", current+","+labels);
                }
                else
                {
                    extractedFieldMap.put("labels", labels);
                }
            }
            if(assignee!=null && extractedFieldMap.get("assignee")==null) 
            {
                extractedFieldMap.put("assignee", assignee);
            }
            
            // Computed watchers come first, followed by the map's own watcher string; a non-string
            // watchers entry is left as it is.
            if(watchers!=null)
            {
            	Object mapWatchers = extractedFieldMap.get("watchers");
            	if(mapWatchers==null)
            	{
            		extractedFieldMap.put("watchers", watchers);
            	}
            	else if(mapWatchers instanceof String)
            	{
            		extractedFieldMap.put("watchers", watchers+","+mapWatchers);
            	}
            }
            
            if(securityLevel!=null && extractedFieldMap.get("securityLevel")==null)
            {
                extractedFieldMap.put("securityLevel", securityLevel);
            }
            if(viewableBy!=null && extractedFieldMap.get("viewable")==null)
            {
                extractedFieldMap.put("viewable", viewableBy);
            }
            
    		// Custom field defaults with create or createAndComment apply rules are added where
    		// the map has no value; no issue exists yet.
    		applyCFDefaultsForMappingResult(mappingResult, extractedFieldMap, true, null);
    		
    		// Runs before the reporter fallback below, so "$reporter" is only replaced when the
    		// map already holds a reporter.
    		applyVariableReplacements(extractedFieldMap);
        }
		
		// No emailSenderAsUser entry means the sender is treated as an email-only user.
		boolean isaEmailOnlyUser = extractedFieldMap.get("emailSenderAsUser")==null;
		boolean isaNonPrivilegedUser = false;//is in one of the configured auto join groups
		String[] autoJoinGroups = config.getDefaultAutoJoinGroups();
		// A reporter who is in any of the global auto-join groups counts as non-privileged, and
		// the search stops at the first group found.
		if(reporterUser!=null && autoJoinGroups!=null && autoJoinGroups.length>0) {
			for(int i = 0; i< autoJoinGroups.length; i++) {
				String aGroupName = autoJoinGroups[i];
				Group aGroup = fGroupManager.getGroup(aGroupName);
				if(aGroup!=null && fGroupManager.isUserInGroup(reporterUser, aGroup)) {
					isaNonPrivilegedUser = true;
					break;
				}
			}
		}
		
		// The computed reporter is used only for email-only or non-privileged senders, and never
		// replaces a reporter already in the map.
		if((isaEmailOnlyUser||isaNonPrivilegedUser) && reporter!=null && extractedFieldMap.get("reporter")==null) 
		{
			extractedFieldMap.put("reporter", reporter);
		}
		
        // Fallback assignee from the mapping is written as a user key, whereas the assignee above
        // is a user name.
        if(extractedFieldMap.get("assignee")==null && 
                mappingResult.getProjectMappingConfig().getAssigneeUser()!=null)
        {
            extractedFieldMap.put("assignee", mappingResult.getProjectMappingConfig().getAssigneeUser().getKey());
        }
        // Role and custom field names are passed on under fixed keys for later processing stages.
        if(mappingResult.getProjectMappingConfig().getAddGroupToRole()!=null)
        {
            extractedFieldMap.put("joinGroupToProjectRole", 
                    mappingResult.getProjectMappingConfig().getAddGroupToRole());
        }

        if(mappingResult.getProjectMappingConfig().getJoinGroupToCustomField()!=null)
        {
            extractedFieldMap.put("joinGroupToCustomField",
                    mappingResult.getProjectMappingConfig().getJoinGroupToCustomField());
        }
    }

    /**
     * Searches for the most suitable Auto Join Groups configuration set by the rules,
     * falling back to the project mapping and then to the default mapping.
     * 
     * @param result the MapResult that keeps a ProjectMappingItemBean of all rules 
     *      and properties as well as the matched rule type 
     * @param defaultMapping the Global Default ProjectMappingItemBean
     * @return the Auto Join Groups string or null if none was found
     */
    private String getProjectMappingAutoJoinGroups(MapResult result, ProjectMappingItemBean defaultMapping) {
        // Group and keyword rules have no auto-join groups of their own here; a script rule's
        // value is used only when neither of those is set. An empty string counts as not set at
        // every level.
        String autoJoinGroups = null;
        
        if (result != null) {
            if (result.getDomainMapping() != null && result.getDomainMapping().getAutoJoinGroups() != null &&
                    !result.getDomainMapping().getAutoJoinGroups().isEmpty()) {
                autoJoinGroups = result.getDomainMapping().getAutoJoinGroups();
            } else if (result.getGroupMapping() == null && result.getKeywordMapping() == null 
                    && result.getScriptMapping() != null && result.getScriptMapping().getAutoJoinGroups() != null && 
                    !result.getScriptMapping().getAutoJoinGroups().isEmpty()) {
                autoJoinGroups = result.getScriptMapping().getAutoJoinGroups();
            }
        }
        
        //if none of the rule types have this set, then check the mapping config, and if none are set there too
        //then check the default mapping
        if (autoJoinGroups == null) {
            if (result != null && result.getProjectMappingConfig() != null &&
                    result.getProjectMappingConfig().getAutoJoinGroups() != null &&
                    !result.getProjectMappingConfig().getAutoJoinGroups().isEmpty()) {
                autoJoinGroups = result.getProjectMappingConfig().getAutoJoinGroups();
            }
            else if(defaultMapping!=null&&defaultMapping.getAutoJoinGroups()!=null&&
                    !defaultMapping.getAutoJoinGroups().isEmpty()) {
                autoJoinGroups = defaultMapping.getAutoJoinGroups();
               }
           }

        return autoJoinGroups;
    }
    
    /**
     * Searches for the most suitable Auto Join Groups Condition set by the rules,
     * falling back to the project mapping and then to the default mapping.
     * 
     * @param result the MapResult that keeps a ProjectMappingItemBean of all rules
     *      and properties as well as the matched rule type 
     * @param defaultMapping the Global Default ProjectMappingItemBean
     * @return the Auto Join Groups Condition or null if none was found @see ProjectMappingAutoJoinGroupsCondition
     */
    private ProjectMappingAutoJoinGroupsCondition getProjectMappingAutoJoinGroupCondition(MapResult result, ProjectMappingItemBean defaultMapping) {
        ProjectMappingAutoJoinGroupsCondition autoJoinGroupsCondition = null;

        if (result != null) {
            if (result.getDomainMapping() != null && result.getDomainMapping().getAutoJoinGroupsCondition() != null &&
                    !result.getDomainMapping().getAutoJoinGroupsCondition().isEmpty()) {
                // valueOf throws IllegalArgumentException for a stored name that is not a constant
                // of the condition enum.
                autoJoinGroupsCondition = ProjectMappingAutoJoinGroupsCondition.valueOf
                        (result.getDomainMapping().getAutoJoinGroupsCondition());
            } else if (result.getGroupMapping() == null && result.getKeywordMapping() == null
                    && result.getScriptMapping() != null && result.getScriptMapping().getAutoJoinGroupsCondition() != null &&
                    !result.getScriptMapping().getAutoJoinGroupsCondition().isEmpty()) {
                autoJoinGroupsCondition = ProjectMappingAutoJoinGroupsCondition.valueOf
                        (result.getScriptMapping().getAutoJoinGroupsCondition());
            }

        }

        //if none of the rule types have this set, then check the mapping config, and if none are set there too
        //then check the default mapping
        if (autoJoinGroupsCondition == null) {
            if (result != null && result.getProjectMappingConfig() != null &&
                    result.getProjectMappingConfig().getAutoJoinGroupsCondition() != null &&
                    !result.getProjectMappingConfig().getAutoJoinGroupsCondition().isEmpty()) {
                autoJoinGroupsCondition = ProjectMappingAutoJoinGroupsCondition.valueOf
                        (result.getProjectMappingConfig().getAutoJoinGroupsCondition());
            }
            else if(defaultMapping!=null&&defaultMapping.getAutoJoinGroupsCondition()!=null&&
                    !defaultMapping.getAutoJoinGroupsCondition().isEmpty()) {
                autoJoinGroupsCondition = ProjectMappingAutoJoinGroupsCondition.valueOf
                        (defaultMapping.getAutoJoinGroupsCondition());
            }
           }

        return autoJoinGroupsCondition;
    }

    /**
     * Searches for the most suitable Auto Join Groups Audience set by the rules,
     * falling back to the project mapping and then to the default mapping.
     *
     * @param result the MapResult that keeps a ProjectMappingItemBean of all rules
     *      and properties as well as the matched rule type
     * @param defaultMapping the Global Default ProjectMappingItemBean
     * @return the Auto Join Groups Audience or null if none was found @see ProjectMappingAutoJoinGroupsAudience
     */
    private ProjectMappingAutoJoinGroupsAudience getProjectMappingAutoJoinGroupsAudience
    (MapResult result, ProjectMappingItemBean defaultMapping) {

        ProjectMappingAutoJoinGroupsAudience autoJoinGroupsAudience = null;

        if (result != null) {
            if (result.getDomainMapping() != null && result.getDomainMapping().getAutoJoinGroupsAudience() != null &&
                    !result.getDomainMapping().getAutoJoinGroupsAudience().isEmpty()) {
                // valueOf throws IllegalArgumentException for a stored name that is not a constant
                // of the audience enum.
                autoJoinGroupsAudience = ProjectMappingAutoJoinGroupsAudience.valueOf
                        (result.getDomainMapping().getAutoJoinGroupsAudience());
            } else if (result.getGroupMapping() == null && result.getKeywordMapping() == null && result.getScriptMapping() != null &&
                    result.getScriptMapping().getAutoJoinGroupsAudience() != null &&
                    !result.getScriptMapping().getAutoJoinGroupsAudience().isEmpty()) {
                autoJoinGroupsAudience = ProjectMappingAutoJoinGroupsAudience.valueOf
                        (result.getScriptMapping().getAutoJoinGroupsAudience());
            }
        }

        //if none of the rule types have this set, then check the mapping config, and if none are set there too
        //then check the default mapping
        if (autoJoinGroupsAudience == null) {
            if (result != null && result.getProjectMappingConfig() != null &&
                    result.getProjectMappingConfig().getAutoJoinGroupsAudience() != null &&
                    !result.getProjectMappingConfig().getAutoJoinGroupsAudience().isEmpty()) {
                autoJoinGroupsAudience = ProjectMappingAutoJoinGroupsAudience.valueOf
                        (result.getProjectMappingConfig().getAutoJoinGroupsAudience());
            } else if (defaultMapping != null && defaultMapping.getAutoJoinGroupsAudience() != null &&
                    !defaultMapping.getAutoJoinGroupsAudience().isEmpty()) {
                autoJoinGroupsAudience = ProjectMappingAutoJoinGroupsAudience.valueOf(defaultMapping.getAutoJoinGroupsAudience());
            }
        }

        return autoJoinGroupsAudience;


    }

    /**
     * Resolves the mapping-level groups, condition and audience, then always calls
     * addUsersToAutoJoinGroups, so the global config groups are handled even when no mapping-level
     * groups exist.
     */
    private void applyAutoJoinGroups(MapResult result, ProjectMappingItemBean defaultMapping,
                                     Map<String, Object> extractedFieldMap, ProjectMappingAutoJoinGroupsCondition currentProcessingCondition) {
        // Auto Join Groups configuration found in rules > Project Mapping > Default, order works from highest to lowest.
        // Condition - when the groups apply @see ProjectMappingAutoJoinGroupsCondition
        // Audience - the user type that will be members of the groups @see ProjectMappingAutoJoinGroupsAudience
        // AutoJoinGroups - list of groups to add users to

        String autoJoinGroups = getProjectMappingAutoJoinGroups(result, defaultMapping);

        ProjectMappingAutoJoinGroupsCondition autoJoinGroupsCondition = getProjectMappingAutoJoinGroupCondition(result, defaultMapping);

        ProjectMappingAutoJoinGroupsAudience autoJoinGroupsAudience = getProjectMappingAutoJoinGroupsAudience(result, defaultMapping);

        boolean applyMappingLevelGroups = false;
        if(autoJoinGroups!=null) {

            // Defaults apply only when groups were found: condition ON_CREATE and audience SENDER.
            // Without groups, a null audience is passed on and only the global join condition
            // decides the users.
            if (autoJoinGroupsCondition == null) {
                autoJoinGroupsCondition = ProjectMappingAutoJoinGroupsCondition.ON_CREATE;
            }
            if (autoJoinGroupsAudience == null) {
                autoJoinGroupsAudience = ProjectMappingAutoJoinGroupsAudience.SENDER;
            }

            // ON_CREATE_AND_COMMENT matches both passes; otherwise the condition must equal the
            // current pass, ON_CREATE or ON_COMMENT.
            if (autoJoinGroupsCondition.equals(ProjectMappingAutoJoinGroupsCondition
                    .ON_CREATE_AND_COMMENT) || autoJoinGroupsCondition
                    .equals(currentProcessingCondition)) {
                applyMappingLevelGroups = true;
            }


        }

            addUsersToAutoJoinGroups(autoJoinGroups,
                    autoJoinGroupsAudience, extractedFieldMap, applyMappingLevelGroups);
    }

    /**
     * Returns the priority's name when the value resolves, by name or id, to a priority that the
     * mapping's project offers; otherwise it returns null. Every outcome is written to the report.
     * The project always comes from the mapping's own key, even when the value came from the
     * default mapping.
     */
    private String applyProjectMappingPriority(ProjectMappingItemBean projectMapping,
        String priorityValue) {
        Project project = fJiraDataHelper.getProjectByNameOrKey(projectMapping.getProjectKey());
        String priorityName = null;
        String emptyPriorityValue = "No Priority value was found. Unable to set Priority on "
            + "Project Mapping [%s].";

        // A missing project or an empty value is reported and yields null before any priority
        // lookup happens.
        if (project == null || priorityValue == null || priorityValue.isEmpty()) {
            if (project == null) {
                String projectNotFoundMsg =
                    "Unable to locate a valid Project for Project Mapping ["
                        + projectMapping.getId() + "]. Unable to set Priority with Value ["
                        + priorityValue + "].";

                LOG.debug(projectNotFoundMsg);
                fReport.addMessage("Project Mapping", projectNotFoundMsg);
            } else {
                emptyPriorityValue = String.format(emptyPriorityValue, project.getKey());
                LOG.debug(emptyPriorityValue);
                fReport.addMessage("Project Mapping", emptyPriorityValue);
            }

            // We've already handled the error, so bail here.
            return priorityName;
        }
        String projectMappingProjectKey = projectMapping.getProjectKey();
        String validMsg =
            "Setting Priority with name [%s] and id [%s] found from Priority value [%s] to "
                + "Project Mapping [" + projectMappingProjectKey + "].";
        String invalidMsg =
            "Priority value [%s] is not valid for Project [%s]. Unable to set invalid Priority "
                + "on Project Mapping [%s]. A nominated default will be used if no priority is "
                + "resolved in directive based mapping (for example field processors or script rule).";

        Priority projectMappingPriority =
            fJiraDataHelper.getPriorityByNameOrId(priorityValue);
        // A value that resolves to no priority counts as invalid for the project.
        boolean isPriorityValidForProject = projectMappingPriority != null ?
            fJiraDataHelper.getPriorities(projectMapping.getProjectKey())
                .contains(projectMappingPriority) : false;
        if (!isPriorityValidForProject) {
            invalidMsg = String
                .format(invalidMsg, priorityValue, projectMappingProjectKey, projectMappingProjectKey);

            LOG.debug(invalidMsg);
            fReport.addMessage("Project Mapping", invalidMsg);
        } else {
            validMsg = String
                .format(validMsg, projectMappingPriority.getName(), projectMappingPriority.getId(),
                    priorityValue);

            LOG.debug(validMsg);
            fReport.addMessage("Project Mapping", validMsg);
            priorityName = projectMappingPriority.getName();
        }
        return priorityName;
    }

    /**
     * <p>Adds any currently unset custom field defaults configured at the rule, project mapping
     * and default mapping level (in that order) to the map.</p>
     * @param result the result to process
     * @param extractedFieldMap the map to extract fields into
     * @param isDuringCreate if true the defaults whose apply rule covers create are applied,
     * otherwise those whose apply rule covers comment
     * @param issue the issue being commented on, or null
     */
    private void applyCFDefaultsForMappingResult(
        MapResult result, Map<String, Object> extractedFieldMap, boolean isDuringCreate, Issue issue)
    {
        // Precedence comes from putIfAbsent in processCFDefaults: the rule level writes first, so
        // the mapping and default levels only fill fields still empty. A bean already taken at a
        // higher level is also skipped by equality.
        if(result == null)
        {
            return;
        }
        /*
         * For the rule, the mapping and the default we add the defaults that a previous
         * level hasn't already introduced.
         */
        Set<CustomFieldDefaultItemBean> ruleLevelMatchedDefaults = new HashSet<>();
        // Matched beans per level, so a lower level can skip beans a higher level already took.
        Set<CustomFieldDefaultItemBean> parentLevelMatchedDefaults = new HashSet<>();
        Set<CustomFieldDefaultItemBean> defaultLevelMatchedDefaults = new HashSet<>();
        Set<CustomField> addedFromRule = new HashSet<>();
        Set<CustomField> addedFromParent = new HashSet<>();
        // Ids of fields that could not be found, collected across all levels and reported once at
        // the end.
        Set<String> failed = new HashSet<String>();
        // Service desk fields are dropped for projects that are not service desk projects.
        boolean isJsmMappedProject = EMHProjectAuthUtils.isJSDProject(result.getProject());
        Project mappedProject = result.getProject();
        if(result.getDomainMapping()!=null)
        {
            List<CustomFieldDefaultItemBean> domRuleCFDs = result.getDomainMapping().getCustomFields();
            if(domRuleCFDs!=null)
            {
                for(CustomFieldDefaultItemBean customFieldDefault : domRuleCFDs)
                {
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
                		addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), mappedProject, customFieldDefault, 
                				ruleLevelMatchedDefaults, failed, isDuringCreate);                		
                	}

                }
            }
        }
        else if(result.getGroupMapping()!=null)
        {
            List<CustomFieldDefaultItemBean> grpRuleCFDs = result.getGroupMapping().getCustomFields();
            if(grpRuleCFDs!=null)
            {
                for(CustomFieldDefaultItemBean customFieldDefault : grpRuleCFDs)
                {
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
                		addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), mappedProject, customFieldDefault, 
                				ruleLevelMatchedDefaults, failed, isDuringCreate);
                	}
                }
            }
        }
        else if(result.getKeywordMapping()!=null)
        {
            List<CustomFieldDefaultItemBean> kwdRuleCFDs = result.getKeywordMapping().getCustomFields();
            if(kwdRuleCFDs!=null)
            {
                for(CustomFieldDefaultItemBean customFieldDefault : kwdRuleCFDs)
                {
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
                		addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), mappedProject, customFieldDefault, 
                				ruleLevelMatchedDefaults, failed, isDuringCreate);
                	}
                }
            }
        }
        else if(result.getScriptMapping()!=null)
        {
            List<CustomFieldDefaultItemBean> scriptRuleCFDs = result.getScriptMapping().getCustomFields();
            if(scriptRuleCFDs!=null)
            {
                for(CustomFieldDefaultItemBean customFieldDefault : scriptRuleCFDs)
                {
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
                		addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), mappedProject, customFieldDefault, 
                				ruleLevelMatchedDefaults, failed, isDuringCreate);
                	}
                }
            }
        }
        if(!ruleLevelMatchedDefaults.isEmpty())
        {
            processCFDefaults(ruleLevelMatchedDefaults, extractedFieldMap, addedFromRule, issue);
            if(!addedFromRule.isEmpty())
            {
                String msg = "Project Mapping Rule ["+result.getMappingRuleValue()+"] provided default values for " 
                        + addedFromRule.size()+ " custom field(s): [" + EMHStringUtils.toCSV(addedFromRule)+"]";
                LOG.info(msg);
                fReport.addMessage("Custom Fields", msg);
            }
        }
        // When the result's mapping is the default itself, this level is skipped because the
        // default level below handles it.
        if(!result.getProjectMappingConfig().isDefault())
        {
            List<CustomFieldDefaultItemBean> mappingCFDefs = result.getProjectMappingConfig().getCustomFields();
            if(mappingCFDefs!=null)
            {
                for(CustomFieldDefaultItemBean customFieldDefault : mappingCFDefs)
                {
                	if(ruleLevelMatchedDefaults.contains(customFieldDefault))
                	{
                		continue;
                	}
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
                        addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), mappedProject, customFieldDefault, 
                        		parentLevelMatchedDefaults, failed, isDuringCreate);
                	}
                }
            }
            if(!parentLevelMatchedDefaults.isEmpty())
            {
                processCFDefaults(parentLevelMatchedDefaults, extractedFieldMap, addedFromParent, issue);
                if(!addedFromParent.isEmpty())
                {
                    String msg = "Project Mapping for ["+result.getProject().getKey()+"] provided default values for " 
                            + addedFromParent.size()+ " custom field(s): [" + EMHStringUtils.toCSV(addedFromParent)+"]";
                    LOG.info(msg);
                    fReport.addMessage("Custom Fields", msg);
                }
            }
        }
        
        //3rd and last level... default project mapping
        ProjectMappingItemBean defaultMapping = null;
        if(!result.getProjectMappingConfig().isDefault())
        {
	        // The default is looked up in fConfig, so fConfig must already be set; the two
	        // apply-defaults methods set it before calling here.
	        for(ProjectMappingItemBean bean : fConfig.getProjectDefaults())
	        {
	            if(bean.isDefault())
	            {
	            	defaultMapping = bean;
	                break;
	            }
	        }
        }
        else
        {
        	defaultMapping = result.getProjectMappingConfig();
        }
        if(defaultMapping != null)
        {
	        // Default-level fields are checked against the default mapping's own project, not the
	        // matched project.
	        Project defaultProject = fJiraDataHelper.getProjectByNameOrKey(defaultMapping.getProjectKey());
	        
	        List<CustomFieldDefaultItemBean> defaultMappingCFDefaults = defaultMapping.getCustomFields();
	        if(defaultMappingCFDefaults!=null&&!defaultMappingCFDefaults.isEmpty())
	        {
		        Iterator<CustomFieldDefaultItemBean> iterator = 
		        		defaultMappingCFDefaults.iterator();
		        while(iterator.hasNext())
		        {
		        	CustomFieldDefaultItemBean customFieldDefault = iterator.next();
		        	if(ruleLevelMatchedDefaults.contains(customFieldDefault)
		        			||parentLevelMatchedDefaults.contains(customFieldDefault))
		        	{
		        		continue;
		        	}
                	if(!isExcludedField(customFieldDefault, isJsmMappedProject))
                	{
	                    addCFDefaultCandidateIfValid(result.getProjectMappingConfig(), defaultProject, customFieldDefault, 
	                    		defaultLevelMatchedDefaults, failed, isDuringCreate);
                	}
		        }
		        
		        if(!defaultLevelMatchedDefaults.isEmpty())
		        {
		        	Set<CustomField> addedFromDefault = new HashSet<CustomField>();
		            processCFDefaults(defaultLevelMatchedDefaults, extractedFieldMap, addedFromDefault, issue);
		            if(!addedFromDefault.isEmpty())
		            {
		                String msg = "Default Project Mapping provided default values for " 
		                        + addedFromDefault.size()+ " custom field(s): [" + EMHStringUtils.toCSV(addedFromDefault)+"]";
		                LOG.info(msg);
		                fReport.addMessage("Custom Fields", msg);
		            }
	            }
	        }
        }
        // Unknown field ids are reported, but they do not stop the defaults that were found.
        if(!failed.isEmpty())
        {
            String msg = "The following custom fields are specified in custom field defaults but could not be found: ["
                +EMHStringUtils.toCSV(failed)+"]";
            LOG.info(msg);
            fReport.addMessage("Custom Fields", msg);
        }
    }
    
    /**
     * Service desk specific fields (origin, request participants, customer organizations) are
     * excluded for projects that are not service desk projects.
     */
    private boolean isExcludedField(CustomFieldDefaultItemBean bean, boolean isJsmProject)
    {
    	// getSystemFieldType must be non-null for projects that are not service desk projects,
    	// since equals is called on it.
    	boolean excluded = false;
    	if(!isJsmProject)
    	{
    		String fieldType = bean.getSystemFieldType();
    		if(fieldType.equals("com.atlassian.servicedesk:vp-origin")
    				|| fieldType.equals("com.atlassian.servicedesk:sd-request-participants")
    				|| fieldType.equals("com.atlassian.servicedesk:sd-customer-organizations"))
    		{
    			excluded = true;
    		}
    	}
    	return excluded;
    }
    
    private void addCFDefaultCandidateIfValid(ProjectMappingItemBean resultMapping, Project mappedProject, 
    		CustomFieldDefaultItemBean cfd, Set<CustomFieldDefaultItemBean> validCandidates, Set<String> failed, boolean isDuringCreate)
    {
		// The apply rule must be non-null. create and createAndComment qualify during create;
		// comment and createAndComment qualify during comment.
		String cfApply = cfd.getApplyRule();
		
		boolean applyRuleValidForCreate = cfApply.equals(IJEMHDataTypes.CustomFieldDefaultApplyRule.create.name()) 
				|| cfApply.equals(IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name());
		boolean applyRuleValidForComment = cfApply.equals(IJEMHDataTypes.CustomFieldDefaultApplyRule.comment.name()) 
				|| cfApply.equals(IJEMHDataTypes.CustomFieldDefaultApplyRule.createAndComment.name());
		
        if((isDuringCreate&&applyRuleValidForCreate)||(!isDuringCreate&&applyRuleValidForComment))
        {
            /*
             * If the field can be found and applies to the mapped project, add it to the candidates.
             * Unknown field ids are collected for reporting.
             */
        	CustomField customFieldObj = fCustomFieldManager.getCustomFieldObject(cfd.getSystemFieldId());
            // An unknown field id goes into failed. A known field that is not global and not
            // linked to the mapped project is dropped without any report. A null project accepts
            // every field.
            if(customFieldObj!=null)
        	{
                if(customFieldObj.isAllProjects()
                        || mappedProject==null
                        || customFieldObj.getAssociatedProjectObjects().contains(mappedProject))
                {
                	validCandidates.add(cfd);
	            }
        	}
            else
            {
            	failed.add(cfd.getSystemFieldId());
            }
        }		
    }
    
    /**
     * Text values go in directly; Velocity and Script values are rendered first. In both cases
     * putIfAbsent keeps an existing value, and only fields actually written are added to the added
     * set. Defaults with a null value type are skipped.
     */
    private void processCFDefaults(Set<CustomFieldDefaultItemBean> ruleLevelMatchedDefaults, 
			Map<String, Object> extractedFieldMap, Set<CustomField> added, Issue issue)
	{
    	Iterator<CustomFieldDefaultItemBean> iterator = ruleLevelMatchedDefaults.iterator();
    	while(iterator.hasNext())
        {
        	CustomFieldDefaultItemBean aCfDefault = iterator.next();
            if(aCfDefault==null)
            {
            	continue;
            }
            CustomField cf = fCustomFieldManager.getCustomFieldObject(aCfDefault.getSystemFieldId());
            if(cf!=null)
            {
	            if(aCfDefault.getCustomFieldValueType()!=null)
	            {
	            	// A Text default whose field already has a value falls through into the
	            	// rendering path; its rendered value stays empty and putIfAbsent leaves the
	            	// existing value.
	            	if(aCfDefault.getCustomFieldValueType().equals(IJEMHDataTypes.CustomFieldValueTypes.Text.name())
	            			&& extractedFieldMap.putIfAbsent(aCfDefault.getSystemFieldId(), aCfDefault.getValue())==null)
	            	{
	            		added.add(cf);
	            		continue;
	            	}
	            	//velocity and script values are rendered before being added
	            	try
	            	{
	            		// Context building reports into a separate report object, not fReport, so
	            		// its messages do not reach the processing report.
	            		Map<String, Object> contextParameters = fContextProvider.getGenericScriptContext(fMessage, fConfig, 
	            				new InboundMailProcessingReport(), fScriptEngineManager, fJemhStaticAccessor);

	            		String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
			            
			            contextParameters.put("message", fMessage);

			            try {
                            // A failure to add subject and recipients to the context is logged,
                            // and rendering still goes ahead without them.
                            EMHMailAndUserUtils.updateContextWithSubjectAndRecipients(contextParameters, fMessage);
                        }catch (MessagingException e){
			                LOG.error("Unable to update contect with recipients: ", e);
                        }

			            contextParameters.put("config", fConfig);
			            
			            //add body so it can be used by the template or script
			            contextParameters.put("body", fPreProcessedBody);

			            IJEMHDataTypes.CustomFieldValueTypes aCfDefaultValueType = IJEMHDataTypes.CustomFieldValueTypes
	            				.valueOf(aCfDefault.getCustomFieldValueType());
			            // Stays empty for value types other than Velocity and Script.
			            String renderedValue = "";
			            if(IJEMHDataTypes.CustomFieldValueTypes.Velocity==aCfDefaultValueType)
			            {
			            	//set the issue context variable if available
			            	if(issue!=null)
                            {
                                // On comments the issue is exposed to templates as a template
                                // issue; during create there is no issue variable.
                                TemplateIssueFactory tif = 
                                        ComponentAccessor.getComponent(TemplateIssueFactory.class);
                                if(tif!=null)
                                {
                                	TemplateIssue templateIssue = tif.getTemplateIssue(issue);
                                	contextParameters.put("issue", templateIssue);
                                }
                            }
                            renderedValue = fJemhStaticAccessor.getVelocityManager()
                                .getEncodedBodyForContent(aCfDefault.getValue(), baseUrl, contextParameters);
			            }

			            if(IJEMHDataTypes.CustomFieldValueTypes.Script==aCfDefaultValueType)
			            {
			            	// The script reports its value through the result object; a null value
			            	// means nothing is written for that field.
			            	CustomFieldResult result = new CustomFieldResult();
				            contextParameters.put("result", result);
				            contextParameters.putAll(fScriptEngineManager.getContextAdditionsFor(
				                    fMessage, fPreProcessedBody, fConfig, fReport, issue));

			            	//run the script and take the value from the result
				            fScriptEngineManager.runScript(aCfDefault.getValue(), aCfDefault.getScriptEngine(), 
				            		aCfDefault.getScriptLanguage(), contextParameters);
				            renderedValue = result.getValue();
			            }

			            // Map's default putIfAbsent treats a key mapped to null as absent, so a
			            // null extracted entry is filled.
			            if(renderedValue!=null&&extractedFieldMap.putIfAbsent(aCfDefault.getSystemFieldId(), renderedValue)==null)
			            {
			            	added.add(cf);
			            }

	            	}
	            	catch (VelocityException ve)
	            	{
	            		LOG.error("VelocityException, Rendered CF problem in processCFDefaults", ve);
	            	}
	            	catch (ScriptException se)
	            	{
	            		String message = "ScriptException for custom field : " + aCfDefault.getSystemFieldId();
	            		LOG.error(message + "Rendered CF problem in processCFDefaults", se);
	            		String content = EMHStringUtils.getExceptionSnippet(se);
	            		// Script failures show the exception snippet in the report as preformatted
	            		// text; other failures are only logged.
	            		fReport.addFormattedMessage("Custom Fields", message, content, IJEMHInboundReport.EntryFormat.pre);
	            	}
                    catch (Exception e) {
                        LOG.error("Script Execution failure: " + EMHStringUtils.getExceptionSnippet(e), e);
                    }
	            }
            }
        }
	}

	private void applyVariableReplacements(Map<String, Object> extractedFieldMap)
	{
		//an assignee of "$reporter" is replaced with the reporter value
		String assigneeVal = (String)extractedFieldMap.get("assignee");

		// An assignee of "$reporter" becomes the reporter value in the map; with no reporter it
		// stays "$reporter".
		if(assigneeVal!=null && assigneeVal.equals("$"+IJEMHDataTypes.VARIABLE_REPLACEMENTS.reporter.name()))
		{
			String reporterVal = (String)extractedFieldMap.get("reporter");
			if(reporterVal!=null)
			{
				extractedFieldMap.put("assignee", reporterVal);
			}
		}
	}


	/**
     * Evaluates the script, domain, group and keyword rules of a project mapping according to the
     * configured evaluation strategy. With firstMatchWins the first rule type that matches wins (script,
     * domain, group, keyword); with rulePriority all rule types are evaluated and a rule with a smaller
     * non-zero priority wins, a rule with priority beating one without.
     *  
     * @param message the inbound message
     * @param config the runtime configuration
     * @param mapping the project mapping to evaluate
     * @param user the user
     * @param relatedIssue the issue being commented on, or null during create
     * @return the best matching rule result, or null if none matched
     */
    public MapResult getBestRuleForProjectMapping(Message message, 
            IJEMHRuntimeConfig config, ProjectMappingItemBean mapping, ApplicationUser user, Issue relatedIssue) 
                    throws MessagingException
    {
        // Returns null for a mapping without a project key, for a project that cannot be found by
        // name or key, or for an archived project. No rules are counted in those cases.
        LOG.debug("getBestRuleForProjectMapping() testing: "+mapping.getProjectKey());
        String projectStr = mapping.getProjectKey();
        if(projectStr==null){
            return null;
        }
        Project projectObj = fJiraDataHelper.getProjectByNameOrKey(projectStr);
        if(projectObj==null)
        {
            LOG.warn("getBestRuleForProjectMapping():  Project cannot be found (by name or KEY, deleted?):"+projectStr);
            return null;
        }
        if(EMHProjectAuthUtils.isArchivedProject(projectObj))
        {
            return null;
        }

        MapResult bestOverallRule = null;

        // The context carries a snapshot of the current leader priority and rule count, along with
        // the sender and recipient data that domain rule matching needs.
        ProjectMapperContext projectMapperContext =
                new ProjectMapperContext(fEvalStrategy, fCurrentLeadePrio, fRulesEvaluated, fFromAddressStr, fLocator,
                        config.getCatchEmailHeaders(),config.getCatchEmailAddresses(), fAllRecipients, message, fBccHeaders);

        // firstMatchWins checks rule types in the order script, domain, group, keyword, and stops
        // at the first type that matches.
        if (fEvalStrategy == IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins) {

            bestOverallRule = getBestScriptRule(mapping, projectObj, relatedIssue);
            if(bestOverallRule != null){
                // Additional result sets are kept only when a script rule is the one that matched.
                fAdditionalFieldMaps = bestOverallRule.getAdditionalResultSets();
            }

            if(bestOverallRule == null) {
                bestOverallRule = fDomainRuleResolver.getBestDomainRuleMatch(
                        mapping, projectObj, projectMapperContext);
            }

            if (bestOverallRule == null) {
                bestOverallRule = getBestGroupRule(mapping, projectObj);
            }

            if (bestOverallRule == null) {
                bestOverallRule = getBestKeywordRule(mapping, projectObj);
            }

        } else if (fEvalStrategy == IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority) {

            // Under rulePriority all four types are evaluated. Each getter updates
            // fCurrentLeadePrio on a match, which narrows the rules the next getter considers.
            MapResult bestScriptRule = getBestScriptRule(mapping, projectObj, relatedIssue);
            // The context is refreshed because the script rule evaluation may have just changed
            // the leader priority.
            projectMapperContext.setCurrentLeadePrio(fCurrentLeadePrio);
            MapResult bestDomainRule = fDomainRuleResolver.getBestDomainRuleMatch(
                    mapping, projectObj, projectMapperContext);
            MapResult bestGroupRule = getBestGroupRule(mapping, projectObj);
            MapResult bestKeywordRule = getBestKeywordRule(mapping, projectObj);

            if(bestScriptRule!=null) {
                bestOverallRule = bestScriptRule;
                fAdditionalFieldMaps = bestOverallRule.getAdditionalResultSets();
            }

            // a rule replaces the current leader if there is none, if it has a priority and the
            // leader doesn't, or if its priority is smaller than the leader's
            if (bestDomainRule != null) {
                // For example, a script rule at 0 and a domain rule at 4 gives the domain rule by
                // default; a group rule at 2 then wins by priority; a keyword rule at 0 cannot
                // replace it.
                boolean domainRuleWinsByDefault =
                        bestOverallRule == null || 
                        (bestDomainRule.getRulePriority() > 0 && bestOverallRule.getRulePriority() == 0);
                boolean domainRuleWinsByPriority =
                        bestOverallRule != null && bestDomainRule.getRulePriority() > 0 &&
                                bestDomainRule.getRulePriority() < bestOverallRule.getRulePriority();

                if (domainRuleWinsByDefault || domainRuleWinsByPriority) {
                    bestOverallRule = bestDomainRule;
                }
            }

            if(bestGroupRule != null) {
                boolean groupRuleWinsByDefault =
                        bestOverallRule == null ||
                        (bestGroupRule.getRulePriority() > 0 && bestOverallRule.getRulePriority() == 0);
                boolean groupRuleWinsByPriority =
                        bestOverallRule != null && bestGroupRule.getRulePriority() > 0 &&
                                bestGroupRule.getRulePriority() < bestOverallRule.getRulePriority();

                if (groupRuleWinsByDefault || groupRuleWinsByPriority ) {
                    bestOverallRule = bestGroupRule;
                }
            }

            if (bestKeywordRule != null) {
                boolean keywordRuleWinsByDefault =
                        bestOverallRule == null || (bestKeywordRule.getRulePriority() > 0 &&
                                bestOverallRule.getRulePriority() == 0);
                boolean keywordRuleWinsByPriority =
                        bestOverallRule != null && bestKeywordRule.getRulePriority() > 0 &&
                                bestKeywordRule.getRulePriority() < bestOverallRule.getRulePriority();

                if (keywordRuleWinsByDefault || keywordRuleWinsByPriority) {
                    bestOverallRule = bestKeywordRule;
                }
            }

        } else {

            throw new IllegalArgumentException("Unexpected rule type: " + fEvalStrategy.name() +
                    ", expected firstMatchWins | rulePriority");
        }

        if(bestOverallRule!=null)
        {
            // Every winning result is tied to this mapping and project, which the create loop
            // relies on when it tests getProject().
            bestOverallRule.setProjectMappingConfig(mapping);
            bestOverallRule.setProject(projectObj);
        }
        return bestOverallRule;
    }
    
    

    /**
     * Runs the mapping's script rules in list order and returns the first match, or null. Any
     * failure in a rule is reported and the next rule is tried. Timings are summed for a
     * performance report entry.
     */
    public MapResult getBestScriptRule(ProjectMappingItemBean mapping, Project projectObj, Issue relatedIssue)
    {
        MapResult bestScriptResult = null;
        long scriptRuleStart = System.currentTimeMillis();
        long cumulativeScriptEngineInitTime = 0;
        long cumulativeScriptCompileTime = 0;
        long cumulativeScriptEvalTime = 0;
        long cumulativeScriptRuleCount = 0;
        long slowestRuleId = 0;
        long slowestRuleCompileTime = 0;
        long slowestRuleExecutionTime = 0;
        String projectKey = mapping.getProjectKey();
        
        List<ProjectScriptMappingBean> scriptMappings = null;
        
        if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins)
        {
            scriptMappings = mapping.getProjectScriptMappings();
        }
        else if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority)
        {
            // With a leader, only rules that could beat it are kept: priority above 0, and below
            // the leader's priority when the leader has one. The scan stops at the first rule that
            // does not qualify, so list order decides. For example, with leader 3, priorities
            // [1,2,5,0] keep [1,2], and [0,1] keep nothing.
            if(fCurrentLeadePrio<=-1)
            {
                //no current leader yet... return all!
                scriptMappings = mapping.getProjectScriptMappings();
            }
            else
            {
                List<ProjectScriptMappingBean> allMappings = mapping.getProjectScriptMappings();
                scriptMappings = new ArrayList<ProjectScriptMappingBean>();
                if(allMappings!=null&&!allMappings.isEmpty())
                {
                    Iterator<ProjectScriptMappingBean> iterator = allMappings.iterator();
                    while(iterator.hasNext())
                    {
                        ProjectScriptMappingBean bean = iterator.next();
                        if(fCurrentLeadePrio==0&&bean.getRulePriority()>0
                                ||(fCurrentLeadePrio>0&&bean.getRulePriority()<fCurrentLeadePrio&&bean.getRulePriority()>0))
                        {
                            scriptMappings.add(bean);
                        }
                        else
                        {
                            break;//done (including all zero's if leader has priority)
                        }
                    }
                }
            }
        }
        else
        {
            throw new IllegalStateException("Unknown ProjectMappingEvalStrategy " + fEvalStrategy.name());
        }
        if(scriptMappings!=null&&!scriptMappings.isEmpty())
        {
            for(ProjectScriptMappingBean aScriptMapping : scriptMappings)
            {
                // Counted before running, so rules that throw still count as evaluated.
                fRulesEvaluated++;
                
                int currentRuleId = 0;
                try {
                    currentRuleId = aScriptMapping.getRuleId();
                    MapResult currentResult = 
                        runScriptRule(projectObj, aScriptMapping, relatedIssue);
                    cumulativeScriptRuleCount++;
                    cumulativeScriptEngineInitTime += currentResult.getScriptEngineInitTime();
                    cumulativeScriptEvalTime += currentResult.getScriptEngineEvalTime();
                    cumulativeScriptCompileTime += currentResult.getScriptCompileTime();
                    // The slowest rule is the one with the largest evaluation time; its compile
                    // time is reported alongside.
                    if(slowestRuleExecutionTime < currentResult.getScriptEngineEvalTime()) {
                        slowestRuleId = aScriptMapping.getRuleId();
                        slowestRuleCompileTime = currentResult.getScriptCompileTime();
                        slowestRuleExecutionTime = currentResult.getScriptEngineEvalTime();
                    }
                    // The first matching rule wins and ends the loop, so later rules never run.
                    if (currentResult.isMatch()) {

                        int sortIdx = aScriptMapping.getSortIndex();

                        LOG.debug("Testing script rule with sort Idx: " + sortIdx);

                        LOG.info("Matched email from SENDER address [" + fFromAddressStr + "] against project ["
                            + projectKey
                            + "] via Scripted Rule criteria");
                        currentResult.setScriptMapping(aScriptMapping);
                        String[] ruleComponents = ProjectComponentsUtils.getComponents(aScriptMapping.getComponent());
                        if(ruleComponents!=null && ruleComponents.length>0) {
                            ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult);
                         }
                        currentResult.setProject(projectObj);
                        currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.script.name());
                        currentResult.setMappingRuleValue("script");

                        currentResult.setRulePriority(aScriptMapping.getRulePriority());

                        currentResult.setProject(projectObj);
                        bestScriptResult = currentResult;
                        // Updates the leader priority so the domain, group and keyword getters
                        // filter against this match.
                        fCurrentLeadePrio = bestScriptResult.getRulePriority();
                        break;
                    }
                }catch(Exception e){
                    String msg = "Unexpected NPE during processing Project ["+projectKey+
                            "] Script Rule #"+currentRuleId;
                    fReport.addMessage("Project Mapping", msg, e);
                    LOG.debug(msg);
                }
            }
        }
        if(cumulativeScriptRuleCount > 0) {
            long scriptRuleDuration = System.currentTimeMillis() - scriptRuleStart;
            // A zero duration becomes 1 ms so the percentage divisions below cannot divide by
            // zero.
            if(scriptRuleDuration==0) {
                scriptRuleDuration = 1;
            }
            // Each percentage is a share of the whole script phase, for example 5 ms of engine
            // init in 20 ms prints "25%".
            NumberFormat defaultFormat = NumberFormat.getPercentInstance();
            defaultFormat.setMinimumFractionDigits(0);
            fReport.addMessage("Performance", "["+projectObj.getKey()+"] Script Rule execution: " +
                    cumulativeScriptRuleCount + " rules processed. Script timings: totalEngineInit="+cumulativeScriptEngineInitTime +
                    " ms ("+defaultFormat.format((double)cumulativeScriptEngineInitTime/scriptRuleDuration)+
                    "), totalScriptCompileTime="+cumulativeScriptCompileTime+" ms ("+
                    defaultFormat.format((double)cumulativeScriptCompileTime/scriptRuleDuration)+
                    "), totalScriptEvalTime="+cumulativeScriptEvalTime+"ms ("+defaultFormat.format((double)cumulativeScriptEvalTime/scriptRuleDuration)+")");
            fReport.addMessage("Performance", "[" + projectObj.getKey() + "] Script Rule #"+slowestRuleId
                    + " was the slowest rule [compileTime="+slowestRuleCompileTime+" ms, evalTime="+slowestRuleExecutionTime+" ms]");
        }
        return bestScriptResult;
    }

    /**
     * Runs one script rule and returns a MapResult that is a match only when the script sets the
     * match flag on the result object. Engine timings are copied whether it matches or not. Script
     * and other exceptions are reported, and a non-matching result is returned.
     */
    private MapResult runScriptRule(Project p, ProjectScriptMappingBean bean, Issue relatedIssue)
    {
        MapResult result = new MapResult();
        try
        {
            Map<String, Object> contextAdditions = fContextProvider.getGenericScriptContext(fMessage, fConfig, fReport,
                    fScriptEngineManager, fJemhStaticAccessor);
            ScriptRuleResult resultWrapper = new ScriptRuleResult();
            contextAdditions.putAll(fScriptEngineManager.
                    getContextAdditionsFor(fMessage, fPreProcessedBody, fConfig, fReport, relatedIssue));
            // The script signals a match through this wrapper, not through its return value.
            contextAdditions.put("result", resultWrapper);
            
            /*
             * The 'resultMap' variable lets the script report back any number of key-value pairs;
             * on a match they are stored on the result and later added to the extracted field map.
             */
            HashMap<String,Object> resultMap = new HashMap<String,Object>();
            // The script fills this map with key-value pairs; on a match they are kept on the
            // result if any were added.
            contextAdditions.put("resultMap", resultMap);
            // The current extracted field map is handed to the context provider before the script
            // runs.
            fContextProvider.addNonJemhContextAdditionsFrom(fExtractedFieldMap);
            ScriptExecutionResultBean scriptResult =
                    fScriptEngineManager.runScript(bean.getScript(), 
                            bean.getEngine(), bean.getLanguage(), contextAdditions);
            String debugOutput = scriptResult.getOutput();
            result.setScriptEngineInitTime(scriptResult.getScriptEngineInitTime());
            result.setScriptEngineEvalTime(scriptResult.getScriptEngineEvalTime());
            // Debug output and result sets are only reported for matching rules.
            if(resultWrapper.isMatch()) {
                result.setMatch(true);
                if (debugOutput != null) {
                    fReport.addFormattedMessage("Project Mapping",
                            "Project ["+p.getKey()+"] PMScriptRule#"+
                            bean.getRuleId()+" language: "+bean.getLanguage()+", Script Output:",
                            debugOutput,IJEMHInboundReport.EntryFormat.pre);
                }
                if(resultMap.size()>0)
                {
                    result.setResultMap(resultMap);
                }
                //Check if additional resultSets were generated and report.
                IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) contextAdditions.get("jemhUtils");
                // The utilities object comes from the generic context; its result sets are the
                // script's additional field maps.
                Collection<Map<String,Object>> additionalResultSets = 
                        jemhUtils.getResultSets();
                if (additionalResultSets != null) {
                    // Additional result sets are kept only when creating; while commenting they
                    // are reported and dropped.
                    if (relatedIssue == null) {
                        fReport.addMessage("Project Mapping", "Script Rule generated "+additionalResultSets.size()+
                                " additional ResultSets");
                        result.setAdditionalResultSets(additionalResultSets);
                    } else {
                        fReport.addMessage("Project Mapping", additionalResultSets.size()+
                                            " " +
                                            " Additional ResultSets found from Script Rule will be ignored as " +
                                            "currently commenting");
                    }
                }
            }
        }catch (ScriptException e1)
        {
            fReport.addMessage("Project Mapping", "Project ["+p.getKey()+"] PMScriptRule#"+
            bean.getRuleId()+" problem: "+e1.getLocalizedMessage()+
                    " at line: "+e1.getLineNumber()+
                    " col: " + e1.getColumnNumber(), e1);
        }catch(Exception e2)
        {
            fReport.addMessage("Project Mapping", "Project ["+p.getKey()+"] PMScriptRule#"+
                    bean.getRuleId()+" Unhandled Exception of type "+e2.getClass().getSimpleName()+
                    " : "+e2.getLocalizedMessage(), e2);
        }
        return result;
    }

    /**
     * First match wins here. Group rules are matched against the groups of the reporter
     * (sender user); the default reporter is never matched.
     * 
     * @param mapping the project mapping
     * @param projectObj the mapped project
     * @return the matching group rule result or null
     */
    public MapResult getBestGroupRule(ProjectMappingItemBean mapping, Project projectObj)
    {

        // Only the reporter's groups are used. A null reporter, or the default reporter compared
        // case-sensitively to the configured key, yields no match.
        MapResult bestGroupResult = null;

        boolean isDefaultReporter = fReporter!=null&&(fConfig.getDefaultReporterUserKey()!=null
                &&fReporter.getUsername().equals(fConfig.getDefaultReporterUserKey()));
        if(fReporter!=null&&!isDefaultReporter)
        {
            Set<String> groups = ComponentAccessor.getUserUtil().getGroupNamesForUser(fReporter.getName());
            List<ProjectGroupMappingBean> groupMappings = null;
            if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins)
            {
                groupMappings = mapping.getProjectGroupMappings();
            }
            else if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority)
            {
                // The same leader-based prefilter as for script rules: the scan stops at the first
                // rule that cannot beat the leader.
                if(fCurrentLeadePrio<=-1)
                {
                    //no current leader yet... return all!
                    groupMappings = mapping.getProjectGroupMappings();
                }
                else
                {
                    List<ProjectGroupMappingBean> allMappings = mapping.getProjectGroupMappings();
                    groupMappings = new ArrayList<ProjectGroupMappingBean>();
                    if(allMappings!=null)
                    {
                        Iterator<ProjectGroupMappingBean> iterator = allMappings.iterator();
                        while(iterator.hasNext())
                        {
                            ProjectGroupMappingBean bean = iterator.next();
                            if(fCurrentLeadePrio==0&&bean.getRulePriority()>0
                                    ||(fCurrentLeadePrio>0&&bean.getRulePriority()<fCurrentLeadePrio&&bean.getRulePriority()>0))
                            {
                                groupMappings.add(bean);
                            }
                            else
                            {
                                break;//done (including all zero's if leader has priority)
                            }
                        }
                    }
                }
            }
            else
            {
                throw new IllegalStateException("Unknown ProjectMappingEvalStrategy " + fEvalStrategy.name());
            }
            if(groupMappings!=null)
            {
                Iterator<ProjectGroupMappingBean> groupMappingIterator = groupMappings.iterator();
                while(groupMappingIterator.hasNext())
                {
                	boolean firstMatchFound = false;
                    ProjectGroupMappingBean groupMappingBean = groupMappingIterator.next();
                    // Counted per rule, whether or not its group matches.
                    fRulesEvaluated++;
                    MapResult currentResult = new MapResult();
                    String theGroup = null;
                    Iterator<String> iterator = groups.iterator();
                    while(iterator.hasNext())
                    {
                        String aGroup = iterator.next();
                        // Group names are compared ignoring case; the first user group equal to
                        // the rule's group decides the match.
                        if(aGroup.equalsIgnoreCase(groupMappingBean.getGroup()))
                        {
                            LOG.info("Matched group ["+groupMappingBean.getGroup()+"] through user group ["+aGroup+"]");
                            currentResult.setGroupMapping(groupMappingBean);
                            String[] ruleComponents = ProjectComponentsUtils.getComponents(groupMappingBean.getComponent());
                            if(ruleComponents!=null && ruleComponents.length>0) {
                                ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult);
                            }

                            theGroup = aGroup;
                        }
                        if(theGroup!=null)
                        {
	                        currentResult.setProject(projectObj);
	                        currentResult.setRulePriority(groupMappingBean.getRulePriority());
	                        currentResult.setMappingRuleValue(theGroup);
	                        currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.group.name());
	                        bestGroupResult = currentResult;
	                        firstMatchFound = true;
	                        fCurrentLeadePrio = bestGroupResult.getRulePriority();
	                        break;
                        }
                    }
                    if(firstMatchFound)
                    {
	                    break;
                    }
                }
            }
        }

        return bestGroupResult;
    }

    /**
     * Matches keyword rules against the subject (tokens, then regular expressions) and then,
     * for rules that include the body in the search, against the body.
     * @param mapping the project mapping
     * @param projectObj the mapped project
     * @return the matching keyword rule result or null
     */
    public MapResult getBestKeywordRule(ProjectMappingItemBean mapping, Project projectObj)
    {

        // Subject keywords are tried first, and body keywords only for rules that allow body
        // search. The whole search needs a non-null subject, so a message without a subject never
        // matches a keyword rule.
        MapResult bestKeywordResult = null;
        List<ProjectKeywordMappingBean> keywordMappings = null;
        
        if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins)
        {
            keywordMappings = mapping.getProjectKeywordMappings();
        }
        else if(fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority)
        {
            // The same leader-based prefilter as for script and group rules.
            if(fCurrentLeadePrio<=-1)
            {
                //no current leader yet... return all!
                keywordMappings = mapping.getProjectKeywordMappings();
            }
            else
            {
                List<ProjectKeywordMappingBean> allMappings = mapping.getProjectKeywordMappings();
                keywordMappings = new ArrayList<ProjectKeywordMappingBean>();
                if(allMappings!=null)
                {
                    Iterator<ProjectKeywordMappingBean> iterator = allMappings.iterator();
                    while(iterator.hasNext())
                    {
                        ProjectKeywordMappingBean bean = iterator.next();
                        if(fCurrentLeadePrio==0&&bean.getRulePriority()>0
                                ||(fCurrentLeadePrio>0&&bean.getRulePriority()<fCurrentLeadePrio&&bean.getRulePriority()>0))
                        {
                            keywordMappings.add(bean);
                        }
                        else
                        {
                            break;//done (including all zero's if leader has priority)
                        }
                    }
                }
            }
        }
        else
        {
            throw new IllegalStateException("Unknown ProjectMappingEvalStrategy " + fEvalStrategy.name());
        }
       
        boolean subjectMatched = false;
        if(keywordMappings!=null && fRawSubject != null)
        {
            Iterator<ProjectKeywordMappingBean> iterator = keywordMappings.iterator();
            while(iterator.hasNext())
            {
                ProjectKeywordMappingBean bean = iterator.next();
                boolean match = false;
                fRulesEvaluated++;
                MapResult currentResult = new MapResult();
                String csvKeywords = bean.getKeywords();
                // A rule without keywords is skipped, but it has already been counted.
                if(csvKeywords==null ) {
                    continue;
                }
                // For keywords "Urgent, outage" and subject "urgent: db outage", "urgent" is not
                // an exact token because of "urgent:", so the regex "urgent" is tried and finds
                // it.
                for(String keyword : csvKeywords.split(",") ) {
                    String aKeyword = keyword.trim().toLowerCase();
                    boolean matched = false;
                    //first try an exact match against the subject tokens
                    for (String fRawSubjectToken : fRawSubjectTokens) {
                        // An exact token match skips the regex attempt for that keyword.
                        if (fRawSubjectToken.trim().equals(aKeyword)) {
                            matched = true;
                            break;
                        }
                    }
                    if(!matched) {
                        try {
                            LOG.info("Trying regexp SUBJECT pattern match: " + aKeyword);
                            // A keyword that is not a token is compiled as a regex and searched
                            // anywhere in the lower-cased subject; the capture-group branch
                            // differs only in its log line.
                            Pattern p = Pattern.compile(aKeyword);
                            // The matcher comes from a time-limited factory, so a runaway
                            // expression throws a timeout that is logged before the next keyword
                            // is tried.
                            Matcher m = TimeLimitedMatcherFactory.matcher(p, fRawSubject);
                            if (m.find()) {
                                if (m.groupCount() == 0) {
                                    LOG.info("SUBJECT Regexp Pattern match on full subject with expression ["
                                        + aKeyword + "] and subject [" + fRawSubject
                                        +"]");
                                    currentResult.setKeywordMapping(bean);
                                    String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                                    if(ruleComponents!=null && ruleComponents.length>0) {
                                        ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult); 
                                    }
                                    currentResult.setMappingRuleValue("subject: " + aKeyword);
                                    match = true;
                                    break;
                                } else {
                                    String matchGroup = m.group(1);
                                    LOG.info("SUBJECT Regexp (capture group 1) Pattern match on subject with expression ["
                                        + aKeyword + "] and 1st match group [" + matchGroup
                                        +"]");
                                    currentResult.setKeywordMapping(bean);
                                    String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                                    if(ruleComponents!=null && ruleComponents.length>0) {
                                        ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult); 
                                    }
                                    currentResult.setMappingRuleValue("subject: " + aKeyword);
                                    match = true;
                                    break;
                                }
                            }
                        } catch (PatternSyntaxException pse) {
                            fReport.addMessage("Project Mapping", "An invalid SUBJECT regexp was found: "+
                                pse.getLocalizedMessage(), pse);
                        }
                        catch (TimeLimitedMatcherFactory.RegexTimeoutException e)
                        {
                            LOG.warn("Timeout evaluating SUBJECT regular expression", e);
                        }
                        catch(Exception e) {
                            LOG.warn("Exception evaluating SUBJECT regular expression", e);
                        }
                    } else {
                        LOG.info("Matched SUBJECT keyword ["+aKeyword+"] in subject ["+fRawSubject+"]");
                        currentResult.setKeywordMapping(bean);
                        String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                        if(ruleComponents!=null && ruleComponents.length>0) {
                            ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult);
                            }
                        currentResult.setMappingRuleValue("subject: " + aKeyword);
                        match = true;
                        break;
                        }
                    }

                // The first rule with a subject match wins and ends the subject loop.
                if(match)
                {
                    subjectMatched = true;
                    currentResult.setProject(projectObj);
                    currentResult.setRulePriority(bean.getRulePriority());
                    currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.keyword.name());
                    bestKeywordResult = currentResult;
                    fCurrentLeadePrio = bestKeywordResult.getRulePriority();
                    break;
                }
            }

            // The body is searched when firstMatchWins found nothing in the subject, or under
            // rulePriority whenever rules exist. In the rulePriority case a body match can replace
            // a subject match.
            if( (!subjectMatched) && (fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins) ||
                    ((fEvalStrategy==IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority) && 
                            (keywordMappings != null && !keywordMappings.isEmpty())) ) {
                try {
                    if(fPreProcessedBody!=null) {
                        // CRLF pairs and runs of newlines become single spaces, then the text is
                        // trimmed and lower-cased. For example "Hi\r\nURGENT\n\nnow" becomes "hi
                        // urgent now". Tabs and repeated spaces stay as they are.
                        String rawBody = fPreProcessedBody.replaceAll("\r\n", " ").replaceAll("\n+"," ").trim().toLowerCase();
                        for(ProjectKeywordMappingBean bean : keywordMappings) {
                            MapResult currentResult = new MapResult();
                            boolean match = false;
                            String csvKeywords = bean.getKeywords();
                            // Only rules that allow body search are tried here.
                            if(csvKeywords!=null&&bean.isIncludeBodyInSearch()) {
                                //a keyword matches as a whole word at the start, in the middle or at the end
                                //of the body, otherwise it is tried as a regular expression
                                for(String keyword : csvKeywords.split(",") ) {
                                    String aKeyword = keyword.trim().toLowerCase();
                                    // Whole-word test on the normalized body: "outage" matches
                                    // "fix the outage now" through the middle check, but not
                                    // "outages"; that one falls through to the regex test.
                                    boolean atStart = rawBody.startsWith(aKeyword+" ") || rawBody.equals(aKeyword);
                                    boolean inMiddle = false;
                                    boolean atEnd = false;
                                    if(!atStart) {
                                        atEnd = rawBody.endsWith(" "+aKeyword);
                                    }
                                    if(!atStart&&!atEnd) {
                                        inMiddle = rawBody.indexOf(" "+aKeyword+" ") != -1;
                                    }
                                    if(atStart||inMiddle||atEnd) {
                                        LOG.info("Matched BODY keyword ["+aKeyword+"] in body");
                                        currentResult.setKeywordMapping(bean);
                                        String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                                        if(ruleComponents!=null && ruleComponents.length>0){
                                            ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult); 
                                        }
                                        currentResult.setMappingRuleValue("body: " + aKeyword);
                                        match = true;
                                        break;
                                    }

                                    try{
                                        LOG.info("Trying regexp BODY pattern match: " + aKeyword);
                                        // Flags let the expression ignore case and span lines; the
                                        // body is already lower-cased.
                                        Pattern p = Pattern.compile(aKeyword, 
                                                Pattern.CASE_INSENSITIVE | 
                                                Pattern.MULTILINE | 
                                                Pattern.DOTALL | 
                                                Pattern.UNICODE_CASE);
                                        Matcher m = TimeLimitedMatcherFactory.matcher(p, rawBody);
                                        // A match of the whole body counts; a partial find counts
                                        // only when the expression has a capture group.
                                        if(m.matches()) {
                                            LOG.info("BODY Regexp MATCH with expression ["+ aKeyword +"]");
                                            currentResult.setKeywordMapping(bean);
                                            String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                                            if(ruleComponents!=null && ruleComponents.length>0) {
                                                ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult); 
                                            }
                                            currentResult.setMappingRuleValue("body: " + aKeyword);
                                            match = true;
                                            break;
                                        } else if (m.find()) {
                                            if (m.groupCount() > 0) {
                                                String matchGroup = m.group(1);
                                                LOG.info("BODY Regexp (capture group 1) Pattern match on subject with expression ["
                                                    + aKeyword + "] with 1st match group [" + matchGroup
                                                    +"]");
                                                currentResult.setKeywordMapping(bean);
                                                String[] ruleComponents = ProjectComponentsUtils.getComponents(bean.getComponent());
                                                if(ruleComponents!=null && ruleComponents.length>0) {
                                                    ProjectComponentsUtils.updateProjectComponentsInResult(projectObj, ruleComponents, currentResult); 
                                                }
                                                currentResult.setMappingRuleValue("body: " + aKeyword);
                                                match = true;
                                                break;
                                            }
                                        }
                                    } catch(PatternSyntaxException pse) {
                                        LOG.info("An invalid BODY regexp was found, this may not be a problem if the text makes sense: "+
                                                pse.getLocalizedMessage(), pse);
                                    }
                                    catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
                                        // A timed-out body expression is reported; the rule's
                                        // other keywords are still tried.
                                        fReport.addMessage("Project Mapping", "The keyword rule BODY expression ["+keyword+"] exceeded the " +
                                                "regular expression evaluation timeout of "+ 5000L +"ms, " +
                                                "this keyword rule will be skipped!");
                                    }
                                    catch(Exception e) {
                                        fReport.addMessage("Exception", "Exception evaluating keyword rule BODY expression ["+ keyword +"]",
                                                e);
                                    }
                                }
                                if(match) {
                                    currentResult.setProject(projectObj);
                                    currentResult.setRulePriority(bean.getRulePriority());
                                    currentResult.setMappingRuleType(IJEMHDataTypes.ProjectMappingRuleType.keyword.name());
                                    bestKeywordResult = currentResult;
                                    // Only the first rule with a body match is used, and it
                                    // replaces any earlier result.
                                    fCurrentLeadePrio = bestKeywordResult.getRulePriority();
                                    //only the first body match is used
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("IOException durign getBestKeywordRule: " + e.getLocalizedMessage(), e);
                }
            }
        }

        return bestKeywordResult;
    }

    /**
     * Returns the additional result sets from the last script rule that matched on this instance,
     * or null if none has.
     */
    public Collection<Map<String,Object>> getAdditionalFieldMaps() {
        return fAdditionalFieldMaps;
    }
}
