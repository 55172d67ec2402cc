/*
 * Backs the admin licensing page of the add-on: it installs a license, shows license details for
 * the add-on and for the host's installed applications, stores reminder settings and mails a
 * license request. Setters such as setLicense, setRecipients and setNotificationPeriod fill fields
 * that the do-methods then act on, and a successful POST calls getRedirect back to
 * JEMHLicensing.jspa. License, application and support-entity lookups are cached in transient
 * fields for the life of one action instance, so page getters can call them repeatedly. Error
 * texts added here pass through htmlEncode, which is why the error getters are marked HtmlSafe.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JEMHSupport.ResultBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHSupportEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Both GET and POST are allowed for the class, and each do-method narrows this to a single method.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHLicensing extends JEMHTabActionSupport {

	private static final Logger LOG = Logger.getLogger(JEMHLicensing.class);

	public JEMHLicensing(final JiraStaticAccessor accessor,
			final JEMHDataService dataService, final IJEMHActiveObjectService aos,
			final JiraDataAccessor jiraDataAccessor,
			@ComponentImport final ClusterManager jiraClusterManager,
			@ComponentImport final PluginLicenseManager plm, final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
			final IJEMHVelocityManager velocityManager) {
		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
		LOG.info("JEMHLicensing() created");
		fAo = aos;
		// This JEMHSupport instance handles license install, license lookup and app validation for
		// every method below.
		fEmhSupport = new JEMHSupport(aos, dataService, jiraDataAccessor, plm, velocityManager);
		fDh = jiraDataAccessor;
		fJiraClusterManager = jiraClusterManager;
		// This runs once per action instance, before any getter reads license data through
		// fEmhSupport.
		fEmhSupport.refreshCache();
	}

	@Override
	public String getTabClassAddition(final String tabName) {
		// Only the "licensing" tab gets the selected CSS class, and every other tab name yields an
		// empty string.
		return tabName.equals("licensing") ? "aui-nav-selected" : "";
	}

	/**
	 * Default execute method. Marks a freshly installed license when the
	 * "installed" request parameter is present.
	 */
	@Override
	@SupportedMethods(RequestMethod.GET)
	public String doDefault() {
		// doUpdateLicense redirects with installed=true, so the parameter's presence, whatever its
		// value, flags a fresh install for the page.
		if (getRequest().getParameter("installed") != null) {
			fInstalled = true;
		}
		return "success";
	}

	/**
	 * Updates support period and recipients.
	 */
	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdateRecipients() {
		String ret = null;
		// setRecipients fills this list, so a non-empty list means at least one address failed and
		// nothing is saved.
		if (fNotificationRecipientParseErrors.isEmpty()) {
			final JEMHSupportEntity support = fAo.getSupport();
			support.setReminderPeriod(fNotificationPeriod);
			support.setRecipients(fNotificationRecipients);
			support.save();
			getRedirect("/secure/admin/jemh/JEMHLicensing.jspa");
		} else {
			// stay here with error messages
			ret = "success";
		}
		return ret;
	}

	public int getStoredNotificationPeriod() {
		// The reminder period has a floor of 30: a stored 45 yields 45, while a stored 10 or 30
		// yields 30.
		int period = 30;
		// fSupport is loaded here, and getStoredNotificationRecipients and getOffset read that
		// field, seeing null until this method has run.
		if (fSupport == null) {
			fSupport = fAo.getSupport();
			if (fSupport != null) {
				if (fSupport.getReminderPeriod() > 30) {
					period = fSupport.getReminderPeriod();
				}
			}
		}
		return period;
	}

	public String getStoredNotificationRecipients() {
		String csv = null;
		// The result is null when fSupport has not been loaded or no support entity exists.
		if (fSupport != null) {
			csv = fSupport.getRecipients();
		}
		return csv;
	}

	public void setNotificationPeriod(final String period) {
		// Integer.valueOf throws NumberFormatException on non-numeric input.
		fNotificationPeriod = Integer.valueOf(period);
	}

	public void setRecipients(final String recipients) {
		// Each comma-separated part is parsed strictly on its own, and every failing part adds one
		// error naming that part and the parser's message.
		final String[] addrArr = recipients.split(",");
		for (final String anAddr : addrArr) {
			try {
				InternetAddress.parse(anAddr, true);
			} catch (final AddressException e) {
				fNotificationRecipientParseErrors.add("Problem with address ["
						+ anAddr + "] : " + e.getLocalizedMessage());
			}
		}
		// Any error keeps the previous recipients, so a bad list never replaces them, and
		// doUpdateRecipients then sees the errors and stays on the page.
		if (fNotificationRecipientParseErrors.isEmpty()) {
			// don't override the good list
			fNotificationRecipients = recipients;
		}
	}

	public List<String> getNotificationRecipientParseErrors() {
		return fNotificationRecipientParseErrors;
	}

	// The result is the expiry date minus the reminder offset: expiry on day 100 of the year with
	// a period of 45 gives day 55. It is null when no license detail can be read.
	public Date getPreExpiryNotification() {
		Date ret = null;
		try {
			final Date expiryDate = fEmhSupport.getLicenseDetail()
					.getExpiryDate();
			int offset = 30;
			offset = getOffset(offset);
			final Calendar instance = Calendar.getInstance();
			instance.setTime(expiryDate);
			instance.add(Calendar.DAY_OF_YEAR, -offset);
			ret = instance.getTime();
		} catch (final Exception e) {
			// no license detail available, leave null
		}
		return ret;
	}

	private int getOffset(int offset) {
		try {
			// A null fSupport throws NullPointerException here, which is caught below and leaves
			// the default of 30.
			if (fSupport.getReminderPeriod() > 30) {
				offset = fSupport.getReminderPeriod();
			}
		} catch (final NullPointerException e) {
			// no pref set
		}
		return offset;
	}

	public String[] getUniqueForwardRecipients() {
		// The HashSet collapses profiles that share a forward user or an address, so each email
		// appears once, in no set order.
		final Set<String> users = new HashSet<String>();
		final UserManager um = ComponentAccessor.getUserManager();
		final List<JEMHProfileEntity> allProfiles = fAo.getAllProfiles();
		for (final JEMHProfileEntity jemhProfileEntity : allProfiles) {
			final String username = jemhProfileEntity.getConfiguration()
					.getForwardUser();
			// The forward user value is looked up as a user key, and users that cannot be resolved
			// are skipped.
			final ApplicationUser aUser = um.getUserByKey(username);
			if (aUser != null) {
				users.add(aUser.getEmailAddress());
			}
		}
		String[] arr = new String[users.size()];
		arr = users.toArray(arr);
		return arr;
	}

	public String[] getAdditionalRecipients() {
		// This returns null rather than an empty array when no recipients are stored or fSupport
		// is not loaded.
		String[] ret = null;
		final String curr = getStoredNotificationRecipients();
		if (curr != null) {
			ret = curr.split(",");
		}
		return ret;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdateLicense() {
		String ret = null;
		try {
			// installLicense throws on rejected text; its message is escaped into the page errors,
			// and the action renders "success" instead of redirecting.
			fEmhSupport.installLicense(fLicenseText, getLoggedInUser());
			fLicenseDetail = fEmhSupport.getLicenseDetail();
			// atl_token carries the XSRF form token across the redirect, and doDefault reads
			// installed=true.
			getRedirect("/secure/admin/jemh/JEMHLicensing.jspa?installed=true&atl_token="
					+ getFormToken());
		} catch (final Exception e) {
			// report the installation problem and stay on the page
			addErrorMessage(htmlEncode(e.getLocalizedMessage()));
			ret = "success";
		}
		return ret;
	}

	public List<ResultBean> getInstalledApplicationLicenses() {
		// validateApps runs at most once per action instance, and doEvalLicenseRequest and
		// getActiveJiraLicenseDetail reuse the cached list.
		if (fApps == null) {
			fApps = fEmhSupport.validateApps();
		}
		return fApps;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doEvalLicenseRequest() {
		// The mail goes to the fixed request address, and the current user is both sender and CC,
		// so they receive a copy.
		final Email licenseRequest = new Email(LICENSE_REQUEST_ADDRESS);
		licenseRequest.addHeader("X-JEMH-NOTIFICATION", "true");
		licenseRequest.setCc(getLoggedInUser().getEmailAddress());
		licenseRequest.setFrom(getLoggedInUser().getEmailAddress());
		licenseRequest.setSubject(LICENSE_REQUEST_SUBJECT);
		final StringBuilder sb = new StringBuilder();
		sb.append("[JEMH License request]\n\n");
		sb.append("The following are the JIRA 7.0+ applications installed in the instance:\n\n");
		final List<ResultBean> allApps = getInstalledApplicationLicenses();
		// Apps are numbered from 1 in the body, for example "1 : description *LARGEST*" for the
		// largest license.
		int i = 1;
		for (final ResultBean bean : allApps) {
			sb.append(i++).append(" : ").append(bean.getApplicationDescription());
			if (bean.isLargest()) {
				sb.append(" *LARGEST*");
			}
			sb.append("\n");
			sb.append("licenseSize: ").append(bean.getUsers());
			if (bean.getJsdAgents() > 0) {
				sb.append(" (jsdAgents: ").append(bean.getJsdAgents())
						.append(")");
			}
			sb.append("\n");
			sb.append("organisation: ").append(bean.getOrganisation())
					.append("\n");
			sb.append("serverId: ").append(bean.getServerId()).append("\n");
			sb.append("licenseDescription: ").append(bean.getDescription())
					.append("\n");
			// A user count of 0 or less is written as an unlimited evaluation instead of the
			// license type.
			if (bean.getUsers() > 0) {
				sb.append("licenseType: ").append(bean.getLicenseType())
						.append("\n");
			} else {
				sb.append("licenseType: unlimited - evaluation\n");
			}
		}
		sb.append("\ncontactName : ")
				.append(getLoggedInUser().getDisplayName()).append(", ");
		sb.append("contactEmail: ").append(getLoggedInUser().getEmailAddress())
				.append("\n");
		licenseRequest.setBody(sb.toString());
		final List<SMTPMailServer> servers = ComponentAccessor
				.getMailServerManager().getSmtpMailServers();
		// Servers are tried in order and the loop stops at the first successful send. Each failure
		// adds an "email" field error, so errors can remain even when a later server succeeded.
		for (final SMTPMailServer smtpMailServer : servers) {
			LOG.info("Trying mail sever: " + smtpMailServer);
			try {
				smtpMailServer.send(licenseRequest);
				LOG.info("JEMH License request sent");
				break;
			} catch (final Exception e) {
				LOG.error("Failed to send license request through mail server ["
						+ smtpMailServer.getName()
						+ "] : "
						+ e.getLocalizedMessage());
				addError("email", htmlEncode(e.getLocalizedMessage()));
			}
		}
		// The request is marked as made whether or not any server accepted the mail, including
		// when no SMTP server is configured.
		setLicenseRequested("true");
		return "success";
	}

	/**
	 * Finds Jira license which is the largest of the apps installed on the
	 * server.
	 */
	public LicenseDetails getActiveJiraLicenseDetail() {
		// The result is null when no bean is flagged largest or no installed license has a
		// matching description.
		LicenseDetails details = null;
		final List<ResultBean> allLicenses = getInstalledApplicationLicenses();
		final Set<LicenseDetails> allApps = fDh.getInstalledApplicationLicenses();
		for (final ResultBean resultBean : allLicenses) {
			// Only the first bean flagged largest is used, and the outer break ends the search
			// whether or not a description matched.
			if (resultBean.isLargest()) {
				final String desc = resultBean.getDescription();
				for (final LicenseDetails anAppDetail : allApps) {
					if (anAppDetail.getDescription().equals(desc)) {
						details = anAppDetail;
						break;
					}
				}
				break;
			}
		}
		return details;
	}

	/**
	 * Returns number of users that can be licensed with the current jira based
	 * on largest user license tier installed so far.
	 * 
	 * @param details
	 */
	public int getUserTier(final LicenseDetails details) {
		int tier = 0;
		// When the service desk agent count is present, it decides the tier; otherwise the Jira
		// license's user limit is used as is.
		final String jsdNumRoleCountStr = details.getJiraLicense().getProperty(
				"com.atlassian.servicedesk.numRoleCount");
		if (jsdNumRoleCountStr != null) {
			// parseInt throws NumberFormatException if the property is not numeric.
			final int agents = Integer.parseInt(jsdNumRoleCountStr);
			// Agent counts map to user tiers: for example, 10 or 15 agents give 50, 25 give 100
			// and 250 give 2000.
			switch (agents) {
			case 3:
			case 5:
				tier = TWENTYFIVE;
				break;
			case 10:
				tier = FIFTY;
				break;
			case 15:
				tier = FIFTY;
				break;
			case 25:
				tier = ONEHUNDRED;
				break;
			case 50:
				tier = TWOFIFTY;
				break;
			case 100:
				tier = FIVEHUNDRED;
				break;
			case 250:
				tier = TWOTHOU;
				break;
			default:
				// Any other agent count gives -1 for an evaluation license and 10000 otherwise.
				tier = details.isEvaluation() ? -1 : TENTHOU; // unlimited eval
			}
		} else {
			// haven't broken down the agents versus the JIRA user tiers, so err
			// on assuming the JIRA user license covers the agents included in
			// the bundle
			tier = details.getJiraLicense().getMaximumNumberOfUsers();
		}
		return tier;
	}

	/**
	 * Simply forwards the call to the support object which manages the
	 * License.
	 */
	public LicenseDetail getLicenseObject() {
		// The detail is cached after the first success, while a failed lookup stays null, so each
		// later call tries again.
		if (fLicenseDetail == null) {
			try {
				fLicenseDetail = fEmhSupport.getLicenseDetail();
			} catch (final Exception le) {
				// Only expiry messages flag the license as failed and store an escaped message for
				// the page; any other exception just leaves the result null.
				if (le.getLocalizedMessage().indexOf(
						"License Certificate has expired") != -1
						|| le.getLocalizedMessage().indexOf(
								"TIMEBOMB license expired") != -1) {
					fFailMessage = htmlEncode(le.getLocalizedMessage());
					fExpired = true;
				}
			}
		}
		return fLicenseDetail;
	}

	@Override
	@HtmlSafe
	public Map<String, String> getErrors() {
		return super.getErrors();
	}

	@Override
	@HtmlSafe
	public Collection<String> getErrorMessages() {
		return super.getErrorMessages();
	}

	public String getLicenseRequestEmailSubject() {
		return LICENSE_REQUEST_SUBJECT;
	}

	public JiraDataAccessor getJiraDataAccessor() {
		return fDh;
	}

	public long getTotalUserCount() {
		return ComponentAccessor.getUserManager().getTotalUserCount();
	}

	public long getActiveUserCount() {
		// This counts billable users through LicenseCountService, unlike getTotalUserCount, which
		// counts every user.
		return ComponentAccessor.getComponent(LicenseCountService.class)
				.totalBillableUsers();
	}

	public void setLicense(final String text) {
		fLicenseText = text;
	}

	public String getLicense() {
		return fLicenseText;
	}

	public void setInstalled(final String wasInstalled) {
		fInstalled = Boolean.parseBoolean(wasInstalled);
	}

	public void setLicenseRequested(final String request) {
		fLicenseRequested = Boolean.parseBoolean(request);
	}

	public final boolean isInstalled() {
		return fInstalled;
	}

	public final boolean isWebEval() {
		// This call loads and caches fLicenseDetail, so the field read on the next line is the
		// same object.
		final LicenseDetail obj = getLicenseObject();
		if (obj != null) {
			// The license counts as a web evaluation when it carries an evaluation expiry, and the
			// result is false when no detail could be loaded.
			return fLicenseDetail.getEvaluationExpiry() != null;
		} else {
			return false;
		}
	}

	/**
	 * Describes state of an invalid license mid configuration.
	 */
	public boolean isLicenseFail() {
		return fExpired;
	}

	@HtmlSafe
	public String getFailMessage() {
		return fFailMessage;
	}

	/**
	 * Describes if a license request has been attempted.
	 */
	public boolean isLicenseRequested() {
		return fLicenseRequested;
	}

	public String getLicenseRequestEmailAddress() {
		return LICENSE_REQUEST_ADDRESS;
	}

	public ClusterManager getClusterManager() {
		return fJiraClusterManager;
	}

	public boolean isSame(final String one, final String other) {
		boolean same = false;
		// The comparison is trimmed and case-insensitive, and either value being null gives false,
		// so " Abc" and "abc " are the same.
		if (one != null && other != null) {
			same = one.trim().equalsIgnoreCase(other.trim());
		}
		return same;
	}

	public boolean isDeveloper(final JiraLicense license) {
		return license.getLicenseType() == LicenseType.DEVELOPER;
	}

	public boolean isCommunity(final JiraLicense license) {
		return license.getLicenseType() == LicenseType.COMMUNITY;
	}

	public boolean isNonProfit(final JiraLicense license) {
		return license.getLicenseType() == LicenseType.NON_PROFIT;
	}

	public boolean isOpenSource(final JiraLicense license) {
		return license.getLicenseType() == LicenseType.OPEN_SOURCE;
	}

	public boolean isAcademic(final JiraLicense license) {
		return license.getLicenseType() == LicenseType.ACADEMIC;
	}

	public final boolean isDCVersionaAndLicensePresent() {
		// Marketplace license presence is checked only when Jira is cluster licensed and this is
		// the DC build; any other combination gives false.
		if (fDh.isJiraClusterLicensed() && fEmhSupport.isDcBuild()) {
			return isMarketplaceLicensePresent();
		}
		return false;
	}

	public final boolean isEditionMismatch() {
		// This is true when exactly one of cluster licensing and the DC build holds, meaning the
		// add-on edition does not match the Jira edition.
		return (fDh.isJiraClusterLicensed() && !fEmhSupport.isDcBuild())
				|| (!fDh.isJiraClusterLicensed() && fEmhSupport.isDcBuild());
	}

	public boolean isDcBuild() {
		return fEmhSupport.isDcBuild();
	}

	// Null passes through. Otherwise the five HTML-special characters are escaped, so "<b>"
	// becomes "&lt;b&gt;".
	private static String htmlEncode(final String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static final long serialVersionUID = -8281967001938161130L;
	private static final String LICENSE_REQUEST_ADDRESS = "sales@vendor.example";
	private static final String LICENSE_REQUEST_SUBJECT = "JEMH license request";
	// The transient fields hold services and per-instance caches and are left out of
	// serialization; the form values below them are not transient.
	private transient IJEMHActiveObjectService fAo;
	private transient JEMHSupport fEmhSupport;
	private transient JiraDataAccessor fDh;
	private transient ClusterManager fJiraClusterManager;
	// A null value means the apps have not been validated yet for this instance.
	private transient List<ResultBean> fApps = null;
	private transient LicenseDetail fLicenseDetail;
	// Only getStoredNotificationPeriod assigns this field.
	private transient JEMHSupportEntity fSupport;
	private String fLicenseText;
	private boolean fInstalled;
	private boolean fLicenseRequested;
	// Only getLicenseObject sets this, and only on an expiry failure.
	private boolean fExpired;
	private String fFailMessage;
	// This stays null unless setNotificationPeriod has run.
	private Integer fNotificationPeriod;
	private String fNotificationRecipients;
	
	/**
	 * Records any parsing issues.
	 */
	private List<String> fNotificationRecipientParseErrors = new ArrayList<String>();

	// user tiers derived from service desk agent counts
	private static final int TWENTYFIVE = 25;
	private static final int FIFTY = 50;
	private static final int ONEHUNDRED = 100;
	private static final int TWOFIFTY = 250;
	private static final int FIVEHUNDRED = 500;
	private static final int TWOTHOU = 2000;
	private static final int TENTHOU = 10000;

}
