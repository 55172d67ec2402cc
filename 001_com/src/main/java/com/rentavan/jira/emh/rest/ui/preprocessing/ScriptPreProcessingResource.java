/*
 * Serves REST endpoints that preview pre-processing scripts against a stored test mail.
 * renderHeaderPreview matches the requested engine name against the installed engines, loads the
 * test case by id and passes the raw mail bytes, with the header filter and a fresh report, to the
 * script engine manager. The body preview endpoint only logs when the caller is authorized. Both
 * endpoints answer HTTP 200, and problems surface only as logs or exception text in the bean.
 */
package com.rentavan.jira.emh.rest.ui.preprocessing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.preproc.ScriptPreProcResultBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * This resource is used for the power user UI part that allows the user to try
 * out their rules on the Header of an inbound mail.
 *
 */
@Path("/scriptpreproc")
public class ScriptPreProcessingResource extends AbstractJEMHResource {

	private static final Logger LOG = Logger.getLogger(ScriptPreProcessingResource.class);
	/**
	 * Used both to list the installed script engines and to run the header script.
	 */
	private final IJEMHScriptEngineManager fSem;
	private final IJEMHActiveObjectService fAos;
	private final JEMHDataService fDataService;

	/**
	 * Two JEMHDataService parameters arrive: jemhDataService goes to the superclass, while
	 * dataService is kept for reading test mail content.
	 */
	public ScriptPreProcessingResource(IJEMHActiveObjectService aos, JEMHDataService jemhDataService,
			JiraDataAccessor jda, @ComponentImport PluginLicenseManager plm, IJEMHScriptEngineManager sem,
			JEMHDataService dataService, IJEMHVelocityManager velocityManager) {
		super(aos, jemhDataService, jda, ComponentAccessor.getJiraAuthenticationContext(),
				ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm,
				velocityManager);
		fSem = sem;
		fAos = aos;
		fDataService = dataService;
	}

	/**
	 * Body script preview; not implemented yet, always returns an empty response.
	 */
	@POST
	@Path("/bodypreview")
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	@RequiresXsrfCheck
	public Response renderBodyPreview(@Context HttpServletRequest hsr) {
		if (isAuthorized()) {
			LOG.debug("TODO:  Body Script Pre Proc REST.");
		}
		// The authorized and refused paths both end here with HTTP 200 and a null entity; a
		// refused caller gets no error text.
		return Response.ok(null).build();
	}

	/**
	 * Runs the given header script against the selected test case mail, using the
	 * matching installed script engine.
	 * 
	 * @return a ScriptPreProcResultBean with the script outcome, or an exception
	 *         message when the caller is not authorized.
	 */

	@POST
	@Path("/headerpreview")
	@RequiresXsrfCheck
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response renderHeaderPreview(@Context HttpServletRequest hsr, @FormParam("testCaseId") String testCaseId,
			@FormParam("scriptLanguage") String scriptLanguage, @FormParam("scriptEngine") String scriptEngine,
			@FormParam("matchingHeaders") String matchingHeaders, @FormParam("scriptContent") String headerScript) {
		// Starts empty; a missing engine list, a missing engine name, no matching engine or a
		// missing test case each return this empty bean without exception text.
		ScriptPreProcResultBean resultsBean = new ScriptPreProcResultBean();

		if (isAuthorized()) {
			try {
				List<ScriptBean> installedScriptEngines = fSem.getInstalledScriptEngines();
				if ((installedScriptEngines != null) && (scriptEngine != null)) {
					ScriptBean matchedEngine = null;
					String availEngine = null;
					// Linear scan in which the first installed engine whose name equals the
					// trimmed request wins; the comparison is case-sensitive, so " js " matches
					// "js" but not "JS".
					for (ScriptBean installedScriptEngine : installedScriptEngines) {
						availEngine = installedScriptEngine.getEngine();
						if (availEngine.equals(scriptEngine.trim())) {
							matchedEngine = installedScriptEngine;
							LOG.debug("Matching Script Engine: " + matchedEngine);
							break;
						}
					}
					if (matchedEngine != null) {
						// Find TestCase
						JEMHTestCaseEmailEntity testCaseEmailById = fAos
								.getTestCaseEmailById(Integer.valueOf(testCaseId));
						// Integer.valueOf above throws for a null or non-numeric testCaseId, which
						// the catch turns into exception text; a numeric id with no stored test
						// case reaches the else branch instead.
						if (testCaseEmailById != null) {
							// The profile comes from the test case itself, not from the request,
							// so the script runs under the profile stored on that test case.
							int profileId = testCaseEmailById.getProfileId();

							byte[] testMailContent = fDataService.getTestMailContent(testCaseEmailById);
							IJEMHInboundReport report = new InboundMailProcessingReport();
							// The bean returned by the engine manager replaces the empty one and
							// is what the caller receives.
							resultsBean = fSem.runPreProcHeaderScript(headerScript, matchingHeaders, matchedEngine,
									testMailContent, profileId, report);

						} else {
							LOG.debug("Selected TestCase is null, cannot run script");
						}

					} else {
						LOG.error("No Matching Script Engine found using engine: " + scriptEngine);
					}
				} else {
					LOG.debug("Unable to find Selected Script Engine, cannot run script");
				}
			} catch (Exception e) {
				// The failure is logged with its cause. The caller gets the bean as it stood
				// before the failure, with the exception text set.
				LOG.error("Unable to process header Script", e);
				resultsBean.setException("Unable to process header Script: " + e.getMessage());
			}
		} else {
			// Refused callers get no script run, only this message in an otherwise empty bean.
			resultsBean.setException("You are not authorized for this service");
		}
		return Response.ok(resultsBean).build();
	}

}
