/*
 * Serves the admin pages for email template sets, CSS themes and user Velocity macros: listing and
 * filtering by project, creating, editing, copying, deleting, exporting and importing. Request
 * setters fill per-request fields such as fId, fName, fSubject, fText and fHtml, and the do*
 * actions act on them. Update actions load the entity by fId, apply those fields, save it, record
 * a history version and refresh the template cache. Edit actions load the entity into fTemplateSet
 * and set the fIsEdit and fIsHas* flags that the getters expose. Most mutating actions first call
 * testForRedirect and stop when it reports true.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean.TemplateSetType;
import com.rentavan.jira.emh.api.export.beans.TemplateSetProjectLinkBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.LoremIpsumCommentFactory;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.TemplateSetVersionHistoryService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedUserMacro;
import com.rentavan.jira.emh.service.cache.JEMHCachedTemplate;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHThemeEntity;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;
import com.rentavan.jira.emh.ui.ao.bean.UIThemeBean;
import com.rentavan.jira.emh.ui.ao.bean.UITransportBean;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * WebWork Action class for Templates configuration.
 *
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHTemplates extends JEMHTab {
    private static final Logger LOG = Logger.getLogger(JEMHTemplates.class);

    public static final String UNABLE_TO_DELETE_TEMPLATE_SET = "Unable to delete TemplateSet ";
    // Session attribute key under which the project filter chosen on the list page is kept, so the
    // filter survives the redirect back to JEMH_TEMPLATE_URL and later page loads until cleared.
    private static final String JEMH_TEMPLATES_FILTER_BY_PROJECT = "JEMH_TEMPLATES_FILTER_BY_PROJECT";
    // Filter token meaning "template sets with no project scope"; getFilteredTemplateSetsByType
    // adds the global sets of the type when it appears among the selected keys.
    private static final String US_SYSTEM_US = "_SYSTEM_";
    // Filter token meaning "every template set of the type"; when present anywhere in the filter,
    // resolveTemplatesByType returns all sets and any project keys beside it are ignored.
    private static final String US_ALL_US = "_ALL_";
    // Relative page path that nearly every successful action redirects to; upload actions append
    // query parameters such as importOK=true or a section name to it.
    private static final String JEMH_TEMPLATE_URL = "/secure/admin/jemh/JEMHTemplates.jspa";
    private static final String DELETE_STR = "delete";
    // File name looked up inside the Jira home template directory by getJiraEmailMacros; when that
    // file is absent the classpath path below is read instead.
    private static final String MACROS_VM = "macros.vm";
    private static final String LEGACY_MACROS_VM_PATH = "/templates/email/macros.vm";
    public static final String CUSTOM_EDIT_TYPE_TEMPLATESET = "templateset";

    // Table of the built-in issue event ids and their names, served as the id list by
    // getIssueEventOptions and used by isStandardEvent; its length also derives
    // MAXIMUM_STANDARD_EVENT_TYPE.
    public static final KeyValueBean[] ISSUE_EVENTS = new KeyValueBean[] {
        new KeyValueBean( "1",	"ISSUE_CREATED" ),
        new KeyValueBean( "2",	"ISSUE_UPDATED" ),
        new KeyValueBean( "3",	"ISSUE_ASSIGNED" ),
        new KeyValueBean( "4",	"ISSUE_RESOLVED" ),
        new KeyValueBean( "5",	"ISSUE_CLOSED" ),
        new KeyValueBean( "6",	"ISSUE_COMMENTED" ),
        new KeyValueBean( "7",	"ISSUE_REOPENED" ),
        new KeyValueBean( "8",	"ISSUE_DELETED" ),
        new KeyValueBean( "9",	"ISSUE_MOVED" ),
        new KeyValueBean( "10","ISSUE_WORKLOGGED" ),
        new KeyValueBean( "11","ISSUE_WORKSTARTED" ),
        new KeyValueBean( "12","ISSUE_WORKSTOPPED" ),
        new KeyValueBean( "13","ISSUE_GENERICEVENT" ),
        new KeyValueBean( "14","ISSUE_COMMENT_EDITED" ),
        new KeyValueBean( "15","ISSUE_WORKLOG_UPDATED" ),
        new KeyValueBean( "16","ISSUE_WORKLOG_DELETED" ),
        new KeyValueBean( "17","ISSUE_COMMENT_DELETED" ),
        new KeyValueBean( "99999999", "CUSTOM_EVENT" )
    };

    // The table holds 18 entries, so this is 17, the last array index rather than the largest id
    // value (the last entry's id is much larger).
    public static final int MAXIMUM_STANDARD_EVENT_TYPE = ISSUE_EVENTS.length-1;

    // User event ids start at 0, unlike the issue events; setUserEvent stores the chosen id into
    // an int, and doAddUserEventSet passes it to the template manager.
    static final KeyValueBean[] USER_EVENTS = new KeyValueBean[] {
        new KeyValueBean( "0",	"USER_CREATED" ),
        new KeyValueBean( "1",	"USER_SIGNUP" ),
        new KeyValueBean( "2",	"USER_FORGOT_USERNAME" ),
        new KeyValueBean( "3",	"USER_FORGOT_PASSWORD" ),
        new KeyValueBean( "4",	"USER_CANNOT_CHANGE_PASSWORD" )
    };

    // The first entry's id is the fallback: doUpdateCommentHeaderSet parses COMMENT_HEADERS[0]
    // when no header type or 0 was submitted.
    private static final KeyValueBean[] COMMENT_HEADERS = new KeyValueBean[] {
            new KeyValueBean( "1",	"DEFAULT" ),
            new KeyValueBean( "2",	"DETAILED" )
    };

    // As with the comment headers, the first entry's id is the fallback used by
    // doUpdateAdHocAutoCommentSet for a missing or zero choice.
    private static final KeyValueBean[] ADHOC_AUTO_COMMENTS = new KeyValueBean[] {
        new KeyValueBean( "1",	"DEFAULT" ),
        new KeyValueBean( "2",	"LIMITED" )
    };

    private final transient ApplicationAuthorizationService fApplicationAuthorization;

    private final transient IJEMHTemplateManager fTemplateManager;
    private final transient IJEMHActiveObjectService fAos;
    private final transient JEMHModuleFactory fJEMHModuleFactory;
    private final transient IJEMHCacheManager fCacheManager;
    private final transient IJEMHVelocityManager fVelocityManager;
    // Resolves event ids to names for getEventName; it throws IllegalArgumentException for an id
    // it cannot resolve, which getEventName turns into null.
    private final transient JiraSystemEmailTemplateUtil fJiraMailTemplateMappingUtil = new JiraSystemEmailTemplateUtil();
    private final transient IJEMHSystemConfigHelper fSystemConfigHelper;
    private final transient ProjectManager fProjectManager;
    private final transient TemplateSetVersionHistoryService fTemplateHistoryService;
    private final transient TemplateHydrationManager fTemplateHydrationManager;
    // Template set loaded by the current request, either by an edit or copy action or lazily by
    // getTemplateSet from fId; each request gets its own action instance, so it starts null.
    private transient JEMHTemplateSetEntity fTemplateSet;
    // Lazily filled by getTransports from the module factory; an empty list is stored back as
    // null, so callers only need a null check.
    private transient List<IJEMHTransportProvider> fTransportProviders;
    private transient File fJiraHomeTemplateDir;
    // Velocity context for the logged-in user, built once in the constructor; it supplies the keys
    // and values shown on the context page and the context used to render user macros.
    private transient Map<String,Object> fGenericContext;

    // Template set id from the request; setId parses it with Integer.valueOf, so a non-numeric
    // value throws NumberFormatException before any action runs.
    private Integer fId;
    private String fText;
    private String fHtml;
    private String fSubject;
    private String fName;
    // These flags are set by the edit and copy actions and read back through isEdit, isHasSubject,
    // isHasText and isHasHtml, telling the page which parts the template type carries.
    private boolean fIsEdit;
    private boolean fIsHasSubject;
    private boolean fIsHasText;
    private boolean fIsHasHtml;
    // Stays null when no issueEvent parameter was sent; doUpdateIssueEventSet treats both null and
    // values of 0 or below as invalid.
    private Integer fIssueEvent = null;
    private Integer fCommentHeader = null;
    private Integer fAdhocAutoCommentTemplate = null;
    // Set by doImport and by failed uploads so the page shows the import form again together with
    // the errors added during the upload.
    private boolean fIsImportAction;
    private boolean fImportOK = false;
    private String fTransportKey;
    // CSS source id for the template set, one of the ids offered by getCssStyleSources or a theme
    // id; setCssStyleSource parses it with Integer.parseInt.
    private int fCssStyleSources;
    private int fUserEvent;
    // Project keys that doUpdateAdHocSet and doUpdateScriptlet hand to
    // createProjectLinksForTemplate to scope those template sets to projects.
    private String[] fScopedProjectKeys;
    private String[] fFilterByProjectKeys;
    private String fThemeName;
    private String fThemeCss;
    // Theme id used by the delete, update, copy and export theme actions and by getThemeBean(); an
    // int, so it is 0 when no themeId was sent.
    private int fThemeId;
    // Theme choice on the add-issue-event form; doAddIssueEventSet maps "Jsd" to the JSD default
    // CSS and every other value to the Jira default.
    private String fThemeSelect;
    private String fCssStyle;

    // Keeps the injected services; the module factory, system config helper and hydration manager
    // are built here from them, and the generic Velocity context is fetched once for the logged-in
    // user so each getter on the context page reuses the same map.
    public JEMHTemplates(IJEMHTemplateManager templateManager, JiraStaticAccessor accessor, JEMHDataService dataService, IJEMHActiveObjectService aos,
            JiraDataAccessor jiraDataAccessor, @ComponentImport PluginAccessor pa, IJEMHCacheManager cacheManager, @ComponentImport PluginLicenseManager plm,
            ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, IJEMHGenericContextProvider contextProvider,
            TemplateSetVersionHistoryService templateSetVersionHistoryService,
            @ComponentImport ApplicationAuthorizationService applicationAuthorizationService,
            IJEMHVelocityManager velocityManager) {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fTemplateManager = templateManager;
        fAos = aos;
        fJEMHModuleFactory = new JEMHModuleFactory(pa);
        fGenericContext = contextProvider.getGenericContext(getLoggedInUser());
        fCacheManager = cacheManager;
        fVelocityManager = velocityManager;
        fSystemConfigHelper = new DefaultJEMHSystemConfigHelper(getSupport());
        fProjectManager = ComponentAccessor.getProjectManager();
        fTemplateHistoryService = templateSetVersionHistoryService;
        fApplicationAuthorization = applicationAuthorizationService;
        fJiraHomeTemplateDir = accessor.getJiraHomeTemplateDir();
        fTemplateHydrationManager = new TemplateHydrationManager(fAos);
        setJemhFormSection( CUSTOM_EDIT_TYPE_TEMPLATESET );
    }

    @SuppressWarnings("deprecation")
    @Override
    @SupportedMethods({RequestMethod.GET, RequestMethod.POST})
    public String doExecute() {
        // Prepares the configuration section through the inherited setupConfigSection and shows
        // the default view.
        setupConfigSection();
        return "success";
    }

    @Override
    public String getTabClassAddition( String tabName ) {
        // Marks the "templates" tab as the selected one in the shared tab bar; every other tab
        // name gets no extra class.
        return tabName.equals("templates") ? "aui-nav-selected" : "";
    }

    public boolean isEdit() {
        return fIsEdit;
    }

    public boolean isHasSubject() {
        return fIsHasSubject;
    }

    public boolean isHasText() {
        return fIsHasText;
    }

    public boolean isHasHtml() {
        return fIsHasHtml;
    }

    // Loads the set on first use only when fId is positive, then wraps the cached entity in a new
    // UI bean on every call; with no id, or an id of 0 or below, it returns null.
    public UITemplateSetBean getTemplateSet() {
        UITemplateSetBean ret = null;
        if (fTemplateSet == null)  {
            if (fId != null) {
                if (fId > 0) {
                    fTemplateSet = fAos.getTemplateSetById(fId);
                }
            }
        }
        if (fTemplateSet != null) {
            ret = new UITemplateSetBean(fTemplateSet);
        }
        return ret;
    }

    // Returns the enum constant name for the set's stored type string, or null when there is no
    // set or no type; TemplateSetType.valueOf throws IllegalArgumentException for a string that
    // names no constant.
    public String getTemplateSetTypeName() {
        String name = null;
        TemplateSetBean ts = getTemplateSet();
        if (ts != null) {
            String type = ts.getType();
            if (type != null) {
                TemplateSetType templateType = TemplateSetType.valueOf(type);

                TemplateSetType[] values = TemplateSetType.values();
                for (TemplateSetType value: values) {
                    if (templateType == value) {
                        name = value.name();
                        break;
                    }
                }
            }
        }
        return name;
    }

    // Integer.valueOf rejects null and non-numeric input with an exception, so a missing or
    // malformed id parameter fails while the request is being bound.
    public void setId(String id) {
        fId = Integer.valueOf(id);
    }

    // Only the text part goes through getNulled; html, subject and name are stored exactly as
    // submitted.
    public void setText(String text) {
        fText = getNulled(text);
    }

    public void setHtml(String html) {
        fHtml = html;
    }

    public void setSubject(String subject) {
        fSubject = subject;
    }

    public void setName(String name) {
        fName = name;
    }

    public void setIssueEvent(String id) {
        fIssueEvent = Integer.valueOf(id);
    }

    public void setUserEvent(String id) {
        fUserEvent = Integer.valueOf(id);
    }

    public void setCommentHeader(String id) {
        fCommentHeader = Integer.valueOf(id);
    }

    public void setAdhocAutoCommentTemplate(String id) {
        fAdhocAutoCommentTemplate = Integer.valueOf(id);
    }

    public void setTransportKey(String type) {
        fTransportKey = type;
    }

    public void setScopedProjectKeys(String[] scopedProjectKeys) {
        fScopedProjectKeys = scopedProjectKeys;
    }

    // Builds the template-issue help link from a message key with the running Jira version as its
    // argument, using a fixed version when the data helper reports none or an empty string.
    public String getTemplateIssueURL() {
        String version = getJiraDataHelper().getJiraVersion();
        String url = null;
        if (version != null && !version.isEmpty()) {
            url = getText("urls.templateIssue", version);
        } else {
            url = getText("urls.templateIssue", "8.18.0");
        }
        return url;
    }


    // When the form posts no project keys, setFilterByProject is never called,
    // fFilterByProjectKeys stays null and the stored filter is removed from the session; it then
    // redirects to the list page and returns null.
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateFilter() {
        if (fFilterByProjectKeys == null) {
            getRequest().getSession().setAttribute(JEMH_TEMPLATES_FILTER_BY_PROJECT, null);
        }
        getRedirect(JEMH_TEMPLATE_URL);
        return null;
    }

    // Keeps the selection in the session as well as the field, so getFilterByProjectVal still sees
    // it on the page reached after the redirect.
    public void setFilterByProject(String[] projectKeys) {
        fFilterByProjectKeys = projectKeys;
        getRequest().getSession().setAttribute(JEMH_TEMPLATES_FILTER_BY_PROJECT, fFilterByProjectKeys);
    }

    // Returns null when no filter has been stored in this session; getFilteredTemplateSetsByType
    // then falls back to the global sets only.
    public String[] getFilterByProjectVal() {
        return (String[]) getRequest().getSession().getAttribute(JEMH_TEMPLATES_FILTER_BY_PROJECT);
    }

    // Resolves the list in two stages: resolveTemplatesByType covers no filter (global sets) and
    // the _ALL_ token, and only when it returns null are the keys walked one by one. For example,
    // ["_SYSTEM_", "ABC"] gives the global sets plus every set linked to project ABC.
    public UITemplateSetBean[] getFilteredTemplateSetsByType(TemplateSetType type) {
        UITemplateSetBean[] ret = null;
        String[] currentFilter  = getFilterByProjectVal();
        // First get any Global/null project filtered versions
        ret = resolveTemplatesByType(type, currentFilter);

        // Reaching this block means currentFilter is not null, because resolveTemplatesByType
        // always returns an array for a null filter, so the loop below cannot iterate over null.
        if (ret == null) {
            List<JEMHTemplateSetEntity> results = new ArrayList<JEMHTemplateSetEntity>();
            for (String key: currentFilter) {
                // Keys wrapped in underscores are tokens, not project keys; only _SYSTEM_ adds
                // anything here, and any other token is skipped without a lookup.
                if (key.startsWith("_") && key.endsWith("_")) {
                    if (key.equals(US_SYSTEM_US)) {
                        List<JEMHTemplateSetEntity> globalTemplateSets = fTemplateManager.getGlobalTemplateSetsOfType(type);
                        if (!globalTemplateSets.isEmpty()) {
                            results.addAll(globalTemplateSets);
                        }
                    }
                } else {
                    // Now search by Project
                    Project p = fProjectManager.getProjectObjByKeyIgnoreCase(key);
                    if (p != null) {
                        JEMHTemplateSetEntity[] allTemplateSets = fTemplateManager.getTemplateSets(type);
                        for (JEMHTemplateSetEntity templateSet: allTemplateSets) {
                            for (JEMHTemplateSetProjectLink projectLink: templateSet.getProjectLinks())   {
                                // The contains check stops a set that is linked to several
                                // selected projects from being listed more than once.
                                if (projectLink.getProjectKey().equals(p.getKey()) && !results.contains(templateSet)) {
                                    results.add(templateSet);
                                }
                            }
                        }
                    } else {
                        LOG.error("Unable to locate project by key [" + key + "]");
                    }
                }
            }

            // When nothing matched, ret stays null rather than becoming an empty array, so the
            // caller receives null.
            if (!results.isEmpty()) {
                ret = new UITemplateSetBean[results.size()];
                int idx = 0;
                for (JEMHTemplateSetEntity anEntity: results) {
                        UITemplateSetBean aBean = new UITemplateSetBean(anEntity);
                        fTemplateHydrationManager.updateSerializableTemplateSet( anEntity, aBean );
                        ret[idx++] = aBean;
                }
            }
        }
        return ret;
    }

    // Returns all sets of the type when any filter entry is _ALL_, the global sets when there is
    // no filter at all, and null in every other case, which tells the caller to do per-key
    // matching.
    private UITemplateSetBean[] resolveTemplatesByType(TemplateSetType type, String[] currentFilter) {
        UITemplateSetBean[] ret = null;
        if (currentFilter != null) {
            for (String filter : currentFilter) {
                if (filter.equals(US_ALL_US)) {
                    JEMHTemplateSetEntity[] filteredEntities = fTemplateManager.getTemplateSets(type);
                    ret = new UITemplateSetBean[filteredEntities.length];
                    int idx = 0;
                    for (JEMHTemplateSetEntity anEntity : filteredEntities) {
                        UITemplateSetBean aBean = new UITemplateSetBean(anEntity);
                        fTemplateHydrationManager.updateSerializableTemplateSet( anEntity, aBean );
                        ret[idx++] = aBean;
                    }
                    // A single _ALL_ entry is enough; the remaining entries are not examined.
                    break;
                }
            }
        } else {
            // No filter of _ALL_ or Project either
            // So shows templates with no Project associations
            List<JEMHTemplateSetEntity> globalTemplateSets = fTemplateManager.getGlobalTemplateSetsOfType(type);
            ret = new UITemplateSetBean[globalTemplateSets.size()];
            int idx = 0;
            for (JEMHTemplateSetEntity anEntity: globalTemplateSets) {
                UITemplateSetBean aBean = new UITemplateSetBean(anEntity);
                fTemplateHydrationManager.updateSerializableTemplateSet( anEntity, aBean );
                ret[idx++] = aBean;
            }
        }
        return ret;
    }

    public UITemplateSetBean[] getFilteredAdHocTemplateSets() {
        return getFilteredTemplateSetsByType(TemplateSetType.adhoc);
    }

    public UITemplateSetBean[] getFilteredScriptletTemplateSets() {
        return getFilteredTemplateSetsByType(TemplateSetType.scriptlet);
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doShowVelocityContext() {
        // Shows the view that lists the generic Velocity context; its keys, values and links come
        // from getGenericContextKeys, getGenericContextValue and getUrlForContextKey.
        return "show-velocity-context";
    }

    @Override
    @SupportedMethods({RequestMethod.GET})
    public String doDefault() {
        // Sets both the edit type and the form section to the template-set form before returning
        // "success".
        setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        setJemhFormSection( CUSTOM_EDIT_TYPE_TEMPLATESET);
        return "success";
    }

    // A set still referenced by a profile, an issue listener configuration or a listener transport
    // is not deleted; the references are reported as errors and the page is re-rendered. Otherwise
    // it is deleted and the browser redirected.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doDelete() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById( fId );
            List<String> listOfProjects = fAos.getProfilesUsing( entity );
            List<String> listOfListeners = fTemplateManager.getListenersUsing( entity );
            List<JEMHLsnTransportEntity> listOfTransports = fAos.getTransportsUsing( entity );
            if ((listOfTransports != null && !listOfTransports.isEmpty()) ||
                (listOfListeners != null && !listOfListeners.isEmpty()) ||
                (listOfProjects != null && !listOfProjects.isEmpty())) {
                ret = getTemplateDeleteError(entity, listOfProjects, listOfListeners,
                        listOfTransports);
            } else {
                // The CSS source id is read before the delete because the entity cannot be queried
                // afterwards; updateCssUsages then recalculates usages for that CSS source.
                int oldCss = entity.getCssStyleSource();
                fTemplateManager.delete( entity );
                fAos.updateCssUsages(oldCss);
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return ret;
    }

    // Adds one error per kind of reference, so a set used by both profiles and transports yields
    // two messages; it always returns "success" so the form is shown again with them.
    private String getTemplateDeleteError(JEMHTemplateSetEntity entity,
            List<String> listOfProjects, List<String> listOfListeners,
            List<JEMHLsnTransportEntity> listOfTransports) {
        if (listOfProjects != null && !listOfProjects.isEmpty()) {
            addError(DELETE_STR, UNABLE_TO_DELETE_TEMPLATE_SET+entity.getID()+", its still in use by the following Profiles: "+EMHStringUtils.toCSV( listOfProjects ) );
        }
        if (listOfListeners != null && !listOfListeners.isEmpty()) {
            addError(DELETE_STR, UNABLE_TO_DELETE_TEMPLATE_SET+entity.getID()+", its still in use by the following Issue Listener project configurations: "+EMHStringUtils.toCSV( listOfListeners ) );
        }
        if (listOfTransports != null && !listOfTransports.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<JEMHLsnTransportEntity> iterator = listOfTransports.iterator(); iterator.hasNext();) {
                JEMHLsnTransportEntity aTransportEntity = iterator.next();
                IJEMHTransportProvider transport = getTransportByKey(aTransportEntity.getTransportKey());
                // Each transport is described by its project mapping and transport name, for
                // example "[projectMapping=ABC, transport=Slack]"; entries are separated by ", "
                // only between items, as the hasNext check decides.
                sb.append("[projectMapping=").append(aTransportEntity.getProjectMapping().getProjectKeys()).append(", ");
                if (transport != null) {
                    sb.append("transport=").append(transport.getName());
                } else {
                    sb.append("MISSING transport?: ").append(aTransportEntity.getTransportKey());
                }
                sb.append("]");
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
            addError(DELETE_STR, UNABLE_TO_DELETE_TEMPLATE_SET+entity.getID()+", its still in use by the following Issue Listener Transports: "+sb.toString());
        }
        return "success";
    }

    // Directive-set response sets carry only a name and HTML, so only those are copied from the
    // request. Nothing happens when no entity has the id, and the result stays null.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateDirectiveSetResponseSet() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            if (entity != null) {
                entity.setName( fName );
                entity.setHtml( fHtml );
                entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
                entity.setUpdatedBy( getLoggedInUser().getKey() );
                // The creating Jira version is filled in only when empty, so older sets without it
                // gain the current version once and later edits never overwrite it.
                if (entity.getCreatedByJiraVersion() == null) {
                    entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
                }
                // Saving comes before the history version and cache refresh so both are built from
                // the stored state.
                entity.save();
                fTemplateHistoryService.createVersion( entity );
                fCacheManager.putTemplateSet( entity );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return ret;
    }

    // Rejects a negative header type with a field error and re-renders; any other value is stored,
    // with null or 0 first replaced by the default id, and the set is saved, versioned, cached and
    // the browser redirected.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateCommentHeaderSet() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            if (fCommentHeader != null && fCommentHeader < 0) {
                addError("commentHeader", "The commentHeader type was not a legal positive value");
                ret = "success";
            } else {
                // Example: a missing or 0 commentHeader becomes 1 (DEFAULT); 2 (DETAILED) is kept
                // as submitted.
                if (fCommentHeader == null || fCommentHeader == 0) {
                    // Default to Default ;)
                    fCommentHeader = Integer.parseInt(COMMENT_HEADERS[0].getId());
                }
                entity.setCommentHeader( fCommentHeader );
                entity.setName( fName );
                entity.setSubject( fSubject );
                entity.setText( fText );
                entity.setHtml( fHtml );
                entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
                entity.setUpdatedBy( getLoggedInUser().getKey() );
                if (entity.getCreatedByJiraVersion() == null) {
                    entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
                }
                entity.save();
                fTemplateHistoryService.createVersion( entity );
                fCacheManager.putTemplateSet( entity );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return ret;
    }

    // Same flow as the comment-header update but with the auto-comment choice, which is stored
    // through setCommentHeader; only name and text are copied, leaving subject and HTML untouched.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateAdHocAutoCommentSet() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            if (fAdhocAutoCommentTemplate != null && fAdhocAutoCommentTemplate < 0) {
                addError("autoCommentTemplate", "The autoCommentTemplate type was not a legal positive value");
                ret = "success";
            } else {
                if (fAdhocAutoCommentTemplate == null || fAdhocAutoCommentTemplate == 0) {
                    // Default to Default ;)
                    fAdhocAutoCommentTemplate = Integer.parseInt(ADHOC_AUTO_COMMENTS[0].getId());
                }
                entity.setCommentHeader( fAdhocAutoCommentTemplate );
                entity.setName( fName );
                entity.setText( fText );
                entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
                entity.setUpdatedBy( getLoggedInUser().getKey() );
                if (entity.getCreatedByJiraVersion() == null) {
                    entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
                }
                entity.save();
                fTemplateHistoryService.createVersion( entity );
                fCacheManager.putTemplateSet( entity );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return ret;
    }

    // Reads the id straight from the request parameter, asks the AO service to create a copy owned
    // by the current user, loads the copy's parts into the form fields with fIsEdit false, then
    // redirects to the list page.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doCopy() {
        if (!testForRedirect()) {
            HttpServletRequest req = getRequest();
            String id = req.getParameter("id");
            Integer toCopy = null;
            if (id != null) {
                toCopy = Integer.parseInt(id);
            }
            if (toCopy != null) {
                fTemplateSet = fAos.getCopyOfTemplateById( toCopy, getLoggedInUser() );
                fId = fTemplateSet.getID();
                fText = fTemplateSet.getText();
                fHtml = fTemplateSet.getHtml();
                fSubject = fTemplateSet.getSubject();
                fName = fTemplateSet.getName();
                fIsHasHtml = fHtml != null;
                fIsHasText = fText != null;
                fIsHasSubject = fSubject != null;
                fCssStyleSources = fTemplateSet.getCssStyleSource();
                // An issue event of 0 or below on the copy leaves fIssueEvent unchanged, normally
                // null for a copy request.
                if (fTemplateSet.getIssueEvent() > 0) {
                    fIssueEvent = fTemplateSet.getIssueEvent();
                }
                fIsEdit = false;
            }
            setupConfigSection();
            getRedirect(JEMH_TEMPLATE_URL);
        }
        setupConfigSection();
        return null;
    }

    // Streams the selected set as an XML attachment and returns null on success because the
    // response body is already written; an XML or write failure adds an error and returns
    // "success" so the page is shown instead.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doExport() {
        String ret = null;
        if (!testForRedirect()) {
            try {
                if (fTemplateSet == null && fId != null) {
                    fTemplateSet = fAos.getTemplateSetById(fId);
                }
                String xmlData = fTemplateHydrationManager.exportTemplateAsXml( fTemplateSet );
                if (xmlData != null) {
                    // The content length is taken from the UTF-8 bytes, not the string length,
                    // since non-ASCII characters take several bytes each.
                    byte[] data = xmlData.getBytes(StandardCharsets.UTF_8);
                    HttpServletResponse response = getResponse();
                    // Example: an issueevent set with id 42 downloads as
                    // "jemh-issueevent-template-42.xml".
                    String filename = "jemh-" + fTemplateSet.getType() + "-template-" + fTemplateSet.getID() + ".xml";
                    response.setHeader( "Content-Disposition", "attachment; filename=\"" + filename + "\"" );
                    response.setContentType( "application/octet-stream" );
                    response.setContentLength( data.length );
                    response.setStatus( 200 );
                    OutputStream os = null;
                    response.setHeader( "Content-Disposition", "attachment; filename=\"" + filename + "\"" );
                    response.setContentType( "application/octet-stream" );
                    response.setContentLength( data.length );
                    response.setStatus( 200 );
                    try {
                        os = response.getOutputStream();
                        os.write( data );
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        LOG.error("Unable to export Template due to IOException: " +e.getLocalizedMessage(), e);
                        addError("exportError", "A problem occurred during Template XML export ("+e.getLocalizedMessage()
                                +") , please check the logs and raise an issue");
                        ret = "success";
                    }
                } else {
                    addError("exportError", "Unable to generate Template export XML, please check the logs and raise an issue");
                    ret = "success";
                }
            } catch (JAXBException e) {
                LOG.error("Unable to export Template due to JAXBException: " +e.getLocalizedMessage(), e);
                addError("exportError", e.getLocalizedMessage());
                ret = "success";
            }
        }
        return ret;
    }

    // Restores template sets from uploaded XML files through a fresh TemplateHydrationManager; any
    // exception while reading or restoring becomes an error, switches the page back to import mode
    // and returns "success".
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUploadTemplateXML() {
        String ret = null;
        if (!testForRedirect()) {
            try {
                MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
                if ((mprw == null) || (!mprw.getFileNames().hasMoreElements())) {
                    // Got nothing
                } else {
                    Enumeration<String> fileNames = mprw.getFileNames();
                    if (fileNames.hasMoreElements()) {
                        // Every uploaded file is processed, and each non-empty one is restored; an
                        // empty file only adds an error and the loop carries on.
                        while (fileNames.hasMoreElements()) {
                            String fileName = fileNames.nextElement();
                            File file = mprw.getFile(fileName);
                            if (file == null) {
                                // Got nothing
                            } else {
                                LOG.debug("File is currently: " +file.getAbsolutePath()+" : underlyingFileName="+fileName);
                                String asXml = FileUtils.readFileToString( file, StandardCharsets.UTF_8 );
                                if (asXml == null || asXml.length() == 0) {
                                    addError("upload", "The upload was empty, unable to import.");
                                }
                                else {
                                    TemplateHydrationManager tm = new TemplateHydrationManager(fAos);
                                    tm.restoreTemplateFromXml( asXml );
                                    // The importOK=true parameter comes back through setImportOK,
                                    // so the list page reached by the redirect can report the
                                    // successful import.
                                    getRedirect(JEMH_TEMPLATE_URL+"?importOK=true");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                addError("uploadFail", "Failed to upload the Profile, something went wrong: "+e.getLocalizedMessage());
                if (e.getCause() != null) {
                    addError("uploadFailCause", "Caused by: "+e.getCause().getLocalizedMessage());
                }
                fIsImportAction = true;
                ret = "success";
            }
        }
        return ret;
    }

    // Boolean.valueOf yields true only for "true" in any letter case; any other value, including
    // null, gives false.
    public void setImportOK(String ok) {
        fImportOK  = Boolean.valueOf(ok).booleanValue();
    }

    public boolean isImportOK() {
        return fImportOK;
    }

    // Only switches the page into import mode; the upload itself is posted to doUploadTemplateXML.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doImport() {
        String ret = null;
        if (!testForRedirect()) {
            fIsImportAction = true;
            ret = "success";
        }
        return ret;
    }

    public boolean isImportAction()  {
        return fIsImportAction;
    }

    // Directive-set responses are edited as HTML only, so the subject and text editors are turned
    // off.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditDirectiveSetResponse() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasSubject = false;
            fIsHasText = false;
            fIsHasHtml = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditCommentHeaderSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = false;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditAdhocAutoCommentSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasSubject = false;
            fIsHasText = true;
            fIsHasHtml = false;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Creates a comment-header set of the chosen header type; the manager receives no transport,
    // and fCommentHeader may still be null when none was submitted.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddCommentHeaderSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.commentHeader , getLoggedInUser(), fCommentHeader );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddDirectiveSetResponse() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.directiveSetResponse , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Validates the event id, copies every part and the CSS source onto the set, saves it, updates
    // CSS usages, records a version and refreshes the cache. Any exception is logged, added as an
    // error and rethrown to the framework.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateIssueEventSet() throws Exception {
        String ret = null;
        try {

        String baseUrl = super.getApplicationProperties().getString("jira.baseurl");
        LOG.info("Attempted Redirect Base URL for update Issue Event: "+ baseUrl);
        if (!testForRedirect()) {
            final String logMessage = "TemplateSet info = Name: "+fName+" Id: "+fId+", ";
            LOG.info("Attempted Licensing Redirect...");
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            LOG.info("Passed Licensing Redirect...");
            // The id must be positive and resolvable by getEventName; a deleted or unknown event
            // makes getEventName return null and is reported as an error.
            if (fIssueEvent != null && fIssueEvent > 0) {
                boolean exists = getEventName(fIssueEvent) != null;
                if (!exists) {
                    String msg = logMessage+"The issueEvent ["+fIssueEvent+"] could not be found.";
                    LOG.error(msg);
                    addError("issueEvent", msg);
                    ret = "success";
                } else {
                    // The previous CSS source is captured before it is overwritten so
                    // updateCssUsages can adjust the usage of both the old and the new source.
                    int oldCss = entity.getCssStyleSource();
                    entity.setIssueEvent( fIssueEvent );
                    entity.setName( fName );
                    entity.setSubject( fSubject );
                    entity.setText( fText );
                    entity.setHtml( fHtml );
                    entity.setCssStyleSource( fCssStyleSources );
                    entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
                    entity.setUpdatedBy( getLoggedInUser().getKey() );
                    if (entity.getCreatedByJiraVersion() == null) {
                        entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
                    }
                    LOG.info(logMessage + "Attempting to Update TemplateSet entity...");
                    entity.save();
                    LOG.info(logMessage + "Passed Update TemplateSet. entity...");
                    LOG.info(logMessage + "Attempting CSS Update Set URL Redirect...");
                    fAos.updateCssUsages(entity, oldCss);
                    LOG.info(logMessage + "Passed CSS Update Set URL Redirect...");
                    fTemplateHistoryService.createVersion( entity );
                    JEMHCachedTemplate cachedTemplate = fCacheManager.putTemplateSet( entity );
                    // The cache is read back after the put; a cached subject that differs from the
                    // one just submitted stops the request with an IllegalStateException, which
                    // the outer catch logs and rethrows. A null cached subject passes this check.
                    if (cachedTemplate.getSubject() != null && !cachedTemplate.getSubject().equals(fSubject)) {
                        String msg = logMessage+"TemplateSet Cache #" +entity.getID() +" didnt update, got ["+cachedTemplate.getSubject().replaceAll("\n", " ").replaceAll("\r", "");
                        LOG.error(msg);
                        addError("Template Cache", msg);
                        throw new IllegalStateException(msg);
                    }
                    LOG.info(logMessage + "Attempting Template Set URL Redirect to "+baseUrl+JEMH_TEMPLATE_URL+"...");
                    String redirectResult = getRedirect(JEMH_TEMPLATE_URL);
                    LOG.info(logMessage + "Redirect result = "+redirectResult+ " Template Set URL Redirect to "+baseUrl+JEMH_TEMPLATE_URL+"...");
                }
            } else {
                String msg = logMessage+"The issueEvent was not a legal positive value";
                LOG.error(msg);
                addError("issueEvent", msg);
                ret = "success";
            }
        } else {
            String msg = "The JEMH License has a problem!";
            LOG.error(msg);
            addError("license", msg);
        }
        } catch (Exception e) {
            String msg = "Unexpected" + e.getClass() + " Exception!";
            addError("Save Fail Cause", msg);
            LOG.error(msg, e);
            throw e;
        }
        return ret;
    }

    // Switches the page into the user-macro editor; the text shown comes from
    // getUserMacrosForEdit.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditUserMacros() {
        String ret = null;
        if (!testForRedirect()) {
            fIsEdit = true;
            setCustomEditType("editusermacros");
            setJemhFormSection("editusermacros");
            ret = "success";
        }
        return ret;
    }

    // Accepts macro text only if rendering it against the generic context leaves nothing but
    // whitespace, since a macro library should only define macros. Accepted or null text is saved
    // in the audit config entity and the cache, then the browser is redirected.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateUserMacros() {
        String ret = null;
        if (!testForRedirect()) {
            setJemhFormSection( "template-macros" );
            if (fText != null) {
                try {
                    // The placeholder base URL only satisfies the renderer's signature; only the
                    // rendered output length matters here.
                    String postRenderedContent = fVelocityManager.getEncodedBodyForContent( fText, "http://fakehost", fGenericContext);
                    int len = postRenderedContent.trim().length();
                    // Any non-blank output, for example stray text outside a macro definition, is
                    // rejected and the editor is shown again with the submitted text kept in
                    // fText.
                    if (len > 0) {
                        addErrorMessage("The Macro had characters after parsing, it should be empty! : "+postRenderedContent.trim());
                        ret = "success";
                    } else {
                        JEMHAuditConfigEntity auditConfig = fAos.getAuditConfigEntity();
                        auditConfig.setUserMacros( fText );
                        fAos.saveAuditConfigEntity( auditConfig );
                        fCacheManager.setUserMacros( fText );
                        // The redirect carries the section and the form token so the macros tab
                        // reopens.
                        getRedirect("/secure/admin/jemh/JEMHTemplates.jspa?section=template-macros&atl_token="+getFormToken());
                    }
                } catch (Exception e) {
                    // Messages containing the velocity manager's exception marker are reported as
                    // macro errors, and any other failure with the "characters after parsing"
                    // wording.
                    if (e.getLocalizedMessage().contains( fVelocityManager.getExceptionMsg() )) {
                        addErrorMessage("The Macro encountered an error. " +e.getLocalizedMessage());
                    } else {
                        addErrorMessage("The Macro had characters after parsing, it should be empty! : "+e.getLocalizedMessage());
                    }
                    ret = "success";
                }
            } else {
                // Clear it down
                JEMHAuditConfigEntity auditConfig = fAos.getAuditConfigEntity();
                auditConfig.setUserMacros( fText );
                fAos.saveAuditConfigEntity( auditConfig );
                fCacheManager.setUserMacros( fText );
                getRedirect("/secure/admin/jemh/JEMHTemplates.jspa?section=template-macros&atl_token="+getFormToken());
            }
        }
        return ret;
    }

    // Loads the set for editing and decides which parts to show: the default email transport, or
    // none named, gets subject, text and HTML, while any other transport reports which templates
    // it needs.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditIssueEventSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            if (fTransportKey == null || fTransportKey.equals("default-email")) {
                fIsHasText = true;
                fIsHasHtml = true;
                fIsHasSubject = true;
            } else {
                IJEMHTransportProvider transport = getTransport( fTransportKey );
                fIsHasSubject = transport.needsSubjectTemplate();
                fIsHasHtml = transport.needsHtmlTemplate();
                fIsHasText = transport.needsTextTemplate();
            }
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Loads the set and opens the history section; it returns "success" even when testForRedirect
    // reported true.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doViewTemplateHistory() {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            setJemhFormSection("template-history");
        }
        return "success";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditUserEventSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            if (fTransportKey == null || fTransportKey.equals("default-email")) {
                fIsHasText = true;
                fIsHasHtml = true;
                fIsHasSubject = true;
            } else {
                IJEMHTransportProvider transport = getTransport( fTransportKey );
                fIsHasSubject = transport.needsSubjectTemplate();
                fIsHasHtml = transport.needsHtmlTemplate();
                fIsHasText = transport.needsTextTemplate();
            }
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Creates an issue-event set for the chosen transport; an unknown transport key is logged and
    // treated as the default email transport.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doAddIssueEventSet() throws IOException {
        if (!testForRedirect()) {
            IJEMHTransportProvider transport = null;
            if (fTransportKey != null && !fTransportKey.equals("default-email")) {
                transport = getTransportByKey( fTransportKey );
                if (transport == null) {
                    LOG.error("The transport [" +fTransportKey+ "] could not be found, reverting to default email templates.");
                }
            }
            if (transport == null) {
                int defaultTheme;
                // The ids match getCssStyleSources: "Jsd" gives -2, DEFAULT (JSD), and everything
                // else gives 0, DEFAULT (JIRA). Sets for other transports always get 0.
                if (fThemeSelect.equals("Jsd")) {
                    defaultTheme = -2;
                } else if (fThemeSelect.equals("Jira")) {
                    defaultTheme = 0;
                } else {
                    defaultTheme = 0;
                }
                fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.issueevent , getLoggedInUser(), fIssueEvent, defaultTheme );
            } else {
                fTemplateSet = fTemplateManager.createTemplateSetEntity( transport, TemplateSetType.issueevent , getLoggedInUser(), fIssueEvent, 0 );
            }
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Same transport resolution as doAddIssueEventSet, but for user events, with no theme argument
    // and fUserEvent defaulting to 0 (USER_CREATED) when unset.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doAddUserEventSet() throws IOException {
        if (!testForRedirect()) {
            IJEMHTransportProvider transport = null;
            if (fTransportKey != null && !fTransportKey.equals("default-email")) {
                transport = getTransportByKey( fTransportKey );
                if (transport == null) {
                    LOG.error("The transport [" +fTransportKey+ "] could not be found, reverting to default email templates.");
                }
            }
            if (transport == null) {
                fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.userEvent, getLoggedInUser(), fUserEvent );
            } else {
                fTemplateSet = fTemplateManager.createTemplateSetEntity( transport, TemplateSetType.userEvent , getLoggedInUser(), fUserEvent );
            }
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Asks the module factory for the providers on every call, unlike getTransport, which reuses
    // the list cached by getTransports; returns null when no key matches.
    private IJEMHTransportProvider getTransportByKey(String key) {
        List<IJEMHTransportProvider> providers = fJEMHModuleFactory.getTransportProviders();
        IJEMHTransportProvider match = null;
        if (providers != null) {
            for (IJEMHTransportProvider aTransport: providers) {
                if (aTransport.getKey().equals( key )) {
                    match = aTransport;
                    break;
                }
            }
        }
        return match;
    }

    // Forward sets carry subject, text, HTML and a CSS source; here the cache is refreshed before
    // the history version is written.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateForwardSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            int oldCss = entity.getCssStyleSource();
            entity.setCssStyleSource( fCssStyleSources );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fAos.updateCssUsages(entity, oldCss);
            fCacheManager.putTemplateSet( entity );
            fTemplateHistoryService.createVersion( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditForwardSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = true;
            fIsHasSubject = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Both forward and status-notification sets are only created when isSupportEnabled reports
    // true; otherwise nothing is created and the action still returns null.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddForwardSet() throws IOException {
        if (!testForRedirect()) {
            if (isSupportEnabled() ) {
                fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.forward , getLoggedInUser(), 0 );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddStatusNotificationSet() throws IOException {
        if (!testForRedirect()) {
            if (isSupportEnabled() ) {
                fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.statusNotification , getLoggedInUser(), 0 );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return null;
    }

    // When support is disabled the set is not loaded and the flags stay false, but "success" is
    // still returned with the template-set edit type.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditStatusNotificationSet() {
        String ret = null;
        if (!testForRedirect()) {
            if ( isSupportEnabled() ) {
                fTemplateSet = fTemplateManager.getTemplateSetById( fId );
                fIsEdit = true;
                fIsHasText = true;
                fIsHasHtml = true;
                fIsHasSubject = true;
            }
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateStatusNotificationSet() {
        if (!testForRedirect()) {
            if (isSupportEnabled() ) {
                JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
                entity.setName( fName );
                entity.setSubject( fSubject );
                entity.setText( fText );
                entity.setHtml( fHtml );
                entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
                entity.setUpdatedBy( getLoggedInUser().getKey() );
                if (entity.getCreatedByJiraVersion() == null) {
                    entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
                }
                entity.save();
                fTemplateHistoryService.createVersion( entity );
                fCacheManager.putTemplateSet( entity );
                getRedirect(JEMH_TEMPLATE_URL);
            }
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddAdHocSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.adhoc , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddAdhocAutoCommentSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.adhocAutoComment , getLoggedInUser(), fAdhocAutoCommentTemplate );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditAdHocSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = true;
            fIsHasSubject = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddUserCreationSignupSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.userSignup , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateUserSignupSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateUserEventSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Besides saving the parts and CSS source, ad hoc sets are scoped to the submitted project
    // keys, which is what the project filter on the list page matches.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateAdHocSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            entity.setCssStyleSource( fCssStyleSources );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            fTemplateManager.createProjectLinksForTemplate(entity, fScopedProjectKeys);
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddThreadMatchRejectSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.threadMatchReject , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditThreadMatchRejectForm() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = true;
            fIsHasSubject = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Scriptlets keep only a name and HTML body and, like ad hoc sets, take project links from
    // fScopedProjectKeys after saving.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateScriptlet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fCacheManager.putTemplateSet( entity );
            fTemplateHistoryService.createVersion( entity );
            fTemplateManager.createProjectLinksForTemplate(entity, fScopedProjectKeys);
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Scriptlets are edited as HTML only, so the subject and text editors are turned off.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditScriptlet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = false;
            fIsHasHtml = true;
            fIsHasSubject = false;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddScriptlet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.scriptlet , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateThreadMatchRejectSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            entity.setCssStyleSource( fCssStyleSources );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditWebForm() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = false;
            fIsHasHtml = true;
            fIsHasSubject = false;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    // Web forms store a subject and HTML but no text part, matching the flags set by
    // doEditWebForm.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateWebForm() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddWebForm() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.webform , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Hint sets store every part; the method name differs from the add and edit actions, which are
    // named after "Hint".
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateHintOgramSet() {
        if (!testForRedirect()) {
            JEMHTemplateSetEntity entity = fTemplateManager.getTemplateSetById(fId);
            entity.setName( fName );
            entity.setSubject( fSubject );
            entity.setText( fText );
            entity.setHtml( fHtml );
            entity.setUpdated( new Timestamp(System.currentTimeMillis()) );
            entity.setUpdatedBy( getLoggedInUser().getKey() );
            if (entity.getCreatedByJiraVersion() == null) {
                entity.setCreatedByJiraVersion( getJiraDataHelper().getJiraVersion() );
            }
            entity.save();
            fTemplateHistoryService.createVersion( entity );
            fCacheManager.putTemplateSet( entity );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditHintSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = true;
            fIsHasSubject = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditUserSignupSet() {
        String ret = null;
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.getTemplateSetById( fId );
            fIsEdit = true;
            fIsHasText = true;
            fIsHasHtml = true;
            fIsHasSubject = true;
            ret = "success";
            setCustomEditType(CUSTOM_EDIT_TYPE_TEMPLATESET);
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doAddHintSet() throws IOException {
        if (!testForRedirect()) {
            fTemplateSet = fTemplateManager.createTemplateSetEntity( null, TemplateSetType.hintNotification , getLoggedInUser(), 0 );
            getRedirect(JEMH_TEMPLATE_URL);
        }
        return null;
    }

    // Returns null instead of an empty list when no directive set uses the template, so the page
    // can test a single condition.
    public List<String> getDirectiveSetsUsing( UITemplateSetBean ts ) {
        JEMHTemplateSetEntity e = fAos.getTemplateSetById(ts.getID());
        List<String> dirsets = fTemplateManager.getDirectiveSetsUsing(e);
        if (dirsets != null) {
            if (dirsets.isEmpty()) dirsets = null;
        }
        return dirsets;
    }

    // Wraps the entity in a hydrated UI bean and delegates to the bean overload, which re-reads
    // the entity by its id.
    public List<String> getProfilesUsing( JEMHTemplateSetEntity tse ) {
        UITemplateSetBean tsb = new UITemplateSetBean(tse);
        fTemplateHydrationManager.updateSerializableTemplateSet( tse, tsb );
        return getProfilesUsing(tsb);
    }

    public List<String> getProfilesUsing( UITemplateSetBean ts ) {
        JEMHTemplateSetEntity e = fAos.getTemplateSetById(ts.getID());
        List<String> profiles = fTemplateManager.getProfilesUsing(e);
        if (profiles != null) {
            if (profiles.isEmpty()) profiles = null;
        }
        return profiles;
    }

    public List<String> getListenersUsing( UITemplateSetBean ts ) {
        JEMHTemplateSetEntity e = fAos.getTemplateSetById(ts.getId());
        List<String> listeners = fTemplateManager.getListenersUsing(e);
        if (listeners != null) {
            if (listeners.isEmpty()) listeners = null;
        }
        return listeners;
    }

    // Wraps each listener transport entity in a UI bean; returns null when the manager returns
    // null or an empty list.
    public List<UITransportBean> getTransportsUsing( UITemplateSetBean ts ) {
        JEMHTemplateSetEntity tsEntity = fAos.getTemplateSetById(ts.getId());
        List<JEMHLsnTransportEntity> transports =  fTemplateManager.getTransportsUsing( tsEntity );
        List<UITransportBean> tsBeans = null;
        if (transports != null) {
            if (!transports.isEmpty()) {
                tsBeans = new ArrayList<>();
                for (JEMHLsnTransportEntity e: transports) {
                    tsBeans.add(new UITransportBean(e));
                }
            }
        }
        return tsBeans;
    }

    // Looks the listener mapping up by project key and returns its id, or null when no mapping
    // exists.
    public Integer getListenerByName(String name) {
        JEMHLsnProjMapping mapping = fAos.getListenerProjectMappingByProjectKey(name);
        if (mapping != null) {
            return mapping.getID();
        }
        return null;
    }

    // Returns the ids of ISSUE_EVENTS in table order; the option getters below do the same for
    // their own tables.
    public String[] getIssueEventOptions() {
        String[] ret = new String[ISSUE_EVENTS.length];
        for (int i = 0; i < ISSUE_EVENTS.length; i++) {
            ret[i] = ISSUE_EVENTS[i].getId();
        }
        return ret;
    }

    public String[] getUserEventOptions() {
        String[] ret = new String[USER_EVENTS.length];
        for (int i = 0; i < USER_EVENTS.length; i++) {
            ret[i] = USER_EVENTS[i].getId();
        }
        return ret;
    }

    public String[] getCommentHeaderOptions() {
        String[] ret = new String[COMMENT_HEADERS.length];
        for (int i = 0; i < COMMENT_HEADERS.length; i++) {
            ret[i] = COMMENT_HEADERS[i].getId();
        }
        return ret;
    }

    public String[] getAdhocAutoCommentOptions() {
        String[] ret = new String[ADHOC_AUTO_COMMENTS.length];
        for (int i = 0; i < ADHOC_AUTO_COMMENTS.length; i++) {
            ret[i] = ADHOC_AUTO_COMMENTS[i].getId();
        }
        return ret;
    }

    // Lists every event type Jira knows as id/name pairs, including custom ones.
    public KeyValueBean[] getEventTypes() {
        List<KeyValueBean> kvb = new ArrayList<>();
        Set<Long> idsWeHave = new HashSet<>();
        EventTypeManager etm = ComponentAccessor.getEventTypeManager();
        Collection<EventType> eventTypes = etm.getEventTypes();
        for (EventType eventType : eventTypes) {
            if (!idsWeHave.contains( eventType.getId() )) {
                KeyValueBean aBean = new KeyValueBean( eventType.getId().toString(), eventType.getName() );
                kvb.add( aBean );
            }
        }

        // Ids are compared as numbers, not strings, so 10 sorts after 9 rather than after 1.
        kvb.sort(Comparator.comparingInt(kvBean -> Integer.parseInt(kvBean.getId())));

        KeyValueBean[] ret = new KeyValueBean[kvb.size()];
        return kvb.toArray(ret);
    }

    public KeyValueBean[] getUserEventTypes() {
        return USER_EVENTS;
    }

    public KeyValueBean[] getCommentHeaders() {
        return COMMENT_HEADERS;
    }

    public KeyValueBean[] getAdhocAutoComments() {
        return ADHOC_AUTO_COMMENTS;
    }

    // Compares the id against the table length (18), so ids 0 to 17 count as standard; 99999999
    // and any larger custom id do not.
    public boolean isStandardEvent (int event) {
        return event < ISSUE_EVENTS.length;
    }

    // Returns null for an id the mapping utility rejects and logs it as a deleted event, so
    // callers can treat null as "no such event".
    public String getEventName(int id) {
        String name = null;
        try {
            name = fJiraMailTemplateMappingUtil.getIssueEventName( id );
        } catch (IllegalArgumentException iae) {
            LOG.warn( "The Event ID "+id+" has been deleted, JEMH TemplateSets are affected." );
        }
        return name;
    }

    // Fetches every set of the type with no transport filter and a third argument of 0, hydrating
    // each into a UI bean; the typed getters below only choose the type.
    private UITemplateSetBean[] getTemplateBeans( TemplateSetType type ) {
        JEMHTemplateSetEntity[] e = fTemplateManager.getTemplateSets(null, type, 0);
        UITemplateSetBean[] beans = new UITemplateSetBean[e.length];
        for (int i = 0; i < e.length; i++) {
            UITemplateSetBean bean = new UITemplateSetBean( e[i]);
            fTemplateHydrationManager.updateSerializableTemplateSet( e[i], bean );
            beans[i] = bean;
        }
        return beans;
    }

    public UITemplateSetBean[] getCommentHeaderTemplateSets() {
        return getTemplateBeans( TemplateSetType.commentHeader );
    }

    public UITemplateSetBean[] getHintOgramTemplateSets() {
        return getTemplateBeans( TemplateSetType.hintNotification );
    }

    public UITemplateSetBean[] getIssueEventTemplateSets() {
        return getTemplateBeans( TemplateSetType.issueevent );
    }

    public UITemplateSetBean[] getForwardTemplateSets() {
        return getTemplateBeans( TemplateSetType.forward );
    }

    public UITemplateSetBean[] getWebForms() {
        return getTemplateBeans( TemplateSetType.webform );
    }

    public UITemplateSetBean[] getUserSignupTemplateSets() {
        return getTemplateBeans( TemplateSetType.userSignup );
    }

    public UITemplateSetBean[] getUserEventTemplateSets() {
        return getTemplateBeans( TemplateSetType.userEvent );
    }

    public UITemplateSetBean[] getAdHocTemplateSets() {
        return getTemplateBeans( TemplateSetType.adhoc );
    }

    public UITemplateSetBean[] getStatusNotificationTemplateSets() {
        return getTemplateBeans( TemplateSetType.statusNotification );
    }

    public UITemplateSetBean[] getThreadMatchRejectTemplateSets() {
        return getTemplateBeans( TemplateSetType.threadMatchReject );
    }

    public UITemplateSetBean[] getDirectiveSetResponseTemplateSets() {
        return getTemplateBeans( TemplateSetType.directiveSetResponse );
    }

    public UITemplateSetBean[] getScriptlets() {
        return getTemplateBeans( TemplateSetType.scriptlet );
    }

    public UITemplateSetBean[] getAdhocAutoCommentTemplateSets() {
        return getTemplateBeans( TemplateSetType.adhocAutoComment );
    }

    // Fetches providers only while the field is null; because an empty result is stored as null, a
    // later call asks the module factory again.
    public List<IJEMHTransportProvider> getTransports() {
        if (fTransportProviders == null) {
            fTransportProviders = fJEMHModuleFactory.getTransportProviders();
        }
        if (fTransportProviders != null) {
            if (fTransportProviders.isEmpty()) {
                fTransportProviders = null;
            }
        }
        return fTransportProviders;
    }

    // Linear search by key over getTransports; null when there are no providers or no key matches.
    public IJEMHTransportProvider getTransport( String transportId ) {
        IJEMHTransportProvider transport = null;
        List<IJEMHTransportProvider> providers = getTransports();
        if (providers != null) {
            for (IJEMHTransportProvider aTransportProvider: providers) {
                if (aTransportProvider.getKey().equals( transportId )) {
                    transport = aTransportProvider;
                    break;
                }
            }
        }
        return transport;
    }

    @HtmlSafe
    public List<String> getGenericContextKeys() {
        List<String> keys = new ArrayList<>();
        keys.addAll( fGenericContext.keySet() );
        Collections.sort( keys );
        return keys;
    }

    @HtmlSafe
    public String getUrlForContextKey(String key) {
        String ret = null;
        Object o = fGenericContext.get(key);
        if (o != null) {
            String asName = o.getClass().getName();
            // A JDK proxy's class name says nothing about what it wraps; its toString, e.g.
            // "com.x.Foo@1a2b", gives "com.x.Foo".
            if (asName.startsWith("com.sun.proxy.$Proxy")) {
                String clazzStr = o.toString();
                int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    asName = clazzStr.substring( 0, atIdx );
                }
            }
            ret = getUrlFrom(asName);
        }
        return ret;
    }

    // Maps a class name to a documentation page: a base chosen by package prefix plus the name
    // with dots turned into slashes and ".html" appended, or, for names with no base, a fixed page
    // for a few known classes.
    private String getUrlFrom(String name) {
        String ret = null;
        if (name != null) {
            // Text from the first '$' on is dropped, so inner or generated class names fall back
            // to their outer class.
            if (name.indexOf('$') != -1) {
                name = name.substring(0, name.indexOf('$'));
            }
            // The implementation name is replaced by its interface, which is what the Jira API
            // docs describe.
            if (name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl")) {
                name = "com.atlassian.jira.datetime.DateTimeFormatter";
            }

            String baseurl = null;
            if (name.equals( "com.opensymphony.util.TextUtils" )) {
                baseurl = "https://code.google.com/p/oscore/source/browse/trunk/src/java";
            } else if (name.startsWith("com.atlassian.core.")) {
                baseurl = "https://docs.atlassian.com/atlassian-core/5.0.8/atlassian-core/apidocs/";
            } else if (name.startsWith("com.atlassian.plugin.")) {
                baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
            } else if (name.startsWith("com.atlassian.soy")) {
                baseurl = null;
            } else if (name.startsWith("com.atlassian.")) {
                baseurl = "https://docs.atlassian.com/jira/"+fSystemConfigHelper.getJiraApiVersion()+"/";
            } else if (name.startsWith("java.")) {
                baseurl = "https://docs.oracle.com/javase/8/docs/api/";
            } else if (name.startsWith("org.apache.velocity.")) {
                baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
            } else if (name.startsWith("org.apache.commons.lang.")) {
                baseurl = "http://commons.apache.org/proper/commons-lang/javadocs/api-2.6/";
            } else if (name.startsWith("javax.mail.")) {
                baseurl = "https://javaee.github.io/javamail/docs/api/";

            }

            if (baseurl != null) {
                // Example: "java.util.HashMap" with the Java SE base becomes base +
                // "java/util/HashMap.html".
                ret = baseurl + name.replace( '.', '/' )+".html";
            } else {
                // Classes with no package base are matched by exact name; the plugin's own
                // implementations point at their API interfaces, and any other name returns null.
                String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
                switch (name) {
                    case "com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils":
                        ret = "http://vendor-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
                        break;
                    case "com.atlassian.soy.impl.DefaultSoyTemplateRenderer":
                        ret = "https://packages.atlassian.com/content/repositories/atlassian-public/com/atlassian/soy/soy-template-renderer-api/6.0.0/soy-template-renderer-api-6.0.0-javadoc.jar";
                        break;
                    case "com.rentavan.jira.emh.velocity.JemhDateUtils":
                        ret = "http://vendor-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager":
                        ret = "http://vendor-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultJEMHClassAccessor":
                        ret = "http://vendor-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHClassAccessor.html";
                        break;
                    case "com.rentavan.jira.emh.service.security.SafeTextUtils":
                        ret = "http://vendor-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/ISafeTextUtils.html";
                        break;
                    case "com.rentavan.jira.emh.service.security.SafeGroupManager":
                        ret = "https://docs.atlassian.com/software/jira/docs/api/"+fSystemConfigHelper.getJiraApiVersion()+"/com/atlassian/jira/security/groups/RequestCachingGroupManager.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectSchemaFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectSchemaFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeAttributeFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeAttributeFacade.html";
                        break;
                    case "com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectFacadeImpl":
                        ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectFacade.html";
                        break;
                    default:
                        LOG.debug("Could not retrieve URL for Context Key: ["+name+"] Setting URL to null");
                        break;
                }
            }
        }
        return ret;
    }

    @HtmlSafe
    public String getGenericContextValue(String key) {
        String name = null;
        Object o = fGenericContext.get(key);
        if (o != null) {
            String nameStr = o.getClass().getCanonicalName();
            // If a proxy's toString has no '@' after its first character, name stays null and null
            // is returned.
            if (nameStr.startsWith("com.sun.proxy.$Proxy")) {
                String clazzStr = o.toString();
                int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    name = clazzStr.substring( 0, atIdx );
                }
            }
            else {
                name = nameStr;
            }

            if (name != null && name.startsWith("com.rentavan")) {
                switch (name) {
                    case "com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils":
                        name = "com.rentavan.jira.emh.api.IJEMHVelocityContextUtils";
                        break;
                    case "com.rentavan.jira.emh.velocity.JemhDateUtils":
                        name = "com.rentavan.jira.emh.api.util.IJEMHVelocityDateUtil";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager":
                        name = "com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultJEMHClassAccessor":
                        name = "com.rentavan.jira.emh.api.util.IJEMHClassAccessor";
                        break;
                    case "com.rentavan.jira.emh.service.security.SafeTextUtils":
                        name = "com.rentavan.jira.emh.api.util.ISafeTextUtils";
                        break;
                    case "com.rentavan.jira.emh.service.security.SafeGroupManager":
                        name = "com.rentavan.jira.emh.service.security.SafeGroupManager";
                        break;
                    default:
                        LOG.debug("Unexpected value for Context Key: ["+name+"]");
                        name = "Unexpected Context Key: ["+name+"]";
                        break;
                }
            }
        } else {
            // A missing or null value is shown as "(null) really".
            name = "(null) really";
        }
        return name;
    }

    @HtmlSafe
    public String getGenericContextValueAsString(String key) {
        Object o = fGenericContext.get(key);
        String name;
        if (o != null) {
            name = o.toString();
            int atIdx = name.indexOf('@');
            if (atIdx > 0) {
                name = name.substring( 0, atIdx );
            }
        }
        else {
            name = "(null) really";
        }
        return name;
    }

    @HtmlSafe
    public String getGlobalMacros() {
        String macros = fAos.getGlobalMacros();
        if(macros == null || macros.length() == 0) {
            macros = "(none)";
        }
        return htmlEncode(macros);
    }

    @HtmlSafe
    public String getJiraEmailMacros() {
        String macros = null;
        if (fJiraHomeTemplateDir != null && new File(fJiraHomeTemplateDir, MACROS_VM).exists()) {
            try (InputStream is = new FileInputStream( new File(fJiraHomeTemplateDir, MACROS_VM) )){
                if(is != null) {
                    macros = IOUtils.toString(is,StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                LOG.error("Could not get JIRA email macros",e);
            }
        } else {
            try(InputStream is = ComponentAccessor.class.getClassLoader().getResourceAsStream(LEGACY_MACROS_VM_PATH) ) {
                if(is != null) {
                    macros = IOUtils.toString(is,StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                LOG.error("Could not get JIRA email macros",e);
            }
        }
        if(macros == null || macros.length() == 0) {
            macros = "(none)";
        }
        return htmlEncode(macros);
    }

    @HtmlSafe
    public String getJiraEmailMacros(final String path) {
        String macros = null;
        String fullPath = "/templates/email/html/includes/" + path;
        try (InputStream is = ComponentAccessor.class.getClassLoader().getResourceAsStream(fullPath) ) {
            if(is != null) {
                macros = IOUtils.toString(is,StandardCharsets.UTF_8);
            } else {
                macros = "<I>ooops, it seems this version of JIRA doesnt have '<B>"+fullPath+"</B></i>\n Please Report an issue by raising a support ticket @ https://vendor-support.example/servicedesk/customer/portal/1/group/1/create/4";
            }
        } catch (IOException e) {
            LOG.error("Unabelt load getJiraEmailMacros: "+e.getLocalizedMessage());
        }
        if(macros == null || macros.length() == 0) {
            macros = "(none)";
        }
        return htmlEncode(macros);
    }

    @HtmlSafe
    public String getUserMacros() {
        IJEMHCachedUserMacro macroObj = fCacheManager.getUserMacros();
        String macros = null;
        if (macroObj != null) {
            macros = macroObj.getUserMacros();
        }
        if(macros == null || macros.length() == 0) {
            macros = "(none)";
        }
        return htmlEncode(macros);
    }

    @HtmlSafe
    public String getUserMacrosForEdit() {
        String macros = null;
        if (fText != null) {
            macros = fText;
        } else {
            IJEMHCachedUserMacro macroObj = fCacheManager.getUserMacros();
            if (macroObj != null) {
                macros = macroObj.getUserMacros();
            }
        }
        if (macros != null) {
            macros = htmlEncode(macros);
        }
        return macros;
    }

    @HtmlSafe
    public String getCommentPreviewText() {
        // Supplies fixed sample wiki markup from LoremIpsumCommentFactory for previewing comment
        // templates.
        return LoremIpsumCommentFactory.getWikiMarkup();
    }

    // Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
    public void setCssStyleSource(String id) {
        fCssStyleSources = Integer.parseInt( id );
    }

    // The three built-in CSS choices: -1 for no CSS, 0 for the Jira default and -2 for the JSD
    // default, the ids doAddIssueEventSet also uses.
    public KeyValueBean[] getCssStyleSources() {
        ArrayList<KeyValueBean> arr = new ArrayList<>();
        arr.add( new KeyValueBean("-1","No CSS") );
        arr.add( new KeyValueBean("0","DEFAULT (JIRA)") );
        arr.add( new KeyValueBean("-2","DEFAULT (JSD)") );
        return arr.toArray(new KeyValueBean[0]);
    }

    // Turns every stored theme into an id/name pair, with the numeric id as a string.
    public KeyValueBean[] getCssThemes() {
        ArrayList<KeyValueBean> arr = new ArrayList<>();
        UIThemeBean[] allThemes = getAllThemes();
        for (UIThemeBean allTheme : allThemes) {
            int id = allTheme.getID();
            String name = allTheme.getName();
            arr.add(new KeyValueBean(String.valueOf(id), name));
        }
        return arr.toArray(new KeyValueBean[0]);
    }

    // True when the string equals the decimal int value of any Jira event type id, for example
    // "10"; null input returns false without querying.
    public boolean isEventExists(String event) {
        boolean exists = false;
        if (event != null) {
            final Collection<EventType> evt = ComponentAccessor.getEventTypeManager().getEventTypes();
            for (EventType evType: evt) {
                final Long id = evType.getId();
                if (event.equals(""+id.intValue())) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    // Wraps each stored theme entity in a UI bean, keeping the order returned by the AO service.
    public UIThemeBean[] getAllThemes() {
        JEMHThemeEntity[] allThemes = fAos.getAllThemes();
        UIThemeBean[] ret = new UIThemeBean[allThemes.length];
        for (int i = 0; i < allThemes.length; i++) {
            ret[i] = new UIThemeBean(allThemes[i]);

        }
        return ret;
    }

    // The theme actions below call the AO service directly without testForRedirect, then prepare
    // the config section and show the page.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doCreateThemeCss() {
        fAos.createTheme( fThemeName, fThemeCss );
        setupConfigSection();
        return "success";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doDeleteAllThemes() {
        fAos.deleteAllThemes();
        setupConfigSection();
        return "success";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doDeleteThemeCss() {
        fAos.deleteThemeById( fThemeId );
        setupConfigSection();
        return "success";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEditThemeCss() {
        setupConfigSection();
        return "success";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdateThemeCss() {
        fAos.updateThemeById( fThemeId, fThemeName, fThemeCss );
        setupConfigSection();
        return "success";
    }

    // Copies the theme for the current user and shows the page only when the copy exists;
    // otherwise it returns null. The config section is prepared in both cases.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doCopyThemeCss() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHThemeEntity copyOfCssById =
                    fAos.getCopyOfCssById( fThemeId, getLoggedInUser() );
            if (copyOfCssById != null) {
                fIsEdit = false;
                ret = "success";
            }
        }
        setupConfigSection();
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doImportThemeCss() {
        setupConfigSection();
        return "success";
    }

    // Same flow as doUploadTemplateXML, but restores themes from XML and redirects to the CSS
    // section.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUploadThemeCssXml() {
        String ret = null;
        if (!testForRedirect()) {
            try {
                MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
                if ((mprw == null) || (!mprw.getFileNames().hasMoreElements())) {
                    // Got nothing
                } else {
                    Enumeration<String> fileNames = mprw.getFileNames();
                    if (fileNames.hasMoreElements()) {
                        while (fileNames.hasMoreElements()) {
                            String fileName = fileNames.nextElement();
                            File file = mprw.getFile(fileName);
                            if (file == null) {
                                // Got nothing
                            } else {
                                LOG.debug("File is currently: " +file.getAbsolutePath()+" : underlyingFileName="+fileName);
                                String asXml = FileUtils.readFileToString( file, StandardCharsets.UTF_8 );
                                if (asXml == null || asXml.length() == 0) {
                                    addError("upload", "The upload was empty, unable to import.");
                                }
                                else {
                                    TemplateHydrationManager tm = new TemplateHydrationManager(fAos);
                                    tm.restoreCssFromXml( asXml );
                                    getRedirect(JEMH_TEMPLATE_URL+"?importOK=true&section=template-css");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                addError("uploadFail", "Failed to upload the Css, something went wrong: "+e.getLocalizedMessage());
                if (e.getCause() != null) {
                    addError("uploadFailCause", "Caused by: "+e.getCause().getLocalizedMessage());
                }
                fIsImportAction = true;
                ret = "success";
            }
        }
        return ret;
    }

    // Creates a theme from each non-empty uploaded file's raw CSS and re-renders the page instead
    // of redirecting.
    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUploadRawThemeCss() {
        String ret = null;
        if (!testForRedirect()) {
            try {
                MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
                if ((mprw == null) || (!mprw.getFileNames().hasMoreElements())) {
                    // Got nothing
                } else {
                    Enumeration<String> fileNames = mprw.getFileNames();
                    if (fileNames.hasMoreElements()) {
                        while (fileNames.hasMoreElements()) {
                            String fileName = fileNames.nextElement();
                            File file = mprw.getFile(fileName);
                            if (file == null) {
                                // Got nothing
                            } else {
                                LOG.debug("File is currently: " +file.getAbsolutePath()+" : underlyingFileName="+fileName);
                                String cssContent = FileUtils.readFileToString( file, StandardCharsets.UTF_8 );
                                if (cssContent == null || cssContent.length() == 0) {
                                    addError("upload", "The upload was empty, unable to import.");
                                }
                                else {
                                    // The theme is named after the upload entry, e.g. entry "file"
                                    // gives "Import_of_file".
                                    fAos.createTheme("Import_of_"+fileName, cssContent);
                                    setupConfigSection();
                                    ret = "success";
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                addError("uploadFail", "Failed to upload the Profile, something went wrong: "+e.getLocalizedMessage());
                if (e.getCause() != null) {
                    addError("uploadFailCause", "Caused by: "+e.getCause().getLocalizedMessage());
                }
                fIsImportAction = true;
                ret = "success";
            }
        }
        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doExportThemeCss() {
        String ret = null;
        if (!testForRedirect()) {
            JEMHThemeEntity theme = fAos.getThemeById( fThemeId );
            TemplateHydrationManager tm = new TemplateHydrationManager(fAos);
            try {
                ThemeBean bean = tm.getSerializableCss(theme);
                String xmlData = tm.exportCssAsXml( theme );
                if (xmlData != null) {
                    byte[] data = xmlData.getBytes(StandardCharsets.UTF_8);
                    HttpServletResponse response = getResponse();
                    // Example: theme "Blue" with id 3 downloads as "jemh-Blue-template-3.xml".
                    String filename = "jemh-" + bean.getName() + "-template-" + theme.getID() + ".xml";
                    response.setHeader( "Content-Disposition", "attachment; filename=\"" + filename + "\"" );
                    response.setContentType( "application/octet-stream" );
                    response.setContentLength( data.length );
                    response.setStatus( 200 );
                    OutputStream os = response.getOutputStream();
                    os.write( data );
                    os.flush();
                    os.close();
                } else {
                    addError("exportError", "Unable to generate Css export XML, please check the logs and raise an issue");
                    ret = "success";
                }
            } catch (JAXBException e) {
                LOG.error("Unable to export CSS due to JAXBException: " +e.getLocalizedMessage(), e);
                addError("exportError", e.getLocalizedMessage());
                ret = "success";
            } catch (IOException e) {
                LOG.error("Unable to export CSS due to IOException: " +e.getLocalizedMessage(), e);
                addError("exportError", "A problem occurred during Template XML export ("+e.getLocalizedMessage()
                        +") , please check the logs and raise an issue");
                ret = "success";
            }
        }
        return ret;
    }

    // Reports whether Jira Service Management is installed and licensed, through the application
    // authorization service.
    public boolean isServiceDeskInstalledAndLicensed() {
        return fApplicationAuthorization.isApplicationInstalledAndLicensed(ApplicationKeys.SERVICE_DESK);
    }

    public void setCssThemeStyle(String cssStyle) {
        fCssStyle = cssStyle;
    }

    public String getCssThemeStyle() {
        return fCssStyle;
    }

    public void setThemeName(String themeName) {
        fThemeName = themeName;
    }

    public String getThemeName() {
        return fThemeName;
    }

    public void setThemeCss(String themeCss) {
        fThemeCss = themeCss;
    }

    public void setThemeId(int themeId) {
        fThemeId = themeId;
    }

    public void setThemeSelect(String themeSelect) {
        fThemeSelect = themeSelect;
    }

    public UIThemeBean getThemeBean(int id) {
        return new UIThemeBean(fAos.getThemeById(id));
    }

    public UIThemeBean getThemeBean() {
         return new UIThemeBean(fAos.getThemeById(fThemeId));
    }

    // Reads the bundled default JSD CSS from the classpath so the create-theme form can offer it;
    // returns null when the resource is missing or cannot be read.
    public String showJsdCssForCreateCss() {
        String cssLocation = "templates/com/rentavan/jira/jemh/email/theme/css/defaultjsd.css";
        String ret = null;
        try (InputStream is = getClass().getClassLoader().getResourceAsStream( cssLocation )) {
            if (is != null) {
                ret = IOUtils.toString(is,StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOG.error("failed to read css file: " + cssLocation);
        }

        return ret;
    }

    // True when any link's project key equals the given key exactly, case included; null links
    // give false.
    public boolean isProjectLinkedToTemplate(List<TemplateSetProjectLinkBean> links, String projectKey) {
        boolean selected = false;
        if (links != null) {
            for (TemplateSetProjectLinkBean link: links) {
                if (link.getProjectKey().equals( projectKey )) {
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }

}
