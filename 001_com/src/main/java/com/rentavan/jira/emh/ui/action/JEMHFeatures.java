package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.condition.JEMHAdHocNotificationCondition;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * JEMH Administration for feature enablement configuration
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHFeatures extends JEMHTabActionSupport
{
    private static final long serialVersionUID = -7096638160106330990L;

    private static final Logger LOG = Logger.getLogger(JEMHFeatures.class);

    private transient IJEMHActiveObjectService fAos;

    private transient IJEMHCacheManager fCacheManager;

    private transient DefaultAdHocNotificationConfigManager fAdHocConfigManager;

    private transient JEMHAdHocNotificationCondition fCondition;

    private transient ProjectRoleManager fRoleManager;

    private transient FeatureEnablementBean fFeatureEnablement;

    private boolean fIsEditAction = false;

    private boolean fIssueAdHocEnabled;

    private boolean fNewUIEnabled;

    /**
     * Default constructor for the action.
     * 
     * @param aos
     *            the active object service.  Cannot be null.
     * @param pm
     *            the static accessor.  Cannot be null.
     * @param dataService
     *            the data service.  Cannot be null.
     * @param jiraDataAccessor
     *            the data accessor.  Cannot be null.
     * @param condition
     *            ad hoc notification condition.  Cannot be null.
     * @param ncm Default AdHoc configuration manager
     * @param roleManager project role manager
     * @param jemhCacheManager cache manager
     * @param plm LicenseManager
     * @param resourceBundleMessageSourceExtension RB service
     * @param velocityManager
     *            velocity manager
     */
    public JEMHFeatures(
            final IJEMHActiveObjectService aos,
            final JiraStaticAccessor pm,
            final JEMHDataService dataService,
            final JiraDataAccessor jiraDataAccessor,
            final JEMHAdHocNotificationCondition condition,
            final DefaultAdHocNotificationConfigManager ncm,
            final @ComponentImport ProjectRoleManager roleManager,
            final IJEMHCacheManager jemhCacheManager,
            final @ComponentImport PluginLicenseManager plm,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager)
    {
        super(pm, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fAos = aos;
        fCacheManager = jemhCacheManager;
        // This is set once at construction, so it applies to every request handled by this action.
        setCustomEditType("aliases");
        fCondition = condition;
        fAdHocConfigManager = ncm;
        fRoleManager = roleManager;
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // The tab is marked selected only when support is enabled and the name is "features".
        // Otherwise it is never highlighted.
        return isSupportEnabled() ? (tabName.equals("features") ? "aui-nav-selected" : "") : "";
    }

    @Override
    @SupportedMethods(RequestMethod.GET)
    public String doDefault()
    {
        // Bind values from object - featureEnablement
        fFeatureEnablement = fCacheManager.getFeatureEnablement();
        return "success";
    }

    /**
     * @return the next controller or redirect
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doEdit()
    {
        // Bind values from config object
        fFeatureEnablement = fCacheManager.getFeatureEnablement();

        // Set edit mode
        fIsEditAction = true;

        return "success";
    }

    /**
     * @return the next controller or redirect
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdate()
    {
        // On the successful path this stays null and getRedirect is called instead. A value is
        // returned only when the form is re-shown.
        String ret = null;
        
        // Nothing is saved while errors are present, so a rejected submission leaves the stored
        // enablement untouched.
        if (!getHasErrors()) {
            // A fresh copy is read and only the two flags are overlaid, so any other enablement
            // fields keep their stored values.
            fFeatureEnablement = fCacheManager.getFeatureEnablement();
            // These flags were filled by the setters during parameter binding. An unchecked
            // checkbox sends no parameter, so its setter is never called and the flag keeps its
            // default of false.
            fFeatureEnablement.setIssueAdHocEnabled(fIssueAdHocEnabled);
            fFeatureEnablement.setNewUIEnabled(fNewUIEnabled);
            
            // Save the configuration object to Active Objects
            fAos.saveFeatureEnablement(fFeatureEnablement);
            
            // This runs after every successful save, whether or not the ad hoc flag actually
            // changed.
            fCondition.reset();

            // Update completed, redirect
            String redirect = "/secure/admin/jemh/JEMHFeatures.jspa";
            // The new UI page is the target only in dev mode with the new UI switched on. All
            // other cases return to this page.
            if(isDevMode() && fNewUIEnabled) {
                redirect = "/secure/admin/jemh/JEMHUI2.jspa";
            }
            getRedirect(redirect);
        } else {
            // On errors the edit form is shown again instead of redirecting.
            fIsEditAction = true;
            ret = "success";
        }

        return ret;
    }

    /**
     * @return {@code true} if in edit mode
     */
    public boolean isEditAction()
    {
        return fIsEditAction;
    }

    /**
     * @return feature enablement to display/change
     */
    public FeatureEnablementBean getFeatureEnablement()
    {
        // This loads lazily for renders where no do-method has populated the field yet.
        if (fFeatureEnablement == null) {
            fFeatureEnablement = fCacheManager.getFeatureEnablement();
        }
        return fFeatureEnablement;
    }
    

    /**
     * set ad hoc support
     * 
     * @param value
     *            {@code "on"} if adhoc submission support is enabled
     */
    public void setIssueAdHocEnabled(final String value)
    {
        // Only "on" in any letter case enables the feature, and any other text disables it. A null
        // value throws.
        fIssueAdHocEnabled = value.equalsIgnoreCase("on");
        
        // initialize default AdHoc settings if none exist yet
        if (fIssueAdHocEnabled) {
            // retrieve global settings
            AdHocDefaults global = fAdHocConfigManager.getGlobalSettings();
            
            // Defaults are created only when none exist, so existing global settings are never
            // overwritten here.
            if (global == null) {
                // lazy init
                global = new AdHocDefaults();
                
                // lazy role init
                final Collection<ProjectRole> allRoles = fRoleManager.getProjectRoles();
                // Every project role is granted by default. For example, roles with ids 10000 and
                // 10001 become {"10000", "10001"}. With no roles the array is empty.
                final String[] roles = new String[allRoles.size()];
                int i = 0;
                for (final ProjectRole projectRole : allRoles) {
                    // The role id is stored as its decimal string form.
                    roles[i++] = "" + projectRole.getId().longValue();
                }
                global.setSecurityRoles(roles);
                
                // A failed save is only logged. The ad hoc flag stays enabled and binding
                // continues.
                try {
                    fAdHocConfigManager.setGlobalSettings(global);
                } catch (final JAXBException e) {
                    LOG.error("Unable to parse global settings for adhoc config: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * set new UI support
     * 
     * @param value
     *            {@code "on"} if the new UI is enabled
     */
    public void setNewUIEnabled(final String value)
    {
        // This follows the same rule as setIssueAdHocEnabled: only "on", ignoring case, enables
        // it, and null throws.
        fNewUIEnabled = value.equalsIgnoreCase("on");
    }
}
