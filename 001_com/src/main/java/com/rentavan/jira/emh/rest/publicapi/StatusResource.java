/*
 * Serves two authorized GET endpoints under /public/status, each of which fills a status bean and
 * returns it as the response entity. The license endpoint combines the support helper's license
 * detail, the stored support entity's reminder settings and the app the helper flags as largest,
 * and answers 404 when no license detail is found. The processing endpoint reports the last
 * received and sent message times and errors from the health check service, the listener
 * configuration, and Jira's outbound mail settings. Both endpoints answer 401 when isAuthorized
 * fails, and all dates go through formatDate so they share one UTC format.
 */
package com.rentavan.jira.emh.rest.publicapi;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHHealthcheckService;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.LicenseDetail;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHSupportEntity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;

@Path("/public/status")
@PublicApi
public class StatusResource extends AbstractJEMHResource {

	/**
	 * Supplies the stored support entity for reminder settings and the listener configuration for
	 * the processing report.
	 */
	private IJEMHActiveObjectService fAos;
	private IJEMHHealthcheckService fHealthcheck;
	private MailServerManager fMailServerManager;
	private JiraStaticAccessor fJsa;

	/**
	 * The base class gets the authentication context and permission managers from
	 * ComponentAccessor; the remaining services are kept for the status lookups.
	 */
	public StatusResource(IJEMHActiveObjectService aos, JEMHDataService data,
				JiraDataAccessor jda, JiraStaticAccessor jsa, @ComponentImport MailServerManager mailServerManager,
				@ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager, IJEMHHealthcheckService healthcheck) {
		super(aos, data, jda, ComponentAccessor.getJiraAuthenticationContext(),
				ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(),
				plm, velocityManager);
		this.fAos = aos;
		this.fJsa = jsa;
		this.fMailServerManager = mailServerManager;
		this.fHealthcheck = healthcheck;
	}

	@RequiresXsrfCheck
	@GET
	@Path("/license")
	public Response getLicenseStatus() {
		Response ret = null;
		if (isAuthorized()) {
			LicenseStatusBean lsb = new LicenseStatusBean();
			populateLicenseStatus(lsb);
			// Only a non-null license detail sets the present flag, so a missing license yields a
			// 404 with no body.
			if (lsb.isLicensePresent()) {
				ret = Response.ok(lsb).build();
			} else {
				ret = Response.status(Response.Status.NOT_FOUND).build();
			}
		} else {
			ret = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return ret;
	}

	private void populateLicenseStatus(LicenseStatusBean lsb) {
		JEMHSupport support = getJEMHSupport();

		// find the largest parent app
		JEMHSupport.ResultBean largestApp = null;
		List<JEMHSupport.ResultBean> allApps = support.validateApps();
		// If more than one app is flagged as largest, the last one in the list wins; if none is
		// flagged, largestApp stays null.
		for (JEMHSupport.ResultBean aResultBean : allApps) {
			if (aResultBean.isLargest()) {
				largestApp = aResultBean;
			}
		}

		try {
			LicenseDetail detail = support.getLicenseDetail();
			
			if (detail != null) {
				lsb.setLicensePresent(true);

				// if it has not thrown until now then the license is considered valid.
				lsb.setLicenseValid(true);
				lsb.setDaysToExpiry(support.getDaysToExpiry());
				lsb.setDueToExpire(support.isDueToExpire());

				lsb.setExpiryDate(formatDate(detail.getExpiryDate()));
				// Compares the expiry against the current time when the request is handled,
				// separately from the days-to-expiry count the helper computes.
				lsb.setExpired(detail.getExpiryDate().before(new Date()));
				lsb.setOrganisation(detail.getOrganisation());
				lsb.setServerId(detail.getServerId());
				lsb.setLicenseType(detail.getLicenseType());
				// The user limit is sent as its decimal text, for example 500 becomes "500".
				lsb.setJemhTier("" + detail.getUserLimit());
			}
			else {
				lsb.setLicensePresent(false);	
			}
		}
		catch (Exception e) {
			lsb.setLicenseValid(false);
			lsb.setErrorMessage(e.getLocalizedMessage());
			// The finally block still runs after this return, so reminder and parent-application
			// fields are filled even when the license lookup fails.
			return;
		}
		finally {
			// Runs on all three paths (license present, absent or failed), so these fields never
			// depend on the license outcome.
			JEMHSupportEntity supportEntity = fAos.getSupport();
			if (supportEntity != null) {
				int reminderPeriod = supportEntity.getReminderPeriod();
				Timestamp reminderSent = supportEntity.getExpiryReminderSent();

				// an unset reminder period defaults to 30
				lsb.setJemhReminderPeriod(reminderPeriod == 0 ? 30 : reminderPeriod);
				if (reminderSent != null) {
					lsb.setJemhReminderSentDate(formatDate(new Date(reminderSent.getTime())));
				}
			} 

			// With no largest app found, every parent-application field stays unset.
			if (largestApp != null) {
				lsb.setParentApplicationType(largestApp.getApplicationDescription());
				lsb.setParentApplicationLicense(largestApp.getLicenseType());
				lsb.setParentApplicationTier(""+largestApp.getUsers());
				lsb.setParentApplicationOrganisation(largestApp.getOrganisation());
				lsb.setParentApplicationServerId(largestApp.getServerId());
				// A zero agent count leaves the JSD agents field unset rather than sending "0".
				if (largestApp.getJsdAgents() != 0) {
					lsb.setParentApplicationJSDAgents(""+largestApp.getJsdAgents());
				}
				lsb.setLicenseSizeMismatch(largestApp.isLicenseSizeMismatch());
				lsb.setLicenseTypeMismatch(largestApp.isLicenseTypeMismatch());
				lsb.setLicenseOrganisationMismatch(largestApp.isOrganisationMismatch());
			}
		}
	}

	/**
	 * Builds a new formatter on each call and forces UTC, so the output is year-month-day, a
	 * literal '@', 24-hour hour:minute and a literal Z, whatever the server's zone is.
	 */
	private String formatDate(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'@'HH:mm'Z'", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(d);
	}

	@RequiresXsrfCheck
	@GET
	@Path("/processing")
	public Response getProcessingStatus() {
		Response ret = null;
		if (isAuthorized()) {
			ProcessingStatusBean proc = new ProcessingStatusBean();
			populateProcessingStatus(proc);
			ret = Response.ok(proc).build();
		} else {
			ret = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return ret;
	}

	private void populateProcessingStatus(ProcessingStatusBean proc) {
		Date lastMessageReceived = fHealthcheck.getLastMessageReceivedDate();
		// A missing date is sent as null, and the elapsed-time fields below are then left unset.
		proc.setLastMessageReceived(lastMessageReceived != null ? formatDate(lastMessageReceived) : null);
		String lastMessageReceivedError = fHealthcheck.getLastMessageReceivedError();
		proc.setLastMessageReceivedError(lastMessageReceivedError);
		if (lastMessageReceived != null) {
			Interval interval = new Interval(new Instant(lastMessageReceived.getTime()), new Instant());
			Duration dur = interval.toDuration();
			// Each figure is the full elapsed time in its own unit, not a remainder: 26 hours
			// since the last message gives 1 day, 26 hours and 1560 minutes.
			proc.setDaysSinceLastMessageReceived(dur.getStandardDays());
			proc.setHoursSinceLastMessageReceived(dur.getStandardHours());
			proc.setMinutesSinceLastMessageReceived(dur.getStandardMinutes());
		}

		Date lastMessageSent = fHealthcheck.getLastMessageSentDate();
		proc.setLastMessageSent(lastMessageSent != null ? formatDate(lastMessageSent) : null);
		String lastMessageSentError = fHealthcheck.getLastMessageSentError();
		proc.setLastMessageSentError(lastMessageSentError);
		if (lastMessageSent != null) {
			Interval interval = new Interval(new Instant(lastMessageSent.getTime()), new Instant());
			Duration dur = interval.toDuration();
			proc.setDaysSinceLastMessageSent(dur.getStandardDays());
			proc.setHoursSinceLastMessageSent(dur.getStandardHours());
			proc.setMinutesSinceLastMessageSent(dur.getStandardMinutes());
		}

		JEMHLsnConfigEntity eventListenerConfig = fAos.getListenerConfiguration();
		boolean jemhEventlistenerEnabled = eventListenerConfig.isListenerEnabled();
		proc.setJemhEventListenerEnabled(jemhEventlistenerEnabled);

		// Reports whether a default SMTP server exists; the next line separately reports whether
		// Jira has sending turned on.
		proc.setJiraOutboundMailServerDefined(fMailServerManager.isDefaultSMTPMailServerDefined());
		proc.setJiraOutboundMailEnabled(fJsa.getMailSettings().send().isEnabled());
	}

}
