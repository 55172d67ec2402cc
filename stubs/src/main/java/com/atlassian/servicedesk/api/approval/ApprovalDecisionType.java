/* Host stand-in (stubs/): the service management app's ApprovalDecisionType; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.approval;

public enum ApprovalDecisionType
{
	APPROVED("approved"),
	REJECTED("rejected");

	private final String key;

	ApprovalDecisionType(String key)
	{
		this.key = key;
	}

	/** The decision whose key (or name) matches, ignoring case; IllegalArgumentException for any other. */
	public static ApprovalDecisionType forKey(String key)
	{
		for (ApprovalDecisionType type : values())
		{
			if (type.key.equalsIgnoreCase(key) || type.name().equalsIgnoreCase(key))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("No approval decision type for key: " + key);
	}
}
