/*
 * Acts as the audit and usage-history service behind ITAuditingManager, mostly passing calls on to
 * the active-object service, usage service, report manager, notification-source service and
 * reprocessing manager. Stored audit entities are looked up by id and turned into beans, JSON or
 * rendered reports for callers. Each config toggle reads the stored audit config entity, changes
 * fields and saves it back. Usage data moves from current to hourly, daily and monthly tables,
 * either through the usage service or, in the migrateAll methods, by walking ActiveObjects tables
 * directly and re-adding rows through fAos. The only in-memory state is a list that
 * deleteAllAuditEvents clears.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.integration.ITAuditingManager;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.api.integration.beans.ErrorProvocateurBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationAuditItemBean;
import com.rentavan.jira.emh.api.integration.beans.NotificationRecipientBean;
import com.rentavan.jira.emh.engine.InstallationPathUtil;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.ErrorScenarioProvocateur;
import com.rentavan.jira.emh.service.IJEMHAuditReProcessingManager;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHReportManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.service.scheduler.jobs.HousekeepingJob;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationSourceAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryCurrentEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import io.atlassian.fugue.Option;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is the interface to the AO audit table. This is implemented so that
 * decouples the audit table UI components from the internal representation. The
 * bean is used as a transfer object giving us the flexibility to expose
 * whatever we want.
 * 
 * @see JEMHAuditEventEntity
 * @see AuditEventBean
 */
@ExportAsService
@Component
public class DefaultITAuditingManager implements ITAuditingManager {

    private static final Logger LOG = Logger.getLogger(DefaultITAuditingManager.class);

    private final IJEMHUsageService fUsageService;

    /**
     * Raw ActiveObjects handle, used only by the migrateAll methods to query and bulk-delete usage
     * tables directly rather than through fAos.
     */
    private final ActiveObjects ao;

    /**
     * Main store access: audit config, inbound audit events and their counts, usage rows at each
     * level, old-data deletion and cluster locks all go through this service.
     */
    private final IJEMHActiveObjectService fAos;

    private final IJEMHNotificationSourceAuditingService fNotifSourceService;

    /**
     * Starts empty in the constructor; in this class it is only ever cleared, by
     * deleteAllAuditEvents.
     */
    private final ArrayList<NotificationAuditItemBean> fAuditNotifications;

    private final IJEMHReportManager fReportManager;

    private final ProjectManager fProjectManager;

    private final IJEMHAuditTrailManager fAuditTrailManager;

    private final JEMHDataService fJemhDataService;

    private final IJEMHAuditReProcessingManager fReprocessingManager;

    private final IJEMHCacheManager fCacheManager;

    /**
     * This should be harvested by the container as a normal Service that has
     * the ActiveObjects injected into it, and will be loaded by the container
     * as a Bean.
     */
    @Autowired
    public DefaultITAuditingManager(IJEMHActiveObjectService aos, IJEMHNotificationSourceAuditingService notifSourceService, //
            IJEMHReportManager reportManager, IJEMHAuditReProcessingManager reprocessingManager, //
            IJEMHUsageService usageService, IJEMHAuditTrailManager auditTrailManager,
            JEMHDataService jemhDataService, @ComponentImport ProjectManager projectManager,
            @ComponentImport ActiveObjects activeObjects, IJEMHCacheManager cacheManager)
    {
        ao = activeObjects;
        this.fAos = aos;
        this.fNotifSourceService = notifSourceService;
        this.fAuditNotifications = new ArrayList<>();
        fReportManager = reportManager;
        this.fUsageService = usageService;
        this.fProjectManager = projectManager;
        this.fReprocessingManager = reprocessingManager;
        this.fAuditTrailManager = auditTrailManager;
        this.fJemhDataService = jemhDataService;
        this.fCacheManager = cacheManager;
    }

    @Override
    public void setAuditingEnabled(boolean val) {
        // Besides the flag, every call writes fixed values: history range "1h", auto-delete range
        // "1w" and result limit 100. Whatever was stored before is replaced, whether auditing is
        // being switched on or off.
        JEMHAuditConfigEntity ce = fAos.getAuditConfigEntity();
        ce.setHistoryRange("1h");
        ce.setAutoDeleteRange("1w");
        ce.setResultLimit(100);
        ce.setAuditingEnabled(val);
        fAos.saveAuditConfigEntity(ce);

    }

    @Override
    public void setDataUsageAuditingEnabled(boolean val) {
        // Read, change one flag, save: only the usage-history flag changes here, and the other
        // stored config fields keep their values. The outbound toggle below works the same way on
        // its own flag.
        JEMHAuditConfigEntity auditConfig = fAos.getAuditConfigEntity();
        auditConfig.setUsageHistoryEnabled(val);
        fAos.saveAuditConfigEntity(auditConfig);
    }

    @Override
    public void setOutboundAuditingEnabled(boolean val) {
        JEMHAuditConfigEntity auditConfig = fAos.getAuditConfigEntity();
        auditConfig.setNotifSourceAuditEnabled(val);
        fAos.saveAuditConfigEntity(auditConfig);
    }

    @Override
    public int getAuditNotificationHistoryEventsAsCount() {
        return fAos.getTotalNotificationSourceAuditEvents();
    }

    @Override
    public int getAuditIncomingMailEventsAsCount() {
        return fAos.getAuditIncomingMailEventCount();
    }

    @Override
    public void deleteAllAuditEvents() {
        // now the actual method of deleting everything from the database
        fAos.deleteAllAuditEvents();
        // Outbound notification-source audit rows are removed as well, then the in-memory list, so
        // inbound, outbound and local audit state are all emptied by one call.
        fNotifSourceService.deleteAllAuditEntities();
        fAuditNotifications.clear();
    }

    @Override
    public String generateSupportZipReport(AuditEventBean bean) throws RemoteException {

        String result = null;
        // Only the bean's id is used; its other fields are ignored. An id with no stored event
        // raises RemoteException naming that id, and otherwise the report manager renders its
        // template from the entity.
        JEMHAuditEventEntity entity = fAos.getAuditEventById(bean.getID());
        if (entity != null) {
            result = fReportManager.renderTemplate(entity);
        } else {
            throw new RemoteException("Entity not found: " + bean.getID());
        }
        return result;
    }

    @Override
    public String getAuditEventAsJson(int eventId) throws IOException {

        // The looked-up event goes straight to AuditingUtils without a null check here, so what an
        // unknown id yields is left to that helper. The bean variant below follows the same
        // pattern.
        JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
        return AuditingUtils.getAuditEventAsJSON(event);
    }

    @Override
    public AuditEventBean getAuditEventAsBean(int eventId) {

        JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
        return AuditingUtils.getAuditEventAsBean(event);
    }

    @Override
    public String getAuditEventReportAsJson(int eventId) throws JSONException {
        // Unlike the plain JSON variant, this one goes through the report manager, which builds
        // the JSON from the event's processing report.
        JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
        return fReportManager.getAuditEventReportAsJson(event);
    }

    @Override
    public void updateInboundAuditItem(final AuditEventBean bean) {
        // A null bean or an id with no stored event is ignored without error. Only the to, from
        // and cc addresses, the hintogram recipient and the source user key are copied; every
        // other entity field is left as stored.
        if (bean != null) {
            JEMHAuditEventEntity entity = fAos.getAuditEventById(bean.getID());
            if (entity != null) {
                entity.setToAddress(bean.getToAddress());
                entity.setFromAddress(bean.getFromAddress());
                entity.setCcAddress(bean.getCcAddress());
                entity.setHintogramRecipient(bean.getHintogramRecipient());
                entity.setEmailSourceUserKey(bean.getEmailSourceUserKey());

                // The setters change only the entity object; this save writes them to the
                // database.
                entity.save();
            }
        }
    }

    public AuditEventBean getLastInboundAuditItem() {
        AuditEventBean bean = null;
        // The first element of the array returned for arguments (1, 0) is treated as the latest
        // event. An empty array leaves the result null, so callers must handle null.
        final JEMHAuditEventEntity[] auditEvents = fAos.getCurrentAuditEvents(1, 0);
        if (auditEvents.length > 0) {
            final JEMHAuditEventEntity entity = auditEvents[0];
            bean = new AuditEventBean();
            bean.setID(entity.getID());
            bean.setFromAddress(entity.getFromAddress());
            bean.setToAddress(entity.getToAddress());
            bean.setCcAddress(entity.getCcAddress());
            bean.setEmailSubject(entity.getEmailSubject());
            bean.setEmailSource(entity.getEmailSource());
            bean.setEmailSourceUserKey(entity.getEmailSourceUserKey());
            bean.setHintogramRecipient(entity.getHintogramRecipient());
            bean.setEmailSourceUserKey(entity.getEmailSourceUserKey());
            // Outcome and status are stored as numeric ids; getOutcome and getStatus map them back
            // to enum constants, and the bean keeps the constant's name string, not the id.
            bean.setProcessingOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(entity.getProcessOutcomeId()).name());
            bean.setIsCanHandle(entity.isCanHandle());
            bean.setIsDoDelete(entity.isDoDelete());
            bean.setIsRejected(entity.isRejected());
            bean.setFilterAction(entity.getFilterAction());
            bean.setFilterName(entity.getFilterName());
            bean.setFilterReason(entity.getFilterReason());
            bean.setException(entity.getException());
            bean.setReport(entity.getReport());
            bean.setProcessingTime(entity.getProcessingTime());
            bean.setProcessorDetail(entity.getProcessorDetail());
            bean.setFieldProcessor(entity.getFieldProcessor());
            bean.setFieldProcessorKey(entity.getFieldProcessorKey());
            bean.setAttachmentCount(entity.getAttachmentCount());
            bean.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.getStatus(entity.getStatusId()).name());
            bean.setCreated(entity.getCreated());
            bean.setCreatedBy(entity.getCreatedBy());
            bean.setCreatedCount(entity.getCreatedCount());
            bean.setCreatedIssues(entity.getCreatedIssues());
            bean.setCommentedCount(entity.getCommentedCount());
            bean.setCommentedIssues(entity.getCommentedIssues());
            bean.setUpdatedCount(entity.getUpdatedCount());
            bean.setUpdatedIssues(entity.getUpdatedIssues());

        }
        return bean;
    }

    public NotificationAuditItemBean getLastNotificationAuditItem() throws IOException {
        // Returns null, not an empty bean, when there is no notification audit row.
        final Option<JEMHNotificationSourceAuditEntity> optItem = getLastNotificationEntity();
        if (optItem.isDefined()) {
            final JEMHNotificationSourceAuditEntity entity = optItem.get();
            NotificationAuditItemBean bean = new NotificationAuditItemBean();
            bean.setId(entity.getID());
            bean.setIssueKey(entity.getIssueKey());
            bean.setProjectKey(entity.getProjectKey());
            bean.setUserKey(entity.getEventUserKey());
            bean.setSourceType(entity.getType());
            JEMHNotificationRecipientEntity[] notificationRecipients = entity.getNotificationRecipients();
            // When the entity returns null for its recipients, neither recipients nor count is set
            // on the bean. Otherwise each recipient row becomes one bean, so three rows give a
            // count of 3.
            if (notificationRecipients != null) {
                NotificationRecipientBean[] beans = Arrays.stream(notificationRecipients).map(this::toBean).toArray(NotificationRecipientBean[]::new);
                bean.setRecipients(beans);
                bean.setRecipientCount(beans.length);
            }
            return bean;
        } else {
            return null;
        }
    }

    /**
     * Copies only the recipient and transport key; no other field of the recipient row reaches the
     * bean.
     */
    private NotificationRecipientBean toBean(JEMHNotificationRecipientEntity entity) {
        NotificationRecipientBean recipBean = new NotificationRecipientBean();
        recipBean.setRecipient(entity.getRecipient());
        recipBean.setTransportKey(entity.getTransportKey());
        return recipBean;
    }

    private Option<JEMHNotificationSourceAuditEntity> getLastNotificationEntity() {
        // Search with (1, 0), an empty String array and null, then take the first filtered result.
        // An empty filtered list gives Option.none(), which the caller turns into null.
        SearchResponse<JEMHNotificationSourceAuditEntity> response = fNotifSourceService
                .search(new IJEMHNotificationSourceAuditingService.SearchQuery(1, 0, new String[0], null));
        if (!response.getFilteredResults().isEmpty()) {
            return Option.some(response.getFilteredResults().get(0));
        } else {
            return Option.none();
        }
    }

    @Override
    public long getDiskSpaceFreeMB() {
        long ret = 0L;
        try {
            // Free space is measured on the file system that holds the default temp directory, by
            // creating a real file there, passing it to InstallationPathUtil and deleting it
            // afterwards.
            File diskcheck = File.createTempFile("diskspacecheck", "tmp");
            if(!diskcheck.exists()) {
                boolean wasCreated = diskcheck.createNewFile();
                if(!wasCreated) {
                    LOG.error("Unable to create diskcheck file: " + diskcheck.getAbsolutePath());
                }
            }
            // Failing to create or delete the probe file is only logged; the measurement still
            // runs and its value is returned.
            ret = InstallationPathUtil.getDiskFreeMB(diskcheck);
            boolean wasDeleted = diskcheck.delete();
            if(!wasDeleted) {
                LOG.error("Unable to delete diskcheck file: " + diskcheck.getAbsolutePath());
            }
        } catch (IOException e) {
            // An IOException leaves ret at 0, so a result of 0 can mean either no free space or a
            // failed check.
            LOG.error("failed to check diskspace", e);
        }
        return ret;
    }

    @Override
    public ErrorProvocateurBean getErrorProvocateurSettings() {
        ErrorProvocateurBean ret = null;
        // Outside dev mode callers always get a fresh default bean, so the shared
        // ErrorScenarioProvocateur settings are only visible in dev mode.
        if (!JEMHDataService.isDevMode()) {
            ret = new ErrorProvocateurBean();
        } else {
            ret = ErrorScenarioProvocateur.getSettings();
        }
        return ret;
    }

    @Override
    public void updateErrorProvocateurSettings(ErrorProvocateurBean bean) {
        // Update and delete are silently ignored outside dev mode, so non-dev callers can never
        // change the static provocateur state.
        if (JEMHDataService.isDevMode()) {
            ErrorScenarioProvocateur.updateFrom(bean);
        }
    }

    @Override
    public void deleteErrorProvocateurSettings() {
        if (JEMHDataService.isDevMode()) {
            ErrorScenarioProvocateur.delete();
        }
    }

    @Override
    public IJEMHInboundReport createEmptyInboundReport() {
        // A new, empty report object is created on each call; nothing is shared between callers.
        return new InboundMailProcessingReport();
    }

    public AuditEventBean reprocessEvent(int auditEventId) {
        // Reprocessing runs entirely in the reprocessing manager, which returns the resulting
        // audit event as a bean.
        return fReprocessingManager.reanimateReturnAuditEvent(auditEventId);
    }

    @Override
    public void deleteAllUsageData() {
        fUsageService.deleteAllUsageEntities();
    }

    @Override
    public void createCurrentUsageData(Project project, ITAuditingManager.ITMessageDirection direction, long data, long messageVolume, Timestamp time) {
        // The direction crosses between two enums by constant name. A name with no match in
        // IJEMHUsageService.MessageDirection makes valueOf throw IllegalArgumentException.
        fUsageService.createCurrentUsage(project, IJEMHUsageService.MessageDirection.valueOf(direction.name()), data, messageVolume, time);
    }

    @Override
    public int getHourlyUsageEntityCount() {
        return fUsageService.getHourlyUsageEntityCount();
    }

    @Override
    public void migrateCurrentToHourly() {
        fUsageService.migrateCurrentToHourly();
    }

    @Override
    public void migrateAllCurrentToHourly() {
        // Current rows are processed in batches of up to 500 in ascending id order, so the last
        // row of each batch has the highest id in it. For 1200 rows the batches are ids 1-500,
        // 501-1000 and 1001-1200, then an empty read ends the loop.
        JEMHUsageHistoryCurrentEntity[] entities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().order("ID ASC").limit(500));
        if (entities != null && entities.length > 0) {
            do {
                LOG.debug(entities.length + " current usage entities to be migrated");
                // get the id of the last current entity, so that we can delete
                // everything up to and including that id.
                int lastId = entities[entities.length - 1].getID();
                for (JEMHUsageHistoryCurrentEntity entity : entities) {
                    Project project = null;
                    // Only rows with a project key are added to hourly usage. Rows without one are
                    // skipped here but still removed by the id-range delete below, because it
                    // removes every row up to lastId.
                    if (entity.getProjectKey() != null) {
                        project = fProjectManager.getProjectObjByKey(entity.getProjectKey());
                        fAos.addHourlyUsage(project, entity.getMessageVolumeRxd(), entity.getMessageVolumeTxd(), //
                                entity.getDataVolumeRxd(), entity.getDataVolumeTxd(), entity.getCreated());
                    }
                }
                LOG.debug("Deleting current usage that has been migrated into hourly usage (last id = " + lastId + ")");
                try {
                    LOG.info("Trying unquoted columns first");
                    // Deletes every current row whose id is at most lastId. If the unquoted column
                    // form throws, the same delete is retried with the column name in double
                    // quotes.
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "ID <= ?", lastId);
                } catch (Exception e) {
                    LOG.info("Falling back to quoted columns");
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"ID\" <= ?", lastId);
                }

                // Re-reads from the lowest remaining id, because all rows up to lastId are now
                // gone. The loop stops once this read returns no rows.
                entities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().order("ID ASC").limit(500));
            } while (entities.length > 0);
        }
    }

    @Override
    public int getCurrentUsageEntityCount() {
        return fUsageService.getCurrentUsageEntityCount();
    }

    @Override
    public int getDailyUsageEntityCount() {
        return fUsageService.getDailyUsageEntityCount();
    }

    @Override
    public int getMonthlyUsageEntityCount() {
        return fUsageService.getMonthlyUsageEntityCount();
    }

    @Override
    public long getCurrentUsageTotalMessages() {
        // Sums received and transmitted message counts over every current row. Rows of 3 in and 2
        // out plus 1 in and 0 out give 6, and an empty list gives 0. The hourly, daily and monthly
        // totals below work the same way on their own tables.
        long totalMessages = 0;
        List<JEMHUsageHistoryCurrentEntity> currentUsageEntities = fUsageService.getCurrentUsageEntities();
        for (JEMHUsageHistoryCurrentEntity currentUsageEntity : currentUsageEntities) {
            totalMessages += currentUsageEntity.getMessageVolumeRxd();
            totalMessages += currentUsageEntity.getMessageVolumeTxd();
        }
        return totalMessages;
    }

    @Override
    public long getHourlyUsageTotalMessages() {
        long totalMessages = 0;
        List<JEMHUsageHistoryHourlyEntity> hourlyUsageEntities = fUsageService.getHourlyUsageEntities();
        for (JEMHUsageHistoryHourlyEntity hourlyUsageEntity : hourlyUsageEntities) {
            totalMessages += hourlyUsageEntity.getMessageVolumeRxd();
            totalMessages += hourlyUsageEntity.getMessageVolumeTxd();
        }
        return totalMessages;
    }

    @Override
    public long getDailyUsageTotalMessages() {
        long totalMessages = 0;
        List<JEMHUsageHistoryDailyEntity> dailyUsageEntities = fUsageService.getDailyUsageEntities();
        for (JEMHUsageHistoryDailyEntity dailyUsageEntity : dailyUsageEntities) {
            totalMessages += dailyUsageEntity.getMessageVolumeRxd();
            totalMessages += dailyUsageEntity.getMessageVolumeTxd();
        }
        return totalMessages;
    }

    @Override
    public long getMonthlyTotalMessages() {
        long totalMessages = 0;
        List<JEMHUsageHistoryMonthlyEntity> monthUsageEntities = fUsageService.getMonthlyUsageEntities();
        for (JEMHUsageHistoryMonthlyEntity monthUsageEntity : monthUsageEntities) {
            totalMessages += monthUsageEntity.getMessageVolumeRxd();
            totalMessages += monthUsageEntity.getMessageVolumeTxd();
        }
        return totalMessages;
    }

    @Override
    public long getCurrentUsageTotalDataUsage() {
        // Same summing as the message totals, but over data volumes: rows of 100 in and 50 out
        // plus 10 in and 0 out give 160. The other three data totals repeat this on their tables.
        long totalDataUsage = 0;
        List<JEMHUsageHistoryCurrentEntity> currentUsageEntities = fUsageService.getCurrentUsageEntities();
        for (JEMHUsageHistoryCurrentEntity currentUsageEntity : currentUsageEntities) {
            totalDataUsage += currentUsageEntity.getDataVolumeRxd();
            totalDataUsage += currentUsageEntity.getDataVolumeTxd();
        }
        return totalDataUsage;
    }

    @Override
    public long getHourlyUsageTotalDataUsage() {
        long totalDataUsage = 0;
        List<JEMHUsageHistoryHourlyEntity> hourlyUsageEntities = fUsageService.getHourlyUsageEntities();
        for (JEMHUsageHistoryHourlyEntity hourlyUsageEntity : hourlyUsageEntities) {
            totalDataUsage += hourlyUsageEntity.getDataVolumeRxd();
            totalDataUsage += hourlyUsageEntity.getDataVolumeTxd();
        }
        return totalDataUsage;
    }

    @Override
    public long getDailyUsageTotalDataUsage() {
        long totalDataUsage = 0;
        List<JEMHUsageHistoryDailyEntity> dailyUsageEntities = fUsageService.getDailyUsageEntities();
        for (JEMHUsageHistoryDailyEntity dailyUsageEntity : dailyUsageEntities) {
            totalDataUsage += dailyUsageEntity.getDataVolumeRxd();
            totalDataUsage += dailyUsageEntity.getDataVolumeTxd();
        }
        return totalDataUsage;
    }

    @Override
    public long getMonthlyTotalDataUsage() {
        long totalDataUsage = 0;
        List<JEMHUsageHistoryMonthlyEntity> monthUsageEntities = fUsageService.getMonthlyUsageEntities();
        for (JEMHUsageHistoryMonthlyEntity monthUsageEntity : monthUsageEntities) {
            totalDataUsage += monthUsageEntity.getDataVolumeRxd();
            totalDataUsage += monthUsageEntity.getDataVolumeTxd();
        }
        return totalDataUsage;
    }

    @Override
    public void migrateHourlyToDaily() {
        fUsageService.migrateHourlyToDaily();
    }

    @Override
    public void migrateAllHourlyToDaily() {
        // Loads every hourly row in one query, with no batching or ordering, unlike the
        // current-to-hourly migration.
        JEMHUsageHistoryHourlyEntity[] entities = ao.find(JEMHUsageHistoryHourlyEntity.class);
        if (entities != null && entities.length > 0) {
            for (JEMHUsageHistoryHourlyEntity entity : entities) {
                Project project = null;
                if (entity.getProjectKey() != null) {
                    project = fProjectManager.getProjectObjByKey(entity.getProjectKey());
                }
                // A row is added to daily usage only when its project key is set and resolves to a
                // project. Otherwise it is logged at debug and skipped. A row that is added is
                // then saved back; it is not deleted here.
                if (project != null) {
                    fAos.addDailyUsage(project, entity.getMessageVolumeRxd(), entity.getMessageVolumeTxd(), //
                            entity.getDataVolumeRxd(), entity.getDataVolumeTxd(), entity.getCreated());
                    entity.save();
                } else {
                    LOG.debug("Could not migrate hourly entity to daily entity as the hourly entity has no associated project");
                }
            }
        }
    }

    @Override
    public void migrateDailyToMonthly() {
        fUsageService.migrateDailyToMonthly();
    }

    @Override
    public void migrateAllDailyToMonthly() {
        // Mirrors the hourly-to-daily walk one level up: every daily row whose project resolves is
        // added to monthly usage and saved back, and the others are logged and skipped.
        JEMHUsageHistoryDailyEntity[] entities = ao.find(JEMHUsageHistoryDailyEntity.class);
        if (entities != null && entities.length > 0) {
            for (JEMHUsageHistoryDailyEntity entity : entities) {
                Project project = null;
                if (entity.getProjectKey() != null) {
                    project = fProjectManager.getProjectObjByKey(entity.getProjectKey());
                }
                if (project != null) {
                    fAos.addMonthlyUsage(project, entity.getMessageVolumeRxd(), entity.getMessageVolumeTxd(), entity.getDataVolumeRxd(), entity.getDataVolumeTxd(),
                            entity.getCreated());
                    entity.save();
                } else {
                    LOG.debug("Could not migrate daily entity to monthly entity as the daily entity has no associated project");
                }
            }
        }
    }

    @Override
    public void createHourlyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        fUsageService.createHourlyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    @Override
    public void createDailyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        fUsageService.createDailyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    @Override
    public void createMonthlyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        fUsageService.createMonthlyUsage(project, msgVolRxd, msgVolTxd, dataVolRxd, dataVolTxd, time);
    }

    @Override
    public void deleteAllOldHourlyData() {
        // What counts as old is decided inside fAos; this class passes no cutoff. The daily and
        // monthly variants below do the same.
        fAos.deleteOldHourlyUsageEntities();
    }

    @Override
    public void deleteAllOldDailyData() {
        fAos.deleteOldDailyUsageEntities();
    }

    @Override
    public void deleteAllOldMonthlyData() {
        fAos.deleteOldMonthlyUsageEntities();
    }

    @Override
    public boolean doEntitiesExistCreatedBeforeTimestamp(Timestamp time, IJEMHDataTypes.UsageEntityTypes entityType) {
        // Asks whether any entity of the given usage type was created before the timestamp; the
        // after variant below asks the opposite question.
        return fAos.doEntitiesExistCreatedBeforeGivenTimestamp(time, entityType);
    }

    @Override
    public boolean doEntitiesExistCreatedAfterTimestamp(Timestamp time, IJEMHDataTypes.UsageEntityTypes entityType) {
        return fAos.doEntitiesExistCreatedAfterGivenTimestamp(time, entityType);
    }

    public void migrateUsageTask() {
        // A new HousekeepingJob is built on every call from four of this class's injected
        // services. It runs on the calling thread, so the caller waits until the whole job
        // finishes.
        final HousekeepingJob housekeepingJob = new HousekeepingJob(fAos, fAuditTrailManager, fJemhDataService, fCacheManager);
        housekeepingJob.run();
    }

    @Override
    public int getNumberOfCurrentClusterLocks() {
        // Counts the lock entries currently held for usage processing across the cluster, as
        // returned by fAos; an empty list gives 0.
        return fAos.getUsageClusterLocks().size();
    }
}
