package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.scheduler.jobs.UsageDataMigrationJob;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Each interface method runs inside an Active Objects transaction. Most queries are tried with
 * unquoted column names first and retried with quoted names for databases that need quoted
 * identifiers.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

    private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
    
    private ActiveObjects ao;
    
    private ProjectManager fProjectManager;

    /**
     * Finds the row by project id and month number (1-12) only, with no year. So the same calendar
     * month in a later year reuses the same row.
     */
    @Override
    public void addMonthlyUsage(Project project, long msgVolRxd, long msgVolTxd,
            long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryMonthlyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryMonthlyEntity.class,
                    Query.select().where("PROJECT_ID = ? AND MONTH_VALUE = ?",
                    project.getId(), time.toLocalDateTime().getMonthValue()));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryMonthlyEntity.class,
                    Query.select().where("\"PROJECT_ID\" = ? AND \"MONTH_VALUE\" = ?",
                    project.getId(), time.toLocalDateTime().getMonthValue()));
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug("Adding additional Monthly usage data for existing Monthly usage entity with " 
                    + "the project id: " + project.getId() + " and month: " + time.toLocalDateTime().getMonthValue());
            
            // Only the first match is updated if there are duplicates. The four volumes replace
            // the stored values rather than adding to them, so callers must pass full month
            // totals.
            JEMHUsageHistoryMonthlyEntity monthlyEntity = entities[0];
            monthlyEntity.setMessageVolumeRxd(msgVolRxd);
            monthlyEntity.setMessageVolumeTxd(msgVolTxd);
            monthlyEntity.setDataVolumeRxd(dataVolRxd);
            monthlyEntity.setDataVolumeTxd(dataVolTxd);
            monthlyEntity.save();
        } else {
            LOG.debug("Creating a Monthly usage entity to add data to with " 
                    + "the project id: " + project.getId() + " and month: " + time.toLocalDateTime().getMonthValue());
            
            // New rows get CREATED and UPDATED both set to the passed time.
            DBParam[] dbParams = new DBParam[] {
                new DBParam("MONTH_VALUE", time.toLocalDateTime().getMonthValue()),
                new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
                new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time),
                new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()),
                new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
                new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
                new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
                new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
                new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)
            };
            ao.create(JEMHUsageHistoryMonthlyEntity.class, dbParams);
        }
    }

    /**
     * Moves current usage rows into hourly usage in ascending-ID batches of 100, deleting each
     * batch once it has been processed.
     */
    @Override
    public void migrateCurrentToHourly() {
        // The cached hourly summary is dropped first so it is not served after the hourly data
        // changes.
        getCacheManager().deleteHourlyUsageSummary();
        int maxRowsToGet = 100;
        int recordCount = 0;
        JEMHUsageHistoryCurrentEntity[] entities;
        
        try
        {
            entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                Query.select().order("ID ASC").limit(maxRowsToGet));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                Query.select().order("\"ID\" ASC").limit(maxRowsToGet));
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " current usage entities to be migrated");
            do {
                // Rows come back in ascending ID order, so the last row holds the highest ID in
                // the batch. The "ID <= lastId" delete below then covers the whole batch.
                int lastId = entities[entities.length - 1].getID();
                for (JEMHUsageHistoryCurrentEntity entity : entities) {
                    // Rows with a null project key are not migrated, but they are still deleted
                    // with the rest of the batch.
                    Project project = null;
                    if (entity.getProjectKey() != null) {
                        project = fProjectManager.getProjectObjByKey(entity.getProjectKey());
                        addHourlyUsage(project, entity.getMessageVolumeRxd(), entity.getMessageVolumeTxd(), entity.getDataVolumeRxd(),
                        entity.getDataVolumeTxd(), entity.getCreated());
                    }
                }
                
                LOG.debug("Deleting current usage that has been migrated into hourly usage "
                        + "(last id = " + lastId + ")");
                try
                {
                    LOG.info("Trying unquoted columns first");
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "ID <= ?", lastId);
                } 
                catch (Exception e)
                {
                    LOG.info("Falling back to quoted columns");
                    ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"ID\" <= ?", lastId);
                }
                
                // The cap is 500 rows, checked after each batch. For example, five full batches
                // reach 500, which still passes, so a sixth batch is fetched. After it the count
                // is 600 and the loop stops. At most 600 rows are handled per call, and the rest
                // wait for the next run.
                recordCount += entities.length;
                if (recordCount <= maxRowsToGet * 5) {
                    entities = ao.find(JEMHUsageHistoryCurrentEntity.class,
                        Query.select().order("ID ASC").limit(maxRowsToGet));
                }
            } while (recordCount <= maxRowsToGet * 5 && null != entities && entities.length > 0);
        }
        LOG.debug("Completed processing of " + recordCount
            + " current usage entity records");
    }

    /**
     * Sums today's hourly rows per project key and hands the totals to addDailyUsage.
     */
    @Override
    public void migrateHourlyToDaily() {
        getCacheManager().deleteDailyUsageSummary();
        // Day of year (1-366) in the JVM default time zone. Hourly rows are matched on this number
        // alone, with no year.
        int dayOfYear = new Timestamp(System.currentTimeMillis()).toLocalDateTime().getDayOfYear();
        
        JEMHUsageHistoryHourlyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, 
                "DAY_VALUE = ?", dayOfYear);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, 
                "\"DAY_VALUE\" = ?", dayOfYear);
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " hourly usage entities to be migrated");
            // The set gives one pass per distinct project key, however many hourly rows the
            // project has.
            HashSet<String> entityProjects = new HashSet<String>();
            for (JEMHUsageHistoryHourlyEntity hourlyEntity : entities) {
                entityProjects.add(hourlyEntity.getProjectKey());
            }

            for (String projectKey : entityProjects) {
                long totalMessagesRxd = 0;
                long totalMessagesTxd = 0;
                long totalDataRxd = 0;
                long totalDataTxd = 0;
                Timestamp hourlyCreatedTimestamp = null;
                
                for (JEMHUsageHistoryHourlyEntity hourlyEntity : entities) {

                    if (hourlyEntity.getProjectKey().equals(projectKey)) {
                        totalMessagesRxd += hourlyEntity.getMessageVolumeRxd();
                        totalMessagesTxd += hourlyEntity.getMessageVolumeTxd();
                        totalDataRxd += hourlyEntity.getDataVolumeRxd();
                        totalDataTxd += hourlyEntity.getDataVolumeTxd();
                        // The timestamp kept is that of the last matching row in the order the
                        // query returned them.
                        hourlyCreatedTimestamp = hourlyEntity.getCreated();
                    }
                }

                Project project = fProjectManager.getProjectObjByKey(projectKey);

                // Stays null only if no row matched the key, so a project is skipped only when it
                // has no rows.
                if (null != hourlyCreatedTimestamp) {
                    addDailyUsage(project, totalMessagesRxd, totalMessagesTxd, totalDataRxd, totalDataTxd,
                            hourlyCreatedTimestamp);
                }
            }
        }
    }

    /**
     * Sums this month's daily rows per project key. It then writes the totals through
     * addMonthlyUsage, which overwrites any existing monthly row for that project and month.
     */
    @Override
    public void migrateDailyToMonthly() {
        getCacheManager().deleteMonthlyUsageSummary();
        // Month number 1-12 in the JVM default time zone, with no year.
        int thisMonth = new Timestamp(System.currentTimeMillis()).toLocalDateTime().getMonthValue();
        
        JEMHUsageHistoryDailyEntity[] entities;
        try
        {
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, 
                "MONTH_VALUE = ?", thisMonth);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, 
                "\"MONTH_VALUE\" = ?", thisMonth);
        }
        
        if (null != entities && entities.length > 0) {
            LOG.debug(entities.length + " daily usage entities to be migrated");
            HashSet<String> entityProjects = new HashSet<String>();
            for (JEMHUsageHistoryDailyEntity hourlyEntity : entities) {
                entityProjects.add(hourlyEntity.getProjectKey());
            }

            for (String projectKey : entityProjects) {
                long totalMessagesRxd = 0;
                long totalMessagesTxd = 0;
                long totalDataRxd = 0;
                long totalDataTxd = 0;
                Timestamp dailyCreatedTimestamp = null;
                
                for (JEMHUsageHistoryDailyEntity dailyEntity : entities) {

                    if (dailyEntity.getProjectKey().equals(projectKey)) {
                        totalMessagesRxd += dailyEntity.getMessageVolumeRxd();
                        totalMessagesTxd += dailyEntity.getMessageVolumeTxd();
                        totalDataRxd += dailyEntity.getDataVolumeRxd();
                        totalDataTxd += dailyEntity.getDataVolumeTxd();
                        dailyCreatedTimestamp = dailyEntity.getCreated();
                    }
                }

                Project project = fProjectManager.getProjectObjByKey(projectKey);

                if (null != dailyCreatedTimestamp) {
                    addMonthlyUsage(project, totalMessagesRxd, totalMessagesTxd, totalDataRxd, totalDataTxd, dailyCreatedTimestamp);
                }   
            }
        }
    }

    /**
     * Records this node as running the usage history job, stamped with the given time.
     */
    @Override
    public JEMHClusterLockEntity addUsageClusterLock(Timestamp time, String nodeId) {
        JEMHClusterLockEntity result;
        try
        {
            result = ao.create(JEMHClusterLockEntity.class, 
                new DBParam("LOCK_TYPE", UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name()),
                new DBParam("UPDATED", time),
                new DBParam("STATUS", UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()),
                new DBParam("ACTIVE_NODE_ID", nodeId));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            result = ao.create(JEMHClusterLockEntity.class, 
                new DBParam("\"LOCK_TYPE\"", UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name()),
                new DBParam("\"UPDATED\"", time),
                new DBParam("\"STATUS\"", UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()),
                new DBParam("\"ACTIVE_NODE_ID\"", nodeId));
        }
        return result;
    }

    /**
     * Returns every lock of any type, oldest ID first. Arrays.asList gives a fixed-size list, so
     * callers cannot add to it or remove from it.
     */
    @Override
    public List<JEMHClusterLockEntity> getUsageClusterLocks() {
        List<JEMHClusterLockEntity> result;
        try
        {
            result = Arrays.asList(ao.find(JEMHClusterLockEntity.class,
                    Query.select().order("ID ASC")));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            result = Arrays.asList(ao.find(JEMHClusterLockEntity.class,
                Query.select().order("\"ID\" ASC")));
        }
        return result;
    }

    @Override
    public void delete(JEMHClusterLockEntity toDelete) {
        ao.delete(toDelete);
    }
    
    /**
     * Removes usage history locks that have not been updated for 30 minutes. Those locks are
     * treated as left behind by a node that stopped running the job.
     */
    @Override
    public void deleteInactiveUsageClusterLocks() {

        // 30 * 60 * 1000 = 1,800,000 ms, well within int range.
        int thirtyMinsInMillis = 30 * 60 * 1000;
        Timestamp thirtyMinsAgo = new Timestamp(System.currentTimeMillis() - thirtyMinsInMillis);
        List<JEMHClusterLockEntity> standbyUsageLocks = new ArrayList<>();

        try
        {
            standbyUsageLocks = Arrays.asList(
                ao.find(JEMHClusterLockEntity.class, 
                    Query.select().where("LOCK_TYPE = ? AND UPDATED < ?",
                    UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), thirtyMinsAgo)
            ));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            standbyUsageLocks = Arrays.asList(
                ao.find(JEMHClusterLockEntity.class, 
                    "\"LOCK_TYPE\" = ? AND \"UPDATED\" < ?",
                    UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), thirtyMinsAgo)
            );
        }
        
        // Locks are deleted one at a time through the entity so that Active Objects handles each
        // removal.
        if (!standbyUsageLocks.isEmpty()) {
            for (JEMHClusterLockEntity lock : standbyUsageLocks) {
                ao.delete(lock);
            }
        }
    }

    /**
     * Only locks that are both of the usage history type and in RUNNING status are returned. Other
     * lock types are ignored.
     */
    @Override
    public JEMHClusterLockEntity[] getAllRunningUsageClusterLocks() {
        try
        {
            return ao.find(JEMHClusterLockEntity.class, 
                Query.select().where("LOCK_TYPE = ? AND STATUS = ?",
                UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()
            ));
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            return ao.find(JEMHClusterLockEntity.class, 
                Query.select().where("\"LOCK_TYPE\" = ? AND \"STATUS\" = ?",
                UsageDataMigrationJob.CLUSTER_LOCK_TYPES.USAGE_HISTORY.name(), UsageDataMigrationJob.CLUSTER_LOCK_STATUSES.RUNNING.name()
            ));
        }
    }

    @Override
    public List<JEMHUsageHistoryCurrentEntity> getAllCurrentUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryCurrentEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryHourlyEntity> getAllHourlyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryHourlyEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryDailyEntity> getAllDailyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryDailyEntity.class));
    }
    
    @Override
    public List<JEMHUsageHistoryMonthlyEntity> getAllMonthlyUsage() {
        return Arrays.asList(ao.find(JEMHUsageHistoryMonthlyEntity.class));
    }

    @Override
    public void delete(JEMHUsageHistoryHourlyEntity toDelete) {
        ao.delete(toDelete);
    }
    
    /**
     * Empties all four usage tables and the lock table, then drops every cached summary so none of
     * them outlives the data.
     */
    @Override
    public void deleteAllUsage() {
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "1 = 1");
            ao.deleteWithSQL(JEMHClusterLockEntity.class, "1 = 1");
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"1 = 1\"");
            ao.deleteWithSQL(JEMHClusterLockEntity.class, "\"1 = 1\"");
        }
        
        // Clear the cache
        IJEMHCacheManager cacheManager = getCacheManager();
        cacheManager.deleteHourlyUsageSummary();
        cacheManager.deleteDailyUsageSummary();
        cacheManager.deleteMonthlyUsageSummary();
    }
    
    /**
     * Removes rows created strictly before the given instant from all four usage tables, then
     * drops the cached summaries.
     */
    @Override
    public void deleteDataUsageBeforeGivenDate(Date providedDate) {
        Timestamp timestampToDeleteDataBefore = new Timestamp(providedDate.getTime());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "CREATED < ?", timestampToDeleteDataBefore);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryCurrentEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"CREATED\" < ?", timestampToDeleteDataBefore);
        }
        
        // Clear the cache
        IJEMHCacheManager cacheManager = getCacheManager();
        cacheManager.deleteHourlyUsageSummary();
        cacheManager.deleteDailyUsageSummary();
        cacheManager.deleteMonthlyUsageSummary();
    }
    
    @Override
    public void deleteUsageForProject(Project project) {
        // Not implemented: does nothing
    }
    
    /**
     * The cutoff is 00:00:00 today in the JVM default time zone, so only hourly rows from today
     * are kept.
     */
    @Override
    public void deleteOldHourlyUsageEntities() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryHourlyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }
    
    /**
     * The cutoff is 00:00:00 on the first day of the current month, so daily rows from earlier
     * months are removed.
     */
    @Override
    public void deleteOldDailyUsageEntities() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryDailyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }
    
    /**
     * Keeps the current month plus the five before it. For example, in July the cutoff is 1
     * February, so February to July remain.
     */
    @Override
    public void deleteOldMonthlyUsageEntities() {
        LocalDateTime fiveMonthsAgo = new Timestamp(System.currentTimeMillis()).toLocalDateTime().minusMonths(5);
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, fiveMonthsAgo.getYear());
        // Calendar months are zero-based while LocalDateTime months run 1-12, hence the minus one.
        date.set(Calendar.MONTH, fiveMonthsAgo.getMonthValue() - 1);
        date.set(Calendar.DAY_OF_MONTH, 1); 
        date.set(Calendar.HOUR_OF_DAY, 0); 
        date.set(Calendar.MINUTE, 0); 
        date.set(Calendar.SECOND, 0);
        Timestamp currentTimestamp = new Timestamp(date.getTimeInMillis());
        
        try
        {
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "CREATED < ?", currentTimestamp);
        }
        catch (Exception e)
        {
            LOG.info("Falling back to quoted columns");
            ao.deleteWithSQL(JEMHUsageHistoryMonthlyEntity.class, "\"CREATED\" < ?", currentTimestamp);
        }
    }
}
