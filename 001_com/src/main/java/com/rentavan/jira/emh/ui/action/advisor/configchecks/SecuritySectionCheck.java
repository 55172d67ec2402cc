/*
 * Reviews two security-related settings: the privileged user, and whether JSD external comments
 * are enabled. validate runs the privileged-user check and then the external-comments check. Any
 * exception goes to handleException under the security section key, and a throw in the first check
 * skips the second. Priorities are 1 for a privileged user key that fails validation, 2 for a
 * privileged user that is not set, and 3 for external comments being enabled.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import org.apache.log4j.Logger;

public class SecuritySectionCheck
  extends AbstractCheck
{
  private static final Logger LOG = Logger.getLogger(SecuritySectionCheck.class);
  private final static String SECURITY_SECTION = "advisory.section.security";
  
  public SecuritySectionCheck(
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
    try
    {
      this.checkPrivilegedUser();
      this.checkJsdExternalComments();
    }
    catch (Exception e)
    {
      this.handleException(
        SecuritySectionCheck.SECURITY_SECTION, e);
    }
  }

  /**
   * The possible outcomes: no privileged user bean adds one priority-2 "not set" advice. A bean
   * with a null key adds the same "not set" advice and nothing more, because the later block needs
   * a non-null key. A key whose user the inherited user manager finds, and who holds SYSTEM_ADMIN,
   * adds nothing. Any other non-null key adds one priority-1 advice.
   */
  private void checkPrivilegedUser()
  {
    ConfigurationBean jce = this.getConfig();
    
    // A null config is logged and ends the check without adding advice, before any getter on it
    // could be called.
    if (jce == null)
    {
      LOG.error("No config found - session timeout?");
      return;
    }
    
    if (jce.getPrivilegedUserBean() != null)
    {
      String userId = jce.getPrivilegedUserBean().getKey();
      
      // Starts false, so an unknown user and a user who lacks the permission both fall through to
      // the priority-1 advice.
      boolean isValid = false;
      
      if (userId != null)
      {
        ApplicationUser u = this.getUserManager().getUserByKey(userId);
        
        if (u != null)
        {
          // Only the system administrator permission makes the user valid. The ordinary administer
          // permission is not checked here.
          isValid = ComponentAccessor.getGlobalPermissionManager().hasPermission(
            GlobalPermissionKey.SYSTEM_ADMIN, u);
        }
      }
      else
      {
        PieceOfAdvice advice = new PieceOfAdvice();
        
        advice.setPriority(2);
        advice.setSummary(
            this.getI18nHelper().getText("advisory.privuser.notSet.summary"));
        advice.setSection(
          this.getI18nHelper().getText(
            SecuritySectionCheck.SECURITY_SECTION));
      
        advice.setImpact(
          this.getI18nHelper().getText(
            "advisory.privuser.notSet.impact"));
      
        advice.setNextSteps(
          this.getI18nHelper().getText(
            "advisory.privuser.notSet.nextSteps"));
        
        advice.setLearnMoreURL(
          this.getI18nHelper().getText("https://wiki.plugin-vendor.example/wiki/spaces/JEMH/pages/2850879/Feature+Overview#FeatureOverview-Defaults"));
      
        this.addAdvice(advice);
      }
      
      // The priority-1 advice names the user resolved by ComponentAccessor's user manager, or the
      // key itself when it resolves to no user. A null key adds only the "not set" advice.
      if (!isValid)
      {
        ApplicationUser user =
          ComponentAccessor.getUserManager().getUserByKey(userId);
        
        if (userId != null)
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(1);
          advice.setSummary(
            this.getI18nHelper().getText("advisory.privuser.summary", user != null ? user.getName() : userId));
          advice.setSection(
            this.getI18nHelper().getText(
              SecuritySectionCheck.SECURITY_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.privuser.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.privuser.nextSteps"));
          
          advice.setLearnMoreURL(
            "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
      }
    }
    else
    {
      PieceOfAdvice advice = new PieceOfAdvice();
      
      advice.setPriority(2);
      advice.setSummary(
          this.getI18nHelper().getText("advisory.privuser.notSet.summary"));
      advice.setSection(
        this.getI18nHelper().getText(
          SecuritySectionCheck.SECURITY_SECTION));
    
      advice.setImpact(
        this.getI18nHelper().getText(
          "advisory.privuser.notSet.impact"));
    
      advice.setNextSteps(
        this.getI18nHelper().getText(
          "advisory.privuser.notSet.nextSteps"));
      
      advice.setLearnMoreURL(
        this.getI18nHelper().getText("https://wiki.plugin-vendor.example/wiki/spaces/JEMH/pages/2850879/Feature+Overview#FeatureOverview-Defaults"));
    
      this.addAdvice(advice);
    }
  }  
  
  /**
   * Enabled external comments on their own add a priority-3 advice, whatever the privileged-user
   * check produced.
   */
  private void checkJsdExternalComments()
  {
    if (this.getConfig().isJsdExternalCommentsEnabled())
    {
      PieceOfAdvice advice = new PieceOfAdvice();
      
      advice.setPriority(3);
      advice.setSection(
        this.getI18nHelper().getText(SecuritySectionCheck.SECURITY_SECTION));
      advice.setSummary(
        this.getI18nHelper().getText("advisory.extcustomers.summary"));
      advice.setImpact(
        this.getI18nHelper().getText("advisory.extcustomers.impact"));
      advice.setNextSteps(
        this.getI18nHelper().getText("advisory.extcustomers.nextSteps"));
      advice.setLearnMoreURL(
          "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
      
      this.addAdvice(advice);
    }
  }
}
