/*
 * Records inbound mail messages as audit events and keeps running audit totals. createEntity picks
 * either a stored entity or a FakeAuditEventEntity, based on run mode, licence and the cached
 * auditing flag. initEvent then fills the subject, sender and recipient fields, saving the entity
 * along the way. On a real, licensed run with auditing on, it also writes the raw message bytes
 * through JEMHDataService. After processing, updateAuditMetaData adds the event to the shared
 * metadata counters and derives the entity's outcome and status. The remaining methods pass
 * queries on to the active object service or turn a range code into a cutoff time.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHAuditMetaDataEntityDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditMetaDataEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.mail.Address;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHAuditTrailManager implements IJEMHAuditTrailManager {
    private Logger LOG = Logger.getLogger(DefaultJEMHAuditTrailManager.class);

    private static final char COMMA_CH = ',';
    private static final char AT_CH = '@';
    private static final String AT_STR = AT_CH + "";


    /**
     * Column width of the audit event text fields. When a save fails, a TO or CC list at or above
     * this length gets cut down.
     */
    private static final int MAX_JIRA_TEXT_FIELD_LENGTH = 255;
    /**
     * Leaves room for the appended " ...": a cut list keeps 255 - 5 = 250 characters, plus 4 more,
     * giving 254 in total.
     */
    private static final int OVERSIZED_SUBJECT_MAX_LEN = MAX_JIRA_TEXT_FIELD_LENGTH - 5;

    private final IJEMHActiveObjectService fAos;

    private final DefaultJEMHSystemConfigHelper fDefaultConfig;
    private final JEMHDataService fDataService;
    private final JEMHSupport fSupport;
    private final JEMHModuleFactory fModuleFactory;
    private final IJEMHGenericContextProvider fContextProvider;
    private final APIAccessor fApiAccessor;
    private final IJEMHCacheManager fCacheManager;
    private final IJEMHAttachmentFixer fAttachmentFixer;
    private final IJEMHVelocityManager fVelocityManager;
    private final JiraDataAccessor fJiraDataAccessor;
    private final IJEMHDomainRuleResolver fDomainRuleResolver;

    @Autowired
    public DefaultJEMHAuditTrailManager(
            final APIAccessor apiAccessor,
            final JEMHModuleFactory moduleFactory,
            final IJEMHActiveObjectService aos,
            final JiraStaticAccessor jsa,
            final IJEMHGenericContextProvider contextProvider,
            final IJEMHCacheManager cacheManager,
            final @ComponentImport PluginLicenseManager plm,
            final IJEMHAttachmentFixer attachmentFixer,
            final IJEMHVelocityManager velocityManager,
            final IJEMHDomainRuleResolver domainRuleResolver) {
        LOG.info("DefaultJEMHAuditTrailManager(JEMHActiveObjectService) called");
        fApiAccessor = apiAccessor;
        fCacheManager = cacheManager;
        fAttachmentFixer = attachmentFixer;
        fModuleFactory = moduleFactory;
        // One data service is shared by both support helpers and by every profile config built in
        // getConfigForRecentlyUpdatedIssue.
        fDataService = new JEMHDataService(jsa.getJiraHome(), jsa.getProjectManager());
        fContextProvider = contextProvider;
        fVelocityManager = velocityManager;
        fAos = aos;
        fJiraDataAccessor = jsa.getJiraDataAccessor();
        fDomainRuleResolver = domainRuleResolver;
        // The check runs after the fields are assigned but before any JEMHSupport is built, so
        // construction fails here instead of inside those helpers.
        if (null == fAos) {
            throw new IllegalStateException("No active object service available");
        }

        // Two separate JEMHSupport instances are made: one sits inside the config helper used for
        // licence checks, the other is kept for profile configs.
        fDefaultConfig = new DefaultJEMHSystemConfigHelper(
                new JEMHSupport(fAos, fDataService, fJiraDataAccessor, plm, velocityManager));
        fSupport = new JEMHSupport(fAos, fDataService, fJiraDataAccessor, plm, velocityManager);
    }

    @Override
    public File initEvent(final JEMHAuditEventEntity auditEventEntity, final Message message, final String messageId,
            final MessageHandlerContext context, final IJEMHDataTypes.FromAddressParseOrder order,
            final IJEMHInboundReport report)
            throws FolderClosedException, MessagingException, IOException, UnhandledException {
        // Stays null unless the raw message is actually written, so callers get null for a null
        // message, a fake entity, a dry run, unlicensed use or disabled auditing.
        File createdPath = null;
        // The creation time is stamped even when the message is null and nothing else gets filled.
        auditEventEntity.setCreated(new Timestamp(System.currentTimeMillis()));

        if (null != message) {
            // Subject, sender and recipients are set in this order. The sender step does not save
            // by itself, so the save inside setRecipientDetails is what stores the From fields.
            setSubject(auditEventEntity, message);
            updateAuditEventWithSenderDetails(message, order, auditEventEntity);
            setRecipientDetails(auditEventEntity, message);
            byte[] byteData = null;
            // A real entity gets the whole message serialised into memory, so its size is the
            // exact byte count. A fake entity takes getSize, which JavaMail may report as -1 when
            // unknown.
            if (!(auditEventEntity instanceof FakeAuditEventEntity)) {

                // Each check can throw a chosen failure before the write, so callers' handling of
                // each error can be exercised. They run only for real entities.
                if (ErrorScenarioProvocateur.isFolderClosedDuringMessageWrite()) {
                    final String msg = "Throwing FolderClosed simulating a mail write fail";
                    LOG.warn(msg);
                    throw new FolderClosedException(null, msg);
                }
                if (ErrorScenarioProvocateur.isMessagingExceptionDuringMessageWrite()) {
                    final String msg = "Throwing MessagingException simulating a mail write fail";
                    LOG.warn(msg);
                    throw new MessagingException(msg);
                }
                if (ErrorScenarioProvocateur.isMessageRemoved()) {
                    final String msg = "Throwing MessageRemovedException simulating a mail write fail";
                    LOG.warn(msg);
                    throw new MessageRemovedException(msg);
                }
                if (ErrorScenarioProvocateur.isUnhandledException()) {
                    final String msg = "Throwing Exception simulating an unhandled Exception";
                    LOG.warn(msg);
                    throw new UnhandledException(msg);
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                message.writeTo(baos);
                byteData = baos.toByteArray();
                auditEventEntity.setMessageSize(byteData.length);
            } else {
                auditEventEntity.setMessageSize(message.getSize());
            }
            // byteData is set only for real entities, so a fake never produces a file. Writing
            // also needs a real run, auditing on and a licence.
            if (null != byteData && context.isRealRun() &&
                    fCacheManager.getCachedAuditConfig().getAuditingEnabled() &&
                    fDefaultConfig.isJemhLicenced()
                    ) {
                createdPath = fDataService.createAuditContent(auditEventEntity, byteData);
            } else {
                // Only the auditing flag is checked again here, so this error is also logged for
                // dry runs, fake entities and unlicensed use.
                if (fCacheManager.getCachedAuditConfig().getAuditingEnabled()) {
                    LOG.error("Auditing is enabled but there is no data from audit event to write");
                }
            }
        }
        return createdPath;
    }

    /**
     * Only a real, licensed run with auditing enabled gets a stored entity created under
     * messageId. Every other case, including any exception from the licence check, cache or store,
     * falls back to a FakeAuditEventEntity, so the result is never null.
     */
    @Override
    public JEMHAuditEventEntity createEntity(final MessageHandlerContext context, final String messageId) {
        JEMHAuditEventEntity auditEventEntity;
        try {
            final boolean freebie = !fDefaultConfig.isJemhLicenced();
            if (context.isRealRun() && !freebie) {
                if (fCacheManager.getCachedAuditConfig().getAuditingEnabled()) {
                    auditEventEntity = fAos.createJEMHAuditEventEntity(messageId);
                } else {
                    auditEventEntity = new FakeAuditEventEntity();
                }
            } else {
                auditEventEntity = new FakeAuditEventEntity();
            }
        } catch (final Exception e) {
            auditEventEntity = new FakeAuditEventEntity();
            LOG.error("Exception during creation of AO audit event entity", e);
        }
        return auditEventEntity;
    }

    /**
     * Takes the From address chosen by the extractor for the given parse order. When no address
     * comes back nothing changes, and an illegal address is only logged.
     */
    @Override
    public void updateAuditEventWithSenderDetails(final Message message,
            final IJEMHDataTypes.FromAddressParseOrder order, final JEMHAuditEventEntity auditEventEntity)
            throws MessagingException {
        try {
            final InternetAddress fromAddr = FromAddressExtractor.getFromAddress(message, order);

            if (fromAddr != null) {
                final String address = fromAddr.getAddress();
                auditEventEntity.setFromAddress(address);
                if (address.indexOf(AT_CH) != -1) {
                    final String domain = address.split(AT_STR)[1];
                    auditEventEntity.setFromDomain(domain);
                }
            }
        } catch (final AddressException ae) {
            LOG.error("From address is not legal, perhaps JEMH pre-proc-task will run and fix this soon");
        }
    }

    /**
     * Filters the subject and then saves the entity. If the filter throws, the unfiltered subject
     * is kept and still saved; a null subject is stored as null.
     */
    public void setSubject(final JEMHAuditEventEntity auditEventEntity, final Message message) {
        try {
            String subjectStr = message.getSubject();
            if (null != subjectStr) {
                try {
                    subjectStr = CharTypeFilter.filterText(subjectStr);
                } catch (final Exception ioe) {
                    LOG.info(ioe.getLocalizedMessage() + " - Unable to decode subject: " + message.getSubject());
                }
            }

            auditEventEntity.setEmailSubject(subjectStr);

            try {
                // A database rejection arrives as an UndeclaredThrowableException wrapping an
                // SQLException. Only in that case is the subject replaced with a fixed placeholder
                // and saved again; other causes are just logged.
                auditEventEntity.save();
            } catch (final UndeclaredThrowableException ute) {
                if (ute.getCause() instanceof SQLException) {
                    LOG.warn("Could not save audit event with subject (possibly unsupported characters - see Common Problems on JEMH wiki) - removing for now");
                    auditEventEntity.setEmailSubject(
                            "[Subject has characters unsupported by DB - see Common Problems on JEMH wiki]");
                    auditEventEntity.save();
                } else {
                    LOG.error("Could not save audit event entity: " + ute.getLocalizedMessage(), ute);
                }
            }
        } catch (final MessagingException e) {
            LOG.error("Unable to get subject: " + e.getLocalizedMessage(), e);
        }
    }

////
//// Recipient Details
////

    @Override
    public void setRecipientDetails(final IJEMHFPAuditEventEntiyDef auditEventEntity, final Message message) {
        // TO and CC are each stored as one comma-joined string. A missing recipient header leaves
        // that field null.
        try {
            final String toAddressList = getFilteredList(message.getRecipients(Message.RecipientType.TO));
            auditEventEntity.setToAddress(toAddressList);
            final String ccAddresseeList = getFilteredList(message.getRecipients(Message.RecipientType.CC));
            auditEventEntity.setCcAddress(ccAddresseeList);
            // If the save fails, any list of 255 characters or more is cut to its first 250
            // characters plus " ...", and the entity is saved once more.
            try {
                ((JEMHAuditEventEntity) auditEventEntity).save();
            } catch (final Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
                if (null != toAddressList && toAddressList.length() >= MAX_JIRA_TEXT_FIELD_LENGTH) {
                    LOG.warn(
                            "A truncation has occurred in the Audit Event TO field, likely this is because of a limit defined in <1.2.36.  Manual intervention is required to fix this, please see: https://docs.example/wiki/x/rIA0B");
                    auditEventEntity.setToAddress(toAddressList.substring(0, OVERSIZED_SUBJECT_MAX_LEN) + " ...");
                }
                if (null != ccAddresseeList && ccAddresseeList.length() >= MAX_JIRA_TEXT_FIELD_LENGTH) {
                    LOG.warn(
                            "A truncation has occurred in the Audit Event CC field, likely this is because of a limit defined in <1.2.36.  Manual intervention is required to fix this, please see: https://docs.example/wiki/x/rIA0B");
                    auditEventEntity.setCcAddress(ccAddresseeList.substring(0, OVERSIZED_SUBJECT_MAX_LEN) + " ...");
                }
                ((JEMHAuditEventEntity) auditEventEntity).save();
            }
        } catch (final MessagingException me) {
            LOG.error(
                    "Unable to set recipient details at this time (perhaps some pre-processing tasks are required, without which this message is unlikely to be processed): " +
                            me.getLocalizedMessage());
            // The semicolon hint is logged only when the exception text matches this exact
            // wording.
            if (me.getLocalizedMessage().equals("Illegal semicolon, not in group")) {
                LOG.info(
                        "Check the mail headers for semicolons being used to seperate addresses. There is a pre-processing task called 'Semi-colon address separator removal task' which will solve this");
            }
        }
    }

    /**
     * Joins sanitised addresses with commas and no spaces; a null array gives null and an empty
     * one gives "". A comma goes in before every recipient after the first, even one that then
     * fails to sanitise. So "a@x", a bad entry and "c@y" give "a@x,,c@y". Each entry is cast to
     * InternetAddress.
     */
    private String getFilteredList(final Address[] recipients) {
        String ret = null;
        if (null != recipients) {
            final StringBuilder sb = new StringBuilder();
            for (final Address recipient : recipients) {
                if (sb.length() > 0) {
                    sb.append(COMMA_CH);
                }
                final InternetAddress ia = (InternetAddress) recipient;
                try {
                    final InternetAddress sanitized = FromAddressExtractor.sanitizeAddress(ia);
                    final String address = sanitized.getAddress();

                    sb.append(address);
                } catch (final MessagingException e) {
                    LOG.error("Unable to sanitize address " + ia.toString(), e);
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Delegates directly; how since and limit select and cap the events is decided by the active
     * object service.
     */
    @Override
    public JEMHAuditEventEntity[] getAuditEventEntities(final Timestamp since, final int limit) {
        return fAos.getAuditEventEntities(since, limit);
    }

    @Override
    public boolean checkRecentMessageIDs(final String messageId) {
        return fAos.checkRecentMessageIDs(messageId);
    }

    /**
     * Returns now minus the period named by the range code. Null means "1d", and any other
     * unlisted code throws IllegalStateException.
     */
    @Override
    public Timestamp getHistoricCutoff(String range) {
        if (null == range) {
            range = "1d"; // default
        }

        final long starting = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(starting);
        // From "4w" upward, the codes step back by calendar months or a year, not by exact weeks.
        // "4w" is one month back, "12w" three, "24w" six and "52w" one year, so the span varies
        // with month lengths.
        switch (range) {
            case "5m":
                calendar.add(Calendar.MINUTE, -5);
                break;
            case "1h":
                calendar.add(Calendar.HOUR, -1);
                break;
            case "6h":
                calendar.add(Calendar.HOUR, -6);
                break;
            case "1d":
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case "1w":
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case "4w":
                calendar.add(Calendar.MONTH, -1);
                break;
            case "12w":
                calendar.add(Calendar.MONTH, -3);
                break;
            case "24w":
                calendar.add(Calendar.MONTH, -6);
                break;
            case "52w":
                calendar.add(Calendar.YEAR, -1);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + range);
        }
        final long targetMillis = calendar.getTimeInMillis();
        return new Timestamp(targetMillis);
    }

    @Override
    public IJEMHAuditMetaDataEntityDef getAuditData() {
        return fAos.getAuditEventMetaData();
    }

    @Override
    public void updateAuditMetaData(final JEMHAuditEventEntity entity) {
        LOG.debug("updateAuditMetaData()");
        final IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
        // When auditing is off this returns at once, so neither the counters nor the entity's
        // derived outcome and status get updated.
        if (!auditConfig.getAuditingEnabled()) {
            return;
        }
        // Locking this instance serialises the read, increment and save of the shared metadata
        // row, so two messages finishing together through this manager do not lose a count.
        synchronized (this) {
            try {
                final JEMHAuditMetaDataEntity md = fAos.getAuditEventMetaData();
                md.setEventCount(md.getEventCount() + 1);
                md.setBytesUsedOnDisk(md.getBytesUsedOnDisk() + (int) entity.getMessageSize());

                // The outcome counted here is the one already stored on the entity, read before
                // updateEntityStatus derives it again below.
                final IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome =
                        IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(entity.getProcessOutcomeId());
                // UNKNOWN is only logged and counts nowhere. Any other outcome that no branch
                // matches goes to unknownCount instead.
                if (outcome == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.UNKNOWN) {
                    LOG.error("UNKNOWN outcome for message");
                } else if (outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE)) {
                    md.setCanHandleCount(md.getCanHandleCount() + 1);
                } else if (outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROPPED)
                        || outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROP_AND_EXIT_GROUP)) {
                    md.setDroppedCount(md.getDroppedCount() + 1);
                } else if (outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.IGNORED)) {
                    md.setFilteredCount(md.getFilteredCount() + 1);
                } else if (outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED)) {
                    md.setForwardedCount(md.getForwardedCount() + 1);
                } else if (outcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED)) {
                    md.setRejectedCount(md.getRejectedCount() + 1);
                } else {
                    md.setUnknownCount(md.getUnknownCount() + 1);
                }
                // The exception counter is separate from the outcome, so one event can raise both
                // an outcome count and this one.
                if (null != entity.getException()) {
                    md.setExceptionCount(md.getExceptionCount() + 1);
                }

                // The totals are saved before the domain and project counts and the entity status.
                // If a later step throws, the saved totals stay and the error is only logged.
                md.save();
                fAos.incrementAuditDomainMetaData(entity);
                fAos.incrementAuditProjectMetaData(entity);
                updateEntityStatus(entity);
            } catch (final Exception e) {
                LOG.error("Unexpected error updating audit metadata: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Each derive is called separately for the id field and the name field. The outcome id is set
     * before the status is derived, and the entity is saved at the end.
     */
    public static void updateEntityStatus(final JEMHAuditEventEntity entity) {
        entity.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.deriveOutcome(entity).id());
        entity.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(entity).id());
        entity.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.deriveOutcome(entity).name());
        entity.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.deriveStatus(entity).name());
        entity.save();
    }

    /**
     * Looks in the audit data for configuration relating to an issue key.
     */
    @Override
    public IJEMHRuntimeConfig getConfigForRecentlyUpdatedIssue(final String issueKey) {
        IJEMHRuntimeConfig config = null;
        if (fCacheManager.getCachedAuditConfig().getAuditingEnabled()) {
            LOG.info("Auditing enabled, looking for: " + issueKey);
            final JEMHAuditEventEntity[] matches = fAos.getAuditEventsByIssueKey(issueKey);
            if (null != matches && matches.length > 0) {
                LOG.info(matches.length + " Matches found");
                // Only the first match's profile is used, in whatever order the store returns
                // events. A profile id of zero or less, a profile missing from the cache, or a
                // failed construction all leave the result null.
                final int profileId = matches[0].getProfileId();
                if (profileId > 0) {
                    final ProfileBean profileBean = fCacheManager.getProfile(profileId);
                    if (null != profileBean) {
                        try {
                            // Passes this manager in as the audit trail, so the built config can
                            // call back into it.
                            config = new DefaultProfileBasedConfigImpl(
                                    this,
                                    fApiAccessor,
                                    fDataService,
                                    fContextProvider,
                                    fModuleFactory,
                                    fCacheManager,
                                    fSupport,
                                    fAos,
                                    fAttachmentFixer,
                                    null,
                                    null,
                                    profileBean,
                                    fVelocityManager,
                                    fDomainRuleResolver
                            );
                        } catch (final Exception e) {
                            LOG.error("Unable to create Profile Based Config: " + e.getLocalizedMessage(), e);
                        }
                    }
                }
            } else {
                LOG.info("No matches found");
            }
        } else {
            LOG.info("Auditing is disabled, unable to lookup configuration for issue: " + issueKey);
        }
        return config;
    }

    /**
     * Reads the cached flag on every call, so a change in the audit config shows up without
     * rebuilding this component.
     */
    @Override
    public boolean isInboundAuditingEnabled() {
        return fCacheManager.getCachedAuditConfig().getAuditingEnabled();
    }


}
