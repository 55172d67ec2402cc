package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.Test;

import standin.Host;

/**
 * The start: the host loads the plug-in (tables, components, REST, web actions, mail handler) and
 * the licence check refuses, as the UPM stand-in holds no licence.
 */
public class HostStartTest
{
	@Test
	public void tablesExistAndTheProfileListIsReadable() throws Exception
	{
		assertTrue(StartedHost.component(IJEMHActiveObjectService.class).getAllProfiles().isEmpty());
	}

	@Test
	public void restAnswersWithoutLicenceWhereTheResourceChecksNoneAndRefusesWhereItDoes() throws Exception
	{
		// a project resource checks only the caller's rights on the project
		assertEquals(200, StartedHost.get("/rest/jemh/1.0/project/auditing/auditevent/latest/TEST", "admin").statusCode());
		assertEquals(401, StartedHost.get("/rest/jemh/latest/project/auditing/auditevent/latest/TEST", "fred").statusCode());
		// an admin resource asks for the licence too
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/public/status/license", "admin").statusCode());
		// a wrong password is refused before any resource runs
		assertEquals(401, StartedHost.send(StartedHost.request("/rest/jemh/1.0/public/status/license", null)
				.header("Authorization", "Basic YWRtaW46d3Jvbmc=").GET()).statusCode());
	}

	@Test
	public void licensingScreenRendersWithNoLicence() throws Exception
	{
		HttpResponse<String> page = StartedHost.get("/secure/admin/jemh/JEMHLicensing.jspa", "admin");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("id=\"licence-state\""));
		assertTrue(page.body().contains("JEMHLicensing!updateLicense.jspa"));
	}

	@Test
	public void unlicensedHandlerLeavesMailInItsFolder() throws Exception
	{
		Host host = StartedHost.get();
		File mail = new File(host.getSettings().getMailFolder(), "start-test.eml");
		Files.writeString(mail.toPath(), "From: fred@example.com\r\nTo: jira@example.com\r\nSubject: start\r\n"
				+ "Message-ID: <start-test@example.com>\r\n\r\nA mail.\r\n");
		assertEquals(0, host.getMailPoller().poll());
		assertTrue(mail.exists());
		mail.delete();
	}
}
