/*
 * Admin web action, behind web sudo, that lists, creates, edits and deletes the key/value aliases
 * of one JEMH configuration. Request parameters are bound through setters before a do method runs.
 * setConfigId loads the configuration, its profile entity and the cached ProfileBean, and
 * setAliasId preloads the alias entity to act on. loadAliases, the saves and the redirects all use
 * those fields, so configId must be bound first. Changes go through the active object service,
 * followed by saveJEMHConfigEntity with the profile. On success the action redirects back to the
 * alias list; on errors it returns "success" so the form is shown again.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAliasEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIAliasItemBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHAliases extends JEMHTab
{
  private static final Logger LOG = Logger.getLogger(JEMHAliases.class);

  private static final long serialVersionUID = 4284887634665342124L;

  private final transient IJEMHActiveObjectService fAo;
  private final transient IJEMHAdviceManager fAdviceManager;

  // View list of alias beans, rebuilt from fAliasEntities by loadAliases.
  private transient List<UIAliasItemBean> fAliases = new ArrayList<UIAliasItemBean>();

  private transient JEMHAliasEntity fAliasEntity;
  private transient JEMHProfileEntity fProfile;
  private transient JEMHConfigEntity fConfiguration;
  private transient JEMHAliasEntity[] fAliasEntities;
  private transient IJEMHCacheManager fJemhCacheManager;
  private transient ProfileBean fProfileBean;

  // Zero means no existing alias; doUpdate then creates a new one.
  private int fAliasId = 0;
  private String fAliasKey;
  private String fAliasValue;
  private boolean fIsEditAction = false;
  private int fConfigId;
  private boolean fDeleteAll;

  public JEMHAliases(IJEMHActiveObjectService aos, JiraStaticAccessor accessor, final JEMHDataService dataService,
      JEMHModuleFactory jemhModuleFactory, JiraDataAccessor jiraDataAccessor, @ComponentImport PluginLicenseManager plm,
      ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, IJEMHVelocityManager velocityManager,
      @ComponentImport OutboundWhitelist outboundWhitelist, IJEMHCacheManager jemhCacheManager,
      IJEMHAdviceManager adviceManager)
  {
    super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
    fAo = aos;
    super.setCustomEditType("aliases");
    fJemhCacheManager = jemhCacheManager;
    fAdviceManager = adviceManager;
  }

  @Override
  public String getTabClassAddition(String tabName)
  {
    // While support is enabled, the "profiles" tab is the one highlighted on this page; every
    // other tab, or any tab with support off, gets no class.
    return super.isSupportEnabled() ? (tabName.equals("profiles") ? "aui-nav-selected" : "") : "";
  }

  @RequiresXsrfCheck
  @Override
  @SupportedMethods(RequestMethod.GET)
  public String doExecute()
  {
    loadAliases();
    // The flag is set after loading so the view renders the edit form together with the list.
    fIsEditAction = true;
    return "success";
  }

  private void loadAliases()
  {
    // Clearing first prevents duplicate rows, because doDelete can call this twice in one request.
    fAliases.clear();
    fAliasEntities = fConfiguration.getAliases();
    if (fAliasEntities != null && fAliasEntities.length > 0)
    {
      for (int i = 0; i < fAliasEntities.length; i++)
      {
        fAliases.add(new UIAliasItemBean(fAliasEntities[i]));
      }
    }
  }

  /**
   * Deletes the selected alias, or all aliases when deleteAll is set.
   *
   * @return 'success' on errors, otherwise null after redirecting.
   */
  @RequiresXsrfCheck
  @SupportedMethods(RequestMethod.GET)
  public String doDelete()
  {
    LOG.info("doDelete()");
    String ret = null;
    // When testForRedirect reports true, nothing is changed and null is returned.
    if (!testForRedirect())
    {
      boolean hasUpdated = false;
      // A single alias bound via setAliasId takes precedence; deleteAll is only checked when no
      // alias was resolved.
      if (fAliasEntity != null)
      {
        fAo.delete(fAliasEntity);
        hasUpdated = true;
      }
      else
      {
        loadAliases();
        if (fDeleteAll && fAliasEntities != null && fAliasEntities.length > 0)
        {
          for (int i = 0; i < fAliasEntities.length; i++)
          {
            fAo.delete(fAliasEntities[i]);
            hasUpdated = true;
          }
        }
      }

      if (hasUpdated)
      {
        // Runs once after any deletion, passing a null entity together with the profile.
        fAo.saveJEMHConfigEntity(null, fProfile);
      }

      if (hasAnyErrors())
      {
        loadAliases();
        ret = "success";
      }
      else
      {
        // The redirect carries configId, section and a fresh form token so the list reloads for
        // the same configuration; the method still returns null.
        getRedirect("/secure/admin/jemh/JEMHAliases.jspa?configId=" + fConfigId
            + "&section=aliases&atl_token=" + getFormToken());
      }
    }
    return ret;
  }

  /**
   * Edit an alias.
   *
   * @return 'success'
   */
  @RequiresXsrfCheck
  @SupportedMethods(RequestMethod.GET)
  public String doEdit()
  {
    return doExecute();
  }

  /**
   * Creates or updates an alias.
   *
   * @return 'success' on validation errors, otherwise null after redirecting.
   */
  @RequiresXsrfCheck
  @SupportedMethods(RequestMethod.POST)
  public String doUpdate()
  {
    String ret = null;
    if (!testForRedirect())
    {
      // A positive id edits the existing alias. Otherwise a new entity is created and linked to
      // the profile's configuration before validation, and fAliasId takes its new ID so a
      // redisplayed form refers to it.
      if (fAliasId > 0)
      {
        fAliasEntity = fAo.getAliasById(fAliasId);
      }
      else
      {
        fAliasEntity = fAo.createAliasEntity();
        fAliasEntity.setConfiguration(fProfile.getConfiguration());
        fAliasId = fAliasEntity.getID();
      }

      validateUpdate();
      if (!getHasErrors())
      {
        fAliasEntity.setKey(fAliasKey);
        fAliasEntity.setValue(fAliasValue);

        fAo.saveJEMHConfigEntity(fAliasEntity, fProfile);
        getRedirect("/secure/admin/jemh/JEMHAliases.jspa?configId=" + fConfigId
            + "&section=aliases&atl_token=" + getFormToken());
      }
      else
      {
        fIsEditAction = true;
        ret = "success";
      }
    }
    return ret;
  }

  public void setAliasId(String value)
  {
    if ((value != null) && (value.length() > 0))
    {
      // Integer.parseInt throws NumberFormatException for non-numeric input; null or empty input
      // leaves the id at 0.
      fAliasId = Integer.parseInt(value);
      if (fAliasId > 0)
      {
        fAliasEntity = fAo.getAliasById(fAliasId);
      }
    }
  }

  public void setConfigId(String configId)
  {
    // This also fills fConfiguration, fProfile and fProfileBean, which every other method relies
    // on.
    fConfigId = Integer.parseInt(configId);
    fConfiguration = fAo.getConfigurationById(fConfigId);
    fProfile = fConfiguration.getJEMHProfileEntity();
    fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());

    String defaultReporter = fConfiguration.getReporterUserName();
    // A default reporter other than "admin" only produces a warning log; binding continues.
    if (defaultReporter != null && !defaultReporter.equals("admin"))
    {
      LOG.warn("Non admin User > default reporter [" + defaultReporter + "] config (id=" + fConfiguration.getID()
          + ") object=" + fConfiguration + ", profile (id=" + fProfile.getID() + ") object=" + fProfile);
      LOG.info("------");
    }
  }

  public ProfileBean getProfile()
  {
    return fProfileBean;
  }

  public ConfigurationBean getConfiguration()
  {
    // Returns null while support is disabled, so the view must handle a missing configuration.
    if (super.isSupportEnabled())
    {
      return fProfileBean.getConfiguration();
    }
    return null;
  }

  public void setDeleteAll(String value)
  {
    if (value != null)
    {
      // Only a string parsing as true, ignoring case, sets the flag; nothing here resets it to
      // false.
      if (Boolean.parseBoolean(value))
      {
        fDeleteAll = true;
      }
    }
  }

  public boolean isEditAction()
  {
    return fIsEditAction;
  }

  private void validateUpdate()
  {
    // Only the key is required; a null value is saved as given.
    if (fAliasKey == null)
    {
      addError("aliasKey", "The Alias Key is empty, it must contain data.");
    }
  }

  public void setAliasKey(String alias)
  {
    this.fAliasKey = getNulled(alias);
  }

  public void setAliasValue(String value)
  {
    this.fAliasValue = getNulled(value);
  }

  public UIAliasItemBean getAlias()
  {
    // Wraps whatever alias is currently bound, whether preloaded by setAliasId or created in
    // doUpdate.
    return new UIAliasItemBean(fAliasEntity);
  }

  public List<UIAliasItemBean> getAliases()
  {
    return fAliases;
  }

  public int getTotalMappingAdvisories()
  {
    return fAdviceManager.getTotalAdvisories(fProfileBean);
  }

  public int getProjectMappingsCount()
  {
    int result = 0;
    // A null project mapping list counts as zero.
    List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
    if (projectMappings != null)
    {
      result = projectMappings.size();
    }
    return result;
  }

  public void setSection(String section)
  {
    super.setJemhFormSection(section);
  }

}
