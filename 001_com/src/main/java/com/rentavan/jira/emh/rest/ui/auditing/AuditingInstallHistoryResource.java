/*
 * Reports the plugin's install history as JSON from an array of install history entities held by
 * the active object service. Element 0 is treated as the current install and elements 1 to 5 as up
 * to five earlier installs. Each entry becomes an InstallHistoryBean with the plugin and Jira
 * versions, a timestamp formatted for the user's locale, and a license label of "Data Center" or
 * "Server". Both endpoints require isAuthorized and write the JSON string with Jackson themselves,
 * with FAIL_ON_EMPTY_BEANS switched off.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHInstallHistoryEntity;

import java.io.IOException;
import java.sql.Timestamp;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * The JEMH REST interface - endpoint class for the install history
 */
@Path ( "/auditing/history" )
@Produces ( MediaType.APPLICATION_JSON )

public class AuditingInstallHistoryResource extends AbstractJEMHResource
{
    private static final Logger LOG = Logger.getLogger(AuditingInstallHistoryResource.class);
    // Supplies the install history array; both endpoints rely on index 0 being the current
    // install.
    private final IJEMHActiveObjectService fAos;

    public AuditingInstallHistoryResource(IJEMHActiveObjectService activeObjectService,
            JEMHDataService data,
            JiraDataAccessor jda,
            @ComponentImport PluginLicenseManager plm,
            IJEMHVelocityManager velocityManager)
    {
        super(activeObjectService,
                data, jda,
                ComponentAccessor.getJiraAuthenticationContext(),
                ComponentAccessor.getGlobalPermissionManager(),
                ComponentAccessor.getPermissionManager(),
                plm,
                velocityManager);
        this.fAos = activeObjectService;
    }

    /****************************************
     * GET CURRENT Install Version History
     ****************************************/
    @GET
    @Path("/currentVersion")
    @Produces( MediaType.APPLICATION_JSON )
    @RequiresXsrfCheck
    public Response getCurrentJEMHVersion() throws IOException
    {
        // Labels that turn the entity's DC-licensed flag into text; getPreviousJEMHVersion
        // declares the same pair.
        final String SERVER_LICENSE = "Server";
        final String DC_LICENSE = "Data Center";

        if(!isAuthorized())
        {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        JEMHInstallHistoryEntity[] previousVersions = this.fAos.getPreviousJEMHInstallVersions();

        // With no history at all the response stays 204 No Content rather than carrying an empty
        // JSON body.
        Response response = Response.noContent().build();
        if (previousVersions.length >= 1)
        {
            // A true flag keeps the "Data Center" label, and a false flag switches it to "Server".
            boolean isDcLicensed = previousVersions[0].getDcLicensed();
            String licenseType = DC_LICENSE;
            if (!isDcLicensed)
            {
                licenseType = SERVER_LICENSE;
            }
            Timestamp installTimestamp = previousVersions[0].getInstallTimestamp();
            String formattedTimestamp = EMHDateUtils.formatForUserLocale(installTimestamp);
            InstallHistoryBean installHistoryBean = new InstallHistoryBean(previousVersions[0].getJemhVersion(),
                                                                           previousVersions[0].getJiraVersion(),
                                                                           formattedTimestamp,
                                                                           licenseType);
            // Turning off FAIL_ON_EMPTY_BEANS makes Jackson write a bean with no detected
            // properties as {} instead of throwing.
            ObjectMapper mapper = new ObjectMapper().configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
            response = Response.ok(mapper.writeValueAsString(installHistoryBean)).build();
        }
        return response;
    }


    /****************************************
     * GET PREVIOUS Install Version History
     ****************************************/
    @GET
    @Path("/previousVersion")
    @Produces( MediaType.APPLICATION_JSON )
    @RequiresXsrfCheck
    public Response getPreviousJEMHVersion() throws IOException
    {
        final String SERVER_LICENSE = "Server";
        final String DC_LICENSE = "Data Center";

        if(!isAuthorized())
        {
            return Response.status(Status.UNAUTHORIZED).build();
        }

        JEMHInstallHistoryEntity[] previousVersions = this.fAos.getPreviousJEMHInstallVersions();
        ObjectMapper mapper = new ObjectMapper().configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        // The default body is the JSON literal null with status 200. It is returned when there are
        // zero entries or one, because index 0 is the current install and not a previous one.
        Response response = Response.ok(mapper.writeValueAsString(null)).build();

        if (previousVersions.length > 1)
        {
            // The array holds at most five beans. With 3 entries it has 2 slots, filled from
            // indices 1 and 2. With 8 entries it has 5 slots, filled from indices 1 to 5, and the
            // rest are ignored.
            InstallHistoryBean[] installHistoryBeans = new InstallHistoryBean[Math.min(previousVersions.length - 1, 5)];

            //Only interested in up to 5 previous installs
            for (int versionIndex = 1; versionIndex < 6; versionIndex++)
            {
                // Keeps the fixed 1 to 5 loop inside shorter arrays. Writing to slot versionIndex
                // - 1 makes the output start at position 0.
                if (previousVersions.length > versionIndex)
                {
                    boolean isDcLicensed = previousVersions[versionIndex].getDcLicensed();
                    String licenseType = DC_LICENSE;
                    if (!isDcLicensed)
                    {
                        licenseType = SERVER_LICENSE;
                    }
                    Timestamp installTimestamp = previousVersions[versionIndex].getInstallTimestamp();
                    String formattedTimestamp = EMHDateUtils.formatForUserLocale(installTimestamp);
                    InstallHistoryBean installHistoryBean = new InstallHistoryBean(previousVersions[versionIndex].getJemhVersion(),
                            previousVersions[versionIndex].getJiraVersion(),
                            formattedTimestamp,
                            licenseType);
                    installHistoryBeans[versionIndex - 1] = installHistoryBean;
                }
            }
            response = Response.ok(mapper.writeValueAsString(installHistoryBeans)).build();

        }
        return response;
    }
}
