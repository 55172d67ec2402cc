/*
 * Hands event listener configurations whose privileged user is the anonymized user over to the
 * receiving user's key. Row lookup depends on the database type: on Oracle and MS SQL rows are
 * fetched with a LIKE pattern and then filtered by exact equality, and elsewhere an exact query is
 * used. getAffectedEntities reports one TRANSFER_OWNERSHIP entry carrying the count from
 * getNumberOfTasks. update opens a progress task, collects the matching rows, rewrites each
 * privileged user key, saves the row and reports the count taken beforehand.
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
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works on user keys only; unlike the email handler, it never looks up the users.
 */
public class EventListenerTransferHandler implements OwnershipTransferHandler {

    // Standard Logging
    private static final Logger LOG = LoggerFactory.getLogger(EventListenerTransferHandler.class);

    /**
     * Wildcard placed on both sides of the user key in the LIKE pattern.
     */
    private static final char PERCENT = '%';

    // Application Properties
    private final ApplicationProperties applicationProperties;

    // Define the injected <I><B>ActiveObjects</B></I> object.
    private ActiveObjects fAo;

    private final I18nHelper fI18nHelper;

    /**
     * Its getDatabaseType result selects between the LIKE-then-filter path and the exact query,
     * both when counting and when updating.
     */
    private JiraStaticAccessor fJiraStaticAccessor;

    /**
     * Constructor - provides the dependencies for the class through the
     * Constructor Injection Method.
     *
     * @param ao
     * @param i18nHelper
     * @param appProperties
     * @param jiraStaticAccessor
     */
    public EventListenerTransferHandler(
            @ComponentImport ActiveObjects ao,
            @ComponentImport I18nHelper i18nHelper,
            ApplicationProperties appProperties,
            JiraStaticAccessor jiraStaticAccessor) {
        this.fAo = ao;
        this.fI18nHelper = i18nHelper;
        this.applicationProperties = appProperties;
        this.fJiraStaticAccessor = jiraStaticAccessor;
    }

    @Override
    public Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter param) {
        LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());

        // getNumberOfTasks wraps any failure in an IllegalStateException, which is not caught here
        // and so reaches the caller.
        long entityCount = this.getNumberOfTasks(param);

        if (entityCount > 0) {
            List<AffectedEntity> affectedEntities = new ArrayList<>();

            affectedEntities.add(AffectedEntity
                    .newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
                    .descriptionKey("jemh.gdpr.transfer.event.listener.handler")
                    .numberOfOccurrences(entityCount)
                    .link(new AffectedEntityLink(this.getUri(), "jemh.entity.transfer.url.display.notifications"))
                    .build());

            return affectedEntities;
        }

        // DEFAULT
        return Collections.emptyList();
    }

    /**
     * Provide the URL link of the event listeners.
     */
    private URI getUri() {
        String baseUrl = this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        String fullUrl = baseUrl + "/secure/admin/jemh/JEMHEventListener.jspa";
        try {
            return new URI(fullUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Exception during URI parsing", e);
        }
    }

    @Override
    public ServiceResult update(OwnershipTransferParameter param) {
        // Neither key is checked against the user manager, so a missing user simply matches no
        // rows.
        final String fromUserKey = param.getCurrentUserKey();
        final String toUserKey = param.getTransferToUserKey();
        final Context context = param.getContext();

        // Start task to update progress.
        int numberOfTasks = 0;
        try (Context.Task unused = context.start(null)) {
            numberOfTasks = this.getNumberOfTasks(param);
            JEMHLsnConfigEntity[] jemhLsnConfigEntities = null;
            if (fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.ORACLE ||
                    fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL) {
                // For Oracle and MS SQL match with LIKE, then keep only exact matches.

                JEMHLsnConfigEntity[] likeEntities = fAo.find(JEMHLsnConfigEntity.class, this.getOracleCompatListenerQuery(fromUserKey));

                List<JEMHLsnConfigEntity> listLsnConfigEnts = new ArrayList<>();

                // The pattern "%bob%" returns rows whose key is "bob" and also "bobby". Only the
                // row whose key equals "bob" is kept.
                if (likeEntities != null && likeEntities.length > 0) {
                    for (int index = 0; index < likeEntities.length; index++) {
                        String privUser = likeEntities[index].getPrivilegedUser();
                        if (privUser != null && privUser.equals(fromUserKey)) {
                            listLsnConfigEnts.add(likeEntities[index]);
                        }
                    }
                }

                // The array is sized to the filtered list so that toArray fills it exactly.
                jemhLsnConfigEntities = new JEMHLsnConfigEntity[listLsnConfigEnts.size()];

                listLsnConfigEnts.toArray(jemhLsnConfigEntities);

            } else {
                // For other DBs match the user key exactly.

                jemhLsnConfigEntities = fAo.find(JEMHLsnConfigEntity.class, this.getEventListenerQuery(fromUserKey));
            }

            if (jemhLsnConfigEntities != null) {
                for (JEMHLsnConfigEntity jemhLsnConfigEntity : jemhLsnConfigEntities) {
                    String privUser = jemhLsnConfigEntity.getPrivilegedUser();
                    // On the exact-query path this test repeats what the query already ensured, so
                    // every row that reaches here is still processed.
                    if (privUser != null && privUser.equals(fromUserKey)) {
                        // The stage name includes the row's ID, so progress shows which listener
                        // configuration is being changed.
                        context.setName(
                                fI18nHelper
                                        .getText("jemh.gdpr.transfer.mapping.notification.stage",
                                                jemhLsnConfigEntity.getID()));
                        // The key is replaced in memory first, and the following save writes it to
                        // the database.
                        this.transferMapping(fromUserKey, toUserKey, jemhLsnConfigEntity);
                        jemhLsnConfigEntity.save();
                    }
                }
            }

            return ServiceOutcomeImpl.ok(null);
        } catch (Exception e) {
            final String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
            LOG.error(msg, e);
            return ServiceOutcomeImpl.error(msg);
        } finally {
            // Runs on success and on failure, with the count taken before the rows above were
            // changed.
            ContextUtil.updateProgress(context, numberOfTasks);
        }
    }

    /**
     * Sets the privileged user only while it still equals the departing key, so a second call on
     * the same row makes no further change.
     */
    private void transferMapping(String fromUserKey, String toUserKey, JEMHLsnConfigEntity lsnConfigEntity) {
        String privUser = lsnConfigEntity.getPrivilegedUser();
        if (privUser != null && privUser.equals(fromUserKey)) {
            lsnConfigEntity.setPrivilegedUser(toUserKey);
        }
    }

    @Override
    public int getNumberOfTasks(OwnershipTransferParameter param) {
        int count = 0;
        String currentUserKey = param.getCurrentUserKey();

        try {
            if (fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.ORACLE ||
                    fJiraStaticAccessor.getDatabaseType() == JiraStaticAccessorImpl.DatabaseType.MICROSOFT_SQL) {
                // For Oracle and MS SQL match with LIKE, then count only exact matches.

                JEMHLsnConfigEntity[] likeEntities = fAo.find(JEMHLsnConfigEntity.class, this.getOracleCompatListenerQuery(currentUserKey));

                // Each fetched row adds at most 1, so the count equals the number of rows that
                // update will change on this path.
                if (likeEntities.length > 0) {
                    for (int index = 0; index < likeEntities.length; index++) {
                        String privUser = likeEntities[index].getPrivilegedUser();
                        if (privUser != null && privUser.equals(currentUserKey)) {
                            ++count;
                        }
                    }
                }
            } else {
                // For other DBs match the user key exactly.

                count += fAo.count(JEMHLsnConfigEntity.class, this.getEventListenerQuery(currentUserKey));
            }
        } catch (Exception e) {
            // A failure while counting is logged and passed on to the caller, so it is not
            // mistaken for a count of 0.
            LOG.error(e.getLocalizedMessage(), e);
            // Inside update this exception is caught by the outer handler and becomes an error
            // result. From getAffectedEntities it propagates.
            throw new IllegalStateException(e.getLocalizedMessage(), e);
        }

        return count;
    }

    /**
     * Exact match on the privileged user column, used on every database other than Oracle and MS
     * SQL.
     */
    private Query getEventListenerQuery(String userKey) {
        return Query.select().where("PRIVILEGED_USER = ?", userKey);
    }

    /**
     * Substring match whose extra hits are removed by the equality checks in update and
     * getNumberOfTasks.
     */
    private Query getOracleCompatListenerQuery(String userKey) {
        return Query.select().where("PRIVILEGED_USER LIKE ?", (PERCENT + userKey + PERCENT));
    }

}
