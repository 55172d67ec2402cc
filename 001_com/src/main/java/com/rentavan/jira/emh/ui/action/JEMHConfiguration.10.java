package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.LDAPConfigItemBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.api.extension.idprovider.IJEMHAlternateIdProvider;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.support.FilenameFormatBuilder;
import com.rentavan.jira.emh.engine.support.LdapConfigComparator;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEnabledMsgFilterEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Web Action for Viewing and Modifying the plugin configuration.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab {

    private final transient IJEMHActiveObjectService fActiveObjectService;

    private final transient CustomFieldManager fCustomFieldManager;

    private final transient IJEMHVelocityManager fVelocityManager;

    private final transient IJEMHGenericContextProvider fContextProvider;

    private final transient JiraAuthenticationContext fAuthContext;

    private final transient ApplicationProperties fJiraApplicationProperties;

    private final transient ProjectManager fProjectManager;

    private final transient JEMHModuleFactory fModuleFactory;

    private final transient IJEMHCacheManager fJemhCacheManager; 

    /**
     * Transient is necessary on the following member variables so that the XSRF Detection does not try to serialize the entire declared member object.
     */
    private transient JEMHProfileEntity fProfile;

    private transient JEMHConfigEntity fConfiguration;

    private transient Collection<PieceOfAdvice> fProfileAdvisories;

    private transient List<String> fSelectedMessageFilters = new ArrayList<String>();


    private int fProfileId = -1;

    private int fConfigId;

    private String fAlternateUserIdProviderKey;

    private IJEMHDataTypes.FromAddressParseOrder fFromAddressParseOrder;

    // Stays null until a filter is submitted. The getter reports null as "none".
    private IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER fJsdReqParticFilter = null;

    private IJEMHDataTypes.ThreadMatchRejectFromSource fThreadMatchRejectFromSrc;

    private long fThreadRejectSenderCfId;

    // 0 unless an LDAP config id is submitted.
    private int fDistListLdapId = 0;

    private boolean fSenderMustHaveAcct;

    private String fCreateEmailNameFormat;

    private String fCommentEmailNameFormat;

    private boolean fDisableAttZipWrapper;

    private boolean fAddIssueEntityProps;

    private boolean fJsdExternalCommentsEnabled;

    private int fProcessingThrottle;

    private String fThreadMatchJqlQuery;

    private boolean fThreadRejectEnforced;

    // Used unless a fire mode is submitted.
    private IJEMHDataTypes.CustomEventFireMode fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.BOTH;

    private transient ProfileBean fProfileBean;

    public IJEMHAlternateIdProvider[] getAlternateIdProviders() {
        List<IJEMHAlternateIdProvider> idProviders = fModuleFactory.getAlternateIdProviders();
        // The zero-length array only fixes the element type. toArray allocates one of the right
        // size.
        return idProviders.toArray(new IJEMHAlternateIdProvider[] {});
    }

    public IJEMHTransportProvider[] getTransportProviders() {
        List<IJEMHTransportProvider> transportProviders = fModuleFactory.getTransportProviders();
        return transportProviders.toArray(new IJEMHTransportProvider[] {});
    }

    public void setAlternateIdProviderKey(String providerKey) {
        this.fAlternateUserIdProviderKey = getNulled(providerKey);
    }

    public UILDAPConfigBean getLdapConfig(int id) {
        UILDAPConfigBean ret = null;
        // Ids of zero or below return null without a lookup.
        if (id > 0) {
            final JEMHLDAPConfigEntity o = fActiveObjectService.getLdapConfigById(id);
            if (o != null) {
              ret = new UILDAPConfigBean(o);
            }
        }
        return ret;
    }

    /* Get all LDAP configs, sorted */
    public List<UILDAPConfigBean> getAllLdapConfigs() {
        final JEMHLDAPConfigEntity[] allConfigEntities = fActiveObjectService.getAllLdapConfigs();
        final List<UILDAPConfigBean> ret = new ArrayList<UILDAPConfigBean>();
        for (int i = 0; i < allConfigEntities.length; i++) {
            ret.add(new UILDAPConfigBean(allConfigEntities[i]));
        }
      
        // sort before returning:
        ret.sort(new LdapConfigComparator());
        return ret;
    }

    public IJEMHMessageFilterProvider[] getAllMessageFilters() {
        List<IJEMHMessageFilterProvider> asList = fModuleFactory.getMessageFilterProviders();
        // The array is presized to the list, so toArray fills it in place.
        IJEMHMessageFilterProvider[] ret = new IJEMHMessageFilterProvider[asList.size()];
        asList.toArray(ret);
        return ret;
    }

    public boolean isMessageFilterEnabled(String key) {
        boolean matched = false;
        // Matches the key exactly and case-sensitively against this configuration's enabled
        // filters. The first hit ends the scan.
        JEMHEnabledMsgFilterEntity[] enabledFilterKeys = fConfiguration.getMessageFilters();
        for (JEMHEnabledMsgFilterEntity keyItem : enabledFilterKeys) {
            if (key.equals(keyItem.getMsgFilterKey())) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    public void setEnabledMessageFilter(String[] keys) {

        // Empty entries are skipped and stored keys are trimmed. The list accumulates across
        // calls, and duplicates are kept.
        for (String key : keys) {
            if (key.length() > 0) {
                this.fSelectedMessageFilters.add(key.trim());
            }
        }
    }

    /**
     * Renders the provided string/text as Velocity using the generic context of the logged in user.
     * 
     * @param contentToRender
     *            the raw, unrendered text.
     * @return the rendered and presentable text.
     */
    @HtmlSafe
    public String renderVelocity(String contentToRender) {
        String renderedText = "";
        try {
            Map<String, Object> contextParameters = fContextProvider.getGenericContext(fAuthContext.getLoggedInUser());
            String baseUrl = fJiraApplicationProperties.getString("jira.baseurl");
            renderedText = fVelocityManager.getEncodedBodyForContent(contentToRender, baseUrl, contextParameters).trim();
        } catch (Exception e) {
            // Failures are shown inline as text prefixed "EXCEPTION: " rather than breaking the
            // page.
            renderedText = "EXCEPTION: " + (e.getLocalizedMessage());
        }
        return renderedText;
    }

    public IJEMHDataTypes.FromAddressParseOrder[] getFromAddressParseOrderOptions() {
        return IJEMHDataTypes.FromAddressParseOrder.values();
    }

    public void setFromAddressParseOrder(String value) {
        String parseOrderName = getNulled(value);
        if (parseOrderName == null) {
            // A blank value falls back to replyToThenFrom. Any other name must match a constant
            // exactly, or valueOf throws IllegalArgumentException.
            this.fFromAddressParseOrder = IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom;
        } else {
            this.fFromAddressParseOrder = IJEMHDataTypes.FromAddressParseOrder.valueOf(parseOrderName);
        }
    }

    public String getJsdRequestParticipantFilter() {
        String result = "none";
        // Returns "none" when no filter is set or when its name is not in the getValues list.
        if (fJsdReqParticFilter != null && IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.getValues().contains(this.fJsdReqParticFilter.name())) {
            result = this.fJsdReqParticFilter.name();
        }
        return result;
    }

    public void setJsdReqParticFilter(String value) {
        String filterName = getNulled(value);
        if (filterName != null) {
            this.fJsdReqParticFilter = IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.valueOf(filterName);
        } else {
            // A blank value is stored as none rather than left null.
            this.fJsdReqParticFilter = IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.none;
        }
    }

    public String[] getJSDRequestParticFilterOptions() {
        return (String[]) IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.getValues().toArray(new String[0]);
    }

    public IJEMHDataTypes.BodyCleanupOrder[] getBodyCleanupOrderOptions() {
        return IJEMHDataTypes.BodyCleanupOrder.values();
    }

    public IJEMHDataTypes.ThreadMatchRejectFromSource[] getThreadMatchRejectFromSourceOptions() {
        return IJEMHDataTypes.ThreadMatchRejectFromSource.values();
    }

    public void setThreadMatchRejectFromSrc(String source) {
        String sourceStr = getNulled(source);
        if (sourceStr != null) {
            // A blank value leaves the previous source unchanged.
            this.fThreadMatchRejectFromSrc = IJEMHDataTypes.ThreadMatchRejectFromSource.valueOf(source);
        }
    }

    public void setThreadRejectSenderCfId(String id) {
        if (id != null && id.length() > 0) {
            // A null or empty id leaves the previous value. Anything non-numeric throws
            // NumberFormatException.
            this.fThreadRejectSenderCfId = Long.parseLong(id);
        }
    }

    public void setDlLdapConfigId(String id) {
        String val = getNulled(id);
        if (val != null) {
            // A blank id keeps the default of 0. A non-numeric one throws NumberFormatException.
            this.fDistListLdapId = Integer.parseInt(val);
        }
    }

    public boolean isProjectKeyCurrent(String projectKey) {
        boolean ret = false;
        // Matches only a project's current key, ignoring case.
        Project existingProject = this.fProjectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
        if (existingProject != null) {
            ret = true;
        }
        return ret;
    }

    public void setSenderMustHaveAcct(String value) {
        // Checkbox value: only "on", in any case, sets true. Any other string sets false.
        this.fSenderMustHaveAcct = value.equalsIgnoreCase("on");
    }

    public void setCreateEmailNameFormat(String value) {
        this.fCreateEmailNameFormat = getNulled(value);
    }

    public void setCommentEmailNameFormat(String value) {
        this.fCommentEmailNameFormat = getNulled(value);
    }

    public void setDisableAttZipWrapper(String value) {
        // Checkbox value: only "on", in any case, sets true.
        this.fDisableAttZipWrapper = value.equalsIgnoreCase("on");
    }

    public String renderEmailNameFormat(String format) {
        String ret = "";
        FilenameFormatBuilder ffb = new FilenameFormatBuilder();
        try {
            String orderStr = this.fConfiguration.getFromAddressParseOrder();
            // The stored parse order must name a FromAddressParseOrder constant. If it does not,
            // or if rendering fails, the exception message is returned as the preview text instead
            // of being thrown.
            IJEMHDataTypes.FromAddressParseOrder parseOrder = IJEMHDataTypes.FromAddressParseOrder.valueOf(orderStr);
            // Renders a sample filename for the given format, with no message supplied.
            ret = ffb.getFilename(null, format, parseOrder);
        } catch (Exception e) {
            ret = e.getLocalizedMessage();
        }
        return ret;
    }

    public String getDefaultCreateEmailNameFormat() {
        // Default used for create-email filenames. The placeholders are expanded by
        // FilenameFormatBuilder.
        return "create-%Y-%T-%P";
    }

    public String getDefaultCommentEmailNameFormat() {
        // Default used for comment-email filenames. The placeholders are expanded by
        // FilenameFormatBuilder.
        return "comment-%Y-%T-%P";
    }

    public void setAddIssueEntityProps(String value) {
        // Checkbox value: only "on", in any case, sets true.
        this.fAddIssueEntityProps = value.equalsIgnoreCase("on");
    }

    /**
     * Gets the actual attachment filter instances based on the given CSV of AO keys.
     * 
     * @param csv
     *            a Comma Separated Values String of Attachment Filter keys.
     * @return the list of matched attachment filters.
     */
    public List<IJEMHAttachmentFilterProvider> getAttFiltersFor(String csv) {
        // Returns null, not an empty list, when csv is null or no providers are registered.
        // Results follow csv order. Keys are compared exactly, without trimming. Unknown keys are
        // dropped, and a repeated key yields the provider twice.
        List<IJEMHAttachmentFilterProvider> ret = null;
        if (csv != null) {
            List<IJEMHAttachmentFilterProvider> allFilters = fModuleFactory.getAttachmentFilterProviders();
            if (allFilters != null && !allFilters.isEmpty()) {
                String[] keys = csv.split(",");
                ret = new ArrayList<IJEMHAttachmentFilterProvider>(keys.length);
                for (String key : keys) {
                    for (IJEMHAttachmentFilterProvider aFilterProvider : allFilters) {
                        if (aFilterProvider.getKey().equals(key)) {
                            ret.add(aFilterProvider);
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public List<IJEMHAttachmentFilterProvider> getInheritedAttFiltersFor(JEMHProjectMappingEntity e) {
        List<IJEMHAttachmentFilterProvider> ret = null;
        JEMHProjectMappingEntity defaultMapping = null;
        // The first mapping flagged default wins. Without one, the result is null.
        JEMHProjectMappingEntity[] allMappings = e.getConfiguration().getProjectMappings();
        for (JEMHProjectMappingEntity aMapping : allMappings) {
            if (aMapping.isDefault()) {
                defaultMapping = aMapping;
                break;
            }
        }
        if (defaultMapping != null) {
            ret = getAttFiltersFor(defaultMapping.getAttFilters());
        }
        return ret;
    }

    public boolean isLdapConfigSelected(List<LDAPConfigItemBean> configsSaved, int fLdapConfigId) {
        boolean ret = false;
        if (configsSaved != null && !configsSaved.isEmpty()) {
            for(LDAPConfigItemBean ldapConfigItemBean : configsSaved) {
                if (ldapConfigItemBean.getId() == fLdapConfigId) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public List<UILDAPConfigBean> getLdapConfigs(String csv) {
        List<UILDAPConfigBean> confs = new ArrayList<UILDAPConfigBean>();
        if (csv != null && !csv.isEmpty()) {
            String[] arr = csv.split(",");
            for (String s : arr) {
                // Each entry must be a plain integer, or parseInt throws NumberFormatException.
                // Ids with no stored config are skipped.
                int id = Integer.parseInt(s);
                final JEMHLDAPConfigEntity o = fActiveObjectService.getLdapConfigById(id);

                if (o != null) {
                    confs.add(new UILDAPConfigBean(o));
                }
            }
        }
        if (!confs.isEmpty()) {
            confs.sort(new LdapConfigComparator());
        }
        return confs;
    }
    

    public void setJsdExternalCommentsEnabled(String value) {
        // Checkbox value: only "on", in any case, sets true.
        this.fJsdExternalCommentsEnabled = value.equalsIgnoreCase("on");
    }


    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doViewProjectMappings() {
        String ret = null;
        // When a redirect is pending, null is returned and no view is selected.
        if (!testForRedirect()) {
            setJemhFormSection("project-mappings");
            setCustomViewType("project-mapping-list");
            ret = "success";
        }
        return ret;
    }

    /*
     * Gets the internal JEMHProjectMapping AO config id for a given `projectKey`, or 0 if there is none.
     */
    public int getProjectMappingConfigId(String projectKey) {
        // Returns 0 when no mapping has this key. The lookup reads the cached profile bean, so
        // fProfileBean must already be loaded.
        int projectMappingConfigId = 0;
        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
        for(ProjectMappingItemBean pm : projectMappings) {
            String currentProjectKey = pm.getProjectKey();
            // Keys are compared exactly here, unlike the case-insensitive project lookup above.
            if (null != currentProjectKey && currentProjectKey.equals(projectKey)) {
                projectMappingConfigId = pm.getId();
                break;
            }
        }
        return projectMappingConfigId;
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doViewAdvisories() {
        String ret = null;
        // When a redirect is pending, null is returned and no view is selected.
        if (!testForRedirect()) {
            setCustomViewType("profile-advisories");
            ret = "success";
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doDeleteEmptyProjectMappings() {
        if (!testForRedirect()) {
            if (this.fProfile == null) {
                // add a note that the profile isn't loading, in case it was deleted while the admin was using this user interface.
                this.fProfileAdvisories = new ArrayList<PieceOfAdvice>();
                PieceOfAdvice advice = new PieceOfAdvice();
                // Priority 1 is set on the single advisory created when the profile cannot be
                // loaded.
                advice.setPriority(1);
                advice.setSummary("The Profile " + this.fProfileId + " cannot be found, perhaps it was deleted?");
                advice.setSection("Profile");
                advice.setImpact("The configuration shown cannot be saved, updated or used");
                advice.setNextSteps("Its gone.  Recent JIRA XML Backups are the only thing to contain this Profile, which can be restored to another test instance, exported individually, and re-imported here - but all TemplateSet references will need to be manually reset...");
                this.fProfileAdvisories.add(advice);
            } else {
                // delete non-default mappings without any sub-mappings whose project is missing
                boolean hasUpdated = false;
                JEMHProjectMappingEntity[] allProjectMappings = this.fProfile.getConfiguration().getProjectMappings();
                for (int i = 0; i < allProjectMappings.length; i++) {
                    // A mapping is kept if it is the default or has at least one script, domain,
                    // keyword or group sub-mapping. Only bare mappings are deleted, and only when
                    // they have no project key or no project exists for that key.
                    if (!allProjectMappings[i].isDefault() && allProjectMappings[i].getProjectScriptMappings().length == 0 && allProjectMappings[i].getProjectDomainMappings().length == 0
                            && allProjectMappings[i].getProjectKeywordMappings().length == 0 && allProjectMappings[i].getProjectGroupMappings().length == 0) {
                        String projectKey = allProjectMappings[i].getProjectKey();
                        if (projectKey == null) {
                            this.fActiveObjectService.delete(allProjectMappings[i]);
                            hasUpdated = true;
                        } else {
                            final Project project = this.fProjectManager.getProjectObjByKey(projectKey);
                            if (project == null) {
                                this.fActiveObjectService.delete(allProjectMappings[i]);
                                hasUpdated = true;
                            }
                        }
                    }
                }
                if (hasUpdated) {
                    // The profile is saved once, and only when at least one mapping was deleted.
                    this.fActiveObjectService.saveJEMHConfigEntity(null, this.fProfile);
                }
            }
            // The redirect runs in both branches, so this action always returns null and never
            // renders a view of its own. The form token is passed so the target view's XSRF check
            // accepts the request.
            getRedirect("/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId=" + (this.fConfigId) + "&atl_token=" + getFormToken());
        }
        return null;
    }

    private void updateProfileBean() {
        // Replaces the bean with the cache manager's copy for the current profile id.
        this.fProfileBean = this.fJemhCacheManager.getProfile(this.fProfileId);
    }

    public void setProcessingThrottle(int processingThrottle) {
        fProcessingThrottle = processingThrottle;
    }

    public void setThreadRejectEnforce(String value) {
        // Checkbox value: only "on", in any case, sets true.
        this.fThreadRejectEnforced = value.equalsIgnoreCase("on");
    }

    public void setThreadMatchJqlQuery(String query) {
        this.fThreadMatchJqlQuery = query;
    }

    public void setCustomEventFireMode(String type) {
        // Overrides the BOTH default. The type must match a constant name exactly, or valueOf
        // throws.
        this.fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.valueOf(type);
    }

    public CustomField getCustomField(String key) {
        return this.fCustomFieldManager.getCustomFieldObject(key);
    }

    public String swapCsvKeyToCsvUsername(Set<JEMHUserBean> users) {
        if(users != null && !users.isEmpty()) {
            List<String> userNames = new ArrayList<String>();
            for(JEMHUserBean aUser : users) {
                userNames.add(aUser.getName());
            }
            // Joins names in the set's iteration order. For example, users "ann" and "bob" give
            // "ann,bob". A null or empty set returns null.
            return String.join(",", userNames);
        }
        return null;
    }
    
    public String getOperatingModeText(String operatingModeKey) {
        // The label key is built from the enum ordinal. For example, the constant at ordinal 2
        // reads "jemh.configuration.field.operatingMode.option.2". Reordering or inserting
        // OperatingMode constants therefore changes which label is shown. An unknown or null key
        // throws from valueOf.
        int idx = IJEMHDataTypes.OperatingMode.valueOf(operatingModeKey).ordinal();
        return getText("jemh.configuration.field.operatingMode.option."+idx);
    }
    
    
    public void setSection(String section) {
        setJemhFormSection(section);
    }
    

}
