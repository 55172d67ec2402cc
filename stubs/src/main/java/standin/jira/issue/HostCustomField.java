/* Stand-in host (stubs/): a custom field of the stand-in Jira: its type, searcher and contexts; its values live on the issues. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

/**
 * Holds a custom field's id, names, type, searcher and configuration schemes in memory, the first
 * scheme being a default built from the given contexts, and reads an issue's value by asking the
 * field type for it.
 */
public class HostCustomField implements CustomField
{
	private final Long fId;
	private final String fName;
	private final String fDescription;
	@SuppressWarnings("rawtypes")
	private final CustomFieldType fType;
	private final CustomFieldSearcher fSearcher;
	private final List<FieldConfigScheme> fSchemes = new ArrayList<>();

	HostCustomField(Long id, String name, String description, CustomFieldType<?, ?> type, CustomFieldSearcher searcher, List<JiraContextNode> contexts)
	{
		fId = id;
		fName = name;
		fDescription = description;
		fType = type;
		fSearcher = searcher;
		fSchemes.add(new HostFieldConfigScheme("Default Configuration Scheme for " + name, contexts));
	}

	void addScheme(FieldConfigScheme scheme)
	{
		synchronized (fSchemes)
		{
			fSchemes.add(scheme);
		}
	}

	@Override
	public String getId()
	{
		return "customfield_" + fId;
	}

	@Override
	public Long getIdAsLong()
	{
		return fId;
	}

	@Override
	public String getName()
	{
		return fName;
	}

	public String getDescription()
	{
		return fDescription;
	}

	@Override
	public String getNameKey()
	{
		return fName;
	}

	@Override
	public String getFieldName()
	{
		return fName;
	}

	@Override
	public String getUntranslatedName()
	{
		return fName;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public CustomFieldType getCustomFieldType()
	{
		return fType;
	}

	@Override
	public CustomFieldSearcher getCustomFieldSearcher()
	{
		return fSearcher;
	}

	@Override
	public Object getValue(Issue issue)
	{
		return fType.getValueFromIssue(this, issue);
	}

	/** The value as text. */
	@Override
	public String getValueFromIssue(Issue issue)
	{
		return Values.text(getValue(issue));
	}

	@Override
	public boolean hasValue(Issue issue)
	{
		Object value = getValue(issue);
		return value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty()) && !"".equals(value);
	}

	@Override
	public boolean isAllProjects()
	{
		for (FieldConfigScheme scheme : getConfigurationSchemes())
		{
			if (((HostFieldConfigScheme) scheme).isInContext(IssueContext.GLOBAL))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Project> getAssociatedProjectObjects()
	{
		List<Project> ret = new ArrayList<>();
		for (FieldConfigScheme scheme : getConfigurationSchemes())
		{
			for (Project project : scheme.getAssociatedProjectObjects())
			{
				if (!ret.contains(project))
				{
					ret.add(project);
				}
			}
		}
		return ret;
	}

	@Override
	public List<FieldConfigScheme> getConfigurationSchemes()
	{
		synchronized (fSchemes)
		{
			return new ArrayList<>(fSchemes);
		}
	}

	/** The configuration of the first scheme whose contexts hold the issue's project and type; null when none does. */
	@Override
	public FieldConfig getRelevantConfig(IssueContext issueContext)
	{
		for (FieldConfigScheme scheme : getConfigurationSchemes())
		{
			if (((HostFieldConfigScheme) scheme).isInContext(issueContext))
			{
				return ((HostFieldConfigScheme) scheme).getOneAndOnlyConfig();
			}
		}
		return null;
	}

	@Override
	public Options getOptions(String key, FieldConfig config, JiraContextNode jiraContextNode)
	{
		if (fType instanceof SelectCFType)
		{
			return ((SelectCFType) fType).getOptions(config, jiraContextNode);
		}
		if (fType instanceof MultiSelectCFType)
		{
			return ((MultiSelectCFType) fType).getOptions(config, jiraContextNode);
		}
		if (fType instanceof CascadingSelectCFType)
		{
			return ((CascadingSelectCFType) fType).getOptions(config, jiraContextNode);
		}
		return new HostCustomFieldType.HostOptions();
	}

	@Override
	public Options getOptions(String key, JiraContextNode jiraContextNode)
	{
		return getOptions(key, getConfigurationSchemes().isEmpty() ? null : ((HostFieldConfigScheme) fSchemes.get(0)).getOneAndOnlyConfig(),
				jiraContextNode);
	}

	@Override
	public String toString()
	{
		return fName;
	}
}
