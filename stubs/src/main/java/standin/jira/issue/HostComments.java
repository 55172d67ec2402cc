/* Stand-in host (stubs/): Jira's comments on issues, in memory, with their visibility (a group or a project role) and properties; a comment can raise the issue commented event. */
package standin.jira.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

/**
 * Keeps issue comments in memory, in a map keyed by an id from a counter that starts at 10000, and
 * decides who may see each one from the group or project role stored on it. create requires the
 * issue to be stored already. It saves any comment properties through the host's property store
 * and stores the issue again, so the issue counts as updated. It raises the issue commented event
 * only when dispatchEvent is true.
 */
public class HostComments implements CommentManager, CommentPermissionManager
{
	/** The entity name comment properties are stored under. */
	static final String COMMENT_PROPERTY = "CommentProperty";

	private final IssueServices fServices;
	private final Map<Long, HostComment> fComments = new ConcurrentHashMap<>();
	private final AtomicLong fNextId = new AtomicLong(10000);

	HostComments(IssueServices services)
	{
		fServices = services;
	}

	/** A comment on an issue. */
	class HostComment implements MutableComment
	{
		private final Long fId;
		private final Long fIssueId;
		private final String fBody;
		private final String fAuthorKey;
		private final String fGroupLevel;
		private final Long fRoleLevelId;
		private final Timestamp fCreated;

		HostComment(Long id, Long issueId, String body, String authorKey, String groupLevel, Long roleLevelId, Timestamp created)
		{
			fId = id;
			fIssueId = issueId;
			fBody = body;
			fAuthorKey = authorKey;
			fGroupLevel = groupLevel;
			fRoleLevelId = roleLevelId;
			fCreated = created;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		@Override
		public Issue getIssue()
		{
			return fServices.getIssueManager().getHostIssue(fIssueId);
		}

		@Override
		public String getBody()
		{
			return fBody;
		}

		@Override
		public ApplicationUser getAuthorApplicationUser()
		{
			return fAuthorKey != null ? ComponentAccessor.getUserManager().getUserByKey(fAuthorKey) : null;
		}

		/** Comments are not edited in the stand-in: the last to change one is its author. */
		@Override
		public ApplicationUser getUpdateAuthorApplicationUser()
		{
			return getAuthorApplicationUser();
		}

		@Override
		public String getGroupLevel()
		{
			return fGroupLevel;
		}

		@Override
		public Long getRoleLevelId()
		{
			return fRoleLevelId;
		}

		@Override
		public ProjectRole getRoleLevel()
		{
			return fRoleLevelId != null ? ComponentAccessor.getComponent(ProjectRoleManager.class).getProjectRole(fRoleLevelId) : null;
		}

		public Date getCreated()
		{
			return fCreated;
		}

		@Override
		public String toString()
		{
			return "Comment " + fId + " on " + getIssue();
		}
	}

	// CommentManager

	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent)
	{
		return create(issue, author, body, null, null, new Date(), null, dispatchEvent);
	}

	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created, boolean dispatchEvent)
	{
		return create(issue, author, body, groupLevel, roleLevelId, created, null, dispatchEvent);
	}

	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, boolean dispatchEvent)
	{
		return create(issue, author, body, groupLevel, roleLevelId, new Date(), null, dispatchEvent);
	}

	/** Adds the comment (the issue counts as updated) with its properties; dispatchEvent raises the issue commented event. */
	@Override
	public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created,
			Map<String, JSONObject> commentProperties, boolean dispatchEvent)
	{
		HostIssue stored = fServices.getIssueManager().getHostIssue(issue.getId());
		if (stored == null)
		{
			throw new IllegalArgumentException("The issue is not stored: " + issue);
		}
		HostComment comment = new HostComment(fNextId.getAndIncrement(), issue.getId(), body, author != null ? author.getKey() : null, groupLevel,
				roleLevelId, new Timestamp((created != null ? created : new Date()).getTime()));
		fComments.put(comment.getId(), comment);
		if (commentProperties != null)
		{
			for (Map.Entry<String, JSONObject> property : commentProperties.entrySet())
			{
				fServices.getProperties().put(author, COMMENT_PROPERTY, comment.getId(), property.getKey(), property.getValue().toString(), null, false);
			}
		}
		stored.store();
		if (dispatchEvent)
		{
			fServices.getEvents().raise(HostEvents.ISSUE_COMMENTED, fServices.getIssueManager().getHostIssue(issue.getId()), author, comment, null, null);
		}
		return comment;
	}

	@Override
	public Comment getCommentById(Long commentId)
	{
		return commentId != null ? fComments.get(commentId) : null;
	}

	/** The issue's comments, oldest first. */
	@Override
	public List<Comment> getComments(Issue issue)
	{
		List<HostComment> found = new ArrayList<>();
		for (HostComment comment : fComments.values())
		{
			if (comment.fIssueId.equals(issue.getId()))
			{
				found.add(comment);
			}
		}
		found.sort((a, b) -> a.getId().compareTo(b.getId()));
		return new ArrayList<>(found);
	}

	// CommentPermissionManager

	/** Whether the user may see the comment: any user when it has no visibility, else the members of its group or project role. */
	@Override
	public boolean hasBrowsePermission(ApplicationUser user, Comment comment)
	{
		if (comment.getGroupLevel() != null)
		{
			return user != null && ComponentAccessor.getGroupManager().isUserInGroup(user, comment.getGroupLevel());
		}
		if (comment.getRoleLevelId() != null)
		{
			return user != null && ComponentAccessor.getComponent(ProjectRoleManager.class).isUserInProjectRole(user, comment.getRoleLevel(),
					comment.getIssue().getProjectObject());
		}
		return true;
	}
}
