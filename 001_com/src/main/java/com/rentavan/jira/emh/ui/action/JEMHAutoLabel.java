/*
 * Edits the auto-label ignore words and substitutions of a profile. Actions create, bulk-add,
 * edit, update and delete ignore and substitution entities that belong to an auto-label config,
 * and each save goes through saveJEMHConfigEntity together with the owning profile. The profile
 * comes from setProfileId, or lazily from the label config id in getProfileBean, and most actions
 * read fProfile, so one of the two must run first. The setters bind ids, lower-cased text and bulk
 * text parsed as properties. The do-methods then either return SUCCESS so the page renders again
 * with an edit flag set, or call getRedirect with a URL back to the profile's email section and
 * return null.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelIgnoreEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelSubstEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHAutoLabel extends JEMHTab
{
    /**
     * Constant serialVersionUID for JEMHAutoLabel.
     */
    private static final long serialVersionUID = 8291211388009217989L;
    private static final Logger LOG = Logger.getLogger(JEMHAutoLabel.class);

    private final transient IJEMHActiveObjectService fActiveObjectService;
    private final transient IJEMHCacheManager fJemhCacheManager;
    // The owning profile, set once by setProfileId or by getProfileBean; every save passes it, and
    // the delete and update actions read its id to build the redirect URL.
    private transient JEMHProfileEntity fProfile;
    // Cached bean for fProfile; the advisory and project-mapping counts read it.
    private transient ProfileBean fProfileBean;
    private transient IJEMHAdviceManager fAdviceManager;
    // Bulk text parsed as properties: in fBulkSubst each key is an original and its value is the
    // substitute, while fBulkIgnore only has its keys used.
    private transient Properties fBulkSubst;
    private transient Properties fBulkIgnore;
    // Id of the ignore or substitution being edited, updated or deleted; the create actions
    // overwrite it with the id of the new entity.
    private int fLabelId;
    // Id of the auto-label config that new and bulk-added entities attach to.
    private int fLabelConfigId;
    // Set by the create and edit actions; the page reads these through isEditIgnores and
    // isEditSubsts.
    private boolean fIsEditIgnores;
    private boolean fIsEditSubsts;

    // Single-value form fields, stored lower-cased by their setters, or null when getNulled
    // returns null.
    private String fOriginal;
    private String fSubst;
    private String fIgnore;

    /**
     * JEMH Mail Handling plugin tabs
     * 
     * @param accessor the static accessor object
     * @param dataService the JEMH data service
     * @param aos the active object service
     * @param jemhCacheManager the JEMH cache Manager
     * @param adviceManager the advice manager
     */
    public JEMHAutoLabel(final JiraStaticAccessor accessor, final JEMHDataService dataService,
        final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
        @ComponentImport final PluginLicenseManager plm,
        final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
        final IJEMHVelocityManager velocityManager, final IJEMHCacheManager jemhCacheManager,
        final IJEMHAdviceManager adviceManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fActiveObjectService = aos;
        // Sets the edit type and form section for the page at construction; doDeleteSubst sets the
        // section again.
        setCustomEditType("autolabel");
        setJemhFormSection("autolabel");
        fJemhCacheManager = jemhCacheManager;
        fAdviceManager = adviceManager;
    }

    @Override
    public String getTabClassAddition(final String tabName)
    {
        // Highlights the profiles tab whenever this page is shown.
        return tabName.equals("profiles") ? "aui-nav-selected" : "";
    }

    @Override
    @SupportedMethods(RequestMethod.GET)
    public String doDefault()
    {
        return SUCCESS;
    }

    /**
     * @return true if this a profile edit action.
     */
    public boolean isEditAction()
    {
        return true;
    }

    public int getTotalMappingAdvisories()
    {
        // Reads fProfileBean, so setProfileId or getProfileBean must run first.
        return fAdviceManager.getTotalAdvisories(fProfileBean);
    }

    public int getProjectMappingsCount()
    {
        int result = 0;

        // A profile with no project mapping list counts 0 instead of failing; this also needs
        // fProfileBean.
        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
        if (projectMappings != null)
        {
            result = projectMappings.size();
        }
        return result;
    }

    public AutoLabelSubstituteItemBean getSubstForEdit()
    {
        AutoLabelSubstituteItemBean substBean = null;
        // Returns null when no substitution has the id fLabelId.
        JEMHAutoLabelSubstEntity entity = fActiveObjectService.getAutoLabelSubst(fLabelId);
        if (entity != null)
        {
            substBean = new AutoLabelSubstituteItemBean();
            substBean.setId(entity.getID());
            substBean.setOriginal(entity.getOriginal());
            substBean.setSubstitute(entity.getSubstitute());
        }
        return substBean;
    }

    public AutoLabelIgnoreItemBean getIgnoreForEdit()
    {
        AutoLabelIgnoreItemBean ignoreBean = null;
        // Returns null when no ignore has the id fLabelId, the same way as getSubstForEdit.
        JEMHAutoLabelIgnoreEntity ignoreEntity = fActiveObjectService.getAutoLabelIgnore(fLabelId);
        if (ignoreEntity != null)
        {
            ignoreBean = new AutoLabelIgnoreItemBean();
            ignoreBean.setWord(ignoreEntity.getIgnore());
            ignoreBean.setId(ignoreEntity.getID());
        }
        return ignoreBean;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doCreateIgnore()
    {
        String ret = null;
        if (!testForRedirect())
        {
            // The edit flag is set even when the config lookup fails, so the page still opens the
            // ignore editor.
            fIsEditIgnores = true;
            JEMHAutoLabelConfigEntity config = fActiveObjectService.getAutoLabelConfig(fLabelConfigId);
            if (config != null)
            {
                JEMHAutoLabelIgnoreEntity ignore = fActiveObjectService.createAutoLabelIgnoreEntity();
                ignore.setAutoLabelConfig(config);
                // Placeholder text for the user to replace in the editor; fLabelId takes the new
                // entity's id so the editor can open it.
                ignore.setIgnore("_ignore_text");
                fLabelId = ignore.getID();
                fActiveObjectService.saveJEMHConfigEntity(ignore, fProfile);
            }
            else
            {
                // Nothing is created, but SUCCESS is still returned so the page renders.
                LOG.error("No config found for id:" + fLabelConfigId);
            }
            ret = SUCCESS;
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doCreateSubst()
    {
        String ret = null;
        if (!testForRedirect())
        {
            fIsEditSubsts = true;
            JEMHAutoLabelConfigEntity config = fActiveObjectService.getAutoLabelConfig(fLabelConfigId);
            if (config != null)
            {
                JEMHAutoLabelSubstEntity subst = fActiveObjectService.createAutoLabelSubstEntity();
                subst.setAutoLabelConfig(config);
                // The new substitution starts with placeholder original and substitute text for
                // the editor.
                subst.setOriginal("_original_text");
                subst.setSubstitute("replacewith_text");
                fLabelId = subst.getID();
                fActiveObjectService.saveJEMHConfigEntity(subst, fProfile);
            }
            else
            {
                LOG.error("No config found for id:" + fLabelConfigId);
            }
            ret = SUCCESS;
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doAddBulkIgnore()
    {
        if (!testForRedirect())
        {
            JEMHAutoLabelConfigEntity config = fActiveObjectService.getAutoLabelConfig(fLabelConfigId);
            if (config == null)
            {
                LOG.error("No config found for id:" + fLabelConfigId);
                return SUCCESS;
            }
            // fBulkIgnore is null when setIgnoreText was not called, and the action then only
            // redirects.
            if (fBulkIgnore != null)
            {
                // Each pasted key is checked against the words stored before this request,
                // ignoring case: pasting Foo when foo is stored adds nothing. Keys are saved as
                // typed, without the lower-casing that setIgnore applies.
                JEMHAutoLabelIgnoreEntity[] ignores = config.getAutoLabelIgnores();
                Set<?> keys = fBulkIgnore.keySet();
                for (Object key : keys)
                {
                    String aKey = (String)key;
                    boolean exists = false;
                    for (JEMHAutoLabelIgnoreEntity ignore : ignores)
                    {
                        if (ignore.getIgnore().equalsIgnoreCase(aKey))
                        {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists)
                    {
                        JEMHAutoLabelIgnoreEntity anIgnore = fActiveObjectService.createAutoLabelIgnoreEntity();
                        anIgnore.setAutoLabelConfig(config);
                        anIgnore.setIgnore(aKey);
                        fActiveObjectService.saveJEMHConfigEntity(anIgnore, fProfile);
                    }
                }
            }
            // The redirect goes back to the email section of the config's own profile, found
            // through config, configuration and profile rather than from fProfile, and it carries
            // the form token.
            String url =
                "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + config.getConfiguration().getJEMHProfileEntity().getID()
                    + "&configId=" + config.getID() + "&section=email" + "&atl_token=" + getFormToken();
            getRedirect(url);
        }
        // Returns null in every case except the missing config above, which returns SUCCESS.
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doAddBulkSubst()
    {
        if (!testForRedirect())
        {
            JEMHAutoLabelConfigEntity config = fActiveObjectService.getAutoLabelConfig(fLabelConfigId);
            if (config == null)
            {
                LOG.error("No config found for id:" + fLabelConfigId);
                return SUCCESS;
            }
            if (fBulkSubst != null)
            {
                // Only the original is compared: an original that already exists keeps its old
                // substitute, so pasting foo=bar when foo=baz is stored changes nothing.
                JEMHAutoLabelSubstEntity[] substs = config.getAutoLabelSubsts();
                Set<?> keys = fBulkSubst.keySet();
                for (Object key : keys)
                {
                    String aKey = (String)key;
                    boolean exists = false;
                    for (JEMHAutoLabelSubstEntity subst : substs)
                    {
                        if (subst.getOriginal().equalsIgnoreCase(aKey))
                        {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists)
                    {
                        JEMHAutoLabelSubstEntity aSubst = fActiveObjectService.createAutoLabelSubstEntity();
                        aSubst.setAutoLabelConfig(config);
                        aSubst.setOriginal(aKey);
                        // Takes the value from the pasted line; a line that holds only a key gives
                        // an empty substitute.
                        aSubst.setSubstitute(fBulkSubst.getProperty(aKey));
                        fActiveObjectService.saveJEMHConfigEntity(aSubst, fProfile);
                    }
                }
            }
            String url =
                "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + config.getConfiguration().getJEMHProfileEntity().getID()
                    + "&configId=" + config.getID() + "&section=email" + "&atl_token=" + getFormToken();
            getRedirect(url);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doDeleteIgnore()
    {
        if (!testForRedirect())
        {
            JEMHAutoLabelIgnoreEntity todel = fActiveObjectService.getAutoLabelIgnore(fLabelId);
            if (todel != null)
            {
                // The URL is built before the delete, while the entity and its config id can still
                // be read.
                String url =
                    "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + fProfile.getID() + "&configId="
                        + todel.getAutoLabelConfig().getID() + "&section=email" + "&atl_token=" + getFormToken();

                fActiveObjectService.delete(todel);
                fActiveObjectService.saveJEMHConfigEntity(null, fProfile);
                getRedirect(url);
            }
        }
        // Returns null with no redirect when the ignore is not found or testForRedirect() returns
        // true.
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doDeleteSubst()
    {
        // The form section is set here again; the other actions use the value set in the
        // constructor.
        setJemhFormSection("autolabel");
        if (!testForRedirect())
        {
            JEMHAutoLabelSubstEntity todel = fActiveObjectService.getAutoLabelSubst(fLabelId);
            if (todel != null)
            {
                String url =
                    "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + fProfile.getID() + "&configId="
                        + todel.getAutoLabelConfig().getID() + "&section=email" + "&atl_token=" + getFormToken();

                fActiveObjectService.delete(todel);
                fActiveObjectService.saveJEMHConfigEntity(null, fProfile);
                getRedirect(url);
            }
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doEditIgnore()
    {
        String ret = null;
        if (!testForRedirect())
        {
            ret = this.SUCCESS;
            fIsEditIgnores = true;
            // Loading the entity fills fLabelConfigId from its config for the editor; a missing
            // entity is only logged, and the page still renders.
            JEMHAutoLabelIgnoreEntity ignore = fActiveObjectService.getAutoLabelIgnore(fLabelId);
            if (ignore != null)
            {
                fLabelId = ignore.getID();
                fLabelConfigId = ignore.getAutoLabelConfig().getID();
            }
            else
            {
                LOG.error("No ignore found for id:" + fLabelId);
            }
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doEditSubst()
    {
        String ret = null;
        if (!testForRedirect())
        {
            ret = this.SUCCESS;
            fIsEditSubsts = true;
            JEMHAutoLabelSubstEntity subst = fActiveObjectService.getAutoLabelSubst(fLabelId);
            if (subst != null)
            {
                fLabelId = subst.getID();
                fLabelConfigId = subst.getAutoLabelConfig().getID();
            }
            else
            {
                LOG.error("No substitution found for id:" + fLabelId);
            }
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdateIgnore()
    {
        String ret = null;
        if (!testForRedirect())
        {
            ret = this.SUCCESS;
            // The id must be positive; the unset default of 0 gets the "No Ignore ID given" error.
            if (fLabelId > 0)
            {
                JEMHAutoLabelIgnoreEntity ignore = fActiveObjectService.getAutoLabelIgnore(fLabelId);
                if (ignore == null)
                {
                    addError("id", "No Ignore found for id:" + fLabelId);
                }
                else if (fIgnore != null)
                {
                    ignore.setIgnore(fIgnore);
                    fActiveObjectService.saveJEMHConfigEntity(ignore, fProfile);
                    String url =
                        "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + fProfile.getID() + "&configId="
                            + ignore.getAutoLabelConfig().getID() + "&section=email" + "&atl_token=" + getFormToken();
                    getRedirect(url);
                    // ret is null only after a successful save and redirect.
                    ret = null;
                }
            }
            else
            {
                addError("id", "No Ignore ID given");
            }
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdateSubst()
    {
        String ret = null;
        if (!testForRedirect())
        {
            ret = this.SUCCESS;
            if (fLabelId > 0)
            {
                JEMHAutoLabelSubstEntity subst = fActiveObjectService.getAutoLabelSubst(fLabelId);
                if (subst == null)
                {
                    addError("id", "No Substitution found for id:" + fLabelId);
                }
                else if (fOriginal == null)
                {
                    addError("original", "Original must have a value");
                }
                else if (fSubst == null)
                {
                    addError("subst", "Substitute must have a value");
                }
                else
                {
                    // Both values arrive lower-cased from setOriginal and setSubst.
                    subst.setOriginal(fOriginal);
                    subst.setSubstitute(fSubst);
                    fActiveObjectService.saveJEMHConfigEntity(subst, fProfile);
                    String url =
                        "/secure/admin/jemh/JEMHAutoLabel.jspa?profileId=" + fProfile.getID() + "&configId="
                            + subst.getAutoLabelConfig().getID() + "&section=email" + "&atl_token=" + getFormToken();
                    getRedirect(url);
                    ret = null;
                }
            }
            else
            {
                addError("id", "No Ignore ID given");
            }
        }
        return ret;
    }

    public void setLabelId(final String value)
    {
        // Integer.parseInt throws NumberFormatException for empty or non-numeric text.
        fLabelId = Integer.parseInt(value);
    }

    public void setLabelConfigId(final String value)
    {
        fLabelConfigId = Integer.parseInt(value);
    }

    public ProfileBean getProfileBean()
    {
        // Resolves the profile lazily, only when none is set and a config id is known, through
        // config, configuration and profile, and then fetches the cached bean; otherwise it
        // returns whatever fProfileBean already holds, which may be null.
        if ((fProfile == null) && (fLabelConfigId > 0))
        {
            JEMHAutoLabelConfigEntity config = fActiveObjectService.getAutoLabelConfig(fLabelConfigId);
            if (config != null)
            {
                JEMHConfigEntity jemhConfigEntity = config.getConfiguration();
                if (jemhConfigEntity != null)
                {
                    fProfile = jemhConfigEntity.getJEMHProfileEntity();
                    fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());
                }
            }
        }
        return fProfileBean;
    }

    public void setProfileId(final String profileId)
    {
        // Only the first profile id bound is used, and later calls leave fProfile as it is;
        // Integer.valueOf throws NumberFormatException for non-numeric text.
        if (fProfile == null)
        {
            fProfile = fActiveObjectService.getProfileById(Integer.valueOf(profileId));
            fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());
        }
    }

    public void setIgnoreText(final String text) throws IOException
    {
        Properties properties = new Properties();
        // The text is parsed as properties: one entry per line, "#" or "!" starts a comment, and
        // "=", ":" or whitespace separates key and value. Properties.load reads the text as
        // characters. Duplicate keys keep the last value.
        properties.load(new StringReader(text));
        fBulkIgnore = properties;
    }

    public void setSubstText(final String text) throws IOException
    {
        Properties properties = new Properties();
        // Each line becomes an original=substitute pair for doAddBulkSubst, parsed by the same
        // rules as setIgnoreText.
        properties.load(new StringReader(text));
        fBulkSubst = properties;
    }

    public List<AutoLabelIgnoreItemBean> getSortedIgnores(final List<AutoLabelIgnoreItemBean> ignores)
    {
        if (ignores != null)
        {
            // Sorts the given list in place by word, ignoring case, and returns the same list:
            // apple, Banana, cherry.
            Collections.sort(ignores, new Comparator<AutoLabelIgnoreItemBean>()
            {
                @Override
                public int compare(AutoLabelIgnoreItemBean o1, AutoLabelIgnoreItemBean o2)
                {
                    return o1.getWord().compareToIgnoreCase(o2.getWord());
                }
            });
        }
        return ignores;
    }

    public List<AutoLabelSubstituteItemBean> getSortedSubsts(final List<AutoLabelSubstituteItemBean> substs)
    {
        if (substs != null)
        {
            // Sorts in place by original, ignoring case, the same way as getSortedIgnores.
            Collections.sort(substs, new Comparator<AutoLabelSubstituteItemBean>()
            {
                @Override
                public int compare(AutoLabelSubstituteItemBean o1, AutoLabelSubstituteItemBean o2)
                {
                    return o1.getOriginal().compareToIgnoreCase(o2.getOriginal());
                }
            });
        }
        return substs;

    }

    public boolean isEditIgnores()
    {
        return fIsEditIgnores;
    }

    public boolean isEditSubsts()
    {
        return fIsEditSubsts;
    }

    public void setOriginal(final String value)
    {
        fOriginal = getNulled(value);
        if (fOriginal != null)
        {
            // Stored lower-cased, so an edit that sends Foo saves foo.
            fOriginal = fOriginal.toLowerCase();
        }
    }

    public void setSubst(final String value)
    {
        fSubst = getNulled(value);
        if (fSubst != null)
        {
            // Lower-cased the same way as the original.
            fSubst = fSubst.toLowerCase();
        }
    }

    public void setIgnore(final String value)
    {
        fIgnore = getNulled(value);
        if (fIgnore != null)
        {
            // Lower-cased the same way, unlike bulk keys, which keep their case.
            fIgnore = fIgnore.toLowerCase();
        }
    }

}
