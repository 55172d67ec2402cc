package com.rentavan.jira.emh.ui.action;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Configuration tab action for a profile. The validate methods only add field errors, and the
 * update method copies the bound fields into the config entity and saves it.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab
{

	private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);
	
	private final transient IJEMHActiveObjectService fActiveObjectService;
	private final transient UserManager fUserManager;
	private final transient CustomFieldManager fCustomFieldManager;
	private final transient APIAccessor fApiAccessor;
	private final transient JqlQueryParser fJqlQueryParser;
		
	private transient JEMHProfileEntity fProfile;
	private transient JEMHConfigEntity fConfiguration;
	private transient List<String> fCcHandling = new ArrayList<String>();
	private transient IJEMHDataTypes.CreateUserFromEmailCondition fCreateUsersFromEmailCondition = IJEMHDataTypes.CreateUserFromEmailCondition.always;
		
	private int fProfileId = -1;
	private String fReporterUserName;
	private String fCreateUsersFrom;
	private boolean fEnableAutoIssueAssignee;
	private boolean fCreateUsers;
	private boolean fNotifyUsers;
	private String fForceUserIdCase;
	private String fAutoJoinGroups;
	private String fCustomEmailFromAddress;
	private String fCustomEmailFromName;
	private String fAssignNonJiraUserEmailAddressCF;
	private String fAssignJiraUserEmailAddressCF;
	private String fAssignJiraUserNameCF;
	private String fCCHandlingJiraUsersCF;
	private String fCCHandlingNonJiraUsersCF;
	private String fCreateUsersEmailWhitelist;
	private String fCreateUsersEmailBlacklist;
	
	
	private Integer fSourcedByEmailTemplateId = null;
	private Integer fHintogramTemplateId;
	private Integer fForwardTemplateId;
	
	private String fAssignNonJiraUserEmailNameCF;
	private String fSubjectIssueKeyRegexp;
	private String fAlternateUserIdProviderKey;
	private String fEmailSentDateCF;
	private String fLdapConfigIds = null;
	
	private String fSpamFlagHandling;
	private String fNonCatchmailMatchAction;
	private String fNoIssOnCommentAction;
	private IJEMHDataTypes.UserAutoJoinGroupCondition fAutoJoinCondition;
	private boolean fCreateUserSignupEmail;
	private String fUserDirectoryForCreate;
	private String fAutoLabellingAddSenderDomainWhitelist;
	private String fAutoLabellingAddSenderDomainBlacklist;
	private boolean fAutoLabellingAddSenderDomain;
	private String fThreadMatchNotWithResolutions;
	private long fThreadRejectSenderCfId;
	private int  fProcessingThrottle;
	private String fThreadMatchJqlQuery;
	private transient IJEMHDataTypes.UserCreationOption fCreateUsersOption;
	
	private void addPreProcTask(String pKey) {
		LOG.info("Adding preProcTask config for: " + pKey);
		IJEMHMailHeaderPreProcTask aTask = getPreProcTask(pKey);
		List<ConfigField> fields;
		// The script task is the only one whose default config depends on the current profile ID.
		if(pKey.equals("jemh-mh-script-task")) {
			fields = aTask.getDefaultConfig(fProfileId);	
		} else {
			fields = aTask.getDefaultConfig();
		}	
		fActiveObjectService.createPreProcTask(fConfiguration, pKey, fields);
	}
	
	// Checks the email settings and records problems as field errors without throwing. The only
	// value changes are the null defaults for the catchmail, comment-only and spam actions.
	private void validateEmailConfig() {
		
		//Validate Regex for subject lines
		if(fSubjectIssueKeyRegexp != null) {
			// Entries are not trimmed, and compilation stops at the first bad regexp. So "a,(,b"
			// reports one error and never compiles "b".
			String[] splitRegExps = fSubjectIssueKeyRegexp.split(",");
			try {
				for(String regExp : splitRegExps) {
					Pattern.compile(regExp);
				}
			} catch(PatternSyntaxException pse) {
				addError("subjectIssueKeyRegexp", "One of the supplied comma seperated regexps were not valid: [" + Arrays.toString(splitRegExps) +"] : " + pse.getLocalizedMessage());
			}
		}
		
		// A null action falls back to a default. An unknown value only adds an error and is left
		// as is.
		if(fNonCatchmailMatchAction == null) {
			fNonCatchmailMatchAction = IJEMHDataTypes.NonCatchMailHandling.forward.name();
		} else {
			try {
				IJEMHDataTypes.NonCatchMailHandling.valueOf(fNonCatchmailMatchAction);
			} catch(IllegalArgumentException e) {
				addError("nonCatchmailMatchAction", "The Non Catchmail Match Action: " + fNonCatchmailMatchAction + " is unknown");
			}
		}
		
		if(fNoIssOnCommentAction == null) {
			// A null comment-only-mode action assigns a default to fNonCatchmailMatchAction,
			// leaving fNoIssOnCommentAction null. Only a non-null value is checked against
			// NoIssueDuringCommentOnlyModeHandling.
			fNonCatchmailMatchAction = IJEMHDataTypes.NonCatchMailHandling.drop.name();
		} else {
			try {
				IJEMHDataTypes.NoIssueDuringCommentOnlyModeHandling.valueOf(fNoIssOnCommentAction);
			} catch(IllegalArgumentException e) {
				addError("noIssueOnCommentAction", "The NoIssueDuringCommentOnlyModeHandling Action: " + fNoIssOnCommentAction + " is unknown");
			}
		}
		
		if(fSpamFlagHandling == null) {
			fSpamFlagHandling = IJEMHDataTypes.SpamHandling.forward.name();
		} else {
			try {
				IJEMHDataTypes.SpamHandling.valueOf(fSpamFlagHandling);
			} catch(IllegalArgumentException e) {
				addError("xSpamHandlingAction", "The X-Spam-Flag action:" + fSpamFlagHandling + " is unknown.");
			}
		}
		
		// Each template set ID is checked only when non-null. A missing set adds an error rather
		// than clearing the ID.
		if(fSourcedByEmailTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fSourcedByEmailTemplateId);
			if(ts == null) {
				addError("sourcedByEmailTmplId", "The SourcedByEmail TemplateSet ID " + fSourcedByEmailTemplateId + " could not be found");
			}
		}
		
		if(fHintogramTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fHintogramTemplateId);
			if(ts == null) {
				addError("hintogreamTemplateId", "The Hintogram TemplateSet with ID " + fHintogramTemplateId + " could not be found");
			}
		}
		
		if(fForwardTemplateId != null) {
			JEMHTemplateSetEntity ts = fActiveObjectService.getTemplateSetById(fForwardTemplateId);
			if(ts == null) {
				addError("forwardTemplateId", "The Hintogram TemplateSet with ID " + fForwardTemplateId + " could not be found");
			}
		}
		
		//Check supplied not with resolution CSV
		if(fThreadMatchNotWithResolutions != null) {
			ConstantsManager cm = ComponentAccessor.getConstantsManager();
			Collection<Resolution> allResolutions = cm.getResolutions();
			String[] notWithResolutions = fThreadMatchNotWithResolutions.split(",");
			for(String notWithResolution : notWithResolutions) {
				Resolution matchedResolution = null;
				// Matching trims the entry and ignores case, so " fixed " matches "Fixed". The
				// error message shows the untrimmed entry, and each unmatched entry adds its own
				// error.
				String target = notWithResolution.trim();
				for(Resolution aResolution : allResolutions) {
					String aResolutionName = aResolution.getName();
					if(aResolutionName.equalsIgnoreCase(target)) {
						matchedResolution = aResolution;
						break;
					}
				}
				if(matchedResolution == null) {
					addError("threadMatchNotWithResolutions", "The given resolution cannot be found: " + notWithResolution + ".  Valid Resolutions are: " + EMHStringUtils.toCSV(allResolutions));
				}
			}
		}
		
		if(fCustomEmailFromAddress != null) {
			try {
				// With a personal name set, the address goes through the two-argument constructor,
				// which is where UnsupportedEncodingException comes from. Otherwise
				// InternetAddress.parse accepts a comma-separated list, so "a@x, b@y" passes.
				if(fCustomEmailFromName != null) {
					new InternetAddress(fCustomEmailFromAddress, fCustomEmailFromName);
				} else {
					InternetAddress.parse(fCustomEmailFromAddress);
				}
			} catch(AddressException ae) {
				addError("customEmailFromAddress", "The customEmailFromAddress value  (" + fCustomEmailFromAddress + ") is not a valid address: " + ae.getLocalizedMessage());
			} catch (UnsupportedEncodingException uee) {
				addError("customEmailFromAddress", "There appears to be an character encoding problem: " + uee.getLocalizedMessage());
			}
		}
		
		if(fEmailSentDateCF != null) {
			CustomField matchedCustomField = fCustomFieldManager.getCustomFieldObject(fEmailSentDateCF);
			if(matchedCustomField != null) {
				// The instanceof check also accepts subclasses of DateTimeCFType.
				if(!(matchedCustomField.getCustomFieldType() instanceof DateTimeCFType)) {
					addError("emailSentDateCF", "The selected custom field [" + matchedCustomField.getName() + "] is not of the required type [" + DateTimeCFType.class.getName() + "]");
				}
			} else {
				addError("emailSentDateCF", "No Custom Field found matching ID [" + fEmailSentDateCF + "]. Check if it has been removed.");
			}
		}
		
		
		
		
		// Only values above 15000 are rejected. Zero and negative values pass, and the message is
		// filled with 15 rather than the compared bound.
		if(fProcessingThrottle > 0 && fProcessingThrottle > 15000) {
			addError("processingThrottle", this.getText("jemh.configuration.field.processingThrottle.exceedsLimit", Integer.valueOf(15)));
		}
		
		// Zero or a negative ID means no field is configured, so nothing is looked up.
		if(fThreadRejectSenderCfId > 0) {
			if(fCustomFieldManager.getCustomFieldObject(Long.valueOf(fThreadRejectSenderCfId)) == null) {
				addError("threadRejectSenderCfId", "No Custom Field found matching ID [" + fThreadRejectSenderCfId + "]");
			}
		}
		
		// These custom fields are only checked for existence. Unlike the CC non-Jira field, their
		// type is not checked.
		if(fAssignNonJiraUserEmailAddressCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignNonJiraUserEmailAddressCF) == null) {
				addError("assignNonJiraUsersEmailAddressToCF", "No Custom Field found matching ID [" + fAssignNonJiraUserEmailAddressCF + "]");
			}	
		}
		if(fAssignNonJiraUserEmailNameCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignNonJiraUserEmailNameCF) == null) {
				addError("assignNonJiraUserEmailNameCF", "No Custom Field found matching ID [" + fAssignNonJiraUserEmailNameCF + "]");
			}
		}
		if(fAssignJiraUserEmailAddressCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignJiraUserEmailAddressCF) == null) {
				addError("assignJiraUserEmailCF", "No Custom Field found matching ID [" + fAssignJiraUserEmailAddressCF + "]");
			}
		}
		if(fAssignJiraUserNameCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fAssignJiraUserNameCF) == null) {
				addError("assignJiraUserNameCF", "No Custom Field found matching ID [" + fAssignJiraUserNameCF + "]");
			}
		}
		if(fCCHandlingJiraUsersCF != null) {
			if(fCustomFieldManager.getCustomFieldObject(fCCHandlingJiraUsersCF) == null) {
				addError("ccHandlingJiraUsersCustomFieldName", "No Custom Field found matching ID [" + fCCHandlingJiraUsersCF + "]");
			}
		}
		if(fCCHandlingNonJiraUsersCF != null) {
			CustomField cf = fCustomFieldManager.getCustomFieldObject(fCCHandlingNonJiraUsersCF);
			if(cf != null) {
				CustomFieldType<?,?> cft = cf.getCustomFieldType();
				// Subclasses of either text type are accepted as well.
				if(cft instanceof TextAreaCFType || cft instanceof RenderableTextCFType) {
					//All good
				} else {
					addError("ccHandlingNonJiraUsersCustomFieldName", "The nominated custom field " + fCCHandlingNonJiraUsersCF + " must be a Text compatible type, its of type: " + cft.getClass().getSimpleName());
				}
			} else {
				addError("ccHandlingNonJiraUsersCustomFieldName", "No Custom Field found matching ID [" + fCCHandlingNonJiraUsersCF + "]");
			}
		}
		
		// The domain lists are only validated while sender-domain labelling is enabled. Otherwise
		// invalid lists are accepted.
		if(fAutoLabellingAddSenderDomain) {
			// Blank or null lists are skipped. Entries are not trimmed, so " domain.com" is
			// compiled with its leading space. An entry containing '@' is reported and never
			// compiled.
			if(fAutoLabellingAddSenderDomainWhitelist != null && fAutoLabellingAddSenderDomainWhitelist.trim().length() > 0 ) {
				String[] regexps = fAutoLabellingAddSenderDomainWhitelist.split(",");
				for(String regexp : regexps) {
					if(regexp.indexOf('@') != -1) {
						addError("autoLabellingAddSenderDomainWhitelist", "The value ["+regexp+"] appears to be an email address, it should ONLY consist of the email domain, for example, from <user@domain.com> you would use: domain.com, regexps are also possible, .*.domain.com");
					} else {
						try {
							Pattern.compile(regexp);
						} catch(PatternSyntaxException pse) {
							addError("autoLabellingAddSenderDomainWhitelist", "The regexp [" + regexp + "] is not valid: " + pse.getLocalizedMessage());
						}
					}
				}
			}
			if(fAutoLabellingAddSenderDomainBlacklist != null && fAutoLabellingAddSenderDomainBlacklist.trim().length() > 0 ) {
				String[] regexps = fAutoLabellingAddSenderDomainBlacklist.split(",");
				for(String regexp : regexps) {
					if(regexp.indexOf('@') != -1) {
						addError("autoLabellingAddSenderDomainBlacklist", "The value ["+regexp+"] appears to be an email address, it should ONLY consist of the email domain, for example, from <user@domain.com> you would use: domain.com, regexps are also possible, .*.domain.com");
					} else {
						try {
							Pattern.compile(regexp);
						} catch(PatternSyntaxException pse) {
							addError("autoLabellingAddSenderDomainBlacklist", "The regexp [" + regexp + "] is not valid: " + pse.getLocalizedMessage());
						}
					}
				}
			}
		}
		
		if(fCcHandling != null) {
			boolean hasJSD = false;
			for (String aMethod : fCcHandling) {
				if(aMethod.equals("toJSDRequestParticipants")) {
					hasJSD = true;
					break;
				}
			}
			// The CC target needs both a JSD API and a Request Participants field. If getJsdApi
			// returns null, this adds an error even when such a field exists.
			if(hasJSD) {
				CustomField requestParticipantsCF = null;
				IJemhJsdApi api = fApiAccessor.getJsdApi(); 
				if(api != null) {
					requestParticipantsCF = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:sd-request-participants");
				}
				if(requestParticipantsCF == null) {
					addError("ccHandling", "Jira Service Management doesnt appear to be installed, the required custom field 'Request Participants' of type [com.atlassian.servicedesk:sd-request-participants] cannot be found");
				}
			}
		}
		
		if(fThreadMatchJqlQuery != null) {
			try {
				fJqlQueryParser.parseQuery(fThreadMatchJqlQuery);
			} catch (JqlParseException e) {
				addError("threadMatchJqlQuery", "Provided JQL query is invalid: " + e.getMessage());
			}
		}
	}
		
	
	private void updateUserConfig() {
		// When the user exists, their key is stored rather than the entered name. Otherwise the
		// entered text is stored unchanged, including null.
		ApplicationUser user = fUserManager.getUserByName(fReporterUserName);
		String reporterKey;
		if(user != null) {
			reporterKey = user.getKey();
		} else {
			reporterKey = fReporterUserName;
		}
		fConfiguration.setReporterUserName(reporterKey);
		fConfiguration.setEnableAutoIssueAssignee(fEnableAutoIssueAssignee);
		fConfiguration.setCreateUsers(fCreateUsers);
		fConfiguration.setUserDirectoryForCreate(fUserDirectoryForCreate);
		fConfiguration.setCreateUserSignupEmail(fCreateUserSignupEmail);
		
		
		fConfiguration.setCreateUsersIDFrom(fCreateUsersFrom);
		fConfiguration.setAlternateIdProviderKey(fAlternateUserIdProviderKey);
		
		// The condition defaults to always, so this name() call has a value unless it is set to
		// null elsewhere.
		fConfiguration.setCreateUsersEmailCond(fCreateUsersFromEmailCondition.name());
		
		fConfiguration.setCreateUsersEmailWhitelist(fCreateUsersEmailWhitelist);
		fConfiguration.setCreateUsersEmailBlacklist(fCreateUsersEmailBlacklist);
		fConfiguration.setNotifyUsers(fNotifyUsers);
		fConfiguration.setForceUserIdCase(fForceUserIdCase);
		fConfiguration.setAutoJoinGroups(fAutoJoinGroups);
		fConfiguration.setAutoJoinGroupCond(fAutoJoinCondition.name());
		fConfiguration.setLdapConfigs(fLdapConfigIds);
		
		// A null creation option is saved as null rather than as an enum name.
		fConfiguration.setCreateUsersOption(fCreateUsersOption != null ? fCreateUsersOption.name() : null);
		// This is the only persist step. All setters above only change the in-memory entity.
		fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
	}
	
	// Checks that the reporter, auto-join groups and LDAP selections resolve to existing objects
	// and that the LDAP settings agree with each other. It only adds field errors and saves
	// nothing.
	private void validateUserConfig() {
		if(fReporterUserName != null) {
			ApplicationUser u = fUserManager.getUserByName(fReporterUserName);
			if(u == null) {
				addError("reporter", "The default reporter  (" + fReporterUserName + ") cannot be found.");
			}
		}
		
		if(fAutoJoinGroups != null) {
			String[] groups = splitCSV(fAutoJoinGroups);
			for (String aGroupName : groups) {
				Group g = fUserManager.getGroup(aGroupName);
				if(g == null) {
					addError("autoJoinGroup", "The autoJoinGroup  (" + aGroupName + ") cannot be found.");
				}
			}
		}
		
		// Only the provider key "rentavan-ldap" counts as LDAP. Any non-null LDAP ID string
		// counts as a selected config.
		boolean ldapProviderSelected = (fAlternateUserIdProviderKey != null && fAlternateUserIdProviderKey.equals("rentavan-ldap"));
		boolean ldapConfigSelected = (fLdapConfigIds != null);
		// Only one of these three LDAP errors is added per call, checked in this order. A null
		// createUsersIDFrom passes the third check.
		if(!ldapProviderSelected && ldapConfigSelected) {
			addError("alternateIdProviderKey", "An LDAP Configuration is selected, please deselect if a non LDAP based ID provider is required");
		} else if(ldapProviderSelected && !ldapConfigSelected) {
			addError("ldapConfigId", "No LDAP Configuration is selected, lookup by LDAP ID provider will not work without one");
		} else if(ldapProviderSelected && fCreateUsersFrom != null && !fCreateUsersFrom.equals("alternate")) {
			addError("createUsersIDFrom", "When the LDAP AlternateID provider is used, 'createUsersIDFrom' must be set to alternate as well.");
		}
		
		// This ID lookup runs even when the createUsersIDFrom error above was added, so both
		// errors can appear together.
		if(ldapProviderSelected && ldapConfigSelected) {
			String[] arr = fLdapConfigIds.split(",");
			for(String s:arr) {
				// Each CSV entry must be a bare integer. Integer.parseInt throws
				// NumberFormatException on spaces or non-digits rather than adding a field error.
				JEMHLDAPConfigEntity obj = fActiveObjectService.getLdapConfigById(Integer.parseInt(s));
				if(obj == null) {
					addError("ldapConfigId", "LDAP Configuration selected could not be found by ID: " + s);
				}
			}
		}
	}
	
}
