package com.rentavan.jira.emh.engine;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.IssueUtilsBean;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.atlassian.plugin.PluginAccessor;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.user.User;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Moves an issue through one workflow transition chosen by action ID or name. Transition fields
 * are filled from mail-supplied values, configured defaults or the issue itself. Problems are
 * reported as failure hints on the helper instead of being thrown.
 */
public class EMHWorkflowUtils {
    private static final Logger LOG = Logger.getLogger(EMHWorkflowUtils.class);
    
    private static final String KEY_ISSUE_FIELD_RESOLUTION = "issue.field.resolution";
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    
    private Integer fWorkflowTargetId;
    private String fWorkflowTargetName;
    
    private String fProvidedID;

    /**
     * An Integer target matches by action ID and a String target by action name. Any other type
     * leaves both fields null.
     */
    public EMHWorkflowUtils(Object target) {
        if( target instanceof Integer ) {
            fWorkflowTargetId = (Integer)target;
        } else if( target instanceof String ) {
            fWorkflowTargetName = (String)target;
        }
    }

    /**
     * Transitions the issue through the available workflow action matching the target,
     * adding a failure hint to the helper if that isn't possible.
     * @param issueToSetStatusOn - the issue to transition
     */
    public void transition(MutableIssue issueToSetStatusOn, 
                        Map<String, Object> emailValues,
                        User u,
                        AbstractFieldProcessor helper,
                        EMHConfiguration config,
                        List<ChangeItemBean> cibs,
                        com.rentavan.jira.emh.service.IEmailEventTypeSink events)
    {
        // need to see if the action is valid for this issue
        LOG.info("Issue: " + issueToSetStatusOn.getGenericValue().toString());
        
        WorkflowManager mgr = ManagerFactory.getWorkflowManager();
        JiraWorkflow wf = mgr.getWorkflow(issueToSetStatusOn);
        // A new transition util is loaded for every call, so no issue, action or parameters carry
        // over between calls.
        WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil) JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);

        LOG.info("FYI, Issue " + issueToSetStatusOn.getKey() + " is managed by the [" + wf.getName() + "] workflow");

        // This sets u on the shared authentication context, so the available actions are the ones
        // this user may perform.
        IssueUtilsBean iub = getIssueUtilsBean(u);
        ActionDescriptor targetAction = null;
        
        // Only actions available from the issue's current status are considered. The first match
        // in the map's iteration order wins, and with first-word matching more than one action may
        // qualify.
        Map<Integer, ActionDescriptor> availableActions = getAvailableActions(iub, issueToSetStatusOn);
        // we need to see if a provided state is not valid
        for (Iterator<Integer> iterator = availableActions.keySet().iterator(); iterator.hasNext();) {
            Integer aKey = (Integer) iterator.next();
            ActionDescriptor aDescriptor = availableActions.get(aKey);

            LOG.info("Checking available action [" + aDescriptor.getId() + ":" + aDescriptor.getName() + "]");
            // matching state
            if( isMatch(config, aDescriptor) ) {
                LOG.info("Requested workflow step is valid for issue [" + issueToSetStatusOn.getKey() + "] state: ["
                          + aDescriptor.getId() + ":" + aDescriptor.getName() + "]");
                targetAction = aDescriptor;
                break;
            }
        }

        
        // The hint lists the names of every available action so the sender can see the valid
        // choices. It is marked as causing rejection, and nothing is transitioned.
        if (targetAction == null) {
            // we need to say something about what went wrong
            IssueProcessingException ipe = new IssueProcessingException();
            ipe.fillInStackTrace();
           
            List<Object> validValues = new ArrayList<Object>();
            for (Iterator<ActionDescriptor> validValuesIterator = availableActions.values().iterator(); validValuesIterator.hasNext();) {
                validValues.add((validValuesIterator.next()).getName());
            }
            
            // The name is preferred here, whereas the validate and progress hints below prefer the
            // ID.
            String providedValue = (fWorkflowTargetName!=null)?fWorkflowTargetName:fWorkflowTargetId.toString();
            DirectiveHint hint = new DirectiveHint("Workflow Transition had a problem with the given workflow step, it was not in the list of available " + "next steps for the given issues current state", providedValue, validValues, ipe);
            
            helper.addFailureHint(hint);
            hint.setCausedRejection(true);
            return; // short-circuit
        }
        

        // if we got here, the workflow step requested for the issues is legit
        Map<String, Object> emailParams = (Map<String, Object>)emailValues.get("workflow.params");
        // Mail-supplied fields arrive as a nested map under "workflow.params". When that key is
        // absent, every screen field falls back to configured defaults or the issue's own values.
        if( emailParams==null ) {
            emailParams = Collections.emptyMap();
        }

        Map<String, Object> workflowTransitionParams = new HashMap<String, Object>();
        // Issue, action and user must be set before the params are built, because
        // updateWorkflowTransitionParams reads the action descriptor and field screen renderer
        // from this util.
        workflowTransitionUtil.setIssue(issueToSetStatusOn);
        workflowTransitionUtil.setAction(targetAction.getId());
        workflowTransitionUtil.setUsername(u.getName());
        
        updateWorkflowTransitionParams(config, issueToSetStatusOn, workflowTransitionUtil, workflowTransitionParams, emailParams);

        // Validation runs before progress, so field errors are reported before any transition is
        // attempted.
        workflowTransitionUtil.setParams(workflowTransitionParams);
        ErrorCollection ecValidate = workflowTransitionUtil.validate();
        if( ecValidate.hasAnyErrors() ) {
            LOG.info("Workflow transition incomplete, there were " + ecValidate.getErrors().size() + " validate workflow transition errors");
            // at least one field is missing information and can't set the workflow state,
            // report the first error
            
            Map<String, String> validateErrors = ecValidate.getErrors(); 
            // Only one error is reported, because the loop returns after the first hint. Which one
            // comes first depends on the error map's key order. The message names the
            // workflow.<field> directive the sender can add.
            for( Iterator<String> validateKeysIterator=validateErrors.keySet().iterator(); validateKeysIterator.hasNext(); ) {
                String fieldKey = (String)validateKeysIterator.next();
                String providedValue = (fWorkflowTargetId!=null) ? (""+fWorkflowTargetId.intValue()) : fWorkflowTargetName; 
                IssueProcessingException ipe = new IssueProcessingException();
                ipe.fillInStackTrace();
                String msg = (String)validateErrors.get(fieldKey);
                LOG.error("Workflow incomplete due to: " + msg);
                DirectiveHint hint = new DirectiveHint("Workflow Transition (validate) had a problem with the workflow field [" + fieldKey + "], (fields can be provided through a 'workflow." + fieldKey+ "' directive) , underlying message was [" + msg + "]", providedValue, null, ipe);
                hint.setCausedRejection(true);
                helper.addFailureHint(hint);
                return;
            }
        }
        
        ErrorCollection ecProgress = workflowTransitionUtil.progress();
        if( ecProgress.hasAnyErrors() ) {
            LOG.info("Workflow transition incomplete, " + ecProgress.getErrors().size() + " progress workflow transition errors");
            Map<String, String> progressErrors = ecProgress.getErrors();
            // As with validation, only the first progress error becomes a hint before returning.
            for( Iterator<String> progressKeysIterator=progressErrors.keySet().iterator(); progressKeysIterator.hasNext(); ) {
                String fieldKey = (String)progressKeysIterator.next();
                String providedValue = (fWorkflowTargetId!=null) ? (""+fWorkflowTargetId.intValue()) : fWorkflowTargetName; 
                IssueProcessingException ipe = new IssueProcessingException();
                ipe.fillInStackTrace();
                String msg = (String)progressErrors.get(fieldKey);
                LOG.error("Workflow incomplete due to: " + msg);
                DirectiveHint hint = new DirectiveHint("Workflow Transition (progress) had a problem with the workflow field [" + fieldKey + "], underlying message was [" + msg + "]", providedValue, null, ipe);
                hint.setCausedRejection(true);
                helper.addFailureHint(hint);
                return;
            }
        }

        // if we got here, no errors occurred
        MutableIssue progressedIssue = ComponentManager.getInstance().getIssueManager().getIssueObject(issueToSetStatusOn.getId());
        // The issue is reloaded by ID so the log shows its state after the transition rather than
        // the object passed in. The event that follows carries the transition's action ID as a
        // Long.
        LOG.info("Workflow transiton completed successfully: " + progressedIssue.getGenericValue().toString());
        
        // let future recipients know we made the change
        events.addEvent(new EMHEventWrapper(new Long(targetAction.getId())));
    }

    /**
     * This method populates the "WorkflowTransitionParams", so they can be used to transition the workflow to a given step.
     */
    private void updateWorkflowTransitionParams(EMHConfiguration config, MutableIssue issueToSetStatusOn, WorkflowTransitionUtil workflowTransitionUtil, Map<String, Object> workflowTransitionParams, Map<String, Object> emailParams)
    {
        // Fields are collected only when the action has a view. Without one, the params map stays
        // empty. Fields from all tabs are included if they are shown for this issue.
        List<OrderableField> requiredFieldsForAction = new ArrayList<OrderableField>();
        if (StringUtils.isNotBlank(workflowTransitionUtil.getActionDescriptor().getView())) {
            for (Iterator iterator1 = workflowTransitionUtil.getFieldScreenRenderer().getFieldScreenRenderTabs().iterator(); iterator1.hasNext();) {
                FieldScreenRenderTab fieldScreenRenderTab = (FieldScreenRenderTab) iterator1.next();

                for (Iterator iterator2 = fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing().iterator(); iterator2.hasNext();) {
                    FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = (FieldScreenRenderLayoutItem) iterator2.next();
                    if (fieldScreenRenderLayoutItem.isShow(issueToSetStatusOn)) {
                        OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                        requiredFieldsForAction.add(orderableField);
                    }
                }
            }
        }
        for (Iterator<OrderableField> iterator = requiredFieldsForAction.iterator(); iterator.hasNext();) {
            OrderableField orderableField = iterator.next();
            // Mail params are keyed by field ID, but the resolution check and the configured
            // defaults use the field's name key.
            String fieldId = orderableField.getId();
            String fieldName = orderableField.getNameKey();
            LOG.info("Need to get a field value for field [id=" + fieldId + ", name=" + fieldName + "]");

            // just compare fieldId's against the email provided params
            if( emailParams.keySet().contains(fieldId) ) {

                // we got a value from the email for this field, may need it reformatted
                Map<String, Object> updatedMap = new HashMap<String, Object>();
                // Mail-supplied values must be Strings for this cast to succeed.
                String providedValue = (String)emailParams.get(fieldId);
                
                // special processing for resolution, if we're provided a value of "bob" we shouldnt 
                // set the resolution to bob, we should search for a valid resolution matching "bob"
                if( fieldName.equalsIgnoreCase(KEY_ISSUE_FIELD_RESOLUTION)) {
                    // jira resolution, dont just throw the id we're provided at it
                    ConstantsManager cmr = ComponentManager.getInstance().getConstantsManager();
                    // The resolution is set by resolution ID, not the raw text. For example, with
                    // first-word matching "fix" selects the resolution named "Fixed" and stores
                    // its ID. If nothing matches, updatedMap stays empty.
                    Collection<GenericValue> c = cmr.getResolutions();
                    GenericValue aGV;
                    for( Iterator<GenericValue> resolutionIterator=c.iterator(); resolutionIterator.hasNext(); ) {
                        aGV = (GenericValue)resolutionIterator.next();
                        if( isResolutionMatch(config, providedValue, aGV) ) {
                            LOG.info("Matched resolution : "+aGV.getString(KEY_NAME));
                            updatedMap.put(fieldId, new String[]{ aGV.getString(KEY_ID) });
                            break;
                        }
                    }
                    
                } else {
                    // Values are wrapped in a one-element String array, the request-parameter form
                    // that populateFromParams reads.
                    updatedMap.put(fieldId, new String[]{providedValue});
                }
                
                // let jira populate the transition params from the provided values
                orderableField.populateFromParams(workflowTransitionParams, updatedMap);
            } else {
                // no value for this, use a configured default or whats set on the issue
                LOG.info("No value provided by email for field [" + fieldId + "], trying configured defaults");
                // Configured defaults are looked up by the field's name key, not its ID.
                String stringValue = config.getDefaultWorkflowFieldValue(fieldName);
                if( stringValue!=null ) {
                    LOG.info("Using configured default value provided by email: " + stringValue);
                    orderableField.populateParamsFromString(workflowTransitionParams, stringValue, issueToSetStatusOn);
                } else {
                    LOG.info("Falling back to trying to provide value from issue:");
                    orderableField.populateFromIssue(workflowTransitionParams, issueToSetStatusOn);
                }
            }

            // one of the above will result in the map being populated, 
            // in some cases, they are populated with an empty collection, which is removed
            String value = null;
            // After this block a field's entry is either removed or holds a non-null, non-empty
            // value. Non-String values are logged by class name only.
            if( workflowTransitionParams.get(fieldId) != null ) {
                Object o = workflowTransitionParams.get(fieldId);
                if( o instanceof String ) {
                    value = (String)o;
                } else {
                    value = "["+o.getClass().getName() + "]";
                    if( o instanceof Collection<?> ) {
                        Collection<?> someData = (Collection<?>)o;
                        if( someData.size() == 0 ) {
                            value = "empty list";
                            workflowTransitionParams.remove(fieldId);
                        }
                    }
                }
            } else {
                value = "null";
                workflowTransitionParams.remove(fieldId);
            }
            LOG.info("Field [" + fieldId + "] populated with value ["+value+"]");
        }
    }

    /**
     * The map is keyed by action ID.
     */
    private Map<Integer, ActionDescriptor> getAvailableActions(IssueUtilsBean iub, MutableIssue issue) {
        return iub.loadAvailableActions(issue);
    }

    /**************************** INNER HELPER METHODS *************************/
    
    /**
     * Matches the provided value against a resolution by id, or by name
     * (only the first word, as a prefix, if so configured)
     * 
     * @return true if the id or name matches
     */
    private boolean isResolutionMatch(EMHConfiguration config, String providedValue, GenericValue gv) {
        // IDs are compared exactly and names case-insensitively. In first-word mode the
        // resolution's first word must start with the provided first word, so "won" matches "Won't
        // Fix".
        boolean isIdMatch = providedValue!=null && providedValue.equals(gv.getString(KEY_ID));
        
        boolean isNameMatch = false;
        if( !isIdMatch ) {
            String name = gv.getString(KEY_NAME);
            if( config.isUseFirstWordOnlyWorkflowNameMatch() ) {
                // compare first words, not the whole thing
                //TODO: special strings for alternate Names?  Like not include -AND- in part of a word match test?
                String[] splitGVName = name.split(" ");
                String[] splitProvidedData = providedValue.split(" ");
                if( splitGVName[0].toLowerCase().startsWith(splitProvidedData[0].toLowerCase()) ) {
                    isNameMatch = true;
                }
            } else {
                isNameMatch = name.equalsIgnoreCase(providedValue);
            }
        }
        
        return (isIdMatch || isNameMatch);
    }
    
    /**
     * Evaluates provided data against known data within the ActionDescriptor obj
     * 
     * @param ad
     * @return true if ID or Name match work
     */
    private boolean isMatch(EMHConfiguration config, ActionDescriptor ad) {
        // First-word mode is looser here than for resolutions: the provided first word may appear
        // anywhere in the action's first word, so "solve" matches "Resolve Issue". In exact mode a
        // null target name never matches.
        boolean isIdMatch = (fWorkflowTargetId != null) && (fWorkflowTargetId.intValue() == ad.getId());
        boolean isNameMatch = false;
        
        if( !isIdMatch ) {
            if( config.isUseFirstWordOnlyWorkflowNameMatch() && fWorkflowTargetName != null ) {
                // compare first words, not the whole thing
                //TODO: special strings for alternate Names?  Like not include -AND- in part of a word match test?
                String[] splitActionName = ad.getName().split(" ");
                String[] splitProvidedData = fWorkflowTargetName.split(" ");
                if( splitActionName[0].toLowerCase().indexOf(splitProvidedData[0].toLowerCase()) != -1 ) {
                    isNameMatch = true;
                }
            } else {
                isNameMatch = ad.getName().equalsIgnoreCase(fWorkflowTargetName);
            }
        }
        return (isIdMatch || isNameMatch);
    }
    
    /**
     * @param u - the user to set as the 'user' field in the iub
     * @return an IssueUtilsBean, with the current user set as 'u', to be used to get transition names
     */
    private IssueUtilsBean getIssueUtilsBean(User u) {
        ComponentManager cm = ComponentManager.getInstance();
        IssueManager im = cm.getIssueManager();
        WorkflowManager wfm = cm.getWorkflowManager();
        PluginAccessor pluginAccessor = cm.getPluginAccessor();
        JiraAuthenticationContext jac = cm.getJiraAuthenticationContext();
        // The context's user is replaced by u and not restored afterwards.
        jac.setUser(u);
        return new IssueUtilsBean(im, wfm, jac, pluginAccessor);
    }
}
