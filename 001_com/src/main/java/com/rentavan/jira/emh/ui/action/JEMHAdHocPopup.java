/*
 * Backs a GET-only Jira web action that renders the ad hoc email popup for one issue. The issue
 * key arrives through setIssueKey, and getIssueObject resolves it on every call, returning the
 * issue only if the current user may browse it. Most other getters take that Issue as a parameter
 * from the view and derive lists from it: project template sets, a narrowed set of custom field
 * types, attachments, static resources, project roles, and "remember me" options that depend on
 * the user's admin rights. The isX helpers compare submitted ids or CSV strings against rendered
 * items so the view can mark them as selected. The only state kept between calls is the custom
 * field list, which is filled on first use.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIStaticResourceBean;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * View used to popup to allow the user to enter details required to send email.
 * 
 */
@SupportedMethods(RequestMethod.GET)
public class JEMHAdHocPopup extends JiraWebActionSupport
{
  private transient IJEMHTemplateManager fTemplateManager;
  private transient CustomFieldManager fCustomFieldManager;
  /**
   * Filled on the first call of getAllIssueCustomFields and returned unchanged afterwards,
   * whatever issue later calls pass, so it holds the fields of the first issue asked for.
   */
  private transient List<CustomField> fIssueCustomFields;
  private transient ProjectRoleManager fProjectRoleManager;
  private transient AttachmentManager fAttachmentManager;
  private transient DefaultAdHocNotificationConfigManager fAdHocConfigManager;
  private transient PermissionManager fPermissionManager;
  private transient GlobalPermissionManager fGlobalPermManager;
  private transient IJEMHActiveObjectService fAos;

  private String fIssueKey;

  public JEMHAdHocPopup(IJEMHActiveObjectService aos, IJEMHTemplateManager templateManager,
      @ComponentImport CustomFieldManager cfm, @ComponentImport ProjectRoleManager prm,
      DefaultAdHocNotificationConfigManager configManager,
      @ComponentImport PermissionManager permManager, GlobalPermissionManager globalPermManager)
  {
    fTemplateManager = templateManager;
    fCustomFieldManager = cfm;
    fProjectRoleManager = prm;
    // Taken from ComponentAccessor rather than from the constructor arguments like the other
    // managers.
    fAttachmentManager = ComponentAccessor.getAttachmentManager();
    fAdHocConfigManager = configManager;
    fPermissionManager = permManager;
    fGlobalPermManager = globalPermManager;
    fAos = aos;
  }


  @SupportedMethods(RequestMethod.GET)
  public String doEdit()
  {
    return "edit";
  }

  @SupportedMethods(RequestMethod.GET)
  public String doSubmit()
  {
    return "sent";
  }

  public String getBaseUrl()
  {
    return super.getApplicationProperties().getString("jira.baseurl");
  }

  /**
   * @param key the issue key to set
   */
  public void setIssueKey(String key)
  {
    fIssueKey = key;
  }

  /**
   * Loads the JIRA Issue for this EMHAdHocPopup.
   *
   * @return Issue Model Object, or null if no issue key is set or the user cannot browse it
   */
  public Issue getIssueObject()
  {
    // With no key set the result is null without any lookup.
    if (fIssueKey != null)
    {
      Issue issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(fIssueKey);
      // An issue that exists but fails the BROWSE_PROJECTS check for the logged-in user also
      // yields null, so callers cannot tell "not found" from "not allowed".
      if (issue != null
          && fPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, getLoggedInUser()))
      {
        return issue;
      }
    }
    return null;
  }

  /**
   * @return - list of template sets for the jira issue project
   */
  public List<UITemplateSetBean> getTemplateSets()
  {
    // The project comes from getIssueObject, so this expects a key to be set for an issue the user
    // can browse.
    Project project = getIssueObject().getProjectObject();
    List<JEMHTemplateSetEntity> templates = fTemplateManager.getAdHocTemplateSetsForProject(project,
        false);
    List<UITemplateSetBean> templateSetBeans = new ArrayList<UITemplateSetBean>();
    for (JEMHTemplateSetEntity aTemplateSetForProject : templates)
    {
      templateSetBeans.add(new UITemplateSetBean(aTemplateSetForProject));
    }
    return templateSetBeans;
  }

  /**
   * Returns a list of all the custom fields in a give issue, regardless if they are set or not.
   *
   * @return the list of CustomField objects, will return empty list if there are no custom fields
   */
  public List<CustomField> getAllIssueCustomFields(Issue issue)
  {
    // The lookup runs once per action instance; later calls reuse the cached list.
    if (fIssueCustomFields == null)
    {
      fIssueCustomFields = fCustomFieldManager.getCustomFieldObjects(issue);
    }
    return fIssueCustomFields;
  }

  public List<CustomField> getFilteredIssueCustomFields(Issue issue)
  {
    return filterValidCustomFields(getAllIssueCustomFields(issue));
  }

  /**
   * @return - supported JIRA entities, user, group, roles
   */
  public IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY[] getEntities()
  {
    return IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.values();
  }

  /**
   * Get the stored ad hoc auto comment template sets.
   *
   * @return ad hoc auto comment template sets, or null if there are none.
   */
  public UITemplateSetBean[] getAdhocAutoCommentEntities()
  {
    // Returns null rather than an empty array when no adhocAutoComment template sets exist, so the
    // view must test for null.
    UITemplateSetBean[] result = null;
    ArrayList<UITemplateSetBean> templateSetBeans = new ArrayList<UITemplateSetBean>();
    for (JEMHTemplateSetEntity aTemplateSetEntity : fTemplateManager
        .getTemplateSets(TemplateSetBean.TemplateSetType.adhocAutoComment))
    {
      templateSetBeans.add(new UITemplateSetBean(aTemplateSetEntity));
    }

    if (!templateSetBeans.isEmpty())
    {
      result = new UITemplateSetBean[templateSetBeans.size()];
      templateSetBeans.toArray(result);
    }
    return result;
  }

  public List<String> getRememberMeOptions(Issue issue)
  {
    Project project = issue.getProjectObject();
    List<String> options = new ArrayList<String>();
    boolean isProjectAdmin = fPermissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, super.getLoggedInUser());
    boolean isSystemAdmin = fGlobalPermManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, super.getLoggedInUser());
    
    // Project admins and system admins both get every RememberMeAdminOptions name. System admins
    // then also get the RememberMeSysAdminOptions names, appended after the admin ones.
    if (isProjectAdmin || isSystemAdmin)
    {
      IJEMHDataTypes.RememberMeAdminOptions[] adminOptions = IJEMHDataTypes.RememberMeAdminOptions.values();
      for (int i = 0; i < adminOptions.length; i++)
      {
        options.add(adminOptions[i].name());
      }

    }
    
    if (isSystemAdmin)
    {
      IJEMHDataTypes.RememberMeSysAdminOptions[] sysAdminOptions = IJEMHDataTypes.RememberMeSysAdminOptions.values();
      for (int i = 0; i < sysAdminOptions.length; i++)
      {
        options.add(sysAdminOptions[i].name());
        
      }
    }
    
    // A user who is neither kind of admin gets null, not an empty list.
    if (options.isEmpty())
    {
      options = null;
    }
    
    return options;
  }
  
  public boolean isPresetConfigFound(Issue issue)
  {
    boolean found = false;
    if (issue != null)
    {
      AdHocDefaults presetValues = getPresetValues(issue.getProjectObject());
      // True exactly when the config manager returns defaults for the issue's project; a null
      // issue gives false without a lookup.
      found = presetValues != null;
    }
    return found;
  }
  /**
   * If preset config found, return the values for this project
   * @param project - for which to check for config
   * @return AdHocDefaults if config found, otherwise null 
   */
  public AdHocDefaults getPresetValues(Project project)
  {
    return fAdHocConfigManager.getPresetValues(project);
  }
  /**
   * Returns list of attachments for the issue.
   *
   * @param issue the issue from which to get the attachments
   *
   * @return list of jira attachment objects
   */
  public List<Attachment> getIssueAttachments(Issue issue)
  {
    // Both a null issue and attachments being switched off give a new empty list, so the view
    // never receives null.
    if ((issue != null) && fAttachmentManager.attachmentsEnabled())
    {
      return fAttachmentManager.getAttachments(issue);
    }
    else
    {
      return new ArrayList<Attachment>();
    }
  }

  /**
   * return all the static resources for a project, including global resources
   * 
   * @param issue
   * @return list of resources.
   */
  public List<UIStaticResourceBean> getStaticRescources(Issue issue)
  {
    List<UIStaticResourceBean> resourceBeans = new ArrayList<UIStaticResourceBean>();
    if (issue != null)
    {
      List<JEMHStaticResourceEntity> resources = new ArrayList<JEMHStaticResourceEntity>();
      // Global resources are added before project resources, and the returned beans keep that
      // order.
      resources.addAll(Arrays.asList(fAos.getGlobalStaticResources()));
      resources.addAll(Arrays.asList(fAos.getProjectStaticResources(issue.getProjectObject())));
      
      if (!resources.isEmpty())
      {
        for (JEMHStaticResourceEntity aResourceEntity : resources)
        {
          resourceBeans.add(new UIStaticResourceBean(aResourceEntity));
        }
      }
    }
    return resourceBeans;
  }
  
  public long getMaxUploadAttachFilesize()
  {
    // The property value is parsed as a long, so a non-numeric value makes Long.valueOf throw
    // NumberFormatException.
    String val = ComponentAccessor.getApplicationProperties().getDefaultBackedString(
        "webwork.multipart.maxSize");
    return Long.valueOf(val);
  }

  private List<CustomField> filterValidCustomFields(List<CustomField> customFieldObjects)
  {
    List<CustomField> filtered = new ArrayList<CustomField>();

    Iterator<CustomField> iterator = customFieldObjects.iterator();
    while (iterator.hasNext())
    {
      CustomField aCustomField = iterator.next();
      CustomFieldType<?, ?> aCustomFieldType = aCustomField.getCustomFieldType();
      // Keeps only fields whose type is one of these four classes or a subclass of them; all other
      // types are dropped. The input list is not changed.
      if ((aCustomFieldType instanceof RenderableTextCFType)
          || (aCustomFieldType instanceof UserCFType)
          || (aCustomFieldType instanceof MultiUserCFType)
          || (aCustomFieldType instanceof MultiGroupCFType))
      {
        filtered.add(aCustomField);
      }
    }

    return filtered;
  }

  public Collection<ProjectRole> getProjectRoles(Issue issue)
  {
    if (issue != null)
    {
      // Returns the roles that the project role manager reports for the logged-in user in the
      // issue's project; a null issue gives an empty list.
      return fProjectRoleManager.getProjectRoles(
        getLoggedInUser(), issue.getProjectObject());
    }
    else
    {
      return new ArrayList<ProjectRole>();
    }
  }
  
  public boolean isJiraAttachmentsEnabled()
  {
    return ComponentAccessor.getApplicationProperties().getOption("jira.option.allowattachments");
  }
  
  public boolean isCommentLevelVisibilityGroups()
  {
    return ComponentAccessor.getApplicationProperties().getOption("jira.comment.level.visibility.groups");
  }

  public boolean isInArray(CustomField cf, String[] selectedValues)
  {
    boolean isInArray = false;
    long cfId = cf.getIdAsLong();

    if (selectedValues != null && selectedValues.length > 0)
    {
      for (int i = 0; i < selectedValues.length; i++)
      {
        // Matches either the bare numeric id or the same id prefixed with "customfield_". For
        // example, id 10100 matches "10100" or "customfield_10100". Values are not trimmed, so "
        // 10100" does not match.
        if (selectedValues[i].equals("" + cfId)
            || selectedValues[i].equals("customfield_" + cfId))
        {
          isInArray = true;
          break;
        }
      }
    }

    return isInArray;
  }

  public boolean isIdSelected(long id, String csv)
  {
    boolean selected = false;
    if (csv != null)
    {
      // Each comma-separated token is trimmed before comparing. For example, id 5 with csv "3, 5"
      // matches on the second token.
      String[] arr = csv.split(",");

      for (int i = 0; i < arr.length; i++)
      {
        if (("" + id).equals(arr[i].trim()))
        {
          selected = true;
          break;
        }
      }
    }

    return selected;
  }

  public boolean isSelected(IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY entity, String csv)
  {
    boolean selected = false;
    if (csv != null && entity != null)
    {
      String[] split = csv.split(",");
      for (int i = 0; i < split.length; i++)
      {
        // The comparison with the enum name ignores case, but tokens are not trimmed, unlike in
        // isIdSelected, so a token with spaces around it never matches.
        if (split[i].equalsIgnoreCase(entity.name()))
        {
          selected = true;
          break;
        }
      }
    }
    return selected;
  }

  public boolean isTemplateSetSelected(UITemplateSetBean tsb, int id)
  {
    boolean selected = false;
    // An id of zero or below never counts as selected, whatever the bean's ID is.
    if (id > 0)
    {
      if (tsb.getID() == id)
      {
        selected = true;
      }
    }
    return selected;
  }
  
  /**
   * With a null issue only system admin rights are checked.
   */
  public boolean isAdmin(Issue issue)
  {
    boolean isProjectAdmin = false;
    if (issue != null)
    {
      isProjectAdmin = fPermissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, issue.getProjectObject(), super.getLoggedInUser());
    }
    boolean isSystemAdmin = fGlobalPermManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, super.getLoggedInUser());
    
    return isProjectAdmin || isSystemAdmin;
  }
  
  public boolean isHideSettingsTab(Project project, AdHocDefaults adHocDefaults)
  {
    boolean hideSettings = false;
    // The config source is compared with "global" ignoring case; any other value reads the project
    // config for the given project instead.
    if (adHocDefaults.getConfigSource().toLowerCase().equals("global"))
    {
      hideSettings = fAdHocConfigManager.getGlobalSettings().isHideSettingsTab(); 
    }
    else
    {
      hideSettings = fAdHocConfigManager.getProjectConfig(project).isHideSettingsTab();
    }
    return hideSettings;
  }
  
  public List<CustomField> getSingleLineTextCustomFields()
  {
    // Starts from every custom field in the instance, not just those of one issue, already
    // narrowed to the four accepted types.
    List<CustomField> customFieldObjects = filterValidCustomFields(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects());
    List<CustomField> filtered = new ArrayList<CustomField>();
    
    for (CustomField aCustomField : customFieldObjects)
    {
      CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();
      // Of those, only renderable text fields whose type key is the system textfield key are kept.
      if ((aCustomFieldType instanceof RenderableTextCFType) && aCustomFieldType.getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:textfield"))
      {
        filtered.add(aCustomField);
      }
    }

    return filtered;
  }
}
