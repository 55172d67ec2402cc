/*
 * Takes part in Jira user anonymization by removing a user key from the security user lists of ad
 * hoc notification configs. getAffectedEntities and getNumberOfTasks both count one task for each
 * project config the manager reports as referring to the key, plus one if the global config lists
 * it. update then filters the key out of each of those project configs and out of the global
 * config, saves them back through the config manager, and advances progress by the count taken
 * before any change.
 */
package com.rentavan.jira.emh.gdpr;

import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.ContextUtil;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdhocPermissionAnonHandler implements UserAnonymizationHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(AdhocPermissionAnonHandler.class);

    private DefaultAdHocNotificationConfigManager fAdhocConfigManager;

    private final I18nHelper fI18nHelper;

    public AdhocPermissionAnonHandler(DefaultAdHocNotificationConfigManager adhocManager, @ComponentImport I18nHelper i18nHelper)
    {
        this.fAdhocConfigManager = adhocManager;
        this.fI18nHelper = i18nHelper;
    }

    @Override
    public Collection<AffectedEntity> getAffectedEntities(UserAnonymizationParameter param)
    {
        LOG.debug("Any adhoc permission references for user {}?", param.getUserKey());

        // The total goes into a single REMOVE entry; for example, two project configs plus the
        // global one give one entry with 3 occurrences, and a total of zero gives an empty list.
        long entityCount = getNumberOfTasks(param);
        if (entityCount > 0)
        {
            return Collections.singletonList((AffectedEntity.newBuilder(AffectedEntityType.REMOVE)
                    .descriptionKey("jemh.gdpr.remove.adhoc.entity")
                    .numberOfOccurrences(entityCount)
                    .build()));
        }

        return Collections.emptyList();
    }

    @Override
    public ServiceResult update(UserAnonymizationParameter param)
    {
        final String keyToRemove = param.getUserKey();
        Context context = param.getContext();
        // The count is taken before the loop because, once the key is filtered out, the configs no
        // longer refer to it and a later count would be lower.
        final int numberOfTasks = getNumberOfTasks(param);
        // A single progress task covers every project config and the global config, and
        // try-with-resources closes it on every path.
        try (Context.Task ignored = context.start(null)) {
            final Map<Project, AdHocDefaults> referringToUser = fAdhocConfigManager.getConfigsReferringToUser(keyToRemove);

            for (Map.Entry<Project, AdHocDefaults> entry : referringToUser.entrySet())
            {
                Project project = entry.getKey();
                AdHocDefaults configBean = entry.getValue();
                LOG.debug("anonymizing adhoc config for project {}", project.getKey());
                context.setName(fI18nHelper.getText("jemh.gdpr.remove.adhoc.stage", project.getKey()));
                // Every entry equal to the key is dropped, duplicates included; for example, [a,
                // b, a] with key a becomes [b], and the order of the remaining entries is kept.
                configBean.setSecurityUsers(
                        Arrays.stream(configBean.getSecurityUsers())
                                .filter(s -> !s.equals(keyToRemove))
                                .toArray(String[]::new));
                fAdhocConfigManager.setProjectSettings(project, configBean);
            }

            // The global list is checked again here, so the global config is read and written only
            // when it still holds the key.
            if (globalConfigRefersToUser(keyToRemove))
            {
                AdHocDefaults globalSettings = fAdhocConfigManager.getGlobalSettings();
                globalSettings.setSecurityUsers(
                        Arrays.stream(globalSettings.getSecurityUsers())
                                .filter(s -> !s.equals(keyToRemove))
                                .toArray(String[]::new));
                fAdhocConfigManager.setGlobalSettings(globalSettings);
            }


            return ServiceOutcomeImpl.ok(null);
        }
        catch (Exception e)
        {
            // Any exception, including one partway through the project loop, ends the run with an
            // error result that carries the localized message.
            String msg = fI18nHelper.getText("jemh.gdpr.remove.adhoc.error", e.getLocalizedMessage());
            LOG.error(msg,e);
            return ServiceOutcomeImpl.error(msg);
        }
        finally
        {
            // Runs on success and on failure, and advances progress by the task count taken
            // before the changes.
            ContextUtil.updateProgress(context, numberOfTasks);
        }
    }

    /**
     * True only when the global security user list is non-null and contains an entry exactly equal
     * to the key.
     */
    private boolean globalConfigRefersToUser(String key)
    {
        String[] securityUsers = fAdhocConfigManager.getGlobalSettings().getSecurityUsers();
        return (securityUsers != null && Arrays.asList(securityUsers).contains(key));
    }

    @Override
    public int getNumberOfTasks(UserAnonymizationParameter param)
    {
        final String userKey = param.getUserKey();
        final int c = fAdhocConfigManager.getConfigsReferringToUser(userKey).size();
        return globalConfigRefersToUser(userKey) ? c+1 : c;
    }
}
