/*
 * Rewrites the run-as user of workflow rule rows from a departing user to the receiving one for
 * Jira's ownership-transfer process. getWorkflowRuleQuery supplies the exact RUN_AS match.
 * getNumberOfTasks uses it for the preview in getAffectedEntities and for the progress total, and
 * update uses it to find the rows it rewrites. Progress is reported once at the end of update,
 * using a count taken before any row is changed.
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
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link OwnershipTransferHandler} implementation for {@link JEMHWorkflowRuleEntity} objects whose run-as user
 * may be a deactivated user that has to be transferred to another user.
 *
 */
public class WorkflowRuleTransferHandler implements OwnershipTransferHandler {

  private static final Logger LOG = LoggerFactory.getLogger(WorkflowRuleTransferHandler.class);
  private final ApplicationProperties applicationProperties;
  private ActiveObjects              fAo;

  private final I18nHelper           fI18nHelper;

  public WorkflowRuleTransferHandler(@ComponentImport final ActiveObjects ao,
      @ComponentImport final I18nHelper i18nHelper, ApplicationProperties appProp) {
    this.fAo = ao;
    fI18nHelper = i18nHelper;
    this.applicationProperties = appProp;
  }

  @Override
  public Collection<AffectedEntity> getAffectedEntities(final OwnershipTransferParameter param) {
    LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());

    // A count of zero gives an empty list. Otherwise a single transfer-ownership entry reports how
    // many rules run as the user.
    long entityCount = getNumberOfTasks(param);
    if (entityCount > 0) {
      return Collections.singletonList(AffectedEntity.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
          .descriptionKey("jemh.gdpr.transfer.workflow.entity")
          .numberOfOccurrences(entityCount)
          .link(new AffectedEntityLink(getUri(), "jemh.entity.transfer.url.display"))
          .build());
    }

    return Collections.emptyList();
  }

  /**
   * Same profiles admin link as the project mapping handler. A malformed base URL surfaces as an
   * IllegalArgumentException from getAffectedEntities.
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
    // Taken before the try, so an exception from this count leaves update without passing through
    // the catch or finally below.
    final int numberOfTasks = getNumberOfTasks(param);
    try (final Context.Task task = context.start(null)) {

      JEMHWorkflowRuleEntity[] configs = fAo.find(JEMHWorkflowRuleEntity.class, getWorkflowRuleQuery(fromUserKey));
      for (JEMHWorkflowRuleEntity entity : configs) {
        context.setName(fI18nHelper.getText("jemh.gdpr.transfer.workflow.stage", Integer.valueOf(entity.getID())));
        String runAsUser = entity.getRunAs();
        // The query already matched RUN_AS exactly, so this check normally holds. It leaves a null
        // or different value untouched.
        if (runAsUser != null && runAsUser.equals(fromUserKey)) {
          entity.setRunAs(toUserKey);
        }
        entity.save();
      }
      return ServiceOutcomeImpl.ok(null);

    } catch (Exception e) {
      // Any failure in find, rewrite or save is turned into an error outcome carrying the
      // translated message, and is logged with its stack trace.
      String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
      LOG.error(msg, e);
      return ServiceOutcomeImpl.error(msg);
    } finally {
      // The count was taken before the saves above.
      ContextUtil.updateProgress(context, numberOfTasks);
    }
  }

  @Override
  public int getNumberOfTasks(final OwnershipTransferParameter param) {
    return fAo.count(JEMHWorkflowRuleEntity.class, getWorkflowRuleQuery(param.getCurrentUserKey()));
  }

  /**
   * Exact equality on RUN_AS. Unlike the project mapping query, a key that is only part of a
   * longer value does not match.
   */
  private Query getWorkflowRuleQuery(String userKey) {
    return Query.select()
        .where("RUN_AS = ?", userKey);

  }
}
