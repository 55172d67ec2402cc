/*
 * Gives plugin code one place to read build metadata and Jira system settings. The constructor
 * loads the version, plugin key, build date, data-center flag and API versions from a properties
 * file, found through up to three class loaders. It then looks up Jira's application properties
 * and time-tracking configuration. The option getters read from those application properties,
 * licensing and marketplace queries delegate to the support object passed in, and duration
 * utilities are built lazily and cached. The parameter map is simply held for callers through
 * setParams and getParams.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.engine.support.JEMHSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DefaultJEMHSystemConfigHelper implements IJEMHSystemConfigHelper {

	private Logger LOG = Logger.getLogger(DefaultJEMHSystemConfigHelper.class);

	private com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;

	private TimeTrackingConfiguration fTimeTrackingConfiguration;

	private Map<String, String> fParams;

	private static final String JEMH_VERSION_FILENAME = "com/rentavan/jira/jemh/jemh-version.properties";
	private static final String JEMH_PLUGIN_KEY = "pluginKey";
	private static final String JEMH_VERSION_KEY = "pluginVersion";
	private static final String JEMH_BUILD_DATE_KEY = "buildDate";
	private static final String JEMH_API_VERSION_KEY = "jemhApiVersion";
	private static final String JIRA_API_VERSION_KEY = "jiraApiVersion";
	private static final String JEMH_BUILD_IS_DC = "build.dc";
	
	/**
	 * These defaults remain when no properties file is found. If a file is found but a key is
	 * missing, that field becomes null instead, because getProperty returns null.
	 */
	private String JEMH_BUILD_DATE = "?";
	private String JEMH_VERSION = "?";
	private boolean JEMH_BUILD_DC = false;
	private String JEMH_PLUGIN = "?";
	private String JEMH_API_VERSION = "?";
	private String JIRA_API_VERSION = "?";
	
	private JiraDurationUtils fJiraDurationUtils;

	/**
	 * Starts true; validateSelection uses it to decide whether to filter field processor names.
	 */
	private boolean fIsLicensed = true;
	
	private JEMHSupport fSupport;
	
	public DefaultJEMHSystemConfigHelper(JEMHSupport support) {
		fSupport = support;
		// Try-with-resources closes the stream. A read failure is logged and leaves the fields at
		// their defaults.
		try (InputStream in = getVersionFile()) {
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				JEMH_PLUGIN = p.getProperty(JEMH_PLUGIN_KEY);
				JEMH_VERSION = p.getProperty(JEMH_VERSION_KEY);
				JEMH_BUILD_DATE = p.getProperty(JEMH_BUILD_DATE_KEY);
				// parseBoolean returns true only for the text true, ignoring case, so a missing
				// key gives false.
				JEMH_BUILD_DC = Boolean.parseBoolean(p.getProperty(JEMH_BUILD_IS_DC));
				JEMH_API_VERSION = p.getProperty(JEMH_API_VERSION_KEY);
				JIRA_API_VERSION = p.getProperty(JIRA_API_VERSION_KEY);
			} else {
				LOG.error("Unable to load JEMH version properties");
			}
		} catch (IOException | NullPointerException | IllegalStateException e) {
			LOG.error(e);
		}	  

		// If either lookup throws, the fields stay null. isExternalUserManagementEnabled is the
		// only option getter here that checks for that case.
		try {
			fApplicationProperties = ComponentAccessor.getApplicationProperties();
			fTimeTrackingConfiguration = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
		} catch (Exception e) {
			//components may be unavailable, leave them unset
		}
	}

	private InputStream getVersionFile() {
		// Tries the class-aware ClassLoaderUtils lookup first, then this class's loader, then the
		// thread context loader, and returns the first stream found or null.
		InputStream in = ClassLoaderUtils.getResourceAsStream(JEMH_VERSION_FILENAME, this.getClass());
		if (in == null) {
			in = this.getClass().getClassLoader().getResourceAsStream(JEMH_VERSION_FILENAME);
		}
		if (in == null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(JEMH_VERSION_FILENAME);
		}
		return in;
	}

	@Override
	public void setParams(Map<String, String> params) {
		fParams = params;
	}

	@Override
	public ApplicationProperties getApplicationProperties() {
		return fApplicationProperties;
	}

	@Override
	public String getApplicationProperty(String key) {
		//value not a definite, may be null.
		return fApplicationProperties.getString(key);
	}

	@Override
	public Map<String, String> getParams() {
		return fParams;
	}

	@Override
	public String getJemhVersion() {
		return JEMH_VERSION;
	}

	@Override
	public String getJemhPluginKey() {
		return JEMH_PLUGIN;
	}

	@Override
	public String getJemhApiVersion() {
		return JEMH_API_VERSION;
	}

	@Override
	public boolean isJemhBuildDc() {
		return JEMH_BUILD_DC;
	}

	@Override
	public boolean isJemhSnapshot() {
		// For example, a.b-SNAPSHOT matches directly. a.b.12 gives micro 12, which is numeric, so
		// false. a.b.12-RC1 gives micro 12-RC1, which is not numeric, so true. With no dot,
		// lastIndexOf gives -1, so the whole version string is tested, and the default ? counts as
		// a snapshot.
		boolean isSnapshot = JEMH_VERSION.contains("SNAPSHOT");
		if (!isSnapshot) {
			//RC versions
			String micro = JEMH_VERSION.substring(JEMH_VERSION.lastIndexOf('.') + 1);
			// A version ending in a dot leaves an empty micro part and is not counted as a
			// snapshot.
			if (micro.length() > 0) {
				try {
					Integer.parseInt(micro);
				} catch (NumberFormatException nfe) {
					LOG.info("Non numeric microVal in version, determined as an RC or similar");
					isSnapshot = true;
				}
			}
		}

		return isSnapshot;
	}

	@Override
	public boolean isExternalUserManagementEnabled() {
		boolean extUserMgmt = false;
		// Unlike the other option getters, this one returns false when the properties are
		// unavailable or the lookup throws.
		if (fApplicationProperties != null) {
			try {
				extUserMgmt = fApplicationProperties.getOption("jira.option.user.externalmanagement");
			} catch (Exception e) {
				//option lookup failure is treated as disabled
			}
		}
		return extUserMgmt;
	}

	@Override
	public boolean isUnassignableIssuesEnabled() {
		return fApplicationProperties.getOption("jira.option.allowunassigned");
	}

	@Override
	public boolean isIssueWatchingEnabled() {
		return fApplicationProperties.getOption("jira.option.watching");
	}

	@Override
	public boolean isIssueVotingEnabled() {
		return fApplicationProperties.getOption("jira.option.voting");
	}

	@Override
	public boolean isIssueAttachmentsEnabled() {
		return fApplicationProperties.getOption("jira.option.allowattachments");
	}

	@Override
	public boolean isIssueLinkingEnabled() {
		return fApplicationProperties.getOption("jira.option.issuelinking");
	}

	@Override
	public boolean isAllowUnassignedIssues() {
		// Reads the same option as isUnassignableIssuesEnabled, so the two always return the same
		// value.
		return fApplicationProperties.getOption("jira.option.allowunassigned");
	}

	@Override
	public String getDefaultSystemPriority() {
		String ret = null;
		ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
		Priority defaultPriority = constantsManager.getDefaultPriority();
		// Without a configured default, the middle priority in iteration order is taken after
		// ceil(n/2) steps. Five priorities give the third and four give the second; an empty
		// collection leaves it null.
		if (defaultPriority == null) {
			Collection<Priority> priorities = constantsManager.getPriorities();
			int times = (int) Math.ceil(priorities.size() / 2.0);
			Iterator<Priority> priorityIt = priorities.iterator();
			for (int i = 0; i < times; i++) {
				defaultPriority = priorityIt.next();
			}
		}
		// The exception is thrown and caught at once only to log the missing priority; callers
		// receive null.
		if (defaultPriority == null) {
			try {
				throw new DefaultPriorityNotFoundException("Default Priority Not Found");
			} catch (DefaultPriorityNotFoundException e) {
				LOG.info(e);
			}
		} else {
			ret = defaultPriority.getId();
		}

		return ret;
	}

	@Override
	public JiraDurationUtils getJiraDurationUtils(JiraAuthenticationContext jac) {
		// Built once and cached, so the authentication context passed on the first call is kept
		// for all later calls.
		if (fJiraDurationUtils == null) {
			I18nHelper.BeanFactory bf = ComponentAccessor.getComponentOfType(I18nHelper.BeanFactory.class);
			fJiraDurationUtils = new JiraDurationUtils(fApplicationProperties, jac, fTimeTrackingConfiguration, null, bf);
		}
		return fJiraDurationUtils;
	}

	public String[] validateSelection(String string) {
		String[] ret;
		if (fIsLicensed) {
			// When licensed, the selection is split on commas and passed through without trimming.
			ret = string.split(",");
		} else {
			// Otherwise only basic and atprefix entries survive, compared ignoring case but not
			// spaces. For example, basic,foo,ATPREFIX gives [basic, ATPREFIX], while an entry with
			// a leading space such as " basic" is dropped.
			List<String> valid = new ArrayList<>();
			String[] data = string.split(",");
			for (String datum : data) {
				if (datum.equalsIgnoreCase(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name()) ||
						datum.equalsIgnoreCase(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name())) {
					valid.add(datum);
				}
			}
			ret = new String[valid.size()];
			int idx = 0;
			for (String s : valid) {
				ret[idx++] = s;
			}
		}
		return ret;
	}

	public boolean isJemhLicenced() {
		boolean is = false;
		// Any exception from the support check is logged and reported as not licensed.
		try {
			is = fSupport.isSupportEnabled();
		} catch (Exception e) {
			LOG.info(e);
		}
		return is;
	}
	
	public String getJemhBuildDate() {
		return JEMH_BUILD_DATE;
	}

	@Override
	public String getJiraApiVersion() {
		return JIRA_API_VERSION;
	}

	/**
	 * These marketplace getters pass straight through to the support object supplied in the
	 * constructor.
	 */
	public boolean isMarketplaceEnabled() {
		return fSupport.isMarketplaceEnabled();
	}

	public String getMarketplaceType() {
		return fSupport.getMarketplaceType();
	}
	
	public String getMarkteplaceSen() {
		return fSupport.getMarketplaceSen();
	}

	public String getMarkteplaceExpiry() {
		return fSupport.getMarketplaceExpiry();
	}

	public String getMarkteplaceError() {
		return fSupport.getMarketplaceError();
	}

}
