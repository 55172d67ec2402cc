/*
 * Writes profile audit rows and restores profiles from them. Each audit method runs only when the
 * cached audit config enables auditing and a tracker is given. It creates a row with the event
 * type and the before/after XML for that event, stamps the profile's current revision if the
 * profile can be found, and saves the row. Restoring reads the "before" XML of an audit row and
 * uses it in one of two ways. If the profile still exists, the IT profile manager overwrites it;
 * if not, the importer re-creates it. Either way a RESTORE row is written when auditing is on. The
 * constructor builds its own exporter, importer and IT profile manager from the injected services.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.integration.ITProfileManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.integration.DefaultITProfileManager;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Basic implementation to persist auditing records for profiles.
 * <p>
 * Stores its records in the JEMHProfileAuditEntity AO table.
 *
 */
@Component
public class DefaultProfileAuditingService implements ProfileAuditingService {

    private final IJEMHActiveObjectService fAos;
    private final ProfileService fProfileService;
    private final ITProfileManager fItProfileManager;
    /**
     * Turns stored XML into profile beans and exports live profiles as XML for diffs; restoring
     * relies on both directions.
     */
    private final ProfileExporter fProfileExporter;
    private final ProfileImporter fProfileImporter;
    private final IJEMHCacheManager fCacheManager;

    @Autowired
    public DefaultProfileAuditingService(
            final IJEMHActiveObjectService activeObjectService,
            final ProfileService profileService,
            final JiraStaticAccessor jiraStaticAccessor,
            final JiraDataAccessor jiraDataAccessor,
            final JEMHDataService jemhDataService,
            final JEMHModuleFactory jemhModuleFactory,
            final IJEMHCacheManager jemhCacheManager,
            @ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final IJEMHVelocityManager velocityManager,
            final IJEMHAdviceManager adviceManager) {
        this.fAos = activeObjectService;
        this.fProfileService = profileService;
        this.fProfileExporter = new ProfileExporter(activeObjectService, jiraStaticAccessor, pluginLicenseManager, jiraDataAccessor, jemhDataService, velocityManager, adviceManager);
        this.fProfileImporter = new ProfileImporter(jemhModuleFactory, activeObjectService, jiraStaticAccessor, jiraAuthenticationContext, jemhCacheManager);
        // Passes this instance to the manager it creates, alongside the shared services.
        this.fItProfileManager = new DefaultITProfileManager(jemhModuleFactory, activeObjectService, jiraStaticAccessor, jiraAuthenticationContext, jiraDataAccessor, jemhDataService, pluginLicenseManager, jemhCacheManager, this, velocityManager, adviceManager);
        this.fCacheManager = jemhCacheManager;
    }

    @Override
    public void auditProfileUpdate(final ProfileAuditTracker tracker) {
        if (isProfileAuditingEnabled() && tracker != null) {
            // The comparison is exact string equality, so any textual difference in the exported
            // XML, even formatting, counts as a change and is audited.
            if (tracker.getProfileXmlBeforeUpdate().equals(tracker.getProfileXmlAfterUpdate())) {
                // don't log auditing event if profile
                // wasn't actually modified
                return;
            }

            // The row is created first and saved only after the revision is set, so the revision
            // is stored with it.
            final JEMHProfileAuditEntity auditEntity = fAos.createProfileAuditingEntity(
                    tracker.getProfileId(),
                    IJEMHDataTypes.ProfileAuditEventType.UPDATE,
                    tracker.getProfileXmlBeforeUpdate(),
                    tracker.getProfileXmlAfterUpdate());
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(tracker.getProfileId());
            // If the profile lookup finds nothing, the row is saved without a revision.
            profileEntity.ifPresent(jemhProfileEntity -> auditEntity.setProfileRevision(jemhProfileEntity.getRevision()));
            auditEntity.save();
        }
    }

    @Override
    public void auditProfileCreation(final ProfileAuditTracker tracker) {
        if (isProfileAuditingEnabled() && tracker != null) {
            // A creation has no prior state, so the "before" XML is null. A CREATE row therefore
            // cannot be used by restoreProfile.
            final JEMHProfileAuditEntity auditEntity = fAos.createProfileAuditingEntity(
                    tracker.getProfileId(),
                    IJEMHDataTypes.ProfileAuditEventType.CREATE,
                    null,
                    tracker.getProfileXmlAfterUpdate());
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(tracker.getProfileId());
            profileEntity.ifPresent(jemhProfileEntity -> auditEntity.setProfileRevision(jemhProfileEntity.getRevision()));
            auditEntity.save();
        }
    }

    @Override
    public void auditProfileDeletion(final ProfileAuditTracker tracker) {
        if (isProfileAuditingEnabled() && tracker != null) {
            // Only the "before" XML is kept for a deletion. That is the XML restoreProfile later
            // feeds to restoreDeletedProfile to bring the profile back.
            final JEMHProfileAuditEntity auditEntity = fAos.createProfileAuditingEntity(
                    tracker.getProfileId(),
                    IJEMHDataTypes.ProfileAuditEventType.DELETE,
                    tracker.getProfileXmlBeforeUpdate(),
                    null);
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(tracker.getProfileId());
            profileEntity.ifPresent(jemhProfileEntity -> auditEntity.setProfileRevision(jemhProfileEntity.getRevision()));
            auditEntity.save();
        }
    }

    @Override
    public void auditProfileImport(final ProfileAuditTracker tracker) {
        if (isProfileAuditingEnabled() && tracker != null) {
            final JEMHProfileAuditEntity auditEntity = fAos.createProfileAuditingEntity(
                    tracker.getProfileId(),
                    IJEMHDataTypes.ProfileAuditEventType.IMPORT,
                    null, // xml before update empty for an import
                    tracker.getProfileXmlAfterUpdate());
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(tracker.getProfileId());
            profileEntity.ifPresent(jemhProfileEntity -> auditEntity.setProfileRevision(jemhProfileEntity.getRevision()));
            auditEntity.save();
        }
    }

    @Override
    public void auditProfileRestore(final ProfileAuditTracker tracker) {
        if (isProfileAuditingEnabled() && tracker != null) {
            // Both sides are stored, so a RESTORE row can itself be restored, rolling back to the
            // state the restore replaced.
            final JEMHProfileAuditEntity auditEntity = fAos.createProfileAuditingEntity(
                    tracker.getProfileId(),
                    IJEMHDataTypes.ProfileAuditEventType.RESTORE,
                    tracker.getProfileXmlBeforeUpdate(),
                    tracker.getProfileXmlAfterUpdate());
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(tracker.getProfileId());
            profileEntity.ifPresent(jemhProfileEntity -> auditEntity.setProfileRevision(jemhProfileEntity.getRevision()));
            auditEntity.save();
        }
    }

    @Override
    public List<JEMHProfileAuditEntity> getProfileAuditEntities() {
        final JEMHProfileAuditEntity[] auditingEntities = fAos.getProfileAuditEntities();

        // Arrays.asList returns a fixed-size view of the array; add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(auditingEntities);
    }

    @Override
    public SearchResponse<JEMHProfileAuditEntity> findProfileAuditEntities(final int pageSize, final int page,
            final List<Integer> filteredProfiles, final List<String> filteredUsers) {
        return fAos.findProfileAuditEntities(pageSize, page, filteredProfiles, filteredUsers);
    }

    @Override
    public Optional<JEMHProfileAuditEntity> getProfileAuditEntityById(final int id) {
        // A null lookup result becomes an empty Optional.
        return Optional.ofNullable(fAos.getProfileAuditEntityById(id));
    }

    @Override
    public Optional<JEMHProfileAuditEntity> getLastUpdateAuditEntityForProfile(final int profileId) {
        return Optional.ofNullable(fAos.getLastUpdateAuditEntityForProfile(profileId));
    }

    @Override
    public ProfileRestorationResult restoreProfile(final JEMHProfileAuditEntity auditEntity) {
        // Errors accumulate in this result instead of being thrown, so callers check it for
        // messages to tell success from failure.
        ProfileRestorationResult restorationResult = new ProfileRestorationResult();

        if (auditEntity != null) {
            int profileIdToRestore = auditEntity.getProfileId();
            Optional<JEMHProfileEntity> profileForAuditEntity = fProfileService.getProfileById(profileIdToRestore);
            final String oldProfileXml = auditEntity.getProfileXmlBeforeUpdate();

            // Rows written for CREATE and IMPORT store null here, so restoring from them stops
            // with this error before any profile is touched.
            if (oldProfileXml == null) {
                restorationResult.addError(new FormMessage(FormMessageType.ERROR, "No prior profile XML was provided to restore from."));
                return restorationResult;
            }

            try {
                // The branch depends on whether the audited profile ID still resolves. An existing
                // profile is overwritten in place; a missing one is re-created from the XML.
                if (profileForAuditEntity.isPresent()) { // we have a profile to update...
                    restoreUpdatedProfile(profileForAuditEntity.get(), restorationResult, auditEntity);
                } else { // no existing profile, restore a deleted profile...
                    restoreDeletedProfile(restorationResult, auditEntity);
                }
            } catch (final JAXBException e) {
                restorationResult.addError(new FormMessage(FormMessageType.ERROR, "Exception serializing/de-serializing profile during restoration: " + e.getMessage()));
            } catch (final ProfileVersionMismatchException e) {
                restorationResult.addError(new FormMessage(FormMessageType.ERROR, "Version problem serializing/de-serializing profile during restoration: " + e.getMessage()));
            } catch (final RemoteException e) { // general failure...
                restorationResult.addError(new FormMessage(FormMessageType.ERROR, "General failure in profile restoration: " + e.getMessage()));
            }
        } else {
            restorationResult.addError(new FormMessage(FormMessageType.ERROR, "Non null audit entity is required to restore a profile."));
        }

        return restorationResult;
    }

    @Override
    public void deleteAllProfileAuditEntities() {
        fAos.deleteAllProfileAuditEntities();
    }

    /** Restore the profile for the audit entity passed in (provided the profile has been deleted). */
    private void restoreDeletedProfile(final ProfileRestorationResult restorationResult, final JEMHProfileAuditEntity auditEntity) throws JAXBException, ProfileVersionMismatchException {
        if (restorationResult != null && auditEntity != null) {
            // The stored "before" XML is parsed back into a bean. A
            // ProfileVersionMismatchException propagates to restoreProfile.
            ProfileBean profileBean = fProfileExporter.buildProfileBean(auditEntity.getProfileXmlBeforeUpdate());

            // restore the profile
            JEMHProfileEntity restoredProfile = fProfileImporter.restoreSingleProfile(profileBean);

            if (isProfileAuditingEnabled()) { // if auditing enabled, add audit event for this restore...
                ProfileAuditTracker profileAuditTracker = new ProfileAuditTracker();
                profileAuditTracker.setProfileXmlBeforeUpdate(null); // a restored deleted profile has no prior XML
                profileAuditTracker.setProfileXmlAfterUpdate(fProfileExporter.exportForDiff(restoredProfile));
                // Uses the ID of the entity the importer returns rather than the ID stored in the
                // old audit row.
                profileAuditTracker.setProfileId(restoredProfile.getID());

                auditProfileRestore(profileAuditTracker);
            }
        }
    }

    /** Restore the profile for the audit entity passed in (provided the profile still exists). */
    private void restoreUpdatedProfile(final JEMHProfileEntity profileToRestore, final ProfileRestorationResult restorationResult, final JEMHProfileAuditEntity profileAuditEntity) throws JAXBException, RemoteException {
        if (profileToRestore != null && restorationResult != null && profileAuditEntity != null && profileAuditEntity.getProfileXmlBeforeUpdate() != null) {
            // Left null when auditing is off, which skips both exports around the update.
            ProfileAuditTracker profileAuditTracker = isProfileAuditingEnabled() ? new ProfileAuditTracker() : null;

            if (profileAuditTracker != null) {
                // The current state is exported before the update overwrites it, so the RESTORE
                // row records what was replaced.
                profileAuditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(profileToRestore));
                profileAuditTracker.setProfileId(profileToRestore.getID());
            }

            ProfileBean beanFromOldXml = fProfileExporter.buildProfileBean(profileAuditEntity.getProfileXmlBeforeUpdate());

            // Applies the old XML's bean over the existing profile; this is the step that actually
            // performs the rollback.
            fItProfileManager.updateProfile(beanFromOldXml);

            if (profileAuditTracker != null) {
                // The profile is re-read after the update, so the "after" XML reflects what was
                // persisted and not the bean that was passed in.
                JEMHProfileEntity profileAfterRestore = fAos.getProfileById(profileToRestore.getID());
                profileAuditTracker.setProfileXmlAfterUpdate(fProfileExporter.exportForDiff(profileAfterRestore));
                auditProfileRestore(profileAuditTracker); // persist to AO
            }
        }
    }

    @Override
    public boolean isProfileAuditingEnabled() {
        // A missing cached config counts as auditing disabled, so every audit method and the
        // restore audits then write nothing.
        IJEMHCachedAuditConfig cachedAuditConfig = fCacheManager.getCachedAuditConfig();

        return cachedAuditConfig != null && cachedAuditConfig.isProfileAuditingEnabled();
    }

}
