/*
 * Checks two services on a freshly started host. The status resource fills its processing status
 * from the healthcheck service's last-receipt date and error and from the host's outbound mail
 * settings. The compatibility service answers whether a new project component, or null, is
 * archived. The fill method is reached by reflection, so the resource's public entry point is not
 * called.
 */
package com.rentavan.jira.emh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.rest.publicapi.ProcessingStatusBean;
import com.rentavan.jira.emh.rest.publicapi.StatusResource;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The healthcheck and the Jira compatibility service on the host that runs them: what the public
 * processing status reports behind its licence check, and whether a component of the host is
 * archived.
 */
public class HealthcheckAndCompatibilityTest
{
	@BeforeClass
	public static void freshHost() throws Exception
	{
		StartedHost.fresh();
	}

	@Test
	public void processingStatusReportsTheLastReceiptAndTheHostsMailSettings() throws Exception
	{
		IJEMHHealthcheckService healthcheck = StartedHost.component(IJEMHHealthcheckService.class);
		// The receipt is set 26 hours back, and the status reports 1 day and 26 hours, so both
		// counts cover the whole span; hours is not the remainder after days.
		healthcheck.setLastMessageReceivedDate(new Date(System.currentTimeMillis() - 26L * 60 * 60 * 1000));
		healthcheck.setLastMessageReceivedError("Folder closed");
		StatusResource resource = StartedHost.get().createModule(StatusResource.class);
		// populateProcessingStatus is not public, so it is found by its exact parameter type and
		// made accessible before being invoked.
		Method populate = StatusResource.class.getDeclaredMethod("populateProcessingStatus", ProcessingStatusBean.class);
		populate.setAccessible(true);
		ProcessingStatusBean status = new ProcessingStatusBean();

		populate.invoke(resource, status);

		assertEquals(1, status.getDaysSinceLastMessageReceived());
		assertEquals(26, status.getHoursSinceLastMessageReceived());
		assertEquals("Folder closed", status.getLastMessageReceivedError());
		// No send date was recorded, so the last-sent field stays null.
		assertNull(status.getLastMessageSent());
		// the host's outbox is its SMTP server
		assertTrue(status.isJiraOutboundMailServerDefined());
		assertTrue(status.isJiraOutboundMailEnabled());
	}

	@Test
	public void aComponentOfThisHostIsNotArchived() throws Exception
	{
		JiraCompatibilityService compatibility = StartedHost.component(JiraCompatibilityService.class);
		// Creates a new component in project TEST with a null description, lead admin and assignee
		// type 0; being new, it must not read as archived.
		assertFalse(compatibility.isComponentArchived(StartedHost.component(ProjectComponentManager.class).create("Printers", null, "admin", 0,
				ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getId())));
		// A null component must be answered with false rather than an exception.
		assertFalse(compatibility.isComponentArchived(null));
	}
}
