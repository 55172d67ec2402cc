/*
 * Keeps a version history for template sets by copying a set's fields into history entities.
 * createVersion snapshots the set into a new history entity numbered one above the set's version,
 * then raises and saves the set's own version so the two numbers match. Reading history on a set
 * that has none first creates one snapshot and then reads again. Restoring copies a snapshot back
 * onto its set, saves it, records that state as a new version and refreshes the cached set.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DefaultTemplateSetVersionHistoryService implements TemplateSetVersionHistoryService {
  private final IJEMHActiveObjectService fAos;
  private final JiraAuthenticationContext fJac;

  public DefaultTemplateSetVersionHistoryService(IJEMHActiveObjectService activeObjectService,
      @ComponentImport JiraAuthenticationContext jiraAuthenticationContext) {

    this.fAos = activeObjectService;
    this.fJac = jiraAuthenticationContext;
  }

  @Override
  public JEMHTemplateHistoryEntity createVersion(final JEMHTemplateSetEntity entity) {

    // A null set throws NullPointerException here, before any history entity is created.
    final JEMHTemplateSetEntity template = Objects.requireNonNull(entity);

    final JEMHTemplateHistoryEntity templateHistoryEntity = fAos.createTemplateHistoryEntity();
    // Example: a set at version 3 gives a history entry numbered 4, and the bump further down
    // moves the set to 4 as well.
    templateHistoryEntity.setVersion(entity.getVersion() + 1);
    templateHistoryEntity.setTemplateSet(template);

    templateHistoryEntity.setCommentHeader(template.getCommentHeader());
    templateHistoryEntity.setCreatedBy(template.getCreatedBy());
    templateHistoryEntity.setCreatedByJiraVersion(template.getCreatedByJiraVersion());
    templateHistoryEntity.setHtml(template.getHtml());
    templateHistoryEntity.setSubject(template.getSubject());
    templateHistoryEntity.setProject(template.getProject());
    templateHistoryEntity.setIssueEvent(template.getIssueEvent());
    templateHistoryEntity.setName(template.getName());
    templateHistoryEntity.setTransportKey(template.getTransportKey());
    templateHistoryEntity.setType(template.getType());
    templateHistoryEntity.setCssStyleSource(template.getCssStyleSource());
    templateHistoryEntity.setDescription(template.getDescription());

    // updatedBy takes the set's creator. The logged-in user's key is stored separately, and only
    // when someone is logged in.
    templateHistoryEntity.setUpdatedBy(template.getCreatedBy());
    templateHistoryEntity.setText(template.getText());

    final ApplicationUser loggedInUser = fJac.getLoggedInUser();
    if (loggedInUser != null) {
      templateHistoryEntity.setUpdateUserKey(loggedInUser.getKey());
    }

    // The snapshot is saved before the set's version is raised, so it keeps the pre-bump content
    // under the new number.
    templateHistoryEntity.save();

    template.setVersion(template.getVersion() + 1);
    template.save();

    return templateHistoryEntity;
  }

  @Override
  public List<JEMHTemplateHistoryEntity> getVersionHistoryForTemplate(final JEMHTemplateSetEntity entity) {
    JEMHTemplateHistoryEntity[] historyEntities = fAos.getVersionHistoryForTemplate(entity);

    // A set with no history gets its current state recorded as its first version, and then the
    // query runs again.
    if (historyEntities.length == 0) {
      createVersion(entity);
      historyEntities = fAos.getVersionHistoryForTemplate(entity);
    }
    return Arrays.asList(historyEntities);
  }

  @Override
  public Optional<JEMHTemplateHistoryEntity> getHistoryEntityById(final int id) {
    // Gives an empty Optional when the service returns null for an unknown id.
    return Optional.ofNullable(fAos.getTemplateHistoryEntityById(id));
  }

  @Override
  public TemplateRestorationResult restoreVersion(final JEMHTemplateHistoryEntity entity) {
    // Errors are collected in the result rather than thrown, so the caller checks it for failures.
    final TemplateRestorationResult restorationResult = new TemplateRestorationResult();
    if (entity != null) {
      final JEMHTemplateSetEntity templateSetEntity = entity.getTemplateSet();

      if (templateSetEntity != null) {
        templateSetEntity.setText(entity.getText());
        templateSetEntity.setHtml(entity.getHtml());
        templateSetEntity.setSubject(entity.getSubject());
        templateSetEntity.setCssStyleSource(entity.getCssStyleSource());
        templateSetEntity.setName(entity.getName());
        templateSetEntity.setType(entity.getType());
        templateSetEntity.setCreatedByJiraVersion(entity.getCreatedByJiraVersion());
        templateSetEntity.setIssueEvent(entity.getIssueEvent());
        templateSetEntity.setCommentHeader(entity.getCommentHeader());
        templateSetEntity.setTransportKey(entity.getTransportKey());
        templateSetEntity.setDescription(entity.getDescription());
        // The version number is not copied back. createVersion then raises it instead, so
        // restoring entry 2 on a set at version 5 gives version 6 and a new snapshot numbered 6.
        templateSetEntity.setProject(entity.getProject());
        templateSetEntity.save();

        createVersion(templateSetEntity);
        // The cache is refreshed after createVersion so that it holds the saved content and the
        // new version number.
        fAos.getCacheManager().putTemplateSet(templateSetEntity);
      } else {
        restorationResult.addError("Template set for history entity not found");
      }
    } else {
      restorationResult.addError("Entity to restore required");
    }

    return restorationResult;
  }

}
