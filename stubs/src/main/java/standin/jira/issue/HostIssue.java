/* Stand-in host (stubs/): an issue of the stand-in Jira. The issue manager hands out copies; a copy's changes reach the store through store() or the issue services. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

public class HostIssue implements MutableIssue
{
	private final IssueServices fServices;
	private Long fId;
	private String fKey;
	private Long fProjectId;
	private String fIssueTypeId;
	private String fSummary;
	private String fDescription;
	private String fEnvironment;
	private String fReporterKey;
	private String fAssigneeKey;
	private String fCreatorKey;
	private String fPriorityId;
	private String fStatusId;
	private String fResolutionId;
	private Timestamp fResolutionDate;
	private Timestamp fCreated;
	private Timestamp fUpdated;
	private Timestamp fDueDate;
	private Long fSecurityLevelId;
	private Long fParentId;
	private Long fOriginalEstimate;
	private Long fEstimate;
	private Long fTimeSpent;
	private Set<String> fLabels = new LinkedHashSet<>();
	private List<Long> fComponentIds = new ArrayList<>();
	private List<Long> fAffectedVersionIds = new ArrayList<>();
	private List<Long> fFixVersionIds = new ArrayList<>();
	private Map<Long, Object> fCustomFieldValues = new LinkedHashMap<>();

	HostIssue(IssueServices services)
	{
		fServices = services;
	}

	IssueServices getServices()
	{
		return fServices;
	}

	/** A copy that shares nothing changeable with this issue. */
	HostIssue copy()
	{
		HostIssue ret = new HostIssue(fServices);
		ret.copyFrom(this);
		return ret;
	}

	void copyFrom(HostIssue other)
	{
		fId = other.fId;
		fKey = other.fKey;
		fProjectId = other.fProjectId;
		fIssueTypeId = other.fIssueTypeId;
		fSummary = other.fSummary;
		fDescription = other.fDescription;
		fEnvironment = other.fEnvironment;
		fReporterKey = other.fReporterKey;
		fAssigneeKey = other.fAssigneeKey;
		fCreatorKey = other.fCreatorKey;
		fPriorityId = other.fPriorityId;
		fStatusId = other.fStatusId;
		fResolutionId = other.fResolutionId;
		fResolutionDate = other.fResolutionDate;
		fCreated = other.fCreated;
		fUpdated = other.fUpdated;
		fDueDate = other.fDueDate;
		fSecurityLevelId = other.fSecurityLevelId;
		fParentId = other.fParentId;
		fOriginalEstimate = other.fOriginalEstimate;
		fEstimate = other.fEstimate;
		fTimeSpent = other.fTimeSpent;
		fLabels = new LinkedHashSet<>(other.fLabels);
		fComponentIds = new ArrayList<>(other.fComponentIds);
		fAffectedVersionIds = new ArrayList<>(other.fAffectedVersionIds);
		fFixVersionIds = new ArrayList<>(other.fFixVersionIds);
		fCustomFieldValues = new LinkedHashMap<>(other.fCustomFieldValues);
	}

	private static ApplicationUser user(String key)
	{
		return key != null ? ComponentAccessor.getUserManager().getUserByKey(key) : null;
	}

	private static String key(ApplicationUser user)
	{
		return user != null ? user.getKey() : null;
	}

	// Issue

	@Override
	public Long getId()
	{
		return fId;
	}

	@Override
	public String getKey()
	{
		return fKey;
	}

	@Override
	public Project getProjectObject()
	{
		return fServices.getProjects().getProjectObj(fProjectId);
	}

	@Override
	public Long getProjectId()
	{
		return fProjectId;
	}

	@Override
	public IssueType getIssueType()
	{
		return fServices.getConstants().getIssueType(fIssueTypeId);
	}

	@Override
	public String getIssueTypeId()
	{
		return fIssueTypeId;
	}

	@Override
	public String getSummary()
	{
		return fSummary;
	}

	@Override
	public String getDescription()
	{
		return fDescription;
	}

	@Override
	public String getEnvironment()
	{
		return fEnvironment;
	}

	@Override
	public ApplicationUser getAssignee()
	{
		return user(fAssigneeKey);
	}

	@Override
	public ApplicationUser getAssigneeUser()
	{
		return getAssignee();
	}

	public String getAssigneeId()
	{
		return fAssigneeKey;
	}

	@Override
	public ApplicationUser getReporter()
	{
		return user(fReporterKey);
	}

	@Override
	public ApplicationUser getReporterUser()
	{
		return getReporter();
	}

	public String getReporterId()
	{
		return fReporterKey;
	}

	@Override
	public ApplicationUser getCreator()
	{
		return user(fCreatorKey);
	}

	@Override
	public Collection<ProjectComponent> getComponents()
	{
		List<ProjectComponent> ret = new ArrayList<>();
		for (Long id : fComponentIds)
		{
			ProjectComponent component = fServices.getProjects().getComponent(id);
			if (component != null)
			{
				ret.add(component);
			}
		}
		return ret;
	}

	private List<Version> versions(List<Long> ids)
	{
		List<Version> ret = new ArrayList<>();
		for (Long id : ids)
		{
			Version version = fServices.getProjects().getVersion(id);
			if (version != null)
			{
				ret.add(version);
			}
		}
		return ret;
	}

	@Override
	public Collection<Version> getAffectedVersions()
	{
		return versions(fAffectedVersionIds);
	}

	@Override
	public Collection<Version> getFixVersions()
	{
		return versions(fFixVersionIds);
	}

	@Override
	public Collection<Attachment> getAttachments()
	{
		return fServices.getAttachments().getAttachments(this);
	}

	/** The value this issue holds for the field (set on it, or stored). */
	@Override
	public Object getCustomFieldValue(CustomField customField)
	{
		// Only the map copied with this issue is read, so a field that was never put there gives
		// null; Jira's issue instead asks the custom field for its stored value when none was set
		// on the issue.
		return customField != null ? fCustomFieldValues.get(customField.getIdAsLong()) : null;
	}

	public Map<Long, Object> getCustomFieldValues()
	{
		return fCustomFieldValues;
	}

	@Override
	public Timestamp getCreated()
	{
		return fCreated;
	}

	public Timestamp getUpdated()
	{
		return fUpdated;
	}

	public Timestamp getDueDate()
	{
		return fDueDate;
	}

	@Override
	public Timestamp getResolutionDate()
	{
		return fResolutionDate;
	}

	@Override
	public Resolution getResolution()
	{
		return fServices.getConstants().getResolution(fResolutionId);
	}

	public String getResolutionId()
	{
		return fResolutionId;
	}

	@Override
	public Status getStatus()
	{
		return fServices.getConstants().getStatus(fStatusId);
	}

	@Override
	public String getStatusId()
	{
		return fStatusId;
	}

	@Override
	public Priority getPriority()
	{
		return fServices.getConstants().getPriorityObject(fPriorityId);
	}

	@Override
	public Set<Label> getLabels()
	{
		Set<Label> ret = new LinkedHashSet<>();
		for (String label : fLabels)
		{
			ret.add(new HostLabel(fId, label));
		}
		return ret;
	}

	Set<String> getLabelNames()
	{
		return fLabels;
	}

	@Override
	public Long getSecurityLevelId()
	{
		return fSecurityLevelId;
	}

	public Long getParentId()
	{
		return fParentId;
	}

	public Long getOriginalEstimate()
	{
		return fOriginalEstimate;
	}

	public Long getEstimate()
	{
		return fEstimate;
	}

	public Long getTimeSpent()
	{
		return fTimeSpent;
	}

	List<Long> getComponentIds()
	{
		return fComponentIds;
	}

	List<Long> getAffectedVersionIds()
	{
		return fAffectedVersionIds;
	}

	List<Long> getFixVersionIds()
	{
		return fFixVersionIds;
	}

	/** How many users watch the issue. */
	@Override
	public Long getWatches()
	{
		return fId != null ? (long) fServices.getWatchers().getWatcherUserKeys(this).size() : 0L;
	}

	@Override
	public boolean isCreated()
	{
		return fId != null;
	}

	@Override
	public boolean isArchived()
	{
		// Always false here, whereas Jira reports true for an issue that has been archived.
		return false;
	}

	@Override
	public IssueRenderContext getIssueRenderContext()
	{
		return new IssueRenderContext(this);
	}

	/** The issue's row as it is now: its fields, and this state of the issue for the issue factory. */
	@Override
	public GenericValue getGenericValue()
	{
		Snapshot ret = new Snapshot(copy());
		ret.set("id", fId).set("key", fKey).set("project", fProjectId).set("type", fIssueTypeId).set("summary", fSummary)
				.set("description", fDescription).set("environment", fEnvironment).set("reporter", fReporterKey).set("assignee", fAssigneeKey)
				.set("creator", fCreatorKey).set("priority", fPriorityId).set("status", fStatusId).set("resolution", fResolutionId)
				.set("resolutiondate", fResolutionDate).set("created", fCreated).set("updated", fUpdated).set("duedate", fDueDate)
				.set("security", fSecurityLevelId).set("watches", getWatches()).set("timeoriginalestimate", fOriginalEstimate)
				.set("timeestimate", fEstimate).set("timespent", fTimeSpent);
		return ret;
	}

	// MutableIssue

	@Override
	public void setSecurityLevelId(Long securityLevelId)
	{
		fSecurityLevelId = securityLevelId;
	}

	@Override
	public void setResolutionDate(Timestamp resolutionDate)
	{
		fResolutionDate = resolutionDate;
	}

	/** Writes this copy's fields to the store. */
	@Override
	public void store()
	{
		fServices.getIssueManager().store(this);
	}

	// the setters of the stand-in's own services

	void setId(Long id)
	{
		fId = id;
	}

	void setKey(String key)
	{
		fKey = key;
	}

	void setProjectId(Long projectId)
	{
		fProjectId = projectId;
	}

	void setIssueTypeId(String issueTypeId)
	{
		fIssueTypeId = issueTypeId;
	}

	void setSummary(String summary)
	{
		fSummary = summary;
	}

	void setDescription(String description)
	{
		fDescription = description;
	}

	void setEnvironment(String environment)
	{
		fEnvironment = environment;
	}

	void setReporter(ApplicationUser reporter)
	{
		fReporterKey = key(reporter);
	}

	void setAssignee(ApplicationUser assignee)
	{
		fAssigneeKey = key(assignee);
	}

	void setCreator(ApplicationUser creator)
	{
		fCreatorKey = key(creator);
	}

	void setPriorityId(String priorityId)
	{
		fPriorityId = priorityId;
	}

	void setStatusId(String statusId)
	{
		fStatusId = statusId;
	}

	void setResolutionId(String resolutionId)
	{
		fResolutionId = resolutionId;
	}

	void setCreated(Timestamp created)
	{
		fCreated = created;
	}

	void setUpdated(Timestamp updated)
	{
		fUpdated = updated;
	}

	void setDueDate(Timestamp dueDate)
	{
		fDueDate = dueDate;
	}

	void setParentId(Long parentId)
	{
		fParentId = parentId;
	}

	void setOriginalEstimate(Long originalEstimate)
	{
		fOriginalEstimate = originalEstimate;
	}

	void setEstimate(Long estimate)
	{
		fEstimate = estimate;
	}

	void setTimeSpent(Long timeSpent)
	{
		fTimeSpent = timeSpent;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof HostIssue && fId != null && fId.equals(((HostIssue) o).fId);
	}

	@Override
	public int hashCode()
	{
		return fId != null ? fId.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString()
	{
		return fKey != null ? fKey : "new issue";
	}

	/** An issue's row that also holds the issue as it was when the row was taken. */
	static final class Snapshot extends HostGenericValue
	{
		private final HostIssue fIssue;

		Snapshot(HostIssue issue)
		{
			super("Issue");
			fIssue = issue;
		}

		HostIssue getIssue()
		{
			return fIssue.copy();
		}
	}

	/** A label on an issue. */
	static final class HostLabel implements Label
	{
		private final Long fIssueId;
		private final String fLabel;

		HostLabel(Long issueId, String label)
		{
			fIssueId = issueId;
			fLabel = label;
		}

		@Override
		public String getLabel()
		{
			return fLabel;
		}

		public Long getIssueId()
		{
			return fIssueId;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof HostLabel && fLabel.equals(((HostLabel) o).fLabel) && java.util.Objects.equals(fIssueId, ((HostLabel) o).fIssueId);
		}

		@Override
		public int hashCode()
		{
			return fLabel.hashCode();
		}

		@Override
		public String toString()
		{
			return fLabel;
		}
	}
}
