package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectEmailConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.extension.attfilter.IJEMHAttachmentFilterProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.EnhancedWorkflowRuleBean;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;

/**
 * Form action whose setters receive request parameters. Only GET and POST are accepted, and
 * WebSudo is required.
 */
@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@SuppressWarnings("serial")
public class JEMHProjectMapping extends JEMHTab {
	private static final Logger LOG = Logger
			.getLogger(JEMHProjectMapping.class);
	// Transient, so these are skipped if the action is serialized.
	private final transient JiraStaticAccessor fAccessor;
	private final transient JEMHModuleFactory fModuleFactory;
	// mapping values
	private String fAffectsVersion;
	private String fFixForVersion;
	private String fLabels;
	private String fWatchers;
	private String fViewableBy;
	private String fSecurityLevel;
	private String fKeywords;
	private boolean fIncludeBodyInKeywordScan;

	private String fSortMethod;
	private String fSortIndex;

	private String fAutoJoinGroups;
	private String fAutoJoinGroupsCondition;
	private String fAutoJoinGroupsAudience;
	private String fIncludeAutoCreatedUsers;

	private String fRulePriorityStr;
	private boolean fIsDefaultMapping;

	// Filled by setEnabledAttachmentFilter and appended to on each call.
	private List<String> fAttachmentFilters = new ArrayList<String>();

	private String fPrecedenceBulkAction;
	private String fPrecedenceJunkAction;
	private String fPrecedenceListAction;
	private String fFingerPrintAction;
	private String fXSpamAction;
	private String fForwardActionCustomHeaders;
	private String fDropActionCustomHeaders;
	private String fDropGroupActionCustomHeaders;

	private String fScript;
	private String fScriptLanguage;
	private String fScriptEngine;

	// Entity being edited. isAttachmentFilterEnabled reads it.
	private transient JEMHProjectMappingEntity fProjectConfigEntityForEdit;

	// Profile whose mappings getInheritedAttFiltersFor searches for the default.
	private transient ProfileBean fProfileBean;

	// mapping setter/getters
	public void setAffectsVersion(String affectsVersion) {
		this.fAffectsVersion = getNulled(affectsVersion);
	}

	public void setFixForVersion(String fixForVersion) {
		this.fFixForVersion = getNulled(fixForVersion);
	}

	public void setLabels(String labels) {
		String tmp = getNulled(labels);
		if (tmp != null) {
			// Spaces become hyphens so that each label stays one token. For example, "to do" is
			// stored as "to-do".
			tmp = tmp.replace(" ", "-");
		}
		this.fLabels = tmp;
	}

	public void setViewableBy(String viewable) {
		this.fViewableBy = getNulled(viewable);
	}

	public void setSecurityLevel(String securityLevel) {
		this.fSecurityLevel = getNulled(securityLevel);
	}

	public boolean hasComponentSelected(String[] csv, String componentName) {
		boolean ret = false;
		if (csv != null && componentName != null) {
			for (String s : csv) {
				// The match ignores case. A null array or a null name gives false.
				if (s.equalsIgnoreCase(componentName)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void setProjectKeywordMapping(String keywords) {
		String str = getNulled(keywords);
		// Keywords are stored lower-cased. For example, "Urgent,Bug" becomes "urgent,bug".
		if (str != null)
			str = str.toLowerCase();
		this.fKeywords = str;
	}

	public void setIncludeBodyInKeywordScan(String value) {
		// Only "on", in any case, turns this on, and every other value turns it off. A null value
		// throws.
		this.fIncludeBodyInKeywordScan = value.equalsIgnoreCase("on");
	}

	public void setSortMethod(String value) {
		this.fSortMethod = getNulled(value);
	}

	public IJEMHDataTypes.ProjectMappingSortMethods[] getSortMethods() {
		return IJEMHDataTypes.ProjectMappingSortMethods.values();
	}

	public void setSortIndex(String sortIndex) {
		this.fSortIndex = getNulled(sortIndex);
	}

	public void setAutoJoinGroups(String groups) {
		this.fAutoJoinGroups = getNulled(groups);
	}

	public void setAutoJoinGroupsCondition(String condition) {
		// Stored as given, without the nulling used by most other setters.
		this.fAutoJoinGroupsCondition = condition;
	}

	public IJEMHDataTypes.UserAutoJoinGroupCondition[] getAutoJoinGroupCondOptions() {
		return IJEMHDataTypes.UserAutoJoinGroupCondition.values();
	}

	public void setAutoJoinGroupsAudience(String audience) {
		// Stored as given.
		this.fAutoJoinGroupsAudience = audience;
	}

	public void setIncludeNewUsers(String value) {
		// Stored as given.
		this.fIncludeAutoCreatedUsers = value;
	}

	public IJEMHDataTypes.ProjectMappingAutoJoinNewUsers[] getIncludeNewUsersConditions() {
		return IJEMHDataTypes.ProjectMappingAutoJoinNewUsers.values();
	}

	public void setWatchers(String watchers) {
		this.fWatchers = getNulled(watchers);
	}

	public void setRulePriority(String prio) {
		this.fRulePriorityStr = getNulled(prio);
	}

	public void setIsDefaultMapping(String value) {
		// Accepts "on" or "true" in any case, and anything else clears the flag. A null value
		// throws.
		this.fIsDefaultMapping = value.equalsIgnoreCase("on")
				|| value.equalsIgnoreCase("true");
	}

	public IJEMHDataTypes.DEFAULT_LABEL_HANDLING[] getDefaultLabelHandlingOptions() {
		return IJEMHDataTypes.DEFAULT_LABEL_HANDLING.values();
	}

	public IJEMHDataTypes.JsdCommentVisibilityType[] getAgentCommentVisibilityOptions() {
		return IJEMHDataTypes.JsdCommentVisibilityType.values();
	}

	public IJEMHDataTypes.JsdCommentVisibilityType[] getCollabCommentVisibilityOptions() {
		return IJEMHDataTypes.JsdCommentVisibilityType.values();
	}



	public String getDefaultSchemeName(Project project) {
		AssignableWorkflowScheme scheme = ComponentAccessor
				.getWorkflowSchemeManager().getWorkflowSchemeObj(project);
		Map<String, String> schemeMap = scheme.getMappings();

		// The scheme's default workflow is the mapping keyed by a null issue type. Without one,
		// the alphabetically first mapped workflow name is used, so the result does not depend on
		// map order. This expects the scheme to have at least one mapping.
		String name = schemeMap.get(null);
		if (name == null) {
			List<String> list = new ArrayList<String>(
					schemeMap.values());
			list.sort(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					// Natural String order, which is case-sensitive, so "Zeta" sorts before
					// "alpha".
					return o1.compareTo(o2);
				}
			});
			name = list.get(0);
		}
		return name;
	}

	public boolean isWorkflowExists(String workflowName) {
		return ComponentAccessor.getWorkflowManager().getWorkflow(workflowName) != null;
	}

	// Velocity does not HTML-escape this result.
	@HtmlSafe
	public String getEncodedWorkflowName(String name) {
		String ret = null;
		if (name != null) {
			try {
				// Encodes the name for use as a URL parameter. For example, "My Flow" becomes
				// "My+Flow". If encoding fails, the raw name is returned. A null name gives null.
				ret = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOG.error("UnsupportedEncodingException in getEncodedWorkflowName: "
						+ e.getLocalizedMessage(), e);
				ret = name;
			}
		}
		return ret;
	}

	public List<EnhancedWorkflowRuleBean> getWorkflowRules(
			ProjectMappingItemBean projectConfig) {

		List<EnhancedWorkflowRuleBean> enhancedRules = new ArrayList<EnhancedWorkflowRuleBean>();
		// A mapping with no rule list yields an empty list rather than null.
		List<WorkflowRuleBean> rules = projectConfig.getWorkflowRules();
		if (rules != null) {
			for (WorkflowRuleBean workflowRuleBean : rules) {
				EnhancedWorkflowRuleBean wrb = new EnhancedWorkflowRuleBean(
						workflowRuleBean);
				enhancedRules.add(wrb);
			}

			enhancedRules.sort(new Comparator<EnhancedWorkflowRuleBean>() {
				@Override
				public int compare(EnhancedWorkflowRuleBean o1,
						EnhancedWorkflowRuleBean o2) {
					// Rules are listed in ascending rule id order.
					return Integer.compare(o1.getRuleId(),
							o2.getRuleId());
				}
			});
		}
		return enhancedRules;
	}

	public List<Status> get(Project p) {
		AssignableWorkflowScheme scheme = ComponentAccessor
				.getWorkflowSchemeManager().getWorkflowSchemeObj(p);
		scheme.getId();
		// A null issue type selects the workflow the scheme maps by default.
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager()
				.getWorkflowFromScheme(scheme, null);

		return workflow.getLinkedStatusObjects();
	}

	public List<String> getWorkflowNames(Project p) {
		List<String> workflowList = new ArrayList<String>();
		Set<String> workflowSet = new HashSet<String>();
		if (p != null) {
			Collection<IssueType> issueTypeInProject = p.getIssueTypes();
			for (IssueType anIssueType : issueTypeInProject) {
				Collection<JiraWorkflow> workflows = fAccessor
						.getBoardWorkflowService().getJiraWorkflows(p,
								anIssueType.getId());

				// Names are merged across all issue types into a set, so a workflow shared by
				// several types appears once. The list order is unspecified.
				Set<String> retrievedWorkflowNames = workflows
						.stream().map(JiraWorkflow::getName)
						.collect(Collectors.toSet());
				workflowSet.addAll(retrievedWorkflowNames);
			}
			workflowList = new ArrayList<String>(workflowSet);
		} else {
			// fetch all active workflows
			Collection<JiraWorkflow> allActiveWorkflows = ComponentAccessor
					.getWorkflowManager().getActiveWorkflows();
			for (JiraWorkflow jiraWorkflow : allActiveWorkflows) {
				workflowList.add(jiraWorkflow.getName());
			}
		}

		return workflowList;
	}

	public boolean isWorkflowValidForProject(String workflowName,
			String projectKey) {
		boolean valid = false;
		// The project is looked up by name or key. An unknown project makes every workflow
		// invalid.
		Project p = getProjectByNameOrKey(projectKey);
		if (p != null) {
			List<String> workflowNames = getWorkflowNames(p);
			valid = workflowNames.contains(workflowName);
		}
		return valid;
	}

	public List<KeyValueBean> getTransitions(
			EnhancedWorkflowRuleBean wre) {
		List<KeyValueBean> transitions = new ArrayList<KeyValueBean>();
		String workflowName = wre.getWorkflowName();
		if (workflowName != null) {
			JiraWorkflow targetWorkflow = ComponentAccessor
					.getWorkflowManager().getWorkflow(workflowName);
			if (targetWorkflow != null) {
				Collection<ActionDescriptor> allActions = targetWorkflow
						.getAllActions();
				for (ActionDescriptor actionDescriptor : allActions) {
					// The key is the numeric action id as a string, which is the form
					// isTransitionSelected matches against. Appending "" turns a null name into
					// the text "null".
					transitions.add(new KeyValueBean(actionDescriptor.getId()
							+ "", actionDescriptor.getName() + ""));
				}
				transitions.sort(new Comparator<KeyValueBean>() {
					@Override
					public int compare(KeyValueBean o1, KeyValueBean o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
		}

		return transitions;
	}

	public List<KeyValueBean> getStatuses(EnhancedWorkflowRuleBean wre) {
		List<KeyValueBean> statuses = new ArrayList<KeyValueBean>();
		String workflowName = wre.getWorkflowName();
		if (workflowName != null) {
			JiraWorkflow targetWorkflow = ComponentAccessor
					.getWorkflowManager().getWorkflow(workflowName);
			if (targetWorkflow != null) {
				List<Status> linkedStatusObjects = targetWorkflow
						.getLinkedStatusObjects();
				for (Status aStatus : linkedStatusObjects) {
					// Null entries in the linked status list are skipped.
					if (aStatus != null)
						statuses.add(new KeyValueBean(aStatus.getId(), aStatus
								.getName()));
				}
				// Statuses are listed by display name, not by id.
				statuses.sort(new Comparator<KeyValueBean>() {
					@Override
					public int compare(KeyValueBean o1, KeyValueBean o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
			}
		}
		return statuses;
	}

	public boolean isStatusSelected(String statusId,
			JEMHWorkflowRuleEntity wre) {
		boolean selected = false;
		if (wre.getFromStatuses() != null) {
			// fromStatuses is a comma-separated list of status ids, and each entry is trimmed
			// before the exact match. For example, "1, 3" matches "3" but not "03".
			String[] split = wre.getFromStatuses().split(",");
			for (String s : split) {
				if (s.trim().equals(statusId)) {
					selected = true;
					break;
				}
			}
		}
		return selected;
	}

	public boolean isTransitionSelected(String transitionId,
			JEMHWorkflowRuleEntity wre) {
		boolean selected = false;
		if (wre.getTransitions() != null) {
			// Transition ids are stored comma-separated, and entries are trimmed the same way as
			// status ids.
			String[] split = wre.getTransitions().split(",");
			for (String s : split) {
				if (s.trim().equals(transitionId)) {
					selected = true;
					break;
				}
			}
		}
		return selected;
	}

	public String getWorkflowStatusName(String workflowName, long statusId) {
		String name = null;
		JiraWorkflow targetWorkflow = ComponentAccessor.getWorkflowManager()
				.getWorkflow(workflowName);
		if (targetWorkflow != null) {
			List<Status> linkedStatusObjects = targetWorkflow
					.getLinkedStatusObjects();
			for (Status aStatus : linkedStatusObjects) {
				if (aStatus != null) {
					// Status ids are strings, so the long is compared by its decimal form. For
					// example, 10001 matches "10001".
					if (aStatus.getId().equals(String.valueOf(statusId))) {
						name = aStatus.getName();
						break;
					}
				}
			}
		}
		return name;
	}

	public String getWorkflowTransitionName(String workflowName, long transtionId) {
		String name = null;
		JiraWorkflow targetWorkflow = ComponentAccessor.getWorkflowManager()
				.getWorkflow(workflowName);
		if (targetWorkflow != null) {
			Collection<ActionDescriptor> allActions = targetWorkflow
					.getAllActions();
			for (ActionDescriptor anAction : allActions) {
				// Transition ids are ints and are compared numerically with the long.
				if (anAction.getId() == transtionId) {
					name = anAction.getName();
					break;
				}
			}
		}
		return name;
	}

	public Project getProjectForRule(JEMHWorkflowRuleEntity wre) {
		String key = null;
		// The project key comes from the first owner that is set, checked in this order: project
		// config, domain rule, keyword rule, group rule. If none is set, null is returned and no
		// error is added.
		if (wre.getProjectConfig() != null)
			key = wre.getProjectConfig().getProjectKey();
		else if (wre.getDomainRule() != null)
			key = wre.getDomainRule().getProjectConfig().getProjectKey();
		else if (wre.getKeywordRule() != null)
			key = wre.getKeywordRule().getProjectConfig().getProjectKey();
		else if (wre.getGroupRule() != null)
			key = wre.getGroupRule().getProjectConfig().getProjectKey();
		Project p = null;
		if (key != null) {
			p = ComponentAccessor.getProjectManager().getProjectObjByKey(key);
			// A key that resolves to no project adds a user-visible error and still returns null.
			if (p == null)
				this.addErrorMessage("The related project cannot be found");
		}
		return p;
	}

	public IJEMHDataTypes.RUN_WORKFLOW_CONDITION[] getRunWorkflowConditionOptions() {
		return IJEMHDataTypes.RUN_WORKFLOW_CONDITION.values();
	}

	// filters
	public List<IJEMHAttachmentFilterProvider> getAllAttachmentFilters() {
		return fModuleFactory.getAttachmentFilterProviders();
	}

	public boolean isAttachmentFilterEnabled(String key) {
		boolean matched = false;
		// Requires fProjectConfigEntityForEdit to be set before this is called.
		String rawFilterCsv = fProjectConfigEntityForEdit.getAttFilters();
		if (rawFilterCsv != null) {
			String[] enabledFilterKeys = rawFilterCsv.split(",");
			for (String enabledFilterKey : enabledFilterKeys) {
				// Exact match with no trimming, so "a, b" enables "a" and " b" but not "b".
				if (key.equals(enabledFilterKey)) {
					matched = true;
					break;
				}
			}
		}
		return matched;
	}

	public void setEnabledAttachmentFilter(String[] keys) {
		// Empty keys are skipped and the rest are trimmed. Keys accumulate in fAttachmentFilters
		// across calls, and duplicates are kept.
		for (String key : keys) {
			if (key.length() > 0) {
				fAttachmentFilters.add(key.trim());
			}
		}
	}

	public List<IJEMHAttachmentFilterProvider> getAttFiltersFor(String csv) {
		// Returns null when csv is null or no providers are registered. Keys with no matching
		// provider are dropped. The result follows csv order, and a repeated key yields the
		// provider twice.
		List<IJEMHAttachmentFilterProvider> ret = null;
		if (csv != null) {
			List<IJEMHAttachmentFilterProvider> allFilters = getAllAttachmentFilters();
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

	public List<IJEMHAttachmentFilterProvider> getInheritedAttFiltersFor(
			ProjectMappingItemBean e) {
		List<IJEMHAttachmentFilterProvider> ret = null;
		// Requires fProfileBean to be set. Filters come from the first mapping flagged as default.
		// The result is null when there is no default mapping or it has no filter CSV.
		List<ProjectMappingItemBean> allMappings = this.fProfileBean
				.getConfiguration().getProjectMappings();
		ProjectMappingItemBean defaultMapping = null;
		for (ProjectMappingItemBean allMapping : allMappings) {
			if (allMapping.isDefault()) {
				defaultMapping = allMapping;
				break;
			}
		}
		if (defaultMapping != null) {
			ret = getAttFiltersFor(defaultMapping.getAttachmentFilters());
		}
		return ret;

	}

	public String[] getPrecedenceActionOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue anOption : IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.getShownValues()) {
			options.add(anOption.getName());
		}

		// Only values reported by getShownValues are offered, in that order.
		return options.toArray(new String[0]);
	}

	public IJEMHDataTypes.FingerprintHandlingActions[] getFingerprintHandlingActions() {
		return IJEMHDataTypes.FingerprintHandlingActions.values();
	}

	public IJEMHDataTypes.ArchivedIssueHandlingActions[] getArchivedIssueHandlingActions() {
		return IJEMHDataTypes.ArchivedIssueHandlingActions.values();
	}

	public IJEMHDataTypes.SpamHandling[] getSpamHandlingActions() {
		return IJEMHDataTypes.SpamHandling.values();
	}

	public String getPrecedenceAction(ProjectEmailConfigBean emailConfig,
			String val) {
		String ret = null;
		if (emailConfig != null && val != null) {
			// Precedence actions are stored as CSV key/value pairs, and val selects the key. A
			// null config or a null val gives null.
			ret = EMHStringUtils.getValueFromCSVKeyValue(
					emailConfig.getPrecedenceActions(), val);
		}
		return ret;
	}

	private String getPrecedenceAction(JEMHProjectEmailConfEntity emailConfig,
			String val) {
		String ret = null;
		if (emailConfig != null && val != null) {
			ret = EMHStringUtils.getValueFromCSVKeyValue(
					emailConfig.getPrecedenceActions(), val);
		}
		return ret;
	}

	public void setPrecedenceBulkAction(String action) {

		try {
			// Only recognised action values are stored. An unknown value, or one that makes
			// contains throw IllegalArgumentException, leaves the previous value unchanged and
			// only logs.
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceBulkAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed Bulk Action Value", e);
		}
	}

	public void setPrecedenceJunkAction(String action) {
		try {
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceJunkAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed Junk Action Value", e);
		}
	}

	public void setPrecedenceListAction(String action) {
		try {
			if (IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains(action)) {
				this.fPrecedenceListAction = action;
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Action set [" + action
					+ "] is not a valid Processed List Action Value", e);
		}
	}

	public void setSpamAction(String action) {
		this.fXSpamAction = getNulled(action);
	}

	public String getForwardActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String forwardActionCustomHeaders = null;
		if (emailConfig != null) {
			forwardActionCustomHeaders = emailConfig.getForwardActionCustomHeaders();
		}
		return forwardActionCustomHeaders;
	}

	public void setForwardActionCustomHeaders(String headers) {
		// Stored as given, so an empty string stays empty.
		this.fForwardActionCustomHeaders = headers;
	}

	public String getDropActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String dropActionCustomHeaders = null;
		if (emailConfig != null) {
			dropActionCustomHeaders = emailConfig.getDropActionCustomHeaders();
		}
		return dropActionCustomHeaders;
	}

	public void setDropActionCustomHeaders(String headers) {
		this.fDropActionCustomHeaders = headers;
	}

	public String getDropGroupActionCustomHeaders(ProjectEmailConfigBean emailConfig) {
		String dropGroupActionCustomHeaders = null;
		if (emailConfig != null) {
			dropGroupActionCustomHeaders = emailConfig.getDropGroupActionHeaders();
		}
		return dropGroupActionCustomHeaders;
	}

	public void setDropGroupActionCustomHeaders(String headers) {
		this.fDropGroupActionCustomHeaders = headers;
	}

	public void setFingerprintAction(String action) {
		this.fFingerPrintAction = getNulled(action);
	}

	public void setScriptContent(String script) {
		this.fScript = script;
	}

	// value is "language" or "language_engine"
	public void setScriptLanguage(String language) {
		// Splits "language_engine" at underscores. For example, "python_jython" gives language
		// "python" and engine "jython", and "groovy" gives engine "". Any segment after the second
		// is ignored. A null value throws.
		this.fScriptLanguage = language.split("_")[0];
		if (language.split("_").length > 1) {
			this.fScriptEngine = language.split("_")[1];
		} else {
			this.fScriptEngine = "";
		}
	}
}
