package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;

import java.util.Comparator;

public class LdapConfigComparator implements Comparator<UILDAPConfigBean>
{
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(UILDAPConfigBean o1, UILDAPConfigBean o2)
	{
		// Beans with a non-zero sort order come first, ordered by sort order; beans with zero follow, ordered by ID.
		// Null beans sort after non-null ones.
		if ((o1 != null) && (o2 != null))
		{
			if ((o1.getSortOrder() != 0) && (o2.getSortOrder() != 0))
			{
				return Integer.valueOf(o1.getSortOrder()).compareTo(Integer.valueOf(o2.getSortOrder()));
			}
			else if (o1.getSortOrder() != 0)
			{
				return -1;
			}
			else if (o2.getSortOrder() != 0)
			{
				return 1;
			}
			return Integer.valueOf(o1.getID()).compareTo(Integer.valueOf(o2.getID()));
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
