/* Host stand-in (stubs/): Jira's VelocityTemplatingEngine, which renders a template with parameters; only the members this plug-in calls. */
package com.atlassian.jira.template;

import java.util.Map;

public interface VelocityTemplatingEngine
{
	RenderRequest render(TemplateSource source);

	interface RenderRequest
	{
		RenderRequest applying(Map<String, Object> parameters);

		String asHtml();
	}
}
