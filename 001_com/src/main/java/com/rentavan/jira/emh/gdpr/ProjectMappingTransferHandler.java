/*
 * Finds project mapping rows that name a departing user as reporter, assignee or watcher, and
 * rewrites those references to the receiving user for Jira's ownership-transfer process.
 * getNumberOfTasks and getProjMapQuery provide the user-key match for both steps: the preview in
 * getAffectedEntities and the work in update. update goes through five mapping tables. It sends
 * each matching row through transferMapping, which uses the shared IJEMHMetaProjectMapping
 * accessors, and then saves the row. Progress is reported once, after all tables are done, using a
 * count taken at the start of update.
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
import com.rentavan.jira.emh.ui.ao.IJEMHMetaProjectMapping;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link OwnershipTransferHandler} implementation for {@link JEMHProjectMappingEntity} objects and the related
 * project mapping entities, which may reference a deactivated user that has to be transferred to another user.
 *
 */
public class ProjectMappingTransferHandler implements OwnershipTransferHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ProjectMappingTransferHandler.class);
  /**
   * Wildcard that like() uses to turn a user key into a contains pattern for the WATCHERS column.
   */
  private static final char PC_CH = '%';
  private final ApplicationProperties applicationProperties;
  private ActiveObjects              fAo;

  private final I18nHelper           fI18nHelper;

  public ProjectMappingTransferHandler(@ComponentImport final ActiveObjects ao,
      @ComponentImport final I18nHelper i18nHelper, ApplicationProperties appProp) {
    this.fAo = ao;
    fI18nHelper = i18nHelper;
    this.applicationProperties = appProp;
  }

  @Override
  public Collection<AffectedEntity> getAffectedEntities(final OwnershipTransferParameter param) {
    LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());

    // Sum over the project, domain, group and keyword mapping tables. A total of zero skips
    // everything below and returns an empty list.
    long entityCount = getNumberOfTasks(param);
    if (entityCount > 0) {
      List<AffectedEntity> affectedEntities = new ArrayList<>();
      int scriptCount = fAo.count(JEMHProjectScriptMappingEntity.class);

      // Script mappings are reported as a MANUAL entity
      if (scriptCount > 0) {
        affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.MANUAL)
            .descriptionKey("jemh.gdpr.transfer.mapping.entity")
            .numberOfOccurrences(Long.valueOf(scriptCount))
            .link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display"))
            .build());
      }

      // Shares the description key and admin link with the manual entry. When both entries are
      // present, this one comes second in the list.
      affectedEntities.add(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
          .descriptionKey("jemh.gdpr.transfer.mapping.entity")
          .numberOfOccurrences(entityCount)
          .link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display"))
          .build());

      return affectedEntities;
    }

    // No matching rows means no affected entities are reported for this handler.
    return Collections.emptyList();

  }

  /**
   * Builds the link to the profiles admin page from the absolute base URL. A URISyntaxException is
   * rethrown as an unchecked IllegalArgumentException, which then escapes from
   * getAffectedEntities.
   */
  private URI getUri() {

    String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

    String fullUrl = baseUrl + "/secure/admin/jemh/JEMHProfiles.jspa";
    try {
      return new URI(fullUrl);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Exception during URI parsing", e);
    }
  }

  @Override
  public ServiceResult update(final OwnershipTransferParameter param) {
    final String fromUserKey = param.getCurrentUserKey();
    final String toUserKey = param.getTransferToUserKey();
    final Context context = param.getContext();
    // Stays 0 if getNumberOfTasks throws, so the finally block then reports no progress.
    int numberOfTasks = 0;
    // The task opened here is closed by try-with-resources before the catch or finally block runs.
    try (final Context.Task task = context.start(null)) {
      numberOfTasks = getNumberOfTasks(param);

      for (JEMHProjectMappingEntity entity : fAo.find(JEMHProjectMappingEntity.class,
          getProjMapQuery(fromUserKey))) {
        context.setName(fI18nHelper.getText("jemh.gdpr.transfer.mapping.stage",
            Integer.valueOf(entity.getID())));
        transferMapping(fromUserKey, toUserKey, entity);

        // Saved whether or not transferMapping changed anything. The query can select rows where
        // the key appears only inside another watcher entry.
        entity.save();
      }

      /*
       * Transfer all users in the JEMHProjectScriptMappingEntity objects if any
       */
      for (JEMHProjectScriptMappingEntity scriptMapping : fAo.find(
          JEMHProjectScriptMappingEntity.class, getProjMapQuery(fromUserKey))) {
        transferMapping(fromUserKey, toUserKey, scriptMapping);
        scriptMapping.save();
      }
      /*
       * Transfer all users in the JEMHProjectDomainMappingEntity objects if any
       */
      for (JEMHProjectDomainMappingEntity domainMapping : fAo.find(
          JEMHProjectDomainMappingEntity.class, getProjMapQuery(fromUserKey))) {
        transferMapping(fromUserKey, toUserKey, domainMapping);
        domainMapping.save();
      }
      /*
       * Transfer all users in the JEMHProjectGroupMappingEntity objects if any
       */
      for (JEMHProjectGroupMappingEntity groupMapping : fAo.find(
          JEMHProjectGroupMappingEntity.class, getProjMapQuery(fromUserKey))) {
        transferMapping(fromUserKey, toUserKey, groupMapping);
        groupMapping.save();
      }
      /*
       * Transfer all users in the JEMHProjectKeywordMappingEntity objects if any
       */
      for (JEMHProjectKeywordMappingEntity keywordMapping : fAo.find(
          JEMHProjectKeywordMappingEntity.class, getProjMapQuery(fromUserKey))) {
        transferMapping(fromUserKey, toUserKey, keywordMapping);
        keywordMapping.save();
      }
      // Reached only when every table has been processed. Any exception from a find, a rewrite or
      // a save jumps to the catch instead.
      return ServiceOutcomeImpl.ok(null);

    } catch (Exception e) {
      // The exception's localized message goes into the translated error text. That text is logged
      // with the stack trace and also returned as the error outcome.
      String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
      LOG.error(msg, e);
      return ServiceOutcomeImpl.error(msg);
    } finally {
      // The count was taken before the rows above were saved.
      ContextUtil.updateProgress(context, numberOfTasks);
    }
  }

  /**
   * Reporter and assignee are replaced only when they exactly equal fromUserKey. Null fields are
   * left as they are.
   */
  private void transferMapping(String fromUserKey, String toUserKey, IJEMHMetaProjectMapping entity) {

    String reporter = entity.getReporter();
    if (reporter != null && reporter.equals(fromUserKey)) {
      entity.setReporter(toUserKey);
    }
    String assignee = entity.getAssignee();
    if (assignee != null && assignee.equals(fromUserKey)) {
      entity.setAssignee(toUserKey);
    }
    String watchers = entity.getWatchers();
    // contains is only a quick substring check; the split below makes the decision. Example:
    // watchers "bob,bobby", from "bob", to "al" gives "al,bobby". From "bo" passes the check but
    // matches no entry, so the same text is written back. Entries are compared as they are, so "
    // bob" with a leading space is not replaced. split drops trailing empty entries, so "bob,"
    // becomes "al".
    if (watchers != null && watchers.contains(fromUserKey)) {
      /*
       * Watchers are treated as a "," separated string,
       * only exact entries are replaced
       */
      String altered = Arrays.stream(watchers.split(","))
          .map(s -> s.equals(fromUserKey) ? toUserKey : s)
          .collect(Collectors.joining(","));
      entity.setWatchers(altered);
    }
  }

  @Override
  public int getNumberOfTasks(final OwnershipTransferParameter param) {
    /*
     * We need to check each entity as any one of them may reference the user
     */
    String currentUserKey = param.getCurrentUserKey();

    // Counts are taken per table, so a row that matches on several columns is counted once.
    int count = 0;

    count += fAo.count(JEMHProjectMappingEntity.class, getProjMapQuery(currentUserKey));

    count += fAo.count(JEMHProjectDomainMappingEntity.class, getProjMapQuery(currentUserKey));

    count += fAo.count(JEMHProjectGroupMappingEntity.class, getProjMapQuery(currentUserKey));

    count += fAo.count(JEMHProjectKeywordMappingEntity.class, getProjMapQuery(currentUserKey));

    return count;
  }

  /**
   * Selects rows where the key is the reporter, the assignee, or any substring of WATCHERS. For
   * key "bob" the third parameter is "%bob%", which also matches a watcher "bobby".
   */
  private Query getProjMapQuery(String userKey) {
    return Query.select()
        .where("REPORTER = ? OR ASSIGNEE = ? OR WATCHERS LIKE ?", userKey, userKey,
            like(userKey));

  }

  /**
   * Wraps the value in percent signs, so "abc" becomes "%abc%", which is a contains match under
   * SQL LIKE.
   */
  private String like(String pattern) {
    return PC_CH + pattern + PC_CH;
  }
}
