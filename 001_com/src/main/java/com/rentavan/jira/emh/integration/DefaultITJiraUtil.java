/*
 * Answers environment questions in Jira: which applications are licensed, whether Service
 * Management is present, what type a project is, and whether the data home directory can be
 * written. It also reads and writes application properties and fetches an XSRF token by logging in
 * over HTTP. Most calls delegate to ComponentAccessor, the injected APIAccessor and
 * JEMHDataService, or static helpers. The trusted request factory is looked up when the object is
 * built, and a missing factory stops construction.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.rentavan.jira.emh.api.integration.ITJiraUtil;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.JEMHDataService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Wrapper class for simpler interaction with certain Jira systems
 *
 */
@ExportAsService
@Component
public class DefaultITJiraUtil implements ITJiraUtil {

	private static final Logger LOG = Logger
			.getLogger(DefaultITProfileManager.class);
	
	private APIAccessor fApiAccessor;
	
	private JEMHDataService fJemhDataService;
	
	private TrustedRequestFactory<? extends TrustedRequest> fTrustedRequestFactory;

	@Autowired
	public DefaultITJiraUtil(APIAccessor apiAccessor, JEMHDataService jemhDataService) {
		fApiAccessor = apiAccessor;
		// This factory is fetched from the OSGi registry, not injected. A null result throws
		// straight away, so every constructed instance holds a non-null factory.
		fTrustedRequestFactory = (TrustedRequestFactory<? extends TrustedRequest>) ComponentAccessor.getOSGiComponentInstanceOfType(
	            TrustedRequestFactory.class);
		fJemhDataService = jemhDataService;
		if(fTrustedRequestFactory==null) {
			throw new RuntimeException("yea, fail now, need TrustedRequestFactory at trruntime, "
					+ "its not a declared spring bean for injection");
		}
	}
	
	@Override
	public boolean isJsdInstalled() {
		// Service Management counts as present when the accessor returns a non-null API object.
		return fApiAccessor.getJsdApi() != null;
	}
	
	@Override
	public boolean isSoftwareInstalled() {
		return isAppInstalled("jira-software");
	}
	
	@Override
	public boolean isCoreInstalled() {
		return isAppInstalled("jira-core");
	}

	@Override
	public void setJEMHHomeDirectoryUsable(boolean isUsable) {
		// The cached check time is reset before the directory changes, so a later usability check
		// looks at the disk again instead of reusing an earlier result.
		fJemhDataService.clearJemhHomeDirectoryCheckTime();
		File jemhHome = fJemhDataService.getJemhHomeDir();
		// A missing path, or a path that is a plain file, is left as it is without any error.
		if(jemhHome.exists() && jemhHome.isDirectory()) {
			//good, do a best effort
			try {
				jemhHome.setWritable(isUsable);
			} catch (SecurityException ex) {
				LOG.error("Error to set JEMH data folder writeable: " + jemhHome.getAbsolutePath());
			}
		}
	}
	
	@Override
	public boolean isJEMHHomeDirectoryUsable() {
		// Clearing the check time first makes this call re-evaluate the directory rather than
		// return a cached answer.
		fJemhDataService.clearJemhHomeDirectoryCheckTime();
		return fJemhDataService.isJEMHHomeDirectoryUsable();
	}
	
	@Override
	public boolean isTrustedRequestFactoryAvailable() {
		// Always true for a constructed instance, because the constructor throws when the factory
		// is null.
		return fTrustedRequestFactory!=null;
	}
	
	/**
	 * Scans every license's application keys for an exact, case-sensitive match, and leaves both
	 * loops at the first hit. With no licenses the answer is false.
	 */
	private boolean isAppInstalled(String appKey) {
		boolean installed = false;
		JiraLicenseService jls = ComponentAccessor
				.getComponent(JiraLicenseService.class);
		Iterable<LicenseDetails> licenses = jls.getLicenses();
		for (Iterator<LicenseDetails> iterator = licenses.iterator(); iterator.hasNext();) {
			LicenseDetails details = iterator.next();
			LicensedApplications licensedApps = details.getLicensedApplications();
			Set<ApplicationKey> keys = licensedApps.getKeys();
			for (Iterator<ApplicationKey> iterator2 = keys.iterator(); iterator2.hasNext();) {
				ApplicationKey applicationKey = iterator2.next();
				String val = applicationKey.value();
				if(val.equals(appKey)) {
					installed = true;
					break;
				}
			}
			if(installed) {
				break;
			}
		}
		return installed;
	}

	@Override
	public boolean isProjectJsdType(Project p) {
		return EMHProjectAuthUtils.isJSDProject(p);
	}

	@Override
	public boolean isProjectSoftwareType(Project p) {
		return EMHProjectAuthUtils.isSoftwareProject(p);
	}

	@Override
	public boolean isProjectBusinessType(Project p) {
		return EMHProjectAuthUtils.isBusinessProject(p);
	}

	@Override
	public String getCurrentAtlassianTokenForClient(CloseableHttpClient client) {
		// Delegates to the three-argument form with fixed built-in credentials.
		return getCurrentAtlassianTokenForClient(client, "admin", "admin");
	}
	
	@Override
	public String getCurrentAtlassianTokenForClient(CloseableHttpClient client, String username, String password) {
		
	    String ret = null;
	    // The request targets the configured base URL. The response page carries the token once
	    // the user is logged in.
	    HttpUriRequest httpGet = new HttpGet(ComponentAccessor.getApplicationProperties()
				.getString("jira.baseurl"));
		try {
			UsernamePasswordCredentials creds =
				    new UsernamePasswordCredentials(username, password);
			
				// The Basic authorization header is added before the request is sent, so the first
				// request logs the user in without waiting for a challenge.
				httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));
				// force login
				try (CloseableHttpResponse response = client.execute(httpGet)){
					Document doc = Jsoup.parse(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
					if(doc!=null) {
					
						// token from the page header, else from the xsrfToken in the page text
						if(doc.getElementById("atlassian-token")!=null) {
							// The token is taken from the content attribute of the element whose
							// id is atlassian-token.
							ret = doc.getElementById("atlassian-token").attributes().get("content");
						} else if(doc.hasText() && doc.text().contains("\"xsrfToken\"")) {
							String docText = doc.text();
							// Group 1 captures only the quoted token value that follows the
							// xsrfToken key, and it must match this exact shape. Any other text
							// leaves the result null.
							String tokenPattern = "\"xsrfToken\":\"([A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}_[a-z0-9]{40}_lin)\"";
							ret = RegexUtil.getFirstMatchingGroup(docText, tokenPattern);
						}
					}
				} catch (Exception e) {
					// Network, parsing or regex failures are logged and give null rather than an
					// exception.
					LOG.error("Unable to retrieve atlassian token:", e);
					ret = null;
				}
			
		} catch (AuthenticationException aue) {
			LOG.error("Unable to authenticate admin user.", aue);
			// Only failure to build the auth header lands here, and the caller again receives
			// null.
			ret = null;
		} 

		return ret;
	}
	
	@Override
	public void setSystemProperty(String key, String value) {
		LOG.info("Setting Jira Application Property [" + key + "] = " + value);
		ComponentAccessor.getApplicationProperties().setString(key, value);
	}
	
	@Override
	public String getSystemProperty(String key) {
		// The value is read through the default-backed accessor, while setSystemProperty writes
		// with setString.
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString(key);
	}

	@Override
	public Set<Locale> getAvailableDefaultLanguages() {
		return ComponentAccessor.getLocaleManager().getInstalledLocales();
	}

	@Override
	public String formatForCurrentUserLocale(Timestamp t) {
		return EMHDateUtils.formatForUserLocale(t);
	}
}
