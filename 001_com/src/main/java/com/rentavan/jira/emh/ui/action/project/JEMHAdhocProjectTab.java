/*
 * Serves a Jira project-administration tab for viewing and editing ad-hoc notification settings,
 * either for one project or for the global defaults. Setters take the submitted values.
 * setProjectKey also checks that the caller is a system or project admin, then loads that
 * project's stored bean. doUpdate validates the submitted role ids, group names and user names,
 * resolves them into Jira objects, and writes the bean through the active-object service. It then
 * mirrors the bean into the ad-hoc component accessor and redirects back to the tab. View getters
 * read from the global bean when fGlobalSettings is set and from the project bean otherwise.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.condition.AdHocNotificationComponentAccessor;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The class allows both GET and POST; each action method below narrows this to the one method it
 * accepts.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class JEMHAdhocProjectTab extends AbstractJEMHProjectTabAction {
    private static final Logger LOG = Logger.getLogger(JEMHAdhocProjectTab.class);

    // Every redirect after a change goes here with the current projectKey appended, so the tab
    // reloads for the same project.
    private static final String ACTION_PATH = "/secure/jemh/project/JEMHAdhocProjectTab.jspa";

    // Set only in setProjectKey, after the admin check passes; the persist, redirect, template and
    // JSD methods all read it.
    private transient Project fProject;
    private transient IJEMHActiveObjectService fAo;
    private transient ProjectRoleManager fRoleManager;
    private transient GroupManager fGroupManager;
    private transient UserManager fUserManager;
    // Loaded in setProjectKey and may be null when the project has no stored settings, which is
    // why the project-mode getters check for null.
    private transient ProjectAdHocSecurityBean fProjectSecurityBean;
    // Read once in the constructor; every global-mode getter and a global doUpdate work on this
    // instance.
    private transient ProjectAdHocSecurityBean fGlobalSecurityBean;
    private transient JiraAuthenticationContext fJac;
    private transient AdHocNotificationComponentAccessor fAdHocComponentAccessor;
    private transient IJEMHTemplateManager fTemplateManager;
    private transient DefaultAdHocNotificationConfigManager fAdHocConfigManager;
    private transient CustomFieldManager fCustomFieldManager;

    // Name of a ConfigurationSource constant; doUpdate passes it to valueOf.
    private String fSource;
    // Role ids as decimal strings, one per selected role.
    private String[] fRoles;
    // Comma-separated group names as typed; also echoed back by getGroupsAsCsv when the form is
    // redisplayed.
    private String fGroupsCsv;
    // Comma-separated user names as typed; also echoed back by getUsersAsCsv on redisplay.
    private String fUsersCsv;
    // True selects the global defaults instead of the project's settings; set by doShowGlobalEdit
    // or setConfigType("global").
    private boolean fGlobalSettings;
    // Selected cc-handling option strings; an empty array means "none" was chosen.
    private String[] fCcHandling;
    // Raw custom field ids submitted for the cc-handling fields; doUpdate resolves them through
    // the custom field manager.
    private String fCcHandlingNonJiraUsersCF;
    private String fCcHandlingJiraUsersCF;

    public JEMHAdhocProjectTab(@ComponentImport ProjectRoleManager roleManager, IJEMHActiveObjectService ao,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            AdHocNotificationComponentAccessor adhocComponentAccessor, JEMHDataService dataService,
            JiraDataAccessor jiraDataAccessor, JiraStaticAccessor jsa, IJEMHTemplateManager templateManager,
            DefaultAdHocNotificationConfigManager configManager, @ComponentImport PluginLicenseManager plm,
            IJEMHVelocityManager velocityManager) {
        // Shared services go to the superclass. The group manager, user manager, authentication
        // context and custom field manager are fetched statically instead of injected.
        super(roleManager, ao, globalPermissionManager, dataService, jiraDataAccessor, jsa, plm, velocityManager);
        this.fAo = ao;
        this.fRoleManager = roleManager;
        this.fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
        this.fUserManager = ComponentAccessor.getUserManager();
        this.fJac = ComponentAccessor.getJiraAuthenticationContext();
        this.fTemplateManager = templateManager;
        this.fAdHocConfigManager = configManager;
        this.fGlobalSecurityBean = fAo.getGlobalAdHocSecurity();
        this.fAdHocComponentAccessor = adhocComponentAccessor;
        this.fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        // Marks "adhoc" as the active tab of the project tab set.
        setCurrentTab("adhoc");
    }

    @SupportedMethods(RequestMethod.GET)
    public String doDefault() {
        String ret = null;
        boolean enabled = isSupportEnabled();
        // When support is disabled, a redirect to "/" is issued and null is returned instead of
        // "success".
        if (!enabled) {
            getRedirect("/");
        } else {
            ret = "success";
        }
        return ret;
    }

    @SupportedMethods(RequestMethod.GET)
    public String doShowEdit() {
        LOG.info("showEdit");
        // Edit mode is turned on, then only isProjectAdmin is tested for the logged-in user; a
        // failing check throws SecurityException.
        setEditMode(true);
        final ApplicationUser authUser = fJac.getLoggedInUser();
        if (isProjectAdmin(authUser)) {
            // we can continue, authorized
        } else {
            throw new SecurityException(
                    "You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
        }
        return "success";
    }

    @SupportedMethods(RequestMethod.GET)
    public String doShowGlobalEdit() {
        LOG.info("showEdit");
        setEditMode(true);
        final ApplicationUser authUser = fJac.getLoggedInUser();
        // Global defaults need a system admin. fGlobalSettings is set only after the check passes,
        // so a refused request never switches the getters to global mode.
        if (isSystemAdmin(authUser)) {
            // we can continue, authorized
        } else {
            throw new SecurityException(
                    "You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
        }
        fGlobalSettings = true;
        return "success";
    }

    public boolean isGlobalSettings() {
        return this.fGlobalSettings;
    }

    public boolean isAdhocEnabled() {
        return fAdHocComponentAccessor.isIssueAdHocEnabled();
    }

    // Switches the project to its own settings. Only the source changes on the bean; its role,
    // group and user lists are passed on unchanged.
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doUseProjectSettings() {
        assertProjectAdmin();
        // A project with nothing stored gets a new empty bean here, so the switch still persists a
        // record.
        if (fProjectSecurityBean == null) {
            fProjectSecurityBean = new ProjectAdHocSecurityBean();
        }
        fProjectSecurityBean.setConfigurationSource(ProjectAdHocSecurityBean.ConfigurationSource.project);
        // The bean is stored, then the same bean is pushed to the component accessor so its copy
        // matches what was stored.
        fAo.setProjectAdHocSecurity(fProject, fProjectSecurityBean);
        fAdHocComponentAccessor.setProjectAdHocSecurity(fProject.getKey(), fProjectSecurityBean);
        // Returns null after issuing the redirect, so no view result name is given.
        getRedirect(ACTION_PATH + "?projectKey=" + fProject.getKey());
        return null;
    }

    // Passes when the logged-in user is a system admin or an admin of the current project;
    // otherwise throws SecurityException.
    private void assertProjectAdmin() throws SecurityException {
        final ApplicationUser authUser = fJac.getLoggedInUser();
        if (isSystemAdmin(authUser) || isProjectAdmin(authUser)) {
            // we can continue, authorized
        } else {
            throw new SecurityException(
                    "You are so no authorized for that operation, PROJECT ADMIN or SYSTEM admin required.");
        }
    }

    // Mirror of doUseProjectSettings with the source set to global. The project's own lists stay
    // on the bean it passes on.
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doUseGlobalSettings() {
        assertProjectAdmin();
        if (fProjectSecurityBean == null) {
            fProjectSecurityBean = new ProjectAdHocSecurityBean();
        }
        fProjectSecurityBean.setConfigurationSource(ProjectAdHocSecurityBean.ConfigurationSource.global);
        fAo.setProjectAdHocSecurity(fProject, fProjectSecurityBean);
        fAdHocComponentAccessor.setProjectAdHocSecurity(fProject.getKey(), fProjectSecurityBean);
        getRedirect(ACTION_PATH + "?projectKey=" + fProject.getKey());
        return null;
    }

    // On success, persists the bean for the chosen scope and redirects, returning null. On
    // validation failure, returns "success" so the form is shown again with the submitted text and
    // the errors added by validateUpdate.
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdate() throws IllegalAccessException {
        // assertProjectAdmin is the first gate; the block below narrows it, so global updates need
        // a system admin even when the caller is a project admin.
        assertProjectAdmin();
        LOG.info("update");
        final ApplicationUser authUser = fJac.getLoggedInUser();
        if (fGlobalSettings) {
            if (isSystemAdmin(authUser)) {
                // we can continue, authorized
            } else {
                throw new IllegalAccessException(
                        "You are not authorized for that. Only system admins can update the JEMH AdHoc global default settings");
            }
        } else {
            if (isProjectAdmin(authUser) || isSystemAdmin(authUser)) {
                // we can continue, authorized
            } else {
                throw new IllegalAccessException(
                        "You are not authorized for that. Only project administrators/system admins can update JEMH AdHoc Project settings");
            }
        }

        String ret = null;

        // validateUpdate reports every unknown entry first, so the resolution loops below can drop
        // unresolvable entries without adding errors.
        if (validateUpdate()) {
            ProjectAdHocSecurityBean securityBean;
            if (fGlobalSettings) {
                securityBean = fGlobalSecurityBean;
            } else {
                securityBean = fProjectSecurityBean;
            }
            // Reached when a project has no stored settings; a fresh bean is filled in and saved.
            if (securityBean == null) {
                securityBean = new ProjectAdHocSecurityBean();
            }
            // "project" maps to ConfigurationSource.project and "global" to
            // ConfigurationSource.global. A value matching no constant makes valueOf throw
            // IllegalArgumentException, and a null value makes it throw NullPointerException.
            securityBean.setConfigurationSource(ProjectAdHocSecurityBean.ConfigurationSource.valueOf(fSource));
            // No roles selected clears the roles with null rather than an empty list; the other
            // lists below follow the same rule.
            if (fRoles != null && fRoles.length > 0) {
                List<ProjectRole> roles = new ArrayList<>();
                for (String fRole : fRoles) {
                    final ProjectRole aRole = fRoleManager.getProjectRole(Long.valueOf(fRole.trim()));
                    if (aRole != null) {
                        roles.add(aRole);
                    }
                }
                securityBean.setRoles(roles);
            } else {
                securityBean.setRoles(null);
            }
            if (fGroupsCsv != null && fGroupsCsv.trim().length() > 0) {
                // Example: "alpha, beta" splits to "alpha" and " beta"; each is trimmed before
                // lookup, giving two group lookups.
                final String[] arr = fGroupsCsv.split(",");
                List<Group> groups = new ArrayList<>();
                for (String s : arr) {
                    final Group aGroup = fGroupManager.getGroup(s.trim());
                    if (aGroup != null) {
                        groups.add(aGroup);
                    }
                }
                securityBean.setGroups(groups);
            } else {
                securityBean.setGroups(null);
            }
            if (fUsersCsv != null && fUsersCsv.trim().length() > 0) {
                final String[] arr = fUsersCsv.split(",");
                List<ApplicationUser> users = new ArrayList<>();
                for (String s : arr) {
                    // Users are resolved by user name, not by user key; getUsernameForKey handles
                    // the key direction for the view.
                    final ApplicationUser aUser = fUserManager.getUserByName(s.trim());
                    if (aUser != null) {
                        users.add(aUser);
                    }
                }
                securityBean.setUsers(users);
            } else {
                securityBean.setUsers(null);
            }
            // A null array clears the handling. The empty array produced by choosing "none"
            // becomes an empty list instead.
            if (fCcHandling != null) {
                securityBean.setCcHandling(Arrays.asList(fCcHandling));
            } else {
                securityBean.setCcHandling(null);
            }
            // A blank id clears the field. An id that matches no custom field leaves whatever
            // field the bean already held.
            if (fCcHandlingJiraUsersCF != null && fCcHandlingJiraUsersCF.trim().length() > 0) {
                CustomField customField = fCustomFieldManager.getCustomFieldObject(fCcHandlingJiraUsersCF.trim());
                if (customField != null) {
                    securityBean.setHandlingJiraUsersCF(customField);
                }
            } else {
                securityBean.setHandlingJiraUsersCF(null);
            }
            if (fCcHandlingNonJiraUsersCF != null && fCcHandlingNonJiraUsersCF.trim().length() > 0) {
                CustomField customField = fCustomFieldManager.getCustomFieldObject(fCcHandlingNonJiraUsersCF.trim());
                if (customField != null) {
                    securityBean.setHandlingNonJiraUsersCF(customField);
                }
            } else {
                securityBean.setHandlingNonJiraUsersCF(null);
            }
            // Persists to the chosen scope, then mirrors the same bean into the component accessor
            // for that scope.
            if (!fGlobalSettings) {
                fAo.setProjectAdHocSecurity(fProject, securityBean);
                fAdHocComponentAccessor.setProjectAdHocSecurity(fProject.getKey(), securityBean);
            } else {
                fAo.setGlobalAdHocSecurity(securityBean);
                fAdHocComponentAccessor.setGlobalAdHocSecurity(securityBean);
            }
            // The redirect uses fProject even for global updates, so a projectKey is needed in
            // both modes.
            getRedirect(ACTION_PATH + "?projectKey=" + fProject.getKey());
        } else {
            ret = "success";
        }
        return ret;
    }

    // Collects every problem instead of stopping at the first, so all bad entries are reported at
    // once under the form fields usersCsv, groupsCsv and roles.
    private boolean validateUpdate() {
        boolean valid = true;
        if (fUsersCsv != null && fUsersCsv.trim().length() > 0) {
            String[] split = fUsersCsv.split(",");
            for (String s : split) {
                if (fUserManager.getUserByName(s.trim()) == null) {
                    addError("usersCsv", "User not found: " + s.trim());
                    valid = false;
                }
            }
        }
        if (fGroupsCsv != null && fGroupsCsv.trim().length() > 0) {
            String[] split = fGroupsCsv.split(",");
            for (String s : split) {
                if (fGroupManager.getGroup(s.trim()) == null) {
                    addError("groupsCsv", "Group not found: " + s.trim());
                    valid = false;
                }
            }
        }
        // Non-numeric and unknown role ids get different messages. "abc" yields "Role id is not a
        // number id=abc", and a numeric id with no role yields "Role not found: id=" followed by
        // the id.
        if (fRoles != null && fRoles.length > 0) {
            for (String fRole : fRoles) {
                try {
                    final Long roleId = Long.valueOf(fRole);
                    if (fRoleManager.getProjectRole(roleId) == null) {
                        addError("roles", "Role not found: id=" + fRole);
                        valid = false;
                    }
                } catch (NumberFormatException nfe) {
                    addError("roles", "Role id is not a number id=" + fRole);
                    valid = false;
                }
            }
        }
        return valid;
    }

    // Works as the access gate for the project. The key is applied first, then
    // IllegalStateException is thrown if the project does not exist or the caller is neither a
    // system admin nor an admin of that project. Otherwise the project and its stored bean,
    // possibly null, are kept.
    @Override
    public void setProjectKey(String key) {
        super.setProjectKey(key);
        if (getProject() != null
                && (isSystemAdmin()
                        || isProjectAdmin(fJac.getLoggedInUser()))) {
            this.fProject = getProject();
            this.fProjectSecurityBean = fAo.getProjectAdHocSecurity(this.fProject);
        } else {
            throw new IllegalStateException("Unauthorized Access");
        }
    }

    // Any value other than "global", ignoring case, selects project mode; a null type throws
    // NullPointerException.
    public void setConfigType(String type) {
        fGlobalSettings = type.equalsIgnoreCase("global");
    }

    // All defined roles, used as the list to choose from; getProjectRoles returns only the chosen
    // ones.
    public Collection<ProjectRole> getAllRoles() {
        return this.fRoleManager.getProjectRoles();
    }

    // This and the following getProject* methods follow fGlobalSettings. In project mode they
    // return null when no bean is stored.
    public Collection<ProjectRole> getProjectRoles() {
        if (fGlobalSettings) {
            return this.fGlobalSecurityBean.getRoles();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getRoles() : null;
    }

    public Collection<Group> getProjectGroups() {
        if (fGlobalSettings) {
            return this.fGlobalSecurityBean.getGroups();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getGroups() : null;
    }

    public Collection<ApplicationUser> getProjectUsers() {
        if (fGlobalSettings) {
            return this.fGlobalSecurityBean.getUsers();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getUsers() : null;
    }

    // In global mode this goes through getGlobalCcHandling, so the JSD filtering there applies
    // too.
    public Collection<String> getProjectCcHandling() {
        if (fGlobalSettings) {
            return getGlobalCcHandling();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getCcHandling() : null;
    }

    public CustomField getProjectHandlingJiraUsersCF() {
        if (fGlobalSettings) {
            return this.fGlobalSecurityBean.getHandlingJiraUsersCF();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getHandlingJiraUsersCF() : null;
    }

    public CustomField getProjectHandlingNonJiraUsersCF() {
        if (fGlobalSettings) {
            return this.fGlobalSecurityBean.getHandlingNonJiraUsersCF();
        }
        return fProjectSecurityBean != null ? this.fProjectSecurityBean.getHandlingNonJiraUsersCF() : null;
    }

    public Collection<ProjectRole> getGlobalRoles() {
        return this.fGlobalSecurityBean.getRoles();
    }

    public Collection<Group> getGlobalGroups() {
        return this.fGlobalSecurityBean.getGroups();
    }

    public Collection<ApplicationUser> getGlobalUsers() {
        return this.fGlobalSecurityBean.getUsers();
    }

    // Also filters when no project is loaded, because isJsdProject is false without fProject. The
    // option is removed from the collection the bean returns.
    public Collection<String> getGlobalCcHandling() {
        Collection<String> ccHandling = this.fGlobalSecurityBean.getCcHandling();
        // Remove JSD request participants option when the project isn't a
        // JSD project
        if (!isJsdProject() && ccHandling != null) {
            ccHandling.remove("toJSDRequestParticipants");
        }
        return ccHandling;
    }

    public CustomField getGlobalHandlingJiraUsersCF() {
        return this.fGlobalSecurityBean.getHandlingJiraUsersCF();
    }

    public CustomField getGlobalHandlingNonJiraUsersCF() {
        return this.fGlobalSecurityBean.getHandlingNonJiraUsersCF();
    }

    // Returns the literal string "null", not a null reference, when no user has the given key.
    public String getUsernameForKey(String userKey) {
        ApplicationUser u = this.fUserManager.getUserByKey(userKey);
        String name = "null";
        if (u != null) {
            name = u.getName();
        }
        return name;
    }

    // Submitted text takes priority over stored values. Otherwise stored group names are joined
    // with ", ", e.g. groups a and b give "a, b". That format splits and trims back to the same
    // names in doUpdate. Returns null when nothing is stored.
    public String getGroupsAsCsv() {
        String ret = fGroupsCsv;
        if (ret != null) {
            // the user set something on the screen and we are redisplaying,
            // validation failed most likley, so use this value
        } else {
            Collection<Group> groups = getProjectGroups();
            if (groups != null && !groups.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (final Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
                    final Group group = iterator.next();
                    sb.append(group.getName());
                    if (iterator.hasNext()) {
                        sb.append(", ");
                    }
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    // Same rules as getGroupsAsCsv, using user names: submitted text wins, otherwise stored names
    // joined with ", ", or null when none.
    public String getUsersAsCsv() {
        String ret = fUsersCsv;
        if (ret != null) {
            // the user set something on the screen and we are redisplaying,
            // validation failed most likely, so use this value
        } else {
            Collection<ApplicationUser> users = getProjectUsers();
            if (users != null && !users.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (final Iterator<ApplicationUser> iterator = users.iterator(); iterator.hasNext();) {
                    final ApplicationUser aUser = iterator.next();
                    sb.append(aUser.getName());
                    if (iterator.hasNext()) {
                        sb.append(", ");
                    }
                }
                ret = sb.toString();
            }
        }
        return ret;
    }

    // Matches by role id using Long.equals; a null id never matches.
    public boolean isRoleSelected(Long id) {
        boolean selected = false;
        Collection<ProjectRole> selectedRoles = null;
        if (fGlobalSettings) {
            selectedRoles = this.fGlobalSecurityBean.getRoles();
        } else {
            selectedRoles = fProjectSecurityBean != null ? this.fProjectSecurityBean.getRoles() : null;
        }
        if (selectedRoles != null) {
            for (ProjectRole aRole : selectedRoles) {
                if (aRole.getId().equals(id)) {
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }

    // Reads the bean directly rather than through getGlobalCcHandling, so no JSD filtering happens
    // here. The match is exact and case-sensitive.
    public boolean isCcHandlingSelected(String handling) {
        boolean selected = false;
        Collection<String> selectedCcHandling = null;
        if (fGlobalSettings) {
            selectedCcHandling = this.fGlobalSecurityBean.getCcHandling();
        } else {
            selectedCcHandling = fProjectSecurityBean != null ? this.fProjectSecurityBean.getCcHandling() : null;
        }
        if (selectedCcHandling != null) {
            for (String aHandling : selectedCcHandling) {
                if (aHandling.equals(handling)) {
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }

    // Compares the stored field's id string with the given id; false when no field is stored.
    public boolean isCcHandlingNonJiraUsersCFSelected(String id) {
        boolean selected = false;
        CustomField selectedCustomField;
        if (fGlobalSettings) {
            selectedCustomField = this.fGlobalSecurityBean.getHandlingNonJiraUsersCF();
        } else {
            selectedCustomField = fProjectSecurityBean != null ? this.fProjectSecurityBean.getHandlingNonJiraUsersCF() : null;
        }
        if (selectedCustomField != null) {
            if (selectedCustomField.getId().equals(id)) {
                selected = true;
            }
        }
        return selected;
    }

    // Same comparison as isCcHandlingNonJiraUsersCFSelected, but for the field of Jira users.
    public boolean isCcHandlingJiraUsersCFSelected(String id) {
        boolean selected = false;
        CustomField selectedCustomField = null;
        if (fGlobalSettings) {
            selectedCustomField = this.fGlobalSecurityBean.getHandlingJiraUsersCF();
        } else {
            selectedCustomField = fProjectSecurityBean != null ? this.fProjectSecurityBean.getHandlingJiraUsersCF() : null;
        }
        if (selectedCustomField != null) {
            if (selectedCustomField.getId().equals(id)) {
                selected = true;
            }
        }
        return selected;
    }

    // True only when a bean is stored and its source is project; a project with no stored bean
    // gives false, the same as one set to global.
    public boolean isProjectSecurity() {
        return fProjectSecurityBean != null
                && fProjectSecurityBean.getSource() == ProjectAdHocSecurityBean.ConfigurationSource.project;
    }

    public void setConfigSource(String source) {
        this.fSource = source;
    }

    public void setGroupsCsv(String groupsCsv) {
        this.fGroupsCsv = groupsCsv;
    }

    // Receives role ids under the parameter name rolesSet.
    public void setRolesSet(String[] roles) {
        this.fRoles = roles;
    }

    public void setUsersCsv(String users) {
        this.fUsersCsv = users;
    }

    // Any entry equal to "none", ignoring case and surrounding spaces, empties the whole
    // selection. For example, {"toWatcher", "none"} becomes an empty array. A null array throws
    // NullPointerException in the loop.
    public void setCcHandling(String[] handling) {
        boolean noneSelected = false;
        for (String str : handling) {
            if (str.trim().equalsIgnoreCase("none")) {
                noneSelected = true;
                break;
            }
        }
        fCcHandling = noneSelected ? new String[0] : handling;
    }

    public void setCcHandlingNonJiraUsersCF(String cf) {
        // Passed through getNulled, whereas the field for Jira users below is kept as given;
        // doUpdate trims both and treats blank as no field.
        fCcHandlingNonJiraUsersCF = getNulled(cf);
    }

    public void setCcHandlingJiraUsersCF(String cf) {
        fCcHandlingJiraUsersCF = cf;
    }

    // Wraps each ad-hoc template set entity of the current project in a UITemplateSetBean for the
    // view; requires fProject.
    public List<UITemplateSetBean> getTemplateSets() {
        List<UITemplateSetBean> results = new ArrayList<>();
        for (JEMHTemplateSetEntity aTemplateSetEntity : fTemplateManager.getAdHocTemplateSetsForProject(fProject, true)) {
            results.add(new UITemplateSetBean(aTemplateSetEntity));
        }
        return results;
    }

    public AdHocDefaults getPresetValues(Project project) {
        return fAdHocConfigManager.getPresetValues(project);
    }

    // False when no project has been loaded; otherwise delegates to EMHProjectAuthUtils.
    public boolean isJsdProject() {
        boolean checkJsdProject = false;
        if (fProject != null) {
            checkJsdProject = EMHProjectAuthUtils.isJSDProject(fProject);
            return checkJsdProject;
        }
        return checkJsdProject;
    }

    // Keeps single-user and multi-user custom fields; instanceof also admits subclasses of those
    // types.
    public List<CustomField> getUserCustomFields() {
        List<CustomField> userFields = new ArrayList<>();
        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        for (CustomField aCustomField : all) {
            CustomFieldType cfType = aCustomField.getCustomFieldType();
            if (cfType instanceof UserCFType || cfType instanceof MultiUserCFType) {
                userFields.add(aCustomField);
            }
        }
        return userFields;
    }

    // Only multi-user custom fields, a subset of what getUserCustomFields returns.
    public List<CustomField> getMultiUserCustomFields() {
        List<CustomField> multiUserFields = new ArrayList<>();
        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        for (CustomField aCustomField : all) {
            CustomFieldType cfType = aCustomField.getCustomFieldType();
            if (cfType instanceof MultiUserCFType) {
                multiUserFields.add(aCustomField);
            }
        }
        return multiUserFields;
    }

    // Keeps custom fields whose type is a text area or renderable text type.
    public List<CustomField> getTextCustomFields() {
        List<CustomField> userFields = new ArrayList<>();
        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        for (CustomField aCustomField : all) {
            CustomFieldType cfType = aCustomField.getCustomFieldType();
            if (cfType instanceof TextAreaCFType || cfType instanceof RenderableTextCFType) {
                userFields.add(aCustomField);
            }
        }
        return userFields;
    }

    // These strings are the values isCcHandlingSelected compares against and getGlobalCcHandling
    // filters. The JSD option is offered only for a JSD project.
    public List<String> getCcHandlingOptions() {
        List<String> values = new ArrayList<>();
        values.add("toWatcher");
        values.add("toCustomField");
        if (isJsdProject()) {
            values.add("toJSDRequestParticipants");
        }
        return values;
    }

}
