/*
 * Declares a Jira cache loader for LDAP distribution group members keyed by LDAP config id. Its
 * load returns null for every id without reading any store.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;

public class JEMHLDAPDistGroupMemberCacheLoader implements
		CacheLoader<Long, CacheObject<IJEMHCachedLDAPDistGroupMembers>>
{

	@Override
	public CacheObject<IJEMHCachedLDAPDistGroupMembers> load(Long ldapConfigId)
	{
		return null;
	}
}
