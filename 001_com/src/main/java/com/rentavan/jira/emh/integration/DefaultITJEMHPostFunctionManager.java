package com.rentavan.jira.emh.integration;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.ITJEMHPostFunctionManager;
import com.rentavan.jira.emh.api.integration.beans.PostFunctionConfigBean;
import com.rentavan.jira.emh.api.integration.beans.WorkflowBean;
import com.rentavan.jira.emh.postfunction.SendMessageByJEMHPostFunction;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exported as an OSGi service so other plugins can read and change this plugin's post function
 * arguments in Jira workflows.
 */
@ExportAsService
@Component
public class DefaultITJEMHPostFunctionManager implements ITJEMHPostFunctionManager {

        /**
         * Workflow manager
         */
        private final WorkflowManager fWorkflowManager;
    
	/**
	 * Argument name serving as key to get information about the class name
	 */
	private final String NAME_ARGUMENT = "class.name";
	/**
	 * Package and class name of the JEMH Post Function to compare
	 */
	private final String JEMH_POST_FUNCTION_CLASS_NAME = SendMessageByJEMHPostFunction.class.getName();
	
	 /**
     * Construct a JEMH post function manager
     * @param workflowManager Workflow manager to get workflows from JIRA
     */
    @Autowired
    public DefaultITJEMHPostFunctionManager(@ComponentImport WorkflowManager workflowManager)
    {
        this.fWorkflowManager = workflowManager;
    }
    
    /**
     * <p> Sets an ad-hoc template id for JEMH post function </p>
     * 
     * @param jiraWorkflow The workflow used by JEMH
     * @param transitionName The transition name we used by JEMH
     * @param templateId An Id of an ad-hoc template which to use for the JIRA workflow transition
     */
    @Override
    public void setAdHocTemplateForJEMHPostFunction(JiraWorkflow jiraWorkflow, String transitionName, int templateId)
    {
    	// Saves the workflow even when the transition has no JEMH post function or no transition
    	// matches the name. In that case nothing is changed but the save still happens.
    	Set<FunctionDescriptor> jemhActiveTransitionPostFunctions = this.getJEMHPostFunctions(getAllPostFunctions(jiraWorkflow, transitionName));
    	
    	/**
    	 * As a matter of a fact, only one JEMH post function should exist per a transition
    	 */
    	if (!jemhActiveTransitionPostFunctions.isEmpty())
    	{	
    		FunctionDescriptor[] postFunctions = new FunctionDescriptor[jemhActiveTransitionPostFunctions.size()];
    		// The set is a HashSet, so if more than one JEMH post function is on the transition,
    		// which one is updated is not defined.
    		FunctionDescriptor activePostFunction = jemhActiveTransitionPostFunctions.toArray(postFunctions)[0];
    		// The template id is stored as text, e.g. 42 becomes "42". An absent "adHocTemplate"
    		// argument is not created.
    		this.setFieldValueForPostFunction(activePostFunction, "adHocTemplate", Integer.toString(templateId));
            
    	}

    	this.fWorkflowManager.saveWorkflowWithoutAudit(jiraWorkflow);
    }
    
    /**
     * Check whether provided function descriptor is related to JEMH post function
     * 
     * @param postFunction A function descriptor to check for
     * 
     * @return True - if provided post function is JEMH post function , False - otherwise
     */
    @Override
    public boolean isJEMHPostFunction (FunctionDescriptor postFunction)
    {
    	boolean ret = false;
    	
    	if (postFunction != null)
    	{
	    	// OSWorkflow class-based functions keep their implementation class in the "class.name"
	    	// argument. This is what identifies a JEMH function.
	    	String className = this.getFieldValueFromPostFunction(postFunction, NAME_ARGUMENT);
	    	
	    	// The match ignores case and uses the fully qualified class name, so a renamed or
	    	// moved post function class would no longer be recognised.
	    	if (className != null && className.equalsIgnoreCase(JEMH_POST_FUNCTION_CLASS_NAME))
	    	{
	    		ret = true;
	    	}
    	}
    	
    	return ret;
    }
    
    /**
     * Gets post functions of provided transition from provided workflow
     * 
     * @param workflow A JIRA workflow we are using
     * @param transitionName The transition name we are using
     * @return A set containing post functions related to the transition
     */
    @Override
    public Set<FunctionDescriptor> getAllPostFunctions(JiraWorkflow workflow, String transitionName)
    {
    	Set<FunctionDescriptor> postFunctions = new HashSet<FunctionDescriptor>();
    	
    	   	 /**
         * Get all post functions of the workflow, grouped by transition
         */
        Map<ActionDescriptor,Collection<FunctionDescriptor>> transitions = fWorkflowManager.getPostFunctionsForWorkflow(workflow);
        
        // take the post functions of the first transition matching the name
        for (ActionDescriptor transition : transitions.keySet())
        {
        	// Transition names are matched ignoring case. Only the first match found contributes,
        	// so if transitions share a name, which one is used depends on the map's iteration
        	// order. No match gives an empty set, not null.
        	if (transition.getName().equalsIgnoreCase(transitionName))
        	{
        		postFunctions.addAll(transitions.get(transition));
        		break;
        	}
        }
    	
    	return postFunctions;
    }
    
    /**
     * Gets all JEMH related post functions
     * 
     * @param postFunctions A set of all provided post functions
     * 
     * @return A set of JEMH related post functions
     */
    @Override
    public Set<FunctionDescriptor> getJEMHPostFunctions(Set<FunctionDescriptor> postFunctions)
    {
    	Set<FunctionDescriptor> jemhPostFunctions = new HashSet<FunctionDescriptor>();
    	
    	// A null input yields an empty set rather than null.
    	if (postFunctions != null)
    	{
	    	for (FunctionDescriptor postFunction : postFunctions)
	    	{
	    		if (this.isJEMHPostFunction(postFunction))
	    		{
	    			jemhPostFunctions.add(postFunction);
	    		}
	    	}
    	}
    	
    	return jemhPostFunctions;
    	
    }
    
    /**
     * Sets a value in the argument map of the post function definition
     * 
     * @param postFunction The JIRA post function to set the field value for
     * @param field The field name to set a value to
     * @param newValue The value to the field
     */
    @Override
    public void setFieldValueForPostFunction(FunctionDescriptor postFunction, String field, String newValue)
    { 	
    	if (postFunction != null && field != null)
    	{
    		Map<String, Object> functionArgs = postFunction.getArgs();
    		// Map.replace with an expected old value only updates a key that is already present.
    		// An absent argument is never added, whatever newValue is.
    		Object fieldValue = functionArgs.get(field);
    		
    		/**
    		 * Value will be null if a user input validation failed, so
    		 * in such case, we may set always null
    		 */
    		if (newValue == null)
    		{
    			// For a null newValue the existing key is set to null whatever its current type.
    			functionArgs.replace(field, fieldValue, newValue);
    		}
    		else
    		{
	    		// A non-null value is only written over an existing String or String[] argument.
	    		// Any other stored type is left unchanged.
	    		if (fieldValue instanceof String)
	    		{
	    			functionArgs.replace(field, fieldValue, newValue);
	    		}
	    		else if (fieldValue instanceof String[])
	    		{
	    			// The array form is split on commas, e.g. "a,b,c" becomes ["a","b","c"].
	    			// Trailing empty parts are dropped, so "a," becomes ["a"].
	    			String[] arr = newValue.split(",");
	    			functionArgs.replace(field, fieldValue, arr);
	    		}
    		}
    	}
    	
    }
    
    /**
     * Gets a value from the argument map of the post function definition
     * 
     * @param postFunction The JIRA post function to get the field value from
     * @param field The field name to get a value of
     * 
     * @return A value placed for provided field 
     */
    @Override
    public String getFieldValueFromPostFunction(FunctionDescriptor postFunction, String field)
    {
    	
    	String value = null;
    	
    	if (postFunction != null)
    	{
    		Map<String, Object> functionArgs = postFunction.getArgs();
    		// Only String and String[] arguments are read. Any other type, or an absent key, gives
    		// null.
    		Object fieldValue = functionArgs.get(field);
    		
    		if (fieldValue instanceof String)
    		{
    			value = (String)fieldValue;
    		}
    		else if (fieldValue instanceof String[])
    		{
    			String[] arr = (String[])fieldValue;
    			
    			if (arr.length > 0)
    			{
    				// Joins the array with commas, e.g. ["a","b"] gives "a,b". This mirrors the
    				// split in setFieldValueForPostFunction. An empty array, or [""], gives null
    				// rather than "".
    				StringBuilder sb = new StringBuilder();
    				
    				for (int i = 0; i < arr.length; ++i)
    				{
    					sb.append(arr[i]);
    					
    					if (i+1 < arr.length)
    					{
    						sb.append(",");
    					}
    					
    				}
    				
    				if (sb.length() > 0 )
    				{
    					value = sb.toString();
    				}
    			}
    		}
    	}
    	
    	return value;
    }
    
    /**
     * <p> Collecting data from JEMH post functions to a bean, related to UI settings </p>
     * @param postFunction A JIRA workflow post function to collect data for
     * @return A post function bean
     */
    @Override
    public PostFunctionConfigBean getPostFunctionConfig(FunctionDescriptor postFunction)
    {
        PostFunctionConfigBean configBean = null;
        
        // Returns null for anything that is not a JEMH post function, including null.
        if (this.isJEMHPostFunction(postFunction))
        {
        	configBean = new PostFunctionConfigBean();
            
            // Collecting basic data from post function object
            configBean.setAddContentAsComment(Boolean.parseBoolean(this.getFieldValueFromPostFunction(postFunction, "addContentAsComment")));
            // Every Integer.parseInt and Long.parseLong here throws NumberFormatException if its
            // argument is absent or not numeric. All numeric arguments must therefore be present
            // on the function. Boolean.parseBoolean instead treats an absent value as false.
            configBean.setAdhocAutoCommentTemplate(Integer.parseInt(this.getFieldValueFromPostFunction(postFunction, "adhocAutoCommentTemplate")));
            configBean.setAttachmentFilenameFilters(this.getFieldValueFromPostFunction(postFunction, "attachmentFilenameFilter"));
            configBean.setAttachmentSelectionMethod(this.getFieldValueFromPostFunction(postFunction, "attachmentSelectionMethod"));
            configBean.setBccList(this.getFieldValueFromPostFunction(postFunction, "bcclist"));
            configBean.setBccListCustomFields(this.getFieldValueFromPostFunction(postFunction, "bcclistcf"));
            configBean.setBccListEntities(this.getFieldValueFromPostFunction(postFunction, "bccListEntities"));
            configBean.setCcList(this.getFieldValueFromPostFunction(postFunction, "cclist"));
            configBean.setCcListCustomFields(this.getFieldValueFromPostFunction(postFunction, "cclistcf"));
            configBean.setCcListEntities(this.getFieldValueFromPostFunction(postFunction, "ccListEntities"));
            configBean.setContentType(this.getFieldValueFromPostFunction(postFunction, "contentType"));
            configBean.setContentOverride(this.getFieldValueFromPostFunction(postFunction, "contentOverride"));
            configBean.setCommentSecurityRole(this.getFieldValueFromPostFunction(postFunction, "commentSecurityRole"));
            configBean.setCustomContentMarkup(this.getFieldValueFromPostFunction(postFunction, "customContentMarkup"));
            configBean.setCustomStyleId(Integer.parseInt(this.getFieldValueFromPostFunction(postFunction, "customStyleId")));
            configBean.setDisableMailThreading(Boolean.parseBoolean(this.getFieldValueFromPostFunction(postFunction, "disableMailThreading")));
            configBean.setExcludeSubjectPrefix(Boolean.parseBoolean(this.getFieldValueFromPostFunction(postFunction, "excludeSubjectPrefix")));
            configBean.setMailHeaderScript(this.getFieldValueFromPostFunction(postFunction, "mailHeaderScript"));
            configBean.setRecipients(this.getFieldValueFromPostFunction(postFunction, "recipients"));
            // The argument key is "recentAttachmentWindow", singular, unlike the bean property. It
            // must match the key used in applyPostFunctionChanges.
            configBean.setRecentAttachmentsWindow(Long.parseLong(this.getFieldValueFromPostFunction(postFunction, "recentAttachmentWindow")));
            configBean.setReplyToAddress(this.getFieldValueFromPostFunction(postFunction, "replyToAddress"));
            configBean.setReplyToAddressCfId(Long.parseLong(this.getFieldValueFromPostFunction(postFunction, "replyToAddressCfId")));
            configBean.setReplyToPersonal(this.getFieldValueFromPostFunction(postFunction, "replyToPersonal"));
            configBean.setReplyToPersonalCfId(Long.parseLong(this.getFieldValueFromPostFunction(postFunction, "replyToPersonalCfId")));
            configBean.setSendCommentEvent(Boolean.parseBoolean(this.getFieldValueFromPostFunction(postFunction, "sendCommentEvent")));
            configBean.setSenderAddress(this.getFieldValueFromPostFunction(postFunction, "senderAddress"));
            configBean.setSenderAddressCfId(Long.parseLong(this.getFieldValueFromPostFunction(postFunction, "senderAddressCfId")));
            configBean.setSenderPersonal(this.getFieldValueFromPostFunction(postFunction, "senderPersonal"));
            configBean.setSenderPersonalCfId(Long.parseLong(this.getFieldValueFromPostFunction(postFunction, "senderPersonalCfId")));
            configBean.setStaticResources(this.getFieldValueFromPostFunction(postFunction, "staticResources"));
            configBean.setSubjectOverride(this.getFieldValueFromPostFunction(postFunction, "subjectOverride"));
            // The template set id is stored under the "adHocTemplate" argument, the same key
            // setAdHocTemplateForJEMHPostFunction writes.
            configBean.setTemplateSetId(Integer.parseInt(this.getFieldValueFromPostFunction(postFunction, "adHocTemplate")));
            configBean.setToList(this.getFieldValueFromPostFunction(postFunction, "tolist"));
            configBean.setToListCustomFields(this.getFieldValueFromPostFunction(postFunction, "tolistcf"));
            configBean.setToListEntities(this.getFieldValueFromPostFunction(postFunction, "toListEntities"));
            // Read as an int here but written with Long.toString in applyPostFunctionChanges. A
            // stored value outside int range would fail to read back.
            configBean.setTransportConfigId(Integer.parseInt(this.getFieldValueFromPostFunction(postFunction, "transportConfigId")));
            configBean.setTransportKey(this.getFieldValueFromPostFunction(postFunction, "transportKey"));
            configBean.setTransitionAttachmentsCf(this.getFieldValueFromPostFunction(postFunction, "transitionAttachmentsCf"));
            
        }
        
        
        
        return configBean;
    }
    
    /**
     * <p> Updates JEMH post function is such exists in provided workflow and transition </p>
     * 
     * @param postFunctionConfig JEMH configuration to set on the provided JEMH post function
     * @param workflow JIRA workflow we are using
     * @param transitionName Name of the transition we are using where JEMH post function should be updated
     */
    @Override
    public void updateJEMHPostFunction (PostFunctionConfigBean postFunctionConfig, JiraWorkflow workflow, String transitionName)
    {
    	if (workflow != null && transitionName != null)
    	{
    		Set<FunctionDescriptor> postFunctions = this.getAllPostFunctions(workflow, transitionName);
      		
    		if (!postFunctions.isEmpty())
    		{
    			Set<FunctionDescriptor> jemhActiveTransitionPostFunctions = this.getJEMHPostFunctions(postFunctions);
    			
    			if (!jemhActiveTransitionPostFunctions.isEmpty())
    			{
    				// As in setAdHocTemplateForJEMHPostFunction, the set is unordered, so with
    				// several JEMH functions which one is updated is not defined.
    				FunctionDescriptor postFunction = jemhActiveTransitionPostFunctions.stream().iterator().next();
    				this.applyPostFunctionChanges(postFunction, postFunctionConfig);
    			}
    			
    			
    		}
    	
    		// The save runs whenever workflow and transition name are non-null, even if no post
    		// function was found or changed.
    		this.fWorkflowManager.saveWorkflowWithoutAudit(workflow);
    		
    	}
    	
    }
    
    /**
     * Private method applying configuration to a provided post function
     * 
     * @param postFunction The post function to apply a configuration on
     * @param config Configuration bean to apply on the provided post function
     */
    private void applyPostFunctionChanges(FunctionDescriptor postFunction, PostFunctionConfigBean config)
    {
    	// A null config writes nothing. Each field then goes through setFieldValueForPostFunction,
    	// so only arguments already present on the function are changed.
    	if (postFunction != null && config != null)
    	{
			// Writing the bean values into the post function arguments
            this.setFieldValueForPostFunction(postFunction, "addContentAsComment", Boolean.toString(config.isAddContentAsComment()));
            this.setFieldValueForPostFunction(postFunction, "adhocAutoCommentTemplate", Integer.toString(config.getAdhocAutoCommentTemplate()));
            this.setFieldValueForPostFunction(postFunction, "attachmentFilenameFilter", config.getAttachmentFilenameFilters());
            this.setFieldValueForPostFunction(postFunction, "attachmentSelectionMethod", config.getAttachmentSelectionMethod());
            this.setFieldValueForPostFunction(postFunction, "bcclist", config.getBccList());
            this.setFieldValueForPostFunction(postFunction, "bcclistcf", config.getBccListCustomFields());
            this.setFieldValueForPostFunction(postFunction, "bccListEntities", config.getBccListEntities());
            this.setFieldValueForPostFunction(postFunction, "cclist", config.getCcList());
            this.setFieldValueForPostFunction(postFunction, "cclistcf", config.getCcListCustomFields());
            this.setFieldValueForPostFunction(postFunction, "ccListEntities", config.getCcListEntities());
            this.setFieldValueForPostFunction(postFunction, "contentType", config.getContentType());
            this.setFieldValueForPostFunction(postFunction, "contentOverride", config.getContentOverride());
            this.setFieldValueForPostFunction(postFunction, "commentSecurityRole", config.getCommentSecurityRole());
            this.setFieldValueForPostFunction(postFunction, "customContentMarkup", config.getCustomContentMarkup());
            this.setFieldValueForPostFunction(postFunction, "customStyleId", Integer.toString(config.getCustomStyleId()));
            this.setFieldValueForPostFunction(postFunction, "disableMailThreading", Boolean.toString(config.isDisableMailThreading()));
            this.setFieldValueForPostFunction(postFunction, "excludeSubjectPrefix", Boolean.toString(config.isExcludeSubjectPrefix()));
            this.setFieldValueForPostFunction(postFunction, "mailHeaderScript", config.getMailHeaderScript());
            this.setFieldValueForPostFunction(postFunction, "recipients", config.getRecipients());
            this.setFieldValueForPostFunction(postFunction, "recentAttachmentWindow", Long.toString(config.getRecentAttachmentsWindow()));
            this.setFieldValueForPostFunction(postFunction, "replyToAddress", config.getReplyToAddress());
            this.setFieldValueForPostFunction(postFunction, "replyToAddressCfId", Long.toString(config.getReplyToAddressCfId()));
            this.setFieldValueForPostFunction(postFunction, "replyToPersonal", config.getReplyToPersonal());
            this.setFieldValueForPostFunction(postFunction, "replyToPersonalCfId", Long.toString(config.getReplyToPersonalCfId()));
            this.setFieldValueForPostFunction(postFunction, "sendCommentEvent", Boolean.toString(config.isSendCommentEvent()));
            this.setFieldValueForPostFunction(postFunction, "senderAddress", config.getSenderAddress());
            this.setFieldValueForPostFunction(postFunction, "senderAddressCfId", Long.toString(config.getSenderAddressCfId()));
            this.setFieldValueForPostFunction(postFunction, "senderPersonal", config.getSenderPersonal());
            this.setFieldValueForPostFunction(postFunction, "senderPersonalCfId", Long.toString(config.getSenderPersonalCfId()));
            // Written from getAttachmentStaticResources joined with commas, e.g. ["x","y"] gives
            // "x,y". It is read back through setStaticResources.
            this.setFieldValueForPostFunction(postFunction, "staticResources", String.join(",", config.getAttachmentStaticResources()));
            this.setFieldValueForPostFunction(postFunction, "subjectOverride", config.getSubjectOverride());
            // Shares the "adHocTemplate" key with setAdHocTemplateForJEMHPostFunction, so either
            // call overwrites the other.
            this.setFieldValueForPostFunction(postFunction, "adHocTemplate", Integer.toString(config.getTemplateSetId()));
            this.setFieldValueForPostFunction(postFunction, "tolist", config.getToList());
            this.setFieldValueForPostFunction(postFunction, "tolistcf", config.getToListCustomFields());
            this.setFieldValueForPostFunction(postFunction, "toListEntities", config.getToListEntities());
            this.setFieldValueForPostFunction(postFunction, "transportConfigId", Long.toString(config.getTransportConfigId()));
            this.setFieldValueForPostFunction(postFunction, "transportKey", config.getTransportKey());
            this.setFieldValueForPostFunction(postFunction, "transitionAttachmentsCf", config.getTransitionAttachmentsCf());
    	}
    	
    }
    
    /**
     * <p> Returning workflow bean collecting provided workflow's JEMH data, related to UI settings</p>
     * 
     * @param jiraWorkflow The workflow which data to collect
     * 
     * @return Workflow bean containing workflow raw data and collected JEMH data related strings to display on UI
     */
    @Override
	public WorkflowBean getJiraWorkflowBean(JiraWorkflow jiraWorkflow)
	{
		// A null workflow yields an empty bean, not null.
		WorkflowBean config = new WorkflowBean();
		
		if (jiraWorkflow != null)
		{
			config.setWorkflowName(jiraWorkflow.getName());
			config.setTransitions(jiraWorkflow.getAllActions());
			
			// Get the main transition options from loaded JWF
            Map<String, Collection<FunctionDescriptor>> allPostFunctions = getPostFunctionsForTransitions(jiraWorkflow);
            // Keyed by transition name, so transitions sharing a name end up as one entry.
            config.setTransitionPostFunctions(allPostFunctions);
            
            Map<String, Collection<FunctionDescriptor>> jemhTransitionPostFunctions = getJEMHPostFunctionsForTransitions(jiraWorkflow);
            config.setJEMHTransitionPostFunctions(jemhTransitionPostFunctions);
			
		}
		
		return config;
	}
	
    /**
     * <p> Saves the workflow named by the provided bean</p>
     * 
     * @param workflowConfig A bean holding the name of the workflow to save
     */
	@Override
	public void updateWorkflow(WorkflowBean workflowConfig)
	{
		// Only the workflow name is taken from the bean. The workflow is reloaded by that name and
		// saved as the manager currently holds it.
		if (workflowConfig != null)
		{
			// Getting a workflow to be updated from string
		    JiraWorkflow workflow = fWorkflowManager.getWorkflow(workflowConfig.getWorkflowName());
		    
		    fWorkflowManager.saveWorkflowWithoutAudit(workflow);
		}
	}
    
    /**
     * Returns a collection of transition post functions for requested workflow
     * 
     * @param jiraWorkflow A workflow to get post functions for the transitions
     * 
     * @return A collection of post functions for every transition
     */
    private Map<String, Collection<FunctionDescriptor>> getPostFunctionsForTransitions(JiraWorkflow jiraWorkflow)
    {
        Map<String, Collection<FunctionDescriptor>> allPostFunctions = new HashMap<String, Collection<FunctionDescriptor>>();
        
        if (jiraWorkflow != null)
        {
	        Map<ActionDescriptor, Collection<FunctionDescriptor>> postFunctionByTransitions = fWorkflowManager.getPostFunctionsForWorkflow(jiraWorkflow);
	        
	        for (ActionDescriptor transition : postFunctionByTransitions.keySet())
	        {
	        	final String transitionName = transition.getName();
	        	// Transitions with the same name overwrite one another. Which one survives depends
	        	// on the map's iteration order.
	        	allPostFunctions.put(transitionName, postFunctionByTransitions.get(transition));
	        }
        }
        
        return allPostFunctions;
    }
    
    /**
     * Returns a collection of transition post functions, related to JEMH, for requested workflow
     * 
     * @param jiraWorkflow A workflow to get post functions for the transitions
     * 
     * @return A collection of post functions for every transition related to JEMH
     */
    private Map<String, Collection<FunctionDescriptor>> getJEMHPostFunctionsForTransitions(JiraWorkflow jiraWorkflow)
    {
        Map<String, Collection<FunctionDescriptor>> allJEMHPostFunctions = new HashMap<String, Collection<FunctionDescriptor>>();
        
        if (jiraWorkflow != null)
        {
	        Map<ActionDescriptor, Collection<FunctionDescriptor>> postFunctionByTransitions = fWorkflowManager.getPostFunctionsForWorkflow(jiraWorkflow);
	        
	        for (ActionDescriptor transition : postFunctionByTransitions.keySet())
	        {
	        	final String transitionName = transition.getName();
	        	Collection<FunctionDescriptor> jemhPostFunctions = new ArrayList<FunctionDescriptor>();
	        	
	        	for (FunctionDescriptor postFunction : postFunctionByTransitions.get(transition))
	        	{
	        		if (isJEMHPostFunction(postFunction))
	        		{
	        			jemhPostFunctions.add(postFunction);
	        		}
	        	}
	        	
	        	// Transitions with no JEMH post function get no entry, so callers must treat a
	        	// missing key as none.
	        	if (!jemhPostFunctions.isEmpty())
	        	{
	        		// Keyed by name like getPostFunctionsForTransitions, so same-named transitions
	        		// overwrite one another.
	        		allJEMHPostFunctions.put(transitionName, jemhPostFunctions);
	        	}
	        	
	        }
        }
        
        return allJEMHPostFunctions;
    }
}
