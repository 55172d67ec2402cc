/* Host stand-in (stubs/): Jira's WorkflowPluginFunctionFactory, the factory of a workflow post function: its view parameters and the parameters it stores; only the members this plug-in calls. */
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

import com.opensymphony.workflow.loader.AbstractDescriptor;

public interface WorkflowPluginFunctionFactory
{
	/** The view's parameters for the input, edit or view page of the function. */
	Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

	/** The function's arguments to store, from the submitted form. */
	Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
