package com.rentavan.jira.emh.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Provides some convenience functions to the underlying JIRA infrastructure
 * such as authentication checks.
 */
public class AbstractJEMHResource
{

    private final JiraAuthenticationContext fAuthenticationContext;
    private final GlobalPermissionManager fGlobalPermissionManager;
    private final JEMHSupport fSupport;
    private final PermissionManager fIssuePermissionManager;
    private final XsrfTokenGenerator fTokenGenerator;

    /**
     * Static, so one cached result is shared by every resource instance. Zero means no check has
     * run yet.
     */
    private static long gLastTested = 0;
    private static boolean gEnabled = false;


    public AbstractJEMHResource(IJEMHActiveObjectService aos,
                               JEMHDataService data,
                               JiraDataAccessor jda,
                               JiraAuthenticationContext authenticationContext,
                               GlobalPermissionManager globalPermissionManager,
                               PermissionManager issuePermissionManager,
                               PluginLicenseManager plm,
                               IJEMHVelocityManager velocityManager)
    {
        fSupport = new JEMHSupport(aos, data, jda, plm, velocityManager);
        fAuthenticationContext = authenticationContext;
        fGlobalPermissionManager = globalPermissionManager;
        fIssuePermissionManager = issuePermissionManager;
        // The XSRF token generator is looked up here rather than passed in.
        fTokenGenerator = ComponentAccessor.getComponent(XsrfTokenGenerator.class);
    }


    /**
     * Gives access to support features linked to this JEMH module.
     * @return the JEMH support instance
     */
    protected final JEMHSupport getJEMHSupport()
    {
        return fSupport;

    }

    /**
     * Basic permission check to support separation of administration resource
     * access from user resource access
     * @return true if the logged in user has the global ADMINISTER permission
     */
    protected boolean isSystemOrJiraAdmin() {
        boolean auth = false;
        ApplicationUser u = fAuthenticationContext.getLoggedInUser();
        if (u != null)
       {
           auth = fGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, u);

       }
       return auth;
    }

    /**
     * Check to support: allow auth if is system/JIRA admin && plugin enabled.
     */
    protected final boolean isAuthorized() {
        boolean auth = isSystemOrJiraAdmin();
        if (auth) {
            try
            {
                // Reset before the call so that an exception from isSupportEnabled denies access
                // instead of keeping the admin result.
                auth = false;
                auth = fSupport.isSupportEnabled();
            }
            catch (Exception e)
            {
                //For this function, a differentiated error is not required
            }
        }
        return auth;
    }

    /**
     * Check to support: allow auth if is project admin && plugin enabled.
     */
    protected boolean isProjectAdmin(Project project) {
        // Requires project administration only, not the global ADMINISTER permission.
        boolean auth = false;
        ApplicationUser user = fAuthenticationContext.getLoggedInUser();
        if (user != null) {
            if (fIssuePermissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user)) {
                try {
                    auth = fSupport.isSupportEnabled();
                } catch (Exception e) {
                    //For this function, a differentiated error is not required
                }
            }
        }
        return auth;
    }

    /**
     * Check to support: allow auth if there is a logged in user holding the
     * legacy global permission 1.
     */
    protected boolean isUserLoggedIn() {
        boolean auth = false;
        ApplicationUser u = fAuthenticationContext.getLoggedInUser();
        if (u != null)
        {
            // Unlike the other checks, this one does not consult isSupportEnabled.
            auth = fGlobalPermissionManager.hasPermission(1, u);
        }
        return auth;
    }

    /**
     * Check to support: allow auth if the user can browse the issue && plugin enabled.
     * @param issue
     * @return true if browsing is permitted
     */
    protected boolean isCanBrowse(Issue issue) {
        boolean auth = false;
        ApplicationUser u = fAuthenticationContext.getLoggedInUser();
        if (u != null)
        {
            auth = fIssuePermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, u);
        }
        if (auth) {
            try
            {
                // Reset before the call so that an exception denies access instead of keeping the
                // browse result.
                auth = false;
                auth = fSupport.isSupportEnabled();
            }
            catch (Exception e)
            {
                //For this function, a differentiated error is not required
            }
        }
        return auth;
    }

    /**
     * @return the currently logged in user
     */
    public ApplicationUser getLoggedInUser() {
        return fAuthenticationContext.getLoggedInUser();
    }

    /**
     * Provides a cached reading of whether support is enabled. But only
     * checks every 5 minutes.
     * @return true if support is enabled.
     */
    protected final boolean isEnabled()
    {
        long now = System.currentTimeMillis();
        // 5*60*1000 = 300000 ms, so the real check runs at most once every five minutes.
        if (gLastTested == 0 || now - gLastTested > 5*60*1000) {
            try
            {
                // The timestamp is set before the call, so a failed check also waits the full
                // interval, reporting false, before it retries.
                gLastTested = now;
                gEnabled = fSupport.isSupportEnabled();
            }
            catch (Exception e)
            {
                gEnabled = false;
            }
        }
        return gEnabled;
    }


    /**
     * True only if the token was generated for the current authenticated user.
     */
    protected boolean isTokenValid(String token)
    {
        return fTokenGenerator.generatedByAuthenticatedUser(token);

    }

}
