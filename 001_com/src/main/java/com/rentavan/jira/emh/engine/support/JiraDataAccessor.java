package com.rentavan.jira.emh.engine.support;

import com.atlassian.cache.CacheManager;
import com.atlassian.core.ofbiz.util.OFBizPropertyUtils;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.module.JEMHTransportProviderModuleDescriptor;
import com.rentavan.jira.emh.service.EnterpriseMessageHandlerProxy;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class JiraDataAccessor {

    private static final Logger LOG = Logger.getLogger(JiraDataAccessor.class);
    private static final String HANDLER_CLASS_NAME = EnterpriseMessageHandlerProxy.class.getName();
    /**
     * Static so getAccessor() can serve callers that have no injected instance. It stays null
     * until Spring has built this component, and the most recently constructed instance wins.
     * Every method here that goes through gAccessor depends on this.
     */
    private static JiraStaticAccessor gAccessor;
    private ApplicationProperties fApplicationProperties;
    private JiraHome fJiraHome;

    private PluginAccessor fPluginAccessor;

    private ClusterManager fClusterManager;
    private CacheManager fCacheManager;
    private PluginLicenseManager fLm;
    private OutboundWhitelist fOutboundWhiteList;
    private GroupManager fGroupManager;


    @Autowired
    public JiraDataAccessor(JiraStaticAccessor staticAccessor, @ComponentImport CacheManager cacheManager,
                            @ComponentImport PluginLicenseManager pluginlicensemanager,
                            @ComponentImport OutboundWhitelist outboundWhitelist)
    {
    	// Must run before any other use of gAccessor, since the instance methods read the static
    	// field rather than a member.
    	setAccessor(staticAccessor);
    	fCacheManager = cacheManager;
    	fApplicationProperties = staticAccessor.getSalApplicationProperties();
    	fPluginAccessor = staticAccessor.getPluginAccessor();
    	// Looked up through ComponentAccessor rather than injected, so it is resolved once at
    	// construction.
    	fClusterManager = ComponentAccessor.getComponentOfType(ClusterManager.class);
    	fLm  = pluginlicensemanager;
    	fOutboundWhiteList = outboundWhitelist;
    	fGroupManager = staticAccessor.getGroupManager();
    }

    private static void setAccessor(JiraStaticAccessor theAccessor) {
        gAccessor = theAccessor;
    }

    public static JiraStaticAccessor getAccessor() {
        return gAccessor;
    }

    /**
     * Get a jira version object for the given project
     * 
     * @param projectKey
     *            key or name of the project
     * @param versionName
     *            version string name
     * @return Version object or null if cannot be found
     */
    public Version getVersion(String projectKey, String versionName) {
        Version retVer = null;

        if (projectKey != null) {
            Project project = getProjectByNameOrKey(projectKey);
            List<Version> versions = project == null ? new ArrayList<Version>() : ComponentAccessor.getVersionManager().getVersions(project);
            for (Version version : versions) {
                // The stored name is trimmed but the argument is not. The comparison ignores case,
                // and a null versionName never matches, which gives null.
                String aVersionName = version.getName().trim();
                if (aVersionName.equalsIgnoreCase(versionName)) {
                    retVer = version;
                    break;
                }
            }
        } else {
            LOG.debug("Project key null in getVersion");
        }
        return retVer;
    }

    public List<Version> getVersions(String projectKey) {
        // Returns null, not an empty list, when the project cannot be found; callers must check
        // for it.
        List<Version> versions = null;
        Project project = getProjectByNameOrKey(projectKey);
        if (project != null) {
            versions = ComponentAccessor.getVersionManager().getVersions(project);
        }
        return versions;
    }

    public Group getWorklogSecurityGroup(String groupName) {
        return fGroupManager.getGroup(groupName);
    }

    public ProjectRole getDefaultWorklogSecurityRole(String aRole) {
        ProjectRole match = null;
        ProjectRoleManager prm = gAccessor.getProjectRoleManager();
        try {
            // A purely numeric string is only ever treated as a role id. A role whose name is all
            // digits cannot be found by name. A null input also lands in the catch, matches no
            // name and returns null.
            Long id = Long.parseLong(aRole);
            match = prm.getProjectRole(id);
        } catch (NumberFormatException nfe) {
            Collection<ProjectRole> projectRoles = prm.getProjectRoles();
            for (ProjectRole projectRole : projectRoles) {
                if (projectRole.getName().equalsIgnoreCase(aRole)) {
                    match = projectRole;
                    break;
                }
            }
        }
        return match;
    }

    public Collection<IssueLinkType> getIssueLinkTypes() {
        IssueLinkTypeManager iltm = gAccessor.getIssueLinkTypeManager();
        return iltm.getIssueLinkTypes();
    }

    public IssueLinkType getIssueLinkTypeByNameOrId(String defaultIssueLinkType) {
        IssueLinkType match = null;
        IssueLinkTypeManager iltm = gAccessor.getIssueLinkTypeManager();
        Collection<IssueLinkType> col = iltm.getIssueLinkTypes();
        Long id = null;
        // id stays null for non-numeric or null input, and then only names are compared. Name and
        // id are tested on each element in turn, so the first link type matching either one wins,
        // in the manager's iteration order.
        try {
            id = Long.parseLong(defaultIssueLinkType);
        } catch (NumberFormatException e) {
            // not a number, ignore.
        }
        Iterator<IssueLinkType> iterator = col.iterator();
        while (iterator.hasNext()) {
            IssueLinkType issueLinkType = iterator.next();
            if (issueLinkType.getName().trim().equalsIgnoreCase(defaultIssueLinkType)) {
                match = issueLinkType;
                break;
            }
            if (id != null) {
                if (issueLinkType.getId().equals(id)) {
                    match = issueLinkType;
                    break;
                }
            }
        }
        return match;
    }

    public Priority getPriorityByNameOrId(String nameOrId) {
        Priority matchedPrio = null;
        if (nameOrId != null) {
            Collection<Priority> prios = gAccessor.getConstantsManager().getPriorities();
            Iterator<Priority> iterator = prios.iterator();
            while (iterator.hasNext()) {
                Priority priority = iterator.next();
                // Names are trimmed and compared ignoring case, while ids must match exactly. The
                // first priority matching either one wins.
                if (priority.getName().trim().equalsIgnoreCase(nameOrId) || priority.getId().equals(nameOrId)) {
                    matchedPrio = priority;
                    break;
                }
            }
        }
        return matchedPrio;
    }

    public Collection<Priority> getPriorities() {
        return gAccessor.getConstantsManager().getPriorities();
    }
    
	public Collection<Priority> getPriorities(String projectKey) {
		Collection<Priority> ret = new ArrayList<Priority>();
		
		Project project = getProjectByNameOrKey(projectKey);

		if (project != null) {
			PrioritySchemeManager psm = gAccessor.getPrioritySchemeManager();
			// Reads the priorities of the default mapping of the project's priority scheme. An
			// unknown project yields an empty list.
			FieldConfig scheme = psm.getFieldConfigForDefaultMapping(psm.getScheme(project));
			
			ret = psm.getPrioritiesFromIds(psm.getOptions(scheme));
		}
		return ret;
	}

    /**
     * Returns the absolute URL to the project avatar for the supplied key, or null if the project cannot be found
     * 
     * @param key
     *            the project key
     * @return the url to the avatar
     */
    public URI getProjectAvatarUri(String key) {
        URI url = null;
        if (key != null) {
            Project p = getProjectByNameOrKey(key);
            if (p != null) {
                url = gAccessor.getAvatarService().getProjectAvatarURL(p, Avatar.Size.SMALL);
            }
        }
        return url;
    }

    public String getPriorityIconUri(String pNameOrId) {
        String url = null;
        if (pNameOrId != null) {
            Collection<Priority> p = gAccessor.getConstantsManager().getPriorities();
            Iterator<Priority> iterator = p.iterator();
            while (iterator.hasNext()) {
                Priority priority = iterator.next();
                if (priority.getName().trim().equalsIgnoreCase(pNameOrId) || pNameOrId.equals(priority.getId())) {
                    // The icon URL is appended to the absolute base URL, so it is expected to be
                    // relative to it.
                    url = fApplicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + priority.getIconUrl();
                    break;
                }
            }
        }
        return url;
    }

    /**
     * Get the component ID for the given project and component
     * 
     * @param projectKey
     * @param componentName
     * @return the component id, or null if it cannot be found
     */
    public String getComponentId(String projectKey, String componentName) {
        String id = null;

        if (projectKey != null && componentName != null) {
            Project p = getProjectByNameOrKey(projectKey);
            if (p != null) {
                Collection<ProjectComponent> pc = p.getProjectComponents();
                Iterator<ProjectComponent> iterator = pc.iterator();
                while (iterator.hasNext()) {
                    ProjectComponent apc = iterator.next();

                    // Case-sensitive here, unlike the other lookups in this class. The trimmed
                    // stored name must equal the argument exactly. The id is returned as a decimal
                    // string, for example 10200 becomes "10200".
                    if (apc.getName().trim().equals(componentName)) {
                        id = "" + apc.getId();
                        break;
                    }
                }
            }
        }
        return id;
    }

    public String getIssueTypeIconUri(String issueTypeNameOrId) {
        if (issueTypeNameOrId != null) {
            IssueType issueType = getIssueTypeByNameOrId(issueTypeNameOrId);
            if (issueType != null) {
                // Uses the no-argument getBaseUrl(), unlike the priority icon, which asks for
                // UrlMode.ABSOLUTE.
                return (fApplicationProperties.getBaseUrl() + issueType.getIconUrl());
            }
        }
        return null;
    }

    public IssueType getIssueTypeByNameOrId(String nameOrId) {
        IssueType matchIssueType = null;
        if (nameOrId != null) {
            IssueTypeManager itm = gAccessor.getIssueTypeManager();
            Collection<IssueType> types = itm.getIssueTypes();
            Iterator<IssueType> iterator = types.iterator();
            while (iterator.hasNext()) {
                IssueType issueType = iterator.next();
                // Also matches the translated name, so a localised issue type name is accepted as
                // well as the stored name or the exact id.
                if (issueType.getName().trim().equalsIgnoreCase(nameOrId) || //
                        (issueType.getNameTranslation() != null && issueType.getNameTranslation().trim().equalsIgnoreCase(nameOrId)) || //
                        nameOrId.equals(issueType.getId())) {
                    matchIssueType = issueType;
                    break;
                }
            }
        }
        return matchIssueType;
    }

    /**
     * Return all issue types in the system
     */
    public Collection<IssueType> getIssueTypes() {
        IssueTypeManager itm = gAccessor.getIssueTypeManager();
        return itm.getIssueTypes();
    }

    /**
     * Return all issue types for a given project that is owned in the system
     * 
     * @param projectKey
     *            Project key
     * @return A collection of issue types for the symbolic project key, or an empty collection if the project key does
     *         not exist or the key is null
     */
    public Collection<IssueType> getIssueTypes(String projectKey) {
        Collection<IssueType> issueTypes = new ArrayList<IssueType>();

        if (projectKey != null) {
            IssueTypeSchemeManager itsm = ComponentAccessor.getIssueTypeSchemeManager();
            Project project = getProjectByNameOrKey(projectKey);
            if (project != null) {
                // Stays an empty list for a null key or an unknown project, never null.
                issueTypes = itsm.getIssueTypesForProject(project);
            }
        }
        return issueTypes;
    }

    /**
     * Get the Project by name or key
     */
    public Project getProjectByNameOrKey(String key) {
        ProjectManager pm = gAccessor.getProjectManager();
        Project p = null;
        if (key != null) {
            // The key is tried first, ignoring case, and only then the exact name. A project whose
            // key equals another project's name is therefore the one returned.
            p = pm.getProjectObjByKeyIgnoreCase(key);
            if (p == null) {
                p = pm.getProjectObjByName(key);
            }
        }
        return p;
    }

    /**
     * Returns a collection of Project Components for a project with given key/name, or empty non-null collection if
     * there are no components for the project, or the project does not exist.
     */
    public Collection<ProjectComponent> getProjectComponents(String key) {
        Collection<ProjectComponent> pc = new ArrayList<ProjectComponent>();
        Project p = getProjectByNameOrKey(key);
        if (p != null) {
            pc = p.getProjectComponents();
        }
        return pc;
    }

    /**
     * Find a Custom Field by Id or name.
     * 
     * @param nameOrId
     *            String name or id
     * @return CustomField or null if cannot be found.
     */
    public CustomField getCustomFieldByNameOrId(String nameOrId) {
        CustomField ret = null;
        CustomFieldManager cfm = gAccessor.getCustomFieldManager();

        List<CustomField> allFields = cfm.getCustomFieldObjects();
        Iterator<CustomField> iterator = allFields.iterator();
        f: while (iterator.hasNext()) {
            CustomField aCustomField = iterator.next();

            // Matches the display name, the untranslated name or the full field id, all
            // case-insensitively. For example, "customfield_10010" matches by id here.
            if (aCustomField.getName().trim().equalsIgnoreCase(nameOrId)
                    || aCustomField.getUntranslatedName().trim().equalsIgnoreCase(nameOrId)) {
                ret = aCustomField;
                break f;
            }

            String fieldId = aCustomField.getId();
            if (nameOrId.equalsIgnoreCase(fieldId)) {
                ret = aCustomField;
                break f;
            }
        }

        // Fallback for a bare numeric id. For example, "10010" is looked up directly with
        // getCustomFieldObject(10010). Non-numeric input that matched nothing returns null.
        if (ret == null) {
            try {
                long fieldId = Long.parseLong(nameOrId);
                ret = cfm.getCustomFieldObject(fieldId);
            } catch (NumberFormatException e) {
                // NO-OP
            }
        }

        return ret;
    }

    /**
     * Get a string describing the combined JIRA version details
     * 
     * @return String describing version, build# and build date.
     */
    public String getCombinedJiraVersionDetails() {
        // Produces "<version>, build# <build number>, built: <build date>".
        String version = fApplicationProperties.getVersion()
        		+ ", build# "
        		+ fApplicationProperties.getBuildNumber()
        		+ ", built: "
        		+ fApplicationProperties.getBuildDate();
        return version;
    }

    public String getJiraVersion() {
        return fApplicationProperties.getVersion();
    }

    public String getJiraBuildNumner() {
        return fApplicationProperties.getBuildNumber();
    }

    public JiraHome getJiraHome() {
        // Looked up lazily on first use and then kept.
        if (fJiraHome == null) {
            fJiraHome = ComponentAccessor.getComponent(JiraHome.class);
        }
        return fJiraHome;
    }

    public Set<LicenseDetails> getInstalledApplicationLicenses() {
        final JiraLicenseService licenseService = ComponentAccessor.getComponentOfType(JiraLicenseService.class);
        Iterable<LicenseDetails> allLicenses = licenseService.getLicenses();
        // Copied into a set, so licenses that are equal collapse to one entry and the service's
        // order is not kept.
        Set<LicenseDetails> ld = new HashSet<LicenseDetails>();
        Iterator<LicenseDetails> iterator = allLicenses.iterator();
        while (iterator.hasNext()) {
            LicenseDetails licenseDetails = iterator.next();
            ld.add(licenseDetails);
        }
        return ld;
    }

    /**
     * Get the product/jira licensed to the application.
     * 
     * @return the license details
     */
    public JiraLicense getJiraLicense() {
        JiraLicense jiraLicense = null;
        final JiraLicenseService licenseService = ComponentAccessor.getComponentOfType(JiraLicenseService.class);
        Iterable<LicenseDetails> allLicenses = licenseService.getLicenses();

        // Two passes: the first picks only non-evaluation licenses that have a product and an
        // organisation name. The second runs only when the first picked nothing, and it picks only
        // evaluation, non-plugin licenses. maxUser is still 0 when the second pass starts, because
        // it changes only together with jiraLicense.
        int maxUser = 0;
        int productMax = 0;
        String organisation = null;
        Iterator<LicenseDetails> iterator = allLicenses.iterator();
        while (iterator.hasNext()) {
            LicenseDetails details = iterator.next();
            JiraLicense aLicense = details.getJiraLicense();
            Product p = aLicense.getProduct();
            if (p != null) {
                // Reset for every license so a count from an earlier license never leaks into this
                // one.
                productMax = 0;
                // This license property carries the service desk agent count; "-1" means unlimited
                // and becomes Integer.MAX_VALUE. Any other non-numeric value makes
                // Integer.parseInt throw NumberFormatException out of this method.
                String jsdUserStr = aLicense.getProperty("com.atlassian.servicedesk.numRoleCount");
                if (jsdUserStr != null) {
                    if (jsdUserStr.equals("-1")) {
                        productMax = Integer.MAX_VALUE;
                    } else {
                        productMax = Integer.parseInt(jsdUserStr);
                    }

                } else {
                    productMax = aLicense.getMaximumNumberOfUsers();
                }

                boolean isEval = aLicense.isEvaluation();

                if (!isEval) {
                    organisation = aLicense.getOrganisation() != null ? aLicense.getOrganisation().getName() : null;

                    if (organisation != null) {
                        // A license replaces the current pick when its derived count is above the
                        // bar. The bar then becomes the license's own maximum user count, not the
                        // derived count. Example: counts 25 then 100 leave the 100 license picked.
                        // A later license whose derived count is 0 still replaces the pick and
                        // resets the bar to 0.
                        if (productMax > maxUser) {
                            maxUser = aLicense.getMaximumNumberOfUsers();
                            jiraLicense = aLicense;
                        } else if (productMax == -1) {
                            maxUser = Integer.MAX_VALUE;
                            jiraLicense = aLicense;
                        } else if (productMax == 0) {
                            maxUser = 0;
                            jiraLicense = aLicense;
                        }
                    }
                }
            }
        }

        if (jiraLicense == null) {
            iterator = allLicenses.iterator();
            while (iterator.hasNext()) {
                LicenseDetails details = iterator.next();
                JiraLicense aLicense = details.getJiraLicense();
                Product p = aLicense.getProduct();
                organisation = aLicense.getOrganisation() != null ? aLicense.getOrganisation().getName() : null;
                if (organisation != null && p != null && !p.isPlugin()) {
                    // Unlike the first pass, a missing property leaves the count at 0 rather than
                    // falling back to the maximum user count, so such licenses reach the zero
                    // branch below.
                    productMax = 0;
                    String jsdUserStr  = aLicense.getProperty("com.atlassian.servicedesk.numRoleCount");
                    if (jsdUserStr != null){
                        if (jsdUserStr.equals("-1")){
                            productMax = Integer.MAX_VALUE;
                        }
                        else {
                            productMax = Integer.parseInt(jsdUserStr);
                        }
                    }

                    boolean isEval = aLicense.isEvaluation();
                    if (isEval) {
                        if (productMax > maxUser) {
                            maxUser = aLicense.getMaximumNumberOfUsers();
                            jiraLicense = aLicense;
                        } else if (productMax == -1) {
                            maxUser = Integer.MAX_VALUE;
                            jiraLicense = aLicense;
                        } else if (productMax == 0) {
                            maxUser = 0;
                            jiraLicense = aLicense;
                        }
                    }
                }
            }
        }
        return jiraLicense;
    }

    /**
     * Get the JIRA unique server id
     * 
     * @return the server id
     */
    public String getServerId() {
        return getJiraLicenseService().getServerId();
    }

    public JiraLicenseService getJiraLicenseService() {
        return gAccessor.getJiraLicenseService();
    }

    public List<Scheme> getSecuritySchemes() {
        IssueSecuritySchemeManager issh = gAccessor.getIssueSecuritySchemeManager();
        return issh.getSchemeObjects();
    }

    public List<IssueSecurityLevel> getIssueSecurityLevels() {
        IssueSecurityLevelManager islm = gAccessor.getIssueSecurityLevelManager();
        // Get every security level possible
        Collection<IssueSecurityLevel> allIssueSecurityLevels = islm.getAllIssueSecurityLevels();

        // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones; for
        // example "Zeta" comes before "alpha".
        List<IssueSecurityLevel> sorted = new ArrayList<IssueSecurityLevel>(allIssueSecurityLevels.size());
        sorted.addAll(allIssueSecurityLevels);

        sorted.sort(new Comparator<IssueSecurityLevel>() {

            @Override
            public int compare(IssueSecurityLevel o1, IssueSecurityLevel o2) {
                return o1.getName().compareTo(o2.getName());
            }

        });

        // And finally return the collection of levels sorted
        return sorted;
    }

    public List<Scheme> getIssueSecuritySchemesWithLevel(String levelName) {
        List<Scheme> allSchemes = new ArrayList<Scheme>();

        IssueSecurityLevelManager islm = gAccessor.getIssueSecurityLevelManager();
        IssueSecuritySchemeManager issm = gAccessor.getIssueSecuritySchemeManager();

        // Each level contributes the scheme it belongs to. Several levels with this name in one
        // scheme add that scheme more than once.
        Collection<IssueSecurityLevel> c = islm.getIssueSecurityLevelsByName(levelName);

        Iterator<IssueSecurityLevel> iterator = c.iterator();
        while (iterator.hasNext()) {
            IssueSecurityLevel issueSecurityLevel = iterator.next();
            allSchemes.add(issm.getSchemeObject(issueSecurityLevel.getSchemeId()));
        }
        return allSchemes;
    }

    public List<Project> getProjectsWithIssueSecurityScheme(Scheme scheme) {
        IssueSecuritySchemeManager issh = gAccessor.getIssueSecuritySchemeManager();
        return issh.getProjects(scheme);
    }

    public List<Project> getProjectsWithIssueSecurityScheme(String targetSchemeName) {
        List<Project> projectsWithScheme = null;
        IssueSecuritySchemeManager issh = gAccessor.getIssueSecuritySchemeManager();
        List<Scheme> schemes = issh.getSchemeObjects();
        if (schemes != null) {
            Iterator<Scheme> iterator = schemes.iterator();
            while (iterator.hasNext()) {
                Scheme scheme = iterator.next();
                // The name must match exactly, and only the first matching scheme is used. Returns
                // null when no scheme has that name.
                if (scheme.getName().equals(targetSchemeName)) {
                    projectsWithScheme = issh.getProjects(scheme);
                    break;
                }
            }
        }
        return projectsWithScheme;
    }

    public Scheme getIssueSecuritySchemeFor(Project project) {
        IssueSecuritySchemeManager issh = gAccessor.getIssueSecuritySchemeManager();
        return issh.getSchemeFor(project);
    }

    public IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return gAccessor.getIssueSecurityLevelManager();
    }

    /**
     * Get the email address of a project as set in config.
     * 
     * @param projectObject
     *            the project
     * @return the email address or null if it is unset
     */
    public String getProjectEmailAddress(Project projectObject) {
        PropertySet ps = OFBizPropertyUtils.getPropertySet(projectObject.getGenericValue());
        // Reads the per-project sender address property. Returns null when it is unset.
        return ps.getString("jira.project.email.sender");
    }

    /**
     * Gets the absolute path (including hostname) to the avatar of a particular user.
     * 
     * @param loggedInUser
     *            the user requesting the avatar.
     * @param avatarUserId
     *            the id (name) of the user whose avatar we want.
     * @return the url as a string
     * 
     */
    public String getAvatarAbsoluteURL(ApplicationUser loggedInUser, String avatarUserId) {

        ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByName(avatarUserId);

        return gAccessor.getAvatarService().getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.SMALL)
                .toASCIIString();
    }

    /**
     * Gets the collection of jira service being used by jemh
     * 
     * @return Collection of jira services
     */
    public Collection<JiraServiceContainer> getJEMHConfiguredServices() {
    	ServiceManager sm = ComponentAccessor.getServiceManager();
        Collection<JiraServiceContainer> jemhServices = new ArrayList<JiraServiceContainer>();
        Iterator<JiraServiceContainer> iterator = sm.getServices().iterator();
        while (iterator.hasNext()) {
            JiraServiceContainer aContainer = iterator.next();
            // Only services whose "handler" property equals the proxy class name are kept. A
            // service whose properties throw is skipped, so one bad entry does not stop the scan.
            try {
                PropertySet ps = aContainer.getProperties();
                if (ps != null) {
                    String handlerClass = ps.getString("handler");
                    if (handlerClass != null) {
                        if (handlerClass.equals(HANDLER_CLASS_NAME)) {
                            jemhServices.add(aContainer);
                        }
                    }
                }
            } catch (Exception e) {
                // Services whose properties cannot be read are skipped
            }
        }
        return jemhServices;
    }

    public KeyValueBean[] getEventTypesAsKeyValue() {
        JiraSystemEmailTemplateUtil util = new JiraSystemEmailTemplateUtil();
        return util.getEventTypesAsKeyValue();
    }

    public TemplateMapping getIssueEventTemplateMapping(long id) {
        JiraSystemEmailTemplateUtil util = new JiraSystemEmailTemplateUtil();
        return util.getIssueEventTemplateMapping(id);
    }

    public List<IJEMHTransportProvider> getJEMHTransportProviders() {
        List<IJEMHTransportProvider> results = new ArrayList<IJEMHTransportProvider>();

        List<JEMHTransportProviderModuleDescriptor> transportModuleDescriptors = fPluginAccessor
                .getEnabledModuleDescriptorsByClass(JEMHTransportProviderModuleDescriptor.class);

        for (final JEMHTransportProviderModuleDescriptor aTransportModuleDescriptor : transportModuleDescriptors) {
            results.add(aTransportModuleDescriptor.getModule());
        }
        return results;
    }

    public boolean isNotifyMeOfMyActions(ApplicationUser u) {
        // Reads the user's preference for notifications about their own changes.
        return gAccessor.getUserPreferencesManager().getPreferences(u).getBoolean("user.notify.own.changes");
    }

    public File getAvatarFile(Avatar userAvatar) {
        // Under data dir/avatars
        String rqdName = userAvatar.getId() + "_" + userAvatar.getFileName();
        File avDir = new File(getJiraHome().getDataDirectory(), "avatars");
        File avFile = new File(avDir, rqdName);

        if (!avFile.exists()) {
            avFile = null;
        }
        return avFile;
    }

    /**
     * Uses JIRA API to return whether the JIRA in question is licensed for JIRA data center
     * 
     * @return {@code true} if licensed for Data Center, {@code false} otherwise
     */
    public boolean isJiraClusterLicensed() {
        return fClusterManager.isClusterLicensed();
    }

    /**
     * Uses JIRA API to return the current node ID in for a JIRA data center (DC) cluster
     * 
     * @return Current node ID for DC, {@code null} otherwise
     */
    public String getClusterNodeId() {
        return fClusterManager.getNodeId();
    }

    /**
     * Uses JIRA API to return the a reference to the JIRA clustering API.
     * 
     * @return the cluster manager
     */
    public ClusterManager getClusterManager() {
        return fClusterManager;
    }

    /**
     * Return the Cache Manager for accessing the global cache
     * 
     * @return the cache manager
     */
    public CacheManager getCacheManager() {
        return fCacheManager;
    }

    /**
     * Returns the global plugin license manager, looking it up if it was not injected.
     * 
     * @return the global plugin license manager
     */
    public PluginLicenseManager getLicenseManager() {
        // Falls back to a lookup when injection left this null, and keeps the result.
        if (fLm == null) {
            fLm = ComponentAccessor.getComponent(PluginLicenseManager.class);
        }
        return fLm;
    }
    
    /**
     * Checks that a project is not archived and exists in the JIRA system.
     * @param projectKey
     *					-	String value of a specific projects JIRA key e.g. SOHO
     * @return
     * 					-	true if project != null && project.isArchived() = false, false otherwise
     */
    public boolean isProjectNotArchivedAndExists(String projectKey) {
    	boolean isProjectValid = false;
    	// Exact key lookup only. Unlike getProjectByNameOrKey, neither a name nor a key in another
    	// case matches here.
    	Project project = gAccessor.getProjectManager().getProjectObjByKey(projectKey);
    	if (project != null && !project.isArchived()) { 
    		isProjectValid = true;
    	}
    	return isProjectValid;
    }
    
    
    /**
     * Returns the issue types of a given Project that use the named JiraWorkflow, keyed by issue type name
     * @param project
     * @param workflowName
     * @return map of issue type name to IssueType for the issue types mapped to the given workflowName
     */
    public HashMap<String, IssueType> getIssueTypesFromWorkflowMap(Project project, String workflowName) {
    	// Keyed by issue type name, so two issue types sharing a name leave only the later one in
    	// the map.
    	HashMap<String, IssueType> issueTypesSet = new HashMap<String, IssueType>();
    	
    	if ((project != null && workflowName != null)) {
    		Collection<IssueType> issueTypes = project.getIssueTypes();
    		for (IssueType anIssueType : issueTypes) {
    			Collection<JiraWorkflow> workflows = gAccessor.getBoardWorkflowService().getJiraWorkflows(project, anIssueType.getId());
    			
        		// Issue types with no workflow list are skipped rather than treated as unmapped
        		// errors.
        		if (workflows != null) { 
        			boolean isMapped = workflows.stream().anyMatch(aJiraWorkflow -> aJiraWorkflow.getName().equals(workflowName));
	    			if (isMapped) {
			    		issueTypesSet.put(anIssueType.getName(), anIssueType);
			    	}				
	    		}
	    	}
		}
    	return issueTypesSet;
    }  
        
    /**
     * Check is a given issueTypeName is valid for a given project
     * @param project
     * @param issueTypeName
     * @return true if given issueTypeName is valid for the project, false if issueTypeName is null or once it has scanned all
     * 			issue types in a project and can't find the given issueTypeName 
     */
    public boolean isIssueTypeNameValidForProject(Project project, String issueTypeName) {
    	boolean isIssueTypeNameValid = false;
    	if (project != null && issueTypeName != null) {
    		// The name comparison is exact and case-sensitive, unlike getIssueTypeByNameOrId.
    		isIssueTypeNameValid = project.getIssueTypes().stream().anyMatch(anIssueType -> anIssueType.getName().equals(issueTypeName));
    	} 
    	return isIssueTypeNameValid;
    }

    /**
     * Checks if the priority name exists in the project. 
     * @param project
     * @param priorityName
     * @return	-	true when the priority exists in the project
     * 			- 	false if not (either priority is null or project is null) 
     */
	public boolean isPriorityNameValidForProject(Project project, String priorityName) {
		boolean isPriorityNameValid = false;
		if (project != null && priorityName != null) {
			// Resolves the project again by its key and checks the priorities of its scheme's
			// default mapping. The name must match exactly, including case.
			isPriorityNameValid = getPriorities(project.getKey()).stream().anyMatch(aPriority -> aPriority.getName().equals(priorityName));
		}
		return isPriorityNameValid;
	}

    public OutboundWhitelist getOutboundWhiteList() {
        return fOutboundWhiteList;
    }
}
