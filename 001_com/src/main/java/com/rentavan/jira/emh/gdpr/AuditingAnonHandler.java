package com.rentavan.jira.emh.gdpr;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.ContextUtil;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditingAnonHandler implements UserAnonymizationHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(AuditingAnonHandler.class);

    private final ApplicationProperties applicationProperties;

    private ActiveObjects fAo;

    private final I18nHelper fI18nHelper;

    /**
     * Set only by getNumberOfTasks, to the email of the last user it found, which may be null.
     * update and replaceUserEmailsFromCSV read it, and an unknown key leaves the previous value in
     * place.
     */
    private String fOldUserEmail;

    public AuditingAnonHandler(@ComponentImport ActiveObjects ao,@ComponentImport I18nHelper i18nHelper, ApplicationProperties appProp)
    {
        this.fAo = ao;
        this.fI18nHelper = i18nHelper;
        this.applicationProperties = appProp;
    }

    @Override
    public Collection<AffectedEntity> getAffectedEntities(UserAnonymizationParameter param) {
        // The combined count decides whether anything is reported, and computing it also refreshes
        // fOldUserEmail; the per-table counts below query again without touching that field.
        long entityCount = getNumberOfTasks(param);
        if (entityCount > 0) {
            List<AffectedEntity> affectedEntities = new ArrayList<>();

            // Each table gets its own entry only when it has matches; for example, 3 events, 0
            // sources and 2 recipients give two entries, with counts 3 and 2.
            int numberOfAuditEventTasks = getNumberOfAuditEventTasks(param);
            if (numberOfAuditEventTasks > 0) {
                affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
                        .descriptionKey("jemh.gdpr.transfer.audit.entity.inbound")
                        .numberOfOccurrences((long) numberOfAuditEventTasks)
                        .link(new AffectedEntityLink(getUri(), "jemh.entity.audit.notifications"))
                        .build());
            }

            int numberOfNotifSourceTasks = getNumberOfNotifSourceTasks(param);
            if (numberOfNotifSourceTasks > 0) {
                affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
                        .descriptionKey("jemh.gdpr.transfer.audit.entity.outbound")
                        .numberOfOccurrences((long) numberOfNotifSourceTasks)
                        .link(new AffectedEntityLink(getUri(), "jemh.entity.audit.notifications"))
                        .build());
            }

            int numberOfNotifSRecipTasks = getNumberOfNotifSRecipTasks(param);
            if (numberOfNotifSRecipTasks > 0) {
                // Recipient rows reuse the outbound description key, so they show as a second
                // outbound entry next to the notification sources.
                affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.ANONYMIZE)
                        .descriptionKey("jemh.gdpr.transfer.audit.entity.outbound")
                        .numberOfOccurrences((long) numberOfNotifSRecipTasks)
                        .link(new AffectedEntityLink(getUri(), "jemh.entity.audit.notifications"))
                        .build());
            }

            return affectedEntities;
        }

        return Collections.emptyList();
    }

    /**
     * Builds the absolute link to the auditing admin page from the absolute base URL; a result
     * that fails to parse is rethrown as IllegalArgumentException to the caller of
     * getAffectedEntities.
     */
    private URI getUri() {
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        final String fullUrl = baseUrl + "/secure/admin/jemh/JEMHAuditing.jspa";

        try {
            return new URI(fullUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Exception during URI parsing", e);
        }
    }

    @Override
    public ServiceResult update(UserAnonymizationParameter param) {
        final String fromUserKey = param.getUserKey();

        Context context = param.getContext();

        // The user must still resolve by key; if it doesn't, the else branch returns an error
        // without touching any record or updating progress.
        ApplicationUser fromUserByKey = ComponentAccessor.getUserManager().getUserByKey(fromUserKey);

        if (fromUserByKey != null) {
            // The old email comes from the cached field, not from fromUserByKey, so it is whatever
            // getNumberOfTasks captured earlier.
            final String fromUserEmail = fOldUserEmail;
            final String toUserEmail = fromUserKey + "@jira.invalid";

            try (Context.Task ignored = context.start(null)) {
                /*
                    EMAIL_SOURCE_USER_KEY
                    FROM_ADDRESS
                    TO_ADDRESS
                    HINTOGRAM_RECIPIENT
                    CC_ADDRESS
                 */
                JEMHAuditEventEntity[] jemhAuditEventEntities = fAo.find(JEMHAuditEventEntity.class, getAuditQuery(fromUserKey, fromUserEmail));
                if (jemhAuditEventEntities != null) {
                    for (JEMHAuditEventEntity entity : jemhAuditEventEntities) {
                        // replace oldUserEmail with new @jira.invalid
                        context.setName(fI18nHelper.getText("jemh.gdpr.transfer.email.stage"));
                        String fromAddress = entity.getFromAddress();
                        // The from address is replaced only on an exact match, the same equality
                        // test the query used.
                        if (fromAddress != null && fromAddress.equals(fromUserEmail)) {
                            entity.setFromAddress(toUserEmail);
                        }

                        String toAddress = entity.getToAddress();
                        if (toAddress != null && fOldUserEmail != null && toAddress.contains(fOldUserEmail)) {
                            List<String> rebuild = replaceUserEmailsFromCSV(toUserEmail, toAddress);
                            entity.setToAddress(String.join(",", rebuild));
                        }

                        String sourceUserKey = entity.getEmailSourceUserKey();
                        if (sourceUserKey != null && sourceUserKey.equals(fromUserKey)) {
                            entity.setEmailSourceUserKey(fromUserKey);
                        }

                        String hintogram = entity.getHintogramRecipient();
                        // Unlike the to and cc lists, the hintogram value is replaced whole
                        // whenever it merely contains the old email.
                        if (hintogram != null && fromUserEmail != null && hintogram.contains(fromUserEmail)) {
                            entity.setHintogramRecipient(toUserEmail);
                        }

                        String ccAddress = entity.getCcAddress();
                        if (ccAddress != null && fOldUserEmail != null && ccAddress.contains(fOldUserEmail)) {
                            List<String> rebuild = replaceUserEmailsFromCSV(toUserEmail, ccAddress);
                            entity.setCcAddress(String.join(",", rebuild));
                        }
                        // Every row the query found is saved, whether or not any field changed.
                        entity.save();
                    }
                }

                // Notification sources are matched by event user key alone; the email plays no
                // part.
                JEMHNotificationSourceAuditEntity[] jemhNotificationSourceAuditEntities = fAo.find(JEMHNotificationSourceAuditEntity.class, getAuditNotifSourceQuery(fromUserKey));
                if (jemhNotificationSourceAuditEntities != null) {
                    for (JEMHNotificationSourceAuditEntity notifSource : jemhNotificationSourceAuditEntities) {
                        context.setName(fI18nHelper.getText("jemh.gdpr.transfer.email.stage"));
                        String eventUserKey = notifSource.getEventUserKey();
                        if (eventUserKey != null && eventUserKey.equals(fromUserKey)) {
                            notifSource.setEventUserKey(fromUserKey);
                        }
                        notifSource.save();
                    }
                }

                // Recipients match when RECIPIENT contains the email or RECIPIENT_USER_KEY matches
                // the key.
                JEMHNotificationRecipientEntity[] jemhNotificationRecipAuditEntities = fAo.find(JEMHNotificationRecipientEntity.class, getAuditNotifRecipQuery(fromUserKey, fromUserEmail));
                if (jemhNotificationRecipAuditEntities != null) {
                    for (JEMHNotificationRecipientEntity notifRecip : jemhNotificationRecipAuditEntities) {
                        context.setName(fI18nHelper.getText("jemh.gdpr.transfer.email.stage"));
                        String recipEmail = notifRecip.getRecipient();
                        // The recipient is replaced only on an exact match, although the query
                        // matched on a substring.
                        if (recipEmail != null && recipEmail.equals(fromUserEmail)) {
                            notifRecip.setRecipient(toUserEmail);
                        }
                        String recipKey = notifRecip.getRecipientUserKey();
                        if (recipKey != null && recipKey.equals(fromUserKey)) {
                            notifRecip.setRecipientUserKey(fromUserKey);
                        }
                        notifRecip.save();
                    }
                }

                return ServiceOutcomeImpl.ok(null);
            } catch (Exception e) {
                // The first exception stops processing of the remaining rows and tables; the error
                // result carries the localized message.
                String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
                LOG.error(msg, e);
                return ServiceOutcomeImpl.error(msg);
            } finally {
                // Runs on success and failure. It advances progress by a fresh count taken after
                // the changes, which also caches the user's current email in fOldUserEmail again.
                ContextUtil.updateProgress(context, getNumberOfTasks(param));
            }
        }
        else{
            return ServiceOutcomeImpl.error("User being Anonymized and/or user to transfer ownership to couldn't be found.");
        }
    }

    /**
     * Splits on commas, trims each entry and swaps any entry equal to fOldUserEmail; it serves
     * both the to and cc lists. Inner empty entries survive, so 'a,,b' keeps its empty middle
     * slot, while trailing ones are dropped by split, so 'a,' becomes ['a'].
     */
    private List<String> replaceUserEmailsFromCSV(String toUserEmail, String ccAddress) {
        List<String> rebuild = new ArrayList<>();
        String[] split = ccAddress.split(",");
        for (String email : split) {
            String trimMail = email.trim();
            if (trimMail.equals(fOldUserEmail)) {
                rebuild.add(toUserEmail);
            } else {
                rebuild.add(trimMail);
            }
        }
        return rebuild;
    }

    @Override
    public int getNumberOfTasks(UserAnonymizationParameter param) {
        int count  = 0;
        final String currentUserKey = param.getUserKey();
        ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
        if (userByKey != null) {
            final String emailAddress = userByKey.getEmailAddress();
            if (emailAddress != null) {
                count+=fAo.count(JEMHAuditEventEntity.class, getAuditQuery(currentUserKey, emailAddress));
                count+=fAo.count(JEMHNotificationSourceAuditEntity.class, getAuditNotifSourceQuery(currentUserKey));
                count+=fAo.count(JEMHNotificationRecipientEntity.class, getAuditNotifRecipQuery(currentUserKey, emailAddress));
            }
            this.fOldUserEmail = emailAddress;
        }
        return count;
    }

    /**
     * Counts one table with the same lookup as getNumberOfTasks. Although this query ignores the
     * email, a user without one still counts 0 here, matching the total.
     */
    private int getNumberOfNotifSourceTasks(UserAnonymizationParameter param) {
        int count  = 0;
        final String currentUserKey = param.getUserKey();
        ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
        if (userByKey != null) {
            final String emailAddress = userByKey.getEmailAddress();
            if (emailAddress != null) {
                count+=fAo.count(JEMHNotificationSourceAuditEntity.class, getAuditNotifSourceQuery(currentUserKey));
            }
        }
        return count;
    }

    private int getNumberOfNotifSRecipTasks(UserAnonymizationParameter param) {
        int count  = 0;
        final String currentUserKey = param.getUserKey();
        ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
        if (userByKey != null) {
            final String emailAddress = userByKey.getEmailAddress();
            if (emailAddress != null) {
                count+=fAo.count(JEMHNotificationRecipientEntity.class, getAuditNotifRecipQuery(currentUserKey, emailAddress));
            }
        }
        return count;
    }

    private int getNumberOfAuditEventTasks(UserAnonymizationParameter param) {
        int count  = 0;
        final String currentUserKey = param.getUserKey();
        ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
        if (userByKey != null) {
            final String emailAddress = userByKey.getEmailAddress();
            if (emailAddress != null) {
                count+=fAo.count(JEMHAuditEventEntity.class, getAuditQuery(currentUserKey, emailAddress));
            }
        }
        return count;
    }

    private Query getAuditQuery(String userKey, String userEmail) {
        // Equality on the key and from address, and substring LIKE on the three list-style
        // columns. Any % or _ inside the email also acts as a LIKE wildcard.
        return Query.select().where("EMAIL_SOURCE_USER_KEY = ? OR FROM_ADDRESS = ? OR TO_ADDRESS LIKE ? OR HINTOGRAM_RECIPIENT LIKE ? OR CC_ADDRESS LIKE ? ",
                userKey, userEmail, "%" + userEmail + "%", "%" + userEmail + "%", "%" + userEmail + "%");
    }

    private Query getAuditNotifSourceQuery(String userKey) {
        return Query.select().where("EVENT_USER_KEY = ? ",
                userKey);
    }

    private Query getAuditNotifRecipQuery(String userKey, String userEmail) {
        // The email is wrapped in % for a substring match, while the key goes in without
        // wildcards, so that LIKE acts as equality unless the key itself contains % or _.
        return Query.select().where("RECIPIENT LIKE ? OR RECIPIENT_USER_KEY LIKE ?",
                "%" + userEmail + "%", userKey);
    }
}
