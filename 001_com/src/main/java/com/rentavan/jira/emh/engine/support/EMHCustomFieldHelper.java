package com.rentavan.jira.emh.engine.support;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.cf.IJEMHCustomFieldAdapter;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handling generic custom fields.
 *
 */
public class EMHCustomFieldHelper {

  private static final Logger LOG = Logger.getLogger(EMHCustomFieldHelper.class);
  private static final String CUSTOMFIELD_UNDERSCORE = "customfield_";
  private CustomFieldManager fCustomFieldManager = null;
  private IJEMHRuntimeConfig fConfig;
  private Map<String, Object> fMap;
  private Issue fRelatedIssue;

  private ApplicationUser fApplicableReporter;

  private IEmailEventTypeSink fRelatedIssueEvents;
  private EMHMailAndUserUtils fUserUtils;
  private JEMHModuleFactory fModuleFactory;
  private Project fRelatedProject;
  private IssueType fRelatedIssueType;
  private GroupManager fGroupManager;
  private List<CustomField> fAllCFs;

  private IJEMHInboundReport fReport;
  private APIAccessor fAPIAccessor;

  /**
   * Constructor.
   * @param config The configuration object.
   * @param parsedDirectives The parsed directives
   * @param userUtils User utilities.
   * @param customFieldManager The custom field manager.
   * @param report The report being recorded.
   * @param relatedIssue The issue being handled, may be null.
   * @param applicableReporter The user that should be the reporter.
   * @param relatedIssueEvents Issue events to record updates to the issue.
   * @param moduleFactory Module factory.
   * @param groupManager Group manager.
   * @param apiAccessor API accessor wrapper.
   */
  public EMHCustomFieldHelper(IJEMHRuntimeConfig config, Map<String, Object> parsedDirectives,
      EMHMailAndUserUtils userUtils, CustomFieldManager customFieldManager, IJEMHInboundReport report, Issue relatedIssue,
      ApplicationUser applicableReporter, IEmailEventTypeSink relatedIssueEvents, JEMHModuleFactory moduleFactory,
      GroupManager groupManager, APIAccessor apiAccessor) {
    fConfig = config;
    fUserUtils = userUtils;
    fMap = parsedDirectives;
    fCustomFieldManager = customFieldManager;
    fReport = report;
    fRelatedIssue = relatedIssue;
    // With no issue the project and issue type stay null until init fills them from the input
    // parameters.
    if (fRelatedIssue != null) {
      fRelatedProject = fRelatedIssue.getProjectObject();
      fRelatedIssueType = fRelatedIssue.getIssueType();
    }
    fApplicableReporter = applicableReporter;
    fRelatedIssueEvents = relatedIssueEvents;
    fModuleFactory = moduleFactory;
    fGroupManager = groupManager;
    fAPIAccessor = apiAccessor;
  }

  /**
   * Returns the JiraContextNode associated with the specified Project for the specified aCustomField.
   * @param project Project
   * @param issueType an IssuteType
   * @param aCustomField a CustomField
   * @return JiraContextNode if found, else null if not found
   */
  public static JiraContextNode getJiraContextNodeFor(Project project, IssueType issueType, CustomField aCustomField) {
    IssueContext context = new IssueContextImpl(project, issueType);
    String projKey = project.getKey();
    List<FieldConfigScheme> schemes = aCustomField.getConfigurationSchemes();
    for (FieldConfigScheme fieldConfigScheme : schemes) {
      List<Project> assocProjects = fieldConfigScheme.getAssociatedProjectObjects();
      for (Project aProject : assocProjects) {
        if (aProject.getKey().equals(projKey)) {
          for (JiraContextNode jcn : fieldConfigScheme.getContexts()) {
            if (jcn.isInContext(context)) {
              // Returns the first context in the first scheme associated with the project that
              // covers this project and issue type. It returns null when none does. The project
              // must not be null.
              return jcn; // Assuming only one.
            }
          }
        }
      }
    }
    return null; // not found
  }

  /**
   * Checks whether the user has the given permission on the issue.
   * 
   * @param permission The permission to check for.
   * @param issue The related issue.
   * @param reporter The user.
   * @return Boolean indicating hit or miss.
   */
  private boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser reporter) {
    boolean hasPermission = false;
    if (reporter != null) {
      // With no user the result is false, and the permission manager is not consulted.
      hasPermission = ComponentAccessor.getPermissionManager().hasPermission(permission, issue, reporter);
      LOG.debug("User [" + reporter.getName() + "] has permission [" + permission + "] : " + hasPermission);
    }
    return hasPermission;
  }

  /**
   * Setup some details from the input parameters.
   * @param iip Issue input parameters.
   */
  private void init(IssueInputParameters iip) {
    // doesnt look very elegant, but the handling is different whether it's a new issue or update issue.
    if (iip.getProjectId() != null) {
      // For a new issue the project comes from the input parameters. For an update it comes from
      // the issue. Any issue type ID in the input parameters then overrides the issue type.
      if (fRelatedIssue == null) {
        fRelatedProject = ComponentAccessor.getProjectManager().getProjectObj(iip.getProjectId());
        if (fRelatedProject == null) {
          LOG.error("Project not found: " + iip.getProjectId());
        }
      } else {
        fRelatedProject = fRelatedIssue.getProjectObject();
        fRelatedIssueType = fRelatedIssue.getIssueType();
      }
    }
    if (iip.getIssueTypeId() != null) {
      fRelatedIssueType = ComponentAccessor.getConstantsManager().getIssueType(iip.getIssueTypeId());
      if (fRelatedIssueType == null) {
        LOG.error("No IssueType found for: " + iip.getIssueTypeId());
      }
    }
  }

  /**
   * Setup the custom fields.
   * @param iip Issue input parameters.
   * @param applicableReporter The reporting user.
   */
  public void setupCustomFields(IssueInputParameters iip, ApplicationUser applicableReporter) {
    // Set up the related project and issue type
    init(iip);
    // Custom Field tweaks to follow.
    List<CustomField> issueCustomFields = fCustomFieldManager.getCustomFieldObjects();
    if (issueCustomFields != null && !issueCustomFields.isEmpty()) {
      String nonJiraUserSenderAddressCFId = fConfig.getNonJiraUserSenderEmailAddressCFId();
      String nonJiraUserSenderNameCFId = fConfig.getNonJiraUserSenderNameCFId();
      String jiraUserSenderAddressCFId = fConfig.getJiraUserSenderEmailAddressCFId();
      String jiraUserNameToCustomField = fConfig.getJiraUserSenderCFId();
      String emailUserParticipantsCustomFieldId = fConfig.getCCHandlingNonJiraUsersCFId();
      // The "from" address is needed for fallbacks.
      Message m = (Message) fMap.get("_jemh_RawMessage");
      InternetAddress fromAddress;
      try {
        // Every fallback below needs a parsed sender. When it cannot be read, the whole message is
        // marked REJECTED and no custom field is touched.
        fromAddress = FromAddressExtractor.getFromAddress(m, fConfig.getFromAddressParseOrder());
      } catch (MessagingException e1) {
        String msg = "Unable to get from: address from email, so cannot use for customField assignment";
        LOG.debug(msg);
        fReport.addMessage("Exception", msg, e1);
        fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
        return;
      }

      // Only for new tickets - write sender domain to custom field.
      handleSenderDomainToCustomField(fromAddress);
      handleProfileDefinedEmailCustomFields(iip, fromAddress, nonJiraUserSenderAddressCFId, nonJiraUserSenderNameCFId,
          jiraUserSenderAddressCFId, jiraUserNameToCustomField, emailUserParticipantsCustomFieldId);
      // Each field is processed inside its own try block, so one failing field is reported and the
      // rest still run.
      for (CustomField aCustomField : issueCustomFields) {
        try {
          boolean isBlocked = isBlockedCustomFieldType(aCustomField);
          boolean isReferred = isReferredCustomFieldType(aCustomField);
          if (isBlocked) {
            LOG.debug("Ignoring blocked custom field: " + aCustomField.getFieldName());
          }
          if (!isBlocked) {
            if (isReferred) {
              processCustomField(iip, aCustomField, fromAddress, nonJiraUserSenderAddressCFId, nonJiraUserSenderNameCFId,
                  jiraUserSenderAddressCFId, jiraUserNameToCustomField, applicableReporter);
            }
          }
        } catch (Exception e) {
          String msg = "Failed to process custom field [" + aCustomField.getName() + " of type "
              + aCustomField.getCustomFieldType().getName() + "] : " + e.getLocalizedMessage();
          LOG.error(msg, e);
          fReport.addMessage("Custom Fields", msg, e);
        }
      }
    }
  }

  /**
   * Update the assigned custom field for storing the senders email sender domain. Only for new issues.
   * @param fromAddress the from address
   */
  private void handleSenderDomainToCustomField(InternetAddress fromAddress) {
    boolean addSenderDomains = fConfig.isAutoLabelSenderDomain();
    if (addSenderDomains && fRelatedIssue == null) {
      // Only new issues get a sender domain. It is written only when it passes the allow list and
      // does not hit the deny list.
      String senderDomain = getSenderDomain(fromAddress);
      if (senderDomain != null) {
        boolean isWhitelistMatch = AutoLabelSupport.isSenderDomainPassWhitelist(fConfig, senderDomain);
        boolean isBlacklistMatch = AutoLabelSupport.isSenderDomainPassBlacklist(fConfig, senderDomain);
        if (isWhitelistMatch && !isBlacklistMatch) {
          if (fConfig.getAutoLabelSenderStorage() == IJEMHDataTypes.AutoLabelSenderStorage.customField) {
            if (fConfig.getSenderDomainCfId() != null) {
              // The domain is stored in the directive map under the configured field ID. The
              // per-field loop in setupCustomFields then picks it up like any other directive,
              // which is why this runs before that loop.
              fMap.put(fConfig.getSenderDomainCfId(), senderDomain);
            }
          }
        }
      }
    }
  }

  /**
   * Get the sender domain name.
   * @param fromInetAddress The from: address
   * @return the domain name
   */
  private String getSenderDomain(InternetAddress fromInetAddress) {
    String senderDomain = null;
    if (fromInetAddress != null) {
      String fromAddress = fromInetAddress.getAddress();
      String[] split = fromAddress.split("@");
      if (split.length == 2) {
        senderDomain = split[1].trim().toLowerCase();
      }
    }
    return senderDomain;
  }

  /**
   * Handling for custom fields and sender details.
   * @param iip Issue input parameters.
   * @param fromAddress the from address
   * @param nonJiraSenderAddressCFId Custom field ID and email address
   * @param nonJiraSenderNameCFId Custom field ID and name
   * @param jiraUserSenderAddressCFId Custom field ID and email address
   * @param jiraUserSenderNameCFId Custom field ID and name
   * @param emailParticipantsCfId Custom field ID and email participants
   */
  private void handleProfileDefinedEmailCustomFields(IssueInputParameters iip, InternetAddress fromAddress,
      String nonJiraSenderAddressCFId, String nonJiraSenderNameCFId, String jiraUserSenderAddressCFId,
      String jiraUserSenderNameCFId, String emailParticipantsCfId) {
    LOG.debug("handleProfileDefinedEmailCustomFields()");
    List<CustomField> fieldsToProcess = new ArrayList<>();
    if (nonJiraSenderAddressCFId != null) {
      CustomField aCustomField = fCustomFieldManager.getCustomFieldObject(nonJiraSenderAddressCFId);
      if (aCustomField != null) {
        fieldsToProcess.add(aCustomField);
      }
    }
    if (nonJiraSenderNameCFId != null) {
      CustomField aCustomField = fCustomFieldManager.getCustomFieldObject(nonJiraSenderNameCFId);
      if (aCustomField != null) {
        fieldsToProcess.add(aCustomField);
      }
    }
    // Prior participants exist only when updating, and only when the participants field holds a
    // comma-separated String. They are stored trimmed and lower-cased.
    HashSet<String> participants = null;
    if (fRelatedIssue != null && emailParticipantsCfId != null) {
      // load up the previous cf values for the multi-cf
      CustomField aCustomField = fCustomFieldManager.getCustomFieldObject(emailParticipantsCfId);
      if (aCustomField != null) {
        Object cfVal = fRelatedIssue.getCustomFieldValue(aCustomField);
        if (cfVal instanceof String) {
          participants = new HashSet<>();
          String[] split = ((String) cfVal).split(",");
          for (String s : split) {
            participants.add(s.trim().toLowerCase());
          }
        }
      }
    }
    if (jiraUserSenderAddressCFId != null) {
      CustomField aCustomField = fCustomFieldManager.getCustomFieldObject(jiraUserSenderAddressCFId);
      if (aCustomField != null) {
        fieldsToProcess.add(aCustomField);
      }
    }
    if (jiraUserSenderNameCFId != null) {
      CustomField aCustomField = fCustomFieldManager.getCustomFieldObject(jiraUserSenderNameCFId);
      if (aCustomField != null) {
        fieldsToProcess.add(aCustomField);
      }
    }

    if (!fieldsToProcess.isEmpty()) {
      // The sender is resolved once and reused for every profile field below.
      String userId = fUserUtils.getUserByEmail(fromAddress);
      ApplicationUser senderAsUser = ComponentAccessor.getUserManager().getUserByName(userId);
      EmailAddressCustomFieldHelper cfh = new EmailAddressCustomFieldHelper(this.fConfig, fAPIAccessor,
          nonJiraSenderAddressCFId, nonJiraSenderNameCFId, jiraUserSenderAddressCFId, jiraUserSenderNameCFId, senderAsUser,
          fUserUtils);

      for (CustomField aCustomField : fieldsToProcess) {
        // Get the field type.
        CustomFieldType<?, ?> aCustomFieldType = aCustomField.getCustomFieldType();
        Object oldVal = null;
        if (fRelatedIssue != null) {
          try {
            // If reading an existing value fails, processing stops and the remaining profile
            // fields are left unprocessed.
            oldVal = fRelatedIssue.getCustomFieldValue(aCustomField);
          } catch (Exception e) {
            String msg = "Unexpected exception occurred asking for a custom field value: " + aCustomField.getName() + " of type "
                + aCustomFieldType.getName() + " : " + e.getLocalizedMessage();
            LOG.error(msg, e);
            fReport.addMessage("Custom Fields", "handleProfileDefinedEmailCustomFields() : " + msg, e);
            LOG.error("Returning without processing that custom field.");
            // Something unexpected has happened, the remaining fields are not processed
            return;
          }
        }
        if (!cfh.isIgnore()) {
          Object newVal = null;
          Object cfValueToApply = null;
          try {
            cfValueToApply = cfh.getValueToApply(this.fConfig, userId, aCustomField, fRelatedIssue, fromAddress,
                cfValueToApply, oldVal, newVal);
            JemhAddresseeLocator jdl = new JemhAddresseeLocator();
            if (cfValueToApply instanceof String) {
              String v = (String) cfValueToApply;
              if (v.trim().length() > 0) {
                // A value equal to one of the catch addresses is never written into a sender
                // field.
                if (!jdl.isAddressCatchEmailMatch(fConfig, v)) {
                  newVal = aCustomField.getCustomFieldType().getSingularObjectFromString((String) cfValueToApply);
                  if (newVal instanceof ApplicationUser) {
                    newVal = ((ApplicationUser) newVal).getUsername();
                  }
                } else {
                  newVal = null;
                  String msg = "Address [" + v + "] was not added to [" + aCustomField.getFieldName()
                      + "] due to Catch email address match";
                  fReport.addMessage("Custom Fields", "handleProfileDefinedEmailCustomFields() : " + msg);
                  LOG.error("Removed address [" + v + "] for [" + aCustomField.getName() + "] due to Catch email address match");
                }
              } else {
                newVal = null;
              }
            } else if (cfValueToApply instanceof String[]) {
              StringBuilder buff = new StringBuilder();
              String[] data = (String[]) cfValueToApply;
              for (int i = 0; i < data.length; i++) {
                buff.append(data[i]);
                if (i + 1 < data.length) {
                  buff.append(",");
                }
              }
              String newVals = buff.toString();
              newVal = aCustomField.getCustomFieldType().getSingularObjectFromString(newVals);
            }

            if (newVal != null) {
              String from = EMHStringUtils.getStringifiedVal(oldVal);
              String to = EMHStringUtils.getStringifiedVal(newVal).trim();
              // On updates an unchanged value is not written and raises no update event. On
              // creation the value is always written.
              if (fRelatedIssue != null && !EMHStringUtils.valuesAreDifferent(from, to)) {
                LOG.debug("Not setting custom field [" + aCustomField.getName() + "] as the old and new values were the same: "
                    + (from != null ? from : "null"));
                // Dont flag an update, there's no further work to do.
              } else {
                // A value already among the prior participants, compared in lower case, is
                // skipped.
                if (participants != null && participants.contains(to.toLowerCase())) {
                  // ignore, skip
                } else {
                  iip.addCustomFieldValue(aCustomField.getId(), new String[] { to });

                  // Flag to generate an IssueUpdate notification
                  fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
                }
              }
            }

          } catch (Exception e) {
            String msg = "The custom field [" + aCustomField.getName() + "] couldn't be set with the given value [" + cfValueToApply
                + "].  Note: by not setting the field, the default will apply";
            LOG.error(msg, e);
            fReport.addMessage("Custom Fields", "handleProfileDefinedEmailCustomFields() : " + msg, e);
          }
        }
      }
    }
  }

  /**
   * Checks if the map of CF names and values holds a value for any supported CF, excluding ignored/native CFs.
   * If the map holds any of these, return true, else false.
   * 
   * @param aCustomField the CF being considered
   * 
   * @return a boolean
   */
  private boolean isReferredCustomFieldType(CustomField aCustomField) {
    boolean isReferred = false;
    String cfWithId = "customfield_" + aCustomField.getIdAsLong();
    for (String aKey : fMap.keySet()) {
      if (aKey != null) {
        // Only the name, the untranslated name and customfield_<id> are compared here, ignoring
        // case. A field referred to only by a translated name is not picked up by this check.
        if (aCustomField.getName().equalsIgnoreCase(aKey) || aCustomField.getUntranslatedName().equalsIgnoreCase(aKey)
            || cfWithId.equalsIgnoreCase(aKey)) {
          isReferred = true;
          break;
        }
      }
    }
    return isReferred;
  }

  /**
   * Checks if the supplied CF is a type that shouldnt be processed.
   * 
   * @param aCustomField the CF being considered
   * @return a boolean
   */
  private boolean isBlockedCustomFieldType(CustomField aCustomField) {
    boolean blocked = false;
    // Fields whose name contains "zephyr", or is exactly "comment" or "watchers", ignoring case,
    // are never set from directives.
    String cfName = aCustomField.getName().toLowerCase();
    if (cfName != null) {
      if (cfName.contains("zephyr")) {
        blocked = true;
      } else if (cfName.equalsIgnoreCase("comment")) {
        blocked = true;
      } else if (cfName.equalsIgnoreCase("watchers")) {
        blocked = true;
      }
    }
    return blocked;
  }

  /**
   * Get a custom field for a given key or ID.
   * @param aPossibleCFKeyOrId key
   * @return CF or null if not found
   */
  protected CustomField getCustomFieldByAnyMeans(String aPossibleCFKeyOrId) {
    CustomField ret = null;
    try {
      CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
      TranslationManager trm = ComponentAccessor.getTranslationManager();
      Map<String, String> allLocales = trm.getInstalledLocales();
      // The field list is loaded once per helper and reused by later lookups.
      if (fAllCFs == null) {
        fAllCFs = cfm.getCustomFieldObjects();
      }
      Iterator<CustomField> cfIterator = fAllCFs.iterator();
      while (cfIterator.hasNext()) {
        CustomField aCF = cfIterator.next();
        // A name or ID match returns at once. A translation match only ends the locale loop, so
        // later fields are still scanned. A later name or ID match then wins, and otherwise the
        // last translated match is kept.
        boolean nameMatch = aCF.getName().equalsIgnoreCase(aPossibleCFKeyOrId);
        boolean idMatch = aCF.getId().equalsIgnoreCase(aPossibleCFKeyOrId);
        if (nameMatch || idMatch) {
          ret = aCF;
          return ret;
        }
        // Translation match?
        Iterator<String> iterator = allLocales.keySet().iterator();
        while (iterator.hasNext()) {
          String aLocaleKey = iterator.next();
          Locale availableLocale = Locale.forLanguageTag(aLocaleKey.replace('_', '-'));
          String translation = trm.getCustomFieldNameTranslation(aCF, availableLocale);
          if (translation != null && translation.equalsIgnoreCase(aPossibleCFKeyOrId)) {
            ret = aCF;
            break;
          }
        }
      }
    } catch (Exception e) {
      // Lookup errors are reported, and the method then returns whatever had been found so far,
      // possibly null.
      this.fReport.addMessage("General", "Unable to locate custom field [" + aPossibleCFKeyOrId + "] due to an unexpected error", e);
    }
    return ret;
  }

  /**
   * Handling of custom fields and related setup.
   * 
   * @param iip
   * @param aCustomField
   * @param fromAddress
   * @param fromAddressNonJiraUserCustomField
   * @param fromAddressNonJiraUserNameCustomField
   * @param fromAddressJiraUserEmailCustomField
   * @param fromAddressJiraUserNameCustomField
   * @param applicableReporter
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private void processCustomField(IssueInputParameters iip, CustomField aCustomField, InternetAddress fromAddress,
      String fromAddressNonJiraUserCustomField, String fromAddressNonJiraUserNameCustomField,
      String fromAddressJiraUserEmailCustomField, String fromAddressJiraUserNameCustomField, ApplicationUser applicableReporter)
      throws Exception {
    CustomFieldType aCustomFieldType = aCustomField.getCustomFieldType();
    String aCustomFieldTypeName = aCustomFieldType.getName();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Checking issue CF [" + aCustomField.getName() + ", type=" + aCustomFieldType.getName() + "]");
    }
    String untranslatedCustomFieldName = aCustomField.getUntranslatedName();
    // To avoid case insensitive key fld issues ... iterating
    Set<String> keys = fMap.keySet();
    Object newVal = null;
    Object oldVal = null;
    // First, handle a direct ID match
    long cfId = aCustomField.getIdAsLong();
    String emailProvidedKey = null;
    // The first key in map order that matches wins. If the directives name the same field by both
    // name and ID, which key is used depends on the map's iteration order.
    for (String aKey : keys) {
      // Internal "_jemh" prefixed keys are not custom field mappings, so pass on those
      if (aKey == null || aKey.startsWith("_jemh")) {
        continue;
      }
      int customfieldIdx = aKey.indexOf("customfield_");
      // A key counts as an ID reference only when it starts with customfield_. The rest must parse
      // as a long, so a key like customfield_abc throws. The caller then reports that as a failure
      // of this field.
      if (customfieldIdx == 0) {
        String longValStr = aKey.substring(CUSTOMFIELD_UNDERSCORE.length());
        long id = Long.parseLong(longValStr);
        if (id == cfId) {
          LOG.debug("Processing directive [" + aKey + "], CustomField ID (" + CUSTOMFIELD_UNDERSCORE + id + ") match: "
              + aCustomField.getName());
          emailProvidedKey = aKey;
          // Found match, quit ...
          break;
        }
      } else {
        String cfName = aCustomField.getName();
        if (cfName.equalsIgnoreCase(aKey)) {
          LOG.debug("Processing directive [" + aKey + "], CustomField NAME match: " + aCustomField.getName());
          emailProvidedKey = aKey;
          // Found match, quit ...
          break;
        } else if (untranslatedCustomFieldName.equalsIgnoreCase(aKey)) {
          LOG.debug("Processing directive [" + aKey + "], CustomField (UN)Translated NAME match: " + untranslatedCustomFieldName);
          emailProvidedKey = aKey;
          // Found match, quit ...
          break;
        } else {
          if (aCustomField.getId().equalsIgnoreCase(aKey)) {
            LOG.debug("Processing directive [" + aKey + "], CustomField ID match: " + aCustomField.getName());
            emailProvidedKey = aKey;
            // Found match, quit ...
            break;
          } else {
            // On a translation match the field ID becomes the lookup key, not the directive key
            // that matched.
            if (fConfig.isUseTranslatedFieldNames() && isTranslationMatch(aCustomField, aKey)) {
              emailProvidedKey = aCustomField.getId();
              LOG.debug("Processing directive [" + aKey + "], CustomField Translated NAME match: " + aCustomField.getName() + " / "
                  + emailProvidedKey);
              // Found match, quit ...
              break;
            }
          }
        }
      }
    }
    Object cfValueToApply = null;
    if (emailProvidedKey != null) {
      cfValueToApply = fMap.get(emailProvidedKey);
    }

    // Note: values in custom fields should not be interpretted hence its string value, except
    // for some special cases.
    //
    // If this doesn't match, we need to target a few custom field types for special treatment
    // Originals: user and group selectors, single and multi selects, cascading select,
    // date fields and simple numeric fields.
    // Added: labels

    if (emailProvidedKey != null || cfValueToApply != null || fromAddressNonJiraUserCustomField != null
        || fromAddressJiraUserEmailCustomField != null || fromAddressJiraUserNameCustomField != null) {
      LOG.debug("Found the custom field: " + aCustomField.getName());
      LOG.debug("fIssue is null:" + (fRelatedIssue == null));
      LOG.debug("fApplicableReporter is null:" + (fApplicableReporter == null));
      boolean allowNonJiraAsDefault = false;
      ApplicationUser overrideApplicationUserForEdits = null;
      if (fRelatedIssue != null) {
        if (fConfig.isTreatUnprivilegedAsNonJira()) {
          String defaultUserName = fConfig.getDefaultReporterUserKey();
          if (defaultUserName != null) {
            overrideApplicationUserForEdits = ComponentAccessor.getUserManager().getUserByKey(defaultUserName);
            if (overrideApplicationUserForEdits != null) {
              allowNonJiraAsDefault = hasPermission(ProjectPermissions.EDIT_ISSUES, fRelatedIssue, overrideApplicationUserForEdits);
              LOG.debug("As treat non-jira as JIRA is enabeld, operating under default reporter security context (EDIT_ISSUE)");
            }
          }
        }
      }
      // Edits to an existing issue need EDIT_ISSUES for the reporter, or for the default reporter
      // when unprivileged senders are treated as non-Jira users. A null reporter never passes.
      // Creation skips this check.
      if (cfValueToApply != null && fRelatedIssue != null
          && ((!hasPermission(ProjectPermissions.EDIT_ISSUES, fRelatedIssue, fApplicableReporter)) && !allowNonJiraAsDefault)) {
        String msg = "Unable to process custom field values, user [" + (fApplicableReporter != null ? fApplicableReporter.getName() : "no user found")
            + "] does not have the EDIT_ISSUE permission " + (fRelatedIssue.getKey() != null ? "on issue: " + fRelatedIssue.getKey() : "");
        fReport.addMessage("Custom Fields", msg);
        return;
      }
      LOG.debug("Setting up custom field [" + aCustomField.getName() + "/" + aCustomFieldType.getClass().getName() + "], "
          + (cfValueToApply != null ? "emailProvidedValue: [" + cfValueToApply + "]" : ""));

      if (aCustomFieldType instanceof MultiUserCFType) {
        if (cfValueToApply != null) {
          LOG.debug("CustomField type MultiUserCFType: " + aCustomFieldType.getName() + " will be processed separately");
          List<String> validUserNames = new ArrayList<>();
          if (cfValueToApply instanceof String) {
            // Each comma-separated entry is resolved as a username and then as an email address.
            // Unknown or inactive users are reported and skipped. If none are valid, the field
            // stays unset.
            String[] possUsers = ((String) cfValueToApply).split(",");
            for (int i = 0; i < possUsers.length; i++) {
              String userName = getUsernameForCfValue(possUsers[i]);
              if (userName != null && !userName.isEmpty()) {
                validUserNames.add(userName);
              } else {
                this.fReport.addMessage("Custom Fields", "Processing User field " + aCustomField.getId() + " - user not found [" + possUsers[i] + "]");
              }
            }
          } else if (cfValueToApply instanceof List) {
            // A non-String value is assumed to be a list of ApplicationUser objects.
            List<ApplicationUser> userList = (List<ApplicationUser>) cfValueToApply;
            for (ApplicationUser applicationUser : userList) {
              String userName = getUsernameForCfValue(applicationUser);
              if (userName != null && !userName.isEmpty()) {
                validUserNames.add(userName);
              } else {
                String message = "No valid user found for the customField value: " + applicationUser
                    + " . Cannot apply value to CustomField type MultiUserCFType";
                fReport.addMessage("Custom Fields", message);
                LOG.warn(message);
              }
            }
          }
          if (!validUserNames.isEmpty()) {
            String[] textArr = new String[validUserNames.size()];
            validUserNames.toArray(textArr);
            newVal = textArr;
          }
        }
      } else if (aCustomFieldType instanceof UserCFType) {
        if (cfValueToApply != null) {
          LOG.debug("CustomField type UserCFType: " + aCustomFieldType.getName());
          String userName = getUsernameForCfValue(cfValueToApply);
          if (userName != null && !userName.isEmpty()) {
            newVal = userName;
          } else {
            String message = "No valid user found for the customField value: " + cfValueToApply
                + " . Cannot apply value to CustomField type UserCFType";
            fReport.addMessage("Custom Fields", message);
            LOG.warn(message);
          }
        }
      } else if (aCustomFieldType instanceof MultiGroupCFType) {
        if (cfValueToApply != null) {
          LOG.debug("CustomField type MultiGroupCFType: " + aCustomFieldType.getName() + " will be processed separately");
          // The value must be a String here, or the cast throws. Blank entries are skipped and
          // each name is looked up as given, without trimming.
          String[] possGroups = ((String) cfValueToApply).split(",");
          List<String> validGroupNames = new ArrayList<>();
          for (int i = 0; i < possGroups.length; i++) {
            if (possGroups[i] != null) {
              if (possGroups[i].trim().length() > 0) {
                Group aGroup = fGroupManager.getGroup(possGroups[i]);
                if (aGroup != null) {
                  validGroupNames.add(aGroup.getName());
                } else {
                  this.fReport.addMessage("Custom Fields", "Processing Group field " + aCustomField.getId() + " - group not found ["
                      + possGroups[i] + "]");
                }
              }
            }
          }
          if (!validGroupNames.isEmpty()) {
            String[] textArr = new String[validGroupNames.size()];
            validGroupNames.toArray(textArr);
            newVal = textArr;
          }
        }
      } else if (aCustomFieldType instanceof MultiSelectCFType) {
        if (cfValueToApply != null) {
          String valStr = (String) cfValueToApply;
          // Option values are matched ignoring case and written as option IDs. If nothing matched,
          // an empty array is still written.
          String[] items = checkCfValue(valStr);
          newVal = getSelectOptionIds(aCustomField, items);
        }
        // In JIRA the Option ID is used for this value, as such we need to look up
        // the ID for the given value first. It shouldn't be the value itself.
      } else if (aCustomFieldType instanceof SelectCFType) {
        if (cfValueToApply != null) {
          String valStr = (String) cfValueToApply;
          String[] items = checkCfValue(valStr);
          newVal = getSelectOptionIds(aCustomField, items);
        }
        // In JIRA the Option ID is used for this value, as such we need to look up
        // the ID for the given value first. It shouldn't be the value itself.
      } else if (aCustomFieldType instanceof CascadingSelectCFType) {
        if (cfValueToApply != null) {
          // Only one or two parts are accepted, as a parent and then a child. The parts are split
          // on plain commas, so option names that contain a comma cannot be matched.
          String[] cascadeOptions = ((String) cfValueToApply).split(",");
          Option[] validValues = getCascadeSelectCFTypeOptions(aCustomField, cascadeOptions, aCustomFieldType);
          newVal = validValues;
        }
      } else if (aCustomFieldTypeName.equals("Multi-Level Cascading Select")) {
        LOG.info("MLCS work in progress, not ready yet.");
        fReport.addMessage("Custom Fields", "Multi-Level Cascading Select not supported yet");
      } else if (aCustomFieldType instanceof LabelsCFType) {
        if (cfValueToApply == null) {
          // Nothing to apply, lets get out of here
          return;
        }
        // Labels are added to, not replaced. Existing labels come first, and each new entry is
        // added only if that exact string, case-sensitive, is not already present. Entries are
        // split on commas without trimming, so "a, b" yields "a" and " b".
        List<String> labelsStr;
        Set<Label> existingLabels = null;
        labelsStr = new ArrayList<>();
        // This is an additive act, so start from the existing labels on the issue.
        if (fRelatedIssue != null) {
          existingLabels = (Set<Label>) ((LabelsCFType) aCustomFieldType).getValueFromIssue(aCustomField, fRelatedIssue);
          // Add to the list of new labels, converting from Label objects to strings.
          if (existingLabels != null && !existingLabels.isEmpty()) {
            for (Label l : existingLabels) {
              labelsStr.add(l.getLabel());
            }
          } else {
            existingLabels = new HashSet<>();
          }
        } else {
          existingLabels = new HashSet<>();
        }
        // If there's existing labels, then we are going to be adding!
        String[] updates = ((String) cfValueToApply).split(",");
        for (int i = 0; i < updates.length; i++) {
          if (!labelsStr.contains(updates[i])) {
            labelsStr.add(updates[i]);
          }
        }
        if (!labelsStr.isEmpty()) {
          String[] labelArr = new String[labelsStr.size()];
          labelsStr.toArray(labelArr);
          newVal = labelArr;
        }
      } else if (aCustomFieldType instanceof NumberCFType) {
        if (cfValueToApply != null) {
          if (cfValueToApply instanceof String) {
            // Keep only the digits and the first decimal point
            char[] chars = ((String) cfValueToApply).toCharArray();
            StringBuilder justNumbersAndDecimal = new StringBuilder();
            boolean hasDec = false;
            // Keeps only the digits and the first decimal point, with no locale handling. For
            // example, "1,234.5 kg" becomes "1234.5" and "1.2.3" becomes "1.23". A minus sign is
            // dropped, so "-3" becomes "3", and input with no digits becomes an empty string.
            for (int i = 0; i < chars.length; i++) {
              if (chars[i] >= '0' && chars[i] <= '9') {
                justNumbersAndDecimal.append(chars[i]);
              } else if (chars[i] == '.' && !hasDec) {
                // Handle decimals in a non-locale country specific way.
                hasDec = true;
                justNumbersAndDecimal.append('.');
              }
            }
            newVal = justNumbersAndDecimal.toString();
          } else {
            // The answer is already what JIRA expects
            newVal = cfValueToApply;
          }
        }
      } else if (aCustomFieldType instanceof DateCFType) {
        if (cfValueToApply != null) {
          EMHDateUtils emhd = new EMHDateUtils(fConfig, fReport);
          Date targetDate = null;
          // First try the JDBC timestamp format, else fall back to locale processing.
          try {
            // Timestamp.valueOf accepts only the JDBC timestamp escape format with a time part. A
            // date-only string throws here and falls through to the locale-specific formats.
            Timestamp valueTimestamp = Timestamp.valueOf((String) cfValueToApply);
            targetDate = new Date(valueTimestamp.getTime());
          } catch (IllegalArgumentException iae) {
            // swallow, drop through to locale processing
          }
          if (targetDate == null) {
            Locale localeToUse = ComponentAccessor.getJiraAuthenticationContext().getLocale();
            String formatStr = emhd.getDateFormatStringFor((String) cfValueToApply);
            if (formatStr != null) {
              SimpleDateFormat sdf = new SimpleDateFormat(formatStr, localeToUse);
              // A parse failure here throws ParseException, which fails this field in the caller's
              // per-field catch.
              targetDate = sdf.parse((String) cfValueToApply);
            } else {
              String msg = "Unable to determine Date format for field [" + aCustomField.getName() + "] and value [" + cfValueToApply
                  + "] using locale [" + localeToUse + "], value not set";
              LOG.warn(msg);
              fReport.addMessage("Custom Fields", msg);
            }
          }
          if (targetDate != null) {
            newVal = emhd.getDateInSystemFormat(targetDate);
          } else {
            // Give up - respect the users original data selection.
            newVal = cfValueToApply;
          }
        }
      } else if (aCustomFieldType instanceof DateTimeCFType) {
        if (cfValueToApply != null) {
          if (cfValueToApply instanceof String) {
            EMHDateUtils emhd = new EMHDateUtils(fConfig, fReport);
            Date targetDate = null;
            // First try the JDBC timestamp format, else fall back to locale processing.
            try {
              Timestamp valueTimestamp = Timestamp.valueOf((String) cfValueToApply);
              targetDate = new Date(valueTimestamp.getTime());
            } catch (IllegalArgumentException iae) {
              // swallow, drop through to locale processing
            }
            if (targetDate == null) {
              Locale localeToUse = ComponentAccessor.getJiraAuthenticationContext().getLocale();
              String formatStr = emhd.getDateTimeFormatStringFor((String) cfValueToApply);
              if (formatStr != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(formatStr, localeToUse);
                targetDate = sdf.parse((String) cfValueToApply);
              } else {
                String msg = "Unable to determine DateTime format for field [" + aCustomField.getName() + "] and value ["
                    + cfValueToApply + "] using locale [" + localeToUse + "] - value not set";
                LOG.warn(msg);
                fReport.addMessage("Custom Fields", msg);
              }
            }
            // If no format matched, the DateTime value is left unset. The raw value still flags an
            // update below.
            if (targetDate != null) {
              newVal = emhd.getDateTimeInSystemFormat(targetDate);
            }
          } else {
            newVal = cfValueToApply;
          }
        }
      } else if (aCustomFieldType instanceof ProjectCFType) {
        if (cfValueToApply != null) {
          ProjectManager pm = ComponentAccessor.getProjectManager();
          // The project key is matched ignoring case. The field expects the project ID as a
          // string, so a key that matches no project leaves the field unset.
          Project p = pm.getProjectObjByKeyIgnoreCase((String) cfValueToApply);
          if (p != null) {
            // the project id is passed as a string
            newVal = Long.toString(p.getId());
          }
        }
      } else if (aCustomFieldType instanceof VersionCFType) {
        // Version custom field
        if (cfValueToApply != null) {
          if (cfValueToApply instanceof String) {
            Collection<Version> versions = null;
            // Version names are looked up in the issue's project when updating, otherwise in the
            // project from the input parameters. Each comma-separated name is matched ignoring
            // case but not trimmed, and names that match nothing are silently dropped.
            if (fRelatedIssue != null) {
              versions = fRelatedIssue.getProjectObject().getVersions();
            } else if (fRelatedProject != null) {
              // For a new issue, we work with the project.
              versions = fRelatedProject.getVersions();
            }
            if (versions != null) {
              ArrayList<String> versionIds = new ArrayList<>();
              String[] values = ((String) cfValueToApply).split(",");
              for (int i = 0; i < values.length; i++) {
                Iterator<Version> iterator = versions.iterator();
                while (iterator.hasNext()) {
                  Version version = iterator.next();
                  if (version.getName().equalsIgnoreCase(values[i])) {
                    versionIds.add(Long.toString(version.getId()));
                    break;
                  }
                }
              }
              if (!versionIds.isEmpty()) {
                String[] asArr = new String[versionIds.size()];
                versionIds.toArray(asArr);
                newVal = asArr;
              }
            }
          } else {
            newVal = cfValueToApply;
          }
        }
      } else if (aCustomFieldType instanceof ReadOnlyCFType) {
        // Set the field with *whatever* is supplied as part of a create IF there's no related
        // issue (creating a new issue, not editing existing one)
        if (cfValueToApply != null) {
          // Read-only fields accept any supplied value, but only while creating an issue. On
          // updates they are never changed.
          if (fRelatedIssue == null) {
            // No issue for editing therefore should be able to set it
            newVal = cfValueToApply;
          }
        }
      } else if (aCustomFieldType.getKey().equals("com.atlassian.servicedesk:sd-request-participants")) {
        // JSD Participants field : allow anything
        if (cfValueToApply != null) {
          newVal = cfValueToApply;
        }
      } else if (untranslatedCustomFieldName.equalsIgnoreCase("sprint")) {
        // Handle Sprint
        String sprintValue = (String) cfValueToApply;
        if (fRelatedProject != null) {
          AgileUtils agileUtil = new AgileUtils(fReport, fAPIAccessor);
          Long sprintId = null;
          // The search runs with the applicableReporter as the logged in user in JIRA,
          // then reverts back.
          JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
          ApplicationUser currentUser = jac.getLoggedInUser();
          try {
            jac.setLoggedInUser(applicableReporter);
            sprintId = agileUtil.searchForSprint(applicableReporter, sprintValue, fRelatedProject);
          } finally {
            jac.setLoggedInUser(currentUser);
          }
          if (sprintId != null) {
            LOG.info("Able to locate sprint [id=" + sprintId + ", name=" + sprintValue + "]");
            newVal = Long.toString(sprintId);
          } else {
            LOG.info("No existing issues found in sprint with: name=" + sprintValue);
          }
        }
      } else if (untranslatedCustomFieldName.equalsIgnoreCase("Epic Link")) {
        // Epic Link
        if (cfValueToApply != null) {
          // An Epic Link value is first tried as an issue key, which must belong to an issue whose
          // type is named exactly "Epic". Otherwise it is treated as an Epic Name.
          Issue i = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase((String) cfValueToApply);
          if (i != null && "Epic".equals(i.getIssueType().getName())) {
            LOG.debug("Found Epic issue: " + i.getKey());
            newVal = i.getKey();
          } else {
            // Could be the Epic Name instead
            LOG.debug("Looking up Epic by name: " + cfValueToApply);
            // First, find Epic Name field definition
            // Epic Name custom field could be in different projects, currently assuming the name is unique
            // across all projects.
            CustomField epicNameCf = fCustomFieldManager.getCustomFieldObjectByName("Epic Name");
            if (epicNameCf != null) {
              JqlClauseBuilder qBuilder = JqlQueryBuilder.newClauseBuilder()
                  .defaultAnd()
                  .issueType("Epic")
                  .customField(epicNameCf.getIdAsLong())
                  .eq((String) cfValueToApply);
              Query query = qBuilder.buildQuery();
              String str = query.toString();
              // The privileged user is used for querying only.
              ApplicationUser adminUser = fConfig.getPrivilegedUser();
              LOG.info("Querying for epic: " + cfValueToApply + " = " + str);
              // This runs as the configured privileged user, and only the first matching Epic is
              // used.
              Issue firstIssue = new JQLUtils().getFirstMatchingIssue(qBuilder.buildQuery(), adminUser);
              if (firstIssue != null) {
                LOG.debug("Located Epic '" + cfValueToApply + "' in Epic : " + firstIssue.getKey());
                newVal = firstIssue.getKey();
              } else {
                LOG.debug("Could not find Epic issue key for Epic '" + cfValueToApply + "'");
              }
            } else {
              LOG.info("No [Epic Name] custom field found, cant setup Epic Link");
            }
          }
        }
      } else if (aCustomFieldTypeName.equalsIgnoreCase("organizations") && EMHProjectAuthUtils.isJSDProject(fRelatedProject)) {
        // Not processing as a cfType if Jira Service Management / Service Desk is not installed
        IJemhJsdApi jsdApi = fAPIAccessor.getJsdApi();
        List<String> validOrganizations = new ArrayList<>();
        List<String> invalidNames = new ArrayList<>();
        List<Integer> invalidIds = new ArrayList<>();
        if (jsdApi != null) {
          if (cfValueToApply instanceof String) {
            ApplicationUser securityContextUser = ComponentAccessor.getUserManager().getUserByKey(fConfig.getDefaultReporterUserKey());
            if (securityContextUser != null) {
              if (jsdApi.isAgentForProject(fRelatedProject, securityContextUser)) {
                // Get all the organisations and create the correct supported values
                String cfValueAsString = (String) cfValueToApply;
                // The given values may be organization IDs or names.
                String[] splitOrganizationIds = cfValueAsString.split(",");
                // Each entry is first read as an organization ID and, if it is not a number, as a
                // name. A result of -1 or lower means not found, and the entry is reported as
                // invalid. All of this requires the default reporter to be an agent in the
                // project.
                for (String organizationIdStr : splitOrganizationIds) {
                  try {
                    int organizationIdToSearchFor = Integer.parseInt(organizationIdStr);
                    int portalId = jsdApi.getPortalId(securityContextUser, fRelatedProject);
                    int organizationId = jsdApi.getCustomerOrg(securityContextUser, portalId, organizationIdToSearchFor);
                    if (organizationId > -1) {
                      // Add the ** VALID ** value
                      validOrganizations.add(String.valueOf(organizationId));
                    } else {
                      invalidIds.add(Integer.valueOf(organizationIdToSearchFor));
                    }
                  } catch (NumberFormatException nfe) {
                    // This is expected in cases where the organization name is provided, therefore
                    // we check to see if we have an organization with the provided name.
                    int portalId = jsdApi.getPortalId(securityContextUser, fRelatedProject);
                    int organizationId = jsdApi.getCustomerOrg(securityContextUser, portalId, organizationIdStr);
                    if (organizationId > -1) {
                      // Add the VALID value
                      validOrganizations.add(String.valueOf(organizationId));
                    } else {
                      invalidNames.add(organizationIdStr);
                    }
                  }
                }
              } else {
                String msg = "Can't set Organisation, the default reporter user [" + securityContextUser.getName()
                    + "] is not an Agent in the project: " + fRelatedProject.getKey();
                LOG.warn(msg);
                fReport.addMessage("Jira Service Management", msg);
              }
            } else {
              String msg = "Can't set Organisation, the default reporter user is not defined";
              LOG.warn(msg);
              fReport.addMessage("Jira Service Management", msg);
            }
          }
        }
        if (!validOrganizations.isEmpty()) {
          // Ok, we found one or more orgs to apply, lets process it.
          newVal = validOrganizations.toArray(new String[0]);
        }
        if (!invalidIds.isEmpty()) {
          String msg = "Could not find valid Organizations to set for project " + fRelatedProject.getKey() + " using ID(s): "
              + StringUtils.join(invalidIds, ", ");
          LOG.warn(msg);
          fReport.addMessage("Jira Service Management", msg);
        }
        if (!invalidNames.isEmpty()) {
          String msg = "Could not find valid Organizations to set for project " + fRelatedProject.getKey() + " using name(s): "
              + StringUtils.join(invalidNames, ", ");
          LOG.warn(msg);
          fReport.addMessage("Jira Service Management", msg);
        }
      } else if (aCustomFieldType.getKey().equals("com.atlassian.servicedesk:vp-origin") && EMHProjectAuthUtils.isJSDProject(fRelatedProject)) {
        IJemhJsdApi jsdApi = fAPIAccessor.getJsdApi();
        if (jsdApi != null) {
          if (cfValueToApply instanceof String) { // for single
            List<RequestTypeBean> requestTypesForProject = jsdApi.getRequestTypesForProject(fRelatedProject);
            if (requestTypesForProject != null) {
              String suppliedRequestType = (String) cfValueToApply;
              // First, check to see if the supplied value matches any keys
              boolean isValidKey = requestTypesForProject.stream().filter(Objects::nonNull)
                  .anyMatch(requestType -> suppliedRequestType.equals(requestType.getKey()));
              if (!isValidKey) {
                // we'll need to do a lookup from the Name, ignoring case
                Optional<RequestTypeBean> matchingRequestTypeForName = requestTypesForProject.stream().filter(Objects::nonNull)
                    .filter(requestType -> suppliedRequestType.equalsIgnoreCase(requestType.getName())).findFirst();
                if (matchingRequestTypeForName.isPresent()) {
                  // replace the value with the valid key for the request type
                  newVal = matchingRequestTypeForName.get().getKey();
                } else {
                  // Let's let the API throw any errors that might happen when it tries to process the call
                  newVal = cfValueToApply;
                  this.fReport.addMessage("Custom Fields", "Supplied value for Customer Request Type is invalid: " + suppliedRequestType);
                }
              } else {
                newVal = cfValueToApply;
              }
            }
          }
        }
      } else {
        // could be a type supported by a custom field adapter?
        String cfName = aCustomFieldType.getClass().getName();
        Map<String, IJEMHCustomFieldAdapter> cfMap = null;
        try {
          cfMap = fModuleFactory.getCustomFieldAdapterMap();
        } catch (Exception nye) {
          LOG.error(
              "Unable to retrieve Custom Field Adapters, perhaps a dependant class is not available (they will not be used) " + nye.getLocalizedMessage(),
              nye);
        }
        // Adapters are looked up by the field type's class name and are only used when updating an
        // existing issue.
        if (cfValueToApply != null && cfMap != null && cfMap.containsKey(cfName) && fRelatedIssue != null) {
          String cfValueToApplyStr = cfValueToApply.toString();
          IJEMHCustomFieldAdapter cfa = cfMap.get(cfName);
          newVal = cfa.getCustomFieldValue(fRelatedIssue, aCustomField, cfValueToApplyStr);
        } else {
          // Try to pass values that we might not have special handling for but try to
          // resolve the singular object for (doesn't handle multi yet) - for ThirdParty
          if (newVal == null) {
            if (cfValueToApply != null) {
              if (this.fConfig.isEnableGenericThirdPartyCFHandling()) {
                // ok, this is a secondary generic handling only.  We only do this for
                // a String value that the type doesnt indicate that we have custom handling for.
                // Values are set to generic CF with no further re-processing, tests will need to
                // be done to ensure the value provided matches what the field wants.
                if (cfValueToApply instanceof String) {
                  try {
                    // The parsed object only proves that the type accepts the string. The raw
                    // string itself is what gets written.
                    Object test = aCustomFieldType.getSingularObjectFromString((String) cfValueToApply);
                    if (test != null) {
                      newVal = cfValueToApply;
                    }
                  } catch (Exception ex) {
                    LOG.info("Failed to do a generic initialization of custom field type [" + aCustomFieldType.getName() + "] with value ["
                        + cfValueToApply + "] but failed to get a SingularObjectFromString.  " +
                        "3rd part custom fields can be supported through external shim plugs (not part of JEMH), see https://code.example/example-extensions",
                        ex);
                  }
                } else {
                  LOG.info("Not attempting generic intitialization of custom field type ["
                      + aCustomFieldType.getName() + "] the parameter was not a String type: " + cfValueToApply.getClass().getName());
                }
              }
            }
          }
          if (newVal == null) {
            // Get and set the email address into the CF for other types generically.
            // The user provided value is merely a fallback directive, lets get the appropriate value first
            if (fromAddress != null) {
              // This fallback fills the field from the sender via the email address helper. A
              // value supplied in the directives only takes effect if the helper returns no value
              // of its own.
              EmailAddressCustomFieldHelper cfh = new EmailAddressCustomFieldHelper(this.fConfig, fAPIAccessor,
                  fromAddressNonJiraUserCustomField, fromAddressNonJiraUserNameCustomField, fromAddressJiraUserEmailCustomField,
                  fromAddressJiraUserNameCustomField, fApplicableReporter, fUserUtils);
              cfValueToApply = cfh.getValueToApply(this.fConfig, fApplicableReporter != null ? fApplicableReporter.getName() : null,
                  aCustomField, fRelatedIssue, fromAddress, cfValueToApply, oldVal, newVal);
              newVal = cfh.getNewVal();
            }
            if (cfValueToApply instanceof String[]) {
              // General handler for multi select values, restore back to string
              StringBuilder buff = new StringBuilder();
              String[] data = (String[]) cfValueToApply;
              for (int i = 0; i < data.length; i++) {
                buff.append(data[i]);
                if (i + 1 < data.length) {
                  // Values are joined with ", " here, while handleProfileDefinedEmailCustomFields
                  // joins with "," only.
                  buff.append(", ");
                }
              }
              String newVals = buff.toString();
              newVal = aCustomField.getCustomFieldType().getSingularObjectFromString(newVals);
            }
            if (newVal == null) {
              // To whatever we were given (possibly remapped above)
              newVal = cfValueToApply;
            }
          }
        }
      }
    }
    if (fRelatedIssue != null) {
      if (newVal != null) {
        LOG.debug("Setting user provided value for CustomField: '" + aCustomField.getName() + "' : [" + newVal + "]");
      } else {
        LOG.debug("Empty value given, clearing CustomField: " + aCustomField.getName());
      }
    }
    // A value that resolved to nothing still raises an issue update event whenever a raw value was
    // supplied. Only String, String[] and Option[] results are written; any other type is passed
    // over.
    if (cfValueToApply != null || newVal != null) {
      // Set the value
      if (newVal instanceof String) {
        iip.addCustomFieldValue(aCustomField.getIdAsLong(), new String[] { (String) newVal });
      } else if (newVal instanceof String[]) {
        iip.addCustomFieldValue(aCustomField.getIdAsLong(), (String[]) newVal);
      } else if (newVal instanceof Option[]) {
        Option[] arr = (Option[]) newVal;
        // Cascading type, either set one or two values
        if (arr.length == 1) {
          // Cascading values are written as option IDs. For field ID 10001 with a parent and a
          // child, the parent goes under the field ID and the child under the key
          // customfield_10001:1. Deeper levels use :2, :3 and so on. An empty array writes nothing
          // here, but the update event below is still raised.
          iip.addCustomFieldValue(aCustomField.getIdAsLong(), new String[] { "" + arr[0].getOptionId() });
        } else if (arr.length == 2) {
          iip.addCustomFieldValue(aCustomField.getIdAsLong(), new String[] { "" + arr[0].getOptionId() });
          iip.addCustomFieldValue(CUSTOMFIELD_UNDERSCORE + aCustomField.getIdAsLong() + ":1", new String[] { "" + arr[1].getOptionId() });
        } else if (arr.length > 2) {
          // only used for multi-level versions of cascading select with more than two levels
          iip.addCustomFieldValue(aCustomField.getIdAsLong(), new String[] { "" + arr[0].getOptionId() });
          for (int i = 1; i < arr.length; i++) {
            iip.addCustomFieldValue(CUSTOMFIELD_UNDERSCORE + aCustomField.getIdAsLong() + ":" + i, new String[] { "" + arr[i].getOptionId() });
          }
        }
      }

      // Flag to generate an IssueUpdate notification
      fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
    }
  }

  /**
   * Obtain the username for the given custom field value object to use.
   * @param cfValue
   * @return username with which to apply to the custom field if found, otherwise null
   */
  private String getUsernameForCfValue(Object cfValue) {
    String userKey = null;
    // Supports a user object, a username directly or an email address
    if (cfValue != null) {
      ApplicationUser user = null;
      if (cfValue instanceof ApplicationUser) {
        user = (ApplicationUser) cfValue;
      } else if (cfValue instanceof String) {
        String userVal = (String) cfValue;
        // try username first, then email
        if (userVal != null && !userVal.isEmpty()) {
          // The value is tried as a username first and then as an email address.
          if (UserUtils.userExists(userVal)) {
            user = UserUtils.getUser(userVal);
          } else if (UserUtils.getUserByEmail(userVal) != null) {
            user = UserUtils.getUserByEmail(userVal);
          }
        }
      }
      if (user != null) {
        // Inactive users are reported and yield null. The returned value is the user's name.
        if (user.isActive()) {
          userKey = user.getName();
        } else {
          String message = "Ignoring INACTIVE user: " + user.getName() + " - " + user.getEmailAddress();
          fReport.addMessage("Custom Fields", message);
          LOG.warn(message);
        }
      }
    }
    return userKey;
  }

  /**
   * Checks the CF value, handling quoted CSV and non quoted CSV. Each value returned is trimmed.
   * @param csvValue CSV String
   * @return array of trimmed, non-empty values without the separating commas.
   */
  private String[] checkCfValue(String csvValue) {
    List<String> finalValues = new ArrayList<>();
    // Splits a comma list where a value may be wrapped in double quotes to keep its commas. For
    // example, "a, b",c gives [a, b] and [c], and x, y gives [x] and [y]. A quote counts as
    // opening only when it is the very first character after a comma. In a, "b" the second value
    // keeps its quotes, and an opening quote with no closing quote is read as a plain character.
    // Blank entries are dropped.
    char[] chars = csvValue.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      boolean startsWithQuote = chars[i] == '\"';
      int csvnext = csvValue.indexOf('\"', i + 1);
      if (startsWithQuote && csvnext != -1) {
        // Quoted value, take everything up to the closing quote.
        i++;
        StringBuilder aVal = new StringBuilder();
        for (int j = i; j < csvnext; j++) {
          aVal.append(chars[j]);
          i++;
        }
        String tmpVal = aVal.toString().trim();
        if (tmpVal.length() > 0) {
          finalValues.add(tmpVal);
        }
        // Advance past the closing quote
        i++;
      } else {
        // Starts with a char.
        StringBuilder aVal = new StringBuilder();
        for (int j = i; j < chars.length; j++) {
          if (chars[j] == ',') {
            break;
          }
          // The index moves in step with the copied characters, so after the break it rests on the
          // comma and the loop increment passes it.
          i++;
          aVal.append(chars[j]);
        }
        String tmpVal = aVal.toString().trim();
        if (tmpVal.length() > 0) {
          finalValues.add(tmpVal);
        }
      }
    }
    String[] ret = new String[finalValues.size()];
    finalValues.toArray(ret);
    return ret;
  }

  /**
   * Is this a translation match.
   * @param aCF custom field to use
   * @param aKey key to match.
   * @return Boolean indicating if a match was found.
   */
  private boolean isTranslationMatch(CustomField aCF, String aKey) {
    boolean match = false;
    try {
      TranslationManager trm = ComponentAccessor.getTranslationManager();
      Map<String, String> allLocales = trm.getInstalledLocales();
      Iterator<String> iterator = allLocales.keySet().iterator();
      while (iterator.hasNext()) {
        String aLocaleKey = iterator.next();
        Locale locale = getLocale(aLocaleKey);
        if (locale != null) {
          String translation = trm.getCustomFieldNameTranslation(aCF, locale);
          if (translation != null) {
            if (translation.equalsIgnoreCase(aKey)) {
              match = true;
              break;
            }
          }
        }
      }
    } catch (java.lang.IllegalStateException | java.lang.NullPointerException ise) {
      LOG.error("should only happen in Testing", ise);
    }
    return match;
  }

  /**
   * Get the locale for the given local name.
   * @param aLocaleName
   * @return Locale
   */
  private Locale getLocale(String aLocaleName) {
    Locale theLocale = null;
    // Only two-part names work. For example, "en_US" gives language en and country US, while "en"
    // or "en_US_x" give null and are skipped by the caller.
    String[] localeParts = aLocaleName.split("_");
    if (localeParts.length == 2) {
      theLocale = new Locale(localeParts[0], localeParts[1]);
    }
    return theLocale;
  }

  /**
   * Get the options id(s) for selection types or null if not found. Handles Select and MultiSelect CF types.
   * @param aCustomField select or multi-select type custom field
   * @param cfValueToApply the values to process
   * @return array of the option IDs else empty array
   */
  private String[] getSelectOptionIds(CustomField aCustomField, String[] cfValueToApply) {
    // This uses the project and issue type resolved by init, or the ones taken from the related
    // issue.
    JiraContextNode jiraContextNode = getJiraContextNodeFor(fRelatedProject, fRelatedIssueType, aCustomField);
    FieldConfig fieldConfig = aCustomField.getRelevantConfig(new IssueContextImpl(fRelatedProject, fRelatedIssueType));
    CustomFieldType cft = aCustomField.getCustomFieldType();
    Options allOptions = null;
    if (cft instanceof SelectCFType) {
      allOptions = ((SelectCFType) aCustomField.getCustomFieldType()).getOptions(fieldConfig, jiraContextNode);
    } else if (cft instanceof MultiSelectCFType) {
      allOptions = ((MultiSelectCFType) aCustomField.getCustomFieldType()).getOptions(fieldConfig, jiraContextNode);
    } else {
      LOG.error("Unexpected CF type: " + cft.getName() + ", " + cft.getDescription());
    }
    String[] multipleValues = null;
    if (cfValueToApply instanceof String[]) {
      multipleValues = cfValueToApply;
    } else {
      multipleValues = EMHStringUtils.extractMultipleValuesFrom(cfValueToApply);
    }
    List<String> nominatedOptions = new ArrayList<>(multipleValues.length);
    Collection<Option> matchedOptions = getNominatedOptions(aCustomField, allOptions, multipleValues);
    Iterator<Option> iterator = matchedOptions.iterator();
    while (iterator.hasNext()) {
      Option option = iterator.next();
      nominatedOptions.add(Long.toString(option.getOptionId()));
    }
    String[] optArr = new String[nominatedOptions.size()];
    nominatedOptions.toArray(optArr);
    return optArr;
  }

  /*
   * aCustomField: the custom field reference
   * allOptions: Options container
   * cfValueToApply: array of the values to match.
   * Returns: a collection of Option if found else empty list. Wont return null.
   *  
   */
  public Collection<Option> getNominatedOptions(CustomField cf, Options allOptions, String[] cfValueToApply) {
    List<Option> nominatedOptions = new ArrayList<>();
    if (cfValueToApply != null) {
      // This is assuming we were successful getting the valid options for the field
      if (allOptions != null && !allOptions.isEmpty()) {
        // Each supplied value takes the first option whose value matches it ignoring case. The
        // supplied order is kept and duplicates are not removed. A value with no match is reported
        // along with the root option values.
        for (int i = 0; i < cfValueToApply.length; i++) {
          boolean valueMatched = false;
          Iterator<Option> iterator = allOptions.iterator();
          while (iterator.hasNext()) {
            Option option = iterator.next();
            String oValue = option.getValue();
            // The value to check will be a string - so lets use the OptionID of those
            // that we find.
            if (oValue.equalsIgnoreCase(cfValueToApply[i])) {
              nominatedOptions.add(option);
              valueMatched = true;
              break;
            }
          }
          if (!valueMatched) {
            // calling code assumes the collection returned is a valid set - a match.
            List<String> validValues = getOptionValues(allOptions.getRootOptions());
            String msg = "The custom field value was not valid [name=" + cf.getName() + ", id=" + cf.getId() + "] for suppliedValue ["
                + cfValueToApply[i] + "] with valid values: " + EMHStringUtils.toCSV(validValues);
            fReport.addMessage("Custom Fields", "getNominatedOptions() : value match not made.  " + msg);
          }
        }
      }
    }
    return nominatedOptions;
  }

  /*
   * rootOptions: the list of options to get the values for.
   * return: list of option values, not IDs
   */
  private List<String> getOptionValues(List<Option> rootOptions) {
    List<String> valueList = new ArrayList<>();
    Iterator<Option> iterator = rootOptions.iterator();
    while (iterator.hasNext()) {
      Option op = iterator.next();
      valueList.add(op.getValue());
    }
    return valueList;
  }

  /*
   * values: the array of values to use to locate parent and optionally a single child value.
   * aCustomField: the custom field
   * aCustomFieldType: the type
   * return: an array of Option or null 
   *
   */
  private Option[] getCascadeSelectCFTypeOptions(CustomField aCustomField, String[] values, CustomFieldType<?, ?> aCustomFieldType) {
    Option[] ret = null;
    CascadingSelectCFType cscft = (CascadingSelectCFType) aCustomFieldType;
    // This needs a related project. When neither an issue nor an issue type is known, there is no
    // field config and the result is null.
    JiraContextNode jcn = new ProjectContext(fRelatedProject.getId());

    FieldConfig fldConf = null;
    if (fRelatedIssue != null) {
      // fIssue is initialized if we're updating an Issue, use that means of getting relevant config
      fldConf = aCustomField.getRelevantConfig(fRelatedIssue);
    } else if (fRelatedIssueType != null) {
      // If not, it means we are creating a new issue and must use this get method to get relevant config
      fldConf = aCustomField.getRelevantConfig(new IssueContextImpl(fRelatedProject, fRelatedIssueType));
    }

    if (fldConf != null) {
      Options options = cscft.getOptions(fldConf, jcn);
      // Up to two values are handled. The first parent option whose name, ignoring case, or
      // numeric ID equals the first value is used, and the method returns immediately. If the
      // child matches neither by name nor by ID, only the parent is returned.
      if (values.length <= 2) {
        Iterator<Option> iterator2 = options.iterator();
        while (iterator2.hasNext()) {
          Option aParentOption = iterator2.next();
          if (values.length >= 1) {
            Option parentOption = null;
            Option childOption = null;
            Long aParentId = null;
            Long aChildId = null;
            aParentId = aParentOption.getOptionId();
            LOG.debug("checking CascadingSelectCFType option (id=" + aParentId + "), value: " + aParentOption.getValue());
            if (aParentOption.getValue().trim().equalsIgnoreCase(values[0].trim())) {
              parentOption = aParentOption;
            }
            // Handling values to allow names or ID values:
            else {
              // Check for a numeric value
              try {
                Long l = Long.parseLong(values[0].trim());
                if (l.equals(aParentId)) {
                  parentOption = aParentOption;
                }
              } catch (NumberFormatException nfe) {
                // swallow ...
              }
            }
            if (parentOption != null) {
              if (values.length == 2) {
                List<Option> childOpts = aParentOption.getChildOptions();
                Iterator<Option> childIt = childOpts.iterator();
                while (childIt.hasNext()) {
                  Option aChildOption = childIt.next();
                  aChildId = aChildOption.getOptionId();
                  LOG.debug("checking child option (id=" + aChildId + "), value:" + aChildOption.getValue());
                  if (aChildOption.getValue().trim().equalsIgnoreCase(values[1].trim())) {
                    childOption = aChildOption;
                    break;
                  } else {
                    // Child name isnt a match, does it match an ID?
                    try {
                      Long l = Long.parseLong(values[1].trim());
                      if (l.equals(aChildId)) {
                        // Got a match for the given child.
                        childOption = aChildOption;
                        break;
                      }
                    } catch (NumberFormatException nfe) {
                      // not a numeric ID, try the next child
                    }
                  }
                }
                if (childOption == null) {
                  StringBuilder sbChildList = new StringBuilder();
                  Iterator<Option> childIt1 = childOpts.iterator();
                  while (childIt1.hasNext()) {
                    Option aChildOption = childIt1.next();
                    sbChildList.append(aChildOption.getValue());
                    if (childIt1.hasNext()) {
                      sbChildList.append(", ");
                    }
                  }
                  LOG.warn("The child value provided [" + values[1] + "] is not a valid child of CustomField parent option [" + parentOption
                      + "], valid children values are: " + sbChildList.toString());
                }
              }
              LOG.debug("Setting user provided value for CascadingSelectCF '" + aCustomField.getName() + ", parent (" + aParentId + ")="
                  + parentOption.getValue() + " child (" + (aChildId != null ? aChildId : "null") + ")="
                  + (childOption != null ? childOption.getValue() : "null"));

              if (childOption != null) {
                ret = new Option[] { parentOption, childOption };
              } else {
                ret = new Option[] { parentOption };
              }
              // Flag to generate an IssueUpdate notification
              fRelatedIssueEvents.addEvent(new EMHEventWrapper(EventType.ISSUE_UPDATED_ID));
              return ret;
            }
          }
        }
      } else {
        // More than two values give an empty array, which sets nothing.
        String msg = "Unable to process custom field value, too many (" + values.length + ") values supplied : ["
            + EMHStringUtils.toCSV(values) + "]";
        LOG.debug(msg);
        fReport.addMessage("Custom Fields", "getCascadeSelectCFTypeOptions() : " + msg);
        ret = new Option[0];
      }
    }
    return ret;
  }

  /**
   * Returns fields of the specified String type key, or returns null.
   * @param cfTypeKey The key name.
   * @return custom field of the given type or null.
   */
  public static CustomField getFirstCfOfType(String cfTypeKey) {
    CustomField foundCf = null;
    List<CustomField> cfList = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    for (CustomField customField : cfList) {
      // The type key must match exactly. This returns the first such field in the manager's order,
      // or null if there is none.
      if (customField.getCustomFieldType().getKey().equals(cfTypeKey)) {
        foundCf = customField;
        break;
      }
    }
    return foundCf;
  }
}
