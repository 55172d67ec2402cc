/* Stand-in host (stubs/): the custom field types Jira ships (text, text area, select lists, dates, numbers, users, groups, labels): how each reads its value from text and forms; values live on the issue. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public class HostCustomFieldType implements CustomFieldType<Object, Object>
{
	static final String SYSTEM_KEY_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";

	private enum Kind
	{
		TEXT, NUMBER, DATE, USER, GROUP, LABEL
	}

	private final String fKey;
	private final String fName;
	private final Kind fKind;
	private final boolean fMulti;

	HostCustomFieldType(String key, String name, Kind kind, boolean multi)
	{
		fKey = SYSTEM_KEY_PREFIX + key;
		fName = name;
		fKind = kind;
		fMulti = multi;
	}

	/** The types Jira ships, text types first. */
	static List<CustomFieldType<?, ?>> systemTypes()
	{
		List<CustomFieldType<?, ?>> ret = new ArrayList<>();
		ret.add(new Text("textfield", "Text Field (single line)"));
		ret.add(new TextArea());
		ret.add(new ReadOnly());
		ret.add(new Select());
		ret.add(new MultiSelect());
		ret.add(new Cascading());
		ret.add(new DateOnly());
		ret.add(new DateTime());
		ret.add(new Number());
		ret.add(new User());
		ret.add(new MultiUser());
		ret.add(new HostCustomFieldType("grouppicker", "Group Picker (single group)", Kind.GROUP, false));
		ret.add(new MultiGroup());
		ret.add(new Labels());
		return ret;
	}

	/** Whether text clauses (contains) search this type's values. */
	boolean isText()
	{
		return fKind == Kind.TEXT;
	}

	@Override
	public String getKey()
	{
		return fKey;
	}

	@Override
	public String getName()
	{
		return fName;
	}

	/**
	 * Gives the type's name again as its description, where Jira gives a type the description text
	 * of its module.
	 */
	@Override
	public String getDescription()
	{
		return fName;
	}

	@Override
	public Object getValueFromIssue(CustomField field, Issue issue)
	{
		return issue.getCustomFieldValue(field);
	}

	/** One value from its text; throws IllegalArgumentException when the text is no such value. */
	@Override
	public Object getSingularObjectFromString(String string)
	{
		if (string == null || string.trim().isEmpty())
		{
			return null;
		}
		String text = string.trim();
		switch (fKind)
		{
		case NUMBER:
			try
			{
				return Double.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("'" + text + "' is an invalid number");
			}
		case DATE:
			Object date = Values.parseDate(text);
			if (date == null)
			{
				throw new IllegalArgumentException("Invalid date format: " + text);
			}
			return date;
		case USER:
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(text);
			if (user == null)
			{
				user = ComponentAccessor.getUserManager().getUserByKey(text);
			}
			if (user == null)
			{
				throw new IllegalArgumentException("User '" + text + "' was not found in the system.");
			}
			return user;
		case LABEL:
			if (text.contains(" "))
			{
				throw new IllegalArgumentException("The label '" + text + "' contains spaces which is invalid.");
			}
			return new HostIssue.HostLabel(null, text);
		// Group kinds fall here as well, so a group picker's value is the bare name text, with no
		// check that the group exists. Jira's group types give Group objects and reject unknown
		// groups.
		default:
			return text;
		}
	}

	@Override
	public String getStringFromSingularObject(Object singularObject)
	{
		return Values.text(singularObject);
	}

	/** The field's value from the form's values: one value, or for a multiple type each value (comma-separated text split). */
	@Override
	public Object getValueFromCustomFieldParams(CustomFieldParams parameters)
	{
		List<String> texts = texts(parameters);
		if (texts.isEmpty())
		{
			return null;
		}
		if (!fMulti)
		{
			return getSingularObjectFromString(texts.get(0));
		}
		Collection<Object> values = fKind == Kind.LABEL ? new LinkedHashSet<>() : new ArrayList<>();
		for (String text : texts)
		{
			for (String part : text.split(fKind == Kind.LABEL ? "[\\s,]+" : ","))
			{
				Object value = getSingularObjectFromString(part);
				if (value != null)
				{
					values.add(value);
				}
			}
		}
		return values.isEmpty() ? null : values;
	}

	private static List<String> texts(CustomFieldParams parameters)
	{
		List<String> ret = new ArrayList<>();
		Collection<String> values = parameters != null ? parameters.getValuesForNullKey() : null;
		if (values != null)
		{
			for (String value : values)
			{
				if (value != null && !value.trim().isEmpty())
				{
					ret.add(value);
				}
			}
		}
		return ret;
	}

	@Override
	public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters)
	{
		List<String> texts = texts(parameters);
		return fMulti ? texts : texts.isEmpty() ? null : texts.get(0);
	}

	@Override
	public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config)
	{
		try
		{
			getValueFromCustomFieldParams(relevantParams);
		}
		catch (IllegalArgumentException e)
		{
			errorCollectionToAddTo.addErrorMessage(e.getMessage());
		}
	}

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
	{
		Map<String, Object> ret = new HashMap<>();
		ret.put("value", issue != null ? getValueFromIssue(field, issue) : null);
		return ret;
	}

	/** A select list's options: the stand-in holds none. */
	public Options getOptions(FieldConfig fieldConfig, JiraContextNode jiraContextNode)
	{
		return new HostOptions();
	}

	@Override
	public String toString()
	{
		return fKey;
	}

	static class Text extends HostCustomFieldType implements RenderableTextCFType
	{
		Text(String key, String name)
		{
			super(key, name, Kind.TEXT, false);
		}
	}

	static class TextArea extends Text implements TextAreaCFType
	{
		TextArea()
		{
			super("textarea", "Text Field (multi-line)");
		}
	}

	static class ReadOnly extends Text implements ReadOnlyCFType
	{
		ReadOnly()
		{
			super("readonlyfield", "Text Field (read only)");
		}
	}

	static class Select extends HostCustomFieldType implements SelectCFType
	{
		Select()
		{
			// A single select list's value is plain text here, where Jira's select type holds an
			// Option.
			super("select", "Select List (single choice)", Kind.TEXT, false);
		}
	}

	static class MultiSelect extends HostCustomFieldType implements MultiSelectCFType
	{
		MultiSelect()
		{
			// Values are a list of text here, where Jira's multiple select type holds a collection
			// of Option objects.
			super("multiselect", "Select List (multiple choices)", Kind.TEXT, true);
		}
	}

	static class Cascading extends HostCustomFieldType implements CascadingSelectCFType
	{
		Cascading()
		{
			// Read here as a plain list of text split on commas, where Jira's cascading type holds
			// a map of parent and child Option objects.
			super("cascadingselect", "Select List (cascading)", Kind.TEXT, true);
		}
	}

	static class DateOnly extends HostCustomFieldType implements DateCFType
	{
		DateOnly()
		{
			super("datepicker", "Date Picker", Kind.DATE, false);
		}
	}

	static class DateTime extends HostCustomFieldType implements DateTimeCFType
	{
		DateTime()
		{
			super("datetime", "Date Time Picker", Kind.DATE, false);
		}
	}

	static class Number extends HostCustomFieldType implements NumberCFType
	{
		Number()
		{
			super("float", "Number Field", Kind.NUMBER, false);
		}
	}

	static class User extends HostCustomFieldType implements UserCFType
	{
		User()
		{
			super("userpicker", "User Picker (single user)", Kind.USER, false);
		}
	}

	static class MultiUser extends HostCustomFieldType implements MultiUserCFType
	{
		MultiUser()
		{
			super("multiuserpicker", "User Picker (multiple users)", Kind.USER, true);
		}
	}

	static class MultiGroup extends HostCustomFieldType implements MultiGroupCFType
	{
		MultiGroup()
		{
			super("multigrouppicker", "Group Picker (multiple groups)", Kind.GROUP, true);
		}
	}

	static class Labels extends HostCustomFieldType implements LabelsCFType
	{
		Labels()
		{
			super("labels", "Labels", Kind.LABEL, true);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Set<Label> getValueFromIssue(CustomField field, Issue issue)
		{
			Object value = issue.getCustomFieldValue(field);
			return value != null ? new LinkedHashSet<>((Collection<Label>) value) : null;
		}
	}

	/** A list of options. */
	static class HostOptions extends ArrayList<com.atlassian.jira.issue.customfields.option.Option> implements Options
	{
		@Override
		public List<com.atlassian.jira.issue.customfields.option.Option> getRootOptions()
		{
			return new ArrayList<>(this);
		}

		@Override
		public com.atlassian.jira.issue.customfields.option.Option getOptionForValue(String value, Long parentOptionId)
		{
			// parentOptionId is ignored, so the first option with this value is returned wherever
			// it sits. Jira's options look only among the children of the given parent, or among
			// the root options when the parent is null.
			for (com.atlassian.jira.issue.customfields.option.Option option : this)
			{
				if (option.getValue().equals(value))
				{
					return option;
				}
			}
			return null;
		}
	}
}
