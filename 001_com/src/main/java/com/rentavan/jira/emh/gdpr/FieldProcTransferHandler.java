/*
 * Moves ownership of two kinds of stored field-processor configuration from one user key to
 * another. getNumberOfTasks counts Nagios rows whose NAGIOS_REPORTER equals the current key and
 * regexp rows whose REPORTER equals it. getAffectedEntities uses that count to decide whether to
 * report anything. update rewrites the matching rows inside a context task. Script field
 * processors are never rewritten here; they are only reported as manual work, and every report
 * links to the profiles admin page.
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
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldProcTransferHandler implements OwnershipTransferHandler {
	private static final Logger LOG = LoggerFactory.getLogger(FieldProcTransferHandler.class);
	private ActiveObjects fAo;
	private final I18nHelper fI18nHelper;
	private final ApplicationProperties applicationProperties;

	public FieldProcTransferHandler(@ComponentImport ActiveObjects ao, @ComponentImport I18nHelper i18nHelper,ApplicationProperties appProp) {
		this.fAo = ao;
		this.fI18nHelper = i18nHelper;
		this.applicationProperties = appProp;
	}

	@Override
	public Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter param) {
		LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());
		// The combined Nagios and regexp count gates the whole report: when it is 0, an empty list
		// is returned even if script entities exist.
		final long entityCount = getNumberOfTasks(param);
		if (entityCount > 0) {
			List<AffectedEntity> affectedEntities=new ArrayList<>();
			// Counts every script entity regardless of user, and adds a MANUAL entry only when at
			// least one exists.
			int scriptCount=fAo.count(JEMHScriptFPEntity.class);
			if (scriptCount>0) {
				affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.MANUAL)
						.descriptionKey("jemh.gdpr.transfer.fieldProc.entity")
						.numberOfOccurrences(Long.valueOf(scriptCount))
						.link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display")).build());
			}
			// Carries the Nagios plus regexp total, so 2 Nagios matches and 1 regexp match are
			// reported as 3 occurrences.
			affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
					.descriptionKey("jemh.gdpr.transfer.fieldProc.entity").numberOfOccurrences(entityCount)
					.link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display")).build());
			return affectedEntities;
		}
		return Collections.emptyList();
	}

	/**
	 * Appends the fixed profiles page path to the absolute base URL; a base URL that does not
	 * parse as a URI surfaces as IllegalArgumentException.
	 */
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
		final String fromUserKey=param.getCurrentUserKey();
		final String toUserKey=param.getTransferToUserKey();
		final Context context = param.getContext();
		ServiceOutcomeImpl impl=null;
		int taskCount=0;
		// The task is started before counting, and any exception thrown inside, including from
		// save, becomes an error result carrying the localized message.
		try (Context.Task ignored = context.start(null)) {
			taskCount=getNumberOfTasks(param);
			// The query already selects by NAGIOS_REPORTER, and the null and equals check repeats
			// that match in Java before the reporter is reassigned.
			final JEMHNagiosConfigurationEntity[] nagiosEnts = fAo.find(JEMHNagiosConfigurationEntity.class, getNagiosQuery(fromUserKey));
			for (JEMHNagiosConfigurationEntity nagEnt : nagiosEnts) {
				if (null != nagEnt.getNagiosReporter() && nagEnt.getNagiosReporter().equals(fromUserKey)) {
					context.setName(fI18nHelper.getText("jemh.gdpr.transfer.fieldProc.stage",
							fI18nHelper.getText("jemh.configuration.edit.form.section.processor-nagios", nagEnt.getID())));
					nagEnt.setNagiosReporter(toUserKey);
				}
				// save is called on every row found, whether or not its reporter was changed.
				nagEnt.save();
			}
			// Same pattern for regexp processors, matched on the REPORTER column instead.
			final JEMHRegexpConfigurationEntity[] rgxFPEnts = fAo.find(JEMHRegexpConfigurationEntity.class,getRegexpQuery(fromUserKey));
			for (JEMHRegexpConfigurationEntity entity :rgxFPEnts ) {
				if (null!=entity.getReporter() && entity.getReporter().equals(fromUserKey)) {
					context.setName(fI18nHelper.getText("jemh.gdpr.transfer.fieldProc.stage",
							fI18nHelper.getText("jemh.configuration.edit.form.section.processor-regexp", entity.getID())));
					entity.setReporter(toUserKey);
				}
				entity.save();
			}
			// Reached only when both loops finish without throwing.
			impl = ServiceOutcomeImpl.ok(null);
		} catch (Exception e) {
			final String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
			LOG.error(msg, e);
			return ServiceOutcomeImpl.error(msg);
		} finally {
			// Runs on success and failure alike, and reports the matches counted before the saves.
			ContextUtil.updateProgress(context, taskCount);
		}
		return impl;
	}

	@Override
	public int getNumberOfTasks(OwnershipTransferParameter param) {
		// Uses the same two queries that update runs, so the total reported here equals the number
		// of rows update visits.
		int count=0;
		count+=fAo.count(JEMHNagiosConfigurationEntity.class,getNagiosQuery(param.getCurrentUserKey()));
		count+=fAo.count(JEMHRegexpConfigurationEntity.class,getRegexpQuery(param.getCurrentUserKey()));
		return count;
	}

	/**
	 * The column name is written into the where clause as SQL text, while the key is bound as a
	 * parameter.
	 */
	private Query getNagiosQuery(String userKey) {
		return Query.select().where("NAGIOS_REPORTER = ?", userKey);
	}
	private Query getRegexpQuery(String userKey) {
		return Query.select().where("REPORTER = ?", userKey);
	}
}
