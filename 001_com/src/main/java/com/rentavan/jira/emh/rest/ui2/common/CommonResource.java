/*
 * Resolves a free-form user identifier to a Jira user and returns that user's small avatar URL and
 * username for the UI. The lookup tries, in order, user key, lowercased username, numeric entity
 * id and then email address, and the first match ends the search. Each step runs only while no
 * user has been found yet. Unauthorized callers get 401, and a null identifier or no match gives
 * 304 with no body. The constructor passes platform services up to AbstractJEMHResource and keeps
 * the user manager and static accessor for the lookups.
 */
package com.rentavan.jira.emh.rest.ui2.common;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Optional;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/common")
public class CommonResource extends AbstractJEMHResource {

	private static final Logger LOG = LoggerFactory.getLogger(CommonResource.class);

	private final IJEMHActiveObjectService fAos;
	private final IJEMHCacheManager fCacheManager;
	/**
	 * Serves the key, name and id lookups in getUserContent.
	 */
	private final UserManager fUserManager;
	/**
	 * Provides the avatar service used to build the returned URL.
	 */
	private final JiraStaticAccessor fJiraStaticAccessor;
	
	public CommonResource(	IJEMHActiveObjectService aos,
							JEMHDataService data,
							JiraDataAccessor jda,
							@ComponentImport PluginLicenseManager plm,
							@ComponentImport UserManager userManager,
							@ComponentImport GlobalPermissionManager globalPermissionManager,
							IJEMHVelocityManager velocityManager,
							IJEMHCacheManager cacheManager,
							JiraStaticAccessor jiraStaticAccessor)
	{
		super(	aos,
				data,
				jda,
				ComponentAccessor.getJiraAuthenticationContext(),
				globalPermissionManager,
				ComponentAccessor.getPermissionManager(),
				plm,
				velocityManager);
		this.fAos = aos;
		this.fCacheManager = cacheManager;
		this.fUserManager = userManager;
		this.fJiraStaticAccessor = jiraStaticAccessor;
	}
	
	@GET
    @Path("/getUserContent")
    @RequiresXsrfCheck
    public Response getUserContent( @QueryParam("userIdentifier") String userIdentifier, @QueryParam("atl_token") String atl_token ) {
    	// The check comes from AbstractJEMHResource and runs before any user data is touched.
    	if ( !isAuthorized() ) {
    		return Response.status(Response.Status.UNAUTHORIZED).build();
    	}
		// This default stands when userIdentifier is null or every lookup fails, so the client
		// sees 304 rather than 404.
		Response response = Response.notModified().build();

		if ( userIdentifier != null ) {
			/*
			 * First try with key
			 */ 
			ApplicationUser aUser = fUserManager.getUserByKey(userIdentifier);
			// Only after the key lookup fails is the identifier tried as a username, lowercased,
			// so "JSmith" finds the user named "jsmith".
			if ( aUser == null ) {
				/*
				 * Next, try with username (lowercase)
				 */
				aUser = fUserManager.getUserByName(userIdentifier.toLowerCase());
			}
			
			/*
			 * Next, try looking up by entityId
			 */
			if ( aUser == null ) {
				try {
					// A numeric identifier such as "10100" is tried as an entity id. A non-numeric
					// value, or one beyond int range such as "3000000000", throws, is logged, and
					// the search goes on to the email step.
					int userId = Integer.parseInt(userIdentifier);
					Optional<ApplicationUser> userById = fUserManager.getUserById(	(long) userId );
					if ( userById.isPresent() ) {
						aUser = userById.get();
					}
				} catch (NumberFormatException numberFormatException) {
					LOG.error("Unable to parse userIdentifier as integer");
				}
			}
			
			/*
			 * Finally, if email address check by that
			 */
			if ( aUser == null && userIdentifier.indexOf('@') != -1 ) {
				// Only identifiers containing '@' reach this step.
				try {
					InternetAddress internetAddress = new  InternetAddress(userIdentifier);
					String userEmailAddress = internetAddress.getAddress();

					if ( userEmailAddress != null ) {
						UserSearchService userSearchService = 
								ComponentAccessor.getComponent(UserSearchService.class);
						Iterable<ApplicationUser> matchingUsers = userSearchService.findUsersByEmail(userEmailAddress);
						
						// Inactive accounts are skipped, and the first active one wins, so when
						// several accounts share an email the search service's iteration order
						// decides.
						for ( ApplicationUser appUser : matchingUsers ) {
							if ( appUser != null && appUser.isActive() ) {
								aUser = appUser;
								break;
							}
						}
					}
				} catch (AddressException addressException) {
					LOG.error("Unable to lookup user as email address, Error: "+addressException.getLocalizedMessage(), addressException.getLocalizedMessage());
				}

			}
			
			if ( aUser == null ) {
				LOG.debug("No user could be found by Key, Name, ID, or Email for ["+userIdentifier+"]");
			} else {
				// The avatar URL is resolved as seen by the logged-in user, at small size.
				// toASCIIString escapes any non-ASCII characters.
				String avatarUrl = this.fJiraStaticAccessor.getAvatarService().getAvatarAbsoluteURL(getLoggedInUser(), aUser, Avatar.Size.SMALL).toASCIIString();
				// The username is returned whichever lookup matched, even when the identifier was
				// a key, id or email.
				UserContentUIBean userContentUIBean = new UserContentUIBean(avatarUrl, aUser.getUsername());
				response = Response.ok(userContentUIBean).build();
			}
		}
    	
    	return response;
	}
}
