/*
 * Transfers a user's places in profile configurations to another user key: the privileged user,
 * the reporter, and entries in the comma-separated forward user list. The database type from
 * JiraStaticAccessor selects how rows are found. Oracle and SQL Server use getConfigCompatQuery
 * and then recheck the same three conditions in Java; every other type uses getConfigQuery
 * directly. getNumberOfTasks and update apply the same selection on each path, so the count
 * reported by getAffectedEntities and the progress value match the rows update edits.
 */
package com.rentavan.jira.emh.gdpr;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.ContextUtil;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessorImpl;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileTransferHandler implements OwnershipTransferHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ProfileTransferHandler.class);
	/**
	 * Wrapped around the key for LIKE matching, so a key found anywhere inside the stored text
	 * matches.
	 */
	private static final char PERCENT = '%';
	private final ApplicationProperties applicationProperties;
	private ActiveObjects fAo;
	private final I18nHelper fI18nHelper;
	private final JiraStaticAccessor fJiraStaticAccessor;

	public ProfileTransferHandler(@ComponentImport ActiveObjects ao, @ComponentImport I18nHelper i18nHelper, ApplicationProperties appProp, JiraStaticAccessor jiraStaticAccessor) {
		this.fAo = ao;
		this.fI18nHelper = i18nHelper;
		this.applicationProperties = appProp;
		this.fJiraStaticAccessor = jiraStaticAccessor;
	}

	@Override
	public Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter param) {
		LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());
		final long entityCount = getNumberOfTasks(param);
		// Only a non-zero count produces an entry; otherwise an empty list is returned.
		if (entityCount > 0) {
			return Collections
					.singletonList(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
							.descriptionKey("jemh.gdpr.transfer.profile.entity").numberOfOccurrences(entityCount)
							.link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display")).build());
		}
		return Collections.emptyList();
	}

	private URI getUri() {
		final String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		final String fullUrl = baseUrl + "/secure/admin/jemh/JEMHProfiles.jspa";
		try {
			return new URI(fullUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Exception during URI parsing", e);
		}
	}

	@Override
	public ServiceResult update(OwnershipTransferParameter param) {
		final String fromUserKey = param.getCurrentUserKey();
		final String toUserKey = param.getTransferToUserKey();
		final Context context = param.getContext();
		ServiceOutcomeImpl impl = null;
		int numberOfTasks = 0;
		try (Context.Task ignored = context.start(null)) {
			numberOfTasks = getNumberOfTasks(param);
			JEMHConfigEntity[] configs = null;
			// The database type is read twice, and any type other than Oracle or SQL Server takes
			// the direct query path.
			if ((fJiraStaticAccessor.getDatabaseType() != JiraStaticAccessorImpl.DatabaseType.ORACLE)
					&& fJiraStaticAccessor.getDatabaseType() != JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL) {
				configs = fAo.find(JEMHConfigEntity.class, getConfigQuery(fromUserKey));
			} else {
				// Oracle and SQL Server use a broader LIKE query, matches are narrowed down here
				JEMHConfigEntity[] likeEntites = fAo.find(JEMHConfigEntity.class, getConfigCompatQuery(fromUserKey));
				List<JEMHConfigEntity> listConfigs = new ArrayList<>();
				if (likeEntites != null && likeEntites.length > 0) {
					for (int index = 0; index < likeEntites.length; index++) {
						String privUser = likeEntites[index].getPrivilegedUser();
						String reporter = likeEntites[index].getReporterUserName();
						String fwdUser = likeEntites[index].getForwardUser();
						// These are the same three tests getNumberOfTasks uses: privileged user
						// and reporter must equal the key exactly, while the forward user only
						// needs to contain it.
						if ((privUser != null && privUser.equals(fromUserKey))
								|| (reporter != null && reporter.equals(fromUserKey))
								|| (fwdUser != null && fwdUser.contains(fromUserKey))) {
							listConfigs.add(likeEntites[index]);
						}
					}
				}
				// Copying into a typed array lets the loop below treat both paths alike; with no
				// matches the array is empty and nothing is saved.
				configs = new JEMHConfigEntity[listConfigs.size()];
				listConfigs.toArray(configs);

			}
			for (JEMHConfigEntity entity : configs) {
				// Each entity's ID is set as the current stage name before its fields are checked.
				context.setName(
						fI18nHelper.getText("jemh.gdpr.transfer.profile.stage", Integer.valueOf(entity.getID())));
				final String privilegedUser = entity.getPrivilegedUser();
				if (null != privilegedUser && privilegedUser.equals(fromUserKey)) {
					entity.setPrivilegedUser(toUserKey);
				}
				final String reporterUserName = entity.getReporterUserName();
				if (null != reporterUserName && reporterUserName.equals(fromUserKey)) {
					entity.setReporterUserName(toUserKey);
				}
				final String forwardUser = entity.getForwardUser();
				// contains is only a pre-check: the split replaces whole comma-separated entries
				// equal to the key. With key bob and target alice, 'bob,bobby' becomes
				// 'alice,bobby', while 'bobby' alone is left unchanged but still saved.
				if (null != forwardUser && forwardUser.contains(fromUserKey)) {
					String altered = Arrays.stream(forwardUser.split(","))
							.map(s -> s.equals(fromUserKey) ? toUserKey : s).collect(Collectors.joining(","));
					entity.setForwardUser(altered);
				}
				entity.save();
			}
			impl = ServiceOutcomeImpl.ok(null);
		} catch (Exception e) {
			final String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
			LOG.error(msg, e);
			return ServiceOutcomeImpl.error(msg);
		} finally {
			// Runs on both outcomes, with the matches counted before the saves.
			ContextUtil.updateProgress(context, numberOfTasks);
		}
		return impl;
	}

	@Override
	public int getNumberOfTasks(OwnershipTransferParameter param) {
		int count = 0;
		// A failure while counting is logged and passed on to the caller, so it is not mistaken
		// for a count of 0.
		try {
			if (fJiraStaticAccessor.getDatabaseType() != JiraStaticAccessorImpl.DatabaseType.ORACLE
					&& fJiraStaticAccessor.getDatabaseType() != JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL) {
				// Returns the database count directly; count stays 0 only on the Oracle and SQL
				// Server path, when no loaded row passes the Java filter.
				return fAo.count(JEMHConfigEntity.class, getConfigQuery(param.getCurrentUserKey()));
			} else {
				// On Oracle and SQL Server the rows are loaded and counted in Java, using the same
				// filter that update applies.
				JEMHConfigEntity[] jemhConfigEnts = fAo.find(JEMHConfigEntity.class,
						getConfigCompatQuery(param.getCurrentUserKey()));
				if (jemhConfigEnts != null && jemhConfigEnts.length > 0) {
					String fromUserKey = param.getCurrentUserKey();
					for (int index = 0; index < jemhConfigEnts.length; index++) {
						String privUser = jemhConfigEnts[index].getPrivilegedUser();
						String reporter = jemhConfigEnts[index].getReporterUserName();
						String fwdUser = jemhConfigEnts[index].getForwardUser();
						if ((privUser != null && privUser.equals(fromUserKey))
								|| (reporter != null && reporter.equals(fromUserKey))
								|| (fwdUser != null && fwdUser.contains(fromUserKey))) {
							count++;
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Failed to get Number of Tasks" + e.getLocalizedMessage(), e);
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		return count;
	}

	/**
	 * Forward user uses LIKE because it can hold several keys; the other two columns need an exact
	 * match.
	 */
	private Query getConfigQuery(String userKey) {
		return Query.select().where("PRIVILEGED_USER = ? OR REPORTER_USER_NAME = ? OR FORWARD_USER LIKE ?", userKey,
				userKey, PERCENT + userKey + PERCENT);
	}

	/**
	 * Privileged user is matched with LIKE here as well, so key bob also selects a privileged user
	 * bobby. The exact check in Java then drops that row unless one of the other conditions holds.
	 */
	private Query getConfigCompatQuery(String userKey) {
		String userKeyWildcard = PERCENT + userKey + PERCENT;
		return Query.select().where("PRIVILEGED_USER LIKE ? OR REPORTER_USER_NAME = ? OR FORWARD_USER LIKE ?",
				userKeyWildcard, userKey, userKeyWildcard);
	}
}
