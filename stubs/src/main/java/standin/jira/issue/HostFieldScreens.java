/* Stand-in host (stubs/): Jira's field configuration (every field shown, none required; the text areas rendered as wiki markup) and its screens, each with one tab of fields. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.project.Project;

public class HostFieldScreens implements FieldLayoutManager, FieldScreenManager
{
	static final String WIKI_RENDERER = "atlassian-wiki-renderer";
	static final String TEXT_RENDERER = "jira-text-renderer";

	private static final Set<String> WIKI_FIELDS = Set.of("description", "comment", "environment");

	private final IssueServices fServices;
	private final List<FieldScreen> fScreens = new ArrayList<>();

	HostFieldScreens(IssueServices services)
	{
		fServices = services;
		for (String name : new String[] { "Default Screen", "Resolve Issue Screen", "Workflow Screen" })
		{
			fScreens.add(new HostScreen(name));
		}
	}

	/** A screen of one tab. */
	static final class HostScreen implements FieldScreen
	{
		private final String fName;
		private final List<FieldScreenTab> fTabs = List.of(new HostTab());

		HostScreen(String name)
		{
			fName = name;
		}

		public String getName()
		{
			return fName;
		}

		@Override
		public List<FieldScreenTab> getTabs()
		{
			return fTabs;
		}

		@Override
		public FieldScreenTab getTab(int position)
		{
			return fTabs.get(position);
		}
	}

	/** A tab: the ids of its fields in order. */
	static final class HostTab implements FieldScreenTab
	{
		private final List<String> fFieldIds = new ArrayList<>(List.of("summary", "issuetype", "security", "priority", "duedate", "components",
				"versions", "fixVersions", "assignee", "reporter", "environment", "description", "timetracking", "attachment", "labels"));

		@Override
		public synchronized void addFieldScreenLayoutItem(String fieldId)
		{
			if (!fFieldIds.contains(fieldId))
			{
				fFieldIds.add(fieldId);
			}
		}

		public synchronized List<String> getFieldIds()
		{
			return new ArrayList<>(fFieldIds);
		}
	}

	// FieldLayoutManager

	private final FieldLayout fLayout = new FieldLayout()
	{
		@Override
		public FieldLayoutItem getFieldLayoutItem(String fieldId)
		{
			CustomField field = fServices.getCustomFields().getCustomFieldObject(fieldId);
			String renderer = WIKI_FIELDS.contains(fieldId) || field != null && field.getCustomFieldType() instanceof TextAreaCFType ? WIKI_RENDERER
					: TEXT_RENDERER;
			return () -> renderer;
		}

		@Override
		public boolean isFieldHidden(String fieldId)
		{
			// Every field counts as shown, whatever the configuration, unlike Jira, where a field
			// configuration can hide a field.
			return false;
		}
	};

	@Override
	public FieldLayout getFieldLayout(Project project, String issueTypeId)
	{
		// Project and issue type are ignored, and every caller gets the one shared layout, whereas
		// Jira picks the layout through the project's field configuration scheme for that issue
		// type.
		return fLayout;
	}

	@Override
	public FieldLayout getFieldLayout(Issue issue)
	{
		return fLayout;
	}

	// FieldScreenManager

	@Override
	public Collection<FieldScreen> getFieldScreens()
	{
		return new ArrayList<>(fScreens);
	}
}
