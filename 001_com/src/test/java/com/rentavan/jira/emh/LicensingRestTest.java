/*
 * Checks the plugin's licensing REST resources on a host with no licence installed. licenceState
 * fetches the state JSON as a given user and requires a 200 before parsing it, while apply posts a
 * licence text as admin and hands back the raw response. The tests read the reported state, show
 * that licence texts are refused and leave the state unlicensed, and check that the public status
 * resources refuse the request. They then build the support class the status resource reads and
 * look at what it would report.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Licensing: the licence state the plugin manager's stand-in gives (no licence), as the licensing
 * resource reports it to an administrator and as the public status resource finds it behind its
 * check; a licence text handed in is refused.
 */
public class LicensingRestTest
{
	/**
	 * Fails on any status but 200, so callers pass only users allowed to read the state.
	 */
	private static JsonNode licenceState(String user) throws Exception
	{
		HttpResponse<String> response = StartedHost.get("/rest/jemh/1.0/api/license/licenseState", user);
		assertEquals(200, response.statusCode());
		return new ObjectMapper().readTree(response.body());
	}

	private static HttpResponse<String> apply(String licence) throws Exception
	{
		// Sent as the form field licenseKey; the response is returned unchecked so each caller
		// asserts its own status and body.
		return ConfigFixture.postForm("/rest/jemh/1.0/api/license/applyLicense", "admin", "licenseKey", licence);
	}

	@Test
	public void licenceStateReportsNoLicence() throws Exception
	{
		JsonNode state = licenceState("admin");
		assertEquals(false, state.get("jemhLicensed").getBooleanValue());
		assertEquals(false, state.get("jemhDcBuild").getBooleanValue());
		// licenseError is present in the JSON but null when no licence is installed.
		assertTrue(state.get("licenseError").isNull());
		// Only administrators may read the state; another user is refused with 401.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/api/license/licenseState", "fred").statusCode());
	}

	@Test
	public void aLicenceTextIsRefusedAndNothingIsInstalled() throws Exception
	{
		HttpResponse<String> refused = apply("AAABLicenceText");
		assertEquals(400, refused.statusCode());
		assertEquals("The license was not installed: licenses for this add-on are installed through the plugin manager (UPM)",
				refused.body());
		// An empty text is refused before any install is tried, with a message of its own.
		HttpResponse<String> empty = apply("");
		assertEquals(400, empty.statusCode());
		assertEquals("No license given", empty.body());
		// After both refusals the state is still unlicensed, so nothing was installed.
		assertEquals(false, licenceState("admin").get("jemhLicensed").getBooleanValue());
	}

	@Test
	public void publicStatusRefusesUnlicensedAndBehindTheCheckFindsNoLicence() throws Exception
	{
		// Both public status resources refuse before reading anything, since the host has no
		// licence.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/public/status/license", "admin").statusCode());
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/public/status/processing", "admin").statusCode());
		// what the resource reads once its check has passed: no licence detail (it answers 404), no host application licence
		JEMHSupport support = new JEMHSupport(StartedHost.component(IJEMHActiveObjectService.class),
				StartedHost.component(JEMHDataService.class), StartedHost.component(JiraDataAccessor.class),
				StartedHost.component(PluginLicenseManager.class), StartedHost.component(IJEMHVelocityManager.class));
		assertNull(support.getLicenseDetail());
		assertTrue(support.validateApps().isEmpty());
	}
}
