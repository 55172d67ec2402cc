/*
 * Serves an anonymous GET endpoint that a signup confirmation link calls with an id. After a fixed
 * pause, it asks the signup manager to release the messages held for that id and answers with a
 * plain-text sentence. Every outcome, including the two caught failures, is reported as HTTP 200
 * with the text as the body, so a caller must read the body to tell success from failure.
 */
package com.rentavan.jira.emh.rest.api.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHUserSignupManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

@Path("/user")
@AnonymousAllowed
public class User extends AbstractJEMHResource {
	protected static final Logger LOG = Logger.getLogger(User.class);

	private IJEMHUserSignupManager fUserSignupManager;

	/**
	 * Only the signup manager is kept here; the other services, plus the authentication context
	 * and permission manager looked up from ComponentAccessor, are handed to the superclass.
	 */
	public User(IJEMHActiveObjectService activeObjectService, JEMHDataService dataService,
			@ComponentImport GlobalPermissionManager globalPermissionManager,
			@ComponentImport PluginLicenseManager plm, JiraDataAccessor jiraDataAccessor,
			IJEMHUserSignupManager userSignupManager,
			IJEMHVelocityManager velocityManager) {
		super(activeObjectService, dataService, jiraDataAccessor,
				ComponentAccessor.getJiraAuthenticationContext(), globalPermissionManager,
				ComponentAccessor.getPermissionManager(), plm,
				velocityManager);
		this.fUserSignupManager = userSignupManager;
	}

	@GET
	@Path("/signup/confirm")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response userSignupConfirm(@Context HttpServletRequest req, @QueryParam("id") String id)
			throws InterruptedException {
		
		LOG.info("/signup/confirm called, id provided: " + id);
		// fixed delay before the held messages are released
		Thread.sleep(5000L);
		
		String msg = null;
		
		try {
			List<String> messages = null;
			// The id goes to the manager as received, even when the query parameter is absent and
			// id is null; the manager's result may be null or empty, and both cases are handled
			// below.
			messages = fUserSignupManager.releaseMessages(id);
			
			if (messages != null && !messages.isEmpty()) {
				// A single message is named by its title; with three messages, for example, the
				// reply reads "Thanks, your 3 messages have been released."
				if (messages.size() == 1) {
					msg = "Thanks, your message titled '" + messages.iterator().next() + "' has been released.";
				} else {
					msg = "Thanks, your " + messages.size() + " messages have been released.";
				}
			} else {
				// A null result and an empty list get the same reply, which asks the user to
				// resubmit.
				msg = "Thanks, but no messages could be found, perhaps this response was outside the required window.  Please resubmit?";
			}
		} catch (IllegalArgumentException e) {
			msg = "Oops. Something went wrong (See JEMH Log for more information): " + e.getLocalizedMessage();
			LOG.error(msg, e);
		} catch (UserCreationException e) {
			// This failure also appends an exception snippet after a blank line, so the plain-text
			// reply shows the cause as well as the message.
			msg = "Oops. User creation failed (See JEMH Log for more information): " + e.getLocalizedMessage()
					+ "\n\n" + EMHStringUtils.getExceptionSnippet(e);
			LOG.error(msg, e);
		}
        return Response.status(Status.OK).type(MediaType.TEXT_PLAIN).entity(msg).build();
	}

}
