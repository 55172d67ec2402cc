package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JiraCompatibilityService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Web action for the project mapping tab, limited to GET and POST and behind WebSudo. Service
 * references and cached entities are transient, so only the plain form fields are part of the
 * serialized state.
 */
@SuppressWarnings("serial")
@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab {

    /** Utility reference. */
    private final transient JiraStaticAccessor fAccessor;
    /** Active objects module. */
    private final transient IJEMHActiveObjectService fAos;
    /** Data and resources helper and API facade. */
    private final transient JiraDataAccessor fJiraDataHelper;
    /** Context provider. */
    private final transient IJEMHGenericContextProvider fContextProvider;
    /** Script engine access. */
    private final transient IJEMHScriptEngineManager fScriptEngineManager;
    /** Configuration helper. */
    private final transient DefaultJEMHSystemConfigHelper fSystemConfigHelper;
    /** The project manager. */
    private final transient ProjectManager fProjectManager;
    /** JIRA compatibility interface. */
    private final transient JiraCompatibilityService fJiraCompatService;

    /** Generic, template-friendly script context. */
    private final transient Map<String, Object> fGenericContext;

    /** Advice manager. */
    private final transient IJEMHAdviceManager fAdviceManager;

    /** Project mapping group rule ID. */
    private int fProjGroupRuleId;
    /** Project mapping email domain rule ID. */
    private int fProjDomainRuleId;
    /** Project mapping keyword rule ID. */
    private int fProjKeywordRuleId;
    /** Project mapping script rule ID. */
    private int fProjScriptRuleId;

    /** Used as an input to specify a particular script engine. */
    private String fScriptEngine;

    /** Name of the autolink issue link. */
    private String fAutolinkName;

    /** What to cleanup in emails. */
    private String[] fCleanupRegexps = null;
    /** Delimiter regular expressions. */
    private String[] fDelimiterRegexps = null;

    /** Type of the rule. */
    private String fRuleType;

    /** Action to take for archived issues. */
    private String fArchivedIssueAction;

    /** Cached profile. */
    private transient JEMHProfileEntity fProfile;

    /** Cached profile bean. */
    private transient ProfileBean fProfileBean;

    /** Cached mapping. */
    private transient ProjectMappingItemBean fProjectConfigBeanForEdit;
    /** Current section - only applies to project mappings. */
    private String fMappingRuleSection;

    /**
     * Sets the script engine to use.
     * @param engine a name of the script engine to use for rules.
     */
    public void setScriptEngine(String engine) {
        fScriptEngine = engine;
    }

     /**
     * Returns a list of installed script engines.
     * @return a list of installed script engines.
     * @throws Exception for any problems.
     */
    public List<ScriptBean> getInstalledScriptEngines() throws Exception {
        return fScriptEngineManager.getInstalledScriptEngines();
    }

    /**
     * Returns the test cases configured for the cached profile.
     * @param profile not used; the cached profile is used for the lookup.
     * @return the list of test cases, or null if there are none.
     */
    public List<TestCaseBean> getProjectTestCases(ProfileBean profile) {
        // Reads test cases for the cached fProfile, not for the profile argument.
        final List<TestCaseBean> tcbList = new ArrayList<TestCaseBean>();
        final JEMHTestCaseEmailEntity[] all = fAos.getAllTestCaseEmails(fProfile);
        for (int i = 0; i < all.length; i++) {
            tcbList.add(new TestCaseBean(all[i]));
        }
        // An empty result comes back as null, unlike getTestCases, which returns an empty list.
        return ((tcbList.size() > 0) ? tcbList : null);
    }

    /**
     * Returns a JIRA project for a given key. This can be used to get the user friendly
     * name.
     * @param key the project key to query for.
     * @return a JIRA project or null if not found.
     */
    public Project getProject(String key) {
        // Key matching ignores case, so "abc" and "ABC" find the same project.
        return fProjectManager.getProjectObjByKeyIgnoreCase(key);
    }

    /**
     * Adds the fake script context additions and a placeholder result to the context.
     * @return a new sorted list of the context keys.
     */
    @HtmlSafe
    public List<String> getGenericScriptContextKeys() {
        // This changes the shared context map on every call, and each call writes "result" again.
        // The key and class lookups below only see the fake additions after this has run.
        fGenericContext.putAll(fContextProvider.getFakeScriptContextAdditions());
        fGenericContext.put("result", new ScriptRuleResult()); /* placeholder result object. */
        final List<String> keys = new ArrayList<String>(fGenericContext.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Returns URL to Javadocs for given context key.
     * @param key the context key to get the URL for.
     * @return the URL to appropriate Javadocs or null.
     */
    @HtmlSafe
    public String getUrlForContextKey(String key) {
        String ret = null;
        final Object o = fGenericContext.get(key);
        if (o != null) {
            String asName;
            // For an array value the element type is documented, so String[] becomes
            // "java.lang.String".
            if (o.getClass().isArray()) {
                asName = o.getClass().getComponentType().getName();
            } else {
                asName = o.getClass().getName();
            }
            // A JDK proxy class name such as com.sun.proxy.$Proxy12 names no documented type. The
            // part of toString() before '@' is used instead. If there is no '@' past position 0,
            // the proxy name is kept.
            if (asName.startsWith("com.sun.proxy.$Proxy")) {
                final String clazzStr = o.toString();
                final int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    asName = clazzStr.substring(0, atIdx);
                }
            }
            ret = getUrlFrom(asName);
        }
        return ret;
    }

    // Maps a class name to a Javadoc URL. A null name gives null. A name that matches no prefix
    // and no listed class throws IllegalStateException.
    private String getUrlFrom(String name) {
        String ret = null;
        final String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
        if (name != null) {
            // Cuts a nested or generated class down to its outer class, so "a.Outer$Inner" becomes
            // "a.Outer". This also stops the proxy name from reaching the prefix checks.
            if (name.indexOf('$') != -1) {
                name = name.substring(0, name.indexOf('$'));
            }
            // The implementation class is documented under its interface name.
            if (name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl")) {
                name = "com.atlassian.jira.datetime.DateTimeFormatter";
            }
            String baseurl = null;
            if (name.equals("com.opensymphony.util.TextUtils")) {
                baseurl = "https://code.google.com/p/oscore/source/browse/trunk/src/java";
            } else if (name.startsWith("com.atlassian.core.")) {
                baseurl = "https://docs.atlassian.com/atlassian-core/5.0.8/atlassian-core/apidocs/";
            } else if (name.startsWith("com.atlassian.plugin.")) {
                baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
            } else if (name.startsWith("com.atlassian.")) {
                final String jiraApiVersion = fSystemConfigHelper.getJiraApiVersion();
                baseurl = "https://docs.atlassian.com/jira/" + jiraApiVersion + "/";
            } else if (name.startsWith("java.")) {
                baseurl = "https://docs.oracle.com/javase/8/docs/api/";
            } else if (name.startsWith("org.apache.velocity.")) {
                baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
            } else if (name.startsWith("org.apache.commons.lang.")) {
                baseurl = "http://commons.apache.org/proper/commons-lang/javadocs/api-2.6/";
            } else if (name.startsWith("javax.mail.")) {
                baseurl = "https://javaee.github.io/javamail/docs/api/";
            } else if (name.startsWith("com.rentavan.jira.emh")) {
                baseurl = "http://apidocs.example/emh/" + jemhApiVersion + "/";
            }
            if (baseurl != null) {
                // The package path becomes directories. For example, "java.util.HashMap" becomes
                // the base URL plus "java/util/HashMap.html".
                ret = baseurl + name.replace('.', '/') + ".html";
            } else { /* classes documented under their interface names. */
                switch (name) {
                    case "com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
                        break;
                    case "com.rentavan.jira.emh.velocity.JemhDateUtils":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
                        break;
                    case "com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager":
                        ret = "http://apidocs.example/emh/" + jemhApiVersion
                                + "/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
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
                        throw new IllegalStateException("Unexpected value: " + name);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the class name of a context object for a given key.
     * @param key the context key to get the value of.
     * @return a class name or "(null) really" if there is no value.
     */
    @HtmlSafe
    public String getGenericContextValue(String key) {
        String name = null;
        final Object o = fGenericContext.get(key);
        if (o != null) {
            // getCanonicalName() names nested classes with '.' instead of '$'.
            final String nameStr = o.getClass().getCanonicalName();
            if (nameStr.startsWith("com.sun.proxy.$Proxy")) {
                final String clazzStr = o.toString();
                final int atIdx = clazzStr.indexOf('@');
                if (atIdx > 0) {
                    // For a proxy whose toString() has no '@' past position 0, the name stays null
                    // and null is returned.
                    name = clazzStr.substring(0, atIdx);
                }
            } else {
                name = nameStr;
            }
            // Product classes are shown under their public interface names. Any other
            // com.rentavan name that is not listed below throws IllegalStateException.
            if ((name != null) && name.startsWith("com.rentavan")) {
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
                    default:
                        throw new IllegalStateException("Unexpected value: " + name);
                }
            }
        } else {
            name = "(null) really";
        }
        return name;
    }

    /**
     * Returns a toString() value of a context object for a given key.
     * @param key the context key to get the value of.
     * @return a context value or "(null) really" if there is no value.
     */
    @HtmlSafe
    public String getGenericContextValueAsString(String key) {
        String name = null;
        final Object o = fGenericContext.get(key);
        if (o != null) {
            name = o.toString();
            // Cuts off the default "@hash" suffix of Object.toString(), so "Foo@1a2b" becomes
            // "Foo". An '@' at position 0 is kept, so such a value is not cut down to an empty
            // string.
            final int atIdx = name.indexOf('@');
            if (atIdx > 0) {
                name = name.substring(0, atIdx);
            }
        } else {
            // Same sentinel text as getGenericContextValue, so a missing key looks the same in
            // both columns.
            name = "(null) really";
        }
        return name;
    }

    /**
     * Returns the issue link types.
     * @return the list of link types.
     */
    public Collection<IssueLinkType> getIssueLinkTypes() {
        return fAccessor.getIssueLinkTypeManager().getIssueLinkTypes(true);
    }

    /**
     * Used to set the name (i.e. type, actually) of the link.
     * @param linkName the name (i.e. type, actually) of the link.
     */
    public void setAutolinkName(String linkName) {
        fAutolinkName = getNulled(linkName);
    }

    /**
     * Returns the test cases configured for the cached profile.
     * @param profile not used; the cached profile is used for the lookup.
     * @return the list of test cases.
     */
    public List<TestCaseBean> getTestCases(ProfileBean profile) {
        final List<TestCaseBean> tcbList = new ArrayList<TestCaseBean>();
        // Like getProjectTestCases, this uses the cached fProfile and ignores the argument.
        final JEMHTestCaseEmailEntity[] entities = fAos.getAllTestCaseEmails(fProfile);
        for (int i = 0; i < entities.length; i++) {
            tcbList.add(new TestCaseBean(entities[i]));
        }
        return tcbList;
    }

    /**
     * Setter called by WebWork.
     * @param cleanupRegexps the cleanup regular expressions.
     */
    public void setCleanupRegexps(String[] cleanupRegexps) {
        fCleanupRegexps = cleanupRegexps;
    }

    /**
     * Setter called by WebWork.
     * @param delimiterRegexps the delimiter regular expressions.
     */
    public void setDelimiterRegexps(String[] delimiterRegexps) {
        fDelimiterRegexps = delimiterRegexps;
    }

    /**
     * Sets the type of the rule.
     * @param ruleType the type of the rule
     */
    public void setRuleType(String ruleType) {
        fRuleType = ruleType;
    }

    /**
     * Returns the current type of the rule.
     * @return the type of the rule.
     */
    public String getRuleType() {
        return fRuleType;
    }

    /**
     * Returns true if a rule is active.
     * @return true if a rule is active.
     */
    public boolean isRuleActive() {
        // An ID of zero or below counts as unset. Any one positive rule ID makes a rule active.
        return ((fProjScriptRuleId > 0) || (fProjDomainRuleId > 0) || (fProjGroupRuleId > 0) || (fProjKeywordRuleId > 0));
    }

    /**
     * Setter used by WebWork.
     * @param selected what should be done with archived issues.
     */
    public void setArchivedIssueAction(String selected) {
        fArchivedIssueAction = selected;
    }

    /**
     * Returns true if a component has been archived (i.e. can't be used).
     * @param component the component to test.
     * @return true if a component has been archived (i.e. can't be used).
     */
    public boolean isComponentArchived(ProjectComponent component) {
        // The archived check is delegated to the compatibility service instead of being read from
        // the component directly.
        return fJiraCompatService.isComponentArchived(component);
    }

    /**
     * Returns true if this JIRA instance is licensed for server clustering.
     * @return true if this JIRA instance is licensed for server clustering.
     */
    public boolean isJiraClusterLicensed() {
        return this.fJiraDataHelper.isJiraClusterLicensed();
    }

    /**
     * Returns true if the passed in project is (seems to be) a service desk project.
     * @param p the project to check
     * @return true if valid service desk project.
     */
    public boolean isServiceDeskProject(Project p) {
        boolean isSd = false;
        // A null project is never treated as a service desk project.
        if (p != null) {
            isSd = EMHProjectAuthUtils.isJSDProject(p);
        }
        return isSd;
    }

    /**
     * Sets the mapping rule section the user is looking at.
     * @param sec the section to go to
     */
    public void setRuleSec(String sec) {
        this.fMappingRuleSection = sec;
    }

    /**
     * Returns the section the user is looking at.
     * @return the section to render
     */
    public String getRuleSec() {
        return this.fMappingRuleSection;
    }

    /**
     * Returns a list of advisories to show at the top of mapping configuration.
     * @return a list of advisories.
     */
    public List<AdvisoryBean> getSpecificProjectMappingsAdvisories() {
        // Needs fProjectConfigBeanForEdit to be set first. If it is null, this call throws
        // NullPointerException.
        return fAdviceManager.getSpecificMappingsAdvisories(fProjectConfigBeanForEdit.getId(), fProfileBean);
    }

}
