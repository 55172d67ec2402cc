package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.service.JEMHDataService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Calls through the interface run inside an ActiveObjects transaction, so a delete of several
 * dependent rows commits or fails as one unit.
 */
@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService {
	private static final Logger LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);
	
	private ActiveObjects ao;
	
	private JEMHDataService fDataService;
	
	@Override
	public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(final ProfileBean profileBean, final ProjectMappingItemBean projectMapping, 
				final ProjectKeywordMappingBean projectKeywordMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectKeywordMappingEntity keywordMappingEntity = ao.create(JEMHProjectKeywordMappingEntity.class);
		keywordMappingEntity.setProjectConfig(parentProjectMappingEntity);
		keywordMappingEntity.setKeywords(projectKeywordMappingBean.getKeywords());
		keywordMappingEntity.setDescription(projectKeywordMappingBean.getDescription());
		keywordMappingEntity.setIncludeBody(projectKeywordMappingBean.isIncludeBodyInSearch());
		keywordMappingEntity.setRulePriority(projectKeywordMappingBean.getRulePriority());
		keywordMappingEntity.setSortIndex(projectKeywordMappingBean.getSortIndex());
		// The profile save runs only when the newly created row has a non-negative ID.
		if(keywordMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(keywordMappingEntity, currentProfile);
		}
		return keywordMappingEntity;
	}
	
	@Override
	public JEMHProjectDomainMappingEntity createProjectDomainMapping(ProfileBean profileBean, 
			final ProjectMappingItemBean projectMapping, 
			final ProjectDomainMappingBean projectDomainMappingBean)
	{
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectDomainMappingEntity domainRuleEntity = ao.create(JEMHProjectDomainMappingEntity.class);
		domainRuleEntity.setProjectConfig(parentProjectMappingEntity);
		domainRuleEntity.setDomainRegexp(projectDomainMappingBean.getDomainRegexp());
		domainRuleEntity.setAddressee(projectDomainMappingBean.isAddressee());
		domainRuleEntity.setDescription(projectDomainMappingBean.getDescription());
		domainRuleEntity.setRulePriority(projectDomainMappingBean.getRulePriority());
		domainRuleEntity.setSortIndex(projectDomainMappingBean.getSortIndex());
		if(domainRuleEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(domainRuleEntity, currentProfile);
		}		
		return domainRuleEntity;
	}
	@Override
	public void delete(final JEMHProjectGroupMappingEntity entity) {
		final JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();
		
		
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			// A null check is needed because a default can belong to another rule type and have no
			// group rule.
			if (cfDef.getGroupRule() != null &&
					cfDef.getGroupRule().getID() == entity.getID()) {
				ao.delete(cfDef);
			}
		}
		
		final JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(entity);
	}
	
	@Override
	public void delete (final JEMHProjectScriptMappingEntity entity) {
		final JEMHProjectMappingEntity parentMapping = entity.getProjectConfig();
		
		
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			// A null check is needed because a default can belong to another rule type and have no
			// script rule.
			if (cfDef.getScriptRule() != null &&
					cfDef.getScriptRule().getID() == entity.getID()) {
				ao.delete(cfDef);
			}
		}
		
		final JEMHProjectEmailConfEntity emailConfig = entity.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(entity);
	}
	
	@Override
	public JEMHProjectScriptMappingEntity getProjectScriptMappingById (final Integer id) {
		return ao.get(JEMHProjectScriptMappingEntity.class, id);
	}
	
	/**
	 * A null script falls back to a stock template. Only the exact, case-sensitive "Groovy" gets
	 * the Groovy text, and any other language gets the ECMA text. When script is null, language
	 * must not be null.
	 */
	@Override
	public JEMHProjectScriptMappingEntity createProjectScriptMapping (final String script, final String language) {
		
		String textOfScript = script;
		
		if (textOfScript == null) {
			if (language.equals("Groovy")) {
				textOfScript = fDataService.getScriptPMRuleGroovy();
			} else {
				textOfScript = fDataService.getScriptPMRuleEcma();
			}
		}
		
		// SCRIPT and LANGUAGE are passed as DBParams so the row is inserted with them. The names
		// must match the entity's column names.
		final JEMHProjectScriptMappingEntity mapping = ao.create (JEMHProjectScriptMappingEntity.class, 
				new DBParam("SCRIPT", textOfScript), new DBParam ("LANGUAGE", language));
		updateEntityCreationDetails (mapping);
		
		
		return mapping;
	}
	
	@Override
	public JEMHProjectScriptMappingEntity createProjectScriptMapping(final ProfileBean profileBean, 
				final ProjectMappingItemBean projectMapping, final ProjectScriptMappingBean projectScriptMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		
		final JEMHProjectScriptMappingEntity projectScriptMappingEntity = ao.create(JEMHProjectScriptMappingEntity.class);
		projectScriptMappingEntity.setScript(projectScriptMappingBean.getScript());
		projectScriptMappingEntity.setDescription(projectScriptMappingBean.getDescription());
		projectScriptMappingEntity.setLanguage(projectScriptMappingBean.getLanguage());
		projectScriptMappingEntity.setEngine(projectScriptMappingBean.getEngine());
		projectScriptMappingEntity.setRulePriority(projectScriptMappingBean.getRulePriority());
		projectScriptMappingEntity.setSortIndex(projectScriptMappingBean.getSortIndex());
		projectScriptMappingEntity.setProjectConfig(parentProjectMappingEntity);
		
		if(projectScriptMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(projectScriptMappingEntity, currentProfile);
		}		
		return projectScriptMappingEntity;
	}
	
	@Override
	public JEMHProjectGroupMappingEntity getProjectGroupMappingById(final Integer key) { 
		return ao.get(JEMHProjectGroupMappingEntity.class, key);
	}	
	
	/**
	 * Unlike the profile-based overload, this creates a standalone rule with no project config and
	 * no profile save. Only the audit fields are set before saving.
	 */
	@Override
	public JEMHProjectGroupMappingEntity createProjectGroupMapping(final String regexp) {
		final JEMHProjectGroupMappingEntity mapping = ao.create(JEMHProjectGroupMappingEntity.class);
		mapping.setGroup(regexp);
		updateEntityCreationDetails (mapping);
		
		return mapping;
	}
	
	@Override
	public JEMHProjectGroupMappingEntity createProjectGroupMapping(final ProfileBean profileBean, final ProjectMappingItemBean projectMapping, 
			final ProjectGroupMappingBean projectGroupMappingBean) {
		final JEMHProjectMappingEntity parentProjectMappingEntity = ao.get(JEMHProjectMappingEntity.class, projectMapping.getId());
		final JEMHProjectGroupMappingEntity projectGroupMappingEntity = ao.create(JEMHProjectGroupMappingEntity.class);
		projectGroupMappingEntity.setProjectConfig(parentProjectMappingEntity);
		projectGroupMappingEntity.setGroup(projectGroupMappingBean.getGroup());
		projectGroupMappingEntity.setDescription(projectGroupMappingBean.getDescription());
		projectGroupMappingEntity.setRulePriority(projectGroupMappingBean.getRulePriority());
		projectGroupMappingEntity.setSortIndex(projectGroupMappingBean.getSortIndex());
		if(projectGroupMappingEntity.getID() >= 0)
		{
			final JEMHProfileEntity currentProfile = getProfileById(profileBean.getProfileId()); 
			saveJEMHConfigEntity(projectGroupMappingEntity, currentProfile);
		}		
		return projectGroupMappingEntity;
	}
	
	@Override
	public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(final String csvKeywords) {
		final JEMHProjectKeywordMappingEntity mapping = ao.create(JEMHProjectKeywordMappingEntity.class);
		mapping.setKeywords(csvKeywords);
		updateEntityCreationDetails (mapping);
		
		return mapping;
	}	
	
	@Override
	public JEMHProjectKeywordMappingEntity getProjectKeywordMappingById(final Integer id) {
		return ao.get(JEMHProjectKeywordMappingEntity.class, id);
	}	

	
	@Override
	public void delete(final JEMHProjectKeywordMappingEntity keywordMapping) {
		final JEMHProjectMappingEntity parentMapping = keywordMapping.getProjectConfig();
		final JEMHProjectCfDefault[] cfDefs = parentMapping.getProjectCustomFields();
		
		for (JEMHProjectCfDefault cfDef: cfDefs) {

			// A null check is needed because a default can belong to another rule type and have no
			// keyword rule.
			if (cfDef.getKeywordRule() != null &&
					cfDef.getKeywordRule().getID() == keywordMapping.getID()) {
				ao.delete(cfDef);
			}
		}
		final JEMHProjectEmailConfEntity emailConfig = keywordMapping.getEmailConfig();
		if (emailConfig != null) {
			ao.delete(emailConfig);
		}
		ao.delete(keywordMapping);
	}
	
	@Override
	public JEMHNagiosConfigurationEntity createNagiosConfigurationEntity() {
		
		final JEMHNagiosConfigurationEntity entity = ao.create(JEMHNagiosConfigurationEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHNagiosConfigurationEntity getNagiosConfigurationById(final Integer entity) {
		return ao.get(JEMHNagiosConfigurationEntity.class, entity);
	}
	
	@Override
	public JEMHNagiosPhraseSetEntity createNagiosPhraseSetEntity() {
		
		final JEMHNagiosPhraseSetEntity entity = ao.create(JEMHNagiosPhraseSetEntity.class);
		
		updateEntityCreationDetails(entity);
		return entity;
	}
	
	@Override
	public JEMHNagiosPhraseSetEntity getNagiosPhraseSetById(final Integer entity) {
		return ao.get(JEMHNagiosPhraseSetEntity.class, entity);
	}
	
	@Override
	public JEMHNagiosRelatedPhraseEntity createNagiosRelatedPhraseEntity() {
		
		final JEMHNagiosRelatedPhraseEntity entity = ao.create(JEMHNagiosRelatedPhraseEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHNagiosRelatedPhraseEntity getNagiosRelatedPhraseById(final Integer entity) {
		return ao.get(JEMHNagiosRelatedPhraseEntity.class, entity);
	}

	@Override
	public void delete(final JEMHAliasEntity toDelete) {
		// A null argument is ignored instead of reaching ao.delete.
		if (toDelete != null) {
			ao.delete(toDelete);
		}
	}
	
	@Override
	public JEMHAliasEntity getAliasById(final Integer entity) {
		return ao.get(JEMHAliasEntity.class, entity);
	}
	
	@Override
	public JEMHAliasEntity createAliasEntity() {
		
		final JEMHAliasEntity entity = ao.create(JEMHAliasEntity.class);
		
		updateEntityCreationDetails(entity);
		
		return entity;
	}
	
	@Override
	public JEMHConfigEntity getConfigurationById(final int entity) {
		return ao.get(JEMHConfigEntity.class, entity);
	}
	
	@Override
	public JEMHCustomFieldDefaultEntity getDefaultCFValueById(final Integer entity) {
		return ao.get(JEMHCustomFieldDefaultEntity.class, entity);
	}
	
	@Override
	public void delete(final JEMHCustomFieldDefaultEntity toDelete) {
		ao.delete(toDelete);
	}
	
	/**
	 * Unlike most create methods here, this one sets no audit fields and makes no explicit save.
	 */
	@Override
	public JEMHCustomFieldDefaultEntity createDefaultCFValueEntity() {
		return ao.create(JEMHCustomFieldDefaultEntity.class);
	}
	
	@Override
	public void delete(JEMHFieldProcessorEntity toDelete) {
		ao.delete(toDelete);
	}

	
	@Override
	public JEMHFieldProcessorEntity createFieldProcessorEntity() {
		final JEMHFieldProcessorEntity entity = ao.create(JEMHFieldProcessorEntity.class);
		updateEntityCreationDetails(entity);
	return entity;
	}
	
	@Override
	public JEMHFieldProcessorEntity getFieldProcessorById(final Integer entity) {
		return ao.get(JEMHFieldProcessorEntity.class, entity);
	}
	
	@Override
	public JEMHAliasEntity[] getAllAliases() {
		return ao.find(JEMHAliasEntity.class);
	}

	/**
	 * Both the created and updated user fields get the logged-in user's key, or "SYSTEM" when no
	 * user is logged in. Both timestamps share one instant, so a new row has created equal to
	 * updated. The entity is saved here.
	 */
	private void updateEntityCreationDetails(final JEMHEntity e)
	{
		final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser user = authContext.getLoggedInUser();
		if (user != null) {
			e.setCreatedBy(user.getKey());			
			e.setUpdatedBy(user.getKey());
		} else {
			e.setCreatedBy("SYSTEM");
			e.setUpdatedBy("SYSTEM");
		}
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		e.setCreated(now);
		e.setUpdated(now);
		e.save();
	}
	
	/**
	 * Only the updated user and time change; the creation fields are left as they were. The entity
	 * is saved here.
	 */
	private void updateEntityUpdateDetails(final JEMHEntity e)
	{
		final JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser user = authContext.getLoggedInUser();
		if (user != null) {	
			e.setUpdatedBy(user.getKey());
		} else {
			e.setUpdatedBy("SYSTEM");
		}
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		e.setUpdated(now);
		e.save();
	}
	
	/**
	 * Rows are sorted newest first before the offset is applied. For example, pageSize 20 with
	 * offset 40 returns the third page.
	 */
	@Override
	public JEMHAuditEventEntity[] getCurrentAuditEvents(final int pageSize, final int offset) {
		final Query query = Query.select()
				.order("CREATED DESC")
				.offset(offset)
				.limit(pageSize);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsByQuery(final String queryString, final int maximum) {
		// queryString is the whole WHERE clause. Results run from the lowest ID up and are capped
		// at maximum.
		final Query query = Query.select().where(queryString)
				.order("ID ASC")
				.limit(maximum);
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHNotificationSourceAuditEntity[] getCurrentOutboundAuditEvents(final int pageSize, final int offset) {
		final Query query = Query.select()
				.order("CREATED DESC")
				.offset(offset)
				.limit(pageSize);
		
		return ao.find(JEMHNotificationSourceAuditEntity.class, query);
	}
	
	/**
	 * Results are limited to rows whose PROJECT equals the project's key, newest first.
	 */
	@Override
	public JEMHAuditEventEntity[] getCurrentAuditEvents(final Project scopedToProject, final int pageSize) {
		final Query query = Query.select()
				.where("PROJECT = ?", scopedToProject.getKey())
				.order("CREATED DESC")
				.limit(pageSize);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}

	
	/**
	 * Only rows with an ID strictly above lastReadId are returned. They are sorted by creation
	 * time, not by ID, and capped at limit.
	 */
	@Override
	public JEMHAuditEventEntity[] getNewAuditEvents(final Integer lastReadId, final int limit) {
		final Query query = Query.select()
				.where("ID > ?", lastReadId)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getNewAuditEvents(final Project scopedToProject, final Integer lastReadId, final int limit) {
		final Query query = Query.select()
				.where("ID > ? AND PROJECT = ?", lastReadId, scopedToProject.getKey())
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}	
	
	/**
	 * The bound is inclusive, so the row with this id is included.
	 */
	@Override
	public JEMHAuditEventEntity[] getAuditEventsUpTo(Integer id, int limit) {
		final Query query = Query.select()
				.where("ID <= ?", id)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	/**
	 * The sender must equal FROM_ADDRESS exactly; there is no wildcard.
	 */
	@Override
	public JEMHAuditEventEntity[] getAuditEventsForSender(String sender, int limit) {
		final Query query = Query.select()
				.where ("FROM_ADDRESS = ?", sender)
				.order("CREATED DESC")
				.limit(limit);
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEventsForIssueKey(String key, int limit) {
		JEMHAuditEventEntity[] ret = null;
		
		
		// Any exception, including the one from trim() on a null key, is logged and turned into an
		// empty array, so callers never get null back.
		try {
			// The LIKE match is only coarse: "%ABC-1%" also returns rows holding ABC-10 or XABC-1,
			// so the loop below narrows them. ISSUE_KEY is compared to the untrimmed key exactly.
			final String wcKey =  '%' + key.trim() + '%';
			final Query query = Query.select()
					.where("CREATED_ISSUES LIKE ? OR COMMENTED_ISSUES LIKE ? OR UPDATED_ISSUES LIKE ? OR ISSUE_KEY = ?", wcKey, wcKey, wcKey, key)
					.limit(limit);
			
			ret = ao.find(JEMHAuditEventEntity.class, query);
			
			List<JEMHAuditEventEntity> matches = new ArrayList<>();
			//Make sure we only return matches where the returned issue is on comma boundaries
			for (JEMHAuditEventEntity jemhAuditEventEntity : ret) {
				String createdIssues = jemhAuditEventEntity.getCreatedIssues();
				String commentedIssues = jemhAuditEventEntity.getCommentedIssues();
				String updatedIssues = jemhAuditEventEntity.getUpdatedIssues();
				String issueKey = jemhAuditEventEntity.getIssueKey();
				if (isKeyMatch(key, createdIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, commentedIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, updatedIssues)) {
					matches.add(jemhAuditEventEntity);
				} else if (isKeyMatch(key, issueKey)) {
					matches.add(jemhAuditEventEntity);
				} else {
					//add some diagnostics
					final String msg = "ignoring [created: " + (createdIssues != null) + "] " +
							"[commented: " + (commentedIssues != null) + "] " +
							"[updated: " + (updatedIssues != null) + "] " +
							"[issuekey: " + (issueKey != null) +"]";
					
					LOG.info(msg);
				}
			}
			
			
			// The results keep the order ao.find returned. This query has no order clause, so that
			// order is up to the database.
			ret = new JEMHAuditEventEntity[matches.size()];
			
			matches.toArray(ret);
		} catch (Exception e) {
			LOG.error("unable to get audit events: " + e.getLocalizedMessage());
			ret = new JEMHAuditEventEntity[0];
		}
		
		return ret;
		
		
		
	}

	/**
	 * True when the CSV equals the key, contains the key followed by a comma, or ends with the
	 * key. A null CSV is never a match. For key "ABC-1", "ABC-1,ABC-2" matches by the comma test
	 * and "XYZ-9,ABC-1" by endsWith, while "ABC-10" fails all three.
	 */
	private boolean isKeyMatch(String key, String possibleCsv) {
		boolean match = false;
		if (possibleCsv != null) {
			if (       (possibleCsv.equals(key) 							    // matches key
					||  possibleCsv.contains(key + ",") 					// matches aaa,key,key...
					||  possibleCsv.endsWith(key))) {						// matches aaa,bbb,key
				match = true;
			}
		}
		
		return match;
	}
	
	@Override
	public JEMHAuditEventEntity[] getAuditEvents(IncomingMailSearchDto searchDto) {
		// The page size comes from searchDto, and newest-first order is added after the search
		// criteria are built.
		Query query = buildAuditSearchQuery(searchDto);
		query = query.order("CREATED DESC").limit(searchDto.getPagingSize());
		
		return ao.find(JEMHAuditEventEntity.class, query);
	}

}
