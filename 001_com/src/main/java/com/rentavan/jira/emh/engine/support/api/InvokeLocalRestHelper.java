package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;

import org.apache.log4j.Logger;

/**
 * Helper for invoking local Jira REST methods
 */
public class InvokeLocalRestHelper {

	private static final Logger LOG = Logger.getLogger(InvokeLocalRestHelper.class);

	/**
	 * Invoke a local Jira REST GET, not outbound also
	 *
	 * @param pathToResource E.g. /rest/scriptrunner/latest/canned/cannedrest?param1=foo
	 * @param runAsUser
	 * @return If null, something may have failed.  Exception should be logged.
	 * @throws Exception
	 */
	public static JSONObject invokeLocalGet(String pathToResource, ApplicationUser runAsUser) throws Exception {
		// Uses a fresh report so callers without one still get a sink for messages.
		return invokeLocalGet(new InboundMailProcessingReport(), pathToResource, runAsUser);
	}

	/**
	 * Calls invokeLocalGet providing the report that should be used.
	 *
	 * @param report Supplied by a listener for output.  If null, a dud report is used.
	 * @param pathToResource
	 * @param runAsUser
	 * @throws Exception
	 */
	public static JSONObject invokeLocalGet(IJEMHInboundReport report, String pathToResource, ApplicationUser runAsUser) throws Exception {

		// A null report is swapped for a fresh one so later report.addMessage calls cannot fail;
		// -1 leaves the connection timeout at its default.
		return invokeLocalGet(report != null ? report : new InboundMailProcessingReport(), pathToResource, runAsUser, -1);

	}

	/**
	 * @param report
	 * @param pathToResource e.g. /rest/servicedesk/1/customer/portal/1/group
	 * @param runAsUser
	 * @param milisecondsToWait - set timeout. If -1 then not set
	 * @throws Exception
	 */
	public static JSONObject invokeLocalGet(IJEMHInboundReport report, String pathToResource, ApplicationUser runAsUser, int milisecondsToWait)  throws Exception {
		// The caller's user is captured first so the finally block can put it back after running
		// as runAsUser.
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser currentUser = jac.getLoggedInUser();
		JSONObject jsonObj = null;
		// Any failure is held here and rethrown only after the original user is restored.
		Exception ex = null;
		try {

			if (runAsUser != null) {
				String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
				String fullUrl = baseUrl + pathToResource;
				String hostname = getHostname(baseUrl);

				LOG.debug("Running invokeLocalRest [" + fullUrl + "] with login context of " + runAsUser);

				// Flip context to run as a user having particular rights
				jac.setLoggedInUser(runAsUser);

				try {
					String asStr = executeCall(fullUrl, hostname, runAsUser, milisecondsToWait);
					// A null body leaves jsonObj null, so the caller gets null.
					if (asStr != null) {

						asStr = asStr.trim();
						// Only bodies starting with "{" are parsed. A JSON array or other text
						// returns null without any log entry.
						if (asStr.startsWith("{")) {
							jsonObj = new JSONObject(asStr);
						} else if (asStr.startsWith("<!DOCTYPE html>")) {
							LOG.error("Got HTML response, expected json:\n" + asStr);
							report.addMessage("General", "invokeLocalRest for " + pathToResource + " got HTML response, expected json");
						}
					}

				} catch (ResponseException re) {
					/**
					 * If this fails then:
					 * 	> The underlying node can't invoke the baseUrl.
					 * 	> Its not on the allowlist.
					 */
					String causedby = re.getCause() != null
							? "\n- caused by -\n" + re.getCause().getLocalizedMessage() + "\n" + EMHStringUtils.getExceptionSnippet(re.getCause())
							: null;
					// The ResponseException is logged at debug and not rethrown, so a failed call
					// shows to the caller only as a null result.
					LOG.debug("invoke local fail for [" + fullUrl + "]  Ensure your JIRA node can invoke into your BaseURL + is in the Allowlist - JEMH-7955 : " + re.getLocalizedMessage()
					+ (causedby != null ? causedby : ""), re);
				}

			} else {
				// No request is made without a run-as user, and null is returned.
				LOG.error("No Jira user resolved through Sender or DefaultReporter.  This is required for TrustedRequests.");
			}
		} catch (Exception e) {
			ex = e;
		} finally {
			// This runs on every path, including failures, so the thread never keeps runAsUser as
			// its logged-in user.
			jac.setLoggedInUser(currentUser);
		}


		if (ex != null) {
			throw ex;
		}

		return jsonObj;
	}

	/**
	 * Sends a trusted-token GET as runAsUser and returns the raw body. runAsUser must not be null
	 * here.
	 */
	private static String executeCall(String fullUrl, String hostname, ApplicationUser runAsUser, int milisecondsToWait) throws com.atlassian.sal.api.net.ResponseException {

		// Get TrustedRequestFactory implementation
		TrustedRequestFactory trf =
				ComponentAccessor.getOSGiComponentInstanceOfType(TrustedRequestFactory.class);

		com.atlassian.sal.api.net.TrustedRequest req =
				trf.createTrustedRequest(Request.MethodType.GET, fullUrl);

		req.addTrustedTokenAuthentication(hostname, runAsUser.getName());

		// -1 is the sentinel for leaving the factory's default timeout in place.
		if (milisecondsToWait != -1) {
			req.setConnectionTimeout(milisecondsToWait);
		}

		String ret = req.execute();

		return ret;
	}

	/** POST into the API
	 *
	 * @param report
	 * @param pathToResource e.g. /rest/servicedesk/1/pages/requesttypes
	 * @param runAsUser
	 * @param payload JSON body to send
	 * @param milisecondsToWait - set timeout. If -1 then not set
	 *
	 * @throws Exception
	 */
	public static void invokeLocalPost(IJEMHInboundReport report, String pathToResource, ApplicationUser runAsUser, JSONObject payload
			, int milisecondsToWait
			) throws Exception {
		// Same user switch and restore as the GET variant. The response body is ignored, and a
		// null runAsUser makes this a silent no-op.
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		ApplicationUser currentUser = jac.getLoggedInUser();

		Exception ex = null;
		try {

			if (runAsUser != null) {
				String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
				String fullUrl = baseUrl + pathToResource;
				String hostname = getHostname(baseUrl);

				LOG.debug("Running invokeLocalRest [" + fullUrl + "] with login context of " + runAsUser);

				// Flip context to run as a user having particular rights
				jac.setLoggedInUser(runAsUser);

				// Get TrustedRequestFactory implementation
				TrustedRequestFactory trf =
						ComponentAccessor.getOSGiComponentInstanceOfType(TrustedRequestFactory.class);

				com.atlassian.sal.api.net.TrustedRequest req =
						trf.createTrustedRequest(Request.MethodType.POST, fullUrl);

				req.addTrustedTokenAuthentication(hostname, runAsUser.getName());

				// The payload is sent as the request entity.
				req.setEntity(payload);

				if (milisecondsToWait != -1) {
					req.setConnectionTimeout(milisecondsToWait);
				}

				req.execute();
			}
		} catch (Exception e) {
			ex = e;
		} finally {
			jac.setLoggedInUser(currentUser);
		}

		if (ex != null) {
			throw ex;
		}

	}

	private static String getHostname(String baseUrl) {
		String hostname = baseUrl;
		int protocolIdx = hostname.indexOf("://");
		if (protocolIdx != -1) {
			hostname = hostname.substring(protocolIdx + 3);
		}
		int portIdx = hostname.indexOf(':');
		// altlassian requires no port
		if (portIdx != -1) {
			hostname = hostname.substring(0, portIdx);
		}
		return hostname;
	}

}
