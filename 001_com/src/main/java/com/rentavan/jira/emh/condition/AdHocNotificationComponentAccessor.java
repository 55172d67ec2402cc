/*
 * Decides whether the ad hoc notification item is shown to a user. shouldDisplay refreshes a
 * static enabled flag at most once per 60-second window: it checks the feature enablement from the
 * cache manager, then the support check. checkProject then picks per-project or global security
 * settings, both held in a static map keyed by project key or a fixed global key.
 * isEnabledForProject grants access by project role, group or direct user listing. All timing and
 * cache state is static, so every instance shares it; reset clears the timestamp to force a
 * recheck, and the two setters replace cached settings.
 */
package com.rentavan.jira.emh.condition;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.condition.IJEMHAdHocNotificationAccessorMarker;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class AdHocNotificationComponentAccessor implements IJEMHAdHocNotificationAccessorMarker {

    private static final Logger LOG = Logger.getLogger(AdHocNotificationComponentAccessor.class);
    //Check every 60 seconds
    public static final long ENABLE_TTL = (long) 60 * 1000;
    /**
     * Key under which the global settings sit in gCache, in the same map as the per-project
     * entries keyed by project key.
     */
    private static final String CLUSTER_GLOBAL_SETTINGS = "CLUSTER_GLOBAL_SETTINGS";
    /**
     * Time of the last support check; 0 means never tested, and reset puts it back to 0 so the
     * next shouldDisplay rechecks.
     */
    private static long gLastTested = 0;
    /**
     * Last result of the support check, false until a check succeeds; it is static and shared by
     * every instance.
     */
    private static boolean gEnabled = false;
    /**
     * Holds project key to settings, plus the global settings under CLUSTER_GLOBAL_SETTINGS. The
     * code here only adds or replaces entries, so changed settings take effect through the two
     * setters.
     */
    private static Map<String, ProjectAdHocSecurityBean> gCache = Collections.synchronizedMap(new HashMap<String, ProjectAdHocSecurityBean>());
    private JEMHSupport fEmhSupport;
    private IJEMHActiveObjectService fAos;
    private IJEMHCacheManager fCacheManager;
    private DefaultAdHocNotificationConfigManager fAdHocConfigManager;
    private JiraAuthenticationContext fJac;
    private ProjectRoleManager fProjectRoleManager;
    private GroupManager fGroupManager;

    @Autowired
    public AdHocNotificationComponentAccessor(JEMHDataService dataService,
                                              IJEMHActiveObjectService aos,
                                              JiraDataAccessor jiraDataAccessor,
                                              DefaultAdHocNotificationConfigManager mgr,
                                              @ComponentImport JiraAuthenticationContext jac,
                                              IJEMHCacheManager cacheManager,
                                              @ComponentImport ProjectRoleManager prm,
                                              @ComponentImport GroupManager gm,
                                              @ComponentImport PluginLicenseManager plm,
                                              IJEMHVelocityManager velocityManager) {
        // The support helper is built from the injected services and is used only for
        // isSupportEnabled in shouldDisplay.
        fEmhSupport = new JEMHSupport(aos, dataService, jiraDataAccessor, plm, velocityManager);
        fAos = aos;
        fCacheManager = cacheManager;
        fAdHocConfigManager = mgr;
        fJac = jac;
        fProjectRoleManager = prm;
        fGroupManager = gm;
    }

    /**
     * Queries the feature flag only when the shared 60-second window has lapsed; otherwise it
     * returns the cached flag. It reads gLastTested but never updates it.
     */
    public boolean isIssueAdHocEnabled() {
        boolean isEnabled = gEnabled;
        long now = System.currentTimeMillis();
        long delta = now - gLastTested;
        // For example, with gLastTested at 0 or more than 60000 ms old the flag is queried live;
        // if the last test was 30000 ms ago, the cached gEnabled is returned.
        if (gLastTested == 0 || delta > ENABLE_TTL) {
            isEnabled = fCacheManager.getFeatureEnablement().isIssueAdHocEnabled();
        }
        return isEnabled;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
        boolean isEnabledForProject = false;
        long now = System.currentTimeMillis();
        long delta = now - gLastTested;
        //test again for cache every so often
        if (gLastTested == 0 || delta > ENABLE_TTL) {

            // When the feature is off, gEnabled becomes false but gLastTested is not moved, so
            // this check runs again on every call until the feature is on.
            if (fCacheManager.getFeatureEnablement().isIssueAdHocEnabled()) {

                if (gLastTested == 0 || System.currentTimeMillis() - gLastTested > ENABLE_TTL) {
                    try {
                        // The timestamp is set before the support call, so a failure leaves
                        // gEnabled false for the whole 60-second window instead of retrying each
                        // call.
                        gLastTested = now;
                        gEnabled = fEmhSupport.isSupportEnabled();
                    } catch (Exception e) {
                        gEnabled = false;
                        LOG.error("A problem occurred checking if the issueAdHocNotification should be enabled", e);
                    }
                }
            } else {
                gEnabled = false;
            }
        }

        // A null helper or a disabled flag always yields false without looking at settings.
        if (gEnabled && helper != null) {
            isEnabledForProject = checkProject(helper);
        }
        return isEnabledForProject;
    }

    private boolean checkProject(JiraHelper helper) {
        boolean isEnabledForProject;
        Project project = helper.getProject();
        if (project != null) {
            ProjectAdHocSecurityBean projectAdHocSettings = gCache.get(project.getKey());
            // Settings that come back null are not cached, so the config manager is asked again on
            // each call for that project.
            if (projectAdHocSettings == null) {
                projectAdHocSettings = fAdHocConfigManager.getProjectAdHocSecurity(project);
                if (projectAdHocSettings != null) {
                    synchronized (AdHocNotificationComponentAccessor.gCache) {
                        gCache.put(project.getKey(), projectAdHocSettings);
                    }
                }
            }

            // Only settings whose source is the project itself are used directly; any other source
            // falls back to the global settings, still checked against this project's roles.
            if (projectAdHocSettings != null && projectAdHocSettings.getSource() == ProjectAdHocSecurityBean.ConfigurationSource.project) {
                isEnabledForProject = isEnabledForProject(project, projectAdHocSettings);
            }
            else {
                isEnabledForProject = isEnabledForGlobal(project);
            }
        }
        else {
            // With no project in the helper, the global settings are checked with a null project,
            // so roles are skipped and only groups and users can grant access.
            isEnabledForProject = isEnabledForGlobal(null);
        }
        return isEnabledForProject;
    }

    public void setProjectAdHocSecurity(String key, ProjectAdHocSecurityBean projectSecurityBean) {
        synchronized (gCache) {
            gCache.put(key, projectSecurityBean);
        }
    }

    public void setGlobalAdHocSecurity(ProjectAdHocSecurityBean globalSecurityBean) {
        synchronized (gCache) {
            gCache.put(CLUSTER_GLOBAL_SETTINGS, globalSecurityBean);
        }
    }

    /**
     * Returns the cached global settings, or loads and caches them; a null result is not cached,
     * so it is reloaded next time.
     */
    private ProjectAdHocSecurityBean getSettings() {
        ProjectAdHocSecurityBean settings = null;
        ProjectAdHocSecurityBean cachedSettings = gCache.get(CLUSTER_GLOBAL_SETTINGS);
        if (cachedSettings != null) {
            settings = cachedSettings;
        }
        else {
            ProjectAdHocSecurityBean globalSettings = fAdHocConfigManager.getGlobalAdHocSecurity();
            if (globalSettings != null) {
                settings = globalSettings;
                gCache.put(CLUSTER_GLOBAL_SETTINGS, globalSettings);
            }
        }
        return settings;
    }

    private boolean isEnabledForGlobal(Project project) {
        boolean result = false;
        ProjectAdHocSecurityBean settings = getSettings();
        if (settings != null) {
            result = isEnabledForProject(project, settings);
        }
        return result;
    }

    /**
     * Checks roles, then groups, then listed users, returning true on the first match. Roles count
     * only when a project is given, and null group entries are skipped.
     */
    private boolean isEnabledForProject(Project project, ProjectAdHocSecurityBean projectOrGlobalAdHocSettings) {
        ApplicationUser au = fJac.getLoggedInUser();
        if (project != null && projectOrGlobalAdHocSettings.getRoles() != null) {
            for (ProjectRole aRole : projectOrGlobalAdHocSettings.getRoles()) {
                if (fProjectRoleManager.isUserInProjectRole(au, aRole, project)) {
                    return true;
                }
            }
        }
        if (projectOrGlobalAdHocSettings.getGroups() != null) {
            for (Group aGroup : projectOrGlobalAdHocSettings.getGroups()) {
                if (aGroup != null && fGroupManager.isUserInGroup(au, aGroup)) {
                    return true;
                }
            }
        }
        if (projectOrGlobalAdHocSettings.getUsers() != null && projectOrGlobalAdHocSettings.getUsers().contains(au)) {
            return true;
        }

        return false;
    }

    @Override
    @SuppressFBWarnings
    public void reset() {
        // Only the timestamp is cleared; gEnabled and gCache keep their values until the next
        // shouldDisplay recheck.
        gLastTested = 0;
    }

    @Override
    public void init(Map<String, String> params) {
    }
}
