/* Host stand-in (stubs/): Jira's AbstractWorkflowPluginFactory, which fills a workflow function's view parameters by page; only the members this plug-in calls. */
package com.atlassian.jira.plugin.workflow;

import java.util.HashMap;
import java.util.Map;

import com.opensymphony.workflow.loader.AbstractDescriptor;

public abstract class AbstractWorkflowPluginFactory
{
	public static final String RESOURCE_NAME_INPUT_PARAMETERS = "input-parameters";
	public static final String RESOURCE_NAME_EDIT_PARAMETERS = "edit-parameters";
	public static final String RESOURCE_NAME_VIEW = "view";

	public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor)
	{
		Map<String, Object> params = new HashMap<>();
		if (RESOURCE_NAME_INPUT_PARAMETERS.equals(resourceName))
		{
			getVelocityParamsForInput(params);
		}
		else if (RESOURCE_NAME_EDIT_PARAMETERS.equals(resourceName))
		{
			getVelocityParamsForEdit(params, descriptor);
		}
		else if (RESOURCE_NAME_VIEW.equals(resourceName))
		{
			getVelocityParamsForView(params, descriptor);
		}
		return params;
	}

	protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

	protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

	protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);
}
