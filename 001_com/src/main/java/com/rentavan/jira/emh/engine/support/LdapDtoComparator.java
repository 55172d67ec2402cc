package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.LdapDetailsDTO;

import java.util.Comparator;

/**
 * Orders LDAP config DTOs as LdapConfigComparator orders the UI beans: those with a sort order first, by sort order,
 * then those without, by ID; nulls last.
 */
public class LdapDtoComparator implements Comparator<LdapDetailsDTO>
{
	@Override
	public int compare(LdapDetailsDTO o1, LdapDetailsDTO o2)
	{
		if ((o1 != null) && (o2 != null))
		{
			if ((o1.getSortOrder() != 0) && (o2.getSortOrder() != 0))
			{
				return Integer.compare(o1.getSortOrder(), o2.getSortOrder());
			}
			else if (o1.getSortOrder() != 0)
			{
				return -1;
			}
			else if (o2.getSortOrder() != 0)
			{
				return 1;
			}
			return Integer.compare(o1.getID(), o2.getID());
		}
		else if (o1 != null)
		{
			return -1;
		}
		else if (o2 != null)
		{
			return 1;
		}
		return 0;
	}
}
