package com.rentavan.jira.emh.ui.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.JEMHUIUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Admin configuration tab, reachable by GET and POST and only after web sudo. The form fills the
 * fields below through their setters. The validate methods add field errors, and the update
 * methods copy the fields onto fConfiguration and save it together with fProfile.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab {

	private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);
	
	private final transient IJEMHActiveObjectService fActiveObjectService;
	private final transient JiraStaticAccessor fJiraStaticAccessor;
	private final transient UserManager fUserManager;
	private final transient JiraDataAccessor fJiraDataHelper;
	private final transient ApplicationProperties fJiraApplicationProperties;

	//SECTION 1: Link to entity.
	
	/**
	 * The profile entity to save if there are no problems.
	 */
	private transient JEMHProfileEntity fProfile;
	
	/**
	 * The configuration entity to save if there are no problems.
	 */
	private transient JEMHConfigEntity fConfiguration;
	
	/**
	 * Store this action so that we can route this information to the
	 * correct place.
	 */
	private boolean fIsEditAction;
	
	//SECTION 2: Form Fields
	
	private boolean fReporterOverridesDerived;
	private boolean fUseEmailSenderForSecurity;
	private boolean fProjectAutoAssign;
	private String fSummary;
	private String fIssueLinkType;
	private String fWorklogSecurityRole;
	private String fWorklogSecurityGroup;
	private String fDateFormats;
	private String fDateTimeFormats;

	private String fIssueCommentLimit;
	private String fIssueCommentMaxChars;
	private String fIssueCommentLimitAction;
	private boolean fCommentVisibilityForGroups;

	private String fPrivilegedUser;
	private String fCommentVisibility;	
	private boolean fUseSubAddresses;	
	private boolean fSenderAsWatcher;	
	private String fIssueSecurityLevel;
	private boolean fAllowAnonymousCommenting;
	private String fProjectAutoAssignFromFieldRegexp;	
	private String fDefaultDueDateDays;
	private boolean fThirdPartyCfGenericHandling;
	
	private boolean fFlexibleReporter;
	private String fUnprivReporterAction;
	private String fUnprivReporterCondition;
	private String fComment;
	private boolean fUseXPriorityHeader;
	
	/**
	 * Defaults to 'first match wins'.
	 */
	private IJEMHDataTypes.ProjectMappingEvalStrategy fProjectMappingEvalStrategy = 
		IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins;
	
	private boolean fAddIssueEntityProps;
	private boolean fJsdExternalCommentsEnabled;
	private boolean fCommentVisOptional;
	
	//SECTION 3: PROFILE BEAN
	
	/**
	 * A transient version of the profile.
	 */
	private transient ProfileBean fProfileBean;
	
	//SECTION 11: VALIDATION
	
	/*
	 * Validation. 
	 */
	
	/**
	 * Validate security configuration.
	 */
	private void validateSecurityConfig() {
		
		// VALIDATE: if the privileged user is set, then they should have the JIRA level of Admin
		if (fPrivilegedUser != null) {
		
			//SECTION 2: Check the privileged user - yes/no?
			ApplicationUser u = fUserManager.getUserByName(fPrivilegedUser);
			
			// The user is looked up by name, and only when a privileged user was entered.
			if (u == null) {
				
				addError("privilegedUser",
						"The privileged user [" + fPrivilegedUser + "] could not be found.");
			}
			else {
				
				// The user must hold Jira's global ADMINISTER permission, not just project admin
				// rights.
				boolean isAdmin = ComponentAccessor.getGlobalPermissionManager().hasPermission(
						GlobalPermissionKey.ADMINISTER, u);
				if (!isAdmin) {
					
					addError("privilegedUser",
							"The privileged user [" + fPrivilegedUser + "] requires that ADMINISTER privilege.");
				}
			}
		}
		
		// VALIDATE: check that the issue security level exists if it is non-null
		if (fIssueSecurityLevel != null) {
		
			IssueSecurityLevel match = null;
			
			List<IssueSecurityLevel> allSecurityLevels = fJiraDataHelper.getIssueSecurityLevels();
			for (IssueSecurityLevel issueSecurityLevel : allSecurityLevels) {
				// Security levels are matched by name ignoring case, and the first hit wins.
				if (issueSecurityLevel.getName().equalsIgnoreCase(fIssueSecurityLevel)) {
					
					match = issueSecurityLevel;
					break;
				}
			}
			
			if (match == null) {
				addError("issueSecurityLevel",
						"No Issue Security Level found called [" + fIssueSecurityLevel + "], choices: "
						+ EMHStringUtils.toCSV(allSecurityLevels));
			}
		}
	}

	/**
	 * Validate project configuration.
	 */
	private void validateProjectConfig() {
	}
	
	/**
	 * Validate the issue configuration options.
	 */
	@SuppressWarnings("unused")
	private void validateIssueConfig() {

		// VALIDATE: check the link type is in fact, valid - if provided
		if (fIssueLinkType != null) {

			IssueLinkType ilt = fJiraDataHelper.getIssueLinkTypeByNameOrId(fIssueLinkType);
			if (ilt == null) {
				
				// The error lists every link type so the user can correct the entry by ID or name.
				String choices = EMHStringUtils.toCSV(
						fJiraStaticAccessor.getIssueLinkTypeManager().getIssueLinkTypes());
				addError("issueLinkType",
						"issueLinkType (" + fIssueLinkType + ") is not a valid issueLinkType (ID or Name), choices: "
						+ choices);
			}
		}
		
		// VALIDATE: check the ID of the role used to allow only certain worklog reading
		if (fWorklogSecurityRole != null) {

			ProjectRole role = fJiraDataHelper.getDefaultWorklogSecurityRole(fWorklogSecurityRole);
			if (role == null) {
				
				// The error lists every project role as the valid choices.
				String choices = EMHStringUtils.toCSV(
						fJiraStaticAccessor.getProjectRoleManager().getProjectRoles());
				addError("worklogSecurityRole",
						"worklogSecurityRole (" + fWorklogSecurityRole
						+ ") is not a valid issueLinkType (ID or Name), choices: "
						+ choices);
			}
		}
		
		// VALIDATE: check the group exists.
		if (fWorklogSecurityGroup != null) {
			
			Group group = fJiraDataHelper.getWorklogSecurityGroup(fWorklogSecurityGroup);
			if (group == null) {
				
				addError("worklogSecurityGroup",
						"The group (" + fWorklogSecurityGroup + ") could not be found, try jira-users etc.");
			}
		}
		
		// VALIDATE: check the date formats are legal
		if (fDateFormats != null) {
			
			// This is declared outside the try so the catch can name the pattern that failed.
			String lastTested = null;
			
			try {
				
				// This splits on bare commas with no trimming, so "yyyy/MM/dd, dd.MM.yyyy" tests "
				// dd.MM.yyyy", leading space included. The first bad pattern ends the loop, so
				// only one error is reported.
				String[] asArr = fDateFormats.split(",");
				for (String s : asArr) {
					
					lastTested = s;
					// The constructor throws IllegalArgumentException for an illegal pattern. The
					// format call runs the pattern once against the current time.
					SimpleDateFormat sdf = new SimpleDateFormat(lastTested);
					sdf.format(new Date(System.currentTimeMillis()));
				}
			}
			catch (IllegalArgumentException iae) {
				
				addError("dateFormats",
						"The dateFormats given (" + lastTested + ") is not a legal SimpleDateFormat ("
						+ iae.getLocalizedMessage() + "), try: yyyy/MM/dd (NOT YYYY!)");
			}
		}
		
		// VALIDATE: check the date-time formats are legal
		if (fDateTimeFormats != null) {
			
			String lastTested = null;
			
			try {
				
				// Same rules as dateFormats: comma split without trimming, and the loop stops at
				// the first illegal pattern.
				String[] asArr = fDateTimeFormats.split(",");
				for (String s : asArr) {
					
					lastTested = s;
					SimpleDateFormat sdf = new SimpleDateFormat(lastTested);
					sdf.format(new Date(System.currentTimeMillis()));
				}
			}
			catch (IllegalArgumentException iae) {
				
				addError("dateTimeFormats",
						"The dateTimeFormats given (" + lastTested + ") is not a legal SimpleDateFormat ("
						+ iae.getLocalizedMessage() + "), try: yyyy/MM/dd (NOT YYYY!)");
			}
		}
		
		
		if (fDefaultDueDateDays != null) {
			try {
				// This is parsed only to prove it is an integer. The string is stored as given,
				// and negative numbers pass.
				Integer.parseInt(fDefaultDueDateDays);
			}
			catch (NumberFormatException nfe) {

				addError("defaultDueDateDays",
						"The DefaultDueDateDays field given (" + fDefaultDueDateDays + ") is not an integer");
			}
		}
		
		// VALIDATE: check that the issue comment limit is a valid number
		if (fIssueCommentLimit != null) {
			
			try {
				
				int i = Integer.parseInt(fIssueCommentLimit);
				// 0 is accepted. Only negative values are rejected.
				if (i < 0) {
					
					addError("issueCommentLimit", "The issue comment limit provided ("
							+ fIssueCommentLimit + ") must be 0 or greater (the default is 50)");
				}
			}
			catch (NumberFormatException nfe) {
				
				addError("issueCommentLimit", "The issue comment limit provided ("
						+ fIssueCommentLimit + ") is not a valid number (the default is 50)");
			}
		}
		else {
			
			// An empty limit becomes "0", so updateIssueConfig always has a number to parse.
			fIssueCommentLimit = String.valueOf(0);
		}
		
		// VALIDATE: check that the Issue Comment Max Chars is a valid number
		if (fIssueCommentMaxChars != null) {
			
			try {

				// A non-numeric value in this Jira property lands in the same catch below and is
				// reported against issueCommentMaxChars.
				String str = fJiraApplicationProperties.getDefaultBackedString("jira.text.field.character.limit");
				int jiraTextFieldCharacterLimit = Integer.parseInt(str);

				Long l = Long.parseLong(fIssueCommentMaxChars);
				// The negative check and the upper-limit check are independent, so a value can
				// gain two errors.
				if (l < 0) {

					addError("issueCommentMaxChars", getText("validation.common.number.lessThanZero", l));
				}

				// Don't validate against the system text field limit if it is turned off (0)
				if (jiraTextFieldCharacterLimit != 0 && l > jiraTextFieldCharacterLimit) {

					addError("issueCommentMaxChars", getText("validation.characterLimit.greaterThanJiraLimit", fIssueCommentMaxChars, str));
				}
			}
			catch (NumberFormatException nfe) {
				
				addError("issueCommentMaxChars", getText("validation.common.number.notValid", fIssueCommentMaxChars));
			}
		}
		else {
			
			// An empty max-chars takes Jira's own text field limit as a string, so
			// updateIssueConfig can parse it later.
			fIssueCommentMaxChars = fJiraApplicationProperties.getDefaultBackedString("jira.text.field.character.limit");
		}

		// SECTION 3: check that we have a valid issue comment limit action. 
		if (fIssueCommentLimitAction != null) {
			
			String match = null;
			
			// The match ignores case, but the value is saved later exactly as the user typed it,
			// not in its canonical form.
			for (int i=0; i<IJEMHDataTypes.CommentLimitActions.VALUES.length; i++) {
				
				if (fIssueCommentLimitAction.equalsIgnoreCase(IJEMHDataTypes.CommentLimitActions.VALUES[i])) {
					
					match = IJEMHDataTypes.CommentLimitActions.VALUES[i];
					break;
				}
			}
			
			if (match == null) {
				
				addError("issueCommentLimitAction", "The issueCommentLimitAction ("
						+ fIssueCommentLimitAction + ") is not valid, choices: "
						+ EMHStringUtils.toCSV(IJEMHDataTypes.CommentLimitActions.VALUES));
			}
		}  
	}
	
	//SECTION 12: UPDATE ENTITY
	
	/*
	 * Update the entity - always call validate before this.						
	 */
	
	private void updateSecurityConfig() {
		
		// The user key is stored when the name resolves. Otherwise the text is stored as entered.
		ApplicationUser user = fUserManager.getUserByName(fPrivilegedUser);
		String privUserKey = user != null ? user.getKey() : fPrivilegedUser;
		fConfiguration.setPrivilegedUser(privUserKey);
		
		fConfiguration.setReporterOverridesDerived(fReporterOverridesDerived);
		fConfiguration.setUseEmailSenderForSecurity(fUseEmailSenderForSecurity);
		fConfiguration.setAllowAnonymousCommenting(fAllowAnonymousCommenting);
		
		// The flexibleReporter form field is persisted as TreatUnprivAsNonJira.
		fConfiguration.setTreatUnprivAsNonJira(fFlexibleReporter);
		fConfiguration.setUnprivReporterAction(fUnprivReporterAction);
		fConfiguration.setUnprivReporterCondition(fUnprivReporterCondition);
		
		fConfiguration.setIssueSecurityLevel(fIssueSecurityLevel);
		fConfiguration.setCommentVisibilityForGroups(fCommentVisibilityForGroups);
		fConfiguration.setCommentVisibility(fCommentVisibility);
		fConfiguration.setCommentVisOptional(fCommentVisOptional);
	
		//JSD: save the JSD config options.
		fConfiguration.setJsdExternalCommentsEnabled(fJsdExternalCommentsEnabled);
		
		// Each update method saves on its own, so any one can run alone. Running several saves the
		// entity once per call.
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}
	private void updateProjectConfig() {
		
		fConfiguration.setProjectAutoAssign(fProjectAutoAssign);
		fConfiguration.setProjAssignFromSubj(fProjectAutoAssignFromFieldRegexp);
		fConfiguration.setUseSubAddresses(fUseSubAddresses);
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}
	private void updateIssueConfig() {
		
		fConfiguration.setUseXpriorityHeader(fUseXPriorityHeader);
		fConfiguration.setSummary(fSummary);
		fConfiguration.setComment(fComment);
		fConfiguration.setAddSenderAsWatcher(fSenderAsWatcher);
		fConfiguration.setIssueLinkType(fIssueLinkType);
		fConfiguration.setWorklogSecurityRole(fWorklogSecurityRole);
		fConfiguration.setWorklogSecurityGroup(fWorklogSecurityGroup);
		fConfiguration.setAddIssueEntityProps(fAddIssueEntityProps);
		fConfiguration.setDateFormats(fDateFormats);
		fConfiguration.setDateTimeFormats(fDateTimeFormats);
		fConfiguration.setDefaultDueDateDays(fDefaultDueDateDays);
		
		// Both strings must parse as int here. validateIssueConfig replaces a null limit with "0"
		// and a null max-chars with Jira's text field limit, so with no prior validation a null
		// field throws NumberFormatException.
		fConfiguration.setIssueCommentLimit(Integer.parseInt(fIssueCommentLimit));
		// The value saved as "MaxKb" is the character count checked in validateIssueConfig, not a
		// size in kilobytes.
		fConfiguration.setIssueCommentMaxKb(Integer.parseInt(fIssueCommentMaxChars));
		fConfiguration.setIssueCommentLimitAction(fIssueCommentLimitAction);
		
		fConfiguration.setThrdPtyCfGenHndl(fThirdPartyCfGenericHandling);
		
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}

	/**
	 * Returns the readable name of the readiness value loaded from the profile.
	 * @return Returns the readable name of the readiness.
	 */
	public String getReadinessName() {
		
		// fProfile must already be loaded, or this throws NullPointerException.
		return JEMHUIUtils.lookupReadinessName(fProfile.getReadiness());
	}
	
	/**
	 * Return a representation of the whole bean so that it can be easily
	 * dumped as JSON/YAML etc.
	 * @return Returns the profile bean.
	 */
	public ProfileBean getProfileBean() {
		return fProfileBean;
	}
	
	/**
	 * Returns the configuration object wrapped beneath the profile bean. If the
	 * support is disabled then null is returned;
	 * @return Return the configuration bean.
	 */
	public ConfigurationBean getConfiguration() {
		
		// Templates get null when support is disabled, so they must handle a missing
		// configuration.
		if (isSupportEnabled()) {
			
			return fProfileBean.getConfiguration();
		}
		else {
			
			return null;
		}
	}

	/**
	 * Return the length of the object array, or null if null is given (can then use this with
	 * a comparison test).
	 * @param l The object array.
	 * @return Returns null or the length of the object array.
	 */
	public String getLength(Object[] l) {
		
		// A string is returned so a template can compare it directly. A null array gives null, not
		// "0".
		String len = null;
		if (l != null) {
			len = String.valueOf(l.length);
		}
		
		return len;
	}
	
	/**
	 * @return Returns true if the user clicked on edit and false otherwise. 
	 */
	public boolean isEditAction() {
		return fIsEditAction;
	}
	
	/**
	 * Get the icon URI for the priority.
	 * @param pNameOrId The name (or id) of the priority.
	 * @return Returns the icon URI.
	 */
	public String getPriorityIconUri(String pNameOrId) {

		return fJiraDataHelper.getPriorityIconUri(pNameOrId);
	}

	/**
	 * Safe call to get project by name or key.
	 * @param nameOrKey The name or key.
	 * @return Return the project, or null if nameOrKey is null.
	 */
	public Project getProjectByNameOrKey(String nameOrKey) {

		Project p = null;
		
		if (nameOrKey != null) {
			
			p = fJiraDataHelper.getProjectByNameOrKey(nameOrKey);
		}
		
		return p;
	}

	/**
	 * Safe call to get a project by key, ignoring case.
	 * @param key The project key.
	 * @return Return the project, or null if key is null.
	 */
	@Override
	public Project getProjectByKey(String key) {

		Project p = null;

		if (key != null) {

			// Matches the project key ignoring case, so "abc" finds project ABC.
			p = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(key);
		}

		return p;
	}
	
	/**
	 * Get the URI to the project avatar.
	 * @param key The project key.
	 * @return Return the URI of the project avatar.
	 */
	public URI getProjectAvatarUri(String key) {
		return fJiraDataHelper.getProjectAvatarUri(key);
	}

	/**
	 * Get the issue type icon URI.
	 * @param issueTypeNameOrId The name or id of the issue type.
	 * @return Returns the icon URI.
	 */
	public String getIssueTypeIconUri(String issueTypeNameOrId) {
		return fJiraDataHelper.getIssueTypeIconUri(issueTypeNameOrId);
	}
	
	/**
	 * Enables the enumeration of limit actions, see {@link IJEMHDataTypes.CommentLimitActions}.
	 * @return Returns the array of limit actions.
	 */
	public String[] getCommentLimitActions() {
		
		return IJEMHDataTypes.CommentLimitActions.VALUES;
	}

	/**
	 * CSV conversion of objects.
	 * @param values The array to convert.
	 * @return Returns a CSV value.
	 */
	public String formatCSV(Object[] values) {

		return EMHStringUtils.toCSV(values);
	}
	
	/**
	 * Get the component ID for the project KEY or ID and the component name or ID.
	 * 
	 * @param projectKeyOrID The project key or ID.
	 * @param componentNameOrID The component name or ID.
	 * @return Return the component ID.
	 */
	public String getComponentId(String projectKeyOrID, String componentNameOrID) {
		
		// Only the component name is trimmed, and a null component name throws
		// NullPointerException. The project key or ID is passed through unchanged.
		return fJiraDataHelper.getComponentId(projectKeyOrID, componentNameOrID.trim());
	}

	/**
	 * Get the projects that use the given issue security scheme.
	 * 
	 * @param scheme The issue security scheme.
	 * @return Return the list of projects using that scheme.
	 */
	public List<Project> getProjectsWithIssueSecurityScheme(Scheme scheme) {
		
		return fJiraDataHelper.getProjectsWithIssueSecurityScheme(scheme);
	}
	
	/**
	 * Get the issue security schemes that define the given security level.
	 * 
	 * @param levelName The name of the issue security level.
	 * @return Return the list with any issue security schemes which have that security level defined within them.
	 */
	public List<Scheme> getIssueSecuritySchemesWithLevel(String levelName) { 
		
		return fJiraDataHelper.getIssueSecuritySchemesWithLevel(levelName);
	}

	/*
	 * SECTION 15: GETTERS AND SETTERS FOR JIRA FORM FIELDS
	 */

	/**
	 * @param privilegedUser the privilegedUser to set
	 */
	public void setPrivilegedUser(String privilegedUser) {
		fPrivilegedUser = getNulled(privilegedUser);
	}
	public void setReporterOverridesDerived(String value) {
		// Checkbox setters treat only "on", in any case, as true. A null value throws
		// NullPointerException here. A box left unchecked is not submitted by the browser, so its
		// field keeps its initial false.
		fReporterOverridesDerived = value.equalsIgnoreCase("on");
	}
	public void setUseEmailSenderForSecurity(String value) {
		fUseEmailSenderForSecurity = value.equalsIgnoreCase("on");
	}
	public void setAllowAnonymousCommenting(String value) {
		fAllowAnonymousCommenting = value.equalsIgnoreCase("on");
	}
	
	/**
	 * Used to update the fFlexibleReporter variable, used at update time.
	 * @param value Whether to set it to true or false.
	 */
	public void setFlexibleReporter(String value) {
		fFlexibleReporter = value.equalsIgnoreCase("on");
	}

	/**
	 * This is used to update the fUnprivReporterAction. It is used at
	 * update time.
	 * @param value The enum to set.
	 */
	public void setUnprivReporterAction(String value) {
		// valueOf needs the exact constant name. An unknown name throws IllegalArgumentException
		// and a null throws NullPointerException, and neither is caught here. name() stores the
		// constant's canonical name.
		fUnprivReporterAction = IJEMHDataTypes.UnprivilegedReporterAction.valueOf(value).name();
	}

	/**
	 * This is used to update the fUnprivReporterCondition. It is used at
	 * update time.
	 * 
	 * @param value The name of the condition enum to set.
	 */
	public void setUnprivReporterCondition(String value) {
		// Same rule as setUnprivReporterAction: only exact constant names are accepted, and
		// nothing is caught.
		fUnprivReporterCondition = IJEMHDataTypes.UnprivilegedReporterCondition.valueOf(value).name();
	}
	
	/**
	 * @param level the issueSecurityLevel to set
	 */
	public void setIssueSecurityLevel(String level) {
		fIssueSecurityLevel = getNulled(level);
	}
	
	/**
	 * @param value the comment visibility for group to set
	 */
	public void setCommentVisibilityForGroups(String value) {
		fCommentVisibilityForGroups = value.equalsIgnoreCase("on");
	}
	
	/**
	 * @param visibility the commentVisibility to set
	 */
	public void setCommentVisibility(String visibility) {
		fCommentVisibility = visibility;
	}

	/**
	 * Whether comment visibility should be optional.
	 * @param value If this is null or false, commentVisOptional will be false. It will
	 * be true if value is "on".
	 */
	public void setCommentVisOptional(String value) {
		// Unlike the other checkbox setters, this form is null-safe, so a missing value gives
		// false instead of throwing.
		fCommentVisOptional = "on".equalsIgnoreCase(value);
	}

	/**
	 * The project mapping evaluation strategy. Defaults to 'first match wins'.
	 * @param projectMappingEvalStrategy The strategy. If not a value of the strategy enum then
	 * an error is logged and the current strategy is kept.
	 */
	public void setProjectMappingEvalStrategy(String projectMappingEvalStrategy) {

		// Unlike the reporter setters, a bad or null name is caught and logged here, and the
		// current strategy is kept.
		try {
			fProjectMappingEvalStrategy = IJEMHDataTypes.ProjectMappingEvalStrategy.valueOf(projectMappingEvalStrategy);
		}
		catch (Exception e) {
			LOG.error("Unable to set ProjectMappingEvalStrategy: " + e.getLocalizedMessage(), e);
		}
	}
	
	public IJEMHDataTypes.ProjectMappingEvalStrategy[] getProjectMappingEvalStrategies() {
		
		return IJEMHDataTypes.ProjectMappingEvalStrategy.values();
	}
	
	public void setProjectAutoAssign(String value) {
		fProjectAutoAssign = value.equalsIgnoreCase("on");
	}
	public void setProjectAutoAssignFromFieldRegexp(String value) {
		fProjectAutoAssignFromFieldRegexp = getNulled(value);
	}
	public void setUseSubAddresses(String value) {
		fUseSubAddresses = value.equalsIgnoreCase("on");
	}
	/**
	 * Checks whether the given component name is among the selected values, ignoring case.
	 * @param csv The selected values.
	 * @param componentName The single name to match against.
	 * @return Returns true if a value matches componentName and false otherwise. 
	 */
	public boolean hasComponentSelected(String[] csv, String componentName) {
		
		boolean ret = false;
	
		if (csv != null && componentName != null) {
			for (String s : csv) {
				// Entries in the array must be non-null, and each is compared ignoring case.
				if (s.equalsIgnoreCase(componentName)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Checks whether the mapping has any script, domain, group or keyword rules.
	 * @param bean The bean to check.
	 * @return True if the bean has at least one such rule.
	 */
	public boolean hasMappingGotRules(ProjectMappingItemBean bean) {
		
		// A null list and an empty list both count as having no rules. A single non-empty list of
		// any of the four kinds is enough.
		return (bean.getProjectScriptMappings() != null && bean.getProjectScriptMappings().isEmpty() == false) || 
				(bean.getProjectDomainMappings() != null && bean.getProjectDomainMappings().isEmpty() == false) || 
				(bean.getProjectGroupMappings() != null && bean.getProjectGroupMappings().isEmpty() == false) || 
				(bean.getProjectKeywordMappings() != null && bean.getProjectKeywordMappings().isEmpty() == false);
	}
	
	/**
	 * Safe getter for the length of array. If the array is null the 0 is returned.
	 * 
	 * @param arr The array to test.
	 * @return Returns 0 or the length of array.
	 */
	public int getArraySize(Object[] arr) {
		// A null array counts as 0, so templates can compare sizes without a null check.
		if (arr != null) {
			return arr.length;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Safe getter for the sort methods. Returns the same list passed in.
	 * @param items The list of project mappings.
	 * @return Returns the same list passed in.
	 */
	public List<ProjectMappingItemBean> sort(List<ProjectMappingItemBean> items) {
		
		// SECTION 2: make sure we do not call the ProjectMappingSorter with a null list.
		if (items != null) {
		
			// The sort happens in place on the given list, and the same instance is returned. A
			// null list is returned unchanged.
			ProjectMappingSorter.sortProjectMappings(items);
		}
	
		return items;
	}

	public String getSystemDateFormat() {
		// This is Jira's configured date picker pattern, shown as a reference for the dateFormats
		// field.
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.picker.java.format");
	}

	public String getSystemDateTimeFormat() {
		// This is Jira's configured date-time picker pattern, shown as a reference for the
		// dateTimeFormats field.
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.time.picker.java.format");
	}
	
	public void setUseXpriorityHeader(String value) {
		fUseXPriorityHeader = value.equalsIgnoreCase("on");
	}
	public void setSummary(String summary) {
		fSummary = getNulled(summary);
	}
	
	/**
	 * Used at update time to set the comment. Use getNulled to convert any zero length strings into null values.
	 * @param comment The comment to set.
	 */
	public void setComment(String comment) {
		fComment = getNulled(comment);
	}
	
	public void setAddSenderAsWatcher(String value) {
		fSenderAsWatcher = value.equalsIgnoreCase("on");
	}
	public void setThirdPartyCfGenericHandling(String value) {
		fThirdPartyCfGenericHandling = value.equalsIgnoreCase("on");
	}
	
	public void setIssueLinkType(String linkType) {
		fIssueLinkType = getNulled(linkType);
	}
	
	public void setWorklogSecurityRole(String role) {
		fWorklogSecurityRole = getNulled(role);
	}
	public void setWorklogSecurityGroup(String group) {
		fWorklogSecurityGroup = getNulled(group);
	}
	public void setDateFormats(String format) {
		fDateFormats = getNulled(format);
	}
	public void setDateTimeFormats(String format) {
		fDateTimeFormats = getNulled(format);
	}
	public void setDefaultDueDateDays(String days) {
		fDefaultDueDateDays = getNulled(days);
	}
}
