package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.cluster.NodeStatus;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

/**
 * Base Action for all JEMH actions to extend
 */
@WebSudoRequired
public abstract class JEMHActionSupport extends JiraWebActionSupport {

  private static final Logger LOG = Logger.getLogger(JEMHActionSupport.class);

  private static final long serialVersionUID = -2830267971302522321L;

  public static final String ON = "on";

  private final JEMHDataService fDataService;
  /**
   * Transient fields are left out when the action is serialized; fDataService is the only instance
   * field that is kept.
   */
  private transient HttpServletRequest fRequest;
  private transient HttpServletResponse fResponse;
  private transient JiraStaticAccessor fAccessor;
  private transient JiraAuthenticationContext fJac;
  private transient DefaultJEMHSystemConfigHelper fConfigHelper;
  private transient JiraDataAccessor fJiraDataHelper;
  private transient JEMHSupport fSupport;
  private transient Properties gPluginProperties;
  private transient PluginLicenseManager fPlm;
  private transient ResourceBundleMessageSourceExtension fResourceBundleMessageSourceExtension;

  private static final String MESSAGES_CONTEXT_KEY = "messages";
  private static final String LOGGED_IN_USER_CONTEXT_KEY = "loggedInUserName";
  private static final String JEMH_VERSION_CONTEXT_KEY = "jemhVersion";
  private static final String JEMH_DEVMODE_CONTEXT_KEY = "devMode";

  private static final String JEMH_DEV_MODE = "jemh.dev.mode";

  public JEMHActionSupport(IJEMHActiveObjectService aos, JiraStaticAccessor accessor, JEMHDataService dataService, JiraDataAccessor jiraDataAccessor, PluginLicenseManager plm, ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, IJEMHVelocityManager velocityManager) {
    super();
    // Request and response are captured once, at construction. Outside a webwork request they can
    // be null; init() only logs that case.
    setRequest(ServletActionContext.getRequest());
    setResponse(ServletActionContext.getResponse());
    this.fAccessor = accessor;
    this.fDataService = dataService;
    this.fJiraDataHelper = jiraDataAccessor;
    this.fSupport = new JEMHSupport(aos, dataService, jiraDataAccessor, plm, velocityManager);
    // The config helper wraps fSupport, so fSupport has to be built first.
    this.fConfigHelper = new DefaultJEMHSystemConfigHelper(fSupport);
    this.fResourceBundleMessageSourceExtension = resourceBundleMessageSourceExtension;
    this.fPlm = plm;
    // init() reads fAccessor, so it has to run after the accessor is assigned.
    init();
  }

  public boolean isJEMHDataWriteable() {
    return fDataService.isJEMHHomeDirectoryUsable();
  }

  /**
   * @return true if any active cluster node has no recorded last update in the cache
   */
  public boolean needReboot() {
    boolean result = false;
    IJEMHCacheManager cacheManager = fSupport.getCacheManager();
    // With no cache manager or no cluster manager this reports false rather than failing.
    if (cacheManager != null) {


      ClusterManager clusterManager = fAccessor.getClusterManager();
      if (clusterManager != null) {
        Set<Node> allNodes = clusterManager.getAllNodes();
        if (CollectionUtils.isNotEmpty(allNodes)) {
          Iterator<Node> iterator = allNodes.iterator();
          Set<NodeStatus> allStates = clusterManager.getAllNodeStatuses();
          while (iterator.hasNext()) {
            Node node = iterator.next();
            String clusterNodeId = node.getNodeId();
            boolean isActive = getIsActive(clusterNodeId, allStates);
            // A node forces a reboot only when it is alive and the cache holds no last-update
            // entry under "node." plus its id; for node id "n1" the key is "node.n1". Dead or
            // unknown nodes never count.
            boolean needReboot = !cacheManager.isLimitLastUpdate("node." + clusterNodeId) && isActive;
            if (needReboot) {
              result = true;
              // One stale live node is enough to report true, so the remaining nodes are not
              // checked.
              break;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * @param id the cluster node id
   * @param allStates the known node statuses
   * @return whether the node with the given id is alive
   */
  private boolean getIsActive(String id, Set<NodeStatus> allStates) {
    boolean isActive = false;
    // The id match ignores case and the loop does not stop early, so if several statuses match,
    // the last one wins. An id with no status counts as not alive.
    for (NodeStatus status : allStates) {
      if (status.getNodeId().equalsIgnoreCase(id)) {
        isActive = status.isAlive();
      }
    }
    return isActive;
  }

  public String getUserAvatarUrl(String avatarUserName) {
    ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByName(avatarUserName);
    return fAccessor.getAvatarService().getAvatarAbsoluteURL(getLoggedInUser(), avatarUser, Avatar.Size.SMALL).toASCIIString();
  }

  public String getUserAvatarUrlByKey(String avatarUserKey) {
    ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByKey(avatarUserKey);
    return fAccessor.getAvatarService().getAvatarAbsoluteURL(getLoggedInUser(), avatarUser, Avatar.Size.SMALL).toASCIIString();
  }

  public ApplicationUser getUserByKey(String key) {
    return fAccessor.getUserManager().getUserByKey(key);
  }

  /**
   * @return the accessor
   */
  protected JiraStaticAccessor getAccessor() {
    return fAccessor;
  }

  /**
   * @return the configHelper
   */
  protected IJEMHSystemConfigHelper getConfigHelper() {
    return fConfigHelper;
  }

  /**
   * @return the jiraDataHelper
   */
  public JiraDataAccessor getJiraDataHelper() {
    return fJiraDataHelper;
  }

  /**
   * @return A boolean indicating whether the support is enabled or not
   */
  public final boolean isSupportEnabled() {
    boolean isEnabled = false;
    try {
      isEnabled = fSupport.isSupportEnabled();
    } catch (Exception e) {
      // A licence failure is shown as a form error under "license" and reported as not enabled, so
      // the page still renders instead of throwing.
      addError("license", "The JEMH License has a problem: " + e.getLocalizedMessage());
    }
    return isEnabled;
  }

  /**
   * @return The number of days until expiry of the license
   */
  public final int getDaysToExpiry() {
    return fSupport.getDaysToExpiry();
  }

  /**
   * @return A boolean indicating whether this is an evaluation license or not
   */
  public final boolean isEval() {
    return fSupport.isEval();
  }

  /**
   * @return a boolean indicating whether the license is expired or not
   */
  public final boolean isExpired() {
    return fSupport.isExpired();
  }

  /**
   * @return true if the license is due to expire
   */
  public final boolean isDueToExpire() {
    return fSupport.isDueToExpire();
  }

  /**
   * @return The date the license is due to expire
   */
  public final String getExpiryDate() {
    return fSupport.getExpiryDate();
  }

  protected final JEMHSupport getSupport() {
    return fSupport;
  }

  /**
   * Initialise the webwork action.
   */
  protected void init() {
    try {

      if (fRequest == null || fResponse == null) {
        LOG.debug("Request and/or Response are null, request did not come in via webwork (perhaps ajax?)");
      }

      if (this.fJac == null) {
        this.fJac = fAccessor.getJiraAuthenticationContext();
      }

    } catch (Exception e) {
      LOG.error(e.getLocalizedMessage());
    }
  }

  /**
   * @return true if the logged in user has global administer permission
   */
  public boolean canConfigureJEMH() {

    // Without a logged-in user this is always false.
    ApplicationUser u = fAccessor.getJiraAuthenticationContext().getLoggedInUser();
    boolean isAuthorized = false;
    if (u != null) {
      isAuthorized = ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, u);
    }
    return isAuthorized;
  }

  /**
   * @param request the request to set
   */
  protected void setRequest(HttpServletRequest request) {
    this.fRequest = request;
  }

  /**
   * @return the request
   */
  protected HttpServletRequest getRequest() {
    return fRequest;
  }

  /**
   * @param response the response to set
   */
  protected void setResponse(HttpServletResponse response) {
    this.fResponse = response;
  }

  /**
   * @return the response
   */
  protected HttpServletResponse getResponse() {
    return fResponse;
  }

  /**
   * @return The base prefix for the servlet
   */
  public String getServletPrefix() {
    String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    String servletPrefix = baseUrl;
    if (baseUrl.endsWith("/")) {
      servletPrefix = baseUrl.substring(0, baseUrl.length() - 1);
    }
    LOG.debug("getServletPrefix: " + servletPrefix);
    return servletPrefix;
  }

  protected void sendRedirect(String url) {
    try {
      // This uses the response from the current ServletActionContext, not the fResponse captured
      // at construction.
      ServletActionContext.getResponse().sendRedirect(url);
    } catch (IOException e) {
      LOG.error("Unable to redirect to: " + url, e);
    }
  }

  public String getPluginKey() {
    // The properties load lazily, once per action instance. If the resource is missing or fails to
    // load, the empty set is kept, no retry happens and this returns null.
    if (gPluginProperties == null) {
      gPluginProperties = new Properties();
      try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("jemh-ui-version.properties")) {
        if (is != null) {
          gPluginProperties.load(is);
        } else {
          LOG.warn("JEMH resource not found: " + "jemh-ui-version.properties");
        }
      } catch (IOException e) {
        LOG.error("Unable to get plugin properties : " + e.getLocalizedMessage(), e);
      }
    }
    return gPluginProperties.getProperty("pluginKey");
  }

  /**
   * Default action
   */
  public String doView() throws Exception {
    return SUCCESS;
  }

  /**
   * Default action
   */
  public String doDefault() throws Exception {
    // doDefault delegates to doExecute, so a subclass that overrides doExecute changes both entry
    // points.
    return doExecute();
  }

  /**
   * Execute the request
   */
  @Override
  public String doExecute() throws Exception {
    return super.doExecute();
  }

  public String getFormToken() {
    String token = super.getXsrfToken();
    // The token is URL-encoded so it can be placed in a query string.
    return java.net.URLEncoder.encode(token);
  }

  public String hasValue(String someVal) {
    // A blank or whitespace-only value counts as absent, but a non-blank value comes back
    // untrimmed.
    if (someVal != null && someVal.trim().length() > 0) {
      return someVal;
    } else {
      return null;
    }
  }

  /**
   * @return whether JEMH is a snapshot build
   */
  public boolean isJemhSnapshot() {
    return fConfigHelper.isJemhSnapshot();
  }

  /**
   * @return the jemhVersion
   */
  public String getJemhVersion() {
    return fConfigHelper.getJemhVersion();
  }

  /**
   * @return the jiraVersion
   */
  public String getJiraVersion() {
    return fJiraDataHelper.getJiraVersion();
  }

  /**
   * @return the JEMH build date
   */
  public String getJemhBuildDate() {
    return fConfigHelper.getJemhBuildDate();
  }

  /**
   * @return the isJemhBuildDc
   */
  public boolean isJemhBuildDc() {
    return fConfigHelper.isJemhBuildDc();
  }

  /**
   * Get the length of an array
   * @param arr the array, may be null
   * @return the array length, or 0 if the array is null
   */
  public <T> int getArrayLength(T[] arr) {
    if (arr != null) {
      return arr.length;
    }
    return 0;
  }

  public boolean isDevMode() {

    // Dev mode is on if the name is present as an environment variable or a system property,
    // whatever its value, even "false".
    boolean envIsSet = System.getenv().containsKey(JEMH_DEV_MODE);
    boolean propIsSet = System.getProperty(JEMH_DEV_MODE) != null;
    return envIsSet || propIsSet;

  }

  /**
   * @return true if JIRA has mail sending enabled
   */
  public boolean isMailSendingEnabled() {
    return fAccessor.getMailSettings().send().isEnabled();
  }

  /**
   * @return Actual url from which JEMH javadoc can be loaded
   */
  public String getJemhApiUrl() {
    return "http://docs.example/JEMH" + "/" + fConfigHelper.getJemhApiVersion();
  }

  /**
   * @return Actual url from which JIRA javadoc can be loaded
   */
  public String getJiraApiUrl() {
    return "https://docs.atlassian.com/jira/" + fConfigHelper.getJiraApiVersion() + "/";
  }


  /**
   * @return A boolean indicating whether marketplace licensing is enabled
   */
  public final boolean isMarketplaceLicenseOK() {
    return fSupport.isMarketplaceEnabled();
  }

  /**
   * @return A boolean indicating whether marketplace license exists
   */
  public final boolean isMarketplaceLicensePresent() {
    boolean ret = false;
    try {
      // Any failure while reading the marketplace licence is logged and reported as no licence.
      ret = fPlm.getLicense().isDefined();
    } catch (Exception e) {
      LOG.error("Failed to check marketplace license: " + e.getLocalizedMessage(), e);
    }
    return ret;
  }
  /**
   * @return map:  {"messages": {string values}, "key1": string1, ...}
   */
  public Map<String, Object> getContextMap() {
    Map<String, Object> contextMap = new HashMap<String, Object>();
    final ApplicationUser user = getLoggedInUser();
    // An anonymous user gets an empty map, so getContextAsJson returns "{}".
    if (user != null) {
      final Map<String, String> keyValues = fResourceBundleMessageSourceExtension.getKeyValues(ComponentAccessor.getLocaleManager().getLocaleFor(user));
      contextMap.put(MESSAGES_CONTEXT_KEY, keyValues);
      contextMap.put(LOGGED_IN_USER_CONTEXT_KEY, user.getName());
      contextMap.put(JEMH_VERSION_CONTEXT_KEY, getJemhVersion());
      contextMap.put(JEMH_DEVMODE_CONTEXT_KEY, isDevMode());
    }
    return contextMap;
  }

  /**
   * @return the context map as JSON
   */
  @HtmlSafe
  public String getContextAsJson() {
    return new JSONObject(getContextMap()).toString();
  }



}
