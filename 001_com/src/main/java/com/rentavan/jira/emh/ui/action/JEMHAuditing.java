/*
 * Backs the admin auditing page. The constructor reads the stored byte count from the audit
 * metadata and captures the cached audit config. doExecute measures the file store that holds the
 * audit home directory, and the getters turn those numbers into byte counts and percentages for
 * the page. A POST to doUpdateReprocessingConfig takes the max id, type and profile id bound
 * through the setters, writes them to the audit config entity and redirects back to the
 * reprocessing section. The page reads the current reprocessing settings from the cached config
 * captured at construction, not from the values just bound.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AuditReProcessingOption;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.InstallationPathUtil;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditMetaDataEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action class for Auditing tab form page.
 * 
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHAuditing extends JEMHTab
{
    /**
     * Constant serialVersionUID.
     */
    private static final long serialVersionUID = -8281967001938161130L;
    private static final Logger LOG = Logger.getLogger(JEMHAuditing.class);
    // Base path for the redirect after saving; doUpdateReprocessingConfig appends a section query
    // so the page reopens on its reprocessing part.
    private static final String AUDIT_REDIRECT = "/secure/admin/jemh/JEMHAuditing.jspa";

    private final transient IJEMHActiveObjectService fActiveObjectService;
    private final transient JEMHDataService fJemhDataService;
    private final transient IJEMHCacheManager fJemhCacheManager;

    // Fetched once in the constructor; only its bytes-used figure is read from it, into
    // fAuditLogMailDiskUsage.
    private transient JEMHAuditMetaDataEntity fAuditMetaData;

    // Properties to generate auditing page.
    private transient AuditReProcessingOption fReprocessingType = AuditReProcessingOption.withNoCreateOrComment;
    // Captured at construction; the three reprocessing getters read from it, so the page shows
    // these cached values and not the ones bound by the setters in the same request.
    private transient IJEMHCachedAuditConfig fCachedAuditConfigEntity;

    // Byte counts for the whole volume; they start at 0 and only doExecute sets them.
    private long fTotalDiskSpace;
    private long fFreeSpace;
    private long fUsedSpace;
    private long fAuditLogMailDiskUsage;
    // Stays -1 when the request binds no profile id, and doUpdateReprocessingConfig saves it as it
    // is.
    private int fReprocProfileId = -1;
    // Stays 0 when the form sends no max id, and doUpdateReprocessingConfig rejects any value of 0
    // or below.
    private int fReprocessingMaxId;

    /**
     * Auditing Auditing plugin page Auditing action constructor.
     * 
     * @param aos the active object service
     * @param accessor the static accessor object
     * @param dataService the JEMH data service
     * @param jemhCacheManager the JEMH Cache Manager
     */
    public JEMHAuditing(final IJEMHActiveObjectService aos,
        final JiraStaticAccessor accessor, 
        final JEMHDataService dataService,
        final JiraDataAccessor jiraDataAccessor, 
        @ComponentImport final PluginLicenseManager plm,
        final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
        final IJEMHVelocityManager velocityManager,
        final IJEMHCacheManager jemhCacheManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fActiveObjectService = aos;
        fJemhDataService = dataService;
        fAuditMetaData = fActiveObjectService.getAuditEventMetaData();
        // Audit and mail log bytes come from stored metadata, not from a scan of the directory, so
        // the figure is as current as that metadata.
        fAuditLogMailDiskUsage = fAuditMetaData.getBytesUsedOnDisk();
        fJemhCacheManager = jemhCacheManager;
        fCachedAuditConfigEntity = fJemhCacheManager.getCachedAuditConfig();
    }

    @Override
    @SupportedMethods(RequestMethod.GET)
    public String doExecute()
    {
        try
        {
            File auditHome = fJemhDataService.getAuditHome();
            // Works on the file store that holds the audit home, so the totals cover the whole
            // volume and not just the audit directory.
            FileStore store = InstallationPathUtil.getFileStoreFor(auditHome);
            fTotalDiskSpace = store.getTotalSpace();
            // Usable space counts as free space, and used space is total minus usable: 100 GB
            // total with 40 GB usable gives 60 GB used.
            fFreeSpace = store.getUsableSpace();
            fUsedSpace = fTotalDiskSpace - fFreeSpace;
        }
        catch (IOException e)
        {
            // If the store lookup throws first, the figures stay 0 and the percentage getters
            // return 0 through their zero-total guard.
            LOG.error("Failed to calculate disk stats", e);
        }
        // Runs whether or not the disk figures were read, so the page still renders after a
        // failure.
        setupConfigSection();
        return SUCCESS;
    }

    /**
     * Set the section to render when returning to page.
     * 
     * @param section String section marker to return to.
     */
    public void setSection(final String section)
    {
        setJemhFormSection(section);
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // Marks the auditing tab as selected only when support is enabled; otherwise no tab gets
        // the class.
        return this.isSupportEnabled() ? (tabName.equals("auditing") ? "aui-nav-selected" : "") : "";
    }

    /**
     * @return the home directory free space
     */
    public long getHomeDirFreeSpace()
    {
        return fFreeSpace;
    }

    /**
     * @return the home directory total space
     */
    public long getHomeDirTotalSpace()
    {
        return fTotalDiskSpace;
    }

    /**
     * @return the used disk space on the home directory, excluding audit and mail log usage
     */
    public long getOsDiskUsed()
    {
        // Takes the audit and mail log bytes out of the volume's used space: 60 GB used with 2 GB
        // of logs gives 58 GB.
        return (fUsedSpace - fAuditLogMailDiskUsage);
    }

    public int getOsDiskUsagePercent()
    {
        // Keeps the division from running when doExecute has not set the total.
        if (fTotalDiskSpace == 0)
        {
            return 0;
        }
        // Multiplies by 100 as a long before dividing, so large byte counts don't overflow, and
        // the integer division truncates: 58.7 GB of 100 GB gives 58.
        return (int)((100L * (fUsedSpace - fAuditLogMailDiskUsage)) / fTotalDiskSpace);
    }

    public int getAuditLogMailDiskUsagePercent()
    {
        if (fTotalDiskSpace == 0)
        {
            return 0;
        }
        // Uses the same truncating long arithmetic: 2 GB of logs on a 100 GB volume gives 2, and
        // anything under 1% shows as 0.
        return (int)((100L * fAuditLogMailDiskUsage) / fTotalDiskSpace);
    }

    /**
     * @return total bytes used for audit and mail log entries.
     */
    public long getTotalAuditLogMailSize()
    {
        return fAuditLogMailDiskUsage;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdateReprocessingConfig()
    {
        String ret = null;
        // Saves nothing and returns null when testForRedirect() returns true.
        if (!testForRedirect())
        {
            // On a bad value the page renders again with a field error and nothing is saved; the
            // default 0 from a missing field lands here too.
            if (fReprocessingMaxId <= 0)
            {
                addError("reprocessingMaxId", "The ReprocessingMaxId must be greated than 0");
                ret = this.SUCCESS;
            }
            else
            {
                // Updates the audit config entity from the active object service, with the time
                // and the user key set before the save.
                JEMHAuditConfigEntity e = fActiveObjectService.getAuditConfigEntity();

                e.setUpdated(new Timestamp(System.currentTimeMillis()));
                e.setUpdatedBy(getLoggedInUser().getKey());
                e.setReprocMaxId(fReprocessingMaxId);
                e.setReprocType(fReprocessingType.name());
                e.setReprocProfileId(fReprocProfileId);
                fActiveObjectService.saveAuditConfigEntity(e);
                // On success ret stays null, and the response is the redirect back to the
                // reprocessing section.
                getRedirect(AUDIT_REDIRECT + "?section=auditing-reprocessing");
            }
        }
        return ret;
    }

    public String getReprocessingType()
    {
        return fCachedAuditConfigEntity.getReprocType();
    }

    public int getReprocessingProfileId()
    {
        return fCachedAuditConfigEntity.getReprocProfileId();
    }

    public int getReprocessingMaxId()
    {
        return fCachedAuditConfigEntity.getReprocMaxId();
    }

    /**
     * @return all available {@link AuditReProcessingOption}.
     */
    public AuditReProcessingOption[] getReprocTypes()
    {
        return IJEMHDataTypes.AuditReProcessingOption.values();
    }

    public void setReprocMaxId(final String maxId)
    {
        // Integer.parseInt throws NumberFormatException for empty or non-numeric text; the range
        // check comes later, in doUpdateReprocessingConfig.
        fReprocessingMaxId = Integer.parseInt(maxId);
    }

    public void setReprocProfileId(final String maxId)
    {
        // Parsed the same way as the max id; no range check runs on it before it is saved.
        fReprocProfileId = Integer.parseInt(maxId);
    }

    public void setReprocType(final String type)
    {
        // valueOf accepts only the exact name of an enum constant and throws
        // IllegalArgumentException for anything else; doUpdateReprocessingConfig stores that name.
        fReprocessingType = AuditReProcessingOption.valueOf(type);
    }

    public List<ProfileBean> getProfiles()
    {
        List<ProfileBean> profileBeans = new ArrayList<>();
        // Copies only the id, name and description of each profile into a bean for the page.
        List<JEMHProfileEntity> allProfileEntities = fActiveObjectService.getAllProfiles();
        for (JEMHProfileEntity e : allProfileEntities)
        {
            ProfileBean pb = new ProfileBean();
            pb.setProfileId(e.getID());
            pb.setName(e.getName());
            pb.setDescription(e.getDescription());
            profileBeans.add(pb);
        }
        return profileBeans;
    }

}
