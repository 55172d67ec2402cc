package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.rentavan.jira.emh.api.integration.beans.PostFunctionConfigBean;
import com.rentavan.jira.emh.api.integration.beans.WorkflowBean;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Set;

/**
 * 
 * Interface which defines necessary functions for interacting with workflow
 * transitions to determine if JEMH transition is enabled for transition and
 * which template set is for a given workflow.
 * 
 */
public interface ITJEMHPostFunctionManager {

	/**
	 * Transition names for the transition parameters of the methods below, as they appear on a
	 * workflow.
	 */
	String TRANSITION_CREATE = "Create";

	String TRANSITION_TO_DO = "To Do";

	String TRANSITION_DONE = "Done";

    /**
     * Set Ad Hoc Template ID using the JEMH post function for the given workflow and
     * the given transition.
     * 
     * @param jw			JIRA Workflow
     * @param transition	Name of the transition for which templateId is to be set
     * @param templateId	Template ID to set using Ad Hoc email function
     * 
     */
    void setAdHocTemplateForJEMHPostFunction(final JiraWorkflow jw, final String transition, final int templateId);

    /**
     * Check if the given function is a JEMH Workflow post function
     * 
     * @param func			Post function.
     * @return				true if function is a JEMH function, else false
     * 
     */
    boolean isJEMHPostFunction(final FunctionDescriptor func);

    /**
     * Get all the post functions for a given workflow for a given transition.
     * 
     * @param jw			JIRA Workflow
     * @param transition	Name of the transition
     * @return				Generic {@link Set} of {@link FunctionDescriptor} for the given
     * 						transition and JIRA workflow
     * 
     */
    Set<FunctionDescriptor> getAllPostFunctions(final JiraWorkflow jw, final String transition);
    
    /**
     * Get all the JEMH post functions for a given set of all post functions.
     * 
     * @param allFuncs		all JIRA workflow post functions.
     * @return				Only JEMH workflow post functions
     * 
     */
    Set<FunctionDescriptor> getJEMHPostFunctions(final Set<FunctionDescriptor> allFuncs);

    /**
     * Sets a String value to a given key in a given JEMH Workflow Post Function.
     * 
     * @param func	post function
     * @param key	property key
     * @param value	value to be set
     * 
     */
    void setFieldValueForPostFunction(final FunctionDescriptor func, final String key,
			final String value);

    /**
     * Gets a String value from a given key in a given JEMH Workflow Post Function.
     * 
     * @param func	post function
     * @param key 	property key
     * @return		String value of the given property key in the post function
     * 
     */
    String getFieldValueFromPostFunction(final FunctionDescriptor func, final String key);
    
    /**
     * Get a JEMH post function as a bean.
     * 
     * @param jemhPostFunc	JEMH Workflow post function.
     * @return				PostFunctionConfigBean 
     * 
     */
    PostFunctionConfigBean getPostFunctionConfig(final FunctionDescriptor jemhPostFunc);

    /**
     * Updates JEMH post function in given workflow for given transition
     * 
     * @param pc	New config for JEMH Post Function
     * @param jw	Jira Workflow
     * @param t		Transition Name
     */
    void updateJEMHPostFunction(final PostFunctionConfigBean pc, final JiraWorkflow jw,
			final String t);

    /**
     * Get JiraWorkflow as a bean
     * 
     * @param jw	JIRA Workflow for JEMH workflow properties
     * @return		WorkflowBean
     */
    WorkflowBean getJiraWorkflowBean(final JiraWorkflow jw);

    /**
     * Update given workflow with new values.
     * 
     * @param wb	Workflow with JEMH enabled properties
     */
    void updateWorkflow(final WorkflowBean wb);
}
