/*
 * Runs a directive set identified by a token through an anonymous GET endpoint and reports the
 * outcome as JSON or HTML. After a fixed two-second pause, the token goes to the shared directive
 * set processor. A SUCCESS status yields either a JSON map of the result's fields or HTML rendered
 * by the message manager. Any other status, a DirectiveSetException or any other exception is
 * routed to one of two getErrorResponse overloads, which pass on either a message string or the
 * exception. Every response built here carries HTTP 200, so callers must read the body to tell
 * success from failure.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager;
import com.rentavan.jira.emh.service.DirectiveSetException;
import com.rentavan.jira.emh.service.DirectiveSetResult;
import com.rentavan.jira.emh.service.IJEMHDirectiveSetProcessor;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/public/directiveset")
@PublicApi
public class DirectiveSetResource extends AbstractJEMHResource {
	
	private static final Logger LOG = Logger.getLogger(DirectiveSetResource.class);
	
	private final IJEMHMessageManager fMessageManager;

	//the shared Jemh component controlling the directive set processing
	private final IJEMHDirectiveSetProcessor fJemhDirectiveSetProcessor;
	/**
	 * Supplies the privileged user that is handed to the HTML renderer on both the success path
	 * and the error paths.
	 */
	private final DefaultDirectiveSetLinkManager fDefaultDirectiveSetLinkManager;//the class to get the Default Privileged User
	
	public DirectiveSetResource(IJEMHActiveObjectService aos
			, JEMHDataService data
			, JiraDataAccessor jda
			, JemhStaticAccessor jemhAccessor
			, IJEMHMessageManager messageManager
			, @ComponentImport PluginLicenseManager plm
			, IJEMHDirectiveSetProcessor jemhDirectiveSetProcessor
			, DefaultDirectiveSetLinkManager defaultDirectiveSetLinkManager) {

		// The velocity manager for the base class is taken from the static accessor rather than
		// injected directly.
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(), ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, jemhAccessor.getVelocityManager());
		this.fMessageManager = messageManager;
		this.fJemhDirectiveSetProcessor = jemhDirectiveSetProcessor;
		this.fDefaultDirectiveSetLinkManager = defaultDirectiveSetLinkManager;
	}

	/**
	 * Passes the tokenStr to the directive set processor to be invoked.
	 * The result is a short html message (or JSON) describing the activity that has taken place by its execution
	 * @param tokenStr the directive set token
	 * @param useJsonResponse whether to respond with JSON instead of html
	 * @return Success or an Error
	 * @throws InterruptedException if interrupted during the initial delay
	 */
	@GET
	@Path("/invoke")
	@AnonymousAllowed
	@Produces({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
	@XsrfProtectionExcluded
	public Response getRelatedTestCaseIssue(@QueryParam("token") String tokenStr
			, @QueryParam("json") boolean useJsonResponse) throws InterruptedException {
		
		//delay for 2 seconds
		try
		{
		    // The pause runs before the token is examined, so every call, valid or not, takes at
		    // least two seconds.
		    Thread.sleep(2000);
		}
		catch(InterruptedException e1)
		{
		    LOG.debug("interrupted", e1);
		    // Rethrowing means no response is built here; the interruption propagates to the
		    // caller declared by the method signature.
		    throw e1;
		}
		
		Response response;
		try {
			
			DirectiveSetResult result = fJemhDirectiveSetProcessor.invoke(tokenStr);
			// Comparing from the constant side means a null status simply falls to the error
			// branch; a null result instead throws and is caught by the generic handler below.
			if (IJEMHDirectiveSetProcessor.StatusType.SUCCESS.equals(result.getStatus())) {
				if (useJsonResponse) {
					// All values are strings, including the literal "true" for success; the error
					// JSON uses a different key, "jemhError", with no "success" entry.
					HashMap<String, String> amap = new HashMap<String, String>();
					amap.put("success", "true");
					amap.put("issueKey", result.getIssueKey());
					amap.put("directives", result.getDirectives());
					amap.put("name", result.getName());
					amap.put("description", result.getDescription());

					response = Response.ok(amap, MediaType.APPLICATION_JSON).build();
				} else {
					// The audit event comes from the result's test case handler, whereas every
					// error path passes a null event.
					String html = this.fMessageManager.renderDirectiveSetResponse(result.getLink(), result.getTestCaseHandler().getAuditEvent(), fDefaultDirectiveSetLinkManager.getPrivilegedUser(), null);
					response = Response.ok(html).build();					
				}
			} else {
				// A plain failure status carries only a message, so the String overload is chosen
				// with the result's link.
				response = getErrorResponse(useJsonResponse, result.getLink(), null, result.getMessage());				
			}
			
		} catch (DirectiveSetException e) {
			//log any DS exceptions
			LOG.error(e.getMessage());
			// The exception carries its own link, which lets the HTML error page still refer to
			// the directive set.
			response = getErrorResponse(useJsonResponse, e.getLink(), null, e);
		} catch (Exception e) {
			//return any unexpected exceptions in the response
			LOG.error(e.getMessage());
			// No link is known for unexpected failures, so both link and event are null.
			response = getErrorResponse(useJsonResponse, null, null, e);
		}
		
		return response;
	}

	/**
	 * The message reaches only the JSON body; in HTML mode the renderer receives the link, event
	 * and fallback user with a null exception.
	 */
	private Response getErrorResponse(boolean useJsonResponse, JEMHDirectiveSetLinkEntity link, JEMHAuditEventEntity event, String message) {
		Response response;
		ApplicationUser fallbackUser = fDefaultDirectiveSetLinkManager.getPrivilegedUser();
		
		if (useJsonResponse) {
			HashMap<String, String> amap = new HashMap<String, String>();
			amap.put("jemhError", message);

			response = Response.ok(amap, MediaType.APPLICATION_JSON).build();
		} else {
			String html = this.fMessageManager.renderDirectiveSetResponse(link, event, fallbackUser, null);
			response = Response.ok(html).build();					
		}
		return response;
	}

	/**
	 * In JSON mode the value is exc.getMessage(), which may be null; in HTML mode the exception
	 * itself is given to the renderer.
	 */
	private Response getErrorResponse(boolean useJsonResponse, JEMHDirectiveSetLinkEntity link, JEMHAuditEventEntity event, Exception exc) {
		Response response;
		ApplicationUser fallbackUser = fDefaultDirectiveSetLinkManager.getPrivilegedUser();
		
		if (useJsonResponse) {
			HashMap<String, String> amap = new HashMap<String, String>();
			amap.put("jemhError", exc.getMessage());

			response = Response.ok(amap, MediaType.APPLICATION_JSON).build();
		} else {
			String html = this.fMessageManager.renderDirectiveSetResponse(link, event, fallbackUser, exc);
			response = Response.ok(html).build();					
		}
		return response;
	}

}
