package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

	private final static Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);

	/** Active objects instance */
	private ActiveObjects ao;

	/** Disk based audit log service */
	private JEMHDataService fDataService;

    /** JIRA Component access */
    private JiraStaticAccessor fJiraStaticAccessor;

	/** Audit event delete status */
	private final PurgeStatus fPurgeStatus = new PurgeStatus();

	/** JIRA authentication context */
	private JiraAuthenticationContext fJiraAuthenticationContext;

	/**
	 * Deletes all audit history for Audit view
	 */
	@Override
	public synchronized PurgeStatus deleteAllAuditEvents() {
		try {
			fPurgeStatus.clear();
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.RUNNING);
			// Times are formatted with a short date and a medium time in the default locale.
			fPurgeStatus.setTimeStarted(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
			// Metadata is reset at the start and again at the end, after both the database rows
			// and the disk history are gone.
			this.resetAuditMetaData();
			// The count is taken before the delete. It is later reported as the deleted count, so
			// it describes the rows present when the purge began.
			final int found = this.ao.count(JEMHAuditEventEntity.class);
			fPurgeStatus.setEventsFound(found);
			auditEventsDeleteWithSQL();
			/** Delete on disk history */
			this.fDataService.deleteAll();
			// TODO: get actual deleted count
			fPurgeStatus.setEventsDeleted(found);
			fPurgeStatus.setTimeCompleted(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);
			this.resetAuditMetaData();
		} catch (Exception e) {
			fPurgeStatus.setException(e.getLocalizedMessage());
			fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);
			LOG.error("Unable to delete all audit events: " + e.getLocalizedMessage(), e);
		}
		return fPurgeStatus;
	}

	/**
	 * Deletes all audit events, retrying with quoted column names if the unquoted form fails
	 */
	private void auditEventsDeleteWithSQL() {
		try {
			LOG.info("Trying unquoted columns first");
			// Every row has an ID greater than 0, so this clears the whole table. The quoted retry
			// covers databases that need quoted, case-sensitive identifiers.
			this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "ID > ?", 0);
		} catch (Exception e) {
			LOG.info("Falling back to quoted columns");
			this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "\"ID\" > ?", 0);
		}
	}

	/**
	 * Recurring, end-user configurable task to age data out of the history table/s
	 *
	 * @param since
	 */
	@Override
	public PurgeStatus deleteAuditEventsOlderThan(final Timestamp since){

	    // This runs before the try and before the status reset. If it throws, the exception leaves
	    // this method and the previous status is untouched.
	    this.fDataService.doJemhFileDirectoryHousekeeping();

	    /** Restart internal fPurgeStatus state. */
	    fPurgeStatus.clear();
	    fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.RUNNING);
	    fPurgeStatus.setTimeStarted(SimpleDateFormat.getDateTimeInstance(
	            SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date()));
	    /** Record start time. */
	    long start = System.currentTimeMillis();
	    try {
	        // The count query has no quoted-column retry. If it fails, the message is stored in
	        // the status and the finally block still saves the audit config and metadata.
	        final Query eventQuery = Query.select().where("CREATED < ?",  since);
	        final int found = this.ao.count(JEMHAuditEventEntity.class, eventQuery);
	        fPurgeStatus.setEventsFound(found);
	        if (found > 0 ) {
	            int deletedEvents = 0;
	            deleteAuditEventsTryCatch(since, found, deletedEvents);
	        }
	    } catch (Exception e) {
	        fPurgeStatus.setException(e.getLocalizedMessage());
	        LOG.error("Unable to deleteAuditEventsOlderThan(): " + e.getLocalizedMessage(), e);
	    } finally {
	        /** Record end and execution time. */
	        long end = System.currentTimeMillis();
	        fPurgeStatus.setTimeCompleted(SimpleDateFormat.getDateTimeInstance(
	                SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(new Date(end)));
	        fPurgeStatus.setStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING);

	        /**
	         * Save configuration purge status.
	         */
	        final JEMHAuditConfigEntity ace = getAuditConfigEntity();
	        // The duration is in milliseconds and is narrowed to int.
	        ace.setLastPurgeDuration((int) (end - start));
	        final long deletedBytes = fPurgeStatus.getDeletedBytes();
	        // Integer division truncates, so 5000 deleted bytes are recorded as 4 KB.
	        final int kb = (int) (deletedBytes / 1024l);
	        ace.setLastPurgedKB(kb);
	        ace.setLastPurgeCount(fPurgeStatus.getEventsDeleted());
	        saveAuditConfigEntity(ace);

	        final JEMHAuditMetaDataEntity auditMetaData = this.getAuditEventMetaData();
	        // The counters are reduced by what this run removed, which keeps the metadata totals
	        // in step without a recount.
	        auditMetaData.setEventCount(auditMetaData.getEventCount() - fPurgeStatus.getEventsDeleted());
	        auditMetaData.setBytesUsedOnDisk((int) (auditMetaData.getBytesUsedOnDisk() - fPurgeStatus.getDeletedBytes()));
	        auditMetaData.save();

	    }
	    return fPurgeStatus;
	}

	/**
	 * Deletes audit events created before the given time, retrying with quoted column names,
	 * then records the result and purges the on disk history.
	 *
	 * @param since
	 */
	private void deleteAuditEventsTryCatch(final Timestamp since, final int found, int deletedEvents) {
	    // Both branches and the finally share deletedEvents. If both deletes throw, the finally
	    // still records the value passed in and still purges disk history, then the exception
	    // reaches the caller's catch.
	    try {
	        deletedEvents = this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "CREATED < ?",  since);
	    } catch (Exception e) {
	        deletedEvents = this.ao.deleteWithSQL(JEMHAuditEventEntity.class, "\"CREATED\" < ?",  since);
	    } finally {
	        fPurgeStatus.setEventsDeleted(deletedEvents);
	        LOG.info("Purged " + deletedEvents + "/" + found + " audit events created before " + since);
	        /** Delete on disk history */
	        final PurgeStatus diskPurge = this.fDataService.deleteAuditHistoryOlderThan(since);
	        fPurgeStatus.addDeletedBytes(diskPurge.getDeletedBytes());
	        fPurgeStatus.setDatasize(diskPurge.getDeletedBytes());
	    }
	}

	/**
	 * Creates and returns a JEMHAuditEventEntity with the provided message id
	 *
	 * @param messageId
	 * @return
	 */
	@Override
	public JEMHAuditEventEntity createJEMHAuditEventEntity(final String messageId) {
		return this.ao.create(JEMHAuditEventEntity.class, new DBParam("MESSAGE_ID", messageId));
	}

	@Override
    public JEMHAuditEventEntity getAuditEventById(Integer id) {
        return this.ao.get(JEMHAuditEventEntity.class, id);
    }

	@Override
    public JEMHAuditEventEntity getLastAuditEvent() {
	    JEMHAuditEventEntity lastAuditEvent = null;
	    final Query query = Query.select().order("ID DESC").limit(1);
	    final JEMHAuditEventEntity[] foundAuditEvents = this.ao.find(JEMHAuditEventEntity.class, query);
	    if (foundAuditEvents != null && foundAuditEvents.length > 0) {
	        lastAuditEvent =  foundAuditEvents[0];
	    }
	    return lastAuditEvent;
	}

	@Override
	public JEMHAuditEventEntity getJEMHAuditEventEntityById(final Integer entity){
		return this.ao.get(JEMHAuditEventEntity.class, entity);
	}

	@Override
	/**
	 * Deletes the given auditConfig from AO
	 */
	public void deleteAuditConfig(final JEMHAuditConfigEntity config){
		this.ao.delete(config);
	}

	@Override
	public JEMHAuditConfigEntity getAuditConfigEntity() {
		JEMHAuditConfigEntity config;
		final JEMHAuditConfigEntity[] configs = this.ao.find(JEMHAuditConfigEntity.class);
		// The first record found is kept, and it gets a default notification retention window if
		// it has none. Any extra records are deleted, so only one audit config remains.
		if (configs.length > 0) {
			config = configs[0];
			/** Provide default data retention window if none specified. */
			if (config.getNotifSourceRetentionWindow() == null) {
			    config.setNotifSourceRetentionWindow("1w");
			    saveAuditConfigEntity(config);
			}
			if (configs.length > 1) {
				/** Remove any surplus config records. **/
				for (int i = 1; i < configs.length; i++ ) {
					this.ao.delete(configs[i]);
				}
			}
		} else {
			// With no record yet, one is created with default ranges and a result limit of 100,
			// then saved through saveAuditConfigEntity so the cache is flushed.
			config = this.ao.create(JEMHAuditConfigEntity.class);
			config.setCreated(new Timestamp(System.currentTimeMillis()));
			config.setCreatedBy("SYSTEM");
			config.setHistoryRange("1h");
			config.setAutoDeleteRange("1w");
            config.setNotifSourceRetentionWindow("1w");
            config.setProfileAuditRetentionWindow("12w");
			config.setResultLimit(100);
			config.setExportAsEml(false);
			this.saveAuditConfigEntity(config);
		}
		return config;
	}

	@Override
	/**
	 * Saves the given audit config and flushes the audit config cache
	 *
	 * @param config
	 */
	public void saveAuditConfigEntity(final JEMHAuditConfigEntity config) {
        config.save();
        // The cache is flushed after saving so later cached reads see the new values.
        getCacheManager().flushAuditConfigCache();
	}

    @Override
    public JEMHAuditConfigEntity recoverAuditConfigEntity(final JEMHAuditConfigEntity config) {
        // The ID is read before flush so the fresh record can be fetched by it afterwards.
        final int configId = config.getID();
        /** Produce a fresh record from the back-end store. */
        flush(config);
        JEMHAuditConfigEntity recoveredConfig = this.ao.get(JEMHAuditConfigEntity.class, configId);
        /** Reset purge status. */
        recoveredConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.NOT_RUNNING.name());
        recoveredConfig.save();
        getCacheManager().flushAuditConfigCache();
        return recoveredConfig;
    }

    @Override
	public JEMHTemplateSetEntity getTemplateSetById(final Integer entity){
		return this.ao.get(JEMHTemplateSetEntity.class, entity);
	}

	@Override
    public JEMHCachedTemplate getCachedTemplateSetById(final Integer entity) {
	    JEMHCachedTemplate cached = null;
        try {
            // Cache first; on a miss the entity is loaded and put into the cache. The result is
            // null when no set has this ID or when the cache throws, which is only logged.
            cached = getCacheManager().getTemplateSet(entity);
            if (cached == null) {
                final JEMHTemplateSetEntity aoEntity = getTemplateSetById(entity);
                if (aoEntity != null) {
                    cached = getCacheManager().putTemplateSet(aoEntity);
                }
            }
        } catch (Exception e) {
            LOG.error("getCachedTemplateSetById() Cache exception: " + e.getLocalizedMessage());
        }
        return cached;
    }

	@Override
	public void delete(final JEMHTemplateSetEntity toDelete){
		/** delete the template history for this set */
		for (final JEMHTemplateHistoryEntity historyEntity: toDelete.getHistoryEntities()) {
			delete(historyEntity);
		}
		// delete the project associations
		for (final JEMHTemplateSetProjectLink projectLink : toDelete.getProjectLinks()) {
			delete(projectLink);
		}
		this.ao.delete(toDelete);
        // The cache entry is evicted by ID after the database delete.
        getCacheManager().deleteTemplateSet(toDelete.getID());
	}

	@Override
	public void delete(final JEMHTemplateHistoryEntity toDelete){
		this.ao.delete(toDelete);
	}

	@Override
	public JEMHTemplateSetEntity createTemplateSetEntity(final TemplateSetBean.TemplateSetType type, final int theme){
		final JEMHTemplateSetEntity e = this.ao.create(JEMHTemplateSetEntity.class);
		// The type is stored as its enum ordinal, and getTemplateSets queries by ordinal.
		// Reordering TemplateSetType constants changes the meaning of rows already stored.
		e.setType(type.ordinal());
		e.setCreatedByJiraVersion(fJiraStaticAccessor.getJiraDataAccessor().getJiraVersion());
		e.setTheme(theme);
		e.save();
		return e;
	}

	@Override
	public JEMHTemplateSetEntity[] getAllTemplateSets(){
		return this.ao.find(JEMHTemplateSetEntity.class);
	}

	@Override
	public void deleteAllTemplateSets(){
		final JEMHTemplateSetEntity[] all = this.ao.find(JEMHTemplateSetEntity.class);
		for (final JEMHTemplateSetEntity jemhTemplateSetEntity : all) {
			delete(jemhTemplateSetEntity);
		}
	}

	@Override
    public JEMHTemplateSetEntity[] getTemplateSets(final String transportKey,
                                                   final TemplateSetBean.TemplateSetType type, final int issueEvent) {
      JEMHTemplateSetEntity[] ret;
      // An issueEvent of 0 means no event filter. Every branch orders results newest first.
      if (issueEvent == 0 ) {
        /** If the transport key is null, select all matching. */
        if (transportKey == null) {
          ret = this.ao.find(JEMHTemplateSetEntity.class,
                  Query.select().where("TYPE = ?", type.ordinal())
                          .order("CREATED DESC"));
          // Reading with a null transport key has a write side effect: any set without a key is
          // given "default-email" and saved.
          for (JEMHTemplateSetEntity jemhTemplateSetEntity : ret) {
            if (jemhTemplateSetEntity.getTransportKey() == null) {
              jemhTemplateSetEntity.setTransportKey("default-email");
              jemhTemplateSetEntity.save();
            }
          }
        } else {
          ret = this.ao.find(JEMHTemplateSetEntity.class,
                  Query.select().where("TRANSPORT_KEY = ? AND TYPE = ?",
                          transportKey, type.ordinal()).order("CREATED DESC"));
        }
      } else {
        if (transportKey == null) {
          ret = this.ao.find(JEMHTemplateSetEntity.class, Query.select()
                  .where("TYPE = ? AND ISSUE_EVENT = ?", type.ordinal(), issueEvent).order("CREATED DESC"));
          for (JEMHTemplateSetEntity jemhTemplateSetEntity : ret) {
            if (jemhTemplateSetEntity.getTransportKey() == null) {
              jemhTemplateSetEntity.setTransportKey("default-email");
              jemhTemplateSetEntity.save();
            }
          }
        } else {
          ret = this.ao.find(JEMHTemplateSetEntity.class, Query.select()
                  .where("TRANSPORT_KEY = ? AND TYPE = ? AND ISSUE_EVENT = ?", transportKey, type.ordinal(), issueEvent)
                  .order("CREATED DESC"));
        }
      }
      return ret;
    }

	@Override
	public JEMHTemplateSetEntity getCopyOfTemplateById(final Integer toCopy, final ApplicationUser loggedInUser) {
		final JEMHTemplateSetEntity e = getTemplateSetById(toCopy);
		/** Serialize the source set and deserialize it into a new entity. */
        final TemplateHydrationManager thm = new TemplateHydrationManager(this);
		final TemplateSetBean tsBean = new TemplateSetBean();
		thm.updateSerializableTemplateSet(e, tsBean);
		final JEMHTemplateSetEntity copy = thm.getDeSerializedTemplateSet(tsBean);
		// The deserialized copy is renamed with a "Copy of " prefix and saved as its own entity.
		copy.setName("Copy of "+copy.getName());
		copy.save();
		return copy;
	}

	@Override
    public List<String> getProfilesUsing(final JEMHTemplateSetEntity ts) {
        final List<String> profiles = new ArrayList<String>();
        if (ts != null) {
            final JEMHConfigEntity[] configs = this.ao.find(JEMHConfigEntity.class,
                    Query.select().where("HINTOGRAM_TMPL_ID = ? OR SOURCED_BY_TMPL_ID = ? OR FORWARD_TMPL_ID = ? OR USER_CREATE_TMPL_ID = ?",
                            ts.getID(), ts.getID(), ts.getID(), ts.getID()));
            if (configs != null && configs.length > 0) {
                for (final JEMHConfigEntity config: configs) {
                    profiles.add("" + config.getJEMHProfileEntity().getID());
                }
            }
        }
        return profiles;
    }

	@Override
	/**
	 * Save the specified JEMHEntity but also bump the associated profile update timestamp
	 *
	 * @param entity, profile
	 */
	public void saveJEMHConfigEntity(final JEMHEntity entity,
			final JEMHProfileEntity profile) {
		final Timestamp now = new Timestamp(System.currentTimeMillis());

		// When no user is logged in, changes are attributed to "SYSTEM".
		ApplicationUser changeUser = fJiraAuthenticationContext.getLoggedInUser();
		if (entity != null) {
			LOG.debug("Saving " + entity.getClass().getName() + " #" + entity.getID());
			entity.setUpdated(now);
			entity.setUpdatedBy(changeUser != null ? changeUser.getKey() : "SYSTEM");
			entity.save();
		}
		if (profile != null) {
			// The profile is bumped even when entity is null.
			bumpProfileTimestamp(profile);
		}
	}

	/**
	 * Update the given profile revision and update details
	 *
	 * @param profile
	 */
	private void bumpProfileTimestamp(final JEMHProfileEntity profile) {
		if (profile != null) {
		    /** Bump the revision index of the given profile. */
		    profile.setRevision(profile.getRevision() + 1);
		    final Timestamp now = new Timestamp(System.currentTimeMillis());

			ApplicationUser changeUser = fJiraAuthenticationContext.getLoggedInUser();
			LOG.debug("Updating related Profile #" + profile.getID() + " UPDATE field with current time. Setting to: " + now.toString());
			profile.setUpdated(now);
			profile.setUpdatedBy(changeUser != null ? changeUser.getKey() : "SYSTEM");
			profile.save();
			/** Update internal profile cache. */
			getCacheManager().refreshCachedProfile(profile.getID());
		}
	}

	@Override
	public void delete(final JEMHLsnConfigEntity listenerConfig) {
		this.ao.delete(listenerConfig);
	}


	@Override
	public JEMHLsnConfigEntity createListenerConfiguration() {
		return this.ao.create(JEMHLsnConfigEntity.class);
	}

	@Override
	public JEMHLsnConfigEntity getListenerConfiguration() {
		JEMHLsnConfigEntity config;
		final JEMHLsnConfigEntity[] found = this.ao.find(JEMHLsnConfigEntity.class);
		if (found.length > 0) {
			config = found[0];
		} else {
			LOG.info("Creating new listener config");
			config = createListenerConfiguration();
			config.save();
		}
		// A listener config always leaves here with a user event config; one is created when
		// missing.
		if (config.getUserEventConfig() == null) {
			final JEMHUserEventConfigEntity e = this.ao.create(JEMHUserEventConfigEntity.class);
			e.setEventConfig(config);
			updateEntityCreationDetails(e);
			// The ID is captured so the config can be fetched again after the flush and show the
			// new child link.
			final int id = config.getID();
			this.ao.flush(e);
			/** Refetch config, we've set new bean fields. */
			config = this.ao.get(JEMHLsnConfigEntity.class, id);
		}
		return config;
	}

	@Override
	public void delete(final JEMHLsnProjMapping mapping) {
		/** Delete the dependent template and transport mappings before the mapping itself. */
		final JEMHLsnNonJiraProjTemplMapping[] njMappings = mapping.getNonJiraTemplateMappings();
		// Children go first: the three kinds of template mapping, then each transport after its
		// own template mappings, and the mapping itself last.
		for (int i = 0, len = njMappings.length; i < len; i++) {
			this.ao.delete(njMappings[i]);
		}
		final JEMHLsnJsdProjTemplMapping[] jsdMappings= mapping.getJsdTemplateMappings();
		for (int i = 0, len = jsdMappings.length; i < len; i++) {
			this.ao.delete(jsdMappings[i]);
		}
		final JEMHLsnJiraProjTemplMapping[] jMappings = mapping.getJiraTemplateMappings();
		for (int i = 0, len = jMappings.length; i < len; i++) {
			this.ao.delete(jMappings[i]);
		}
		final JEMHLsnTransportEntity[] transportMappings = mapping.getTransports();
		for (int i = 0, len = transportMappings.length; i < len; i++) {
			final JEMHLsnTransportTemplMapping[] templateMappings = transportMappings[i].getTransportTemplateMappings();
			for (int j=0; j < templateMappings.length; j++) {
				this.ao.delete(templateMappings[j]);
			}
			this.ao.delete(transportMappings[i]);
		}

		this.ao.delete(mapping);
	}

	@Override
	public void deleteAllEventListenerProjectMappings() {
		final JEMHLsnProjMapping[] allMappings = this.ao.find(JEMHLsnProjMapping.class);
		for(int i=0; i<allMappings.length;i++){
			delete(allMappings[i]);
		}
	}

	@Override
	public JEMHLsnProjMapping createListenerProjectMapping(final String projectKeys, final String nonJiraUserCF) {
		final JEMHLsnProjMapping ret = this.ao.create(JEMHLsnProjMapping.class);
		ret.setNonJiraUserCF(nonJiraUserCF);
		ret.setProjectKeys(projectKeys);
		ret.setGroupRestrictionCond(JEMHLsnProjMapping.GroupRestrictionCondition.mustHaveGroupToNotify);
		ret.setAssertSecurity(true);
		ret.setFilterSender(true);
		ret.setNotifyMeCondition(IJEMHDataTypes.NotifyMeConditions.userPreference.name());
		ret.setNonJiraSysFromPers(true);
		ret.setJiraSysFromPers(true);
		ret.save();
		return ret;
	}

	@Override
    public JEMHLsnProjMapping getListenerProjectMappingByProjectKey(final String key) {
        JEMHLsnProjMapping ret;
        try {
          // Oracle and SQL Server cannot compare CLOB columns in a WHERE clause, so those
          // databases skip the query and go straight to the scan in
          // getProjectMappingForProjectWith.
          if ((fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.ORACLE)
                  || (fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL)) {
            LOG.debug("getListenerProjectMappingByProjectKey() ORACLE and SQL Server do not support select on CLOB types, reverting to a retrieve/scan");
            ret = getProjectMappingForProjectWith(key);
          } else {
            // The query only matches a row whose PROJECT_KEYS equals the key exactly. When nothing
            // matches, and when the query throws, the lookup falls back to the scan.
            final JEMHLsnProjMapping[] mappings = this.ao.find(JEMHLsnProjMapping.class, Query.select().where("PROJECT_KEYS = ? ", key));
            if(mappings.length>=1) {
              ret = mappings[0];
            }
            else {
              ret = getProjectMappingForProjectWith(key);
            }
          }
        } catch (Exception e) {
          ret = getProjectMappingForProjectWith(key);
        }
        return ret;
    }

}
