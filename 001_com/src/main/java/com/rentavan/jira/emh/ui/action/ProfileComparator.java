package com.rentavan.jira.emh.ui.action;

import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.util.Comparator;

/**
 * Orders profiles for display as the engine groups them: by group key (profiles without one first),
 * then within a group by group order, highest first as they are processed, then by ascending ID.
 * Null entries sort last.
 */
public class ProfileComparator implements Comparator<JEMHProfileEntity>
{
	@Override
	public int compare(JEMHProfileEntity o1, JEMHProfileEntity o2)
	{
		if ((o1 == null) || (o2 == null))
		{
			return (o1 == null) ? ((o2 == null) ? 0 : 1) : -1;
		}
		String g1 = o1.getGroupKey();
		String g2 = o2.getGroupKey();
		if ((g1 == null) != (g2 == null))
		{
			return (g1 == null) ? -1 : 1;
		}
		if ((g1 != null) && !g1.equals(g2))
		{
			return g1.compareTo(g2);
		}
		if (o1.getGroupOrder() != o2.getGroupOrder())
		{
			return Integer.compare(o2.getGroupOrder(), o1.getGroupOrder());
		}
		return Integer.compare(o1.getID(), o2.getID());
	}
}
