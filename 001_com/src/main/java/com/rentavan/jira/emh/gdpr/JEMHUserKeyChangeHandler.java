/*
 * Rewrites the created-by and updated-by fields of stored entities when a user key changes. For
 * each class in TrackedEntities.ALL_CLASSES, one query selects rows where either column equals the
 * original key. getNumberOfTasks sums those per-class counts, getAffectedEntities reports the sum
 * as a single ANONYMIZE entry, and update reassigns the matching fields to the target key.
 * Progress is passed to the task context after update, whether it succeeds or fails.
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
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.rentavan.jira.emh.ui.ao.JEMHEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JEMHUserKeyChangeHandler implements UserKeyChangeHandler {
	private static final Logger LOG = LoggerFactory.getLogger(JEMHUserKeyChangeHandler.class);
	private final ApplicationProperties applicationProperties;
	private ActiveObjects fAo;
	private final I18nHelper fI18nHelper;
	public JEMHUserKeyChangeHandler(@ComponentImport ActiveObjects ao, @ComponentImport I18nHelper i18nHelper,ApplicationProperties appProp) {
		this.fAo = ao;
		this.fI18nHelper=i18nHelper;
		this.applicationProperties=appProp;
	}
	@Override
	public Collection<AffectedEntity> getAffectedEntities(UserPropertyChangeParameter param) {
		final int affectedCount=getNumberOfTasks(param);
		LOG.debug("Any data referring to changing user key {}?", param.getOriginal());
		// A single entry is returned even when the count is 0; the occurrence count then shows 0.
		return Collections.singletonList(AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
				.descriptionKey("jemh.entity.anonymize")
				.numberOfOccurrences((long) affectedCount)
				.link(new AffectedEntityLink(getUri(), "jemh.entity.anonymize.url.display")).build());
	}
	/**
	 * Links to the same profiles page as the transfer handlers, but a malformed base URL surfaces
	 * here as a plain RuntimeException.
	 */
	private URI getUri() {
		final String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		final String fullUrl = baseUrl + "/secure/admin/jemh/JEMHProfiles.jspa";
		try {
			return new URI(fullUrl);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Exception during URI parsing", e);
		}
	}
	@Override
	public ServiceResult update(UserPropertyChangeParameter param) {
		LOG.debug("Changing data with user key {} to {}", param.getOriginal(), param.getTarget());
		final Context context = param.getContext();
		ServiceOutcomeImpl impl=null;
		int taskCount=0;
		try (Context.Task ignored = context.start(null)) {
			taskCount=getNumberOfTasks(param);
			JEMHEntity[] entities=null;
			final String NEW_USER_KEY=param.getTarget();
			// Classes are handled one after another, so an exception in a later class ends the
			// update after save has already been called on rows of earlier classes.
			for (Class<? extends JEMHEntity> clazz : TrackedEntities.ALL_CLASSES) {
				entities = fAo.find(clazz, buildQuery(param.getOriginal()));
				for (JEMHEntity entity : entities) {
					// A row matched by the OR query may hold the key in only one column, so each
					// field is checked and replaced on its own; a row created by the old key but
					// updated by another user changes only createdBy.
					if (param.getOriginal().equals(entity.getCreatedBy()))
						entity.setCreatedBy(NEW_USER_KEY);
					if (param.getOriginal().equals(entity.getUpdatedBy()))
						entity.setUpdatedBy(NEW_USER_KEY);
					entity.save();
				}
			}
			impl=ServiceOutcomeImpl.ok(null);
		} catch (Exception e) {
			final String msg = fI18nHelper.getText("jemh.key.change.handler.error", e.getLocalizedMessage());
			LOG.error(msg, e);
			return ServiceOutcomeImpl.error(msg);
		} finally {
			// Runs whether the update worked or not, with the count taken before the changes.
			ContextUtil.updateProgress(context, taskCount);
		}
		return impl;
	}
	@Override
	public int getNumberOfTasks(UserPropertyChangeParameter parameter) {
		int count=0;
		for (Class<? extends JEMHEntity> clazz : TrackedEntities.ALL_CLASSES) {
			// Uses the same OR query as update, so a row counts once even when both of its columns
			// hold the key.
			count+=fAo.count(clazz,buildQuery(parameter.getOriginal()));
		}
		return count;
	}
	private static Query buildQuery(String userKey) {
		return Query.select().where("CREATED_BY = ? OR UPDATED_BY = ?", userKey, userKey);
	}
}
