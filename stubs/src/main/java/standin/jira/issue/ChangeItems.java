/* Stand-in host (stubs/): the change history of an issue change: the fields that differ between two states of an issue, and the change group row an issue event carries. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Works out the change history of an issue change, kept in memory. between compares two states
 * field by field, system fields first and then every custom field either state has a value for,
 * compared as text. changeLog wraps the resulting items in a ChangeGroup row with one related
 * ChildChangeItem row per item. Group ids come from a counter in this class that starts at 10000,
 * not from a database.
 */
final class ChangeItems
{
	private static final AtomicLong NEXT_GROUP_ID = new AtomicLong(10000);

	private ChangeItems()
	{
	}

	/** The system and custom fields whose values differ between the two states, in the order Jira lists them. */
	static List<ChangeItemBean> between(HostIssue before, HostIssue after)
	{
		List<ChangeItemBean> ret = new ArrayList<>();
		add(ret, "summary", before.getSummary(), before.getSummary(), after.getSummary(), after.getSummary());
		add(ret, "description", before.getDescription(), before.getDescription(), after.getDescription(), after.getDescription());
		add(ret, "environment", before.getEnvironment(), before.getEnvironment(), after.getEnvironment(), after.getEnvironment());
		add(ret, "issuetype", before.getIssueTypeId(), name(before.getIssueType()), after.getIssueTypeId(), name(after.getIssueType()));
		add(ret, "priority", id(before.getPriority()), name(before.getPriority()), id(after.getPriority()), name(after.getPriority()));
		add(ret, "status", before.getStatusId(), name(before.getStatus()), after.getStatusId(), name(after.getStatus()));
		add(ret, "resolution", before.getResolutionId(), before.getResolution() != null ? before.getResolution().getName() : null,
				after.getResolutionId(), after.getResolution() != null ? after.getResolution().getName() : null);
		add(ret, "assignee", before.getAssigneeId(), displayName(before.getAssignee()), after.getAssigneeId(), displayName(after.getAssignee()));
		add(ret, "reporter", before.getReporterId(), displayName(before.getReporter()), after.getReporterId(), displayName(after.getReporter()));
		add(ret, "duedate", text(before.getDueDate()), text(before.getDueDate()), text(after.getDueDate()), text(after.getDueDate()));
		add(ret, "labels", null, String.join(" ", before.getLabelNames()), null, String.join(" ", after.getLabelNames()));
		add(ret, "Component", text(before.getComponentIds()), text(before.getComponents()), text(after.getComponentIds()), text(after.getComponents()));
		add(ret, "Version", text(before.getAffectedVersionIds()), text(before.getAffectedVersions()), text(after.getAffectedVersionIds()),
				text(after.getAffectedVersions()));
		add(ret, "Fix Version", text(before.getFixVersionIds()), text(before.getFixVersions()), text(after.getFixVersionIds()),
				text(after.getFixVersions()));
		java.util.Set<Long> fieldIds = new java.util.LinkedHashSet<>(before.getCustomFieldValues().keySet());
		fieldIds.addAll(after.getCustomFieldValues().keySet());
		for (Long fieldId : fieldIds)
		{
			CustomField field = after.getServices().getCustomFields().getCustomFieldObject(fieldId);
			if (field == null)
			{
				continue;
			}
			String from = Values.text(before.getCustomFieldValue(field));
			String to = Values.text(after.getCustomFieldValue(field));
			if (!Objects.equals(from, to))
			{
				ret.add(new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, field.getName(), from, from, to, to));
			}
		}
		return ret;
	}

	private static void add(List<ChangeItemBean> items, String field, String from, String fromString, String to, String toString)
	{
		if (!Objects.equals(from, to) || !Objects.equals(fromString, toString))
		{
			items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, field, from, fromString, to, toString));
		}
	}

	private static String id(IssueConstant constant)
	{
		return constant != null ? constant.getId() : null;
	}

	private static String name(IssueConstant constant)
	{
		return constant != null ? constant.getName() : null;
	}

	private static String displayName(ApplicationUser user)
	{
		return user != null ? user.getDisplayName() : null;
	}

	private static String text(Object value)
	{
		return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty() ? null
				: value instanceof Collection ? String.join(", ", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new))
						: String.valueOf(value);
	}

	/** The change group of a change of the issue by the user: its change items are its related "ChildChangeItem" rows. */
	static HostGenericValue changeLog(HostIssue issue, ApplicationUser author, List<ChangeItemBean> items)
	{
		HostGenericValue group = new HostGenericValue("ChangeGroup").set("id", NEXT_GROUP_ID.getAndIncrement()).set("issue", issue.getId())
				.set("author", author != null ? author.getKey() : null).set("created", new Timestamp(System.currentTimeMillis()));
		for (ChangeItemBean item : items)
		{
			group.addRelated("ChildChangeItem", new HostGenericValue("ChangeItem").set("group", group.get("id")).set("fieldtype", item.getFieldType())
					.set("field", item.getField()).set("oldvalue", item.getFrom()).set("oldstring", item.getFrom()).set("newvalue", item.getTo())
					.set("newstring", item.getToString()));
		}
		return group;
	}
}
