/*
 * Flags project mappings that add uninvolved senders while JSD external comments are disabled in
 * the configuration. validate walks every mapping in the configuration bean. For each mapping with
 * that flag set, it records one priority-2 advice in the security section, naming the mapping's
 * project key and passing the mapping along with the advice. A null mapping list adds nothing.
 * Unlike the other checks, validate has no exception handler around it.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.List;

public class ProjectMappingCheck
  extends AbstractCheck
{
  private final static String SECURITY_SECTION = "advisory.section.security";

  public ProjectMappingCheck(
    IJEMHActiveObjectService aos,
    JiraDataAccessor jda,
    IAdviceStore store,
    ConfigurationBean bean)
  {
    super(aos, jda, store, bean);
  }

  @Override
  public void validate()
  {
    this.checkJSDRequestParticipantsInclude();
  }
  
  /**
   * The global flag is re-read for every qualifying mapping. With it off, three mappings that add
   * uninvolved senders produce three separate advices.
   */
  private void checkJSDRequestParticipantsInclude()
  {
    ConfigurationBean jce = this.getConfig();
    
    List<ProjectMappingItemBean> projectMappings = jce.getProjectMappings();
    
    if (projectMappings != null)
    {
      for (ProjectMappingItemBean bean : projectMappings)
      {
        if (bean.isAddUninvolvedSenders())
        {
          this.checkJsdExternalCommentEnabled(jce, bean);
        }
      }
    }
  }
  
  private void checkJsdExternalCommentEnabled(
    ConfigurationBean jce, ProjectMappingItemBean bean)
  {
    if (!jce.isJsdExternalCommentsEnabled())
    {    
      PieceOfAdvice advice = new PieceOfAdvice();
      
      advice.setPriority(2);
      
      advice.setSection(
        this.getI18nHelper().getText(ProjectMappingCheck.SECURITY_SECTION));
      
      advice.setSummary(this.getI18nHelper().getText(
        "advisory.security.addUninvolvedJSDSender.summary",
          bean.getProjectKey()));
      
      advice.setImpact(this.getI18nHelper().getText(
        "advisory.security.addUninvolvedJSDSender.impact"));
      
      advice.setNextSteps(this.getI18nHelper().getText(
        "advisory.security.addUninvolvedJSDSender.nextSteps"));
      
      advice.setLearnMoreURL(
        "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
      
      // This addAdvice overload receives the mapping bean as well as the advice.
      this.addAdvice(bean, advice);
    }
  }
}
