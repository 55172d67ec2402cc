/* Host stand-in (stubs/): the Atlassian platform's OFBizPropertyUtils; only the members this plug-in calls. */
package com.atlassian.core.ofbiz.util;

import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

public class OFBizPropertyUtils
{
	/** One property set per entity, kept in memory for the life of the stand-in host. */
	private static final Map<GenericValue, PropertySet> SETS = new HashMap<>();

	private OFBizPropertyUtils()
	{
	}

	/** The properties stored against the entity. */
	public static synchronized PropertySet getPropertySet(GenericValue entity)
	{
		PropertySet ps = SETS.get(entity);
		if (ps == null)
		{
			MemoryPropertySet memory = new MemoryPropertySet();
			memory.init(new HashMap<>(), new HashMap<>());
			ps = memory;
			SETS.put(entity, ps);
		}
		return ps;
	}
}
