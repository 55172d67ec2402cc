/*
 * Compares each profile's current exported XML with the XML stored after its last audited update,
 * and records a new audit entry whenever the two differ. The constructor builds one
 * ProfileExporter from the injected services, and that exporter is reused for every profile on
 * every run. run does nothing unless profile auditing is enabled. It walks all profiles, looks up
 * each one's latest update audit entity and skips profiles that have none. A serialisation failure
 * is logged for that profile alone, and the loop moves on to the next.
 */
package com.rentavan.jira.emh.service.scheduler.jobs;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class ProfileChangeAuditingJob implements Runnable {

    private final static Logger LOG = Logger.getLogger(ProfileChangeAuditingJob.class);

    private final ProfileAuditingService fProfileAuditingService;
    private final ProfileService fProfileService;
    private final ProfileExporter fProfileExporter;

    public ProfileChangeAuditingJob(ProfileAuditingService profileAuditingService,
                                    ProfileService profileService,
                                    IJEMHActiveObjectService activeObjectService,
                                    JiraStaticAccessor jiraStaticAccessor, @ComponentImport PluginLicenseManager pluginLicenseManager,
                                    JEMHModuleFactory moduleFactory, JiraDataAccessor jiraDataAccessor,
                                    JEMHDataService jemhDataService, IJEMHVelocityManager velocityManager,
                                    IJEMHAdviceManager adviceManager) {

        fProfileAuditingService = profileAuditingService;
        fProfileService = profileService;
        // The exporter is the only consumer of the active-object, accessor, license, data,
        // velocity and advice services, so none of them are kept as fields.
        fProfileExporter = new ProfileExporter(activeObjectService, jiraStaticAccessor, pluginLicenseManager,
                jiraDataAccessor, jemhDataService, velocityManager, adviceManager);
    }


    @Override
    public void run() {

        // With auditing disabled no profiles are loaded and nothing is written.
        if (fProfileAuditingService.isProfileAuditingEnabled()) {

            List<JEMHProfileEntity> allProfiles = fProfileService.getAllProfiles();

            LOG.debug("Checking profiles for updates in the past hour...");

            //Check each profile individually
            for (JEMHProfileEntity profileEntity : allProfiles) {

                LOG.debug("Checking profile (" + profileEntity.getID() + ") for updates");

                //Get the most recent update audit entity. This will tell us the last update the profile had
                Optional<JEMHProfileAuditEntity> lastUpdateEntity = fProfileAuditingService.getLastUpdateAuditEntityForProfile(profileEntity.getID());

                // A profile with no earlier update audit entity has no baseline to compare
                // against, so this job never creates its first audit entry.
                if (lastUpdateEntity.isPresent()) {

                    String profileXmlFromLastUpdate = lastUpdateEntity.get().getProfileXmlAfterUpdate();

                    //Now get the current profile XML to compare it against.
                    try {
                        String currentProfileXml = fProfileExporter.exportForDiff(profileEntity);

                        // The check is an exact string comparison, so any difference in the text
                        // that exportForDiff produces counts as a change. If the stored XML is
                        // null, String.equals returns false and an audit is written.
                        if (!currentProfileXml.equals(profileXmlFromLastUpdate)) {

                            long started = System.currentTimeMillis();
                            // The tracker holds the last stored after-update XML as the "before"
                            // side and the freshly exported XML as the "after" side.
                            ProfileAuditTracker auditTracker = new ProfileAuditTracker();
                            auditTracker.setProfileXmlBeforeUpdate(profileXmlFromLastUpdate);
                            auditTracker.setProfileXmlAfterUpdate(currentProfileXml);
                            auditTracker.setProfileId(profileEntity.getID());

                            fProfileAuditingService.auditProfileUpdate(auditTracker);

                            LOG.debug("Profile (" + profileEntity.getID() + ") change audited, took " + (System.currentTimeMillis() - started) + "mS");
                        }

                    } catch (JAXBException e) {
                        // The catch sits inside the loop, so a profile that fails to serialise is
                        // skipped and the remaining profiles are still checked.
                        LOG.error("Exception serialising profile: ", e);
                    }
                }
            }

        }
    }
}
