/*
 * Backs the admin screen that edits one Nagios configuration belonging to a profile, checks the
 * submitted values against Jira, and saves them. The request first calls setNagiosConfigId, which
 * loads the configuration entity, its parent configuration and profile, and the cached
 * ProfileBean. The form setters then fill the pending fields, each passed through getNulled except
 * the checkbox. doExecute and doEdit only show the form. doUpdate runs validateUpdate, copies
 * every pending field onto the entity, persists it and redirects. The read-side getters all rely
 * on the profile state that setNagiosConfigId loaded, so it must run first.
 */
package com.rentavan.jira.emh.ui.action.fp;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.JEMHTabActionSupport;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Handles all aspects of configuring the fp check.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHNagiosFP extends JEMHTabActionSupport {

    private static final long serialVersionUID = -4253682219052488854L;

    private final static String FIELD_NAME_PROJECT = "nagiosProject";

    // Services are injected once and marked transient so the action's serialized form carries no
    // service references.
    private final transient IJEMHActiveObjectService fAos;
    private final transient JiraDataAccessor fJiraDataHelper;
    private final transient JiraStaticAccessor fAccessor;
    private final transient IJEMHSystemConfigHelper fConfigHelper;
    private final transient IJEMHAdviceManager fAdviceManager;
    private final transient IJEMHCacheManager fJemhCacheManager;

    // These four stay null until setNagiosConfigId is called with a positive id.
    private transient JEMHNagiosConfigurationEntity fNagiosConfiguration;
    private transient JEMHProfileEntity fProfile;
    private transient JEMHConfigEntity fConfiguration;
    private transient ProfileBean fProfileBean;

    // Stays 0 when no id, an empty id or a non-positive id was supplied.
    private int fNagiosConfigurationId = 0;
    // Read by the template through isEditAction to decide whether the edit form is rendered.
    private boolean fIsEditAction = false;

    // Pending form values, held here until doUpdate copies them onto the entity after validation
    // passes.
    private String fSearchFilterIgnoresStatuses;
    private String fFromEmailAddressRegexps;
    private String fUnresolvedMatchTimeLimit;
    private String fNagiosProject;
    private String fNagiosComponents;
    private String fNagiosReporter;
    private String fResolvedWorkflowResolution;
    private String fNotificationTypes;
    private boolean fAutoCloseOrphanOkMessages;
    private String fResolvedWorkflowAction;

    @SuppressWarnings("javadoc")
    public JEMHNagiosFP( 
            final JiraStaticAccessor accessor,
            final JEMHDataService dataService,
            final IJEMHActiveObjectService aos,
            final JiraDataAccessor jiraDataAccessor,
            @ComponentImport final PluginLicenseManager plm, 
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension, 
            final IJEMHVelocityManager velocityManager,
            final IJEMHCacheManager jemhCacheManager,
            final IJEMHAdviceManager adviceManager) {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fAccessor = accessor;
        fAos = aos;
        fJiraDataHelper = jiraDataAccessor;
        // Taken from the base class, so it can only be read after the super constructor has run.
        fConfigHelper = getConfigHelper();
        setCustomEditType("nagios");
        fJemhCacheManager = jemhCacheManager;
        fAdviceManager = adviceManager;
    }

    @Override
    public String getTabClassAddition(final String tabName) {
        // Only the "profiles" tab gets the selected style: "profiles" yields "aui-nav-selected",
        // and any other name yields an empty string.
        return tabName.equals("profiles") ? "aui-nav-selected" : "";
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    @Override
    public String doExecute() {
        // Setting the flag before setupConfigSection makes the template render the form rather
        // than a read-only view.
        fIsEditAction = true;
        setupConfigSection();
        return SUCCESS;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    public String doEdit() {
        // Same behaviour as doExecute, exposed as a separate GET command.
        return doExecute();
    }
    
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdate() {
        String ret = null;
        // Precondition: setNagiosConfigId must already have loaded an entity. If it has not, the
        // message shows 0 or the non-positive id that was given.
        if (null == fNagiosConfiguration) {
            throw new IllegalArgumentException("NagiosConfig not found/set: " + fNagiosConfigurationId);
        }
        // Errors are collected rather than thrown, so the entity is left untouched if any check
        // fails.
        validateUpdate();
        if (!getHasErrors()) {
            fNagiosConfiguration.setSearchFilterIgnoresStatuses(fSearchFilterIgnoresStatuses);
            fNagiosConfiguration.setFromEmailAddressRegexps(fFromEmailAddressRegexps);
            fNagiosConfiguration.setUnresolvedIssueTimeLimit(fUnresolvedMatchTimeLimit);
            fNagiosConfiguration.setNagiosProject(fNagiosProject);
            fNagiosConfiguration.setNagiosComponents(fNagiosComponents);
            // The reporter is looked up by key first and then by username, and the user's key is
            // stored either way. For example, entering a username stores that user's key. The raw
            // text is kept only when neither lookup finds a user.
            ApplicationUser nagiosReporterUser = ComponentAccessor.getUserManager().getUserByKey(fNagiosReporter);
            if (nagiosReporterUser != null) {
                fNagiosConfiguration.setNagiosReporter(nagiosReporterUser.getKey());
            } else {
            	nagiosReporterUser = ComponentAccessor.getUserManager().getUserByName(fNagiosReporter);
                fNagiosConfiguration.setNagiosReporter((nagiosReporterUser != null) ? nagiosReporterUser.getKey() : fNagiosReporter);
            }
            fNagiosConfiguration.setResolvedWorkflowAction(fResolvedWorkflowAction);
            fNagiosConfiguration.setResolvedWorkflowResolution(fResolvedWorkflowResolution);
            fNagiosConfiguration.setNotificationTypes(fNotificationTypes);
            fNagiosConfiguration.setAutoCloseOrphanOkMessages(fAutoCloseOrphanOkMessages);
            // The profile is passed along with the entity so the save is tied to the owning
            // profile.
            fAos.saveJEMHConfigEntity(fNagiosConfiguration, fProfile);
            // Returns to the profile's configuration view on the same form section, carrying the
            // XSRF token. The method then returns null, because the redirect replaces a view
            // result.
            String url = "/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId="
                    + fProfile.getID() + "&section=" + getJemhFormSection() + "&atl_token=" + getFormToken();
            getRedirect(url);
        } else {
            // On any validation error the same form is shown again, with the submitted values and
            // field errors.
            fIsEditAction = true;
            ret = SUCCESS;
        }
        return ret;
    }

    // Integer.parseInt throws NumberFormatException on non-numeric text. Null, empty or
    // non-positive ids load nothing.
    public void setNagiosConfigId(final String value) {
        if (null != value && value.length() > 0) {
            fNagiosConfigurationId = Integer.parseInt(value);
            if (fNagiosConfigurationId > 0) {
                // Walks from the Nagios entity to its configuration, then to the profile, then to
                // the cached ProfileBean. The getters further down read from that cached bean, not
                // from the entity.
                fNagiosConfiguration = fAos.getNagiosConfigurationById(fNagiosConfigurationId);
                fConfiguration = fNagiosConfiguration.getConfiguration();
                fProfile = fConfiguration.getJEMHProfileEntity();
                fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());
            }
        }
    }

    /**
     * @return whether the edit form is to be shown
     */
    public boolean isEditAction() {
        return fIsEditAction;
    }

    // Each check adds its own field error and none returns early, so one submission can report
    // several problems at once.
    private void validateUpdate() {
        if (fFromEmailAddressRegexps != null) {
            // Items are split on commas without trimming, so spaces become part of each pattern.
            // For "a.*,b(" the first item compiles and the second reports a syntax error.
            String[] addresses = fFromEmailAddressRegexps.split(",");
            for (String address : addresses) {
                try {
                    Pattern.compile(address);
                } catch (PatternSyntaxException pse) {
                    addError("fromEmailAddressRegexps", "The regexp (" + address + ") is not valid: "
                            + pse.getLocalizedMessage());
                }
            }
        }

        // The component check and the workflow-action check below need this project, and both are
        // skipped when it is null.
        Project resolvedRuntimeProject = null;
        if (null != fNagiosProject) {
            resolvedRuntimeProject = fJiraDataHelper.getProjectByNameOrKey(fNagiosProject);
            if (null == resolvedRuntimeProject) {
                addError(FIELD_NAME_PROJECT, "The Project (" + fNagiosProject
                        + ") could not be found, name or ID match failure.");
            }
        }

        // Each configured name is compared case-insensitively with the project's component names,
        // without trimming. With components "Web" and "DB", the input "web,DB" passes, but "Web,
        // DB" fails on " DB".
        if (null != fNagiosComponents && null != resolvedRuntimeProject) {
            Collection<ProjectComponent> allComponents = resolvedRuntimeProject.getProjectComponents();
            if (!allComponents.isEmpty()) {
                for (String configuredComponent : fNagiosComponents.split(",")) {
                    ProjectComponent projectComponent = null;
                    for (ProjectComponent candidate : allComponents) {
                        if (candidate.getName().equalsIgnoreCase(configuredComponent)) {
                            projectComponent = candidate;
                            break;
                        }
                    }
                    if (projectComponent == null) {
                        addError("nagiosComponents", "The component (" + configuredComponent
                                + ") is not a valid for project [" + resolvedRuntimeProject.getName() + "], choices: "
                                + EMHStringUtils.toCSV(allComponents));
                    }
                }
            } else {
                // When the project has no components, any non-empty component list is rejected as
                // a whole.
                addError("nagiosComponents", "Project [" + resolvedRuntimeProject.getKey()
                        + "] does not have any components set");
            }
        }
        // A non-null reporter passes only if it matches a user by key or by username, which is the
        // same pair of lookups doUpdate uses.
        if (fNagiosReporter != null) {
            if (fAccessor.getUserManager().getUserByKey(fNagiosReporter) == null
                    && fAccessor.getUserManager().getUserByName(fNagiosReporter) == null) {
                addError("nagiosReporter", "The Nagios Reporter was not found by Username or Key: "
                        + fNagiosReporter);
            }
        }
        if (fUnresolvedMatchTimeLimit != null) {
            // The duration is parsed only to check its format, using the JVM default locale. The
            // parsed value is discarded, and the raw text is what gets stored.
            JiraDurationUtils jdu = fConfigHelper.getJiraDurationUtils(ComponentAccessor.getJiraAuthenticationContext());
            try {
                @SuppressWarnings("unused")
				Long parsedDuration = jdu.parseDuration(fUnresolvedMatchTimeLimit, Locale.getDefault());
            } catch (InvalidDurationException e) {
                addError("unresolvedIssueMatchTimeLimit", "It appears the duration format given ("
                        + fUnresolvedMatchTimeLimit
                        + ") is not legal: " + e.getLocalizedMessage());
            }
        }
        ActionDescriptor matchedAction = null;
        // Looks through every workflow in the project's workflow scheme and stops at the first one
        // that has an action with this exact name. The action is rejected only if no workflow in
        // the scheme has it.
        if (resolvedRuntimeProject != null && fResolvedWorkflowAction != null) {
            Scheme scheme = ComponentAccessor.getWorkflowSchemeManager().getSchemeFor(resolvedRuntimeProject);
            Iterable<JiraWorkflow> activeWorkflows = fAccessor.getWorkflowManager().getWorkflowsFromScheme(scheme);
            for (JiraWorkflow aWorkflow : activeWorkflows) {
                Collection<ActionDescriptor> foundActions = aWorkflow.getActionsByName(fResolvedWorkflowAction);
                if (!foundActions.isEmpty()) {
                    matchedAction = foundActions.iterator().next();
                    break;
                }
            }
            if (matchedAction == null) {
                addError("resolvedWorkflowAction", "The provided workflow action [" + fResolvedWorkflowAction
                        + "] is not valid for project ["
                        + resolvedRuntimeProject.getKey()
                        + "]");
            }
        }

        // A resolution is mandatory. A missing one produces an error listing every available
        // resolution, and a given one must be found by the ResolutionManager.
        ResolutionManager resolutionMgr = ComponentAccessor.getComponentOfType(ResolutionManager.class);
        if (fResolvedWorkflowResolution != null) {
            Resolution foundResolution = resolutionMgr.getResolution(fResolvedWorkflowResolution);
            if (foundResolution == null) {
                addError("resolvedWorkflowResolution",
                        getText("rest.resolution.error.not.found", fResolvedWorkflowResolution));
            }
        } else {
            addError("resolvedWorkflowResolution",
                    "A resolution needs to be specified, choices: "
                            + EMHStringUtils.toCSV(resolutionMgr.getResolutions()));
        }
    }

    public List<Resolution> getResolutions() {
        // Supplies the form's list of resolution choices, fetched fresh from Jira on each call.
        return ComponentAccessor.getComponentOfType(ResolutionManager.class).getResolutions();
    }

    /**
     * @return the configuration
     */
    public ConfigurationBean getConfiguration() {
        // These getters dereference fProfileBean and fProfile, so they fail unless
        // setNagiosConfigId has loaded a positive id.
        return fProfileBean.getConfiguration();
    }

    public int getProfileID() {
        return fProfile.getID();
    }

    public NagiosFPConfigBean getNagiosConfiguration() {
        return fProfileBean.getConfiguration().getNagiosConfiguration();
    }

    public void setSearchFilterIgnoresStatuses(String value) {
        fSearchFilterIgnoresStatuses = getNulled(value);
    }

    public void setFromEmailAddressRegexps(String value) {
        fFromEmailAddressRegexps = getNulled(value);
    }

    public void setUnresolvedMatchTimeLimit(String value) {
        fUnresolvedMatchTimeLimit = getNulled(value);
    }

    public void setNagiosProject(String value) {
        fNagiosProject = getNulled(value);
    }

    public void setNagiosComponents(String value) {
        fNagiosComponents = getNulled(value);
    }

    public void setNagiosReporter(String value) {
        fNagiosReporter = getNulled(value);
    }

    public void setResolvedWorkflowAction(String value) {
        fResolvedWorkflowAction = getNulled(value);
    }

    public void setResolvedWorkflowResolution(String value) {
        fResolvedWorkflowResolution = getNulled(value);
    }

    public void setNotificationTypes(String value) {
        fNotificationTypes = getNulled(value);
    }

    public void setAutoCloseOrphanOkMessages(String value) {
        // Only the text "on", which an HTML checkbox sends by default, sets the flag. When the box
        // is unticked and not sent, the setter is not called and the field stays false.
        fAutoCloseOrphanOkMessages = value.equals("on");
    }

    // getOKPhrases and getRelatedPhrases split a phrase set by isOkPhrase, so each phrase lands in
    // exactly one of the two lists. A null set or a null phrase list gives an empty list.
    public List<NagiosPhraseBean> getOKPhrases(NagiosPhraseSetBean phraseSet) {
        List<NagiosPhraseBean> ok = new ArrayList<NagiosPhraseBean>();
        if (phraseSet != null && phraseSet.getPhrases() != null) {
            List<NagiosPhraseBean> all = phraseSet.getPhrases();
            for (NagiosPhraseBean nagiosPhraseBean : all) {
                if (nagiosPhraseBean.isOkPhrase()) {
                    ok.add(nagiosPhraseBean);
                }
            }
        }
        return ok;
    }

    // Holds the complement of getOKPhrases: every phrase whose isOkPhrase is false.
    public List<NagiosPhraseBean> getRelatedPhrases(NagiosPhraseSetBean phraseSet) {
        List<NagiosPhraseBean> related = new ArrayList<NagiosPhraseBean>();
        if (phraseSet != null && phraseSet.getPhrases() != null) {
            List<NagiosPhraseBean> all = phraseSet.getPhrases();
            for (NagiosPhraseBean nagiosPhraseBean : all) {
                if (!nagiosPhraseBean.isOkPhrase()) {
                    related.add(nagiosPhraseBean);
                }
            }
        }
        return related;
    }

    @HtmlSafe
    public String highlightSpaces(String s) {
        if (s != null) {
            // Each single space becomes its own highlighted underscore span, and other characters
            // are passed through as they are. For example, "a  b" turns into "a", then two spans,
            // then "b". HtmlSafe keeps Velocity from escaping the markup that is added.
            return s.replaceAll(" ", "<span class='jemh-nagios-highlight-spaces'>_</span>");
        }
        return null;
    }

    public String getIssueTypeIconUri(String issueTypeNameOrId) {
        // Delegates to the data accessor, which accepts either an issue type name or an id.
        return fJiraDataHelper.getIssueTypeIconUri(issueTypeNameOrId);
    }

    public String getPriorityIconUri(String pNameOrId) {
        return fJiraDataHelper.getPriorityIconUri(pNameOrId);
    }

    /**
     * @return the profileBean
     */
    public ProfileBean getProfileBean() {
        return fProfileBean;
    }

    public int getTotalMappingAdvisories() {
        // Counts advisories for the cached profile bean, not for the entity being edited.
        return fAdviceManager.getTotalAdvisories(fProfileBean);
    }

    public int getProjectMappingsCount() {
        // Gives 0 when the configuration has no project mapping list, rather than failing on null.
        int result = 0;
        List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
        if (projectMappings != null) {
            result = projectMappings.size();
        }
        return result;
    }
}
