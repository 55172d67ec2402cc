/* Stand-in host (stubs/): Jira's field configuration scheme: the contexts (all projects, or some) where a field's one configuration applies. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

public class HostFieldConfigScheme implements FieldConfigScheme
{
	private final String fName;
	private final List<JiraContextNode> fContexts;
	private final FieldConfig fConfig = new HostFieldConfig();

	public HostFieldConfigScheme(String name, List<JiraContextNode> contexts)
	{
		fName = name;
		fContexts = new ArrayList<>(contexts);
	}

	public String getName()
	{
		return fName;
	}

	/** The one configuration of the scheme. */
	public FieldConfig getOneAndOnlyConfig()
	{
		return fConfig;
	}

	public boolean isInContext(IssueContext issueContext)
	{
		for (JiraContextNode context : fContexts)
		{
			if (context.isInContext(issueContext))
			{
				return true;
			}
		}
		return false;
	}

	/** The projects the scheme is limited to: none when it applies to all. */
	@Override
	public List<Project> getAssociatedProjectObjects()
	{
		List<Project> ret = new ArrayList<>();
		if (!isInContext(IssueContext.GLOBAL))
		{
			for (Project project : ComponentAccessor.getProjectManager().getProjects())
			{
				if (isInContext(new com.atlassian.jira.issue.context.IssueContextImpl(project.getId(), null)))
				{
					ret.add(project);
				}
			}
		}
		return ret;
	}

	@Override
	public List<JiraContextNode> getContexts()
	{
		return new ArrayList<>(fContexts);
	}

	/** A field configuration: it holds nothing of its own in the stand-in. */
	public static class HostFieldConfig implements FieldConfig
	{
	}
}
