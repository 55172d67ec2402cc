package com.rentavan.jira.emh.engine.support;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.Organisation;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.action.LicenseDetail;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHSupportEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * The licence state of the add-on, as the plugin manager's (UPM) licence for it says, and the licences of the host
 * applications it is installed beside. Support is enabled only while the plugin manager holds a valid licence.
 */
public class JEMHSupport {

	private static final Logger LOG = Logger.getLogger(JEMHSupport.class);

	/**
	 * The text of an expired licence failure; callers recognise an expired licence by it.
	 */
	public static final String EXPIRED_MSG = "License Certificate has expired";

	private static final String JSD_AGENTS_PROPERTY = "com.atlassian.servicedesk.numRoleCount";

	/**
	 * Reminder days used while none (or one of 30 or less) is stored.
	 */
	private static final int DEFAULT_REMINDER_PERIOD = 30;

	private final IJEMHActiveObjectService fAos;
	private final JiraDataAccessor fJiraDataAccessor;
	private final PluginLicenseManager fPlm;
	private final IJEMHVelocityManager fVelocityManager;

	/**
	 * The licence as last read from the plugin manager, null until read.
	 */
	private Option<PluginLicense> fLicense;

	public JEMHSupport(IJEMHActiveObjectService aos, JEMHDataService dataService, JiraDataAccessor jiraDataAccessor,
			PluginLicenseManager plm, IJEMHVelocityManager velocityManager) {
		fAos = aos;
		fJiraDataAccessor = jiraDataAccessor;
		fPlm = plm;
		fVelocityManager = velocityManager;
	}

	/**
	 * Reads the licence again from the plugin manager.
	 */
	public void refreshCache() {
		fLicense = fPlm.getLicense();
	}

	private PluginLicense getLicense() {
		if (fLicense == null) {
			refreshCache();
		}
		return fLicense.isDefined() ? fLicense.get() : null;
	}

	/**
	 * @return true only while the plugin manager holds a licence for the add-on that it reports valid
	 */
	public boolean isSupportEnabled() {
		final PluginLicense license = getLicense();
		return license != null && license.isValid();
	}

	/**
	 * @return true if the licence is a Data Center one
	 */
	public boolean isDcBuild() {
		final PluginLicense license = getLicense();
		return license != null && license.isDataCenter();
	}

	public boolean isEval() {
		final PluginLicense license = getLicense();
		return license != null && license.isEvaluation();
	}

	public boolean isExpired() {
		final PluginLicense license = getLicense();
		if (license == null) {
			return false;
		}
		final Date expiry = getExpiry(license);
		return isError(license, LicenseError.EXPIRED) || (expiry != null && expiry.before(new Date()));
	}

	/**
	 * @return true if the licence expires within the stored reminder period (30 days unless a longer one is
	 *         stored) and has not expired yet
	 */
	public boolean isDueToExpire() {
		final PluginLicense license = getLicense();
		if (license == null || getExpiry(license) == null || isExpired()) {
			return false;
		}
		int period = DEFAULT_REMINDER_PERIOD;
		final JEMHSupportEntity supportEntity = fAos.getSupport();
		if (supportEntity != null && supportEntity.getReminderPeriod() > DEFAULT_REMINDER_PERIOD) {
			period = supportEntity.getReminderPeriod();
		}
		return getDaysToExpiry() <= period;
	}

	/**
	 * @return whole days from now to the licence expiry, negative once expired, 0 without a licence or expiry
	 */
	public int getDaysToExpiry() {
		final PluginLicense license = getLicense();
		final Date expiry = license != null ? getExpiry(license) : null;
		if (expiry == null) {
			return 0;
		}
		return (int) TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis());
	}

	/**
	 * @return the licence expiry in the host's date format, empty without a licence or expiry
	 */
	public String getExpiryDate() {
		final PluginLicense license = getLicense();
		final Date expiry = license != null ? getExpiry(license) : null;
		return expiry != null ? fVelocityManager.getDateFormat().format(expiry) : "";
	}

	/**
	 * @return true if a licence is installed in the plugin manager and it reports no error
	 */
	public boolean isMarketplaceEnabled() {
		final PluginLicense license = getLicense();
		return license != null && !license.getError().isDefined();
	}

	public String getMarketplaceType() {
		final PluginLicense license = getLicense();
		return license != null && license.getLicenseType() != null ? license.getLicenseType().name() : null;
	}

	public String getMarketplaceSen() {
		final PluginLicense license = getLicense();
		return license != null && license.getSupportEntitlementNumber().isDefined() ? license.getSupportEntitlementNumber().get() : null;
	}

	public String getMarketplaceExpiry() {
		final PluginLicense license = getLicense();
		return license != null && getExpiry(license) != null ? getExpiryDate() : null;
	}

	public String getMarketplaceError() {
		final PluginLicense license = getLicense();
		return license != null && license.getError().isDefined() ? license.getError().get().name() : null;
	}

	/**
	 * @return the licence summarised, or null when no licence is installed
	 * @throws IllegalStateException
	 *             when the plugin manager reports an error for the licence
	 */
	public LicenseDetail getLicenseDetail() {
		final PluginLicense license = getLicense();
		if (license == null) {
			return null;
		}
		if (license.getError().isDefined()) {
			final LicenseError error = license.getError().get();
			throw new IllegalStateException(error == LicenseError.EXPIRED ? EXPIRED_MSG : "License invalid: " + error.name());
		}
		final LicenseDetail detail = new LicenseDetail();
		if (license.getOrganization() != null) {
			detail.setOrganisation(license.getOrganization().getName());
		}
		if (license.getPurchaseDate() != null) {
			detail.setDatePurchased(license.getPurchaseDate().toDate());
		}
		detail.setExpiryDate(getExpiry(license));
		if (license.isEvaluation() && license.getExpiryDate().isDefined()) {
			detail.setEvaluationExpiry(license.getExpiryDate().get().toDate());
		}
		detail.setLicenseType(license.getLicenseType() != null ? license.getLicenseType().name() : null);
		detail.setServerId(fJiraDataAccessor.getServerId());
		// no user limit is unlimited
		detail.setUserLimit(license.getMaximumNumberOfUsers().isDefined() ? license.getMaximumNumberOfUsers().get() : Integer.MAX_VALUE);
		return detail;
	}

	/**
	 * The licence of the add-on is installed in the plugin manager, not here: a licence text handed in is refused.
	 *
	 * @throws IllegalArgumentException
	 *             when no licence text is given
	 * @throws IllegalStateException
	 *             always otherwise
	 */
	public void installLicense(String licenseText, ApplicationUser user) {
		if (licenseText == null || licenseText.trim().isEmpty()) {
			throw new IllegalArgumentException("No license given");
		}
		LOG.warn("License install refused (user: " + (user != null ? user.getName() : null) + "): licenses are installed through the plugin manager");
		refreshCache();
		throw new IllegalStateException("The license was not installed: licenses for this add-on are installed through the plugin manager (UPM)");
	}

	public IJEMHCacheManager getCacheManager() {
		return fAos.getCacheManager();
	}

	/**
	 * Lists the licences of the installed host applications, marks the one with the most users as the largest,
	 * and says where each differs from the add-on's licence (none differs while the add-on has no licence).
	 */
	public List<ResultBean> validateApps() {
		final PluginLicense license = getLicense();
		final List<ResultBean> ret = new ArrayList<>();
		ResultBean largest = null;
		for (final LicenseDetails details : fJiraDataAccessor.getInstalledApplicationLicenses()) {
			final JiraLicense jiraLicense = details.getJiraLicense();
			final ResultBean bean = new ResultBean();
			final StringBuilder apps = new StringBuilder();
			if (details.getLicensedApplications() != null) {
				for (final ApplicationKey key : details.getLicensedApplications().getKeys()) {
					apps.append(apps.length() > 0 ? ", " : "").append(key.value());
				}
			}
			bean.fApplicationDescription = apps.toString();
			bean.fDescription = details.getDescription();
			bean.fServerId = fJiraDataAccessor.getServerId();
			if (jiraLicense != null) {
				bean.fUsers = jiraLicense.getMaximumNumberOfUsers();
				final Organisation org = jiraLicense.getOrganisation();
				bean.fOrganisation = org != null ? org.getName() : null;
				bean.fLicenseType = jiraLicense.getLicenseType() != null ? jiraLicense.getLicenseType().name() : null;
				final String agents = jiraLicense.getProperty(JSD_AGENTS_PROPERTY);
				if (agents != null) {
					try {
						bean.fJsdAgents = Integer.parseInt(agents.trim());
					} catch (final NumberFormatException e) {
						LOG.warn("Unreadable agent count [" + agents + "] in license: " + details.getDescription());
					}
				}
			}
			if (license != null) {
				final int pluginUsers = license.getMaximumNumberOfUsers().isDefined() ? license.getMaximumNumberOfUsers().get() : -1;
				bean.fLicenseSizeMismatch = pluginUsers != bean.fUsers;
				bean.fLicenseTypeMismatch = license.getLicenseType() == null || bean.fLicenseType == null
						|| !license.getLicenseType().name().equals(bean.fLicenseType);
				final String pluginOrg = license.getOrganization() != null ? license.getOrganization().getName() : null;
				bean.fOrganisationMismatch = pluginOrg == null || bean.fOrganisation == null || !pluginOrg.trim().equalsIgnoreCase(bean.fOrganisation.trim());
			}
			if (largest == null || bean.fUsers > largest.fUsers) {
				largest = bean;
			}
			ret.add(bean);
		}
		if (largest != null) {
			largest.fLargest = true;
		}
		return ret;
	}

	/**
	 * The expiry of the licence: its own (evaluation or subscription) expiry, else the end of its maintenance.
	 */
	private static Date getExpiry(PluginLicense license) {
		final Option<DateTime> expiry = license.getExpiryDate().isDefined() ? license.getExpiryDate() : license.getMaintenanceExpiryDate();
		return expiry.isDefined() ? expiry.get().toDate() : null;
	}

	private static boolean isError(PluginLicense license, LicenseError error) {
		return license.getError().isDefined() && license.getError().get() == error;
	}

	/**
	 * One installed host application licence, as validateApps reports it.
	 */
	public static class ResultBean {
		private String fApplicationDescription;
		private String fDescription;
		private String fOrganisation;
		private String fServerId;
		private String fLicenseType;
		private int fUsers;
		private int fJsdAgents;
		private boolean fLargest;
		private boolean fLicenseSizeMismatch;
		private boolean fLicenseTypeMismatch;
		private boolean fOrganisationMismatch;

		public String getApplicationDescription() {
			return fApplicationDescription;
		}

		public String getDescription() {
			return fDescription;
		}

		public String getOrganisation() {
			return fOrganisation;
		}

		public String getServerId() {
			return fServerId;
		}

		public String getLicenseType() {
			return fLicenseType;
		}

		public int getUsers() {
			return fUsers;
		}

		public int getJsdAgents() {
			return fJsdAgents;
		}

		public boolean isLargest() {
			return fLargest;
		}

		public boolean isLicenseSizeMismatch() {
			return fLicenseSizeMismatch;
		}

		public boolean isLicenseTypeMismatch() {
			return fLicenseTypeMismatch;
		}

		public boolean isOrganisationMismatch() {
			return fOrganisationMismatch;
		}
	}
}
