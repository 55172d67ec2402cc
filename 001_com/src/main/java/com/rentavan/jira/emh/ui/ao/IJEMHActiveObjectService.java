/*
 * Declares the persistence contract that the rest of the code uses to create, look up and delete
 * its stored entities through Active Objects, whose net.java.ao.Query type appears in one count
 * method. The operations are grouped by entity kind: profiles and their project mapping rules,
 * template sets and their project links, listener and transport mappings, incoming-mail audit
 * events, notification history, usage history, attachment tags, limits, themes and more. Most
 * kinds follow a create, get-by-id and delete(entity) pattern. Several create methods instead
 * build an entity from an export or integration bean, and a few getters return beans rather than
 * entities. The @Transactional annotation ties these calls to Spring-managed transactions, so
 * calls chained inside one outer transaction commit or roll back together.
 */
package com.rentavan.jira.emh.ui.ao;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.rest.PagedResponseBean;
import com.rentavan.jira.emh.rest.ui.auditing.AuditSearchResultBean;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.IncomingMailSearchDto;
import com.rentavan.jira.emh.rest.ui.auditing.searchdto.NotificationHistorySearchDto;
import com.rentavan.jira.emh.rest.ui.model.NotificationSourceAuditEventBean;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.IJEMHUsageService;
import com.rentavan.jira.emh.service.SearchResponse;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.ui.ao.export.ProfileVersionMismatchException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.xml.bind.JAXBException;

import net.java.ao.Query;

import org.springframework.transaction.annotation.Transactional;

/**
 * Spring applies this annotation to every method declared below with default settings. REQUIRED
 * propagation joins an existing transaction or starts one, and rollback happens on unchecked
 * exceptions but not on checked ones such as the IOException, MessagingException or JAXBException
 * declared here. It takes effect only when an implementation is called through a Spring proxy, so
 * one implementation method calling another directly does not get a transaction of its own.
 */
@Transactional
public interface IJEMHActiveObjectService {

    /**
     * As an interface field this is implicitly public static final, so every implementation and
     * caller shares the single value 3,600,000; the underscore is only a digit separator.
     */
    long ATTACHMENT_TAG_EXPUNGE_TIME = 3600_000L;

    /**
     * These three constants are implicitly public static final Strings whose values spell their
     * own names; values read back from storage are new String objects, so compare them with equals
     * rather than ==.
     */
    String SENT_BY_EVENT = "SENT_BY_EVENT";

    String SENT_BY_POSTFUNCTION = "SENT_BY_POSTFUNCTION";

    String SENT_BY_ADHOC = "SENT_BY_ADHOC";

    /**
     * Returns a primitive long, so an implementation cannot report a missing key with null and
     * must express it as a count.
     */
    long getUserReferringEntityCount(String key);

    /**
     * Takes the general JEMHEntity type rather than one concrete entity class; flushAll below is
     * the no-argument counterpart.
     */
    void flush(JEMHEntity e);
   
    void flushAll();

    /**
     * createProfile takes no arguments, whereas addProfile below receives the name, description,
     * default template set id and acting user in one call, so with createProfile those values must
     * be set on the returned entity afterwards.
     */
    public JEMHProfileEntity createProfile();

    /**
     * defaultTemplateSetId is a boxed Integer like the parameter of getTemplateSetById, so the
     * same value can be passed to both without conversion, and a caller can pass null.
     */
    public JEMHProfileEntity addProfile(String profileName, String profileDescription, Integer defaultTemplateSetId, ApplicationUser user);

    /**
     * Profiles come back as a List here but as an array from getProfilesInGroup, so callers
     * iterate them with size() in one case and length in the other.
     */
    public List<JEMHProfileEntity> getAllProfiles();

    public List<String> getAllNames();

    public JEMHProfileEntity getProfileByName(String name);

    public JEMHProfileEntity[] getProfilesInGroup(String group);

    /**
     * delete is overloaded for many entity types in this interface, and Java picks the overload
     * from the argument's compile-time type, so the argument must be declared with the concrete
     * entity type for the call to reach the intended form.
     */
    public void delete(JEMHProfileEntity profile);

    /**
     * Returns void, so a caller cannot learn from the result how much was removed; compare
     * deleteAllAuditEvents, which returns a PurgeStatus.
     */
    public void deleteAllProfiles();

    /**
     * Takes a boxed Integer, while getConfigurationById and getLdapConfigById take a primitive
     * int.
     */
    public JEMHProfileEntity getProfileById(Integer profileId);

    /**
     * Both getCopyOfProfileById overloads declare JAXBException and
     * ProfileVersionMismatchException, so callers must handle or rethrow them. This one starts
     * from an id; the next starts from an entity already loaded.
     */
    public JEMHProfileEntity getCopyOfProfileById(Integer profileId, ApplicationUser user) throws JAXBException, ProfileVersionMismatchException;

    public JEMHProfileEntity getCopyOfProfileById(JEMHProfileEntity profile, ApplicationUser user) throws JAXBException, ProfileVersionMismatchException;

    /**
     * Returns Strings, not profile entities, so a caller that needs to act on those profiles must
     * look them up again.
     */
    public List<String> getProfilesUsing(JEMHTemplateSetEntity ts);

    /**
     * Takes the entity to save as the general JEMHEntity type, together with the profile it
     * belongs to.
     */
    public void saveJEMHConfigEntity(JEMHEntity entity, JEMHProfileEntity profile);

    public void delete(JEMHConfigEntity config);

    public JEMHConfigEntity createJEMHConfigEntity();

    /**
     * The primitive int parameter means that passing a null Integer, such as one obtained for the
     * boxed getters nearby, throws NullPointerException at the call site during unboxing.
     */
    public JEMHConfigEntity getConfigurationById(int id);

    public void delete(JEMHLDAPConfigEntity ldapConfig);

    public JEMHLDAPConfigEntity createLdapConfigEntity();

    public JEMHLDAPConfigEntity getLdapConfigById(int id);

    public JEMHLDAPConfigEntity[] getAllLdapConfigs();

    /**
     * Gets the {@link LdapDetailsDTO} for the given {@link JEMHLDAPConfigEntity}.
     * @param ldapConfig The {@link JEMHLDAPConfigEntity} to examine for its {@link LdapDetailsDTO}.
     * @return an {@link LdapDetailsDTO}.
     */
    LdapDetailsDTO getLdapDto(JEMHLDAPConfigEntity ldapConfig);

    public void delete(JEMHProjectMappingEntity projectConfig);

    public void delete(JEMHProjectGroupMappingEntity groupMapping);

    public void delete(JEMHProjectDomainMappingEntity domainMapping);

    public void delete(JEMHProjectKeywordMappingEntity keywordMapping);

    public void delete(JEMHProjectScriptMappingEntity scriptMapping);

    public JEMHProjectMappingEntity getProjectConfigById(Integer id);

    public JEMHProjectGroupMappingEntity getProjectGroupMappingById(Integer id);

    public JEMHProjectDomainMappingEntity getProjectDomainMappingById(Integer id);

    public JEMHProjectKeywordMappingEntity getProjectKeywordMappingById(Integer id);

    public JEMHProjectScriptMappingEntity getProjectScriptMappingById(Integer id);

    public JEMHProjectMappingEntity createProjectConfiguration();

    /**
     * Project mapping rules have two creation paths. One form takes a bare domain, keyword, group
     * or script value. The other takes the owning ProfileBean, the ProjectMappingItemBean and the
     * rule's own bean, building the entity from the export bean types.
     */
    public JEMHProjectDomainMappingEntity createProjectDomainMapping(String domain);

    public JEMHProjectDomainMappingEntity createProjectDomainMapping(ProfileBean profile, ProjectMappingItemBean pmItem, ProjectDomainMappingBean domain);

    public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(ProfileBean profile, ProjectMappingItemBean pmItem, ProjectKeywordMappingBean keyword);

    public JEMHProjectGroupMappingEntity createProjectGroupMapping(String group);

    public JEMHProjectGroupMappingEntity createProjectGroupMapping(ProfileBean profile, ProjectMappingItemBean pmItem, ProjectGroupMappingBean group);

    public JEMHProjectKeywordMappingEntity createProjectKeywordMapping(String keyword);

    /**
     * The script form takes a javadoc String in addition to the script name, unlike the other
     * single-value rule creators.
     */
    public JEMHProjectScriptMappingEntity createProjectScriptMapping(String scriptName, String javadoc);

    public JEMHProjectScriptMappingEntity createProjectScriptMapping(ProfileBean profile, ProjectMappingItemBean pmItem, ProjectScriptMappingBean scriptBean);

    /**
     * Both the create and get methods for the default project mapping key on a JEMHConfigEntity,
     * so that mapping is reached through its configuration rather than by id.
     */
    public JEMHProjectMappingEntity createDefaultProjectMapping(JEMHConfigEntity config);

    JEMHProjectMappingEntity getDefaultProjectMapping(JEMHConfigEntity config);

    public void delete(JEMHProjectBodyDelimiterRegexpEntity delimiterRegexp);

    public JEMHProjectBodyDelimiterRegexpEntity getProjectMappingBodyDelimiterRegexpById(Integer id);

    /**
     * Both flags are primitive booleans, so the caller must choose ignoreCase and isEnabled
     * explicitly; null is not possible.
     */
    public JEMHProjectBodyDelimiterRegexpEntity createProjectMappingBodyDelimiterRegexp(String regexp, boolean ignoreCase, boolean isEnabled);

    public void delete(JEMHProjectCleanupRegexpEntity cleanupRegexp);

    public JEMHProjectCleanupRegexpEntity getProjectMappingCleanupRegexpById(Integer id);

    /**
     * The cleanup kind is passed as an IJEMHDataTypes.CleanupType enum value alongside the regular
     * expression string.
     */
    public JEMHProjectCleanupRegexpEntity createProjectMappingCleanupRegexp(String regexp, IJEMHDataTypes.CleanupType cleanupType);

    public JEMHAliasEntity getAliasById(Integer id);

    public void delete(JEMHAliasEntity alias);

    public JEMHAliasEntity createAliasEntity();

    public JEMHAliasEntity[] getAllAliases();

    public JEMHTemplateSetEntity getTemplateSetById(Integer id);

    /**
     * Returns a JEMHCachedTemplate rather than the JEMHTemplateSetEntity that getTemplateSetById
     * returns for the same Integer id, so the two results are different types and not
     * interchangeable.
     */
    public JEMHCachedTemplate getCachedTemplateSetById(Integer id);

    public void delete(JEMHTemplateSetEntity ts);

    void delete(JEMHTemplateHistoryEntity history);

    /**
     * A template set is created with a TemplateSetType and an int version. getTemplateSets filters
     * on a name, type and version and returns an array, so a caller must handle zero or several
     * matches.
     */
    public JEMHTemplateSetEntity createTemplateSetEntity(TemplateSetBean.TemplateSetType templateSetType, int version);

    public JEMHTemplateSetEntity[] getTemplateSets(String name, TemplateSetBean.TemplateSetType templateSetType, int version);

    /**
     * Takes the acting ApplicationUser and, unlike the profile copy methods, declares no checked
     * exceptions.
     */
    public JEMHTemplateSetEntity getCopyOfTemplateById(Integer id, ApplicationUser user);

    public JEMHTemplateSetEntity[] getAllTemplateSets();

    public void deleteAllTemplateSets();

    public void delete(JEMHTemplateSetProjectLink templateProject);

    /**
     * Template set project links are keyed by a String project key, while the sort order methods
     * below use a Long project id, so a caller holding a Project must pass the matching identifier
     * to each family.
     */
    public JEMHTemplateSetProjectLink[] getTemplateSetProjectLinksByTypeAndProjectKey(TemplateSetBean.TemplateSetType type, String projectKey);

    public JEMHTemplateSetProjectLink createTemplateSetProjectLinkEntity(JEMHTemplateSetEntity template, String projectKey);

    public void deleteTemplateSetProjectLinksForProject(String projectKey);

    /**
     * The order arrives as a single String together with a TemplateSetType. The getter keyed by
     * project id and type returns one entity, while getTemplateSetSortOrderConfigsForProject
     * returns every type for the project as an array.
     */
    public JEMHTemplateSetSortOrderEntity createTemplateSortOrderConfig(Long projectId, String order, TemplateSetBean.TemplateSetType type);

    public JEMHTemplateSetSortOrderEntity getTemplateSetSortOrderConfigForProject(Long projectId, TemplateSetBean.TemplateSetType type);

    public JEMHTemplateSetSortOrderEntity[] getTemplateSetSortOrderConfigsForProject(Long projectId);

    /**
     * The global forms take no project id and have their own delete method, so clearing
     * per-project orders leaves global ones untouched and the reverse.
     */
    public JEMHTemplateSetSortOrderEntity getGlobalTemplateSetSortOrderConfig(TemplateSetBean.TemplateSetType type);

    public JEMHTemplateSetSortOrderEntity[] getGlobalTemplateSetSortOrderConfigs();

    public void deleteTemplateSetSortOrderConfigsForProject(Long projectId);

    public void deleteGlobalTemplateSetSortOrderConfigs();

    public void delete(JEMHTemplateSetSortOrderEntity toDelete);

    /**
     * getSupport and createSupport take no key, so a caller reads or creates the support entity
     * without identifying one.
     */
    public JEMHSupportEntity getSupport();

    public JEMHSupportEntity createSupport();

    public JEMHCustomFieldDefaultEntity getDefaultCFValueById(Integer id);

    public void delete(JEMHCustomFieldDefaultEntity customFieldDefault);

    public JEMHCustomFieldDefaultEntity createDefaultCFValueEntity();

    // Support Mode methods
    public List<JEMHTestCaseEmailEntity> getAllTestCaseEmails();

    /**
     * getAllTestCaseEmails has three overloads: the no-argument form returns a List, while the
     * Project and profile forms return arrays limited to that context.
     */
    public JEMHTestCaseEmailEntity[] getAllTestCaseEmails(Project projectContext);

    public JEMHTestCaseEmailEntity[] getAllTestCaseEmails(JEMHProfileEntity profileContext);

    /**
     * Both delete methods and both addTestCaseEmail forms declare IOException, so callers must
     * handle it. By Spring's default rules that checked exception does not roll back the
     * transaction.
     */
    public void delete(JEMHTestCaseEmailEntity testCaseEntity) throws IOException;

    public void deleteAllTestCases() throws IOException;

    /**
     * Receives the raw message bytes and a file name; the overload below additionally ties the
     * test case to a Project.
     */
    public JEMHTestCaseEmailEntity addTestCaseEmail(byte[] bytes, String filename) throws IOException;

    public JEMHTestCaseEmailEntity addTestCaseEmail(Project projectContext, byte[] bytes, String filename) throws IOException;

    public JEMHTestCaseEmailEntity getTestCaseEmailById(Integer id);

    public void delete(JEMHFieldProcessorEntity fp);

    public JEMHFieldProcessorEntity createFieldProcessorEntity();

    public JEMHFieldProcessorEntity getFieldProcessorById(Integer id);

    public JEMHRegexpConfigurationEntity createRegexpFPConfigEntity();

    public void delete(JEMHRegexpConfigurationEntity regexpConfig);

    public JEMHRegexpConfigurationEntity getRegexpFPConfigEntity(Integer id);

    public JEMHRegexpFieldMappingEntity createRegexpFPFieldMappingEntity();

    public void delete(JEMHRegexpFieldMappingEntity fieldMapping);

    public JEMHRegexpFieldMappingEntity getRegexpFPFieldMappingEntity(Integer id);

    public JEMHColonSuffixFPEntity createColonSuffixConfigEntity();

    public void delete(JEMHColonSuffixFPEntity colonSuffix);

    public JEMHColonSuffixFPEntity getColonSuffixFPConfigEntity(Integer id);

    public void delete(JEMHNagiosConfigurationEntity nagiosConfig);

    public JEMHNagiosConfigurationEntity createNagiosConfigurationEntity();

    public JEMHNagiosConfigurationEntity getNagiosConfigurationById(Integer id);

    public void delete(JEMHNagiosPhraseSetEntity nagiosPhraseSet);

    public JEMHNagiosPhraseSetEntity createNagiosPhraseSetEntity();

    public JEMHNagiosPhraseSetEntity getNagiosPhraseSetById(Integer id);

    public void delete(JEMHNagiosRelatedPhraseEntity phrase);

    public JEMHNagiosRelatedPhraseEntity createNagiosRelatedPhraseEntity();

    public JEMHNagiosRelatedPhraseEntity getNagiosRelatedPhraseById(Integer id);

    public void delete(JEMHWebFormConfigEntity webForm);

    public JEMHWebFormConfigEntity createWebFormConfigurationEntity();

    public JEMHWebFormConfigEntity getWebFormConfigurationById(Integer id);

    public void delete(JEMHWebFormItemEntity webFormItem);

    public JEMHWebFormItemEntity createWebFormItemEntity();

    public JEMHWebFormItemEntity getWebFormItemById(Integer id);

    public void delete(JEMHLsnConfigEntity listener);

    /**
     * The listener configuration has a no-argument getter. Project mappings are created from a
     * project key and listener type and can be found either by project key or by Integer id.
     */
    public JEMHLsnConfigEntity createListenerConfiguration();

    public JEMHLsnConfigEntity getListenerConfiguration();

    public void delete(JEMHLsnProjMapping projectMapping);

    public void deleteAllEventListenerProjectMappings();

    public JEMHLsnProjMapping createListenerProjectMapping(String projectKey, String listenerType);

    public JEMHLsnProjMapping getListenerProjectMappingByProjectKey(String projectKey);

    public JEMHLsnProjMapping getListenerProjectMapping(Integer Id);

    /**
     * Three template mapping kinds (NonJira, Jsd and Jira) each have their own delete overload and
     * create method; the Jsd creator is declared further down, near the blacklist methods.
     */
    public void delete(JEMHLsnNonJiraProjTemplMapping templateMapping);

    public void delete(JEMHLsnJsdProjTemplMapping templateMapping);

    public JEMHLsnNonJiraProjTemplMapping createNonJiraListenerProjectTemplateMapping();

    public void delete(JEMHLsnJiraProjTemplMapping templateMapping);

    public JEMHLsnJiraProjTemplMapping createJiraListenerProjectTemplateMapping();

    /**
     * Returns Strings for the given template set, like getProfilesUsing, while getTransportsUsing
     * returns transport entities instead.
     */
    public List<String> getListenersUsing(JEMHTemplateSetEntity ts);

    // Audit service
    JEMHAuditConfigEntity getAuditConfigEntity();

    /**
     * Besides get, delete and save, recoverAuditConfigEntity takes an existing entity and returns
     * one, so callers should continue with the returned reference.
     */
    void deleteAuditConfig(JEMHAuditConfigEntity config);

    void saveAuditConfigEntity(JEMHAuditConfigEntity config);

    JEMHAuditConfigEntity recoverAuditConfigEntity(JEMHAuditConfigEntity originalConfigEntity);

    /**
     * Takes and returns a NotificationSourceAuditEventBean, so callers should use the return value
     * rather than assume the argument was changed.
     */
    NotificationSourceAuditEventBean retrieveSourceType(NotificationSourceAuditEventBean event);

    /**
     * Audit event reads use several kinds of bound: a minimum Timestamp, an id cursor, start and
     * offset ints, an issue key, a sender or a query string, often with an int cap. Multi-result
     * reads return arrays, except getAuditEventsForSearch and getOutboundAuditEventsForSearch,
     * which return a PagedResponseBean.
     */
    JEMHAuditEventEntity[] getAuditEventEntities(Timestamp minimumEventDate, int maxEntries);

    /**
     * Takes the issue as a boxed Long id, whereas getAuditEventsByIssueKey and
     * getAuditEventsForIssueKey take the String issue key.
     */
    JEMHAuditEventEntity[] getAuditEventEntitiesForIssue(Timestamp minimumEventDate, Long jiraIssueId);

    JEMHAuditEventEntity getAuditEventById(Integer auditEventId);

    JEMHAuditEventEntity getLastAuditEvent();

    JEMHAuditEventEntity[] getAuditEventsByIssueKey(String jiraIssueKey);

    JEMHAuditEventEntity[] getCurrentAuditEvents(int start, int offset);

    JEMHAuditEventEntity[] getAuditEventsByQuery(String query, int maximumNumberOfEvents);

    JEMHAuditEventEntity[] getCurrentAuditEvents(Project project, int maximumNumberOfEvents);

    JEMHNotificationSourceAuditEntity[] getCurrentOutboundAuditEvents(int offset, int limit);

    /**
     * getAuditEvents and getAuditEventsForSearch share IncomingMailSearchDto. The first returns
     * raw entities; the second wraps AuditSearchResultBean items in a PagedResponseBean. The
     * outbound search takes NotificationHistorySearchDto instead.
     */
    public JEMHAuditEventEntity[] getAuditEvents(IncomingMailSearchDto searchDto);

    public PagedResponseBean<AuditSearchResultBean> getAuditEventsForSearch(IncomingMailSearchDto searchDto);

    public PagedResponseBean<NotificationSourceAuditEventBean> getOutboundAuditEventsForSearch(NotificationHistorySearchDto searchDto);

    /**
     * Takes the caller's lastAuditId as a boxed Integer alongside a cap; the Project overload adds
     * a project restriction to the same parameters.
     */
    JEMHAuditEventEntity[] getNewAuditEvents(Integer lastAuditId, int maximumNumberOfEvents);

    JEMHAuditEventEntity[] getNewAuditEvents(Project project, Integer lastAuditId, int maximumNumberOfEvents);

    JEMHAuditEventEntity[] getAuditEventsUpTo(Integer offset, int limit);

    JEMHAuditEventEntity[] getAuditEventsForIssueKey(String jiraIssueKey, int limit);

    JEMHAuditEventEntity[] getAuditEventsForSender(String sender, int limit);

    /**
     * Returns only a boolean for a message id string, so a caller learns whether a match exists
     * but not which audit event holds it.
     */
    boolean checkRecentMessageIDs(String messageID);

    void delete(JEMHAuditEventEntity jemhAuditEvent) throws IOException;

    /**
     * Pairs with getPurgeAuditEventCandidateCount, which takes the same Timestamp and returns an
     * int, so a caller can show how many events qualify before purging. java.sql.Timestamp stores
     * an instant without a zone, so the UTC in the name matters only when building the value from
     * calendar fields.
     */
    PurgeStatus deleteAuditEventsOlderThan(Timestamp auditPurgeTimestampUTC);

    int getPurgeAuditEventCandidateCount(Timestamp auditPurgeTimestampUTC);

    /**
     * Audit Event methods
     */
    JEMHAuditEventEntity createJEMHAuditEventEntity(String messageId);

    JEMHAuditEventEntity getJEMHAuditEventEntityById(Integer id);

    /**
     * deleteAllAuditEvents and the older-than purge both return PurgeStatus, and getPurgeStatus
     * returns the same type with no arguments, letting a caller query a purge's state separately
     * from starting it.
     */
    PurgeStatus deleteAllAuditEvents();

    PurgeStatus getPurgeStatus();

    int getAuditIncomingMailEventCount();

    /**
     * Takes an Active Objects Query, so the caller supplies the criteria; the overload above takes
     * none.
     */
    int getAuditIncomingMailEventCount(Query query);

    /**
     * Retrieve the count of outbound audit events.
     *
     * @return the count of outbound audit events
     */
    int getOutboundAuditEventCount();

    /**
     * updateInstallHistoryIfRequired takes no arguments, so the implementation alone decides
     * whether a new entry is written.
     */
    JEMHInstallHistoryEntity[] getPreviousJEMHInstallVersions();

    void updateInstallHistoryIfRequired();

    /**
     * The reset method and the two increment methods act on audit metadata, and each increment
     * takes the audit event that prompts it.
     */
    void resetAuditMetaData();

    void incrementAuditDomainMetaData(JEMHAuditEventEntity auditEvent);

    void incrementAuditProjectMetaData(JEMHAuditEventEntity auditEvent);

    JEMHAuditMetaDataEntity getAuditEventMetaData();


    /**
     * Blacklist lookups come in global forms and in forms taking a context Project, either of
     * which can be narrowed to one JEMHBlacklistingEntityTypes value; single entries are fetched
     * by primitive int id.
     */
    JEMHBlacklistingEntity[] getGlobalBlacklistEntities();

    public JEMHLsnJsdProjTemplMapping createJsdListenerProjectTemplateMapping();

    public JEMHBlacklistingEntity[] getGlobalBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type);

    JEMHBlacklistingEntity[] getGlobalOrProjectBlacklists(Project contextProject);

    JEMHBlacklistingEntity[] getAllBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes type, Project contextProject);

    JEMHBlacklistingEntity[] getAllBlacklistEntities(Project contextProject);

    public JEMHBlacklistingEntity getBlacklistEntity(int id);

    public JEMHBlacklistingEntity createBlacklistEntity();

    void delete(JEMHBlacklistingEntity blacklist);

    JEMHNotificationHistoryEntity createNotificationHistory();

    JEMHNotificationHistoryEntity getNotificationHistory(int id);

    /**
     * Takes a sortAscending flag, so each caller chooses the order of the returned array.
     */
    JEMHNotificationHistoryEntity[] getNotificationHistory(Issue issue, boolean sortAscending);

    /**
     * Notification history has three creation paths: an empty entity, one built from an IssueEvent
     * with a direction and transport type, and one built from an Issue and a javax.mail Message
     * linked to an audit event. The last declares MessagingException, which javax.mail.Message
     * accessors can throw.
     */
    JEMHNotificationHistoryEntity createNotificationHistory(IssueEvent issueEvent, JEMHNotificationHistoryEntity.NotificationDirection direction, JEMHNotificationHistoryEntity.TransportType transport);

    JEMHNotificationHistoryEntity createNotificationHistory(Issue issue, Message message, JEMHAuditEventEntity auditReference, JEMHNotificationHistoryEntity.NotificationDirection direction) throws MessagingException;

    /**
     * History can be removed per Issue, per Project, or entirely with deleteAllHistory.
     */
    void deleteNotificationHistory(Issue issue);

    void deleteNotificationHistory(Project project);

    void deleteAllHistory();

    // API
    public JEMHAutoLabelConfigEntity createAutoLabelConfigEntity();
    /**
     * The config, substitution and ignore auto-label kinds each follow the same create, delete and
     * get-by-int-id pattern on adjacent lines.
     */
    public void delete(JEMHAutoLabelConfigEntity autoLabelConfig);
    public JEMHAutoLabelConfigEntity getAutoLabelConfig(int id);


    public JEMHAutoLabelSubstEntity createAutoLabelSubstEntity();
    public void delete(JEMHAutoLabelSubstEntity autoLabelSubst);
    public JEMHAutoLabelSubstEntity getAutoLabelSubst(int id);

    public JEMHAutoLabelIgnoreEntity createAutoLabelIgnoreEntity();
    public void delete(JEMHAutoLabelIgnoreEntity autoLabelIgnore);
    public JEMHAutoLabelIgnoreEntity getAutoLabelIgnore(int id);

    /**
     * Returns the configurations that reference the given LDAP config, which a caller can check,
     * for example, before deleting that LDAP config.
     */
    JEMHConfigEntity[] getReferringConfigurations(JEMHLDAPConfigEntity ldapConfig);

    JEMHSyncEventTrackerEntity getSyncEvent(String syncEventKey);

    void delete(JEMHSyncEventTrackerEntity se);

    /**
     * The second argument is a String named ts rather than a Timestamp, so the caller supplies the
     * time value as text.
     */
    JEMHSyncEventTrackerEntity createSyncEvent(String syncEventKey, String ts);

    public JEMHSyncEventTrackerEntity[] getAllJEMHSyncEventTrackerEntities();

    /**
     * Links a listener project mapping to an IJEMHTransportProvider.
     */
    public JEMHLsnTransportEntity createTransportProjectMapping(JEMHLsnProjMapping project, IJEMHTransportProvider transport);

    public void delete(JEMHLsnTransportEntity transport);

    public void delete(JEMHLsnTransportTemplMapping templateMapping);

    public JEMHLsnTransportTemplMapping createTransportTemplateMapping();

    public List<JEMHLsnTransportEntity> getTransportsUsing(JEMHTemplateSetEntity ts);

    public JEMHLsnTransportEntity getTransportConfigEntity(int transportConfigId);

    public List<String> getProjectsUsingTransportConfig(int transportConfigId, String currentProjectKey);

    public JEMHEnabledMsgFilterEntity createMessageFilter(JEMHConfigEntity config, String filterName);

    public void delete(JEMHEnabledMsgFilterEntity messageFilter);

    /**
     * Trackers are created per email, Long issue id and project key. The delete and latest-lookup
     * methods below both take a Timestamp bound, and the lookup returns a single entity.
     */
    public JEMHSenderAddressTrackerEntity createSenderAddressTracker(String email, Long issueId, String projectKey);

    public void delete(JEMHSenderAddressTrackerEntity jemhSenderAddressTracker);

    public void deleteSenderAddressTrackerEntiesOlderThan(Timestamp timestamp);

    public JEMHSenderAddressTrackerEntity getLatestSenderAddressTrackersForIsssueSince(Timestamp timestamp, Long issueId);

    /**
     * Declares AddressException, the checked javax.mail exception for malformed addresses. The
     * signup is fetched back with getUserSignup by a String id rather than an int.
     */
    public JEMHUserSignupEntity createUserSignup(InternetAddress email, String remoteAddress, int remoteUserId) throws AddressException;

    public JEMHUserSignupEntity getUserSignup(String id);

    public void delete(JEMHUserSignupEntity userSignup);

    public void deleteUserSignupEntiesOlderThan(Timestamp timestamp);

    public JEMHAuditEventEntity[] getUsersHeldAuditHistory(ApplicationUser u);

    /**
     * Properties can be deleted by entity or by primitive int id, and are created from a key and
     * value pair with createProperty below.
     */
    public void deleteProperty(JEMHPropertyEntity jemhPropertyEntity);

    public void deleteProperty(int propertyId);

    /**
     * Takes the task's settings as a List of ConfigField together with its configuration and task
     * name.
     */
    public JEMHPreProcTaskEntity createPreProcTask(JEMHConfigEntity config, String taskName, List<ConfigField> fields);

    public JEMHPreProcTaskEntity getPreProcTask(int id);

    public void delete(JEMHPreProcTaskEntity preProcTask);

    public JEMHPropertyEntity createProperty(String key, String value);

    //Status Notification service
    JEMHStatusNotificationEntity getStatusNotificationConfig();

    void delete(JEMHStatusNotificationEntity statusNotification);

    JEMHStatusNotificationEntity createStatusNotificationConfig(String name);


    //Feature Enablement Service
    JEMHFeatureEnablementEntity getFeatureEnablement();

    /**
     * The save method takes a FeatureEnablementBean while the getter returns a
     * JEMHFeatureEnablementEntity, so reading and writing use different types.
     */
    void saveFeatureEnablement(FeatureEnablementBean featureEnablement);

    /**
     * Ad hoc security is read and written as ProjectAdHocSecurityBean values, both per Project and
     * globally.
     */
    ProjectAdHocSecurityBean getProjectAdHocSecurity(Project project);

    void setProjectAdHocSecurity(Project project, ProjectAdHocSecurityBean security);

    ProjectAdHocSecurityBean getGlobalAdHocSecurity();

    void setGlobalAdHocSecurity(ProjectAdHocSecurityBean security);

    /**
     * Only the user macros have a setter here; getGlobalMacros and getMergedMacros are read-only.
     */
    String getGlobalMacros();

    String getUserMacros();

    void setUserMacros(String macros);

    String getMergedMacros();

    boolean isNotifHistEnabledForProject(Project project);

    boolean isCachedNotifHistEnabledForProject(Project contextProject);

    JEMHAuditSummaryEntity createAuditSummary(Project project);

    /**
     * Retrieve and return the {@link JEMHAuditSummaryEntity} for the given
     * {@link Project}.
     *
     * @param project a {@link Project}.
     * @return a {@link JEMHAuditSummaryEntity}.
     */
    JEMHAuditSummaryEntity getAuditSummary(Project project);

    /**
     * Deletes the given {@link JEMHAuditSummaryEntity}.
     *
     * @param auditSummary a {@link JEMHAuditSummaryEntity}.
     */
    void delete(JEMHAuditSummaryEntity auditSummary);

    /**
     * Update or create an {@link JEMHAuditSummaryEntity} for the given {@link Issue} and {@link InternetAddress}.
     */
    void updateAuditSummaryForIssueCreated(Issue issue, InternetAddress senderAddress, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent event);

    /**
     * Update the {@link JEMHAuditSummaryEntity} for the given {@link Issue} and {@link InternetAddress}.
     */
    void updateAuditSummaryForIssueUpdated(Issue issue, InternetAddress senderAddress, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent event);

    void updateAuditSummaryForNotification(Issue issue, InternetAddress senderAddress, IJEMHDataTypes.NOTIFICATION_TYPE notificationType, IssueEvent event);

    /**
     * Takes a primitive int expiry alongside the identifier, user, issue and directive set.
     * purgeExpiredDirectiveSetLinks takes no arguments, so the time that expiry is judged against
     * is chosen by the implementation.
     */
    JEMHDirectiveSetLinkEntity createDirectiveSetLink(String identifier, ApplicationUser user, Issue issue, JEMHDirectiveSetEntity directiveSet, int expiry);

    void delete(JEMHDirectiveSetLinkEntity directiveSetLink);

    JEMHDirectiveSetLinkEntity getDirectiveSetLink(String identifier);

    void purgeExpiredDirectiveSetLinks();

    JEMHDirectiveSetLinkEntity[] getAllDirectiveSetLinks();

    void deleteAllDirectiveSetLinks();

    void deleteAllDirectiveSets();

    /**
     * Takes the directives as one String and the owner as a String, not an ApplicationUser.
     */
    JEMHDirectiveSetEntity createDirectiveSet(String name, String description, String directives, String owner);

    void delete(JEMHDirectiveSetEntity directiveSet);

    /**
     * Returns an array of all {@link JEMHDirectiveSetEntity}s.
     * @return an array of {@link JEMHDirectiveSetEntity}s.
     */
    JEMHDirectiveSetEntity[] getAllDirectiveSets();

    JEMHDirectiveSetEntity getDirectiveSet(int directiveSetId);

    /**
     * Stores an ITransportNotificationItem as a JEMHTransportItemEntity; the stored items are read
     * back as an array and removed one by one with delete.
     */
    public JEMHTransportItemEntity createTransportNotificationItem(ITransportNotificationItem item);

    public JEMHTransportItemEntity[] getAllQueuedTransportNotificationItems();

    public void delete(JEMHTransportItemEntity item);

    /**
     * A workflow rule is created either from an exported WorkflowRuleBean or from the explicit
     * fields of the overload below.
     */
    public JEMHWorkflowRuleEntity createWorkflowRule(WorkflowRuleBean exportedBean);

    /**
     * Project ids arrive as long[] and issue type ids as int[], and runAsUser accompanies the
     * WORKFLOW_RUN_AS_OPTIONS choice.
     */
    public JEMHWorkflowRuleEntity createWorkflowRule(IJEMHDataTypes.USE_WORKFLOW_DURING_CONDITION duringCondition,
            String notes, IJEMHDataTypes.RUN_WORKFLOW_CONDITION runCondition, long[] projectIds, int[] issueTypeIds,
            IJEMHDataTypes.WORKFLOW_RUN_AS_OPTIONS runAsOption, ApplicationUser runAsUser, String commentBody,
            String transitionAction, String name);

    /**
     * Takes the source rule's int id and returns an entity.
     */
    JEMHWorkflowRuleEntity copyWorkflowRule(int workflowRuleId);

    void delete(JEMHWorkflowRuleEntity workflowRule);

    JEMHWorkflowRuleEntity getWorkflowRuleById(int workflowRuleId);

    /**
     * The ten overloads differ by arity and by the type of their second parameter. A literal null
     * passed as that second argument leaves the compiler unable to choose among the domain, group,
     * keyword and script forms of the same arity, so it must be cast.
     */
    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  String subject,
                                                  String value);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectDomainMappingEntity domainMappingEntity,
                                                  String subject,
                                                  String value);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectGroupMappingEntity groupMappingEntity,
                                                  String subject,
                                                  String value);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectKeywordMappingEntity keywordMappingEntity,
                                                  String subject,
                                                  String value);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectScriptMappingEntity scriptMappingEntity,
                                                  String subject,
                                                  String value);

    /**
     * The longer forms carry a fieldKey, ruleName, CustomFieldDefaultApplyRule,
     * CustomFieldValueTypes and separate fieldValue and defaultValue strings, where the shorter
     * forms carry only a subject and value pair.
     */
    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  String fieldKey,
                                                  String ruleName,
                                                  IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule,
                                                  IJEMHDataTypes.CustomFieldValueTypes valueType,
                                                  String fieldValue,
                                                  String defaultValue);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectDomainMappingEntity domainMappingEntity,
                                                  String fieldKey,
                                                  String ruleName,
                                                  IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule,
                                                  IJEMHDataTypes.CustomFieldValueTypes valueType,
                                                  String fieldValue,
                                                  String defaultValue);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectGroupMappingEntity groupMappingEntity,
                                                  String fieldKey,
                                                  String ruleName,
                                                  IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule,
                                                  IJEMHDataTypes.CustomFieldValueTypes valueType,
                                                  String fieldValue,
                                                  String defaultValue);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectKeywordMappingEntity keywordMappingEntity,
                                                  String fieldKey,
                                                  String ruleName,
                                                  IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule,
                                                  IJEMHDataTypes.CustomFieldValueTypes valueType,
                                                  String fieldValue,
                                                  String defaultValue);

    JEMHProjectCfDefault createProjectCustomField(JEMHProjectMappingEntity projectMappingEntity,
                                                  JEMHProjectScriptMappingEntity scriptMappingEntity,
                                                  String fieldKey,
                                                  String ruleName,
                                                  IJEMHDataTypes.CustomFieldDefaultApplyRule applyRule,
                                                  IJEMHDataTypes.CustomFieldValueTypes valueType,
                                                  String fieldValue,
                                                  String defaultValue);

    /**
     * Custom field defaults created above are fetched back by primitive int id and removed by
     * entity.
     */
    public JEMHProjectCfDefault getCustomFieldDefault(int id);

    public void delete(JEMHProjectCfDefault customFieldDefault);

    /**
     * Returns the {@link JEMHHealthcheckEntity}.
     * @return a {@link JEMHHealthcheckEntity}.
     */
    JEMHHealthcheckEntity getHealthcheck();

    /**
     * Returns all {@link JEMHStaticResourceEntity}s.
     *
     * @return a {@link JEMHStaticResourceEntity[]}.
     */
    JEMHStaticResourceEntity[] getAllStaticResources();

    /**
     * Returns only the {@link JEMHStaticResourceEntity}s which apply to ALL projects.
     *
     * @return a {@link JEMHStaticResourceEntity[]}.
     */
    JEMHStaticResourceEntity[] getGlobalStaticResources();

    /**
     * Returns the project specific {@link JEMHStaticResourceEntity}s.
     *
     * @return a {@link JEMHStaticResourceEntity[]}.
     */
    JEMHStaticResourceEntity[] getAllProjectStaticResources();

    /**
     * Returns the {@link JEMHStaticResourceEntity}s which apply to the given {@link Project}.
     *
     * @param projectContext a {@link Project} for which images are required.
     * @return a {@link JEMHStaticResourceEntity[]}.
     */
    JEMHStaticResourceEntity[] getProjectStaticResources(Project projectContext);

    JEMHStaticResourceEntity createStaticResource(Project project, String filename, String mediaType, int height, int width, int size, String data);

    void delete(JEMHStaticResourceEntity staticResource);

    void deleteAllStaticResources();

    JEMHStaticResourceEntity getStaticResourceEntity(int id);

    /**
     * setDefaultPMFilterActions returns void and takes the entity it acts on.
     */
    public JEMHProjectEmailConfEntity createPMEmailConfig();

    public JEMHProjectEmailConfEntity getPMEmailConfig(int id);

    public void delete(JEMHProjectEmailConfEntity projectEmailConfig);

    public void setDefaultPMFilterActions(JEMHProjectEmailConfEntity pmConfig);

    void delete(JEMHScriptFPEntity scriptFP);

    /**
     * Creates the script FP entity for the given script.
     */
    JEMHScriptFPEntity createScriptConfigEntity(String script);

    /**
     * Notification source audit entities can be created empty or from their fields in one call.
     * Their ids are primitive long, so getNotificationSourceAuditEntityById takes a long rather
     * than the int used elsewhere.
     */
    public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity();

    public JEMHNotificationSourceAuditEntity createNotificationSourceAuditEntity(
            long issueId, long projectId, String sourceType, String issueOwner, String issueKey,
            Timestamp timestamp, String destination, long size);

    void deleteAllNotificationSourceAuditEntities();

    JEMHNotificationSourceAuditEntity[] getRecentNotificationSourceAuditEntities();

    public JEMHNotificationSourceAuditEntity getNotificationSourceAuditEntityById(long id);

    /**
     * Takes the SearchQuery type nested in IJEMHNotificationSourceAuditingService and returns a
     * SearchResponse, while getTotalNotificationSourceAuditEvents takes no criteria.
     */
    SearchResponse<JEMHNotificationSourceAuditEntity> searchNotificationSourceAuditEvents(IJEMHNotificationSourceAuditingService.SearchQuery searchQuery);

    int getTotalNotificationSourceAuditEvents();

    public void delete(JEMHNotificationSourceAuditEntity sourceAuditEntity);

    public JEMHNotificationRecipientEntity createNotificationRecipientEntity();

    /**
     * Attaches a recipient to a source audit entity, with name, email and notification type all as
     * Strings.
     */
    public JEMHNotificationRecipientEntity createNotificationRecipientEntity(JEMHNotificationSourceAuditEntity entity, String name, String email, String notificationType);

    public void delete(JEMHNotificationRecipientEntity recipient);

    /**
     * Returns an int, unlike deleteProfileAuditEntitiesOlderThan, which returns void for the same
     * kind of Timestamp cut-off.
     */
    int deleteNotificationSourceAuditEventsOlderThan(Timestamp olderThan);

    JEMHNotificationSourceAuditEntity[] getNotificationSourceAuditEntitiesForIssueId(long issueId);

    void deleteNotificationSourceAuditEntitiesByIssueId(long issueId);

    public JEMHCatchAddressEntity createCatchAddressEntity();

    public JEMHCatchAddressEntity getCatchAddressEntity(int id);

    public void delete(JEMHCatchAddressEntity catchAddress);

    /**
     * A total and a capped fetch, which together let a caller work through these entities in
     * bounded batches.
     */
    int getLegacyNotificationHistoryEntityTotal();

    JEMHNotificationHistoryEntity[] getLegacyNotificationHistoryEntities(int maximumResults);

    void delete(JEMHNotificationHistoryEntity notificationHistoryEntity);

    /**
     * These four overloads are distinguished only by the rule type, so a literal null argument
     * does not compile without a cast.
     */
    JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(JEMHProjectDomainMappingEntity domain);

    JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(JEMHProjectGroupMappingEntity group);

    JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(JEMHProjectScriptMappingEntity script);

    JEMHProjectCfDefault[] getCustomFieldDefaultsForRule(JEMHProjectKeywordMappingEntity keyword);

    /**
     * Takes the profile as an int id and the user as a String. findProfileAuditEntities filters by
     * lists of profile ids and user strings with an offset and limit.
     */
    JEMHProfileAuditEntity createProfileAuditingEntity(int profileId, IJEMHDataTypes.ProfileAuditEventType eventType, String user, String details);

    JEMHProfileAuditEntity[] getProfileAuditEntities();

    JEMHProfileAuditEntity getProfileAuditEntityById(int id);

    void deleteProfileAuditEntitiesOlderThan(Timestamp cutoffTimestamp);

    void deleteAllProfileAuditEntities();

    SearchResponse<JEMHProfileAuditEntity> findProfileAuditEntities(int offset, int limit, List<Integer> profileIds,List<String> users);

    JEMHProfileAuditEntity getLastUpdateAuditEntityForProfile(int profileId);

    public JEMHTemplateHistoryEntity createTemplateHistoryEntity();

    JEMHTemplateHistoryEntity[] getVersionHistoryForTemplate(JEMHTemplateSetEntity template);

    JEMHTemplateHistoryEntity getTemplateHistoryEntityById(int templateHistoryEntityKey);

    /**
     * Takes the same name and css pair as createThemeBean, but returns the stored entity, whereas
     * createThemeBean returns a ThemeBean.
     */
    JEMHThemeEntity createTheme(String name, String css);

    ThemeBean createThemeBean(String name, String css);

    JEMHThemeEntity[] getAllThemes();

    void deleteThemeById(int id);

    void deleteAllThemes();

    JEMHThemeEntity getThemeById(int id);

    /**
     * Updates by int id and returns the entity, so a caller can read back the stored name and css.
     */
    JEMHThemeEntity updateThemeById(int id, String name, String css);

    JEMHThemeEntity getCopyOfCssById(Integer id, ApplicationUser user);

    /**
     * Recalculates the theme usages and updates the stored value.
     * @param id the {@link JEMHThemeEntity} theme id
     */
    void updateCssUsages(int id);

    /**
     * Used to update the CSS Usage count when a template is deleted.
     * @param deletedTemplateSet the templateSet undergoing deletion
     * @param id the id of the theme to recalculate
     */
    void updateCssUsages(JEMHTemplateSetEntity deletedTemplateSet, int id);

    /**
     * Usage history is kept in current, hourly, daily and monthly entities, and the three migrate
     * methods are named as steps from each level to the next.
     */
    void delete(JEMHUsageHistoryCurrentEntity entity);

    /**
     * Takes one MessageDirection with a single volume and size, while the hourly, daily and
     * monthly add methods take incoming and outgoing counts and sizes together.
     */
    public void addCurrentUsage(Project project, IJEMHUsageService.MessageDirection direction, long volume, long size, Timestamp timestamp);

    public List<JEMHUsageHistoryCurrentEntity> getAllCurrentUsage();

    void migrateCurrentToHourly();

    void delete(JEMHUsageHistoryHourlyEntity entity);

    public void addHourlyUsage(Project project, long incoming, long outgoing, long incomingSize, long outgoingSize, Timestamp timestamp);

    public List<JEMHUsageHistoryHourlyEntity> getAllHourlyUsage();

    void migrateHourlyToDaily();

    public void addDailyUsage(Project project, long incoming, long outgoing, long incomingSize, long outgoingSize, Timestamp timestamp);

    public List<JEMHUsageHistoryDailyEntity> getAllDailyUsage();

    void migrateDailyToMonthly();

    void addMonthlyUsage(Project project, long incoming, long outgoing, long incomingSize, long outgoingSize, Timestamp timestamp);

    List<JEMHUsageHistoryMonthlyEntity> getAllMonthlyUsage();

    void deleteAllUsage();

    /**
     * Deletion works at several scopes: everything, before a java.util.Date, per Project, and
     * three no-argument deleteOld methods whose cut-off is chosen by the implementation.
     */
    void deleteDataUsageBeforeGivenDate(Date date);

    void deleteUsageForProject(Project project);

    void deleteOldHourlyUsageEntities();

    void deleteOldDailyUsageEntities();

    void deleteOldMonthlyUsageEntities();

    /**
     * Both checks take a Timestamp and a UsageEntityTypes value, so one method serves every usage
     * granularity.
     */
    boolean doEntitiesExistCreatedBeforeGivenTimestamp(Timestamp timestamp, IJEMHDataTypes.UsageEntityTypes entityType);

    boolean doEntitiesExistCreatedAfterGivenTimestamp(Timestamp timestamp, IJEMHDataTypes.UsageEntityTypes entityType);

    /**
     * Locks are created with a start Timestamp and a String lock id; getUsageClusterLocks returns
     * a List, while getAllRunningUsageClusterLocks returns an array.
     */
    JEMHClusterLockEntity addUsageClusterLock(Timestamp startTime, String lockId);

    List<JEMHClusterLockEntity> getUsageClusterLocks();

    void deleteInactiveUsageClusterLocks();

    JEMHClusterLockEntity[] getAllRunningUsageClusterLocks();

    void delete(JEMHClusterLockEntity entity);

    /**
     * Tags are addressed by the Attachment or by its id. The id is a primitive long for
     * getAttachmentTag but a boxed Long for createAttachmentTag and isAttachmentTagged, so null
     * can reach only those two.
     */
    JEMHAttachmentTagEntity getAttachmentTag(Attachment attachment);

    JEMHAttachmentTagEntity getAttachmentTag(long attachmentId);

    JEMHAttachmentTagEntity createAttachmentTag(Long attachmentId, JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType);

    JEMHAttachmentTagEntity createAttachmentTag(Attachment attachment, JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType);

    void deleteOldAttachmentTags();

    boolean isAttachmentTagged(Attachment attachment, JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType);

    boolean isAttachmentTagged(Long attachmentId, JEMHAttachmentTagEntity.JEMHAttachmentTagType tagType);

    void createAttachmentTagsFor(IssueEvent event, JEMHAttachmentTagEntity.JEMHAttachmentTagType direction);

    /**
     * Limits are key and value Strings. createLimits and updateLimits take a java.util.Properties,
     * whose entries read through getProperty or stringPropertyNames are Strings.
     */
    List<JEMHLimitEntity> getAllLimits();

    JEMHLimitEntity createLimit(String key, String value);

    void createLimits(Properties limits);

    void updateLimit(String key, String value);

    void updateLimits(Properties limits);

    JEMHLimitEntity getLimitByKey(String key);

    long getLatestLimitChange();

    /**
     * Exposes the IJEMHCacheManager, so callers can reach the cache layer through this service.
     */
    IJEMHCacheManager getCacheManager();

    void delete(JEMHLimitEntity jemhLimitEntity);

    /**
     * Both the node id and the timestamp are Strings, so the caller decides the timestamp format.
     */
    void putNodeStarted(String nodeId, String timestamp);
    /**
     * As an enum nested in an interface this type is implicitly public and static. Its declaration
     * order fixes ordinal() and compareTo, so inserting or reordering constants changes anything
     * based on position.
     */
    enum ProductionReadiness {
        DEVELOPMENT, SYSTEST, UAT, PRODUCTION
    }


}
