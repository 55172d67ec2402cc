/*
 * Holds a workflow's name, its transitions as ActionDescriptors, and two maps from String keys to
 * collections of post-function FunctionDescriptors, one general and one for JEMH post functions.
 * Every accessor stores or returns the field reference as is, with no copying or checking.
 */
package com.rentavan.jira.emh.api.integration.beans;

import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Map;

/**
 * A general object for configuring a workflow with actions and postFunctions.
 */
public class WorkflowBean
{
    private String fName;
    private Collection<ActionDescriptor> fTransitions;
    /**
     * Both post-function maps have the same shape; nothing in this class ties their keys to the
     * entries in fTransitions.
     */
    private Map<String, Collection<FunctionDescriptor>> fPostFunctions;
    private Map<String, Collection<FunctionDescriptor>> fJEMHPostFunctions;
     
    public String getWorkflowName() {
		return fName;
	}
	public void setWorkflowName(final String fName) {
		this.fName = fName;
	}
	public Collection<ActionDescriptor> getTransitions()
    {
        return fTransitions;
    }
    /**
     * Replaces the reference only; the post-function maps are not updated to match.
     */
    public void setTransitions(final Collection<ActionDescriptor> transitions )
    {
        this.fTransitions = transitions;
    }
    public Map<String, Collection<FunctionDescriptor>> getTransitionPostFunctions() 
    {
        return fPostFunctions;
    }
    public void setTransitionPostFunctions(final Map<String, Collection<FunctionDescriptor>> postFunctions)
    {
        this.fPostFunctions = postFunctions;
    }
    public Map<String, Collection<FunctionDescriptor>> getJEMHTransitionPostFunctions() 
    {
        return fJEMHPostFunctions;
    }
    public void setJEMHTransitionPostFunctions(final Map<String, Collection<FunctionDescriptor>> postFunctions)
    {
        this.fJEMHPostFunctions = postFunctions;
    }
}
