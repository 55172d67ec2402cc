package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.springframework.stereotype.Component;

/**
 * Every public method here is declared transactional through ActiveObjects, so multi-step deletes
 * such as parent and child pruning run as one unit of work.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {

	private ActiveObjects ao;

	private JEMHDataService fDataService;
	private JiraStaticAccessor fJiraStaticAccessor;
	private JiraAuthenticationContext fJiraAuthenticationContext;

	@Override
	public JEMHStaticResourceEntity createStaticResource(Project project, String contentType, String filename,
			int filesize, int imgRenderWidth, int imgRenderHeight, String description) {

		// When no user is logged in, the key stays null and CREATED_BY is stored as null.
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if(current != null) {
			username = current.getKey();
		}

		JEMHStaticResourceEntity staticResource = null;
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		//Global resource when no project is given:
		if(project == null) {
			// The PROJECT column is left unset here, which is what marks a resource as global.
			staticResource = ao.create(JEMHStaticResourceEntity.class,
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", username),
					new DBParam("CONTENT_TYPE", contentType),
					new DBParam("FILENAME", filename),
					new DBParam("FILESIZE", filesize),
					new DBParam("IMG_RENDER_WIDTH", imgRenderWidth),
					new DBParam("IMG_RENDER_HEIGHT", imgRenderHeight),
					new DBParam("DESCRIPTION", description != null ? description : ""));

		} else {
			staticResource = ao.create(JEMHStaticResourceEntity.class,
					new DBParam("CREATED", ts),
					new DBParam("CREATED_BY", username),
					new DBParam("PROJECT", project.getKey()),
					new DBParam("CONTENT_TYPE", contentType),
					new DBParam("FILENAME", filename),
					new DBParam("FILESIZE", filesize),
					new DBParam("IMG_RENDER_WIDTH", imgRenderWidth),
					new DBParam("IMG_RENDER_HEIGHT", imgRenderHeight),
					new DBParam("DESCRIPTION", description != null ? description : ""));
		}

		return staticResource;
	}

	@Override
	public JEMHStaticResourceEntity getStaticResourceEntity(int id) {
		return ao.get(JEMHStaticResourceEntity.class, id);
	}

	@Override
	public void delete(final JEMHStaticResourceEntity e) {
		ao.delete(new RawEntity[]{e});
	}

	@Override
	public void deleteAllStaticResources() {
		// Rows are deleted one entity at a time through delete(), not with a single SQL statement.
		JEMHStaticResourceEntity[] all = ao.find(JEMHStaticResourceEntity.class);
		for(int i = 0; i < all.length; i++) {
			delete(all[i]);
		}
	}

	@Override
	public JEMHProjectEmailConfEntity createPMEmailConfig() {
		ApplicationUser current = fJiraStaticAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String username = null;
		if(current != null) {
			username = current.getKey();
		}
		return ao.create(JEMHProjectEmailConfEntity.class
				,new DBParam("CREATED", new Timestamp(System.currentTimeMillis()))
				,new DBParam("CREATED_BY", username));
	}

	@Override
	public JEMHProjectEmailConfEntity getPMEmailConfig(int id) {
		return ao.get(JEMHProjectEmailConfEntity.class, id);
	}

	@Override
	public void delete(final JEMHProjectEmailConfEntity config) {
		ao.delete(new RawEntity[]{config});
	}

	@Override
	public JEMHProjectMappingEntity getDefaultProjectMapping(final JEMHConfigEntity profileConfig) {

		JEMHProjectMappingEntity ret = null;
		if(profileConfig != null) {
			// Only the first mapping flagged as default is returned. A null profile, or a profile
			// with no default mapping, yields null.
			for(JEMHProjectMappingEntity mapping : profileConfig.getProjectMappings()) {
				if(mapping.isDefault()) {
					ret = mapping;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void setDefaultPMFilterActions(JEMHProjectEmailConfEntity emailConf) {
		if(emailConf != null) {
			// This stores "bulk=forward,junk=forward,list=forward". The entity is saved at once,
			// and a null entity is ignored.
			emailConf.setPrecedenceActions(String.join(",",
					"bulk=forward",
					"junk=forward",
					"list=forward")
					);
			//fingerprint and spam flag handling default to forward:
			emailConf.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
			emailConf.setXspamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
			emailConf.save();
		}
	}

	@Override
	public void delete(JEMHScriptFPEntity scriptConfig) {
		ao.delete(new RawEntity[]{scriptConfig});
	}

	@Override
	public JEMHScriptFPEntity createScriptConfigEntity(String relatedEngine) {

		//start from the default ECMAScript script:
		String script = fDataService.getScriptFieldProcEcma();
		JEMHScriptFPEntity e;
		// LANGUAGE is always ECMAScript. ENGINE is only written when an engine is given, otherwise
		// the column keeps its database default.
		if(relatedEngine != null) {
			e = ao.create(JEMHScriptFPEntity.class,
					new DBParam("SCRIPT", script),
					new DBParam("LANGUAGE", "ECMAScript"),
					new DBParam("ENGINE", relatedEngine)
					);
		} else {
			e = ao.create(JEMHScriptFPEntity.class,
					new DBParam("SCRIPT", script),
					new DBParam("LANGUAGE", "ECMAScript")
					);
		}
		updateEntityCreationDetails(e);
		return e;
	}

	@Override
	public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity() {
		// The row is inserted first and then saved again so that CREATED is filled in, which costs
		// two writes.
		JEMHNotificationSourceAuditEntity entity = ao.create(JEMHNotificationSourceAuditEntity.class);
		entity.setCreated(new Timestamp(System.currentTimeMillis()));
		entity.save();
		return entity;
	}

	@Override
	public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity(
			long issueEventId, long issueId, String issueKey,
			String projectKey, String type, Timestamp created, String eventUserKey, long commentId)
	{
		DBParam[] dbParams = new DBParam[] {
				new DBParam("ISSUE_EVENT_TYPE_ID", issueEventId),
				new DBParam("ISSUE_ID", issueId),
				new DBParam("ISSUE_KEY", issueKey),
				new DBParam("PROJECT_KEY", projectKey),
				new DBParam("TYPE", type),
				new DBParam("CREATED", created),
				new DBParam("EVENT_USER_KEY", eventUserKey),
				new DBParam("COMMENT_ID", commentId)
		};

		return ao.create(JEMHNotificationSourceAuditEntity.class, dbParams);
	}

	@Override
	public void deleteAllNotificationSourceAuditEntities()
	{
		// Recipients are removed before their source audit rows, children before parents. "1 = 1"
		// matches every row.
		ao.deleteWithSQL(JEMHNotificationRecipientEntity.class, "1 = 1");
		ao.deleteWithSQL(JEMHNotificationSourceAuditEntity.class, "1 = 1");
	}

	@Override
	public JEMHNotificationSourceAuditEntity[] getRecentNotificationSourceAuditEntities()
	{
		// There is no ordering, so which 100 rows are returned depends on the database.
		return ao.find(JEMHNotificationSourceAuditEntity.class, Query.select().limit(100));
	}

	@Override
	public JEMHNotificationSourceAuditEntity getNotificationSourceAuditEntityById(long id)
	{
		JEMHNotificationSourceAuditEntity matchingEntity = null;

		JEMHNotificationSourceAuditEntity[] results = ao.find(JEMHNotificationSourceAuditEntity.class
				, Query.select().where("ID = ?", Long.valueOf(id)));

		// Returns the first match, or null when no row has this ID.
		if(results.length > 0) {
			matchingEntity = results[0];
		}

		return matchingEntity;
	}

	@Override
	public void delete(JEMHNotificationSourceAuditEntity entity) {
		// A null entity is ignored.
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public JEMHNotificationRecipientEntity createNotificationRecipientEntity()
	{
		JEMHNotificationRecipientEntity entity = ao.create(JEMHNotificationRecipientEntity.class);
		entity.setCreated(new Timestamp(System.currentTimeMillis()));
		entity.save();

		return entity;
	}

	@Override
	public JEMHNotificationRecipientEntity createNotificationRecipientEntity(
			JEMHNotificationSourceAuditEntity notificationSourceAuditEntity,
			String recipient,
			String recipientUserKey,
			String transportKey)
	{
		DBParam[] dbParams = new DBParam[] {
				new DBParam("RECIPIENT", recipient),
				new DBParam("RECIPIENT_USER_KEY", recipientUserKey),
				new DBParam("NOTIFICATION_SOURCE_ID",
						notificationSourceAuditEntity.getID()),
				new DBParam("TRANSPORT_KEY", transportKey),
				new DBParam("CREATED", new Timestamp(System.currentTimeMillis()))
		};

		return ao.create(JEMHNotificationRecipientEntity.class, dbParams);
	}

	@Override
	public void delete(final JEMHNotificationRecipientEntity entity) {
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public int deleteNotificationSourceAuditEventsOlderThan(Timestamp timestamp)
	{
		// The return value counts only deleted parent rows, not the recipients removed with them.
		// A null timestamp deletes nothing and returns 0.
		int deleted = 0;
		if(timestamp != null) {

			//delete child data first:
			deleteNotificationRecipientEntitiesOlderThan(timestamp);

			//now delete parents:
			deleted = ao.deleteWithSQL(JEMHNotificationSourceAuditEntity.class
					, "CREATED < ?", timestamp);
		}

		return deleted;
	}

	@Override
	public JEMHNotificationSourceAuditEntity[] getNotificationSourceAuditEntitiesForIssueId(long issueId)
	{
		final Query query = Query.select().where("ISSUE_ID = ?", issueId);

		return ao.find(JEMHNotificationSourceAuditEntity.class, query);
	}

	@Override
	public void deleteNotificationSourceAuditEntitiesByIssueId(long issueId)
	{
		JEMHNotificationSourceAuditEntity[] entitiesForIssue = getNotificationSourceAuditEntitiesForIssueId(issueId);

		// Each source row's recipients are deleted before the row itself, so a parent is never
		// removed while it still has children.
		if(entitiesForIssue != null) {

			for(JEMHNotificationSourceAuditEntity entity : entitiesForIssue) {

				//delete associated recipients:
				JEMHNotificationRecipientEntity[] recipients = entity.getNotificationRecipients();
				if(recipients != null) {
					for(JEMHNotificationRecipientEntity recipientEntity : recipients) {
						delete(recipientEntity);
					}
				}

				delete(entity);
			}
		}
	}

	private void deleteNotificationRecipientEntitiesOlderThan(Timestamp timestamp)
	{
		if(timestamp != null) {
			//also removes recipients created up to a minute after the prune marker
			Timestamp minuteLater = new Timestamp(timestamp.getTime() + 60000L);
			ao.deleteWithSQL(JEMHNotificationRecipientEntity.class, "CREATED < ?"
					, minuteLater);
		}
	}

	@Override
	public JEMHCatchAddressEntity createCatchAddressEntity() {
		return ao.create(JEMHCatchAddressEntity.class);
	}

	@Override
	public JEMHCatchAddressEntity getCatchAddressEntity(int id) {
		return ao.get(JEMHCatchAddressEntity.class, id);
	}

	@Override
	public void delete(final JEMHCatchAddressEntity entity) {
		if(entity != null) {
			ao.delete(new RawEntity[]{entity});
		}
	}

	@Override
	public int getLegacyNotificationHistoryEntityTotal() {
		// This counts every row in the table, with no filter applied.
		return ao.count(JEMHNotificationHistoryEntity.class);
	}

	@Override
	public JEMHNotificationHistoryEntity[] getLegacyNotificationHistoryEntities(int limit) {
		// There is no ordering, so which rows fill the limit depends on the database.
		final Query query = Query.select().limit(limit);
		return ao.find(JEMHNotificationHistoryEntity.class, query);
	}

	@Override
	public void delete(final JEMHNotificationHistoryEntity entity) {
		ao.delete(new RawEntity[]{entity});
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectDomainMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		// A null rule yields an empty array rather than null, so callers can always iterate the
		// result.
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("DOMAIN_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectGroupMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("GROUP_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectScriptMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("SCRIPT_RULE_ID = ?",
							Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(final JEMHProjectKeywordMappingEntity rule) {

		JEMHProjectCfDefault[] customFieldDefaults;
		if(rule != null) {
			customFieldDefaults = ao.find(JEMHProjectCfDefault.class,
					Query.select().where("KEYWORD_RULE_ID = ?", Integer.valueOf(rule.getID()))
					);

		} else {
			customFieldDefaults = new JEMHProjectCfDefault[0];
		}

		return customFieldDefaults;
	}

	@Override
	public JEMHProfileAuditEntity createProfileAuditingEntity(int profileId, IJEMHDataTypes.ProfileAuditEventType type,
			String beforeXml, String afterXml) {

		// PROFILE_ID is supplied at insert time and the remaining fields are set afterwards. A
		// null type would throw when name() is called.
		JEMHProfileAuditEntity entity = ao.create(JEMHProfileAuditEntity.class, new DBParam(
				"PROFILE_ID", profileId));
		entity.setEventType(type.name());
		entity.setProfileXmlBeforeUpdate(beforeXml);
		entity.setProfileXmlAfterUpdate(afterXml);
		updateEntityCreationDetails(entity);

		final ApplicationUser loggedInUser = fJiraAuthenticationContext.getLoggedInUser();
		if(loggedInUser != null) {
			entity.setUpdateUserKey(loggedInUser.getKey());
		}
		return entity;
	}

	@Override
	public JEMHProfileAuditEntity[] getProfileAuditEntities() {
		// Newest entries come first, ordered by ID.
		return ao.find(JEMHProfileAuditEntity.class, Query.select().order("ID DESC"));
	}

	@Override
	public JEMHProfileAuditEntity getProfileAuditEntityById(int id) {
		return ao.get(JEMHProfileAuditEntity.class, id);
	}

	@Override
	public void deleteProfileAuditEntitiesOlderThan(Timestamp timestamp) {

		// If the unquoted column name fails, the first exception is discarded and the quoted form
		// is tried. A failure of the second attempt propagates to the caller.
		try {
			ao.deleteWithSQL(JEMHProfileAuditEntity.class,
				"CREATED < ?",
				timestamp);

		} catch (Exception e) {
			//retry with a quoted column name
			ao.deleteWithSQL(JEMHProfileAuditEntity.class,
				"\"CREATED\" < ?",
				timestamp);
		}
	}

	@Override
	public void deleteAllProfileAuditEntities() {
		// With 0 as the bound, this matches every row whose ID is positive.
		ao.deleteWithSQL(JEMHProfileAuditEntity.class,
			"ID > ?",
			0);
	}

	@Override
	public SearchResponse<JEMHProfileAuditEntity> findProfileAuditEntities(int pageSize, int page,
			List<Integer> filteredProfiles, List<String> filteredUsers) {

	    SearchResponse<JEMHProfileAuditEntity> searchResponse = new SearchResponse<>();

		//first, get the total count:
		Query countQuery = Query.select();

		//filter by profiles:
		if(filteredProfiles != null && !filteredProfiles.isEmpty()) {
			// One "?" is generated per value, so every value is bound as a parameter. For example,
			// three profiles give "?, ?, ?". Empty lists are skipped because SQL rejects "IN ()".
			String placeholderCommaList = filteredProfiles
					.stream()
					.map(p -> "?")
					.collect(Collectors.joining(", "));
			countQuery.where("PROFILE_ID IN" +
					" (" + placeholderCommaList + ")", filteredProfiles.toArray());
	    }

		//filter by users:
	    if(filteredUsers != null && !filteredUsers.isEmpty()) {
			String placeholderCommaList = filteredUsers
					.stream()
					.map(o -> "?")
					.collect(Collectors.joining(", "));
			countQuery.where("UPDATE_USER_KEY IN" +
					" (" + placeholderCommaList + ")", filteredUsers.toArray());
	    }

		// The count is taken before offset, order and limit are added to the same Query object, so
		// it reflects all matching rows and not just one page.
		int totalMatchingEntities = ao.count(JEMHProfileAuditEntity.class, countQuery);

		//now, get the requested page results:
		int offset = 0;
		// For example, page 3 with pageSize 20 gives offset 40. Page 0, page 1 and negative pages
		// all start at offset 0.
		if(page > 1) {
			offset = (page - 1) * pageSize;
		}

		final Query offsetQuery = countQuery.offset(offset).order("ID DESC");

		final JEMHProfileAuditEntity[] offsetEntities = ao.find(JEMHProfileAuditEntity.class,
				offsetQuery.limit(pageSize));

		searchResponse.setTotalResultCount(totalMatchingEntities);
		searchResponse.setResults(Arrays.asList(offsetEntities));
	    return searchResponse;
	}

	@Override
	public JEMHProfileAuditEntity getLastUpdateAuditEntityForProfile(int profileId) {

		JEMHProfileAuditEntity matchingEntity = null;
		// Only UPDATE events are considered, and the newest by CREATED is returned. When no such
		// event exists, the result is null.
		final Query query = Query.select()
				.where("EVENT_TYPE = ? AND PROFILE_ID = ?", 
						IJEMHDataTypes.ProfileAuditEventType.UPDATE.name(), profileId)
				.order("CREATED DESC").limit(1);
		
		JEMHProfileAuditEntity[] profileAuditEntities = ao.find(JEMHProfileAuditEntity.class, query);
		//1 or 0 results
		if(profileAuditEntities.length > 0) {
			matchingEntity = profileAuditEntities[0];
		}
		
		return matchingEntity;
	}

	@Override
	public JEMHTemplateHistoryEntity createTemplateHistoryEntity() {
		JEMHTemplateHistoryEntity entity = ao.create(JEMHTemplateHistoryEntity.class);
		updateEntityCreationDetails(entity);
		return entity;
	}

	@Override
	public JEMHTemplateHistoryEntity[] getVersionHistoryForTemplate(final JEMHTemplateSetEntity entity) {
		// The entity must be non-null. Versions are returned highest first.
		final Query query = Query.select().where("TEMPLATE_SET_ID = ?", entity.getID())
				.order("VERSION DESC");
		return ao.find(JEMHTemplateHistoryEntity.class, query);
	}

	@Override
	public JEMHTemplateHistoryEntity getTemplateHistoryEntityById(int id) {
		return ao.get(JEMHTemplateHistoryEntity.class, id);
	}

	@Override
	public SearchResponse<JEMHNotificationSourceAuditEntity> searchNotificationSourceAuditEvents(IJEMHNotificationSourceAuditingService.SearchQuery searchQuery)
	{
		SearchResponse<JEMHNotificationSourceAuditEntity> response = new SearchResponse<>();

		int totalMatchingEntities = 0;
		// A null query returns a response with neither results nor a count set.
		if(searchQuery != null) {

		    //first, get the total count:
		    Query countQuery = Query.select();

		    if(searchQuery.getFilteredProjects() != null) {

		    	//SQL does not accept an empty list in an IN clause:
		        List<String> asList = Arrays.asList(searchQuery.getFilteredProjects());
				if(!asList.isEmpty()) {
					String placeholderCommaList = asList
							.stream()
							.map(p -> "?")
							.collect(Collectors.joining(", "));
					// The keys are copied to an Object[] so that each one binds to its own
					// placeholder.
					Object[] matchValuesArray = Iterables.toArray(asList, Object.class);
					countQuery.where("PROJECT_KEY IN" +
							" (" + placeholderCommaList + ")", matchValuesArray);
				}
		    }

		    //filter by issue key:
		    if(searchQuery.getIssueKey() != null) {
		    	countQuery.where("ISSUE_KEY = ?", searchQuery.getIssueKey());
		    }

		    totalMatchingEntities = ao.count(JEMHNotificationSourceAuditEntity.class, countQuery);

		    //now, get the requested page results:
		    int offset = 0;
		    // For example, page 2 with pageSize 50 gives offset 50. Pages 0 and 1 start at offset
		    // 0.
		    if(searchQuery.getPage() > 1) {
			offset = (searchQuery.getPage() - 1) * searchQuery.getPageSize();
		    }

		    // Offset, order and limit mutate the Query object that was already counted, so they
		    // must be applied only after the count.
		    final Query offsetQuery = countQuery.offset(offset).order("CREATED DESC");

		    final JEMHNotificationSourceAuditEntity[] offsetEntities = ao.find(JEMHNotificationSourceAuditEntity.class,
		    		offsetQuery.limit(searchQuery.getPageSize()));

		    response.setTotalResultCount(totalMatchingEntities);
		    response.setResults(Arrays.asList(offsetEntities));
		}

		return response;
	}

	@Override
	public int getTotalNotificationSourceAuditEvents()
	{
		return ao.count(JEMHNotificationSourceAuditEntity.class);
	}
}
