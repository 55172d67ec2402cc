/*
 * Manages mail-handler profiles for integration callers: it imports single profiles or profile
 * groups from XML streams, updates, copies, deletes and exports them. An import parses the XML
 * into beans with the ProfileExporter. A JiraUpdater then fixes or creates the priorities,
 * projects, custom fields, issue types and user roles the profile refers to, and a ProfileImporter
 * stores the profile through the active-object service. After each write, the methods that return
 * a profile read it back from the cache manager rather than building it from the entity. When
 * profile auditing is enabled, deletions and single-profile imports are recorded with XML exported
 * from the affected entity.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.cache.CacheException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.api.integration.ITProfileManager;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.JiraUpdater;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileImporter;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITProfileManager implements ITProfileManager {

  private static final Logger LOG = Logger.getLogger(DefaultITProfileManager.class);

  private final IJEMHActiveObjectService  fAos;
  private final JiraAuthenticationContext fJac;
  /**
   * Built in the constructor rather than injected; it parses incoming XML into beans and also
   * writes XML for audit records and for exportProfileAsXML.
   */
  private final ProfileExporter           fExporter;
  private final ProfileAuditingService    fProfileAuditingService;

  private final JEMHModuleFactory         fModuleFactory;

  private final JiraStaticAccessor        fJsa;

  private final UserManager               fUserManager;

  /**
   * Cache of ProfileBeans keyed by profile id; every method here that returns a ProfileBean
   * obtains it from this cache.
   */
  private final IJEMHCacheManager         fJemhCacheManager;

  @Autowired
  public DefaultITProfileManager( final JEMHModuleFactory moduleFactory,
                                  final IJEMHActiveObjectService aos,
                                  final JiraStaticAccessor jsa,
                                  final @ComponentImport JiraAuthenticationContext jac,
                                  final JiraDataAccessor jda,
                                  final JEMHDataService data,
                                  final @ComponentImport PluginLicenseManager plm,
                                  final IJEMHCacheManager jemhCacheManager,
                                  final ProfileAuditingService profileAuditingService,
                                  final IJEMHVelocityManager velocityManager,
                                  final IJEMHAdviceManager adviceManager ) {
    super(  );
    this.fAos = aos;
    this.fJac = jac;
    this.fJsa = jsa;
    this.fJemhCacheManager = jemhCacheManager;
    // The data accessor, data service, license manager, velocity manager and advice manager are
    // passed only to the exporter and are not kept as fields of this class.
    this.fExporter = new ProfileExporter( aos, jsa, plm, jda, data, velocityManager, adviceManager );
    this.fModuleFactory = moduleFactory;
    this.fProfileAuditingService = profileAuditingService;
    // Taken from the static accessor once; it is used only to resolve a profile's privileged user
    // key during a single-profile install.
    this.fUserManager = this.fJsa.getUserManager(  );
  }

  public void deleteAllProfiles(  ) {
    final List<JEMHProfileEntity> jemhProfileEntities = this.fAos.getAllProfiles(  );
    // The cache is emptied once, before any entity is deleted.
    this.fJemhCacheManager.deleteAllProfiles(  );
    for( final JEMHProfileEntity profileEntity : jemhProfileEntities ) {
      try {
        if( this.fProfileAuditingService.isProfileAuditingEnabled(  ) ) {
          final ProfileAuditTracker auditTracker = new ProfileAuditTracker(  );
          auditTracker.setProfileId( profileEntity.getID(  ) );
          // The XML snapshot is taken before the delete, so the audit record holds the profile's
          // last content; a null after-update XML marks the entry as a deletion.
          auditTracker.setProfileXmlBeforeUpdate( this.fExporter.exportForDiff( profileEntity ) );
          auditTracker.setProfileXmlAfterUpdate( null );
          this.fProfileAuditingService.auditProfileDeletion( auditTracker );
        }
        // The delete sits inside the try after the export, so if exporting throws a JAXBException,
        // that profile is logged and left in place and the loop moves on to the next one.
        this.fAos.delete( profileEntity );
      }
      catch( final JAXBException e ) {
        DefaultITProfileManager.LOG.warn( "Exception exporting profile:", e );
      }
    }
  }

  /**
   * Only the cached profile beans are dropped; the stored entities are untouched.
   */
  public void flushCaches(  ) {
    this.fJemhCacheManager.deleteAllProfiles(  );
  }

  /**
   * @see com.rentavan.jira.emh.api.integration.ITProfileManager#installProfile(java.io.InputStream, boolean)
   */
  @Override
  public ProfileBean installProfile( final InputStream is, final boolean addDefaultNotificationScheme )
      throws RemoteException {

    // The result stays null until the cache read after a successful restore; ex holds a caught
    // checked exception so that it can be rethrown after the finally block has run.
    ProfileBean cachedProfileBean = null;
    Exception ex = null;

    if( is != null ) {

      ProfileBean localProfileBean = null;
      JEMHProfileEntity profileObject;
      // Captured before any import step so that the finally block can set the authentication
      // context back to this user, whether the import succeeds or fails.
      final ApplicationUser callerUser = this.fJac.getLoggedInUser(  );

      try {

        final String xml = IOUtils.toString( is, StandardCharsets.UTF_8 );

        if( xml != null ) {

          // A null bean from parsing ends in the "Profile not uploaded / reloaded" error below.
          localProfileBean = this.fExporter.buildProfileBean( xml );

          if( localProfileBean != null ) {

            final ProfileImporter importer = new ProfileImporter( this.fModuleFactory, this.fAos, this.fJsa, this.fJac,
                this.fJemhCacheManager );
            // This is the importer's own message set, so messages from the updater and from the
            // importer end up in one collection and are logged together after the restore.
            final Set<String> messageCollector = importer.getMessages(  );

            // ------------------ Fix JIRA entities ----------------------
            final JiraUpdater updater = new JiraUpdater( localProfileBean, messageCollector );
            // All of these Jira fixes run before the profile is restored; the order is
            // fixPriority, then projects, custom fields and issue types.
            updater.fixPriority(  );
            updater.createProjectsAsNeeded( addDefaultNotificationScheme );
            updater.createCustomFieldsAsNeeded(  );
            updater.createIssueTypesAsNeeded(  );

            final ApplicationUser loggedInUser = this.fJac.getLoggedInUser(  );

            // ------------------ if nobody is logged in, fall back to the profile's privileged user -----
            ApplicationUser privUser = loggedInUser;
            // With no logged-in user, the privileged user key in the profile configuration is
            // looked up. If the configuration has no privileged user bean, or the key matches no
            // user, a RemoteException is thrown before any roles are fixed or the profile is
            // stored.
            if( privUser == null ) {
              if( localProfileBean.getConfiguration(  ).getPrivilegedUserBean(  ) != null ) {
                final String privUserKey = localProfileBean.getConfiguration(  ).getPrivilegedUserBean(  ).getKey(  );
                privUser = this.fUserManager.getUserByKey( privUserKey );
                if( privUser == null ) {
                  throw new RemoteException( "No user logged in/profile has no privilegeduser key (" + privUserKey
                      + ") in this instance, cannot create users" );
                }
              }
              else {
                throw new RemoteException( "No user logged in/profile has no privilegeduser bean" );
              }
            }
            // ---------------------------------------------------------------------------------
            updater.fixUserRoles( privUser );

            profileObject = importer.restoreSingleProfile( localProfileBean );

            if( profileObject != null ) {

              // Only the after-update XML is set, because an imported profile has no earlier
              // content.
              if( this.fProfileAuditingService.isProfileAuditingEnabled(  ) ) {
                final ProfileAuditTracker profileAuditTracker = new ProfileAuditTracker(  );
                profileAuditTracker.setProfileId( profileObject.getID(  ) );
                profileAuditTracker.setProfileXmlAfterUpdate( this.fExporter.exportForDiff( profileObject ) );
                this.fProfileAuditingService.auditProfileImport( profileAuditTracker );
              }

              // Import messages are written only at debug level.
              for( final Iterator<String> i = messageCollector.iterator(  ); i.hasNext(  ); ) {
                final String message = i.next(  );
                DefaultITProfileManager.LOG.debug( "Profile Import Message: " + message );
              }

              // A restored profile without a configuration entity is treated as a failure.
              // Otherwise, the returned bean comes from the cache by the new profile id.
              final JEMHConfigEntity configEntity = profileObject.getConfiguration(  );
              if( configEntity != null ) {

                // read the new profile from the cache for export
                cachedProfileBean = this.fJemhCacheManager.getProfile( profileObject.getID(  ) );
              }
              else {
                throw new RemoteException(
                    "Profile entity was created by Config entity was not for some reason" );
              }
            }
            else {
              throw new RemoteException( "Profile entity was not created" );
            }
          }
          else {
            throw new RemoteException( "Profile not uploaded / reloaded" );
          }
        }
        else {
          throw new RemoteException( "Config is empty" );
        }
      }

      catch( IOException | JAXBException | ProfileVersionMismatchException e ) {
        ex = e;
      }
      finally {
        // The logged-in user is always set back to the caller's user when this returns or throws.
        this.fJac.setLoggedInUser( callerUser );
      }

      if( ex != null ) {
        throw new RemoteException( "Problem importing profile : " + ex.getLocalizedMessage(  ), ex );
      }
      else {
        return cachedProfileBean;
      }
    }
    else {
      // A null stream is rejected before the authentication context is read or changed.
      throw new RemoteException( "Profile stream was null" );
    }
  }

  /**
   * Imports every profile in a group file. Unlike installProfile, it does no privileged-user
   * fallback, calls no fixUserRoles and writes no audit record. Each stored profile is given the
   * group's key, and the returned group is rebuilt from cache lookups of the collected profile
   * ids.
   */
  public ProfileGroupBean installProfileGroup(  final InputStream is,
      final boolean addDefaultNotificationScheme ) throws RemoteException {
    final List<Integer> profileIdList = new ArrayList<>(  );
    String profileGroupKey = null;
    Exception ex = null;

    if( is != null ) {
      final ApplicationUser callerUser = this.fJac.getLoggedInUser(  );
      try {

        final String xml = IOUtils.toString( is, StandardCharsets.UTF_8 );

        if( xml != null ) {
          JEMHProfileEntity profileObject;
          final ProfileGroupBean localProfileGroupBean = this.fExporter.buildProfileGroup( xml );

          if( localProfileGroupBean != null ) {
            // The key comes from the parsed XML group and is applied to every profile imported
            // below.
            profileGroupKey = localProfileGroupBean.getGroupKey(  );

            // One importer is shared by all the profiles in the group.
            final ProfileImporter importer = new ProfileImporter( this.fModuleFactory, this.fAos, this.fJsa, this.fJac,
                this.fJemhCacheManager );

            for( final ProfileBean profileBean : localProfileGroupBean.getProfiles(  ) ) {
              final Set<String> messageCollector = importer.getMessages(  );

              // ------------------ Fix JIRA Entities ----------------------
              final JiraUpdater updater = new JiraUpdater( profileBean, messageCollector );
              updater.fixPriority(  );
              updater.createProjectsAsNeeded( addDefaultNotificationScheme );
              updater.createCustomFieldsAsNeeded(  );
              updater.createIssueTypesAsNeeded(  );

              profileObject = importer.restoreSingleProfile( profileBean );
              // This RemoteException is caught below as an IOException. Profiles already restored
              // in earlier iterations stay stored, and the loop stops at this one.
              if( profileObject == null ) {
                throw new RemoteException( "Profile entity was not created" );
              }
              // The stored entity takes the group key and is saved, so the key persists alongside
              // the other profile data.
              profileObject.setGroupKey( profileGroupKey );
              //Update the new profile with the group key 
              profileObject.save(  );

              //Update the ProfileBean in memory so we can return it
              profileBean.setGroupKey( profileGroupKey );
              // The parsed bean is given the ids of the new profile and configuration entities,
              // and its profile id is collected for the cache read-back after the loop.
              profileBean.setProfileId( profileObject.getID(  ) );
              profileBean.getConfiguration(  ).setConfigId( profileObject.getConfiguration(  ).getID(  ) );

              profileIdList.add( profileBean.getProfileId(  ) );

              for( final Iterator<String> i = messageCollector.iterator(  ); i.hasNext(  ); ) {
                final String message = i.next(  );
                DefaultITProfileManager.LOG.debug( "Profile Import Message: " + message );
              }
            }//end for-each profile

            DefaultITProfileManager.LOG.warn( "TODO: FIX PROFILE GROUP INSTALLS/READS to use Cache" );
          }
          else {
            throw new RemoteException( "Profile group not uploaded / reloaded" );
          }
        }
        else {
          throw new RemoteException( "Profile group XML is empty" );
        }
      }
      catch( IOException | JAXBException | ProfileVersionMismatchException | CacheException e ) {
        DefaultITProfileManager.LOG.error( "Low Level exception during Profile Import: "
            + e.getLocalizedMessage(  ), e );
        ex = e;
      }
      finally {
        this.fJac.setLoggedInUser( callerUser );
      }

      if( ex != null ) {
        throw new RemoteException( "Problem importing profile : " + ex.getLocalizedMessage(  ), ex );
      }
      else {

        // The result is assembled from cache lookups of the collected ids, in import order, rather
        // than from the parsed beans changed in the loop.
        final ProfileGroupBean cachedProfileGroupBean = new ProfileGroupBean(  );
        cachedProfileGroupBean.setGroupKey( profileGroupKey );

        for( final Integer aProfileId : profileIdList ) {
          cachedProfileGroupBean.addProfile( this.fJemhCacheManager.getProfile( aProfileId ) );
        }
        //read the new profile group from the cache for export
        return cachedProfileGroupBean;
      }
    }
    else {
      throw new RemoteException( "Profile stream was null" );
    }
  }

  /**
   * Deletes the entity, then its cache entry, and reports success by checking the cache
   * afterwards; for example, deleting id 7 returns true when getProfile(7) then yields null.
   */
  public boolean deleteProfileById( final int profileId ) {
    final JEMHProfileEntity profileToDelete = this.getProfileEntityById( profileId );
    // first delete it from the DB
    this.fAos.delete( profileToDelete );
    // second delete it from the cache
    this.fJemhCacheManager.deleteProfileFromCache( profileId );
    final ProfileBean profileCheck = this.fJemhCacheManager.getProfile( profileId );
    return( profileCheck == null );

  }

  /**
   * Reads only from the cache, never from the entity store.
   */
  public ProfileBean getProfileById( final int id ) {
    return this.fJemhCacheManager.getProfile( id );
  }

  /**
   * Returns the stored entity directly, bypassing the cache; a null id gives null without a
   * lookup.
   */
  public JEMHProfileEntity getProfileEntityById( final Integer id ) {

    JEMHProfileEntity profileEntity = null;
    if( id != null ) {

      final JEMHProfileEntity retrievedProfileEntity = this.fAos.getProfileById( id.intValue(  ) );

      if( retrievedProfileEntity != null ) {
        profileEntity = retrievedProfileEntity;
      }
    }
    return profileEntity;
  }

  /**
   * Throws when the key matches no profiles. Null entities and entities with no cached bean are
   * skipped, so the group may hold fewer profiles than were found.
   */
  public ProfileGroupBean getProfileGroupByKey( final String profileGroupKey ) throws RemoteException {
    ProfileGroupBean group = null;
    final JEMHProfileEntity[] groupProfiles = this.fAos.getProfilesInGroup( profileGroupKey );

    if( groupProfiles != null && groupProfiles.length > 0 ) {
      group = new ProfileGroupBean(  );
      group.setGroupKey( profileGroupKey );

      for( int i = 0; i < groupProfiles.length; i++ ) {
        final JEMHProfileEntity anEntity = groupProfiles[i];

        if( anEntity != null ) {

          final ProfileBean aBean = this.fJemhCacheManager.getProfile( anEntity.getID(  ) );

          if( aBean != null ) {
            group.addProfile( aBean );
          }
        }
      }
    }
    else {
      throw new RemoteException( "No profiles found in group: " + profileGroupKey );
    }
    return group;
  }

  /**
   * Updates only a profile that already exists. A null bean is ignored without error, and an
   * unknown id raises a RemoteException naming that id.
   */
  @Override
  public void updateProfile( final ProfileBean profileBeanForUpdate ) throws RemoteException {

    if( profileBeanForUpdate != null ) {

      final int id = profileBeanForUpdate.getProfileId(  );

      // do not allow the update of a non-existent profile
      // we do not want to allow data profiles to be created using this method
      final JEMHProfileEntity e = this.fAos.getProfileById( id );
      if( e != null ) {

        final ProfileImporter importer = new ProfileImporter( this.fModuleFactory, this.fAos, this.fJsa, this.fJac,
            this.fJemhCacheManager );
        // An empty fix bean is passed with the update.
        importer.updateProfile( profileBeanForUpdate, new ProfileImportFixBean(  ) );
      }
      else {
        throw new RemoteException( "Profile [id=" + id + "] cannot be found" );
      }
    }
  }

  /**
   * Delegates the group update to a new importer and returns the cached bean for the profile id
   * the importer returns.
   */
  public ProfileBean updateProfileGroup( final ProfileGroupBean profileGroup ) {

    final ProfileImporter importer = new ProfileImporter( this.fModuleFactory, this.fAos, this.fJsa, this.fJac,
        this.fJemhCacheManager );

    final ProfileBean aBean = importer.updateProfileGroup( profileGroup, new ProfileImportFixBean(  ) );
    return this.fJemhCacheManager.getProfile( aBean.getProfileId(  ) );
  }

  /**
   * Copies a profile as the logged-in user. If the original is a group default, the copy gets the
   * original group key plus "-copy" (for example, "sales" becomes "sales-copy"). Every member that
   * ProfileGroupHelper maps to the original default is then copied into that new group. The
   * returned bean is the cached copy of the first profile copied.
   */
  public ProfileBean copyProfile( final int toCopy ) throws JAXBException, RemoteException {
    try {
      final JEMHProfileEntity defaultOrigProfile = this.fAos.getProfileById( toCopy );
      final JEMHProfileEntity fProfileObject = this.fAos.getCopyOfProfileById( defaultOrigProfile,
          this.fJac.getLoggedInUser(  ) );
      if( defaultOrigProfile.isGroupDefault(  ) ) {

        final String copiedGroupKey = defaultOrigProfile.getGroupKey(  ) + "-copy";
        fProfileObject.setGroupDefault( defaultOrigProfile.isGroupDefault(  ) );
        fProfileObject.setGroupKey( copiedGroupKey );
        // The copied entity is passed as both arguments to save its group settings.
        this.fAos.saveJEMHConfigEntity( fProfileObject, fProfileObject );
        // find all the other members of the group
        // copy them
        final ProfileGroupHelper pgh = new ProfileGroupHelper( this.fAos );
        final ProfileGroupHelper.ProfileEntityGroupData mapData = pgh.getGroupedProfileMap(  );
        final Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = mapData.getGroupEntitiesMap(  );
        if( groupMap != null ) {
          final List<JEMHProfileEntity> orgMembers = groupMap.get( defaultOrigProfile );
          if( orgMembers != null ) {
            for( final JEMHProfileEntity anOriginalGroupMemberEntity : orgMembers ) {

              final JEMHProfileEntity aCopyEntity = this.fAos.getCopyOfProfileById( anOriginalGroupMemberEntity,
                  this.fJac.getLoggedInUser(  ) );
              aCopyEntity.setGroupKey( copiedGroupKey );
              this.fAos.saveJEMHConfigEntity( aCopyEntity, aCopyEntity );
            }
          }
        }
      }
      //now read the new profile from the cache
      return this.fJemhCacheManager.getProfile( fProfileObject.getID(  ) );
    }
    catch( final ProfileVersionMismatchException pvme ) {
      // Only the version mismatch is wrapped, and without its cause; a JAXBException reaches the
      // caller unwrapped.
      throw new RemoteException( "Failed to copy profile, probably a bug: " + pvme.getLocalizedMessage(  ) );
    }
  }

  /**
   * Exports the cached bean for the id, not the stored entity.
   */
  public String exportProfileAsXML( final int profileId ) throws JAXBException {
    return this.fExporter.exportProfileBeanAsXml( this.fJemhCacheManager.getProfile( profileId ) );
  }
}
