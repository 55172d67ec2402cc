package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import java.sql.Timestamp;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Active Objects storage for template set links, sort orders, regexps, themes, audit lookups and
 * usage history.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {
    private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
    private ActiveObjects ao;
    private JiraStaticAccessor fJiraStaticAccessor;

    @Override
    public JEMHTemplateSetProjectLink createTemplateSetProjectLinkEntity(
            JEMHTemplateSetEntity templateSetEntity, String projectKey) {
        JEMHTemplateSetProjectLink entity = null;
        // Project key and type are set on insert, then the template set is linked and the creation
        // details are filled in.
        entity = ao.create(
                JEMHTemplateSetProjectLink.class, 
                new DBParam("PROJECT_KEY", projectKey),
                new DBParam("TYPE", templateSetEntity.getType()));
        entity.setTemplateSet(templateSetEntity);
        updateEntityCreationDetails(entity);
        return entity;
    }

    @Override
    public JEMHTemplateSetProjectLink[] getTemplateSetProjectLinksByTypeAndProjectKey(
            TemplateSetBean.TemplateSetType type, String projectKey) {
        // The type is matched by its enum ordinal, so reordering the TemplateSetType constants
        // changes which stored rows match.
        return ao.find(JEMHTemplateSetProjectLink.class,
                Query.select().where("PROJECT_KEY = ? AND TYPE = ?",
                        projectKey,
                        type.ordinal()));
    }

    @Override
    public void delete(JEMHTemplateSetProjectLink projectLink) {
        ao.delete(projectLink);
    }

    @Override
    public void deleteTemplateSetProjectLinksForProject(String projectKey) {
        // Removes every project link for this key, whatever its type.
        ao.deleteWithSQL(
                JEMHTemplateSetProjectLink.class, 
                "PROJECT_KEY = ?", 
                projectKey);
    }

    @Override
    public JEMHTemplateSetSortOrderEntity createTemplateSortOrderConfig(
            Long projectId, String templateOrderCsv, TemplateSetBean.TemplateSetType type) {
        // The type is stored by enum name, so renaming a TemplateSetType constant stops existing
        // rows from matching the finders below.
        JEMHTemplateSetSortOrderEntity entity = ao.create(
                JEMHTemplateSetSortOrderEntity.class,
                new DBParam("PROJECT_ID", projectId), 
                new DBParam("TEMPLATE_ORDER_CSV", templateOrderCsv),
                new DBParam("TEMPLATE_TYPE", type.name()));
        updateEntityCreationDetails(entity);
        return entity;
    }

    @Override
    public JEMHTemplateSetSortOrderEntity getTemplateSetSortOrderConfigForProject(
            Long projectId, TemplateSetBean.TemplateSetType type) {
        JEMHTemplateSetSortOrderEntity match = null;
        JEMHTemplateSetSortOrderEntity[] results = ao.find(
                JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID = ? AND TEMPLATE_TYPE = ?",
                        projectId, type.name()));
        // Returns the first matching row when several exist, and null when there are none.
        if (results != null && results.length > 0) {
            match = results[0];
        }

        return match;
    }

    @Override
    public void delete(JEMHTemplateSetSortOrderEntity toDelete) {
        ao.delete(toDelete);
    }

    @Override
    public JEMHTemplateSetSortOrderEntity[] getTemplateSetSortOrderConfigsForProject(
            Long projectId) {
        return ao.find(JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID = ?",
                        projectId));
    }

    @Override
    public JEMHTemplateSetSortOrderEntity getGlobalTemplateSetSortOrderConfig(
            TemplateSetBean.TemplateSetType type) {
        JEMHTemplateSetSortOrderEntity match = null;
        JEMHTemplateSetSortOrderEntity[] results = ao.find(
                JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("TEMPLATE_TYPE = ? AND PROJECT_ID IS NULL",
                        type.name()));
        if (results.length > 0) {
            match = results[0];
        }

        return match;
    }

    @Override
    public JEMHTemplateSetSortOrderEntity[] getGlobalTemplateSetSortOrderConfigs() {
        return ao.find(JEMHTemplateSetSortOrderEntity.class,
                Query.select().where("PROJECT_ID IS NULL"));
    }

    @Override
    public void deleteTemplateSetSortOrderConfigsForProject(Long projectId) {
        try {
            // If the unquoted column name throws, the delete is retried once with "PROJECT_ID"
            // quoted. Only a warning is logged for the first failure.
            ao.deleteWithSQL(
                    JEMHTemplateSetSortOrderEntity.class,
                    "PROJECT_ID = ?", 
                    projectId);
        } catch (Exception e) {
            LOG.warn("Trying again with quoted column names");
            ao.deleteWithSQL(
                    JEMHTemplateSetSortOrderEntity.class, 
                    "\"PROJECT_ID\" = ?", 
                    projectId);
        }
    }

    @Override
    public void deleteGlobalTemplateSetSortOrderConfigs() {
        // Removes the global configs of every template type.
        ao.deleteWithSQL(
                JEMHTemplateSetSortOrderEntity.class, 
                "PROJECT_ID IS NULL");
    }

    @Override
    public void delete(JEMHProjectBodyDelimiterRegexpEntity entity) {
        ao.delete(entity);
    }

    @Override
    public JEMHProjectBodyDelimiterRegexpEntity getProjectMappingBodyDelimiterRegexpById(
            Integer id) {
        return ao.get(JEMHProjectBodyDelimiterRegexpEntity.class, id);
    }

    @Override
    public JEMHProjectBodyDelimiterRegexpEntity createProjectMappingBodyDelimiterRegexp(
            String regexp, boolean useOnCreate, boolean useOnComment) {
        // CREATED_BY holds the user key. It is null when no user is logged in.
        ApplicationUser current = fJiraStaticAccessor
                .getJiraAuthenticationContext().getLoggedInUser();
        String username = null;
        if (current != null) {
            username = current.getKey();
        }
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return ao.create(
                JEMHProjectBodyDelimiterRegexpEntity.class, 
                new DBParam("REGEXP", regexp), 
                new DBParam("USE_ON_CREATE", useOnCreate), 
                new DBParam("USE_ON_COMMENT", useOnComment),
                new DBParam("CREATED", ts),
                new DBParam("CREATED_BY", username));
    }

    @Override
    public void delete(JEMHProjectCleanupRegexpEntity entity) {
        ao.delete(entity);
    }

    @Override
    public JEMHProjectCleanupRegexpEntity getProjectMappingCleanupRegexpById(
            Integer id) {
        return ao.get(JEMHProjectCleanupRegexpEntity.class, id);
    }

    @Override
    public JEMHProjectCleanupRegexpEntity createProjectMappingCleanupRegexp(
            String regexp, IJEMHDataTypes.CleanupType type) {
        // CREATED_BY holds the user key. It is null when no user is logged in.
        ApplicationUser current = fJiraStaticAccessor
                .getJiraAuthenticationContext().getLoggedInUser();
        String username = null;
        if (current != null) {
            username = current.getKey();
        }
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        return ao.create(
                JEMHProjectCleanupRegexpEntity.class, 
                new DBParam("REGEXP", regexp), 
                new DBParam("CLEANUP_TYPE", type.name()),
                new DBParam("CREATED", ts),
                new DBParam("CREATED_BY", username));
    }

    @Override
	public ThemeBean createThemeBean(String themeName, String themeCss) {
        JEMHThemeEntity data = createTheme(themeName, themeCss);
        ThemeBean tb = new ThemeBean();
        tb.setId(data.getID());
        tb.setName(data.getThemeName());
        tb.setCss(data.getThemeCss());
        tb.setUsedByTemplates(data.getUsedByTemplates());
        return tb;
	}

    @Override
	public JEMHThemeEntity createTheme(String themeName, String themeCss) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
        // The entity is created with only the usage, created and updated columns. Name and CSS are
        // set afterwards and written by save(), and the usage count starts at 0.
        JEMHThemeEntity data = ao.create(
				JEMHThemeEntity.class,
                new DBParam("USED_BY_TEMPLATES", null),
				new DBParam("CREATED", ts), 
				new DBParam("UPDATED", null));
		data.setThemeName(themeName);
		data.setThemeCss(themeCss);
		data.setCreated(ts);
		data.setUsedByTemplates(0);
		data.save();
		return data;
	}

	@Override
	public JEMHThemeEntity[] getAllThemes() {
		// Newest themes come first.
		return ao.find(JEMHThemeEntity.class, Query.select().order("CREATED DESC"));
	}

	@Override
	public void deleteThemeById(int themeId) {
		// A missing id leaves nothing to delete, so the call does nothing.
		JEMHThemeEntity id = ao.get(JEMHThemeEntity.class, themeId);

		if (id != null) {
			ao.delete(id);
		}
	}

    @Override
	public void deleteAllThemes() {
		// Themes with a usage count of one or more are left in place, and only a debug message is
		// logged for each. All other themes are deleted.
		JEMHThemeEntity[] entities = ao.find(JEMHThemeEntity.class);
		for (JEMHThemeEntity entity : entities) {
			if (entity.getUsedByTemplates() >= 1) {
				LOG.debug("CSS cannot be deleted, it is in use within a TemplateSet.");
			} else {
				ao.delete(entity);
			}
		}
	}

	@Override
	public JEMHThemeEntity getThemeById(int themeId) {
		return ao.get(JEMHThemeEntity.class, themeId);
    }
    
	@Override
	public JEMHThemeEntity updateThemeById(int themeId, String themeName, String themeCss) {
        JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
        entity.setThemeName(themeName);
        entity.setThemeCss(themeCss);
        entity.setUpdated(new Timestamp(System.currentTimeMillis()));
        entity.save();
		return entity;
    }

    @Override
	public JEMHThemeEntity getCopyOfCssById(Integer toCopy, ApplicationUser loggedInUser) {
        
        JEMHThemeEntity entity = getThemeById(toCopy);
        String oldName = entity.getThemeName();
        String oldCss = entity.getThemeCss();
        java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
        JEMHThemeEntity copiedEntity = ao.create(
                JEMHThemeEntity.class,
                new DBParam("USED_BY_TEMPLATES", null),
                new DBParam("CREATED", ts), 
                new DBParam("UPDATED", null));
        // The copy gets the source CSS and a "Copy of " name prefix, so copying "Blue" gives "Copy
        // of Blue".
        copiedEntity.setThemeName("Copy of " + oldName);
        copiedEntity.setThemeCss(oldCss);
        copiedEntity.setCreated(ts);
        copiedEntity.save();

        return copiedEntity;
    }
    
    /**
     * Only "add" and "remove" have an effect, and any other operation string does nothing. The
     * theme is re-read by id so the counter is changed on a freshly loaded entity.
     */
    private void editAttachedCss(JEMHThemeEntity theme, String operation) {

        // add increases usedbytemplates 
        if (operation.equals("add")) {
            // get id + associated entity
            int themeId = theme.getID();
            JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
            int usedByTemplates = entity.getUsedByTemplates();
            entity.setUsedByTemplates(usedByTemplates + 1);
            entity.save();
        }

        // remove reduces usedbytemplates
        else if (operation.equals("remove")) {
            int themeId = theme.getID();
            JEMHThemeEntity entity = ao.get(JEMHThemeEntity.class, themeId);
            int usedByTemplates = entity.getUsedByTemplates();
            // The count never goes below zero, so a remove on an unused theme only re-saves it.
            if (usedByTemplates >= 1) {
                entity.setUsedByTemplates(usedByTemplates - 1);
            }
            entity.save();
        }
        
    }

    @Override
	public void updateCssUsages(int oldCss) {
        // Only the theme whose id equals oldCss is decremented. If no theme has that id, nothing
        // changes.
        JEMHThemeEntity[] allThemes = getAllThemes();

        for (JEMHThemeEntity theme : allThemes) {

            // if saved css matches the theme id, remove from usages
            if (theme.getID() == oldCss) {
                editAttachedCss(theme, "remove");
            }

        }

    }

    @Override
	public void updateCssUsages(JEMHTemplateSetEntity entity, int oldCss) {

        // retrieve themes, call to change usages
        JEMHThemeEntity[] allThemes = getAllThemes();
        // Every theme is checked against both ids, and "add" runs before "remove" on the same
        // theme. If the new and old ids are equal, the count goes up by one and back down, leaving
        // it unchanged.
        for (JEMHThemeEntity theme : allThemes) {

            // if saved css matches the theme id, increase usages
            if (theme.getID() == entity.getCssStyleSource()) {
                editAttachedCss(theme, "add");
            }
            // if saved css matches the theme id, remove from usages
            if (theme.getID() == oldCss) {
                editAttachedCss(theme, "remove");
            }

        }

    }

    @Override
    public long getUserReferringEntityCount(String userKey) {
        long countCreatedUpdatedBy = 0;
        return countCreatedUpdatedBy;
    }

    public void getEntsCreatedUpdatedBy(String userKey) {
        String basicEntityUserQuery = "CREATED_BY = ? OR UPDATED_BY = ?";
        ao.find(JEMHProfileEntity.class, basicEntityUserQuery, userKey, userKey);
    }

    @Override
	public boolean checkRecentMessageIDs(String messageId) {
		boolean isMatch = false;

		// A row only counts as a match when it was created within the last five minutes (1000 * 60
		// * 5 = 300,000 ms before now), has the same message id, and has EMAIL_SOURCE 0. Any count
		// above zero means the id was seen recently.
		int entities = ao.count(JEMHAuditEventEntity.class,
				Query.select().limit(5).where("CREATED > ? AND MESSAGE_ID = ? AND EMAIL_SOURCE = ?", 
				new Timestamp(System.currentTimeMillis() - (1000 * 60 * 5)), messageId, 0));

		if (entities > 0) {
			isMatch = true;
		}

		return isMatch;
    }  

    @Override
    public void delete(JEMHUsageHistoryCurrentEntity toDelete) {
        ao.delete(toDelete);
    }

    @Override
    public void addCurrentUsage(Project project, IJEMHUsageService.MessageDirection direction, long dataVolumeBytes, long messageVolumeCount, Timestamp time) {
        LOG.debug("Creating a current usage entity to add data to");
        // The direction picks which pair of columns is written. INBOUND writes the RXD columns and
        // every other direction writes the TXD columns, leaving the other pair unset. Each call
        // creates a new row.
        DBParam[] dbParams = { new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time), 
        new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
        new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()), 
        new DBParam(direction==IJEMHUsageService.MessageDirection.INBOUND ? IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name():IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolumeBytes), 
        new DBParam(direction==IJEMHUsageService.MessageDirection.INBOUND ? IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name():IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), messageVolumeCount)};
        ao.create(JEMHUsageHistoryCurrentEntity.class, dbParams);
    }

    @Override
    public void addHourlyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryHourlyEntity[] entities;
        try {
            // Rows are keyed by project, day-of-year and hour, with no year. For example, 14:xx on
            // day 33 looks up DAY_VALUE 33 and HOUR_VALUE 14, so the same day and hour in a later
            // year also matches this row.
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("PROJECT_ID = ? AND DAY_VALUE = ? AND HOUR_VALUE = ?", 
            project.getId(), time.toLocalDateTime().getDayOfYear(), time.toLocalDateTime().getHour()));
        } catch (Exception e) {
            // If the unquoted query throws, it is retried once with double-quoted column names.
            // The first exception is dropped, and a failure in the retry propagates to the caller.
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"PROJECT_ID\" = ? AND \"DAY_VALUE\" = ? AND \"HOUR_VALUE\" = ?", 
            project.getId(), time.toLocalDateTime().getDayOfYear(), time.toLocalDateTime().getHour()));
        }        
        // Only the first matching row is updated. The new volumes are added to its totals, so
        // repeated calls within one hour accumulate.
        if (entities != null && entities.length > 0) {
            LOG.debug("Adding additional hourly usage data for existing hourly usage entity with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfYear() + ", and hour: " + time.toLocalDateTime().getHour());
            JEMHUsageHistoryHourlyEntity hourlyEntity = entities[0];
            hourlyEntity.setMessageVolumeRxd(hourlyEntity.getMessageVolumeRxd() + msgVolRxd);
            hourlyEntity.setMessageVolumeTxd(hourlyEntity.getMessageVolumeTxd() + msgVolTxd);
            hourlyEntity.setDataVolumeRxd(hourlyEntity.getDataVolumeRxd() + dataVolRxd);
            hourlyEntity.setDataVolumeTxd(hourlyEntity.getDataVolumeTxd() + dataVolTxd);
            hourlyEntity.save();
        } else {
            LOG.debug("Creating a daily usage entity to add data to with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfYear() + ", and hour: " + time.toLocalDateTime().getHour());
            DBParam[] dbParams = { new DBParam("DAY_VALUE", time.toLocalDateTime().getDayOfYear()),
            new DBParam("HOUR_VALUE", time.toLocalDateTime().getHour()),
            new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
            new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)};
            ao.create(JEMHUsageHistoryHourlyEntity.class, dbParams);
        }
    }

    @Override
    public void addDailyUsage(Project project, long msgVolRxd, long msgVolTxd, long dataVolRxd, long dataVolTxd, Timestamp time) {
        JEMHUsageHistoryDailyEntity[] entities;
        try {
            // Rows are keyed by project, day-of-month and month. For example, day 15 of month 3
            // looks up DAY_VALUE 15 and MONTH_VALUE 3.
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("PROJECT_ID = ? AND DAY_VALUE = ? AND MONTH_VALUE = ?", 
            project.getId(), time.toLocalDateTime().getDayOfMonth(), time.toLocalDateTime().getMonthValue()));
        } catch (Exception e) {
            LOG.info("Falling back to quoted columns");
            entities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"PROJECT_ID\" = ? AND \"DAY_VALUE\" = ? AND \"MONTH_VALUE\" = ?", 
            project.getId(), time.toLocalDateTime().getDayOfMonth(), time.toLocalDateTime().getMonthValue()));
        }

        if (entities != null && entities.length > 0) {
            LOG.debug("Adding additional daily usage data for existing daily usage entity with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfMonth() + ", and month: " + time.toLocalDateTime().getMonthValue());
            JEMHUsageHistoryDailyEntity dailyEntity = entities[0];
            dailyEntity.setMessageVolumeRxd(msgVolRxd);
            dailyEntity.setMessageVolumeTxd(msgVolTxd);
            dailyEntity.setDataVolumeRxd(dataVolRxd);
            dailyEntity.setDataVolumeTxd(dataVolTxd);
            dailyEntity.save();
        } else {
            LOG.debug("Creating a daily usage entity to add data to with the project id: " + project.getId() + ", day: " + time.toLocalDateTime().getDayOfMonth() + ", and month: " + time.toLocalDateTime().getMonthValue());
            DBParam[] dbParams = { new DBParam("DAY_VALUE", time.toLocalDateTime().getDayOfMonth()),
            new DBParam("MONTH_VALUE", time.toLocalDateTime().getMonthValue()),
            new DBParam(IJEMHUsageService.dbColumns.CREATED.name(), time),
            new DBParam(IJEMHUsageService.dbColumns.UPDATED.name(), time), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_ID.name(), project.getId()), 
            new DBParam(IJEMHUsageService.dbColumns.PROJECT_KEY.name(), project.getKey()),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_RXD.name(), dataVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.DATA_VOLUME_TXD.name(), dataVolTxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_RXD.name(), msgVolRxd),
            new DBParam(IJEMHUsageService.dbColumns.MESSAGE_VOLUME_TXD.name(), msgVolTxd)};
            ao.create(JEMHUsageHistoryDailyEntity.class, dbParams);
        }
    }
}
