/*
 * Advances a Jira issue through its workflow after an inbound email has been processed. It runs
 * either the transition names the email supplies under its "workflow" parameter or the workflow
 * rules held in the project mappings of the runtime config. applyWorkflow is the entry point.
 * Directive names are matched against the issue's current step and the workflow's global actions,
 * or against customer transitions when a known sender is not an agent of a service desk project.
 * Rules are filtered by workflow name, sender/assignee condition, issue type, timing and status
 * before their transition ids run. Transitions are validated and then executed through
 * IssueService while the authentication context is switched to the acting user, and the report
 * records each decision.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.board.BoardWorkflowService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.servicedesk.api.request.transition.CustomerTransition;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.EnhancedWorkflowRuleBean;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * An instance is built around one sender, one email parameter map and one report. It also holds
 * fDefaultMapping, which is set as a side effect of looking up a project mapping and then read by
 * applyWorkflow.
 */
public class IssueServiceWorkflowSupport
// ----------------------------------------------------------------------------
{
    // constants
    // ------------------------------------------------------------------------
    
    /** Logger. */
    private static final Logger LOG = Logger.getLogger(IssueServiceWorkflowSupport.class);
    
    
    
    // properties
    // ------------------------------------------------------------------------

    private final IJEMHRuntimeConfig fConfig;
    
    /**
     * Receives the user-visible processing log. Almost every decision below adds a message here,
     * under the "Workflow" category except for one customer-portal hint under "Hints".
     */
    private final IJEMHInboundReport fReport;
    
    /**
     * The Jira user resolved for the email sender. It may be null for a sender without a Jira
     * account. In that case directive transitions are refused, and rules set to run as the sender
     * fall back to the configured default reporter.
     */
    private final ApplicationUser fEmailSenderUser;
    
    /**
     * Parameters parsed from the email. The "workflow" key is cast to a String of comma-separated
     * transition names and "workflow.params" to a Map of field values, so a value of another type
     * at either key fails with ClassCastException.
     */
    private final Map<String, Object> fMap;

    /** The default project mapping for this rule, if set. */
    private ProjectMappingItemBean fDefaultMapping = null;

    /**
     * Supplies the service desk API used for the agent check and for customer transitions.
     * handleJsdCustomerTransition checks the API it returns for null before using it.
     */
    private final APIAccessor fApiAccessor;

    
    
// constructor/s
//-----------------------------------------------------------------------------

    /**
     * Create a new instance.
     *
     * @param config the config
     * @param report the report
     * @param emailSenderUser the email sender user
     * @param emailParamMap the email param map
     * @param apiAccessor the API accessor
     */
    public IssueServiceWorkflowSupport(IJEMHRuntimeConfig config, IJEMHInboundReport report, ApplicationUser emailSenderUser, Map<String, Object> emailParamMap, APIAccessor apiAccessor)
    // ------------------------------------------------------------------------
    {
        // No argument is checked here, so nulls surface later. For example, a null emailParamMap
        // fails at the first fMap.get in applyWorkflow.
        fConfig = config;
        fReport = report;
        fEmailSenderUser = emailSenderUser;
        fMap = emailParamMap;
        fApiAccessor = apiAccessor;
    }

    
    
// private methods
//-----------------------------------------------------------------------------

    private ProjectMappingItemBean getProjectMappingToApply(String projectKey)
// ------------------------------------------------------------------------
    {
        // Scans every configured mapping once. Default-flagged mappings overwrite fDefaultMapping
        // and are never matched by key; among the others, a mapping whose key equals projectKey
        // wins, and a later match replaces an earlier one. With [A(default), B(key=PRJ),
        // C(key=PRJ)] and projectKey PRJ the result is C. With projectKey OTHER the result is A,
        // plus a report message. The result is null when no key matches and no default exists.
        ProjectMappingItemBean matchedMapping = null;

        final List<ProjectMappingItemBean> allProjectMappings = fConfig.getProjectDefaults();
        for (ProjectMappingItemBean projectMappingItemBean : allProjectMappings)
        {
            if (projectMappingItemBean.isDefault())
            {
                // applyWorkflow reads this field after the lookup to decide on its fallback rule
                // pass, so this lookup has to run first. The field is only ever overwritten, never
                // reset to null, so a default found by an earlier call on the same instance stays
                // set.
                fDefaultMapping = projectMappingItemBean;
                //TODO: Handle Multiple wfDefs
            }
            else
            {
                // A non-default mapping without a project key can never be matched, and the null
                // check keeps equals off a null receiver.
                if (projectMappingItemBean.getProjectKey() != null)
                {
                    if (projectMappingItemBean.getProjectKey().equals(projectKey))
                    {
                        matchedMapping = projectMappingItemBean;
                    }
                }
            }
        }

        //revert to default if nothing found that matches.
        if ((matchedMapping == null) && (fDefaultMapping != null))
        {
            matchedMapping = fDefaultMapping;
            // The fallback applies only when no keyed mapping matched, so the default never takes
            // precedence over an exact project key match.
            fReport.addMessage("Workflow", "Did not find a Project Mapping for [" + projectKey + "], using the Default Project Mapping");
        }

        return matchedMapping;
    }
    
    
// public methods
//-----------------------------------------------------------------------------
   
    public boolean applyWorkflow(final Issue currentIssue, final boolean isCreate)
// ------------------------------------------------------------------------
    {
        //a return boolean, if the workflow is changed, and issue needs a cache invalidate and reloading
        LOG.debug("setupWorkflow()");
        // Takes one of two exclusive paths. A "workflow" parameter skips project mapping rules
        // entirely; otherwise the matched mapping's rules run, and if they change nothing, the
        // default mapping's rules run. isCreate matters only on the rule path, where it selects
        // rules timed for create or for comment.
        boolean workflowChanged = false;

        String msg;
        /*
         * See if we have explicit workflow directive in this email
         */
        final String workflowDirective = (String) fMap.get("workflow");
        // Any non-null directive value takes this path, even when mapping rules would otherwise
        // match the issue.
        if (workflowDirective != null)
        {
            workflowChanged = applyDirectiveDrivenWorkflowAdvance(currentIssue, workflowDirective);
        }
        else
        {


            /*
             * Normal rule driven workflow, based on Mapping setup
             */
            final String projectKey = currentIssue.getProjectObject().getKey();
            final String issueType = currentIssue.getIssueType().getName();

            // A null result leaves workflowChanged false and skips both rule passes below.
            ProjectMappingItemBean matchedProjectMapping = getProjectMappingToApply(projectKey);
            if (matchedProjectMapping != null)
            {
                //process
                msg = "ProjectMapping:workflow, match for issue " + currentIssue.getKey() + " (type=" + issueType + ") through " + (matchedProjectMapping.isDefault() ? "DEFAULT " : "Matched ") + "ProjectMapping";
                LOG.debug(msg);
                // The message records whether the mapping matched by project key or was the
                // default fallback.
                fReport.addMessage("Workflow", msg);

                // A default mapping is passed on even without rules of its own.
                // applyRuleDivenWorkflowAdvance returns false for an empty or null rule list,
                // leaving the decision to the fallback below.
                if ((matchedProjectMapping.getWorkflowRules() != null && (!matchedProjectMapping.getWorkflowRules().isEmpty()))
                    || matchedProjectMapping.isDefault())
                //when this is a DEFAULT mapping, there may not be a rule in this PM, but it may be inherited from the fDefaultMapping
                {
                    workflowChanged = applyRuleDivenWorkflowAdvance(currentIssue, matchedProjectMapping, isCreate);
                }
                //if workflowChanged, a cache refresh is requires in the calling method.

                /*
                 * If we have not matched our prefered workflow, apply here.
                 */
                if ((!workflowChanged) && (fDefaultMapping != null) && (fDefaultMapping.getWorkflowRules() != null) && (!fDefaultMapping.getWorkflowRules().isEmpty()))
                {
                    // This second pass runs whenever the first produced no change. That covers a
                    // mapping with no rules, no qualifying rule, or a qualifying rule whose
                    // transitions failed, so a failure in the project's own rule can be followed
                    // by a default rule acting on the same issue.
                    msg = "Workflow rules not found in [" + currentIssue.getProjectObject().getKey() + "] Project Mapping, defaulting to any defined in the Default Project Mapping that has " + fDefaultMapping.getWorkflowRules().size() + " rules defined.";
                    LOG.debug(msg);
                    fReport.addMessage("Workflow", msg);

                    workflowChanged = applyRuleDivenWorkflowAdvance(currentIssue, fDefaultMapping, isCreate);
                    //see comments above.
                }
                //having multiple targets (Nominated or Defaulted) is an edge case, but ok to have to 2 as the rules
                //this can actually happen when there are multiple PMs with rules and they all have 'isDefault = true'.

                //todo: fore now, all 'apply workflow directive' is handled separately. Need to provide a consolidated approach
            }

        }//end normal rule driven workflow
        
        return workflowChanged;
    }

    /**
     * Splits the directive string into transition names and chooses how to run them. A known
     * sender who is not an agent of a service desk project is limited to customer transitions.
     * Everyone else, including a null sender, takes the workflow descriptor path, and a null
     * sender is refused later inside handleDirectiveDrivenTransition.
     */
    private boolean applyDirectiveDrivenWorkflowAdvance(Issue currentIssue, final String workflowDirectiveStr)
// ------------------------------------------------------------------------
    {
        boolean workflowChanged = false;
        String msg;
        if (workflowDirectiveStr != null)
        {
            boolean isJsdProject = EMHProjectAuthUtils.isJSDProject(currentIssue.getProjectObject());
            // The agent flag only matters together with isJsdProject. The JSD API passed here
            // comes from the same accessor used for customer transitions.
            boolean senderIsAgent = EMHProjectAuthUtils.isServiceDeskAgent(fEmailSenderUser, currentIssue.getProjectObject(), fApiAccessor.getJsdApi());
            // Directive names are split on commas, and spaces around each name are dropped, so
            // "Start, Stop" yields "Start" and "Stop".
            String[] workflowDirectives = workflowDirectiveStr.trim().split("\\s*,\\s*");
            JiraWorkflow issueWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(currentIssue);
            final String workflowName = issueWorkflow.getName();
            //TODO: Should this be a JEMH Directive? WorkflowDirective:Bla

            msg = "Checking for Manual (Directive) Workflow advance to " + currentIssue.getKey() + " in workflow [" + workflowName + "] with Directive(s) [" + workflowDirectiveStr + "]";
            LOG.debug(msg);
            fReport.addMessage("Workflow", msg);


            // A null sender never reaches the customer path, which is why
            // handleJsdCustomerTransition can use fEmailSenderUser without a null check in its
            // hint message.
            if (fEmailSenderUser != null && isJsdProject && !senderIsAgent) {
                fReport.addMessage("Workflow", "Sender (" + fEmailSenderUser.getName() + ") is not an agent so only transitions available to customers will be attempted.");
                workflowChanged = handleJsdCustomerTransition(currentIssue, workflowDirectives);
            } else {
                LOG.debug("Issue [" + currentIssue.getKey() + "] is in a Status that matches a rule, todo: validate transition next step, process all present");
                // getLinkedStep maps the issue's current status to its workflow step, whose
                // actions are the transitions that leave that status.
                StepDescriptor linkedStep = issueWorkflow.getLinkedStep(currentIssue.getStatus());
                List<ActionDescriptor> availableActions = linkedStep.getActions();
                // Global actions are taken once from the issue's current workflow and reused for
                // every directive in the chain.
                List<ActionDescriptor> globalActions = getGlobalActions(issueWorkflow);
                //to support doing global transitions as well

                ActionDescriptor matchedTransition = resolveNextTransition(linkedStep, workflowDirectives[0], availableActions, globalActions);
                if (matchedTransition != null) {
                    try {
                        // linkedStep and both action lists are captured from the status before any
                        // transition runs. After each transition the step and its actions are
                        // looked up again, so later directives in the chain are resolved against
                        // the status the issue has reached after the earlier steps.
                        workflowChanged = handleDirectiveDrivenTransition(currentIssue, linkedStep, workflowDirectives, availableActions, globalActions);
                        //processed in order of directive supplied classes.  When chaining, the 'current' issue may change state before all actions run

                    } catch (IOException e) {
                        msg = "A problem occurred transitioning with Directives [" + workflowDirectiveStr + "] in workflow [" + workflowName + "] for issue [" + currentIssue.getKey() + "]";
                        LOG.debug(msg);
                        // The exception is logged and reported together with its cause.
                        // workflowChanged keeps its initial false, because the assignment from the
                        // chain never completed.
                        fReport.addMessage("Workflow", msg, e);
                    }

                } else {
                    msg = "No direct or global action could be resolved through the supplied CSV value(s) [" + workflowDirectiveStr + "] in workflow [" + workflowName + "] for issue [" + currentIssue.getKey() + "]";
                    LOG.debug(msg);
                    fReport.addMessage("Workflow", msg);
                }
            }

        }//not null
        else
        {
            LOG.error("There is no workflow driective supplied, exiting early");
        }
        return workflowChanged;
    }

    /**
     * Runs each directive name, in order, as a customer transition for the sender. Unlike the
     * agent path there is no first-name gate and no abort: a name that matches nothing or fails to
     * execute is reported, and the next name is still tried. Returns true once at least one
     * transition executed, and does nothing when the API, issue or names are null.
     */
    private boolean handleJsdCustomerTransition(Issue currentIssue, String[] workflowDirectives) {
// ------------------------------------------------------------------------
        boolean workflowChanged = false;

        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();

        if (jsdApi != null && currentIssue != null && workflowDirectives != null) {

            for (String transitionName: workflowDirectives) {

                // Transitions are fetched again for every name, because a successful earlier
                // transition changes the issue's status and so which customer transitions are
                // offered.
                PagedResponse<CustomerTransition> customerTransitions = jsdApi.getCustomerTransitionsForIssue(fEmailSenderUser, currentIssue);
                
                if (customerTransitions != null) {
                    CustomerTransition matchingCustomerTransition = findFirstCustomerTransitionMatchingName(customerTransitions, transitionName);

                    if (matchingCustomerTransition != null) {

                        int transitionId = matchingCustomerTransition.getTransitionId();

                        fReport.addMessage("Workflow", "Attempting to execute customer transition with ID (" + transitionId + ").");

                        // An empty Optional counts as failure. On success the returned issue
                        // replaces currentIssue, so the next fetch is made against the updated
                        // issue.
                        Optional<Issue> transitionedIssue = jsdApi.executeCustomerTransition(fEmailSenderUser, currentIssue, transitionId);

                        if (transitionedIssue.isPresent()) {
                            fReport.addMessage("Workflow", "Successfully executed customer transition with ID (" + transitionId + ").");
                            workflowChanged = true;
                            currentIssue = transitionedIssue.get();
                        } else {
                            fReport.addMessage("Workflow", "Error executing customer transition with ID (" + transitionId + ").");
                        }
                    } else {
                        fReport.addMessage("Workflow", "Unable to find matching customer transition with name (" + transitionName + ")");
                    }
                } else {
                    // A null response is reported as a hint in its own category, and the loop
                    // still moves on to the remaining names.
                    fReport.addMessage("Hints", "Unable to transition issue [" + currentIssue.getKey() + "] as customer (" + fEmailSenderUser.getUsername() + "). Check user can access issue via customer portal. (A possible cause for this is that the 'Request Type' for this issue has not been set.)");
                }
            }
        }

        return workflowChanged;
    }

    /**
     * Compares each transition's original workflow name, ignoring case, with the directive and
     * returns the first hit. Returns null when nothing matches or either argument is null. For
     * example, directive "close" matches a transition originally named "Close".
     */
    private CustomerTransition findFirstCustomerTransitionMatchingName(PagedResponse<CustomerTransition> customerTransitions, final String nameToSearchFor) {
// ------------------------------------------------------------------------
        CustomerTransition matchingTransition = null;

        if (customerTransitions != null && nameToSearchFor != null) {

            // Only the results carried by the given response are searched.
            for (CustomerTransition transition: customerTransitions.getResults()) {

                if (transition.getOriginalTransitionName().equalsIgnoreCase(nameToSearchFor)) {
                    matchingTransition = transition;
                    break; // found a match so we can break from the loop now.
                }
            }
        }

        return matchingTransition;
    }

    /**
     * Looks up a directive by name, ignoring case, first among the current step's actions and only
     * then among the global actions. Returns the first match or null. A step action therefore
     * shadows a global action of the same name. linkedStep is used only in report text.
     */
    private ActionDescriptor resolveNextTransition(StepDescriptor linkedStep, final String aDirective, List<ActionDescriptor> availableActions, List<ActionDescriptor> globalActions) {
// ------------------------------------------------------------------------
        ActionDescriptor matchedTransition = null;
        String msg;

        // Order within each list decides between two actions whose names differ only in case.
        for (ActionDescriptor anAction : availableActions) {
            if (anAction.getName().equalsIgnoreCase(aDirective)) {
                msg = "MATCHED first step Transition [id=" + anAction.getId() + ", name=" + anAction.getName() + "] match in linked Step [name=" + linkedStep.getName() + ", id=" + linkedStep.getId() + "]";
                LOG.debug(msg);
                fReport.addMessage("Workflow", msg);
                matchedTransition = anAction;
                break;
            }
        }
        if (matchedTransition == null) {
            //did not match against that step, check again with the global
            msg = "Transition [#" + aDirective + "] not found .  Checking Common (global) actions: " + EMHStringUtils.toCSV(globalActions);
            LOG.debug(msg);
            fReport.addMessage("Workflow", msg);

            for (ActionDescriptor aGlobalAction : globalActions) {
                if (aGlobalAction.getName().equalsIgnoreCase(aDirective)) {
                    msg = "MATCHED first step Transition [id=" + aGlobalAction.getId() + ", name=" + aGlobalAction.getName() + "] match in linked Step [name=" + linkedStep.getName() + ", id=" + linkedStep.getId() + "]";
                    LOG.debug(msg);
                    fReport.addMessage("Workflow", msg);
                    matchedTransition = aGlobalAction;
                    break;
                }
            }
        }

        return matchedTransition;
    }

    /**
     * Executes the directive chain as the email sender. The logged-in user is swapped for the
     * sender during the loop and restored in finally, so an exception cannot leave the sender as
     * the current user. Each name is resolved against the step the issue is in at that moment.
     * Unresolved names are reported and skipped, while a validation or execution failure stops the
     * chain. The result is true once any transition has executed, even if a later one then aborts.
     */
    private boolean handleDirectiveDrivenTransition(final Issue currentIssue, final StepDescriptor linkedStep, final String[] directives, List<ActionDescriptor> availableActions, List<ActionDescriptor> globalActions) throws IOException
// ------------------------------------------------------------------------
    {
        boolean workflowAffected = false;
        String msg;
        // IssueService is given the id rather than the Issue object, so each validation works on
        // the issue's stored state, which includes the effect of the previous transition.
        Long issueId = currentIssue.getId();

        //TODO, support Directive with either actionId or actionName

        msg = "Transitioning with Directives: " + currentIssue.getKey();
        LOG.debug(msg);
        fReport.addMessage("Workflow", msg);

        // Without a Jira sender there is no identity to run as, so the whole chain is refused and
        // false is returned.
        if (fEmailSenderUser != null)
        {
            ApplicationUser asUser = fEmailSenderUser;
            LOG.debug(msg);
            fReport.addMessage("Workflow", "Running supplied Directive workflow transition as emailSenderUserOnly (username=" + asUser.getUsername() + ", key=" + asUser.getKey() + ")");
            boolean aborted = false;

            /*
             * check for and apply params in JEMH UDF
             *
             * e.G
             * workflow=767:Review
             * workflow.params=field1=a,b
             * warkflow.params=resolution=Remind
             * --- or --- --> blank it out, set it forced empty
             * workflow.params=sopSpiaInitialRiskRationale=
             */
            Map<String, Object> emailParams = (Map<String, Object>) fMap.get("workflow.params");
            // An absent parameter map becomes an empty one, so each transition is then validated
            // with no field values.
            if (emailParams == null)
            {
                emailParams = Collections.emptyMap();
            }

            // Saved so the finally block restores exactly the user that was active before the
            // chain, which may be no user at all.
            final ApplicationUser originalUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            try
            {
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(asUser);

                //do each...
                StepDescriptor currentStep = linkedStep;
                // currentStep and availableActions are replaced after each successful transition.
                // globalActions is not replaced, because it came from the workflow, not the
                // status.
                for (String aDirective : directives) {
                    /*
                     * now resolve the directive
                     */
                    ActionDescriptor action = resolveNextTransition(currentStep, aDirective, availableActions, globalActions);

                    if (action != null) {
                        int actionId = action.getId();
                        String actionName = action.getName();

                        // The field map is rebuilt from the same emailParams for every directive,
                        // so every transition in the chain receives identical field values,
                        // including any resolved resolution id.
                        IssueInputParameters iip = new IssueInputParametersImpl(buildActionParams(emailParams));


                        // Only a valid validation result is passed to transition. On failure, its
                        // error messages are copied into the report one by one.
                        IssueService.TransitionValidationResult validatedResult = ComponentAccessor.getIssueService().validateTransition(asUser, issueId, actionId, iip);
                        if (!validatedResult.isValid()) {
                            msg = "Validation of Manual Transition to actionID #" + actionId + " (" + actionName + ") IS NOT valid";
                            fReport.addMessage("Workflow", msg);
                            LOG.debug(msg);

                            String prefix = "As [" + asUser.getName() + ",key=" + asUser.getKey() + "], the Manual Directive driven workflow transition of [" + currentIssue.getKey() + "] through actionID #" + actionId + " (" + actionName + ") could not be VALIDATED.";

                            fReport.addMessage("Workflow", prefix);
                            for (String aMessage : validatedResult.getErrorCollection().getErrorMessages()) {
                                fReport.addMessage("Workflow", aMessage);
                            }
                            // Setting aborted and breaking skips the remaining directives.
                            // Transitions already executed stay in effect, and workflowAffected
                            // stays true if any of them ran.
                            aborted = true;
                            break;
                        } else {
                            msg = "VALIDATION of Manual Transition with actionID #" + actionId + " (" + actionName + ") IS valid";
                            fReport.addMessage("Workflow", msg);
                            LOG.debug(msg);
                            //ok, now just run it again with confidence as this should now work
                            IssueService.IssueResult ir = ComponentAccessor.getIssueService().transition(asUser, validatedResult);

                            if (!ir.isValid()) {
                                msg = "EXECUTION of Manual Transition with actionID #" + actionId + " (" + actionName + ") IS NOT valid (it didn't work)";
                                fReport.addMessage("Workflow", msg);
                                LOG.debug(msg);

                                String prefix = "As [" + asUser.getName() + ",key=" + asUser.getKey() + "], the Manual Directive driven workflow transition of [" + currentIssue.getKey() + "] through actionID #" + actionId + " (" + actionName + ") could not be EXECUTED.";
                                fReport.addMessage("Workflow", prefix);
                                for (String aMessage : ir.getErrorCollection().getErrorMessages()) {
                                    fReport.addMessage("Workflow", aMessage);
                                }
                                aborted = true;
                                break;
                            } else {
                                msg = "EXECUTION of Manual Transition with actionID #" + actionId + " (" + actionName + ") IS valid";
                                fReport.addMessage("Workflow", msg);
                                LOG.debug(msg);
                                //run next action
                                workflowAffected = true;
                                // The issue is reloaded by id because its status has changed. The
                                // step linked to the new status supplies the actions for the next
                                // directive. For example, with "Start,Resolve", Resolve is looked
                                // up among the actions leaving the status that Start moved the
                                // issue to.
                                Issue transitionedIssue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
                                JiraWorkflow transitionedWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(transitionedIssue);
                                currentStep = transitionedWorkflow.getLinkedStep(transitionedIssue.getStatus());
                                availableActions = currentStep.getActions();
                            }
                        }
                    } else {
                        // An unresolved directive does not set aborted, so the chain continues,
                        // and the closing message can still report success.
                        msg = "Unable to Transition issue with Manual Directive [" + aDirective + "] on issue [" + currentIssue.getKey() + "] in Step [id=" + currentStep.getId() + ",name=" + currentStep.getName() + "] as no transitions matched, availableActions[" + EMHStringUtils.toCSV(availableActions) + "], globalActions[" + EMHStringUtils.toCSV(globalActions) + "]";
                        LOG.debug(msg);
                        fReport.addMessage("Workflow", msg);
                    }
                }//end for

            }
            finally
            {
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(originalUser);
            }
            // aborted reflects only validation or execution failures, not directives that were
            // skipped because no transition matched.
            if (aborted)
            {
                msg = "Automated transition was aborted due to workflow errors";
                fReport.addMessage("Workflow", msg);
                LOG.debug(msg);
            }
            else
            {
                msg = "Workflow transition success";
                fReport.addMessage("Workflow", msg);
                LOG.debug(msg);
            }
        }
        else
        {
            msg = "The email sender is not a JIRA user, so JIRA security cannot be established.  Only automated transitions are supported for email only users";
            LOG.info(msg);
            workflowAffected = false;
            fReport.addMessage("Workflow", msg);
        }

        return workflowAffected;
    }

    /**
     * Build action params.
     *
     * As we approach complex workflows, it may be necessary to 'fill out' UDFs and Resolution (SYS) on the way through.
     *
     * @param emailParams the email params
     * @return the action parameters
     */
    private Map<String, String[]> buildActionParams(Map<String, Object> emailParams)
    // ------------------------------------------------------------------------
    {
        // Converts email parameters into the String-array form that IssueInputParametersImpl
        // takes. String values are split on commas without trimming, so "a, b" gives "a" and " b".
        // The key "resolution" is instead resolved to a resolution id. Null values and values of
        // other types are left out of the result.
        final Map<String, String[]> actionParams = new HashMap<>();
        for (Map.Entry<String, Object> entry : emailParams.entrySet())
        {
            Object aValue = entry.getValue();
            if (aValue instanceof String)
            {
                if (entry.getKey().equals("resolution"))
                {
                    //check SYS field mapping
                    setResolutionParam(actionParams, entry);
                }
                else
                {
                    // split drops trailing empty pieces, so "a,b," also yields two values.
                    String[] vals = ((String) aValue).split(",");
                    actionParams.put(entry.getKey(), vals);
                }
            }
            else
            {
                /*
                 * What todo, custom object?
                 */
                if (aValue != null)
                {
                    LOG.debug("Dont know what to do with email param of type: " + aValue.getClass().getName());
                }
            }
        }

        return actionParams;
    }

    private void setResolutionParam(final Map<String, String[]> actionParams, final Map.Entry<String, Object> entry)
    // ------------------------------------------------------------------------
    {
        // Tries the value as a resolution name first, and only if that fails and the value is all
        // digits, as a resolution id; either way the id is stored. For example, a name that exists
        // maps to its id, and "10000" is kept only if a resolution with that id exists. When both
        // lookups fail, no resolution entry is added, and the transition is validated without one.
        String inputValue = (String) entry.getValue();
        final ResolutionManager resolutionManager = ComponentAccessor.getComponentOfType(ResolutionManager.class);
        Resolution resolutionByName = resolutionManager.getResolutionByName(inputValue);
        if (resolutionByName != null)
        {
            actionParams.put(entry.getKey(), new String[]{resolutionByName.getId()});
        }
        else
        {
            if (StringUtils.isNumeric(inputValue))
            {
                Resolution resolutionById = resolutionManager.getResolution(inputValue);
                if (resolutionById != null)
                {
                    actionParams.put(entry.getKey(), new String[]{resolutionById.getId()});
                }
                //else nothing found by mappable text, or by numeric value
            }
        }
    }

    /**
     * Walks the mapping's rules in list order and applies the first rule that passes every filter:
     * the issue's workflow name, the sender/assignee run condition, issue type, create/comment
     * timing and status. That first rule ends the walk through the return inside the loop, whether
     * or not its transitions succeed, so no later rule is tried after it. Returns false when no
     * rule qualifies.
     */
    private boolean applyRuleDivenWorkflowAdvance(Issue currentIssue, final ProjectMappingItemBean matchedProjectMapping, final boolean isCreate)
// ------------------------------------------------------------------------
    {
        String msg;
        boolean workflowChanged = false;

        //a return boolean, if the workflow is changed, and issue needs a cache invalidate and reloading

        if (matchedProjectMapping.getWorkflowRules() != null && (!matchedProjectMapping.getWorkflowRules().isEmpty()))
        {
            // The workflow is resolved once for the issue, and its name is compared with each
            // rule's workflow name. Rules naming another workflow are skipped without a report
            // message.
            JiraWorkflow issueWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(currentIssue);

            final String workflowName = issueWorkflow.getName();


            msg = "Checking for Automated Workflow advance rules apply to " + currentIssue.getKey();
            LOG.debug(msg);
            fReport.addMessage("Workflow", msg);


            /*
             * We have some workflow rules to consider in this mapping
             */

            //for rule set
            final List<WorkflowRuleBean> wfRules = matchedProjectMapping.getWorkflowRules();
            final Iterator<WorkflowRuleBean> wrRuleBeanIterator = wfRules.iterator();

            for (; wrRuleBeanIterator.hasNext();)
            {
                //cast Bean into Enhanced bean
                EnhancedWorkflowRuleBean workflowRuleBean = new EnhancedWorkflowRuleBean(wrRuleBeanIterator.next());

                /*
                 * If rule created relevant to the supplied PM Status, use it
                 *
                 * when we map a rule, we can have the rule mapped to none (use everywhere), some (any match), or all (must be matched)
                 */

                final String ruleWfName = workflowRuleBean.getWorkflowName();
                final String currentIssueTypeName = currentIssue.getIssueType().getName();

                /*
                 * (1/4) Check if the rule is applicable for the current WF name
                 */
                if ((ruleWfName != null) && (ruleWfName.equals(workflowName)))
                {
                    //DONE: WF name match

                    /*
                     * (2/4) Check if WF is applicable for the supplied issue type
                     */
                    boolean isIssueTypeValid = false;
                    // validStatus starts true, so a rule whose timing matches but lists no
                    // statuses qualifies whatever status the issue is in.
                    boolean validStatus = true;
                    final IJEMHDataTypes.RUN_WORKFLOW_CONDITION runCondition = workflowRuleBean.getRunCondition();
                    // Evaluated for every rule with a matching workflow name. Each evaluation
                    // where the sender is the assignee adds another assignee message to the
                    // report.
                    final boolean senderIsAssignee = isSenderAssignee(currentIssue.getAssignee());
                    // forAssignee rules are skipped when the sender is not the assignee, including
                    // when there is no assignee or no Jira sender. forNonAssignee rules are
                    // skipped when the sender is the assignee. Any other condition lets the rule
                    // through.
                    if ((runCondition == IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forAssignee) && (!senderIsAssignee))
                    {
                        msg = "Found rule for workflow [" + ruleWfName + "] but the condition of execution is [" + IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forAssignee.name() + "] and the sender IS NOT the assignee";
                        LOG.debug(msg);
                        fReport.addMessage("Workflow", msg);
                        //continue to next rule as its set 'for assigneee only'
                        continue;
                    }
                    else if ((runCondition == IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee) && (senderIsAssignee))
                    {
                        msg = "Found rule for workflow [" + ruleWfName + "] but the condition of execution is [" + IJEMHDataTypes.RUN_WORKFLOW_CONDITION.forNonAssignee.name() + "] and the sender IS the assignee";
                        LOG.debug(msg);
                        fReport.addMessage("Workflow", msg);
                        //continue to next rule as its set 'for non assigneee only'
                        continue;
                    }

                    //rule is ok to run at this point because there are no issue type restrictions (null/empty array)
                    if (workflowRuleBean.getIssueTypes() == null || workflowRuleBean.getIssueTypes().length == 0)
                    {
                        isIssueTypeValid = true;
                        msg = "No Issue Type restriction detected for this workflow [" + ruleWfName + "].";
                        fReport.addMessage("Workflow", msg);
                        LOG.debug(msg);
                    }
                    else
                    {
                        /*
                         * If issue type restrictions exist for this rule, check for a valid entry
                         */
                        String[] unrestrictedIssueTypeNames = workflowRuleBean.getIssueTypes();
                        // Each listed name is compared exactly with the issue type name. A name
                        // match also requires that the workflows the board workflow service
                        // reports for this project and issue type include the issue's workflow;
                        // otherwise the next listed name is tried.
                        for (String anUnrestrictedIssueTypeName : unrestrictedIssueTypeNames)
                        {
                            if (anUnrestrictedIssueTypeName.equals(currentIssueTypeName))
                            {
                                /*
                                 * As there is a name match, check the issue type uses this workflow in the project
                                 */
                                BoardWorkflowService boardWorkflowService = ComponentAccessor.getComponent(BoardWorkflowService.class);
                                Collection<JiraWorkflow> workflows = boardWorkflowService.getJiraWorkflows(currentIssue.getProjectObject(), currentIssue.getIssueType().getId());
                                if (workflows != null)
                                {
                                    if (workflows.stream().anyMatch(o -> o.getName().equals(workflowName)))
                                    {
                                        isIssueTypeValid = true;
                                        msg = "Issue Type Restriction Rule Match with rule #" + workflowRuleBean.getId() + "Issue Type validation [SUCCESSFUL] for this for Issue Type [" + currentIssueTypeName + "] for workflow [" + ruleWfName + "] ";
                                        fReport.addMessage("Workflow", msg);
                                        LOG.debug(msg);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Reached when issue types were listed but none passed both checks; the rule
                    // is skipped after a FAILED message.
                    if (!isIssueTypeValid)
                    {
                        msg = "Issue Type Restriction Rule Match with rule #" + workflowRuleBean.getId() + "Issue Type validation [FAILED] for this for Issue Type [" + currentIssueTypeName + "] for workflow [" + ruleWfName + "] ";
                        fReport.addMessage("Workflow", msg);
                        LOG.debug(msg);
                        //no issue type match, try the next rule
                        continue;
                    }

                    /*
                     * (3/4) Check *TIMING* for onCreate -OR- onComment
                     */
                    final IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION useDuring = workflowRuleBean.getUseDuring();

                    // Timing is checked against isCreate: create rules run only during creation,
                    // comment rules only otherwise, and createAndComment rules in both cases. For
                    // example, a create rule seen while isCreate is false falls to the final else,
                    // validStatus becomes false, and the loop moves on.
                    if ((useDuring == IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.create) && (isCreate))
                    {
                        if (workflowRuleBean.getStatuses() != null && workflowRuleBean.getStatuses().length > 0)
                        {
                            // The issue's status id must equal one of the listed ids. With
                            // statuses {1, 3}, an issue in status "3" passes and one in "4" does
                            // not.
                            validStatus = isIssueValidForWorkflow(currentIssue.getStatusId(), workflowRuleBean.getStatuses());
                            LOG.debug("Workflow.onCreate rule: " + validStatus);

                            if (validStatus)
                            {
                                msg = "OnCreate Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] during Create, has a valid JEMH status: " + currentIssue.getStatusId();
                                LOG.debug(msg);
                                fReport.addMessage("Workflow", msg);
                            }
                        }
                        else
                        {
                            msg = "OnCreate Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] during Create, had NO JEMH from status set";
                            LOG.debug(msg);
                            fReport.addMessage("Workflow", msg);
                        }
                    }
                    else if ((useDuring == IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.comment) && (!isCreate))
                    {
                        if (workflowRuleBean.getStatuses() != null && workflowRuleBean.getStatuses().length > 0)
                        {
                            validStatus = isIssueValidForWorkflow(currentIssue.getStatusId(), workflowRuleBean.getStatuses());
                            LOG.debug("Workflow.onComment rule: " + validStatus);

                            if (validStatus)
                            {
                                msg = "OnComment Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] applying during Comment, has a valid JEMH status: " + currentIssue.getStatusId();
                                LOG.debug(msg);
                                fReport.addMessage("Workflow", msg);
                            }
                        }
                        else
                        {
                            msg = "OnComment Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] applying during Comment, has NO JEMH status set";
                            LOG.debug(msg);
                            fReport.addMessage("Workflow", msg);
                        }
                    }
                    else if (useDuring == IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION.createAndComment)
                    {
                        if (workflowRuleBean.getStatuses() != null && workflowRuleBean.getStatuses().length > 0)
                        {
                            validStatus = isIssueValidForWorkflow(currentIssue.getStatusId(), workflowRuleBean.getStatuses());
                            LOG.debug("Workflow.onCreateComment rule: " + validStatus);

                            if (validStatus)
                            {
                                msg = "OnCreateComment Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] applying during Create OR Comment, has a valid JEMH status: " + currentIssue.getStatusId();
                                LOG.debug(msg);
                                fReport.addMessage("Workflow", msg);
                            }
                        }
                        else
                        {
                            msg = "OnCreateComment Rule Match with rule #" + workflowRuleBean.getId() + " applicable to " + currentIssue.getKey() + " in workflow: [" + workflowName + "] applying during Create OR Comment, has NO status set";
                            LOG.debug(msg);
                            fReport.addMessage("Workflow", msg);
                        }
                    }
                    else
                    {
                        /*
                         * the combination fails the test of 'when' this rule applies (create -vs- comment)
                         */
                        validStatus = false;
                    }

                    //
                    // USE THIS RULE ONLY IF the timing and status checks passed; the first such rule ends rule processing
                    //
                    if (validStatus)
                    {
                        /*
                         * at this point, we WILL transition the issue (pending validation)
                         */
                        LOG.debug("Issue [" + currentIssue.getKey() + "] is in a Status that matches a rule, todo: validate transition next step, process all present");
                        // Step and actions come from the issue's status at the moment the rule
                        // qualified. They are used only to check that the rule's first transition
                        // is currently available.
                        StepDescriptor linkedStep = issueWorkflow.getLinkedStep(currentIssue.getStatus());
                        List<ActionDescriptor> availableActions = linkedStep.getActions();
                        List<ActionDescriptor> globalActions = getGlobalActions(issueWorkflow);//TODO this probably repeats when looping

                        //for 1st action only
                        int[] transitions = workflowRuleBean.getTransitions();
                        if ((transitions != null) && (transitions.length > 0))
                        {
                            //there are actions to loop
                            int firstTransition = transitions[0];
                            boolean matchedTransition = false;
                            for (ActionDescriptor anAction : availableActions)
                            {
                                if (anAction.getId() == firstTransition)
                                {
                                    //validate transition next step
                                    msg = "MATCHED first step Transition [id=" + firstTransition + ", name=" + anAction.getName() + "] match in linked Step [name=" + linkedStep.getName() + ", id=" + linkedStep.getId() + "]";
                                    LOG.debug(msg);
                                    fReport.addMessage("Workflow", msg);
                                    matchedTransition = true;
                                    break;
                                }
                            }//end for each action - first one only

                            if (!matchedTransition)
                            {
                                //did not match against that step, check again with the global
                                msg = "First transition [#" + firstTransition + "] not found.  Checking Common actions: " + EMHStringUtils.toCSV(globalActions);
                                LOG.debug(msg);
                                fReport.addMessage("Workflow", msg);

                                for (ActionDescriptor aGlobalAction : globalActions)
                                {
                                    if (aGlobalAction.getId() == firstTransition)
                                    {
                                        //validate transition next step
                                        msg = "MATCHED first step Transition [id=" + firstTransition + ", name=" + aGlobalAction.getName() + "] match in linked Step [name=" + linkedStep.getName() + ", id=" + linkedStep.getId() + "]";
                                        LOG.debug(msg);
                                        fReport.addMessage("Workflow", msg);
                                        matchedTransition = true;
                                        break;
                                    }
                                }

                            }

                            // An unavailable first transition still ends rule processing through
                            // the return below, with workflowChanged false, so no later rule is
                            // tried.
                            if (!matchedTransition)
                            {
                                //IM NOT VALID
                                fReport.addMessage("Workflow", "Issue is not in a state suitable for workflow advance");
                            }
                            else
                            {
                                //
                                // Run the TRANSITION(s) of the rule
                                //
                                try
                                {
                                    // Any exception, including an IOException from reading the
                                    // rule's properties, is reported and leaves workflowChanged
                                    // false.
                                    boolean success = handleRuleDrivenTransition(currentIssue, workflowRuleBean, issueWorkflow);

                                    if (success)
                                    {
                                        workflowChanged = true;
                                    }

                                }
                                catch (Exception e)
                                {
                                    LOG.debug("Unexpected exception executing transition: " + e.getLocalizedMessage());
                                    fReport.addMessage("Workflow", "Unexpected exception executing transition", e);
                                }

                            }

                        }
                        else
                        {
                            fReport.addMessage("Workflow", "Rule " + workflowRuleBean.getId() + " has no transitions defined, nothing to do.");
                        }

                        return workflowChanged;
                    }

                }

            }//done each rule

        }
        else
        {
            // Reached only for a mapping whose rule list is null or empty. The message goes to the
            // log but not to the report.
            msg = "Workflow Rules do not exist";
            LOG.debug(msg);
            //rule does not exist.
            workflowChanged = false;
        }
        return workflowChanged;
    }

    /**
     * Filters every action of the workflow down to those the workflow marks as global, meaning
     * usable from any step. A new list is built on each call.
     */
    private List<ActionDescriptor> getGlobalActions(JiraWorkflow issueWorkflow)
// ------------------------------------------------------------------------
    {
        final List<ActionDescriptor> globalActions = new ArrayList<>();
        Collection<ActionDescriptor> allActions = issueWorkflow.getAllActions();
        for (ActionDescriptor actionDescriptor : allActions)
        {
            if (issueWorkflow.isGlobalAction(actionDescriptor))
            {
                globalActions.add(actionDescriptor);
            }
        }
        return globalActions;
    }

    /**
     * Compares user keys rather than user objects. Returns false when the issue has no assignee or
     * the sender is not a Jira user, and records a match in the report.
     */
    private boolean isSenderAssignee(ApplicationUser assignee)
// ------------------------------------------------------------------------
    {
        boolean isAssignee = false;
        if (assignee != null && fEmailSenderUser != null)
        {
            if (assignee.getKey().equals(fEmailSenderUser.getKey()))
            {
                fReport.addMessage("Workflow", "Email sender is Assignee");
                isAssignee = true;
            }
        }
        return isAssignee;
    }

    /**
     * Picks the user to act as from the rule's run-as option and builds field values from the
     * rule's properties text. It then validates and executes each of the rule's transition ids in
     * order as that user, restoring the logged-in user in finally. Without a resolvable user
     * nothing runs, and the abort message is reported.
     */
    private boolean handleRuleDrivenTransition(final Issue currentIssue, final EnhancedWorkflowRuleBean wfBean, final JiraWorkflow issueWorkflow) throws IOException
// ------------------------------------------------------------------------
    {
        Long issueId = currentIssue.getId();

        String msg = "Transitioning " + currentIssue.getKey() + " with rule #" + wfBean.getId();
        LOG.debug(msg);
        fReport.addMessage("Workflow", msg);

        //who is going to transition
        ApplicationUser asUser = null;

        // For a sender without a Jira account, the configured default reporter is used instead.
        // With no default reporter key configured, asUser stays null and no transition runs.
        if (wfBean.getRunAsCondition() == IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.emailSenderUserOnly)
        {
            if (fEmailSenderUser != null)
            {
                asUser = fEmailSenderUser;
                fReport.addMessage("Workflow", "Running workflow transition as emailSenderUserOnly (username=" + asUser.getUsername() + ", key=" + wfBean.getRunAsUserKey() + ")");
            }
            else
            {
                if (fConfig.getDefaultReporterUserKey() != null)
                {
                    asUser = ComponentAccessor.getUserManager().getUserByKey(fConfig.getDefaultReporterUserKey());
                    if (asUser != null)
                    {
                        fReport.addMessage("Workflow", "Running workflow transition as emailSenderUserOnly, but sender is 'non jira' falling back to defined Default Reporter (username=" + asUser.getUsername() + ", key=" + wfBean.getRunAsUserKey() + ")");
                    }
                    else
                    {
                        fReport.addMessage("Workflow", "Running workflow transition as emailSenderUserOnly, but sender is 'non jira' AND the defined Default Reporter cannot be found: " + fConfig.getDefaultReporterUserKey());
                    }
                }
            }

        }
        else if (wfBean.getRunAsCondition() == IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.nominatedUserOnly)
        {
            //Run as the specified user only
            asUser = ComponentAccessor.getUserManager().getUserByKey(wfBean.getRunAsUserKey());
            // A run-as key that matches no user leaves asUser null, which ends the method with the
            // abort message.
            if (asUser != null)
            {
                fReport.addMessage("Workflow", "Running workflow transition as nominatedUserOnly (username=" + asUser.getUsername() + ", key=" + wfBean.getRunAsUserKey() + ")");
            }
            else
            {
                fReport.addMessage("Workflow", "CANNOT run workflow transition as nominatedUserOnly, a user is not defined in the RunAs property");
            }
        }
        else if (wfBean.getRunAsCondition() == IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS.issueAssigneeOnly)
        {
            if (currentIssue.getAssignee() != null)
            {
                asUser = currentIssue.getAssignee();
                fReport.addMessage("Workflow", "Running workflow transition as issueAssigneeOnly (username=" + asUser.getUsername() + ", key=" + asUser.getKey() + ")");
            }
            else
            {
                fReport.addMessage("Workflow", "CANNOT run workflow transition as issueAssigneeOnly, no assignee exists for the issue");
            }
        }

        // A run-as option outside the three handled above also leaves asUser null, which is
        // reported as an abort and yields false.
        boolean aborted = false;
        if (asUser != null)
        {
            /*
             * prepare the action params
             * e.g :  Workflow Transition with name! -> param 'bla' with value of 'blaBLa'
             */
            final Map<String, String[]> actionParameters = new HashMap<>();
            // The rule's properties are key=value text read with java.util.Properties, so comment
            // lines, ':' separators and line continuations follow that format.
            if (wfBean.getProperties() != null)
            {
                //load the props
                Properties p = new Properties();
                p.load(new ByteArrayInputStream(wfBean.getProperties().getBytes()));

                //key=values, comma separated values become multiple values

                for (Object o : p.keySet())
                {
                    String aKey = (String) o;
                    String aValue = p.getProperty(aKey);

                    String[] vals;
                    // Values containing a comma become several values, others a single one. For
                    // example, labels=a,b gives {"a","b"} and priority=2 gives {"2"}. The same map
                    // is used for every transition of the rule.
                    if ((aValue != null) && (aValue.indexOf(',') != -1))
                    {
                        vals = aValue.split(",");
                    }
                    else
                    {
                        vals = new String[]{aValue};
                    }

                    actionParameters.put(aKey, vals);
                    msg = "Adding workflow transition parameter: [" + aKey + " = " + EMHStringUtils.toCSV(vals) + "]";
                    LOG.debug(msg);
                    fReport.addMessage("Workflow", msg);
                }
            }

            final ApplicationUser originalUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            try
            {
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(asUser);
                // Ids run in the rule's order, each validated and executed before the next, so
                // later ids are validated against the status produced by the earlier ones.
                for (int i = 0; i < wfBean.getTransitions().length; i++)
                {
                    int actionId = wfBean.getTransitions()[i];
                    // The name serves only the report text. An id that is missing from the
                    // workflow gives a null name but is still validated.
                    String actionName = resolveActionName(actionId, issueWorkflow.getAllActions());

                    IssueInputParameters iip = new IssueInputParametersImpl(actionParameters);

                    IssueService.TransitionValidationResult validatedResult = ComponentAccessor.getIssueService().validateTransition(asUser, issueId, actionId, iip);

                    if (!validatedResult.isValid())
                    {
                        msg = "Validation of Transition to actionID #" + actionId + " (" + actionName + ") IS NOT valid";
                        fReport.addMessage("Workflow", msg);
                        LOG.debug(msg);

                        String prefix = "As [" + asUser.getName() + ",key=" + asUser.getKey() + "],the ProjectMapping driven workflow transition of [" + currentIssue.getKey() + "] through actionID #" + actionId + " (" + actionName + ") could not be VALIDATED.";

                        fReport.addMessage("Workflow", prefix);
                        for (String aMessage : validatedResult.getErrorCollection().getErrorMessages())
                        {
                            fReport.addMessage("Workflow", aMessage);
                        }
                        // A failure stops the remaining transitions. Earlier ones stay executed,
                        // but the method then returns false.
                        aborted = true;
                        break;
                    }
                    else
                    {
                        msg = "VALIDATION of Transition with actionID #" + actionId + " (" + actionName + ") IS valid";
                        fReport.addMessage("Workflow", msg);
                        LOG.debug(msg);
                        //ok, now just run it again with confidence as this should now work
                        IssueService.IssueResult ir = ComponentAccessor.getIssueService().transition(asUser, validatedResult);

                        // A valid validation result can still fail at execution, for example when
                        // a post-function reports errors; that case is handled like a validation
                        // failure.
                        if (!ir.isValid())
                        {
                            msg = "EXECUTION of Transition with actionID #" + actionId + " (" + actionName + ") IS NOT valid (it didn't work)";
                            fReport.addMessage("Workflow", msg);
                            LOG.debug(msg);

                            String prefix = "As [" + asUser.getName() + ",key=" + asUser.getKey() + "],the ProjectMapping driven workflow transition of [" + currentIssue.getKey() + "] through actionID #" + actionId + " (" + actionName + ") could not be EXECUTED.";
                            fReport.addMessage("Workflow", prefix);
                            for (String aMessage : ir.getErrorCollection().getErrorMessages())
                            {
                                fReport.addMessage("Workflow", aMessage);
                            }
                            aborted = true;
                            break;
                        }
                        else
                        {
                            msg = "EXECUTION of Transition with actionID #" + actionId + " (" + actionName + ") IS valid";
                            fReport.addMessage("Workflow", msg);
                            LOG.debug(msg);
                            //run next action
                        }
                    }

                }

            }
            finally
            {
                // Restored even when a transition throws, so the acting user never outlives this
                // call as the logged-in user.
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(originalUser);
            }

        }//did we have a user?

        /*
         * message reporting
         */
        if (aborted || asUser == null)
        {
            msg = "Automated transition was aborted due to workflow errors";
            fReport.addMessage("Workflow", msg);
            LOG.debug(msg);
        }
        else
        {
            msg = "Workflow transition success";
            fReport.addMessage("Workflow", msg);
            LOG.debug(msg);
        }

        // This returns true only when a run-as user was resolved and no validation or execution
        // failed.
        return !aborted && asUser != null;
    }

    /**
     * Find the action with the ID and return its human name.
     * @param targetActionId the target action ID
     * @param allActions the set of actions to search
     * @return the action name
     */
    private String resolveActionName(int targetActionId, Collection<ActionDescriptor> allActions)
    // ------------------------------------------------------------------------
    {
        // Linear scan that returns the name of the first action with the given id, or null if none
        // has it.
        String name = null;
        for (ActionDescriptor anAction : allActions)
        {
            if (anAction.getId() == targetActionId)
            {
                name = anAction.getName();
                break;
            }
        }
        return name;
    }

    /**
     * Checks if the issue is in a valid workflow status.
     *
     * @param issueStatusId the issue status id, JIRA status
     * @param wfStatuses the workflow statuses, array
     * @return true, if is issue valid for workflow
     */
    private boolean isIssueValidForWorkflow(final String issueStatusId, long[] wfStatuses)
    // ------------------------------------------------------------------------
    {
        // Each long status is turned into its decimal text and compared with the issue's string
        // status id, so status 10001 matches "10001". An empty array or a null issueStatusId gives
        // false.
        boolean isValid = false;
        for (long wfStatus : wfStatuses)
        {
            String jiraStatusId = "" + wfStatus;
            if (jiraStatusId.equals(issueStatusId))
            {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

}
// ----------------------------------------------------------------------------
