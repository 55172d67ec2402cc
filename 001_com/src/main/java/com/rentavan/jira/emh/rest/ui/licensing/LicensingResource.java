/*
 * Lets a system or Jira administrator read the combined Jira and add-on license state, and install
 * an add-on license key, over REST. getLicenseState takes the largest installed Jira application
 * license from getActiveJiraLicenseDetail and reports its organisation and the user tier from
 * getUserTier, together with the cluster flag, server id and the add-on's DC build and licensed
 * flags. Both endpoints refuse non-admins with 401. License work goes through a JEMHSupport
 * instance that the resource builds itself from its constructor arguments.
 */
package com.rentavan.jira.emh.rest.ui.licensing;

import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.LicenseStatusBean;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * This resource provides access to the license details
 */
@Path("/api/license")
@Produces({ MediaType.APPLICATION_JSON })
public class LicensingResource
        extends AbstractJEMHResource
    {

    // Created in the constructor, not injected. It supplies app license validation, the DC build
    // and support flags, and license installation.
    private final JEMHSupport fSupport;

    /**
     * fJiraDataAccessor - local instance of the data accessor
     */
    private final JiraDataAccessor fJiraDataAccessor;

    /**
     * fJac - the authentication context
     */
    private final JiraAuthenticationContext fJac;

    /**
     * Constant (25 users)
     */
    private static final int TWENTYFIVE = 25;
    /**
     * Constant (50 users)
     */
    private static final int FIFTY = 50;
    /**
     * Constant (100 users)
     */
    private static final int ONEHUNDRED = 100;
    /**
     * Constant (250 users)
     */
    private static final int TWOFIFTY = 250;
    /**
     * Constant (500 users)
     */
    private static final int FIVEHUNDRED = 500;
    /**
     * Constant (2 thousand users)
     */
    private static final int TWOTHOU = 2000;
    /**
     * Constant (10 thousand users)
     */
    private static final int TENTHOU = 10000;


    public LicensingResource(
                              final IJEMHActiveObjectService activeObjectService, final JEMHDataService data,
                              final JiraDataAccessor jda,
                              @ComponentImport JiraAuthenticationContext authenticationContext,
                              @ComponentImport GlobalPermissionManager globalPermissionManager,
                              @ComponentImport PermissionManager permissionManager,
                              @ComponentImport PluginLicenseManager plm,
                              IJEMHVelocityManager velocityManager )
        {
        super(activeObjectService, data, jda, authenticationContext, globalPermissionManager, permissionManager, plm, velocityManager);
        // Each resource instance gets its own JEMHSupport, built from the same services that were
        // handed to the superclass.
        fSupport = new JEMHSupport(activeObjectService, data, jda, plm, velocityManager);
        fJiraDataAccessor = jda;
        fJac = authenticationContext;
        }

    /**
     * retrieves the current license state
     * @return json representation of the result
     */
    @GET
    @RequiresXsrfCheck
    @Path("/licenseState")
    public Response getLicenseState(@QueryParam(value = "atl_token") final String atlToken)
        {
        // Non-admins get a bare 401 before any license data is read.
        if(!isSystemOrJiraAdmin())
            return Response.status(Status.UNAUTHORIZED).build();
        final LicenseStatusBean licenseStatusBean = new LicenseStatusBean();
        try
	        {
            // A null result, when no largest license matches an installed application, gives a
            // null organisation and a user limit of 0 instead of failing.
            final LicenseDetails activeLicense = getActiveJiraLicenseDetail();
            licenseStatusBean.setClusterLicensed(fJiraDataAccessor.isJiraClusterLicensed());
            licenseStatusBean.setServerId(fJiraDataAccessor.getServerId());
            licenseStatusBean.setOrganisation(activeLicense != null ? activeLicense.getOrganisation() : null);
            licenseStatusBean.setJiraUserLimit(activeLicense != null ? getUserTier(activeLicense) : 0);
            licenseStatusBean.setJemhDcBuild(fSupport.isDcBuild());
            licenseStatusBean.setJemhLicensed(fSupport.isSupportEnabled());
	        }
        catch(Exception e)
	        {
            // Any exception is reported in the bean instead of failing the request, so the
            // response is still 200. Fields set before the failure keep their values; if
            // getActiveJiraLicenseDetail throws, none are set.
            licenseStatusBean.setLicenseError(e.getMessage());
	        }
        return Response.ok(licenseStatusBean).build();
        }

    @POST
    @Path("/applyLicense")
    @RequiresXsrfCheck
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    public Response applyLicense(
                                  @FormParam("licenseKey") final String licenseKey,
                                  @QueryParam(value = "atl_token") final String atlToken)
        {
        if(!isSystemOrJiraAdmin())
            return Response.status(Status.UNAUTHORIZED).build();

    	// The logged-in user is passed on so the installation can be tied to whoever applied the
    	// key.
    	final ApplicationUser currentUser = fJac.getLoggedInUser();
        try
            {
            fSupport.installLicense(licenseKey, currentUser);
            return Response.ok().build();
            }
        catch(Exception e)
            {
            // A rejected or failing key returns 400 with the exception message as the body.
            return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
            }
        }

    // Finds the first validated license flagged as largest, then returns the installed application
    // license whose description equals that entry's description. It returns null when no entry is
    // flagged or no description matches.
    private LicenseDetails getActiveJiraLicenseDetail() {
        LicenseDetails details = null;

        final List<JEMHSupport.ResultBean> allLicenses = this.getInstalledApplicationLicenses();
        final Set<LicenseDetails> allApps = fJiraDataAccessor.getInstalledApplicationLicenses();

        for(JEMHSupport.ResultBean resultBean : allLicenses) {
            if(resultBean.isLargest()) {
                final String desc = resultBean.getDescription();
                for(LicenseDetails anAppDetail : allApps) {
                    if(anAppDetail.getDescription().equals(desc)) {
                        details = anAppDetail;
                        break;
                    }
                }
                // The search stops after the first largest entry even when no application matched
                // it, so a later flagged entry is never tried.
                break;
            }
        }

        return details;
    }

    // Delegates to JEMHSupport.validateApps; the returned beans carry the largest flag and the
    // description that getActiveJiraLicenseDetail matches on.
    private List<JEMHSupport.ResultBean> getInstalledApplicationLicenses() {
        return fSupport.validateApps();
    }

    /**
     * Gets the user tier associated with the license
     * @param details - the LicenseDetails to get the user tier from
     * @return the user tier, or -1 for an evaluation service desk license with an unlisted agent count
     */
    public int getUserTier(final LicenseDetails details)
        {
        int tier;
        // The property is present only on service desk licenses; when it is null, the plain user
        // limit further down is used.
        final String jsdNumRoleCountStr = details.getJiraLicense().getProperty("com.atlassian.servicedesk.numRoleCount");
        /*
         * Service desk licenses carry an agent count, which is mapped onto a user tier; otherwise the
         * license's maximum number of users is used.
         */
        if(jsdNumRoleCountStr != null)
            {
            // A non-numeric property value makes Integer.parseInt throw, and in getLicenseState
            // that ends up as the license error.
            final int agents = Integer.parseInt(jsdNumRoleCountStr);
            switch(agents)
                {
                // Agent counts map to user tiers: 3 or 5 give 25, 10 or 15 give 50, 25 gives 100,
                // 50 gives 250, 100 gives 500 and 250 gives 2000. For example, "15" yields FIFTY.
                case 3:
                case 5:
                    tier = TWENTYFIVE;
                    break;
                case 15:
                case 10:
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
                // Any other agent count, such as 7, gives -1 on an evaluation license and 10000
                // otherwise.
                default:
                    //evaluation licenses get -1, all others TENTHOU (10k)
                    if(details.isEvaluation())
                        tier = -1;
                    else
                        tier = TENTHOU;
                    break;
                }
            }
        else
            {
            // Without an agent count, the license's maximum number of users is returned unchanged
            // as the tier.
            final int jiraTier = details.getJiraLicense().getMaximumNumberOfUsers();
            tier = jiraTier;
            }

        return tier;
        }

    }
