/*
 * Webwork action for the project tab with the id "overview". The constructor passes every injected
 * service to AbstractJEMHProjectTabAction and then records the current tab. doDefault only logs
 * and returns SUCCESS, so the tab's default view renders. doShowEdit returns the "edit" result
 * only when the logged-in user passes the inherited isProjectAdmin check. The class and both
 * commands accept GET requests only.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.apache.log4j.Logger;

@SupportedMethods(RequestMethod.GET)
public class JEMHOverviewProjectTab extends AbstractJEMHProjectTabAction {

    private static final Logger LOG = Logger.getLogger(JEMHOverviewProjectTab.class);
    
    /**
     * Result name that the action mapping must bind to the edit view; doShowEdit returns it only
     * after the admin check passes.
     */
    private static final String EDIT = "edit";

    public JEMHOverviewProjectTab(@ComponentImport ProjectRoleManager roleManager, IJEMHActiveObjectService ao, @ComponentImport GlobalPermissionManager globalPermissionManager,
            JEMHDataService dataService, JiraDataAccessor jiraDataAccessor, JiraStaticAccessor jsa, 
            @ComponentImport
            PluginLicenseManager plm,
            IJEMHVelocityManager velocityManager) {
        super(roleManager, ao, globalPermissionManager, dataService, jiraDataAccessor, jsa, plm, velocityManager);


        // Tab id kept in the inherited state; JEMHProjectConfig records the same id.
        setCurrentTab("overview");

    }
   

    @SupportedMethods(RequestMethod.GET)
    public String doDefault() {
        LOG.info("view");
        
        return SUCCESS;
    }

    @SupportedMethods(RequestMethod.GET)
    public String doShowEdit() {
        LOG.info("showEdit");
        ApplicationUser authUser = getJac().getLoggedInUser();
        // A non-admin gets a SecurityException instead of an error result, so no edit view is
        // produced for them.
        if (!isProjectAdmin(authUser)) {
            throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
        }
        return EDIT;
    }

  
}
