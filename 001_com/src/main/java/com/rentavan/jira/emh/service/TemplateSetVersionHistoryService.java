/*
 * Declares versioning for template sets: saving a set as a history entity, listing a set's
 * history, looking one entry up by id and restoring a stored version.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.List;
import java.util.Optional;

public interface TemplateSetVersionHistoryService
{
  JEMHTemplateHistoryEntity createVersion(JEMHTemplateSetEntity templateSet);
  List<JEMHTemplateHistoryEntity> getVersionHistoryForTemplate(JEMHTemplateSetEntity templateSet);
  Optional<JEMHTemplateHistoryEntity> getHistoryEntityById(int id);
  TemplateRestorationResult restoreVersion(JEMHTemplateHistoryEntity updatedVersion);
}
