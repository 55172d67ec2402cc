/*
 * Runs LDAP lookups for administrators over REST against a stored LDAP configuration chosen by
 * numeric id. queryUsers expands a distribution group address into Jira account holders and
 * returns a plain-text report. queryLdap runs a group-expansion query with a caller-supplied
 * filter and attribute lists, and returns the result list as JSON with its query time. Both
 * methods first check authorization, then load the configuration entity through the active object
 * service, turn it into an LdapDetailsDTO and pass that to a new LDAPLookupUtil, so no lookup
 * state is kept between requests.
 */
package com.rentavan.jira.emh.rest.ui.ldap;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResultList;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.MessageMetaDataImpl;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;

import java.util.Set;

import javax.mail.Message;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * REST resource for running LDAP queries.
 */
@Path("/ldap")
@Produces({MediaType.APPLICATION_JSON})
public class LDAPResource extends AbstractJEMHResource
	{
	/**
	 * LOG - log4j logger
	 */
	protected final static Logger LOG = Logger.getLogger(LDAPResource.class);

	/**
	 * fAo - The {@link IJEMHActiveObjectService} instance
	 */
	private IJEMHActiveObjectService fAo;

	/**
	 * fCacheManager - the cache manager instance
	 */
	private IJEMHCacheManager fCacheManager;

	/**
	 * fUserManager - the {@link UserManager} instance for querying user details
	 */
	private UserManager fUserManager;

	// Passed to the MessageMetaDataImpl that gathers the lookup results in queryUsers.
	private IJEMHAuditTrailManager fAuditTrailManager;

	// The same JEMHDataService instance given to the superclass; it is also passed to each
	// LDAPLookupUtil and MessageMetaDataImpl this class creates.
	private JEMHDataService fJemhDataService;
	
	// Used only to build the MessageMetaDataImpl in queryUsers.
	private IJEMHDomainRuleResolver fDomainRuleResolver;

	public LDAPResource(final IJEMHActiveObjectService activeObjectService, final IJEMHAuditTrailManager auditTrailManager, 
			final JEMHDataService data, final JiraDataAccessor jda, @ComponentImport GlobalPermissionManager globalPermissionManager, 
			IJEMHCacheManager cacheManager,
			@ComponentImport PluginLicenseManager plm,
			IJEMHVelocityManager velocityManager,
			IJEMHDomainRuleResolver domainRuleResolver)
		{
		super(activeObjectService, data, jda, ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager, ComponentAccessor.getPermissionManager(), plm, velocityManager);
		this.fAuditTrailManager = auditTrailManager;
		this.fJemhDataService = data;
		this.fAo = activeObjectService;
		this.fCacheManager = cacheManager;
		// Taken from ComponentAccessor rather than the constructor arguments; it turns the user
		// keys gathered by queryUsers into ApplicationUser details.
		this.fUserManager = ComponentAccessor.getUserManager();
		this.fDomainRuleResolver = domainRuleResolver;
		}
	
	// Expands groupAddress through the chosen configuration's distribution group filter and lists
	// the Jira users reached by inherited group membership, one line each, as plain text.
	@GET
	@Path("/users")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresXsrfCheck
	public Response queryUsers(@Context final HttpServletRequest hsr, @QueryParam("ldapConfigId") final String ldapFilterConfig, 
			@QueryParam("groupAddress") final String groupAddress, 
			@QueryParam("expandAttributes") final String expandAttributes)
		{
		// An unauthorized caller gets a 401 with no body, and no LDAP work is done.
		if(!this.isAuthorized())
			{
			return Response.noContent().status(Status.UNAUTHORIZED).build();
			}
		
		//find the filter config
		final long startTime = System.currentTimeMillis();
		// Integer.parseInt throws NumberFormatException when ldapConfigId is absent or not
		// numeric, so the request must carry a numeric id.
		final JEMHLDAPConfigEntity ldapConfigEntity = fAo.getLdapConfigById(Integer.parseInt(ldapFilterConfig));
		final LdapDetailsDTO dto = fAo.getLdapDto(ldapConfigEntity);
		String msg;
		// With no distribution group filter, no lookup runs and the explanatory message is
		// returned with a 200 status, not an error status.
		if(dto.getDlFilter() == null)
			msg = "The LDAP configuration doesn't have a distribution group filter, please fix and retry";
		else
			{
			//resolve the registered users behind the group address
			final LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto, fJemhDataService);
			final Message message = null;
			final IJEMHRuntimeConfig config = null;
			final IJEMHInboundReport report = null;
			// Built with no message, runtime config or inbound report; here it only collects the
			// recipients that the lookup resolves, with a new AuditEventStub as its audit event.
			final MessageMetaDataImpl msgMeta = new MessageMetaDataImpl(fAuditTrailManager, fCacheManager, fJemhDataService, message, 
					config, report, new AuditEventStub(), fDomainRuleResolver);
			// The return value is not used; the resolved users are read back from msgMeta
			// afterwards. An absent expandAttributes is passed as null, as in queryLdap.
			lookupUtil.getUniqueUserList(
					new String[] {groupAddress}, 
					null, expandAttributes == null ? null : expandAttributes.split(","), 1000, msgMeta, null, fCacheManager, null);
			// The duration also covers loading the configuration, because startTime was taken
			// before the entity was fetched.
			final long queryTime = System.currentTimeMillis() - startTime;
			
			final Set<String>uniqueRegisteredUsers = msgMeta.getFinalRecipientUserKeys();
			final StringBuilder str = new StringBuilder();
			// The count in the header is the number of user keys found, including keys that the
			// user manager later cannot resolve.
			str.append("\n").append(uniqueRegisteredUsers.size()).append(" JIRA account holders are referred through LDAP (query duration: ").append(queryTime);
			str.append("mS) by inherited group membership of the distribution address: ").append(groupAddress).append(" :\n");
			int idx = 1;
			for(final String uniqueRegisteredUser : uniqueRegisteredUsers)
				{
				final ApplicationUser aUser = fUserManager.getUserByKey(uniqueRegisteredUser);
				// Keys with no matching user are skipped without using up a number: with three
				// keys of which one is unresolved, the header says 3 and the lines are numbered 1
				// and 2.
				if(aUser != null)
					str.append("\n").append(idx++).append("\t").append(aUser.getEmailAddress()).append(", ").append(aUser.getUsername()).append(", ").append(aUser.getDisplayName());
				}
			msg = str.toString();
			}
		return Response.ok(msg, MediaType.TEXT_PLAIN).build();
		}

	/**
	 * Queries ldap based on the config given
	 * @param ldapFilterConfig - the filter to use i.e. which LDAP server to use
	 * @param ldapFilter - the LDAP filter to match against
	 * @param requiredAttributes - additional attributes to return/show to the client
	 * @param maxResults - the max number of results to return.
	 * @return the result of the LDAP query
	 */
	@POST
	@Path("/query")
	@RequiresXsrfCheck
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
	public Response queryLdap(@Context final HttpServletRequest hsr, 
			@FormParam("atl_token") final String atl_token,
			@FormParam("ldapFilterConfig") final String ldapFilterConfig, 
			@FormParam("ldapFilter") final String ldapFilter,
			@FormParam("requiredAttributes") final String requiredAttributes,
			@FormParam("maxResults") final String maxResults,
			@FormParam("expandAttributes") final String expandAttributes)
		{
		if(!this.isAuthorized())
			{
			return Response.noContent().status(Status.UNAUTHORIZED).build();
			}
		
		// A blank or absent expandAttributes leaves the array null; otherwise it is split on
		// commas and each entry trimmed, so "member, memberOf" gives ["member", "memberOf"].
		String[] expandAttributesArr = null;
		if(expandAttributes != null && expandAttributes.trim().length() > 0)
			{
			expandAttributesArr = expandAttributes.split(",");
			for(int i=0; i < expandAttributesArr.length; i++)
				expandAttributesArr[i] = expandAttributesArr[i].trim();
			}
		
		String[] requiredAttributesArr = null;
		// A blank or absent requiredAttributes leaves requiredAttributesArr null, and in that case
		// the mandatory attributes below are not added.
		if(requiredAttributes != null && requiredAttributes.trim().length() > 0)
			{
			String trimmed = requiredAttributes.trim();
			if(trimmed.length() > 0)
				{
				// The checks are case-insensitive substring tests on the original list, so any
				// attribute whose name contains "mail", such as mailNickname, counts as mail being
				// present. For example, "givenName" becomes
				// "givenName,cn,distinguishedName,objectClass,mail".
				final String lc = trimmed.toLowerCase();
				
				//cn must always be set
				if(!lc.contains("cn"))
					trimmed += ",cn";
				//distinguishedName must always be set
				if(!lc.contains("distinguishedname"))
					trimmed += ",distinguishedName";
				//objectClass must always be set
				if(!lc.contains("objectclass"))
					trimmed += ",objectClass";
				//mail must always be set
				if(!lc.contains("mail"))
					trimmed += ",mail";
				
				// Expand attributes are added to the requested attributes when the original list
				// does not already name them, again tested against the lowercased original text in
				// lc.
				if(expandAttributesArr != null)
					{
					final StringBuilder sb = new StringBuilder(trimmed);
					for(final String s : expandAttributesArr)
						{
						if(!lc.contains(s.toLowerCase()))
							sb.append(",").append(s);
						}
					trimmed = sb.toString();
					}
					
				// Entries are trimmed again because the caller's list may hold spaces after
				// commas.
				requiredAttributesArr = trimmed.split(",");
				for(int i=0; i < requiredAttributesArr.length; i++)
					requiredAttributesArr[i] = requiredAttributesArr[i].trim();
				}
			}
		
		//query LDAP only if a config is selected
		final long startTime = System.currentTimeMillis();
		// The same parse rule as in queryUsers applies to ldapFilterConfig.
		final JEMHLDAPConfigEntity configEntity = fAo.getLdapConfigById(Integer.parseInt(ldapFilterConfig));
		
		if(configEntity != null)
			{
			final LdapDetailsDTO dto = fAo.getLdapDto(configEntity);
			
			final LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto, fJemhDataService);
			// ldapFilter and maxResults must both be present: a null filter fails on trim(), and
			// Long.parseLong throws on a null or non-numeric maxResults.
			final LDAPQueryResultList resultList = lookupUtil.runGroupExpansionQuery(ldapFilter.trim(), requiredAttributesArr, expandAttributesArr, Long.parseLong(maxResults));
			final long queryTime = System.currentTimeMillis() - startTime;
			resultList.setQueryTime(queryTime);
			return Response.ok(resultList, MediaType.APPLICATION_JSON).build();
			}
		// An id that matches no stored configuration gives a 500 response with no body.
		return Response.serverError().build();
		}
	}
