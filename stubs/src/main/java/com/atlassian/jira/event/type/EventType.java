/* Host stand-in (stubs/): Jira's EventType; only the members this plug-in calls. */
package com.atlassian.jira.event.type;

import com.atlassian.jira.user.ApplicationUser;

public class EventType
{
	private Long id;

	private final String name;

	private final String description;

	private final Long templateId;

	public EventType(String name, String description, Long templateId)
	{
		this.name = name;
		this.description = description;
		this.templateId = templateId;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The stand-in has no translations of event names, so every user reads the name itself. */
	public String getTranslatedName(ApplicationUser user)
	{
		return name;
	}

	public static final Long ISSUE_UPDATED_ID = 2L;

	public static final Long ISSUE_COMMENTED_ID = 6L;

	public static final Long ISSUE_DELETED_ID = 8L;

	public static final Long ISSUE_MOVED_ID = 9L;

	public static final Long ISSUE_COMMENT_DELETED_ID = 17L;

	public Long getTemplateId()
	{
		return templateId;
	}

	/**
	 * The kind of the event type: the system type for those the host defines, null for those an administrator added.
	 */
	public String getType()
	{
		return fType;
	}

	private String fType;

	/**
	 * An event type that the host defines (its type is the system type).
	 */
	public EventType(Long id, String name, String description, Long templateId, String type)
	{
		this(name, description, templateId);
		this.id = id;
		fType = type;
	}
}
