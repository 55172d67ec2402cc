/*
 * Gives Velocity templates LDAP lookups (user details, wildcard and filter searches,
 * distribution-group expansion) through an LDAPLookupUtil bound to one LDAP configuration.
 * initWithConfig can pick that configuration explicitly; otherwise each public lookup first calls
 * init(), which picks one lazily. It takes the first config from the runtime config, or else the
 * first stored config. Lookup failures are caught, logged and written to the report under "LDAP",
 * and the method returns null. Group expansion checks the cache manager before querying LDAP.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHDistListMetaData;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHLdapVelocityContextUtil;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LDAPUser;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.net.ldap.LDAPException;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class DefaultJEMHLdapVelocityContextUtil implements IJEMHLdapVelocityContextUtil
{
	private static final Logger LOG = Logger.getLogger(DefaultJEMHLdapVelocityContextUtil.class);

	private final IJEMHActiveObjectService fAo;
	private final IJEMHCacheManager fCacheManager;
	private final IJEMHRuntimeConfig fRuntimeConfig;
	private final IJEMHInboundReport fReport;
	private final JEMHDataService fJemhDataService;

	private LDAPLookupUtil fLdapUtil;
	private LdapDetailsDTO fLdapConfig;
	private String fLdapConfigName;
	
	/**
	 * Simple dist list collector to contain expansion results.
	 */
	private class DistListCollector implements IJEMHDistListMetaData
	{
		private List<InternetAddress> initialRecipients = new ArrayList<>();
		private List<InternetAddress> finalRecipients = new ArrayList<>();
		private Set<String> finalRecipientUserKeys = new HashSet<>();
		private Set<InternetAddress> distGroupAddresses = new HashSet<>();

		@Override
		public List<InternetAddress> getInitialRecipients()
		{
			return initialRecipients;
		}

		@Override
		public List<InternetAddress> getFinalRecipients()
		{
			return finalRecipients;
		}

		@Override
		public Set<String> getFinalRecipientUserKeys()
		{
			return finalRecipientUserKeys;
		}

		@Override
		public Set<InternetAddress> getDistGroupAddresses()
		{
			return distGroupAddresses;
		}
	}
	
	
	public DefaultJEMHLdapVelocityContextUtil(final IJEMHActiveObjectService ao, final IJEMHCacheManager cacheManager, final IJEMHRuntimeConfig config, final IJEMHInboundReport report, final JEMHDataService dataService)
	{
		this.fAo = ao;
		this.fCacheManager = cacheManager;
		this.fRuntimeConfig = config;
		// A missing report is replaced by a fresh one, so later addMessage calls never need a null
		// check.
		this.fReport = report != null ? report : new InboundMailProcessingReport();
		this.fJemhDataService = dataService;
	}

	@Override
	public void initWithConfig(final LdapDetailsDTO dto)
	{
		this.fLdapConfig = dto;
		this.fLdapUtil = new LDAPLookupUtil(dto, fJemhDataService);
		this.fLdapConfigName = dto.getLdapConfigName();
	}
	
	public String getLdapConfigName()
	{
		return fLdapConfigName;
	}
	
	/**
	 * Lazily selects an LDAP config if none was set through initWithConfig().
	 */
	private boolean init()
	{
		boolean wasInitd = fLdapUtil != null;
		if ( ! wasInitd )
		{
			if ( fRuntimeConfig != null  )
			{
				final List<LdapDetailsDTO> listOfConfigs = fRuntimeConfig.getLdapConfigs();
				if ( listOfConfigs != null && ! listOfConfigs.isEmpty() )
				{
					fLdapConfig = listOfConfigs.get(0);
					fLdapConfigName = fLdapConfig.getLdapConfigName();
					// When the runtime config lists, for example, three configs, the first is used
					// and a report message records that there were three to choose from.
					if ( listOfConfigs.size() > 1 )
					{
						fReport.addMessage("LDAP", "LDAP was not initialized through initWithConfig() defaulting to index 1 of " + listOfConfigs.size() + " (id=" + fLdapConfig.getID() + ")");
					}
					fLdapUtil = new LDAPLookupUtil(fLdapConfig, fJemhDataService);
					wasInitd = true;
				} else {
					// Fallback to stored configs, with a report message saying which one was
					// chosen.
					final JEMHLDAPConfigEntity[] allConfigs = fAo.getAllLdapConfigs();
					if ( allConfigs != null && allConfigs.length > 0 )
					{
						JEMHLDAPConfigEntity e = allConfigs[0];
						fLdapConfig = fAo.getLdapDto(e);
						fLdapConfigName = fLdapConfig.getLdapConfigName();
						final String msg = "Using first available ldap config: " + fLdapConfigName+"(Profile has no Ldap configs defined)";
						fReport.addMessage("LDAP", msg);
						LOG.debug(msg);
						fLdapUtil = new LDAPLookupUtil(fLdapConfig, fJemhDataService);
						wasInitd = true;
					} else {
						fReport.addMessage("LDAP", "LDAP not usable, Profile has no LDAP configurations selected, no ldap congigs even exist yet");
					}
				}
			} else {
				// Same stored-config fallback, but only logged at debug level, and nothing is
				// reported when no config exists.
				final JEMHLDAPConfigEntity[] allConfigs = fAo.getAllLdapConfigs();
				if ( allConfigs != null && allConfigs.length > 0 )
				{
					final JEMHLDAPConfigEntity e = allConfigs[0];
					fLdapConfig = fAo.getLdapDto(e);
					fLdapConfigName = fLdapConfig.getLdapConfigName();
					LOG.debug("Using 1st avail ldap config: " + fLdapConfigName);
					fLdapUtil = new LDAPLookupUtil(fLdapConfig, fJemhDataService);
					wasInitd = true;
				}
			}
		}
		return wasInitd;
	}
	
	/**
	 * Returns null either when no LDAP config is available or when the lookup threw; the error is
	 * logged and reported.
	 */
	public LDAPUser getUserDetails(String ldapUsername)
	{
		LDAPUser ret = null;
		if ( init() )
		{
			try
			{
				ret = fLdapUtil.getUserDetails(ldapUsername);
			} catch (LDAPException | IOException | JEMHEncryptionException ldape)
			{
				final String msg = "LDAP getUserDetails() failed: " + ldape.getLocalizedMessage();
				LOG.error(msg);
				fReport.addMessage("LDAP", "During velocity render: " + msg, ldape);
			}
		}
		return ret;
	}
	
	public LDAPUser getUserDetailsByEmailAddress(String emailAddress)
	{
		LDAPUser ret = null;
		if ( init() )
		{
			try
			{
				// Passes the config's equivalent mail domains along with the address, so the
				// lookup util also receives those alternate domains.
				ret = fLdapUtil.getUserDetailsByEmailAddress(emailAddress, fLdapConfig.getEquivalentMailDomains());
			} catch (LDAPException | IOException | JEMHEncryptionException ldape)
			{
				final String msg = "LDAP getUserDetailsByEmailAddress() failed: " + ldape.getLocalizedMessage();
				LOG.error(msg);
				fReport.addMessage("LDAP", "During velocity render: " + msg, ldape);
			}
		}
		return ret;
	}

	/**
	 * Returns member addresses from the cache when present; otherwise expands the group through
	 * LDAP. Null means an invalid address, no usable config, or a cached group with no members.
	 */
	public List<String> expandDistributionGroupAddress(final String groupEmailAddrStr)
	{
		List<String> resolvedGroupMembers = null;
		if ( init() )
		{
			try {
				InternetAddress groupEmailAddr = new InternetAddress(groupEmailAddrStr);
				// The cache key is the LDAP config id plus the bare address, so the same group
				// under another config is looked up separately.
				final IJEMHCachedLDAPDistGroupMembers cached = fCacheManager.getLDAPDistGroupMembers(fLdapConfig.getID(), groupEmailAddr.getAddress());
				if ( cached == null )
				{
					if ( fLdapUtil == null )
					{
						fLdapUtil = new LDAPLookupUtil(fLdapConfig, fJemhDataService); // any LDAP config would suffice
					}
					// A null attribute list is passed so that no attribute subset is requested;
					// only the configured distribution-list attribute is used for expansion.
					String[] requireAttributes = null; // we want everything!
					String[] expandAttributes = new String[] { fLdapConfig.getDlExpandAttr() }; // TODO: we could be lazy and assume it'd be 'mail' ?
					final DistListCollector distListCollector = new DistListCollector();
					fLdapUtil.applyDistListGroupExpansion(groupEmailAddr, requireAttributes, expandAttributes, 500, fCacheManager, distListCollector, fReport );
					// Recipients are reduced to unique address strings before they are returned.
					resolvedGroupMembers = this.toStringAddressSet(distListCollector.finalRecipients);
				} else {
					if ( ! cached.getMemberAddresses().isEmpty() )
					{
						resolvedGroupMembers = new ArrayList<String>();
						resolvedGroupMembers.addAll(cached.getMemberAddresses());
					}
				}
			} catch (AddressException ae) {
				LOG.error("The supplied address ["+groupEmailAddrStr+"] was not valid: " + ae.getLocalizedMessage(), ae);
			}
		}
		return resolvedGroupMembers;
	}
	
	/**
	 * Collapses duplicates through a HashSet: two entries for the same address yield one string.
	 * Order is not kept.
	 */
	private List<String> toStringAddressSet(Collection<InternetAddress> distGroupAddresses)
	{
		HashSet<String> set = new HashSet<String>();
		final Iterator<InternetAddress> iterator = distGroupAddresses.iterator();
		while (iterator.hasNext())
		{
			InternetAddress addr = iterator.next();
			set.add(addr.getAddress());
		}
		List<String> list = new ArrayList<String>();
		list.addAll(set);
		return list;
	}

	public List<LDAPUser> searchWildcarded(String partialLdapFilter)
	{
		List<LDAPUser> ret = null;
		if ( init() )
		{
			try
			{
				ret = fLdapUtil.searchWildcarded(partialLdapFilter);
			} catch (LDAPException | IOException | JEMHEncryptionException ldape)
			{
				final String msg = "LDAP searchWildcarded() with filter ["+partialLdapFilter+"] failed: " + ldape.getLocalizedMessage();
				LOG.error(msg);
				fReport.addMessage("LDAP", "During velocity render: " + msg, ldape);
			}
		}
		return ret;
	}
	
	/**
	 * Copies the list into an array and delegates, so both overloads behave the same.
	 */
	public Map<String, List<Object>> getUserAttributes(String fullLdapFilter, List<String> requiredReturnAtts)
	{
		String[] arr = new String[requiredReturnAtts.size()];
		requiredReturnAtts.toArray(arr);
		return getUserAttributes(fullLdapFilter, arr);
	}
	
	/**
	 * Asks search() for at most one result and returns that entry's attribute map. It returns null
	 * when the search failed, no config was available, or no entry matched.
	 */
	public Map<String, List<Object>> getUserAttributes(String fullLdapFilter, String[] requiredReturnAtts)
	{
		Map<String, Map<String, List<Object>>> ret = search(fullLdapFilter, requiredReturnAtts, 1);
		Map<String, List<Object>> atts = null;
		// search() returns null when the lookup failed
		if ( ret != null && ret.size() == 1 )
		{
			atts = ret.entrySet().iterator().next().getValue();
		}
		return atts;
	}

	public Map<String, Map<String, List<Object>>> search(String fullLdapFilter, String[] requiredReturnAtts, int maxResults)
	{
		Map<String, Map<String, List<Object>>> ret = null;
		try
		{
			// Calls init() for lazy config selection; null is returned when no config is available.
			ret = init() ? fLdapUtil.searchFor(fullLdapFilter, requiredReturnAtts, maxResults) : null;
		} catch (LDAPException | IOException ldape)
		{
			final String msg = "LDAP search() with fullLdapFilter ["+fullLdapFilter+"] and requiredAtts ["+EMHStringUtils.toCSV(requiredReturnAtts)+"] failed: " + ldape.getLocalizedMessage();
			LOG.error(msg);
			fReport.addMessage("LDAP", "During velocity render: " + msg, ldape);
		}
		return ret;
	}
	
	/**
	 * Reports whether a lookup util exists without triggering lazy initialization, so it can be
	 * false before the first lookup even when a config is available.
	 */
	public boolean isSetup()
	{
		return this.fLdapUtil != null;
	}
}
