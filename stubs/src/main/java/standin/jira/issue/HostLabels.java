/* Stand-in host (stubs/): Jira's labels on issues (the system labels field, or a labels custom field): adding them, and suggesting those used elsewhere. */
package standin.jira.issue;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * Adds a label to an issue's system labels field or to a labels custom field by changing a stored
 * copy of the issue and storing it back, raising the issue-updated event when asked; validation
 * checks the issue, edit permission, field type and label text first.
 */
public class HostLabels implements LabelManager, LabelService
{
	private final IssueServices fServices;

	HostLabels(IssueServices services)
	{
		fServices = services;
	}

	/** Adds the label to the issue's labels field; with sendNotification the issue updated event is raised. */
	@Override
	public Label addLabel(ApplicationUser remoteUser, Long issueId, String label, boolean sendNotification)
	{
		return add(remoteUser, issueId, null, label, sendNotification);
	}

	@SuppressWarnings("unchecked")
	private Label add(ApplicationUser user, Long issueId, Long customFieldId, String label, boolean sendNotification)
	{
		HostIssue issue = fServices.getIssueManager().getHostIssue(issueId);
		HostIssue before = issue.copy();
		if (customFieldId == null)
		{
			issue.getLabelNames().add(label);
		}
		else
		{
			Set<Label> labels = new LinkedHashSet<>();
			Object value = issue.getCustomFieldValues().get(customFieldId);
			if (value != null)
			{
				labels.addAll((Collection<Label>) value);
			}
			labels.add(new HostIssue.HostLabel(issueId, label));
			issue.getCustomFieldValues().put(customFieldId, labels);
		}
		issue.store();
		if (sendNotification)
		{
			fServices.getEvents().raise(HostEvents.ISSUE_UPDATED, issue.copy(), user, null, null,
					ChangeItems.changeLog(issue, user, ChangeItems.between(before, issue)));
		}
		return new HostIssue.HostLabel(issueId, label);
	}

	/** The labels on any issue that start with the token (ignoring case), those of this issue left out. */
	@Override
	public Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token)
	{
		HostIssue issue = fServices.getIssueManager().getHostIssue(issueId);
		Set<String> ret = new TreeSet<>();
		for (HostIssue other : fServices.getIssueManager().getAllIssues())
		{
			for (String label : other.getLabelNames())
			{
				if ((token == null || label.toLowerCase().startsWith(token.toLowerCase())) && (issue == null || !issue.getLabelNames().contains(label)))
				{
					ret.add(label);
				}
			}
		}
		return ret;
	}

	// LabelService

	/** A label checked for an issue (and a labels custom field when one is named). */
	static final class LabelResult extends HostResult implements AddLabelValidationResult, LabelsResult
	{
		private final Long fIssueId;
		private final Long fCustomFieldId;
		private final String fLabel;
		private Set<Label> fLabels;

		LabelResult(ErrorCollection errors, Long issueId, Long customFieldId, String label)
		{
			super(errors);
			fIssueId = issueId;
			fCustomFieldId = customFieldId;
			fLabel = label;
		}

		@Override
		public Set<Label> getLabels()
		{
			return fLabels;
		}
	}

	@Override
	public AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, String label)
	{
		return validateAddLabel(user, issueId, null, label);
	}

	@Override
	public AddLabelValidationResult validateAddLabel(ApplicationUser user, Long issueId, Long customFieldId, String label)
	{
		ErrorCollection errors = new SimpleErrorCollection();
		HostIssue issue = fServices.getIssueManager().getHostIssue(issueId);
		if (issue == null)
		{
			errors.addErrorMessage("The issue no longer exists.");
		}
		else if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user))
		{
			errors.addErrorMessage("You do not have permission to edit the labels of this issue.");
		}
		if (customFieldId != null)
		{
			CustomField field = fServices.getCustomFields().getCustomFieldObject(customFieldId);
			if (field == null || !(field.getCustomFieldType() instanceof LabelsCFType))
			{
				errors.addErrorMessage("The custom field " + customFieldId + " is not a labels field.");
			}
		}
		if (label == null || label.trim().isEmpty() || label.length() > 255)
		{
			errors.addErrorMessage("The label must be between 1 and 255 characters long.");
		}
		else if (label.matches(".*\\s.*"))
		{
			errors.addErrorMessage("The label '" + label + "' contains spaces which is invalid.");
		}
		return new LabelResult(errors, issueId, customFieldId, label);
	}

	/** Adds the checked label and answers with the issue's labels (of the field) after it. */
	@Override
	@SuppressWarnings("unchecked")
	public LabelsResult addLabel(ApplicationUser user, AddLabelValidationResult result, boolean sendNotification)
	{
		LabelResult valid = (LabelResult) result;
		if (valid.isValid())
		{
			add(user, valid.fIssueId, valid.fCustomFieldId, valid.fLabel, sendNotification);
			HostIssue issue = fServices.getIssueManager().getHostIssue(valid.fIssueId);
			valid.fLabels = valid.fCustomFieldId == null ? issue.getLabels()
					: new LinkedHashSet<>((Collection<Label>) issue.getCustomFieldValues().get(valid.fCustomFieldId));
		}
		return valid;
	}
}
