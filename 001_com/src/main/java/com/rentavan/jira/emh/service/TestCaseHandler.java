/*
 * Message handler for test runs that configures the inherited handler for a chosen profile with a
 * fresh error collector. It exposes that collector and the handler's audit event. setProfile must
 * run before getFakeErrorCollector, which returns null until then. Each call to setProfile
 * replaces the previous collector.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.rest.FakeMessageHandlerErrorCollector;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.HashMap;
import java.util.Map;

public class TestCaseHandler extends EnterpriseMessageHandlerImpl
{
  private final JiraAuthenticationContext fJac;
  private FakeMessageHandlerErrorCollector fFakeMessageHandlerErrorCollector;
  /**
   * Holds the email-source enum as its ordinal, because it is only ever passed on as a string
   * parameter.
   */
  private int fEmailSource = 0;
  
  public TestCaseHandler(JemhStaticAccessor jemhAccessor,
                         JiraStaticAccessor jiraAccessor,
                         IJEMHMessageManager mailManager,
                         IssueEventManager issueEventManager,
                         IJEMHCacheManager cacheManager,
                         @ComponentImport JiraAuthenticationContext jac,
                         ProfileGroupRunner profileGroupRunner,
                         IJEMHDataTypes.EmailSourceType sourceType,
                         PluginLicenseManager pluginLicenseManager,
                         MessageMgrUtils messageMgrUtils,
                         APIAccessor apiAccessor,
                         IJEMHGenericContextProvider contextProvider,
                         IJEMHReportManager reportManager)
  {
    super(jemhAccessor,jiraAccessor,mailManager,issueEventManager, cacheManager,jac, profileGroupRunner, pluginLicenseManager, messageMgrUtils, apiAccessor, contextProvider, reportManager);
    fJac = jac;
    // Only the ordinal is kept: the first EmailSourceType constant becomes 0, the second 1, and so
    // on.
    fEmailSource = sourceType.ordinal();
  }
  
  public void setProfile(int profileID)
  {
    Map<String,String> params = new HashMap<>();
    // Example: profile 12 with source ordinal 1 gives the parameters profileId "12" and
    // _jemhEmailSource "1".
    params.put("profileId", ""+profileID);
    params.put("_jemhEmailSource", ""+fEmailSource);
    ApplicationUser user = fJac.getLoggedInUser();
    // The user key is added only when someone is logged in; otherwise the parameter is left out
    // entirely.
    if (user != null) {
        params.put("_jemhEmailSourceUserKey", user.getKey());
    }
    fFakeMessageHandlerErrorCollector = new FakeMessageHandlerErrorCollector();
    // The collector passed to init is the same object that getFakeErrorCollector returns
    // afterwards.
    init(params, fFakeMessageHandlerErrorCollector);
  }
  
  public FakeMessageHandlerErrorCollector getFakeErrorCollector()
  {
    return fFakeMessageHandlerErrorCollector;
  }

  public JEMHAuditEventEntity getFakeEvent()
  {
    return super.getAuditEvent();
  }
}
