/*
 * Reviews the user-handling settings of the configuration and records advice in the user section.
 * validate runs six checks in a fixed order: default reporter, auto-assign, auto-join groups,
 * signup dependencies, create-user custom field, and LDAP provider. They share one try block, so
 * an exception in any check stops the remaining ones and goes to handleException with the section
 * key. Each check reads the configuration bean from getConfig and, where needed, looks up users,
 * groups, global permissions or the auditing setting held in active objects. It then builds a
 * PieceOfAdvice from i18n keys and passes it to addAdvice. Priorities range from 2 to 4.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

public class UserSectionCheck
  extends AbstractCheck
{
  /**
   * Message key, resolved through the i18n helper for section labels and passed unresolved to
   * handleException.
   */
  private final static String USER_SECTION = "advisory.section.user";
  
  public UserSectionCheck(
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
      this.checkDefaultReporter();
      this.checkAutoAssign();
      this.checkAutoJoinGroup();
      this.checkUserSignupDependencies();
      this.checkCreateButNonJIRACustomFieldUsed();
      this.checkLdap();
    }
    catch (Exception e)
    {
      this.handleException(
        UserSectionCheck.USER_SECTION, e);
    }
  }

  /**
   * Adds a priority-3 advice only when automatic issue assignment is on and the catch address
   * collection exists but is empty. A null collection, or one holding any address, adds nothing.
   */
  private void checkAutoAssign()
  {
    ConfigurationBean jce = this.getConfig();
    
    if ((jce != null) && jce.isEnableAutoIssueAssignee())
    {
      if ((jce.getCatchAddresses() != null) && jce.getCatchAddresses().isEmpty())
      {
        PieceOfAdvice advice = new PieceOfAdvice();
        
        advice.setPriority(3);
        
        advice.setSummary(
          this.getI18nHelper().getText("advisory.autoAssignRequiresCatchEmail.summary"));
        
        advice.setSection(
          this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
      
        advice.setImpact(
          this.getI18nHelper().getText(
            "advisory.autoAssignRequiresCatchEmail.impact"));
      
        advice.setNextSteps(
          this.getI18nHelper().getText(
            "advisory.autoAssignRequiresCatchEmail.nextSteps"));
        
        advice.setLearnMoreURL(
            "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
      
        this.addAdvice(advice);
      }
    }
  }

  /**
   * When signup emails for created users are enabled and auditing is switched off in the active
   * objects audit configuration, adds a priority-3 advice.
   */
  private void checkUserSignupDependencies()
  {
    ConfigurationBean jce = this.getConfig();
    
    if (jce.isCreateUserSignupEmail())
    {
      if (!this.getActiveObjects().getAuditConfigEntity().getAuditingEnabled())
      {
        PieceOfAdvice advice = new PieceOfAdvice();
        
        advice.setPriority(3);
        
        advice.setSummary(
          this.getI18nHelper().getText("advisory.userSignupNeedsAuditing.summary"));
        
        advice.setSection(
          this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
      
        advice.setImpact(
          this.getI18nHelper().getText(
            "advisory.userSignupNeedsAuditing.impact"));
      
        advice.setNextSteps(
          this.getI18nHelper().getText(
            "advisory.userSignupNeedsAuditing.nextSteps"));
        
        advice.setLearnMoreURL(
            "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
      
        this.addAdvice(advice);
      }
    }
  }
  
  /**
   * Creating users while a non-Jira-user email custom field is configured adds a priority-4
   * advice. Only whether the field is non-null is tested, not its value.
   */
  private void checkCreateButNonJIRACustomFieldUsed()
  {
    ConfigurationBean jce = this.getConfig();
    
    if (jce.isCreateUsers() && (jce.getAssignNonJiraUserEmailCF() != null))
    {
      PieceOfAdvice advice = new PieceOfAdvice();
      
      advice.setPriority(4);
      
      advice.setSummary(
        this.getI18nHelper().getText("advisory.neverBeNonJira.summary"));
      
      advice.setSection(
        this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
    
      advice.setImpact(
        this.getI18nHelper().getText(
          "advisory.neverBeNonJira.impact"));
    
      advice.setNextSteps(
        this.getI18nHelper().getText(
          "advisory.neverBeNonJira.nextSteps"));
      
      advice.setLearnMoreURL(
          "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
    
      this.addAdvice(advice);
    }
  }

  /**
   * Splits the auto-join setting on commas, trims each name and skips blanks. For example, "devs,
   * ,qa" checks "devs" and "qa". Each name the group manager cannot find adds one priority-2
   * advice naming it, so a missing group listed twice adds two advices.
   */
  private void checkAutoJoinGroup()
  {
    ConfigurationBean jce = this.getConfig();
    
    String groupCSV = jce.getAutoJoinGroup();
    
    if (groupCSV != null)
    {
      String[] groups = groupCSV.split(",");
      
      for (String group : groups)
      {
        String aGroup = group.trim();
        
        if (aGroup.isEmpty())
        {
          continue;
        }
        
        Group g = JiraDataAccessor.getAccessor().getGroupManager().getGroup(aGroup);
        
        if (g == null)
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(2);
          
          advice.setSummary(
            this.getI18nHelper().getText(
              "advisory.autoJoinGroup.summary",
              aGroup));
          
          advice.setSection(
            this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.autoJoinGroup.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.autoJoinGroup.nextSteps"));
          
          advice.setLearnMoreURL(
              "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
      }
    }
  }
  
  /**
   * At most one default-reporter advice is added per run. If the reporter bean is missing, or
   * Jira's component user manager cannot resolve its name, the "not set" advice is added. If the
   * name resolves but the inherited user manager does not know it, a priority-2 advice names the
   * user. If the inherited manager knows the user and that user holds either admin permission, a
   * priority-2 advice names the user by display name.
   */
  private void checkDefaultReporter()
  {
    boolean isNull = false;
    
    ConfigurationBean jce = this.getConfig();
    
    if (jce.getReporterUser() != null)
    {
      String userName = jce.getReporterUser().getName();
      
      ApplicationUser user = 
        ComponentAccessor.getUserManager().getUserByName(userName);
      
      // A resolved user with a null name is treated the same as an unresolved one, through the
      // isNull flag.
      if ((user != null) && (user.getName() != null))
      {
        String userId = user.getName();
        // The name resolved by the component user manager is looked up again in the inherited user
        // manager, and only this second lookup decides whether the reporter is reported as
        // unknown.
        ApplicationUser u = this.getUserManager().getUserByName(userId);
        
        if (u == null)
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(2);
          
          advice.setSummary(
            this.getI18nHelper().getText("advisory.defaultReporter.summary", userId));
          
          advice.setSection(
            this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.defaultReporter.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.defaultReporter.nextSteps"));
          
          advice.setLearnMoreURL(
              "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
        else
        {
          // Check if user is system admin or admin
          boolean isSysAdmin = 
            ComponentAccessor.getGlobalPermissionManager().hasPermission(
              GlobalPermissionKey.SYSTEM_ADMIN, u);
          
          boolean isAdmin = 
            ComponentAccessor.getGlobalPermissionManager().hasPermission(
              GlobalPermissionKey.ADMINISTER, u);
          
          // Either global permission is enough to add the advice, and a reporter holding both
          // still adds only one advice.
          if (isSysAdmin || isAdmin)
          {
            PieceOfAdvice advice = new PieceOfAdvice();
            
            advice.setPriority(2);
            
            ApplicationUser appUser =
              ComponentAccessor.getUserManager().getUserByName(userId);
            
            if (appUser != null)
            {
              advice.setSummary(
                this.getI18nHelper().getText(
                  "advisory.defaultReporterPriv.summary",
                  appUser.getDisplayName()));
            }
            
            advice.setSection(
              this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
          
            advice.setImpact(
              this.getI18nHelper().getText(
                "advisory.defaultReporterPriv.impact"));
          
            advice.setNextSteps(
              this.getI18nHelper().getText(
                "advisory.defaultReporterPriv.nextSteps"));
            
            advice.setLearnMoreURL(
                "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
          
            this.addAdvice(advice);
          }
        }
      }
      else
      {
        isNull = true;
      }
    }
    else
    {
      isNull = true;
    }
    
    // Both the missing-bean case and the unresolved-name case end here, producing a single "not
    // set" advice. This advice reuses the next-steps key of the privileged-reporter advice.
    if (isNull)
    {
      PieceOfAdvice advice = new PieceOfAdvice();
      
      advice.setPriority(2);
      advice.setSection(
        this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
      advice.setSummary(
        this.getI18nHelper().getText("advisory.defaultReporterPriv.notSet.summary"));
      advice.setImpact(
        this.getI18nHelper().getText("advisory.defaultReporterPriv.notSet.impact"));
      advice.setNextSteps(
        this.getI18nHelper().getText("advisory.defaultReporterPriv.nextSteps"));
      advice.setLearnMoreURL(
          "https://wiki.plugin-vendor.example/wiki/spaces/JEMH/pages/2850879/Feature+Overview#FeatureOverview-Defaults.2");
      
      this.addAdvice(advice);
    }
  }
  
  /**
   * Reaches the LDAP test only when user ids are created from the "alternate" source and the LDAP
   * provider key is selected. It then adds a priority-2 advice if no LDAP configuration is
   * present.
   */
  private void checkLdap()
  {
    ConfigurationBean jce = this.getConfig();
    
    String createFromStr = jce.getCreateUsersIDFrom();
    
    // Uses exact, case-sensitive equality, so a value such as "Alternate" does not enable the
    // check.
    boolean createFromAlternate =
      (createFromStr != null) && createFromStr.equals("alternate");
    
    if (createFromAlternate)
    {
      String alternateIdProvider = jce.getAlternateIdProviderKey();
      // Only the "rentavan-ldap" provider key leads to the LDAP config check.
      boolean ldapProviderSelected = (alternateIdProvider != null) && 
        alternateIdProvider.equals("rentavan-ldap");
      
      if (ldapProviderSelected)
      {
        String ldapConfigIds = null;
        
        if (jce.getLdapConfigs() != null)
        {
          // Concatenation turns the configured value into its string form. A null value leaves
          // ldapConfigIds null, which counts as missing on the next test.
          ldapConfigIds = "" + jce.getLdapConfigs();
        }
        
        if ((ldapConfigIds == null) || ldapConfigIds.isEmpty())
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(2);
          advice.setSummary(
            this.getI18nHelper().getText("advisory.ldapIdProvider.summary"));
          advice.setSection(
            this.getI18nHelper().getText(UserSectionCheck.USER_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.ldapIdProvider.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.ldapIdProvider.nextSteps"));
          advice.setLearnMoreURL(
              "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
      }
    }
  }
}
