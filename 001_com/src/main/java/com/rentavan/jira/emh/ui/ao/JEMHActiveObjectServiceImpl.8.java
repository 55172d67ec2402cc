package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Each call made through the service interface runs inside an Active Objects transaction.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

	private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
	
	private ActiveObjects ao;
	private DefaultAdHocNotificationConfigManager fAdHocConfigMgr;

	/**
	 * Removes all History entities belonging to a specific Project
	 * 
	 * @param p
	 *            The Project being deleted
	 */
	@Override
	public void deleteNotificationHistory(com.atlassian.jira.project.Project p) {

		JEMHNotificationHistoryEntity[] historyItems = ao
				.find(JEMHNotificationHistoryEntity.class,
						Query.select().where("PROJECT = ?", p.getKey()));

		for (int i = 0; i < historyItems.length; i++) {
			ao.delete(historyItems[i]); // delete the entity

			try {
				// This pause runs after every delete, so removing n rows takes at least n × 50 ms;
				// for example, 1,000 rows take 50 seconds or more. Once the interrupt flag is
				// restored, each later sleep throws at once, so the rest of the rows are deleted
				// without pausing and each one logs an error.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
			}
		}

	}

	/**
	 * Removes all history from the database.
	 */
	@Override
	public void deleteAllHistory() {
		JEMHNotificationHistoryEntity[] historyItems = ao
				.find(JEMHNotificationHistoryEntity.class);
		for (int i = 0; i < historyItems.length; i++) {
			ao.delete(historyItems[i]); // delete the entity
			try {
				// This uses the same 50 ms pause per row as the project purge; for example, 200
				// rows take at least 10 seconds.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LOG.error("Interrupted", e);
                Thread.currentThread().interrupt();
			}
		}

	}

	@Override
	public JEMHAutoLabelConfigEntity createAutoLabelConfigEntity() {
		JEMHAutoLabelConfigEntity entity = ao.create(JEMHAutoLabelConfigEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHAutoLabelConfigEntity autoLabelConfig) {
		if (autoLabelConfig != null) {
			JEMHAutoLabelIgnoreEntity[] ignores = autoLabelConfig
					.getAutoLabelIgnores();
			if (ignores != null) {
				// Ignore and substitution children are removed before the config row they belong
				// to. A null config, or null child arrays, are skipped.
				for (int i = 0; i < ignores.length; i++) {
					delete(ignores[i]);
				}
			}
			JEMHAutoLabelSubstEntity[] subs = autoLabelConfig
					.getAutoLabelSubsts();
			if (subs != null) {
				for (int i = 0; i < subs.length; i++) {
					delete(subs[i]);
				}
			}
			ao.delete(autoLabelConfig);
		}
	}

	@Override
	public void delete(JEMHAutoLabelIgnoreEntity anIgnore) {
		if (anIgnore != null) {
			ao.delete(anIgnore);
		}
	}

	@Override
	public JEMHAutoLabelIgnoreEntity createAutoLabelIgnoreEntity() {
		JEMHAutoLabelIgnoreEntity entity = ao.create(JEMHAutoLabelIgnoreEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public JEMHAutoLabelSubstEntity createAutoLabelSubstEntity() {
		JEMHAutoLabelSubstEntity entity = ao.create(JEMHAutoLabelSubstEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHAutoLabelSubstEntity aSubstitution) {
		if (aSubstitution != null) {
			ao.delete(aSubstitution);
		}
	}

	@Override
	public JEMHAutoLabelConfigEntity getAutoLabelConfig(int id) {
		return ao.get(JEMHAutoLabelConfigEntity.class, id);
	}

	@Override
	public JEMHAutoLabelSubstEntity getAutoLabelSubst(int id) {
		return ao.get(JEMHAutoLabelSubstEntity.class, id);
	}

	@Override
	public JEMHAutoLabelIgnoreEntity getAutoLabelIgnore(int id) {
		return ao.get(JEMHAutoLabelIgnoreEntity.class, id);
	}

	@Override
	public JEMHColonSuffixFPEntity createColonSuffixConfigEntity() {
		JEMHColonSuffixFPEntity entity = ao.create(JEMHColonSuffixFPEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public void delete(JEMHColonSuffixFPEntity fpConfig) {
		ao.delete(fpConfig);
	}

	@Override
	public JEMHColonSuffixFPEntity getColonSuffixFPConfigEntity(Integer id) {
		return ao.get(JEMHColonSuffixFPEntity.class, id);
	}

	@Override
	public JEMHSyncEventTrackerEntity getSyncEvent(String issueKey) {
		JEMHSyncEventTrackerEntity[] allEvents = ao.find(JEMHSyncEventTrackerEntity.class);
		long now = System.currentTimeMillis();
		// Rows created more than 5 × 60 × 1000 = 300,000 ms (5 minutes) ago are deleted during
		// this scan. An expired row is never returned, even when its key matches.
		Timestamp autopurge = new Timestamp(now - 5 * 60 * 1000);
		JEMHSyncEventTrackerEntity match = null;
		for (int i = 0; i < allEvents.length; i++) {
			JEMHSyncEventTrackerEntity entity = allEvents[i];
			boolean beforePurge = entity.getCreatedTime().before(autopurge);
			String entityKey = entity.getLocalIssueKey();
			if (beforePurge) {
				ao.delete(entity); // autopurge
			} else {
				// Only the first live match in find order is kept. Later live rows with the same
				// key are neither returned nor removed.
				if (issueKey.equals(entityKey) && (match == null)) {
					match = entity;
				}
			}
		}
		return match;
	}

	@Override
	public JEMHSyncEventTrackerEntity createSyncEvent(String localIssueKey, String remoteIssueKey) {
		// purge old entries
		JEMHSyncEventTrackerEntity[] allEvents = ao.find(JEMHSyncEventTrackerEntity.class);
		long now = System.currentTimeMillis();
		// This applies the same 300,000 ms cutoff as getSyncEvent. Expired rows are purged before
		// the new row is created, so the new row is never caught by the purge.
		Timestamp autopurge = new Timestamp(now - 5 * 60 * 1000);
		JEMHSyncEventTrackerEntity match = null;
		for (int i = 0; i < allEvents.length; i++) {
			JEMHSyncEventTrackerEntity entity = allEvents[i];
			if (entity.getCreatedTime().before(autopurge)) {
				ao.delete(entity); // autopurge
			}
		}
		JEMHSyncEventTrackerEntity entity = ao.create(JEMHSyncEventTrackerEntity.class);
		entity.setLocalIssueKey(localIssueKey);
		entity.setRemoteIssueKey(remoteIssueKey);
		entity.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		entity.save();
		return entity;
	}

	@Override
	public void delete(JEMHSyncEventTrackerEntity entity) {
		ao.delete(entity);
	}

	@Override
	public JEMHSyncEventTrackerEntity[] getAllJEMHSyncEventTrackerEntities() {
		// Rows are returned with the highest ID first.
		return ao.find(JEMHSyncEventTrackerEntity.class, Query.select().order("ID DESC"));
	}

	@Override
	public JEMHLsnTransportEntity createTransportProjectMapping(JEMHLsnProjMapping projectMapping,
			IJEMHTransportProvider transport) {
		JEMHLsnTransportEntity te = ao.create(JEMHLsnTransportEntity.class);
		te.setProjectMapping(projectMapping);
		te.setTransportKey(transport.getKey());
		te.setCreated(new Timestamp(System.currentTimeMillis()));
		te.save();
		return te;
	}

	@Override
	public void delete(JEMHLsnTransportEntity jemhLsnTransportEntity) {
		JEMHLsnTransportTemplMapping[] mappings = jemhLsnTransportEntity
				.getTransportTemplateMappings();
		// Template mappings are removed before the transport that owns them.
		for (int i = 0; i < mappings.length; i++) {
			delete(mappings[i]);
		}
		ao.delete(jemhLsnTransportEntity);
	}

	@Override
	public void delete(JEMHLsnTransportTemplMapping jemhLsnTransportTemplMapping) {
		ao.delete(jemhLsnTransportTemplMapping);
	}

	@Override
	public JEMHLsnTransportTemplMapping createTransportTemplateMapping() {
		return ao.create(JEMHLsnTransportTemplMapping.class);
	}

	@Override
	public List<JEMHLsnTransportEntity> getTransportsUsing(JEMHTemplateSetEntity ts) {

		List<JEMHLsnTransportEntity> transportsUsing = new ArrayList<JEMHLsnTransportEntity>();

		JEMHLsnTransportEntity[] allTransports = ao.find(JEMHLsnTransportEntity.class);
		for (int i = 0; i < allTransports.length; i++) {
			JEMHLsnTransportEntity aTransport = allTransports[i];
			JEMHLsnTransportTemplMapping[] transportTemplateMappings = aTransport
					.getTransportTemplateMappings();
			for (int j = 0; j < transportTemplateMappings.length; j++) {
				if (transportTemplateMappings[j].getTemplateSetId() == ts.getID()) {
					// A transport is added only once, even when several of its mappings point at
					// the same template set.
					if (!transportsUsing.contains(aTransport)) {
						transportsUsing.add(aTransport);
					}
				}
			}
		}

		return transportsUsing;
	}

	@Override
	public JEMHLsnTransportEntity getTransportConfigEntity(int id) {
		JEMHLsnTransportEntity transportEntity = null;
		JEMHLsnTransportEntity[] allTransports = ao.find(JEMHLsnTransportEntity.class);
		for (int i = 0; i < allTransports.length; i++) {
			// The scan runs to the end, so the result is the last entity with this id. It is null
			// when no entity has that id.
			if (allTransports[i].getID() == id) {
				transportEntity = allTransports[i];
			}
		}
		return transportEntity;
	}

	@Override
	public List<String> getProjectsUsingTransportConfig(int configId, String transportKey) {
		List<String> projectKeys = new ArrayList<String>();
		JEMHLsnConfigEntity listenerConfig = getListenerConfiguration();
		JEMHLsnProjMapping[] projectMappings = listenerConfig.getProjectMappings();
		for (int i = 0; i < projectMappings.length; i++) {
			boolean match = false;
			JEMHLsnTransportEntity[] transports = projectMappings[i].getTransports();
			for (int j = 0; j < transports.length; j++) {
				String aTransportKey = transports[j].getTransportKey();
				int aTransportConfigId = transports[j].getTransportConfigId();
				if (aTransportKey.equals(transportKey) && (aTransportConfigId == configId)) {
					match = true;
					// One matching transport is enough to list the mapping's project keys, so no
					// mapping's keys are added twice.
					break;
				}
			}
			if (match) {
				projectKeys.add(projectMappings[i].getProjectKeys());
			}
		}
		return projectKeys;
	}

	@Override
	public JEMHSenderAddressTrackerEntity createSenderAddressTracker(String address,
			Long issueId, String issueKey) {
		// Both the address and the issue key must be non-null, because trim() on null throws a
		// NullPointerException. Surrounding whitespace is stripped before the row is stored.
		JEMHSenderAddressTrackerEntity e = ao.create(JEMHSenderAddressTrackerEntity.class,
				new DBParam("EMAIL_ADDRESS", address.trim()), new DBParam("ISSUE_ID", issueId),
				new DBParam("ISSUE_KEY", issueKey.trim()));
		updateEntityCreationDetails(e);
		return e;
	}

	@Override
	public JEMHSenderAddressTrackerEntity getLatestSenderAddressTrackersForIsssueSince(
			Timestamp since, Long issueId) {
		JEMHSenderAddressTrackerEntity[] byId = ao.find(
				JEMHSenderAddressTrackerEntity.class,
				Query.select().where("ISSUE_ID = ?", issueId).order("CREATED"));

		JEMHSenderAddressTrackerEntity match = null;
		if (byId.length == 0) {
			LOG.info("no sender found");
			return null;
		} else {
			match = byId[0];
			for (int i = 0; i < byId.length; i++) {
				JEMHSenderAddressTrackerEntity aValue = byId[i];
				LOG.info("Found: #" + aValue.getID() + " dated "
						+ aValue.getCreated().toString() + " for ISSUE #"
						+ aValue.getIssueId() + " / " + aValue.getIssueKey() + " from "
						+ aValue.getEmailAddress());
			}
			return match;
		}

	}

	@Override
	public void delete(JEMHSenderAddressTrackerEntity e) {
		ao.delete(e);
	}

	@Override
	public void deleteSenderAddressTrackerEntiesOlderThan(Timestamp since) {
		Query delQuery = Query.select().where("CREATED < ?", since);
		// Counting first means no DELETE is issued when nothing is older than the cutoff.
		int count = ao.count(JEMHSenderAddressTrackerEntity.class, delQuery);
		if (count > 0) {
			try {
				int i = ao.deleteWithSQL(JEMHSenderAddressTrackerEntity.class,
						"CREATED < ?", since);
				LOG.info("Purged " + i + " SenderAddressTracker entities.");
			} catch (Exception e) {
				// try again with quoted field name
				try {
					// The column name is quoted here for databases whose identifiers must be
					// quoted to match. If both attempts fail, the failure is only logged and
					// nothing is thrown to the caller.
					int i = ao.deleteWithSQL(JEMHSenderAddressTrackerEntity.class,
							"\"CREATED\" < ?", since);
					LOG.info("Purged (with quoted field)" + i
							+ " SenderAddressTracker entities.");
				} catch (Exception e2) {
					LOG.error("Failed to delete old SenderAddressTracker"
							+ " entities, unquoted and quoted field names tried: "
							+ e2.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public JEMHUserSignupEntity createUserSignup(InternetAddress address, String guid,
			int profileId) throws AddressException {
		// An invalid address throws AddressException here, before any row is created.
		address.validate();
		JEMHUserSignupEntity e = ao.create(JEMHUserSignupEntity.class,
				new DBParam("FROM_ADDRESS", address.getAddress()),
				new DBParam("FROM_PERSONAL",
						(address.getPersonal() != null ? address.getPersonal() : address
								.getAddress())),
				new DBParam("GUID", guid), new DBParam("PROFILE_ID", profileId));
		updateEntityCreationDetails(e);
		// Signups older than 1000 × 60 × 30 = 1,800,000 ms (30 minutes) are purged. The row
		// created just above is newer than the cutoff, so it is kept.
		deleteUserSignupEntiesOlderThan(new Timestamp(
				System.currentTimeMillis() - (1000 * 60 * 30)));
		return e;
	}

	@Override
	public void delete(JEMHUserSignupEntity e) {
		ao.delete(e);
	}

	@Override
	public void deleteUserSignupEntiesOlderThan(Timestamp since) {
		Query delQuery = Query.select().where("CREATED < ?", since);
		int count = ao.count(JEMHUserSignupEntity.class, delQuery);
		if (count > 0) {
			try {
				int i = ao.deleteWithSQL(JEMHUserSignupEntity.class, "CREATED < ?", since);
				LOG.info("Purged " + i + " JEMHUserSignupEntity entities.");
			} catch (Exception e) {
				// try again with quoted field name
				try {
					// This is the quoted-name fallback, as for the sender trackers. A failure of
					// both attempts is logged and swallowed.
					int i = ao.deleteWithSQL(JEMHUserSignupEntity.class, "\"CREATED\" < ?",
							since);
					LOG.info("Purged (with quoted field)" + i + " JEMHUserSignupEntity"
							+ " entities.");
				} catch (Exception e2) {
					LOG.error("Failed to delete old JEMHUserSignupEntity"
							+ " entities, unquoted and quoted field names tried: "
							+ e2.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public JEMHAuditEventEntity[] getUsersHeldAuditHistory(ApplicationUser user) {

		String address = user.getEmailAddress();
		deleteUserSignupEntiesOlderThan(new Timestamp(
				System.currentTimeMillis() - (1000 * 60 * 30)));

		return ao.find(
				JEMHAuditEventEntity.class,
				Query.select()
						.where("FROM_ADDRESS = ? AND PROCESS_OUTCOME = ?", address,
								IJEMHFPAuditEventEntiyDef.ProcessingOutcome.HOLD.name())
						.order("CREATED DESC"));
	}

	@Override
	public JEMHUserSignupEntity getUserSignup(String guid) {
		JEMHUserSignupEntity match = null;
		JEMHUserSignupEntity[] entities = ao.find(JEMHUserSignupEntity.class, Query.select()
				.where("GUID = ?", guid).order("CREATED DESC"));
		if (entities.length > 0) {
			match = entities[0];
		}
		return match;
	}

	@Override
	public JEMHPreProcTaskEntity createPreProcTask(JEMHConfigEntity config,
			String uniqueTypeGroupKey, List<ConfigField> fields) {
		JEMHPreProcTaskEntity task = ao.create(JEMHPreProcTaskEntity.class, new DBParam("KEY",
				uniqueTypeGroupKey));
		// The configuration link is set before the creation details are stamped and the task is
		// saved.
		task.setConfiguration(config);
		updateEntityCreationDetails(task);
		// The task is saved before its properties are created so that each property can reference
		// it. A null field list creates a task with no properties.
		task.save();
		if (fields != null) {
			Iterator<ConfigField> iterator = fields.iterator();
			while (iterator.hasNext()) {
				ConfigField configField = iterator.next();
				JEMHPropertyEntity pe = ao.create(JEMHPropertyEntity.class);
				pe.setPreProcTask(task);
				pe.setKey(configField.getName());
				pe.setValue(configField.getValue());
				updateEntityCreationDetails(pe);
				pe.save();
			}
		}
		return task;
	}

	@Override
	public void delete(JEMHPreProcTaskEntity task) {
		JEMHPropertyEntity[] properties = task.getProperties();
		// Properties are removed before the task they belong to.
		for (int i = 0; i < properties.length; i++) {
			deleteProperty(properties[i]);
		}
		ao.delete(task);
	}

	@Override
	public void deleteProperty(JEMHPropertyEntity property) {
		ao.delete(property);
	}

	@Override
	public void deleteProperty(int propertyId) {
		JEMHPropertyEntity loneProperty = ao.get(JEMHPropertyEntity.class, propertyId);
		if (loneProperty != null) {
			ao.delete(loneProperty);
		}
	}

	@Override
	public JEMHPropertyEntity createProperty(String key, String value) {
		JEMHPropertyEntity property = ao.create(JEMHPropertyEntity.class,
				new DBParam("KEY", key), new DBParam("VALUE", value));
		updateEntityCreationDetails(property);
		return property;
	}

	@Override
	public JEMHPreProcTaskEntity getPreProcTask(int id) {
		return ao.get(JEMHPreProcTaskEntity.class, id);
	}

	@Override
	public JEMHStatusNotificationEntity getStatusNotificationConfig() {
		JEMHStatusNotificationEntity config = null;
		JEMHStatusNotificationEntity[] configs = ao
				.find(JEMHStatusNotificationEntity.class);
		if (configs.length == 1) {
			config = configs[0];
		} else if (configs.length > 1) {
			// clean any duplicates, keeping the first
			config = configs[0];
			for (int i = 1; i < configs.length; i++) {
				ao.delete(configs[i]);
			}
		} else {
			// auto-create the entity if there is not one
			config = createStatusNotificationConfig("fixme");
		}
		if ((config != null) && (config.getCustomJql() != null)
				&& (config.getCustomJql().equals("(issueType=bug OR issueType=Task"))) {
			// fix a stored default that lacks its closing bracket
			config.setCustomJql("(issueType=bug OR issueType=Task)");
			config.save();
		}
		return config;
	}

	@Override
	public void delete(JEMHStatusNotificationEntity e) {
		ao.delete(e);
	}

	@Override
	public JEMHStatusNotificationEntity createStatusNotificationConfig(String username) {
		JEMHStatusNotificationEntity config = ao
				.create(JEMHStatusNotificationEntity.class);
		ApplicationUser userByName = ComponentAccessor.getUserManager().getUserByName(username);
		// The context user is set only when the name resolves to an existing user; otherwise it is
		// left unset.
		if (userByName != null) {
			config.setContextUser(userByName.getKey());
		}
		config.setSchedule(JEMHStatusNotificationEntity.Schedule.off.name());
		config.setUseEmailOnlyCustomFields(true);
		config.setUseJiraUserCustomFields(true);
		config.setHistoryWindow(14);
		config.setCustomJql("(issueType=bug OR issueType=Task)");
		config.setNotificationFormat(JEMHStatusNotificationEntity.NotificationFormat.html.name());
		config.setResolvedStatuses("resolved,closed,done");
		config.setBlacklistAddresseeRegexps(".*@disabled.com");
		config.save();
		return config;
	}

	@Override
	public ProjectAdHocSecurityBean getProjectAdHocSecurity(Project p) {
		return fAdHocConfigMgr.getProjectAdHocSecurity(p);
	}

	@Override
	public ProjectAdHocSecurityBean getGlobalAdHocSecurity() {
		return fAdHocConfigMgr.getGlobalAdHocSecurity();
	}

	@Override
	public void setGlobalAdHocSecurity(ProjectAdHocSecurityBean bean) {
		fAdHocConfigMgr.setProjectAdHocSecurity(null, bean);
	}

}
