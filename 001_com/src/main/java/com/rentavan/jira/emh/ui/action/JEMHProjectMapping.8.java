package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;
import java.util.Collection;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import org.apache.log4j.Logger;

/**
 * Represents the UI functionality required for the project mapping screens.
 */
@SuppressWarnings("serial")
@SupportedMethods(
{ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab {

	private static final Logger LOG = Logger.getLogger(JEMHProjectMapping.class);

	// Services are transient so the serializable action never serializes them.
	private final transient IJEMHActiveObjectService fAos;
	private final transient JiraDataAccessor fJiraDataHelper;
	private final transient ScriptEngineManager fScriptManager;
	private final transient IJEMHCacheManager fJemhCacheManager;

	private int fProjectConfigId;
	private int fProfileId;
	private int fProjGroupRuleId;
	private int fProjDomainRuleId;
	private int fProjKeywordRuleId;
	private int fProjScriptRuleId;

	private boolean fIsEdit;
	private String fProjectKey;

	private String fComponent;
	private String fReporter;
	private String fAssignee;

	private boolean fJoinGroupFromDomain;
	private String fAddGroupToRole;
	private String fJoinGroupToCustomField;

	private String fProjectGroupMapping;
	private String fProjectDomainMapping;

	private boolean fAddressee = false;
	private String fIssueType;
	private String fPriority;
	private int fWorkflowRuleId;
	private int fCFDefaultId;
	private IJEMHDataTypes.DEFAULT_LABEL_HANDLING fDefaultLableHandling;

	private IJEMHDataTypes.JsdCommentVisibilityType fAgentCommentVisibility;
	private IJEMHDataTypes.JsdCommentVisibilityType fCollabCommentVisibility;

	private boolean fAddUninvolvedSenders;

	// Entities and beans loaded per request are transient too.
	private transient JEMHProfileEntity fProfile;

	private transient JEMHProjectMappingEntity fProjectConfigEntityForEdit;

	private transient JEMHConfigEntity fConfiguration;
	private transient ProfileBean fProfileBean;
	private transient ProjectMappingItemBean fProjectConfigBeanForEdit;

	public String getIssueTypeIconUri(String issueTypeNameOrId) {
		return fJiraDataHelper.getIssueTypeIconUri(issueTypeNameOrId);
	}

	public boolean isEditAction() {
		return fIsEdit;
	}

	// True only when the command is exactly "create".
	public boolean isCreate() {
		return "create".equals(command);
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() {
		if (!testForRedirect()) {
			if (fProjectConfigId > 0) {
				JEMHProjectMappingEntity toDelete = fAos.getProjectConfigById(fProjectConfigId);
				// A default mapping is never deleted, but the request still redirects back to the
				// mapping list.
				if (!toDelete.isDefault()) {
					fAos.delete(toDelete);
					// The profile's cache entry is dropped only when a mapping was actually
					// deleted.
					fJemhCacheManager.deleteProfileFromCache(fProfileId);
				}
				String deleteRedirectUrl = "/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId="
						+ fProfileId + "&atl_token=" + getFormToken();
				getRedirect(deleteRedirectUrl);
			}
		}
		return null;
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doDeleteMapping() {
		if (!testForRedirect()) {
			boolean hasUpdated = false;
			String redirectUrl = null;
			// Only one rule is deleted per request, checked in this order: script, domain, group,
			// keyword.
			if (fProjScriptRuleId > 0) {
				JEMHProjectScriptMappingEntity toDelete = fAos.getProjectScriptMappingById(fProjScriptRuleId);
				// The redirect URL is built before the delete because it reads the owning
				// mapping's ID from the rule being deleted.
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=script&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjDomainRuleId > 0) {
				JEMHProjectDomainMappingEntity toDelete = fAos.getProjectDomainMappingById(fProjDomainRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=domain&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjGroupRuleId > 0) {
				JEMHProjectGroupMappingEntity toDelete = fAos.getProjectGroupMappingById(fProjGroupRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=group&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			} else if (fProjKeywordRuleId > 0) {
				JEMHProjectKeywordMappingEntity toDelete = fAos.getProjectKeywordMappingById(fProjKeywordRuleId);
				redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId="
						+ toDelete.getProjectConfig().getID() + "&section=rules&ruleType=keyword&atl_token="
						+ getFormToken();
				fAos.delete(toDelete);
				hasUpdated = true;
			}

			// The profile is saved and the redirect sent only when a rule was deleted. Otherwise
			// the action returns null and sends no redirect.
			if (hasUpdated) {
				fAos.saveJEMHConfigEntity(null, fProfile);
				getRedirect(redirectUrl);
			}
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreate() {
		String ret = null;
		if (!testForRedirect()) {
			boolean makeDefault = false;
			// The first mapping created in a profile becomes its default; every later one inherits
			// from that default.
			if (fProfile.getConfiguration().getProjectMappings().length == 0) {
				// No project mappings; Make this one default!
				makeDefault = true;
			}

			JEMHProjectMappingEntity pmConfig = fAos.createProjectConfiguration();
			pmConfig.setConfiguration(fConfiguration);
			pmConfig.setDefaultLabelHandling(IJEMHDataTypes.DEFAULT_LABEL_HANDLING.inherit.name());
			pmConfig.setSortMethod(IJEMHDataTypes.ProjectMappingSortMethods.byKey.name());

			JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
			emailConfig.setProjectMapping(pmConfig);
			// Only the default mapping gets the winmail.dat attachment filter, the default filter
			// actions and REJECT for archived issues. Other mappings use INHERIT so they follow
			// the default.
			if (makeDefault) {
				pmConfig.setDefault(true);
				pmConfig.setAttFilters("jemh-attfilter-winmaildat");
				fAos.setDefaultPMFilterActions(emailConfig);
				emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT.name());
			} else {
				emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.INHERIT.name());
			}
			// The mapping is saved before its email config, which refers to it. The email config
			// is saved with the profile, and the profile is flushed.
			fAos.saveJEMHConfigEntity(pmConfig, null);
			fAos.saveJEMHConfigEntity(emailConfig, fProfile);
			fAos.flush(fProfile);

			// The profile is reloaded by ID after the flush, and the configuration and cached bean
			// are read again from that reload rather than from the fields set earlier.
			fProfile = fAos.getProfileById(fProfile.getID());
			fConfiguration = fProfile.getConfiguration();
			fProfileBean = fJemhCacheManager.getProfile(fProfileId);
			// Priority evaluation applies only when the strategy equals rulePriority, ignoring
			// case. A null strategy means evaluation is by key.
			boolean evaluationIsByPriority = fConfiguration.getProjectMappingEvalStrategy() != null
					&& fConfiguration.getProjectMappingEvalStrategy().equalsIgnoreCase(
							IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());

			fProjectConfigBeanForEdit = ProfileExporter.projectMappingEntityToBean(true, pmConfig, fAos,
					evaluationIsByPriority);
			// The form then opens in edit mode on the new mapping, without a redirect.
			fProjectConfigId = pmConfig.getID();
			fIsEdit = true;

			ret = "success";
		}
		return ret;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateKeywordMapping() {
		if (!testForRedirect()) {
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			// The new rule starts with a placeholder keyword. The redirect opens it for editing.
			JEMHProjectKeywordMappingEntity mappingRule = fAos.createProjectKeywordMapping("testing");
			mappingRule.setProjectConfig(projectConfig);
			fAos.saveJEMHConfigEntity(mappingRule, null);
			// Each rule gets its own email config that points back to it and is saved against the
			// profile.
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setKeywordRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + fProjectConfigId
					+ "&section=rules&ruleType=keyword&projKeywordMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateDomainMapping() {
		if (!testForRedirect()) {
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			// The placeholder domain pattern is a regular expression.
			JEMHProjectDomainMappingEntity mappingRule = fAos.createProjectDomainMapping(".*@localhost");
			mappingRule.setProjectConfig(projectConfig);
			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setDomainRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=domain&projDomainMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	@WebSudoRequired
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doCreateScriptMapping() {
		if (!testForRedirect()) {
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			String language = getDefaultLanguage();

			JEMHProjectScriptMappingEntity mappingRule = fAos.createProjectScriptMapping(null, language);
			mappingRule.setProjectConfig(projectConfig);
			mappingRule.setLanguage("ECMAScript");
			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setScriptRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=script&projScriptMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();

			getRedirect(redirectUrl);
		}
		return null;
	}

	// Returns the engine's own spelling of its language name, matched to "ECMAScript" ignoring
	// case. Throws IllegalStateException if no script engines exist or none is ECMAScript, so no
	// script rule is created in that case.
	private String getDefaultLanguage() {
		String language;
		List<ScriptEngineFactory> available;

		language = null;
		available = fScriptManager.getEngineFactories();
		if (available.isEmpty()) {
			throw new IllegalStateException("Can't create a Script rule with no engines available");
		}
		for (ScriptEngineFactory anEngine : available) {
			if (anEngine.getLanguageName().equalsIgnoreCase("ECMAScript")) {
				language = anEngine.getLanguageName();
				break;
			}
		}
		if (language == null) {
			throw new IllegalStateException("Expected to find: ECMAScript engine, didn't");
		}
		return language;
	}

	@RequiresXsrfCheck
	@WebSudoRequired
	@SupportedMethods(RequestMethod.GET)
	public String doCreateGroupMapping() {
		if (!testForRedirect()) {
			JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
			// The new group rule starts with a placeholder group name.
			JEMHProjectGroupMappingEntity mappingRule = fAos.createProjectGroupMapping("some-group");
			mappingRule.setProjectConfig(projectConfig);

			fAos.saveJEMHConfigEntity(mappingRule, null);
			JEMHProjectEmailConfEntity emailConf = fAos.createPMEmailConfig();
			emailConf.setGroupRule(mappingRule);
			fAos.saveJEMHConfigEntity(emailConf, fProfile);
			String redirectUrl = "/secure/admin/jemh/JEMHProjectMapping!edit.jspa?projConfigId=" + projectConfig.getID()
					+ "&section=rules&ruleType=group&projGroupMapId=" + mappingRule.getID() + "&atl_token="
					+ getFormToken();
			getRedirect(redirectUrl);
		}
		return null;
	}

	public int getProjectGroupRuleId() {
		return fProjGroupRuleId;
	}

	public int getProjectDomainRuleId() {
		return fProjDomainRuleId;
	}

	public int getProjectKeywordRuleId() {
		return fProjKeywordRuleId;
	}

	public int getProjectScriptRuleId() {
		return fProjScriptRuleId;
	}

	public int getWfRuleId() {
		return fWorkflowRuleId;
	}

	public void setSection(String section) {
		this.setJemhFormSection(section);
	}

	public void setProjectGroupMapping(String value) {
		fProjectGroupMapping = this.getNulled(value);
	}

	public void setProjectDomainMapping(String regexp) {
		fProjectDomainMapping = this.getNulled(regexp);
	}

	// Checkbox value: only "on", in any case, sets true. A null value throws NullPointerException.
	public void setIsAddressee(String value) {
		fAddressee = value.equalsIgnoreCase("on");
	}

	/**
	 * Convenience method to 'peek' into the privileged user (only valid when
	 * this.fProfile instance is valid)
	 * 
	 * @return String
	 */
	public String getPrivilegedUser() {
		String privUserStr = null;
		if (fProfile != null) {
			privUserStr = fProfile.getConfiguration().getPrivilegedUser();
		}
		return privUserStr;
	}

	// Returns an empty array when no mapping is selected, no privileged user is set, the user
	// lookup finds nobody, or the role service reports errors.
	public String[] getProjectRoles() {
		String[] roleNames = new String[0];

		if (fProjectConfigId > 0) {
			ApplicationUser privUser = null;
			String privUserStr = getPrivilegedUser();
			if (privUserStr != null) {
				// The privileged user is stored as a user key, not a user name.
				privUser = ComponentAccessor.getUserManager().getUserByKey(privUserStr);
			} else {
				// The missing privileged user is reported as a form error on the addGroupToRole
				// field, as well as being logged.
				addError("addGroupToRole",
					"NOTE! There is no 'privilegedUser' defined in the main Configuration [Security] section that is required to access and manipulate roles.");
			}

			if (privUser != null) {
				JEMHProjectMappingEntity projectConfig = fAos.getProjectConfigById(fProjectConfigId);
				ProjectRoleService projectRoleService = (ProjectRoleService) ComponentAccessor
					.getComponent(ProjectRoleService.class);
				ErrorCollection errorCollection = new SimpleErrorCollection();
				Collection<ProjectRole> roles = projectRoleService.getProjectRoles(privUser, errorCollection);

				if (!errorCollection.hasAnyErrors()) {
					// Role names keep the order in which the role service returns them.
					roleNames = new String[roles.size()];
					int i = 0;
					for (ProjectRole projectRole : roles) {
						roleNames[i++] = projectRole.getName();
					}
				} else {
					LOG.info("Ran into some trouble looking up roles for project [" + projectConfig.getProjectKey()
							+ "]");
				}
			} else {
				LOG.info("Unable to lookup options for project roles, no privilegedUser set.");
			}
		}
		return roleNames;
	}

	// The component name is trimmed before lookup, so it must not be null.
	public String getComponentId(String projectKeyOrID, String componentNameOrID) {
		return fJiraDataHelper.getComponentId(projectKeyOrID, componentNameOrID.trim());
	}

	@Override
	public String getTabClassAddition(String tabName) {
		// This action belongs under the profiles tab, so that tab stays highlighted.
		return (tabName.equals("profiles") ? "aui-nav-selected" : "");
	}

	// A blank value is ignored. A non-numeric value throws NumberFormatException.
	public void setProjConfigId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjectConfigId = Integer.parseInt(s);
			fProjectConfigEntityForEdit = fAos.getProjectConfigById(fProjectConfigId);
			// The project key comes from the mapping only when no project parameter has already
			// set it. The result therefore depends on the order in which request parameters are
			// applied.
			if (fProjectKey == null) {
				// Note; the PC id has given us this, don't override if found in
				// URL
				fProjectKey = fProjectConfigEntityForEdit.getProjectKey();
			}
			fConfiguration = fProjectConfigEntityForEdit.getConfiguration();
			// Also need profile entity and ID
			fProfile = fConfiguration.getJEMHProfileEntity();
			fProfileId = fProfile.getID();
			fProfileBean = fJemhCacheManager.getProfile(fProfileId);
			fProjectConfigBeanForEdit = this.getProjectConfigForEdit();
			// If no bean is found for editing, one is built directly from the entity, using the
			// profile's evaluation strategy.
			if (fProjectConfigBeanForEdit == null) {
				String profileEvalStrategy = fProfileBean.getConfiguration().getProjectMappingEvalStrategy();
				boolean evaluationIsByPriority = profileEvalStrategy != null
						&& profileEvalStrategy.equalsIgnoreCase(IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());
				fProjectConfigBeanForEdit = ProfileExporter.projectMappingEntityToBean(true, fProjectConfigEntityForEdit,
						fAos, evaluationIsByPriority);
			}
		}
	}

	// Choosing a rule ID also switches the form to the rules section and that rule type.
	public void setProjGroupMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjGroupRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("group");
		}
	}

	public void setProjScriptMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjScriptRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("script");
		}
	}

	public void setProjDomainMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjDomainRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("domain");
		}
	}

	public void setProjKeywordMapId(String value) {
		String s = this.getNulled(value);
		if (s != null) {
			fProjKeywordRuleId = Integer.parseInt(s);
			this.setJemhFormSection("rules");
			this.setRuleType("keyword");
		}
	}

	// configIdStr must be numeric. There is no blank check here, unlike the other ID setters.
	public void setConfigId(String configIdStr) {
		int configId = Integer.parseInt(configIdStr);
		fConfiguration = fAos.getConfigurationById(configId);
		fProfile = fConfiguration.getJEMHProfileEntity();
		fProfileId = fProfile.getID();
		fProfileBean = fJemhCacheManager.getProfile(fProfileId);

		String defaultReporter = fConfiguration.getReporterUserName();
		// Only a default reporter other than "admin" is logged.
		if ((defaultReporter != null) && !defaultReporter.equals("admin")) {
			LOG.warn("Non admin User > default reporter [" + defaultReporter + "] config (id="
					+ fConfiguration.getID() + ") object=" + fConfiguration + ", profile (id="
					+ fProfile.getID() + ") object=" + fProfile);
			LOG.info("------");
		}
	}

	public void setFieldId(String value) {
		fCFDefaultId = Integer.parseInt(value);
	}

	public void setProject(String project) {
		fProjectKey = this.getNulled(project);
	}

	// A null array, an empty array, or a single blank entry clears the component. Anything else is
	// stored as CSV.
	public void setComponent(String[] component) {
		if ((component == null) || (component.length == 0)
				|| ((component.length == 1) && (component[0].trim().length() == 0))) {
			fComponent = null;
		} else {
			fComponent = EMHStringUtils.toCSV(component);
		}
	}

	public void setReporter(String reporter) {
		fReporter = this.getNulled(reporter);
	}

	public void setAssignee(String assignee) {
		fAssignee = this.getNulled(assignee);
	}

	// A blank value leaves the previous setting unchanged. A name that is not an enum constant
	// throws IllegalArgumentException from valueOf.
	public void setDefaultLabelHandling(String value) {
		String valStr = this.getNulled(value);
		if (valStr != null) {
			fDefaultLableHandling = IJEMHDataTypes.DEFAULT_LABEL_HANDLING.valueOf(valStr);
		}
	}

	// Same rule as label handling: blank keeps the current value, and an unknown name throws.
	public void setAgentCommentVisibility(String visibility) {
		String visValue = getNulled(visibility);
		if (visValue != null) {
			fAgentCommentVisibility = IJEMHDataTypes.JsdCommentVisibilityType.valueOf(visValue);
		}
	}

	public void setCollabCommentVisibility(String visibility) {
		String visValue = getNulled(visibility);
		if (visValue != null) {
			fCollabCommentVisibility = IJEMHDataTypes.JsdCommentVisibilityType.valueOf(visValue);
		}
	}

	public void setAddUninvolvedSenders(String value) {
		fAddUninvolvedSenders = value.equalsIgnoreCase("on");
	}

	public void setJoinGroupFromDomain(String value) {
		fJoinGroupFromDomain = value.equalsIgnoreCase("on");
	}

	public void setAddGroupToRole(String value) {
		fAddGroupToRole = this.getNulled(value);
	}

	public void setJoinGroupToCustomField(String cf) {
		fJoinGroupToCustomField = this.getNulled(cf);
	}

	public void setIssueType(String issueType) {
		fIssueType = this.getNulled(issueType);
	}

	public void setPriority(String priority) {
		fPriority = this.getNulled(priority);
	}

}
