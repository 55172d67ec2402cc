/*
 * Inspects the notification settings of the configuration bean and records a piece of advice in
 * the notifications section for each problem it finds. validate runs the forward-user check first
 * and the event check second. Both run inside one try block, so an exception from either goes to
 * handleException with the section key, and a failure in the first check skips the second. Each
 * problem becomes a PieceOfAdvice whose texts come from i18n keys and which is passed to
 * addAdvice, inherited from AbstractCheck. Event ids are only examined when greater than zero, so
 * zero or a negative id counts as unset.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

public class NotificationSectionCheck
  extends AbstractCheck
{
  /**
   * Message key used in two ways: resolved through the i18n helper for each advice's section
   * label, and passed unresolved to handleException.
   */
  private final static String NOTIFICATION_SECTION = "advisory.section.notifications";
  
  public NotificationSectionCheck(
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
      assertForwardUserExists();
      assertEventsAreValid();
    }
    catch (Exception e)
    {
      this.handleException(
        NotificationSectionCheck.NOTIFICATION_SECTION, e);
    }
  }
  
  /**
   * Treats the forward-user setting as comma-separated user keys and examines each trimmed entry
   * on its own. For example, " bob , ,ann" yields the entries "bob", "" and "ann", and each entry
   * can add at most one priority-1 advice.
   */
  public void assertForwardUserExists()
  {
    String userCsv = null;
    
    if (this.getConfig().getForwardUsers() != null)
    {
      // Concatenating with an empty string turns whatever getForwardUsers returns into its string
      // form, so it can be split. A null value leaves userCsv null, and the loop is skipped.
      userCsv = "" + this.getConfig().getForwardUsers();
    }
    
    if (userCsv != null)
    {
      String[] userSplits = userCsv.split(",");
      
      for (String userSplit : userSplits)
      {
        String user = userSplit.trim();
      
        // The advice branch runs for blank entries as well as for keys the inherited user manager
        // cannot resolve.
        if (user.isEmpty() || (this.getUserManager().getUserByKey(user) == null))
        {
          ApplicationUser appUser =
            ComponentAccessor.getUserManager().getUserByKey(user);
          
          if (appUser != null)
          {
            PieceOfAdvice advice = new PieceOfAdvice();
            
            advice.setPriority(1);
            
            advice.setSummary(
              this.getI18nHelper().getText(
                "advisory.noforwarduser.summary", appUser.getDisplayName()));
            
            advice.setSection(
              this.getI18nHelper().getText(
                NotificationSectionCheck.NOTIFICATION_SECTION));
          
            advice.setImpact(
              this.getI18nHelper().getText(
                "advisory.noforwarduser.impact"));
          
            advice.setNextSteps(
              this.getI18nHelper().getText(
                "advisory.noforwarduser.nextSteps"));
            
            advice.setLearnMoreURL(
                "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
          
            this.addAdvice(advice);
          }
        }
      }
    }
  }
  
  /**
   * Tests the custom create-event id and the custom comment-event id independently, so each can
   * add its own advice. An id leads to advice only when it is positive, has no issue-event
   * template mapping, and is not a registered event type. For example, id 10001 with no mapping
   * and no such event type adds one priority-1 advice whose summary carries "10001".
   */
  public void assertEventsAreValid()
  {
    EventTypeManager evTypeManager = ComponentAccessor.getEventTypeManager();
    
    JiraSystemEmailTemplateUtil util = new JiraSystemEmailTemplateUtil();
    
    int createEvId = this.getConfig().getCustomEventOnCreate();
    
    if (createEvId > 0)
    {
      TemplateMapping templateMapping =
        util.getIssueEventTemplateMapping(createEvId);
      
      // A template mapping for the id is enough to accept it, so the event-type lookup runs only
      // when no mapping exists.
      if (templateMapping == null)
      {
        // The int id is widened to long for the event type manager's lookup.
        if (!evTypeManager.isEventTypeExists((long)createEvId))
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(1);
          
          advice.setSummary(
            this.getI18nHelper().getText("advisory.oncreateeventnotfound.summary",
              "" + createEvId));
          
          advice.setSection(
            this.getI18nHelper().getText(
              NotificationSectionCheck.NOTIFICATION_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.oncreateeventnotfound.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.oncreateeventnotfound.nextSteps"));
          
          advice.setLearnMoreURL(
              "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
      }
    }
    
    // Applies the same three-part test as the create event, this time to the comment event id and
    // with its own message keys.
    int commentEvId = this.getConfig().getCustomEventOnComment();
    
    if (commentEvId > 0)
    {
      TemplateMapping templateMapping =
        util.getIssueEventTemplateMapping(commentEvId);
      
      if (templateMapping == null)
      {
        if (!evTypeManager.isEventTypeExists((long)commentEvId))
        {
          PieceOfAdvice advice = new PieceOfAdvice();
          
          advice.setPriority(1);
          
          advice.setSummary(
            this.getI18nHelper().getText("advisory.oncommenteventnotfound.summary",
              "" + commentEvId));
          
          advice.setSection(
            this.getI18nHelper().getText(
              NotificationSectionCheck.NOTIFICATION_SECTION));
        
          advice.setImpact(
            this.getI18nHelper().getText(
              "advisory.oncommenteventnotfound.impact"));
        
          advice.setNextSteps(
            this.getI18nHelper().getText(
              "advisory.oncommenteventnotfound.nextSteps"));
          
          advice.setLearnMoreURL(
              "https://wiki.plugin-vendor.example/wiki/display/JEMH/2+-+Configuring+JEMH");
        
          this.addAdvice(advice);
        }
      }
    }
  }

}
