/*
 * Stores ad hoc notification defaults as XML in plugin settings: one global entry, plus one entry
 * per project kept in settings scoped to that project's key. It also converts the security part of
 * those defaults to and from ProjectAdHocSecurityBean. Reads unmarshal the stored string through
 * parseAdHocConfig. Writes marshal through buildDefaultBeanXML and put the string back under the
 * same key. Security values are stored as plain strings (role ids, group names, user keys, custom
 * field ids) and are resolved back to live objects against the role, group, user and custom field
 * managers. getPresetValues prefers a project entry unless its config source is missing or global.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean.ConfigurationSource;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class DefaultAdHocNotificationConfigManager {

    private static final Logger LOG = Logger
            .getLogger(DefaultAdHocNotificationConfigManager.class);

    /**
     * Key of the single global entry, read and written only through fGlobalPluginSettings.
     */
    private static final String JEMH_ADHOC_SYSTEM_DEFAULT = "com.midalor.jemh.adhoc:SYSTEM_DEFAULT";
    /**
     * The project key is appended to this prefix, and the entry lives in settings created for that
     * same project key. For project "ABC" the entry name is the prefix followed by "ABC".
     */
    private static final String JEMH_ADHOC_PROJ_PREFIX = "com.midalor.jemh.adhoc:PROJ_DEFAULT.";

    private PluginSettingsFactory fPluginSettingsFactory;
    private ProjectManager fProjectManager;

    /**
     * Created once here and reused for every global read and write, unlike the project settings,
     * which are created on each call.
     */
    private PluginSettings fGlobalPluginSettings;
    private GroupManager fGroupManager;
    private ProjectRoleManager fProjectRoleManager;
    private UserManager fUserManager;
    private CustomFieldManager fCustomFieldManager;

    @Autowired
    public DefaultAdHocNotificationConfigManager(
            @ComponentImport PluginSettingsFactory ps,
            @ComponentImport GroupManager gm,
            @ComponentImport ProjectRoleManager roleManager,
            CustomFieldManager cfManager, ProjectManager projectManager) {
        fPluginSettingsFactory = ps;
        fProjectManager = projectManager;
        fGlobalPluginSettings = fPluginSettingsFactory.createGlobalSettings();
        fGroupManager = gm;
        fProjectRoleManager = roleManager;
        // The user manager is fetched from ComponentAccessor rather than injected like the other
        // managers.
        fUserManager = ComponentAccessor.getUserManager();
        fCustomFieldManager = cfManager;
    }

    /*
     * JAXB Helpers...
     */
    private AdHocDefaults parseAdHocConfig(String possiblyNullXml)
            throws JAXBException {
        AdHocDefaults bean = null;
        try {
            bean = (AdHocDefaults) JAXBContextLoader.unmarshall(
                    possiblyNullXml, AdHocDefaults.class);
            // Custom content is trimmed and then gets five line breaks appended on every parse.
            // For example, "Hi  " becomes "Hi" plus five newlines. Because the trim comes first,
            // reloading and re-saving the same text does not keep growing it.
            if (bean.getCustContent() != null) {
                bean.setCustContent(bean.getCustContent().trim()
                        + "\n\n\n\n\n");
            }

        } catch (ParserConfigurationException | SAXException e) {
            String msg = "Problem parsing XML, possibly illegal markup, contact "
                    + "support@plugin-vendor.example for help, providing the file "
                    + "just uploaded. " + e.getLocalizedMessage();
            LOG.error(msg, e);
            // Parser failures are rethrown as JAXBException, so callers deal with a single checked
            // exception type. The parser's own message is kept in the text.
            throw new JAXBException(msg, e);
        }
        return bean;
    }

    public String buildDefaultBeanXML(AdHocDefaults bean) throws JAXBException {
        StringWriter writer = new StringWriter();
        JAXBContext jaxbContext = JAXBContextLoader
                .getContext(AdHocDefaults.class);
        Marshaller m = jaxbContext.createMarshaller();
        // Indented output is what the debug logs print when settings are saved.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.marshal(bean, writer);
        return writer.toString();
    }

    /**
     * If no stored settings are found, new defaults are generated and stored.
     * 
     * @return the global AdHocDefaults, or null if the stored settings cannot
     *         be parsed
     */
    public AdHocDefaults getGlobalSettings() {
        AdHocDefaults globalDefaults = null;
        String currentVal = (String) fGlobalPluginSettings
                .get(JEMH_ADHOC_SYSTEM_DEFAULT);
        // If parsing fails, globalDefaults stays null. Because currentVal is non-null, the
        // initialisation branch below is skipped. Null is returned and the unreadable stored value
        // is left in place.
        if (currentVal != null) {
            try {
                globalDefaults = parseAdHocConfig(currentVal);
                // Both source fields are forced to global whatever the stored XML says.
                globalDefaults
                        .setConfigSource(ConfigurationSource.global.name());
                globalDefaults
                        .setSecurityConfigSource(ConfigurationSource.global
                                .name());
            } catch (Exception e) {
                LOG.error("Unhandled Exception, unable to parse config: "
                        + e.getLocalizedMessage(), e);
            }
        }
        // Nothing stored yet, so it will need to be initialised
        // with default values
        if (currentVal == null) {
            globalDefaults = new AdHocDefaults();
            globalDefaults.setConfigSource(ConfigurationSource.global.name());
            globalDefaults.setSecurityConfigSource(ConfigurationSource.global
                    .name());
            try {
                // If marshalling fails, the fresh defaults are still returned but nothing is
                // stored, so the next call takes this branch again.
                fGlobalPluginSettings.put(JEMH_ADHOC_SYSTEM_DEFAULT,
                        buildDefaultBeanXML(globalDefaults));
            } catch (JAXBException e) {
                LOG.error("JAXBException Unable to parse Global config: "
                        + e.getLocalizedMessage(), e);
            }
        }
        return globalDefaults;
    }

    /**
     * Get the Project specific value. If the project has no specific config,
     * an empty AdHocDefaults is returned.
     * 
     * @param project
     * @return AdHocDefaults
     */
    public AdHocDefaults getProjectConfig(Project project) {
        // A missing entry and an unparseable entry both come back as null from the private
        // overload. Both are replaced here by an empty bean, so this method does not return null.
        AdHocDefaults bean = getProjectConfig(project.getKey());
        // if null, return an empty one...- config handling will force back to
        // global if needed
        if (bean == null) {
            bean = new AdHocDefaults();
        }
        return bean;
    }

    private AdHocDefaults getProjectConfig(String projectKey) {
        AdHocDefaults bean = null;
        try {
            PluginSettings ps = fPluginSettingsFactory
                    .createSettingsForKey(projectKey);
            String xml = (String) ps.get(JEMH_ADHOC_PROJ_PREFIX + projectKey);
            if (xml != null) {
                bean = parseAdHocConfig(xml);
            }
        } catch (Exception e) {
            LOG.error("Unhandled Exception, unable to parse config for project ["
                    + projectKey + "] : " + e.getLocalizedMessage(), e);
        }
        return bean;
    }

    /**
     * Builds the security settings of the given project from its stored
     * config.
     * 
     * @param p
     * @return ProjectAdHocSecurityBean
     */
    public ProjectAdHocSecurityBean getProjectAdHocSecurity(Project p) {
        ProjectAdHocSecurityBean bean = null;
        // Get the config for this project
        AdHocDefaults config = getProjectConfig(p);

        // getProjectConfig(Project) never returns null, so this branch always runs and a bean is
        // always returned.
        if (config != null) {
            bean = new ProjectAdHocSecurityBean();
            // No stored security source means global
            if (config.getSecurityConfigSource() == null) {
                bean.setConfigurationSource(ConfigurationSource.global);
            } else {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // ConfigurationSource constant.
                bean.setConfigurationSource(ConfigurationSource.valueOf(config
                        .getSecurityConfigSource()));
            }
            updateAdHocSecurityBeanFromAdHocDefaults(bean, config);
        }
        return bean;
    }

    /**
     * Each of the six values is copied onto the bean only when present, and arrays only when
     * non-empty. Otherwise the bean keeps whatever it already held.
     */
    private void updateAdHocSecurityBeanFromAdHocDefaults(
            ProjectAdHocSecurityBean bean, AdHocDefaults config) {
        if (config != null) {
            // Values will be null or empty if they are missing...
            // Roles
            if (config.getSecurityRoles() != null
                    && config.getSecurityRoles().length > 0) {
                String[] roles = config.getSecurityRoles();
                Collection<ProjectRole> selectedRoles = new ArrayList<ProjectRole>();
                // Every known role is compared with every stored id, so the result follows the
                // role manager's order, not the stored order. Stored ids matching no role are
                // dropped. For example, stored ["10002"] selects the role whose id is 10002. A
                // non-numeric stored id makes Long.parseLong throw NumberFormatException.
                Collection<ProjectRole> allRoles = fProjectRoleManager
                        .getProjectRoles();
                for (@SuppressWarnings("rawtypes")
                Iterator iterator = allRoles.iterator(); iterator.hasNext();) {
                    ProjectRole projectRole = (ProjectRole) iterator.next();
                    for (int i = 0; i < roles.length; i++) {
                        if (projectRole.getId().longValue() == Long
                                .parseLong(roles[i])) {
                            selectedRoles.add(projectRole);
                            break;
                        }
                    }
                }
                bean.setRoles(selectedRoles);
            }
            // Groups
            if (config.getSecurityGroups() != null
                    && config.getSecurityGroups().length > 0) {
                String[] groups = config.getSecurityGroups();
                Collection<Group> selectedGroups = new ArrayList<Group>();
                for (int i = 0; i < groups.length; i++) {
                    // Groups are looked up by name, and names with no matching group are skipped.
                    Group aGroup = fGroupManager.getGroup(groups[i]);
                    if (aGroup != null) {
                        selectedGroups.add(aGroup);
                    }
                }

                bean.setGroups(selectedGroups);
            }
            // Users
            if (config.getSecurityUsers() != null
                    && config.getSecurityUsers().length > 0) {
                String[] users = config.getSecurityUsers();
                Collection<ApplicationUser> selectedUsers = new ArrayList<ApplicationUser>();
                for (int i = 0; i < users.length; i++) {
                    // Users are looked up by key, not username, and keys with no matching user are
                    // skipped.
                    ApplicationUser u = fUserManager.getUserByKey(users[i]);
                    if (u != null) {
                        selectedUsers.add(u);
                    }
                }

                bean.setUsers(selectedUsers);
            }
            // CC Handling
            if (config.getCcHandling() != null
                    && config.getCcHandling().length > 0) {
                String[] ccHandling = config.getCcHandling();

                Collection<String> selectedCcHandling = new ArrayList<String>();
                Arrays.stream(ccHandling).forEach(
                        el -> selectedCcHandling.add(el));
                bean.setCcHandling(selectedCcHandling);
            }
            // handlingJiraUsersCF
            if (config.getHandlingJiraUsersCF() != null) {
                // The stored custom field id is resolved to the field, and an id that resolves to
                // nothing leaves the bean's field unset.
                CustomField cf = fCustomFieldManager
                        .getCustomFieldObject(config.getHandlingJiraUsersCF());
                if (cf != null)
                    bean.setHandlingJiraUsersCF(cf);
            }
            // handlingNonJiraUsersCF
            if (config.getHandlingNonJiraUsersCF() != null) {
                CustomField cf = fCustomFieldManager
                        .getCustomFieldObject(config.getHandlingNonJiraUsersCF());
                if (cf != null)
                    bean.setHandlingNonJiraUsersCF(cf);
            }
        }
    }

    /**
     * The conversion runs in the opposite direction from updateAdHocSecurityBeanFromAdHocDefaults.
     * The bean's objects are turned back into strings and merged into the existing config
     * (project, or global when project is null), so the non-security fields there are kept. The
     * null check below matters only on the global path, where a parse failure yields null.
     */
    public void setProjectAdHocSecurity(Project project,
            ProjectAdHocSecurityBean bean) {
        // Start from the existing project or global settings, or a new bean if
        // there are none.
        AdHocDefaults adHocSettingsBean = null;
        if (project != null) {
            adHocSettingsBean = getProjectConfig(project);
        } else {
            adHocSettingsBean = getGlobalSettings();
        }
        if (adHocSettingsBean == null) {
            adHocSettingsBean = new AdHocDefaults();
        }

        // A bean without a source is saved as global.
        if (bean.getSource() != null) {
            adHocSettingsBean.setSecurityConfigSource(bean.getSource().name());
        } else {
            adHocSettingsBean
                    .setSecurityConfigSource(ConfigurationSource.global.name());
        }

        // Empty collections are stored as null, matching the read side, which skips both null and
        // empty arrays.
        if (bean.getRoles() != null && !bean.getRoles().isEmpty()) {
            Collection<ProjectRole> roles = bean.getRoles();
            String[] idArr = new String[roles.size()];
            int idx = 0;
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = roles.iterator(); iterator.hasNext();) {
                ProjectRole aRole = (ProjectRole) iterator.next();
                // The role id is written as a decimal string, which Long.parseLong reads back on
                // load.
                idArr[idx++] = "" + aRole.getId();
            }
            adHocSettingsBean.setSecurityRoles(idArr);
        } else {
            adHocSettingsBean.setSecurityRoles(null);
        }

        if (bean.getGroups() != null && !bean.getGroups().isEmpty()) {
            Collection<Group> groups = bean.getGroups();
            String[] idArr = new String[groups.size()];
            int idx = 0;
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = groups.iterator(); iterator.hasNext();) {
                Group aGroup = (Group) iterator.next();
                // Groups are stored by name, matching the getGroup lookup on load.
                idArr[idx++] = aGroup.getName();
            }
            adHocSettingsBean.setSecurityGroups(idArr);
        } else {
            adHocSettingsBean.setSecurityGroups(null);
        }

        if (bean.getUsers() != null && !bean.getUsers().isEmpty()) {
            Collection<ApplicationUser> users = bean.getUsers();
            String[] idArr = new String[users.size()];
            int idx = 0;
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = users.iterator(); iterator.hasNext();) {
                ApplicationUser aUser = (ApplicationUser) iterator.next();
                // Users are stored by key, matching getUserByKey on load.
                idArr[idx++] = aUser.getKey();
            }
            adHocSettingsBean.setSecurityUsers(idArr);
        } else {
            adHocSettingsBean.setSecurityUsers(null);
        }

        if (bean.getCcHandling() != null && !bean.getCcHandling().isEmpty()) {
            adHocSettingsBean.setCcHandling(bean.getCcHandling().toArray(
                    new String[] {}));
        } else {
            adHocSettingsBean.setCcHandling(null);
        }
        // handlingJiraUsersCF
        if (bean.getHandlingJiraUsersCF() != null) {
            // The custom field id string is what getCustomFieldObject resolves on load.
            adHocSettingsBean.setHandlingJiraUsersCF(bean
                    .getHandlingJiraUsersCF().getId());
        } else {
            adHocSettingsBean.setHandlingJiraUsersCF(null);
        }
        // handlingNonJiraUsersCF
        if (bean.getHandlingNonJiraUsersCF() != null) {
            adHocSettingsBean.setHandlingNonJiraUsersCF(bean
                    .getHandlingNonJiraUsersCF().getId());
        } else {
            adHocSettingsBean.setHandlingNonJiraUsersCF(null);
        }

        // A save failure is only logged, and the caller gets no sign that nothing was stored.
        try {
            if (project == null) {
                setGlobalSettings(adHocSettingsBean);
            } else {
                setProjectSettings(project, adHocSettingsBean);
            }
        } catch (JAXBException jbe) {
            LOG.error(jbe.getMessage());
        }
    }

    /**
     * When no security source is set, groups, roles and users are first copied from the currently
     * stored global entry, so the save keeps them. Both source fields are then forced to global
     * before saving.
     */
    public void setGlobalSettings(AdHocDefaults adHocSettingsBean)
            throws JAXBException {
        if (adHocSettingsBean.getSecurityConfigSource() == null) {
            LOG.debug("Updating global adhoc settings with existing global security settings");
            copySecurityFrom(getGlobalSettings(), adHocSettingsBean);
        }
        adHocSettingsBean.setConfigSource(ConfigurationSource.global.name());
        adHocSettingsBean.setSecurityConfigSource(ConfigurationSource.global
                .name());
        // Serialise and save the combined settings
        String xml = buildDefaultBeanXML(adHocSettingsBean);
        LOG.debug("Saving combined global settings:\n" + xml);
        fGlobalPluginSettings.put(JEMH_ADHOC_SYSTEM_DEFAULT, xml);
        LOG.debug("Global settings saved");
    }

    /**
     * Same copy-from-stored rule as the global save, but here the config source fields are saved
     * exactly as given.
     */
    public void setProjectSettings(Project project,
            AdHocDefaults adHocSettingsBean) throws JAXBException {
        PluginSettings ps = fPluginSettingsFactory.createSettingsForKey(project
                .getKey());

        if (adHocSettingsBean.getSecurityConfigSource() == null) {
            LOG.debug("Updating project adhoc settings with existing project security settings");
            copySecurityFrom(getProjectConfig(project), adHocSettingsBean);
        }
        String xml = buildDefaultBeanXML(adHocSettingsBean);
        if (xml != null) {
            LOG.debug("Updating Project [" + project.getKey()
                    + "] settings:\n" + xml);

            ps.put(JEMH_ADHOC_PROJ_PREFIX + project.getKey(), xml);
            LOG.debug("Project settings saved");
        }
    }

    /**
     * Only groups, roles and users are copied, replacing the target's values. CC handling and the
     * custom field ids are left untouched.
     */
    private static void copySecurityFrom(AdHocDefaults from, AdHocDefaults to) {
        to.setSecurityGroups(from.getSecurityGroups());
        to.setSecurityRoles(from.getSecurityRoles());
        to.setSecurityUsers(from.getSecurityUsers());
    }

    /**
     * Unlike getProjectAdHocSecurity, no configuration source is set on the returned bean.
     */
    public ProjectAdHocSecurityBean getGlobalAdHocSecurity() {
        AdHocDefaults config = getGlobalSettings();
        ProjectAdHocSecurityBean bean = new ProjectAdHocSecurityBean();
        updateAdHocSecurityBeanFromAdHocDefaults(bean, config);
        return bean;
    }

    /*
     * Take a Project and return values that could be pre set on an event. If
     * the project config exists and is not configured to use global, then this
     * method returns that project config, otherwise the global settings.
     */
    public AdHocDefaults getPresetValues(Project project) {
        AdHocDefaults finalConfig = null;
        AdHocDefaults projectConfig = getProjectConfig(project);

        // The project entry wins only when its config source is non-null and not global. A null
        // source or the global name falls through to the global settings.
        if (projectConfig != null
                && projectConfig.getConfigSource() != null
                && !projectConfig.getConfigSource().equals(
                        ConfigurationSource.global.name())) {
            finalConfig = projectConfig;
        } else {
            finalConfig = getGlobalSettings();
        }
        return finalConfig;
    }

    /**
     * Loads and parses the stored config of every project and keeps those whose security users
     * contain the exact key. The global entry is not checked. An empty map means no project refers
     * to the user.
     */
    public Map<Project, AdHocDefaults> getConfigsReferringToUser(String userKey) {
        Map<Project, AdHocDefaults> ret = new HashMap<>();

        for (Project project : fProjectManager.getProjects()) {
            AdHocDefaults projectConfig = getProjectConfig(project);
            if (projectConfig != null
                    && projectConfig.getSecurityUsers() != null
                    && Arrays.asList(projectConfig.getSecurityUsers())
                            .contains(userKey)) {
                ret.put(project, projectConfig);
            }
        }

        return ret;
    }
}
