/*
 * Brings a running Jira instance in line with an imported profile configuration by creating what
 * the configuration refers to but the instance lacks: projects, issue types, priorities, groups,
 * users and custom fields. The constructor captures the profile's configuration bean, the current
 * user and the services it needs. Each public method then walks the project mappings with their
 * domain, keyword, group and script sub-mappings, and the regex processor configs, looking items
 * up by name or key and creating the missing ones. Custom field resolution also writes the local
 * field ids, names and type keys back into the configuration bean, so callers read the updated
 * bean afterwards. Caught failures are logged, often also added to the shared message set, and
 * processing continues with the next item.
 */
package com.rentavan.jira.emh.ui.ao.export;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.JiraException;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.bc.project.ProjectCreationData;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.searchers.TextSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.template.ProjectTemplate;
import com.atlassian.jira.project.template.ProjectTemplateKey;
import com.atlassian.jira.project.template.ProjectTemplateManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldSelectionBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Holds the services and the profile configuration that every public method reads and updates; one
 * instance serves one profile, since fConfigBean and fOriginalProfileBean are fixed by the
 * constructor and never replaced.
 */
public class JiraUpdater {
    private static final Logger LOG = Logger.getLogger(JiraUpdater.class);

    /**
     * Prefix joined with the exception's localized message when a custom field create call throws
     * GenericEntityException; the text and multi-user creators, the date-time creator and
     * createCustomFieldFromXML all use it, both in the log and in the collector.
     */
    private static final String CUSTOM_FIELD_NOT_CREATED =
                                                             "Custom field could not be created: ";

    /**
     * Description text stamped on every issue type, priority and custom field this class creates;
     * it is public, so other classes can use the same text.
     */
    public static final String AUTO_CREATED_BY_JEMH = "Auto-created by JEMH";

    /**
     * Appears only inside the message logged at the unknown-type fallback; the field actually
     * created there gets its type from createTextFieldCF, which chooses a type by class rather
     * than by this key.
     */
    private static final String TEXT_FIELD_CF_TYPE =
                                                           "com.atlassian.jira.plugin.system.customfieldtypes:textfield";

    private final ConstantsManager fConstantsManager;
    private final AvatarManager fAvatarManager;
    private ProjectManager fProjectManager;
    /**
     * User logged in when the updater was built; fixUserRoles puts it in place of a privileged
     * user or forward users that cannot be found, separately from the loggedInUser passed in as
     * the acting user for new accounts.
     */
    private ApplicationUser fAdminUser;
    private UserManager fUserManager;
    private CustomFieldManager fCustomFieldManager;
    /**
     * Read only for its version number, which decides between selection-bean and legacy-name
     * handling of custom fields and whether project mapping defaults are checked at all.
     */
    private ProfileBean fOriginalProfileBean;
    /**
     * The profile's configuration, updated in place: custom field ids, names and type keys, the
     * privileged user and the forward user set are rewritten here, so the caller sees every change
     * through this same bean.
     */
    private ConfigurationBean fConfigBean;
    private GroupManager fGroupManager;
    /**
     * Supplied by the caller and only ever added to; because it is a Set, a message identical to
     * one already present is kept only once.
     */
    private Set<String> fMessageCollector;
    private ProjectService fProjectService;
    private UserService fUserService;

    /**
     * Services are fetched once from ComponentAccessor, plus the group manager from
     * JiraDataAccessor, and kept for the life of the instance; the current user is read at this
     * moment, so a later change of the authenticated user does not affect fAdminUser.
     */
    public JiraUpdater(ProfileBean originProfileBean, Set<String> messageCollector) {
        fMessageCollector = messageCollector;
        fProjectManager = ComponentAccessor.getProjectManager();
        fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
        fOriginalProfileBean = originProfileBean;
        fConfigBean = originProfileBean.getConfiguration();
        fAdminUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        fUserManager = ComponentAccessor.getUserManager();
        fUserService = ComponentAccessor.getComponent( UserService.class );
        fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        fProjectService = ComponentAccessor.getComponentOfType( ProjectService.class );
        fConstantsManager = ComponentAccessor.getConstantsManager();
        fAvatarManager = ComponentAccessor.getAvatarManager();
    }

    /**
     * Project keys come from two places: each project mapping, which can carry a project type key
     * used to pick a template, and the comma-separated project list of each regex processor
     * config. The flag is passed through unchanged and decides whether notification schemes are
     * stripped from both new and existing projects.
     */
    public void createProjectsAsNeeded(boolean addDefaultNotificationScheme) {
        List<ProjectMappingItemBean> projMapList = fConfigBean.getProjectMappings();
        if (projMapList != null) {
            for (ProjectMappingItemBean projMapping : projMapList) {
                createProjectIfNotExist(projMapping.getProjectKey(),
                                        addDefaultNotificationScheme,
                                        projMapping.getProjectType());
            }
        }
        // Regex processor configs supply no type key, so their projects always get the first
        // business-type template, or are not created at all when no business template exists.
        List<RegexpProcConfigBean> rgxConfigs = fConfigBean.getRegexpProcConfig();
        if (rgxConfigs != null) {
            for (RegexpProcConfigBean rgxConfigBean : rgxConfigs) {
                String possibleCsv = rgxConfigBean.getProjects();
                if (possibleCsv != null) {
                    // Items are not trimmed here; createProjectIfNotExist trims them, so "ABC,
                    // DEF" yields the keys "ABC" and "DEF". String.split drops trailing empty
                    // strings, so "ABC," yields only "ABC".
                    String[] keys = possibleCsv.split(",");
                    for (int j = 0; j < keys.length; j++) {
                        createProjectIfNotExist(keys[j], addDefaultNotificationScheme, null);
                    }
                }
            }
        }

    }

    public void createIssueTypesAsNeeded() {
        // Create any issue type referenced by a project mapping (or its sub-mappings) that is missing here
        List<ProjectMappingItemBean> projMapList = fConfigBean.getProjectMappings();
        if (projMapList != null) {
            for (ProjectMappingItemBean mapping : projMapList) {
                // createIssueTypeIfNotExist returns at once for a null name, so a mapping without
                // an issue type is simply skipped; the same holds for the script mappings below,
                // which are passed without a check.
                createIssueTypeIfNotExist(mapping.getIssueType());

                List<ProjectDomainMappingBean> domMapList = mapping.getProjectDomainMappings();
                if (domMapList != null) {
                    for (ProjectDomainMappingBean domMapping : domMapList) {
                        if (domMapping.getIssueType() != null) {
                            createIssueTypeIfNotExist(domMapping.getIssueType());
                        }
                    }
                }

                List<ProjectKeywordMappingBean> kwMapList = mapping.getProjectKeywordMappings();
                if (kwMapList != null) {
                    for (ProjectKeywordMappingBean kwMapping : kwMapList) {
                        if (kwMapping.getIssueType() != null) {
                            createIssueTypeIfNotExist(kwMapping.getIssueType());
                        }
                    }
                }

                List<ProjectGroupMappingBean> groupMapList =
                                                               mapping.getProjectGroupMappings();
                if (groupMapList != null) {
                    for (ProjectGroupMappingBean groupMapping : groupMapList) {
                        if (groupMapping.getIssueType() != null) {
                            createIssueTypeIfNotExist(groupMapping.getIssueType());
                        }
                    }
                }
                List<ProjectScriptMappingBean> scriptMapList =
                                                                 mapping.getProjectScriptMappings();
                if (scriptMapList != null) {
                    for (ProjectScriptMappingBean scriptMappingBean : scriptMapList) {
                        createIssueTypeIfNotExist(scriptMappingBean.getIssueType());
                    }
                }
            }
        }

    }

    /**
     * Matches by name ignoring case, so "bug" reuses an existing "Bug" instead of creating a
     * second type. A new type gets the default issue type icon and is added to the default issue
     * type scheme. A CreateException is only logged; nothing reaches the collector and the type
     * stays missing.
     */
    private void createIssueTypeIfNotExist(String issueType) {
        if (issueType == null) {
            return;
        }
        IssueConstant result = fConstantsManager.getConstantByNameIgnoreCase(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(),
                                                                             issueType);

        if (result == null) {
            try {
                Long defaultAvatarId = fAvatarManager.getDefaultAvatarId( IconType.ISSUE_TYPE_ICON_TYPE );
                IssueType newType = fConstantsManager.insertIssueType(issueType, null, null, AUTO_CREATED_BY_JEMH, defaultAvatarId );
                String createdId = newType.getId();
                // add the new issue type to the default issue type scheme
                ComponentAccessor.getIssueTypeSchemeManager().addOptionToDefault(createdId);
            } catch (CreateException e) {
                LOG.error("Could not create issueType", e);
            }
        }
    }

    /**
     * Three phases run in order: resolving the JEMH-keyed field selections (by selection beans for
     * version 3 and later, by stored names otherwise), checking fields named by project mapping
     * defaults for any version above 0, and resolving regex processor fields. Each resolved
     * field's id is written back into fConfigBean. An unknown non-null jemhFieldKey makes
     * setCustomFieldSelection throw IllegalStateException, which ends this method.
     */
    public void createCustomFieldsAsNeeded() {
        if (fOriginalProfileBean.getVersion() >= 3) {
            // custom fields already resolved, keyed by the system field id from the XML
            Map<String, CustomField> previouslySeenCFs = new HashMap<String, CustomField>();
            List<CustomFieldSelectionBean> selections =
                                                        fConfigBean.getCustomFieldSelections();
            if (selections != null) {
                Iterator<CustomFieldSelectionBean> iterator = selections.iterator();
                while (iterator.hasNext()) {
                    CustomFieldSelectionBean aCFSelectionBean = iterator.next();
                    // A hit means an earlier selection with the same XML id was already resolved,
                    // so the same local field is reused without another lookup or creation.
                    // Example: two selections both carrying customfield_10000 both end up pointing
                    // at the one field found or created for the first.
                    CustomField field =
                                        previouslySeenCFs.get(aCFSelectionBean.getSystemFieldId());
                    if (field == null) {
                        field = getOrCreateCustomField(aCFSelectionBean); // Can be null.

                        if (field != null) {
                            String newOrExistingId = field.getId();
                            // The cache key is the XML id, read before setCustomFieldSelection
                            // below rewrites systemFieldId to the local id; doing these two steps
                            // the other way round would key the cache by the local id, and later
                            // selections carrying the XML id would miss it.
                            previouslySeenCFs.putIfAbsent(aCFSelectionBean.getSystemFieldId(),
                                                          field);
                            // A selection without a jemhFieldKey is still resolved and cached,
                            // which creates its field if missing, but no fConfigBean setting is
                            // pointed at it and its bean keeps the XML values.
                            if (aCFSelectionBean != null && newOrExistingId != null &&
                                aCFSelectionBean.getJemhFieldKey() != null) {
                                // set targetCF
                                setCustomFieldSelection(aCFSelectionBean, field);
                            }
                        }
                    } else {
                        // set targetCF
                        if (aCFSelectionBean.getJemhFieldKey() != null) {
                            setCustomFieldSelection(aCFSelectionBean, field);
                        }
                        String jemhFieldKey = aCFSelectionBean.getJemhFieldKey();
                        String msg =
                                     "CF[" + aCFSelectionBean.getName() +
                                 "] matched " +
                                 (jemhFieldKey != null ? "jemhFieldKey=" + jemhFieldKey + ", "
                                         : "") + "[id=" + field.getId() + ", name=" +
                                 field.getName() + ", type=" +
                                 field.getCustomFieldType().getName() + "]";
                        LOG.debug(msg);
                        // A first resolution is reported by getOrCreateCustomField itself; a cache
                        // hit is reported only here, with the field's display type name.
                        fMessageCollector.add(msg);
                    }
                }
            }
            // Auto-labeler sender domain custom field
            if (fConfigBean.getAutoLabelConfig() != null &&
                fConfigBean.getAutoLabelConfig().getSenderDomainCFSelection() != null) {
                // The sender-domain selection is checked against the same cache, so when it shares
                // an XML id with a selection handled above it reuses that field; otherwise it is
                // resolved on its own. Only the auto-label config's id is set; the selection bean
                // itself is not rewritten.
                CustomFieldSelectionBean senderDomainSelection =
                                                                 fConfigBean.getAutoLabelConfig().getSenderDomainCFSelection();
                CustomField field =
                                    previouslySeenCFs.get(senderDomainSelection.getSystemFieldId());
                if (field == null) {
                    field = getOrCreateCustomField(senderDomainSelection);
                    if (field != null) {
                        fConfigBean.getAutoLabelConfig().setSenderDomainCf(field.getId());
                    } else {
                        // When resolution returned null the auto-label config keeps whatever id it
                        // already had.
                        LOG.info("Unable to set AudotLabel custom field, fixup CF failed?");
                    }
                } else {
                    fConfigBean.getAutoLabelConfig().setSenderDomainCf(field.getId());
                }
            }
        } else {
            // Older document where custom field names were provided

            Map<String, String> oldCFSelectionsToRestore = new HashMap<String, String>();
            if (fConfigBean.getAssignJiraUserEmailCF() != null) {
                oldCFSelectionsToRestore.put("jiraUserSenderEmailCF",
                                             fConfigBean.getAssignJiraUserEmailCF());
            }
            if (fConfigBean.getAssignJiraUserNameCF() != null) {
                oldCFSelectionsToRestore.put("jiraUserSenderNameCF",
                                             fConfigBean.getAssignJiraUserNameCF());
            }
            if (fConfigBean.getAssignNonJiraUserEmailCF() != null) {
                oldCFSelectionsToRestore.put("nonJiraUserSenderEmailCF",
                                             fConfigBean.getAssignNonJiraUserEmailCF());
            }
            if (fConfigBean.getAssignNonJiraUserNameCF() != null) {
                oldCFSelectionsToRestore.put("nonJiraUserSenderNameCF",
                                             fConfigBean.getAssignNonJiraUserNameCF());
            }
            if (fConfigBean.getCCHandlingNonJiraUsersCF() != null) {
                oldCFSelectionsToRestore.put("nonJiraUserRecipientEmailCF",
                                             fConfigBean.getCCHandlingNonJiraUsersCF());
            }
            if (fConfigBean.getCCEmailAddressesCF() != null) {
                oldCFSelectionsToRestore.put("ccHeaderRecipientCF",
                                             fConfigBean.getCCEmailAddressesCF());
            }
            if (fConfigBean.getCCHandlingJiraUsersCF() != null) {
                oldCFSelectionsToRestore.put("jiraUserRecipientCF",
                                             fConfigBean.getCCHandlingJiraUsersCF());
            }
            if (fConfigBean.getEmailSentDateCF() != null) {
                oldCFSelectionsToRestore.put("emailSentDateCF",
                                             fConfigBean.getEmailSentDateCF());
            }
            if (fConfigBean.getAutoLabelConfig() != null &&
                fConfigBean.getAutoLabelConfig().getSenderDomainCf() != null) {
                oldCFSelectionsToRestore.put("labelSenderDomainCF",
                                             fConfigBean.getAutoLabelConfig().getSenderDomainCf());
            }
            // HashMap iteration order is unspecified; when two keys share one field name,
            // whichever is handled first decides the type of the created field, and the other then
            // finds that field by name.
            for (Map.Entry<String, String> entry : oldCFSelectionsToRestore.entrySet()) {
                // A value the manager already recognises as a custom field id is left unchanged;
                // any other value is taken as a field name and is found or created by
                // getNewOrOldCustomFieldId.
                if (!fCustomFieldManager.isCustomField(entry.getValue())) {
                    CustomField cf =
                                     getNewOrOldCustomFieldId(entry.getValue(), entry.getKey());
                    if (cf != null) {
                        // The throwaway bean only routes the key through setCustomFieldSelection,
                        // which writes the id into fConfigBean; the id, type and name it also
                        // writes onto this bean are discarded.
                        CustomFieldSelectionBean tmp = new CustomFieldSelectionBean();
                        tmp.setJemhFieldKey(entry.getKey());
                        setCustomFieldSelection(tmp, cf);
                    }
                }
            }
        }
        // Handle the project mapping custom field defaults
        if (fOriginalProfileBean.getVersion() > 0) {
            createProjectMappingCustomFieldsIfMissing();
        }

        // Handle regex proc config things
        List<RegexpProcConfigBean> rgxConfigList = fConfigBean.getRegexpProcConfig();
        if (rgxConfigList != null) {
            for (RegexpProcConfigBean rgxConfigBean : rgxConfigList) {
                CustomFieldSelectionBean issueAssociationCFSelection =
                                                                       rgxConfigBean.getIssueAssociationCFSelection();
                // The old-style value is trimmed and, when non-empty and no selection exists,
                // treated as a field name: with a null key getNewOrOldCustomFieldId creates a text
                // field if no field has that name, and the returned field is not stored anywhere.
                String cfIdFromOldField = rgxConfigBean.getIssueAssociationCfId() != null ?
                        rgxConfigBean.getIssueAssociationCfId().trim() : null;
                // if we have a CF selection, map from an older/other ID to
                // the correct one.
                if (issueAssociationCFSelection != null) {
                    CustomField cf = getOrCreateCustomField(issueAssociationCFSelection);
                    String cfId = cf != null ? cf.getId() : null;
                    String cfSystemId = issueAssociationCFSelection.getSystemFieldId();
                    // Example: a selection with id customfield_10100 that resolves locally to
                    // customfield_10200 gets that id, the field's untranslated name and its type
                    // key, and issueAssociationCfId becomes customfield_10200. When the ids
                    // already match, or nothing resolved, only the plain id is set, to the
                    // resolved id or to null.
                    if (cf != null && cfSystemId != null && cfId != null &&
                        !cfId.equals(cfSystemId)) {
                        // update rgxConfigBean to have relevant parts of the issueAssociations
                        issueAssociationCFSelection.setSystemFieldId(cfId);
                        issueAssociationCFSelection.setName(cf.getUntranslatedName());
                        issueAssociationCFSelection.setSystemFieldType(cf.getCustomFieldType().getKey());
                        rgxConfigBean.setIssueAssociationCFSelection(issueAssociationCFSelection);
                        // update rgxConfigBean to have same CF ID
                        rgxConfigBean.setIssueAssociationCfId(cfId);
                    } else {
                        // keep the old id field in step with the resolved field (null if none)
                        rgxConfigBean.setIssueAssociationCfId(cfId);
                    }
                } else 
                    if (cfIdFromOldField != null && (cfIdFromOldField.length() > 0)) {
                        // if OLD style config - we may need to create the old string value
                        getNewOrOldCustomFieldId(cfIdFromOldField, null);
                    }
                // Each regex field mapping name is trimmed and passed with a null key, so a name
                // that matches no custom field gets a new text field; the returned field is not
                // used and the mapping bean is left unchanged.
                List<RegexpFieldProcMappingBean> rgxMappingList =
                                                                  rgxConfigBean.getFieldMappings();
                if (rgxMappingList != null) {
                    for (RegexpFieldProcMappingBean fieldMappingBean : rgxMappingList) {
                        String fieldName =
                                           fieldMappingBean.getFieldName() != null ? fieldMappingBean.getFieldName().trim() :
                                               null;
                        if (fieldName != null) {
                            getNewOrOldCustomFieldId(fieldName, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Points one fConfigBean setting at the given field, chosen by the bean's jemhFieldKey, then
     * copies the field's id, type key and display name onto the selection bean. Switching on a
     * null String throws NullPointerException, so every caller passes only beans whose key is set.
     */
    private void setCustomFieldSelection(CustomFieldSelectionBean aCFSelectionBean,
                                         CustomField customField) {
        String jemhFieldKey = aCFSelectionBean.getJemhFieldKey();
        String customFieldId = customField.getId();
        switch(jemhFieldKey) {
            case "jiraUserSenderEmailCF" :
                fConfigBean.setAssignJiraUserEmailCF(customFieldId);
                break;
            case "jiraUserSenderNameCF" :
                fConfigBean.setAssignJiraUserNameCF(customFieldId);
                break;
            case "nonJiraUserSenderEmailCF" :
                fConfigBean.setAssignNonJiraUserEmailCF(customFieldId);
                break;
            case "nonJiraUserSenderNameCF" :
                fConfigBean.setAssignNonJiraUserNameCF(customFieldId);
                break;
            case "jiraUserRecipientCF" :
                fConfigBean.setCCHandlingJiraUsersCF(customFieldId);
                break;
            case "nonJiraUserRecipientEmailCF" :
                fConfigBean.setCCHandlingNonJiraUsersCF(customFieldId);
                break;
            case "ccHeaderRecipientCF" :
                fConfigBean.setCCEmailAddressesCF(customFieldId);
                break;
            case "emailSentDateCF" :
                fConfigBean.setEmailSentDateCF(customFieldId);
                break;
            case "labelSenderDomainCF" : 
                // The legacy branch only adds this key after checking that getAutoLabelConfig() is
                // non-null.
                fConfigBean.getAutoLabelConfig().setSenderDomainCf(customFieldId);
                break;
                
            default:
                // Reached for a non-null key outside the listed cases; nothing in this class
                // catches the exception, so the calling import method stops at that selection and
                // later selections stay unresolved.
                throw new IllegalStateException("Unexpected JEMH field key: " + aCFSelectionBean + ", please log a support issue");
        }
        // update the targetCF
        aCFSelectionBean.setSystemFieldId(customField.getId());
        aCFSelectionBean.setSystemFieldType(customField.getCustomFieldType().getKey());
        aCFSelectionBean.setName(customField.getName());
    }

    /**
     * The trimmed value serves as both name and key: it counts as existing when a project has
     * exactly that name or that key ignoring case, e.g. "abc" finds key ABC. A new project uses
     * the first template whose project type key equals typeKey ignoring case, else the first
     * business-type template; with neither, nothing is created and nothing is reported.
     */
    private void createProjectIfNotExist(String projectName,
                                         boolean addDefaultNotificationScheme,
                                         String typeKey) {

        if (projectName == null) {
            return;
        }

        projectName = projectName.trim();
        Project projectByName = fProjectManager.getProjectObjByName(projectName);
        Project projectByKey = fProjectManager.getProjectObjByKeyIgnoreCase(projectName);

        if (projectByName == null && projectByKey == null) {
            // create projects by-default
            ApplicationUser currentUser =
                                          ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            ProjectTemplateManager ptemplateMgr =
                                                  ComponentAccessor.getComponentOfType(ProjectTemplateManager.class);
            ProjectTemplateKey creatingTemplateKey = null;
            if (typeKey != null) {
                // Templates are scanned in the order the template manager returns them, so when
                // several templates share a project type the first listed wins.
                for (ProjectTemplate template : ptemplateMgr.getProjectTemplates()) {
                    if (template.getProjectTypeKey().getKey().equalsIgnoreCase(typeKey)) {
                        creatingTemplateKey = template.getKey();
                        break;
                    }
                }
            }
            if (creatingTemplateKey == null) {
                for (ProjectTemplate template : ptemplateMgr.getProjectTemplates()) {
                    if (template.getProjectTypeKey().getKey().equalsIgnoreCase("business")) {
                        creatingTemplateKey = template.getKey();
                        break;
                    }
                }
            }
            if (creatingTemplateKey != null) {
                ProjectCreationData pcd =
                                          new ProjectCreationData.Builder().withName(projectName).withKey(projectName).withLead(currentUser).withProjectTemplateKey(creatingTemplateKey.getKey()).withDescription("Auto-created by JEMH during profile import").withAssigneeType(2L).build();
                LOG.debug("Creating Project [key=" + projectName + ",templateKey=" +
                          creatingTemplateKey.getKey() + "]");
                Project createdProject = createProject(pcd, currentUser);
                // Notification schemes are stripped only when creation actually returned a
                // project; a failed creation has already left its message via createProject.
                if (createdProject != null) {
                    if (!addDefaultNotificationScheme) {
                        ComponentAccessor.getNotificationSchemeManager().removeSchemesFromProject(createdProject);
                    }
                }
            }
        } else {
            // For a project that already exists the flag applies as well; when both lookups found
            // a project, the one found by key is stripped, and the two can differ if one project's
            // name equals another project's key.
            if (!addDefaultNotificationScheme) {
                if (projectByKey != null) {
                    ComponentAccessor.getNotificationSchemeManager().removeSchemesFromProject(projectByKey);
                } else {
                    ComponentAccessor.getNotificationSchemeManager().removeSchemesFromProject(projectByName);
                }
            }
        }
    }

    /**
     * Validation runs first and creation only on a clean result. Field-keyed errors are logged and
     * appended to a single collector message, while general error messages are only logged. A null
     * return means validation failed, and the caller then skips the notification step.
     */
    private Project createProject(ProjectCreationData data, ApplicationUser user) {
        ProjectService.CreateProjectValidationResult createValidation =
                                                                        fProjectService.validateCreateProject(user, data);
        if (createValidation.getErrorCollection().hasAnyErrors()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to create project[key=" + data.getKey() + ", name=" +
                      data.getName() + "] Causes: ");
            for (Map.Entry<String, String> error : createValidation.getErrorCollection().getErrors().entrySet()) {
                String msg = "[key=" + error.getKey() + ", err=" + error.getValue() + "] ";
                LOG.error(msg);
                sb.append(msg);
            }
            for (String error : createValidation.getErrorCollection().getErrorMessages()) {
                LOG.error(error);
            }
            fMessageCollector.add(sb.toString());
            return null;
        }
        return fProjectService.createProject(createValidation);
    }

    /**
     * Finds a field by name through getCustomFieldObjectByName; when none exists, creates one
     * whose type follows the key: text for the two non-Jira-user sender keys, multi-user for the
     * Jira-user sender name and recipient keys, date-time for emailSentDateCF, and text for every
     * other key, including null. Only a creation adds a collector message; a match is just logged.
     * Returns null when creation failed.
     */
    private CustomField getNewOrOldCustomFieldId(String cfNameFromXML, String jemhFieldKey) {
        CustomField resultCF =
                               fCustomFieldManager.getCustomFieldObjectByName(cfNameFromXML);
        if (resultCF == null) {
            if ("nonJiraUserSenderEmailCF".equals(jemhFieldKey) ||
                "nonJiraUserSenderNameCF".equals(jemhFieldKey)) {
                resultCF = createTextFieldCF(cfNameFromXML);
            } else 
                if ("jiraUserSenderNameCF".equals(jemhFieldKey) ||
                    "jiraUserRecipientCF".equals(jemhFieldKey)) {
                    resultCF = createMultiUserCF(cfNameFromXML);
                } else {
                    // Not a user field: the known date-time field gets a date-time CF, anything else a text field
                    if ("emailSentDateCF".equals(jemhFieldKey)) {
                        resultCF = createDateTimeCF(cfNameFromXML);
                    } else {
                        resultCF = createTextFieldCF(cfNameFromXML);
                    }
                }
            if (resultCF != null) {
                String msg =
                             "OldCF[" + cfNameFromXML + "] created [id=" + resultCF.getId() +
                         ", type=" + resultCF.getCustomFieldType().getKey() + "]";
                LOG.debug(msg);
                fMessageCollector.add(msg);
            }
        } else {
            String msg =
                         "OldCF match [jemhFieldKey=" + jemhFieldKey + ", cfNameFromXML=" +
                     cfNameFromXML + "] with field [id=" + resultCF.getId() + ", name=" +
                     resultCF.getName() + ", type=" +
                     resultCF.getCustomFieldType().getKey() + "]";
            LOG.debug(msg);
        }
        return resultCF;
    }

    /**
     * Resolution order: a same-named field with both the XML type key and the XML id; then a
     * same-named field with the type key alone; then per-key fallbacks. Example: XML says name
     * "Sender", type textfield, id customfield_10001; locally "Sender" exists as a textfield
     * customfield_10050 and as a select list customfield_10060, so the first stage misses and the
     * second returns customfield_10050. Returns null only when a needed creation fails.
     */
    private CustomField getOrCreateCustomField(CustomFieldSelectionBean fieldBean) {
        String jemhFieldKey = fieldBean.getJemhFieldKey();
        String cfIdFromXML = fieldBean.getSystemFieldId();
        String cfNameFromXML = fieldBean.getName();
        String cfTypeKeyFromXML = fieldBean.getSystemFieldType();
        // Starts true and flips only on branches that create a field, so the closing message says
        // "used existing" for the name-only reuse branches and "created" otherwise; exact and type
        // matches skip that closing block and report through their own messages.
        boolean usedExistingField = true;

        // Match a CF by name, type and ID first
        CustomField returnCF = null;

        Collection<CustomField> customFieldsWithSameName =
                                                           fCustomFieldManager.getCustomFieldObjectsByName(cfNameFromXML);
        Iterator<CustomField> iterator = customFieldsWithSameName.iterator();

        while (iterator.hasNext()) {
            CustomField customField = iterator.next();
            boolean typeMatch =
                                customField.getCustomFieldType().getKey().equals(cfTypeKeyFromXML);
            boolean idMatch = customField.getId().equals(cfIdFromXML);

            if (typeMatch && idMatch) {
                returnCF = customField;
                String msg =
                             "CF[" + returnCF.getName() + "] match " +
                         (jemhFieldKey != null ? "jemhFieldKey=" + jemhFieldKey + ", " : "") +
                         "[id=" + returnCF.getId() + ", name=" + returnCF.getName() +
                         ", type=" + returnCF.getCustomFieldType().getName() + "]";
                LOG.debug(msg);
                fMessageCollector.add(msg);
                break;
            }
        }

        // Type Match fallback
        if (returnCF == null) {
            Iterator<CustomField> sameTypeIterator = customFieldsWithSameName.iterator();
            while (sameTypeIterator.hasNext()) {
                CustomField customField = sameTypeIterator.next();
                boolean typeMatch =
                                    customField.getCustomFieldType().getKey().equals(cfTypeKeyFromXML);

                if (typeMatch) {
                    returnCF = customField;
                    String msg =
                                 "CF[" + returnCF.getName() + "] match " +
                             (jemhFieldKey != null ? "jemhFieldKey=" + jemhFieldKey + ", " :
                                     "") + "with different ID [id=" + customField.getId() +
                             "].  Wanted [cfIdFromXML=" + cfIdFromXML + ", cfNameFromXML=" +
                             cfNameFromXML + ", cfTypeKeyFromXML=" + cfTypeKeyFromXML + "]";
                    LOG.debug(msg);
                    fMessageCollector.add(msg);
                    break;
                }
            }
        }

        // create CF's as needed
        if (returnCF == null) {
            if ("nonJiraUserSenderEmailCF".equals(jemhFieldKey) ||
                "nonJiraUserSenderNameCF".equals(jemhFieldKey)) {
                // For the non-Jira-user sender keys any same-named field is accepted whatever its
                // type, taking the first in the collection's order; only when no field has that
                // name at all is a text field created.
                if (customFieldsWithSameName.size() > 0) {
                    returnCF = customFieldsWithSameName.iterator().next();
                    String msg =
                                 "CF[" + returnCF.getName() + "]" + " match " + "[fieldKey=" +
                             jemhFieldKey + "] " + "with different ID [id=" +
                             returnCF.getId() + ", wanted cfIdFromXML=" + cfIdFromXML + "]" +
                             ", cfNameFromXML=" + cfNameFromXML + ", cfTypeKeyFromXML=" +
                             cfTypeKeyFromXML + ", foundtype=" +
                             returnCF.getCustomFieldType().getName() + "]";
                    LOG.debug(msg);
                } else {
                    usedExistingField = false;
                    returnCF = createTextFieldCF(cfNameFromXML);
                }
            } else 
                if ("jiraUserSenderNameCF".equals(jemhFieldKey) ||
                    "jiraUserRecipientCF".equals(jemhFieldKey)) {
                    // The Jira-user sender name and recipient keys follow the same rule, except
                    // that the field created when no name matches is a multi-user field, with its
                    // own success or failure message.
                    if (customFieldsWithSameName.size() > 0) {
                        returnCF = customFieldsWithSameName.iterator().next();
                        String msg =
                                     "CF[" + returnCF.getName() + "]" + " match " +
                                 "[fieldKey=" + jemhFieldKey + "] " + "with different ID [id=" +
                                 returnCF.getId() + ", wanted cfIdFromXML=" + cfIdFromXML +
                                 "]" + ", cfNameFromXML=" + cfNameFromXML +
                                 ", cfTypeKeyFromXML=" + cfTypeKeyFromXML + ", foundtype=" +
                                 returnCF.getCustomFieldType().getName() + "]";
                        LOG.debug(msg);
                    } else {
                        usedExistingField = false;
                        returnCF = createMultiUserCF(cfNameFromXML);
                        if (returnCF != null) {
                            String msg =
                                         "CF[" + returnCF.getName() + "]" + " match " +
                                     "[fieldKey=" + jemhFieldKey + "] " +
                                     "with different ID [id=" + returnCF.getId() +
                                     ", wanted cfIdFromXML=" + cfIdFromXML + "]" +
                                     ", cfNameFromXML=" +
                                     (cfNameFromXML != null ? cfNameFromXML : "null") +
                                     ", cfTypeKeyFromXML=" +
                                     (cfTypeKeyFromXML != null ? cfTypeKeyFromXML : "null") +
                                     ", foundtype=" + returnCF.getCustomFieldType().getName() +
                                     "]";
                            LOG.debug(msg);
                        } else {
                            String msg = "Unable to create MultiUserCF with name: " + cfNameFromXML;
                            LOG.error(msg);
                            fMessageCollector.add(msg);
                        }
                    }
                } else 
                    if ("emailSentDateCF".equals(jemhFieldKey)) {
                        usedExistingField = false;
                        returnCF = createDateTimeCF(cfNameFromXML);
                        if (returnCF != null) {
                            String msg =
                                         "CF[" + returnCF.getName() + "]" + " match " +
                                     "[fieldKey=" + jemhFieldKey + "] " +
                                     "with different ID [id=" + returnCF.getId() +
                                     ", wanted cfIdFromXML=" + cfIdFromXML + "]" +
                                     ", cfNameFromXML=" +
                                     (cfNameFromXML != null ? cfNameFromXML : "null") +
                                     ", cfTypeKeyFromXML=" +
                                     (cfTypeKeyFromXML != null ? cfTypeKeyFromXML : "null") +
                                     ", foundtype=" + returnCF.getCustomFieldType().getName() +
                                     "]";
                            LOG.debug(msg);
                        } else {
                            String msg = "Unable to create DateTimeCF with name: " + cfNameFromXML;
                            LOG.error(msg);
                            fMessageCollector.add(msg);
                        }

                    } else {
                        // other fields: reuse the first field with the same name, else create one
                        // of the type given in the XML, falling back to a text field
                        if (customFieldsWithSameName.size() > 0) {
                            returnCF = customFieldsWithSameName.iterator().next();
                            String msg =
                                         "CF[" + returnCF.getName() + "]" + " match " +
                                     "[fieldKey=" + jemhFieldKey + "] " +
                                     "with different ID [id=" + returnCF.getId() +
                                     ", wanted cfIdFromXML=" + cfIdFromXML + "]" +
                                     ", cfNameFromXML=" +
                                     (cfNameFromXML != null ? cfNameFromXML : "null") +
                                     ", cfTypeKeyFromXML=" +
                                     (cfTypeKeyFromXML != null ? cfTypeKeyFromXML : "null") +
                                     ", foundtype=" + returnCF.getCustomFieldType().getName() +
                                     "]";
                            LOG.debug(msg);
                        } else {
                            usedExistingField = false;
                            CustomFieldType<?, ?> cfType = null;
                            try {
                                cfType =
                                         cfTypeKeyFromXML == null ?
                                                 null :
                                                 ComponentAccessor.getCustomFieldManager().getCustomFieldType(cfTypeKeyFromXML);
                            } catch (IllegalArgumentException iae) {
                                // type key not known here, e.g. the plugin providing it is missing or disabled
                                String msg =
                                             new StringBuilder().append("CF [name=").append(cfNameFromXML).append("] type not found [").append(cfTypeKeyFromXML).append("], defaulting to: ").append(TEXT_FIELD_CF_TYPE).toString();
                                LOG.info(msg);
                                fMessageCollector.add(msg);
                            }
                            // Either a null type key or a type that could not be resolved falls
                            // back to createTextFieldCF; only a resolved type is created as given
                            // through createCustomFieldFromXML.
                            if (cfTypeKeyFromXML != null && cfType != null) {
                                returnCF = createCustomFieldFromXML(cfNameFromXML, cfType);
                            } else {
                                returnCF = createTextFieldCF(cfNameFromXML);
                            }
                        }
                    }

            if (returnCF != null) {
                if (usedExistingField) {
                    String msg =
                                 "CF[" + returnCF.getName() + "]" + " used existing " +
                             "[" +
                             (jemhFieldKey != null ? "jemhFieldKey=" + jemhFieldKey + ", " :
                                     "") + "id=" + returnCF.getId() + ", type=" +
                             returnCF.getCustomFieldType().getKey() + "]";
                    LOG.debug(msg);
                    fMessageCollector.add(msg);
                } else {
                    String msg =
                                 "CF[" + returnCF.getName() + "]" + " created " + "[" +
                             (jemhFieldKey != null ? "jemhFieldKey=" + jemhFieldKey + ", " :
                                     "") + "id=" + returnCF.getId() + ", type=" +
                             returnCF.getCustomFieldType().getKey() + "]";
                    LOG.debug(msg);
                    fMessageCollector.add(msg);
                }
            }
        }
        return returnCF;
    }

    /**
     * Creates a field of the given type in the global context, using the first TextSearcher
     * offered for that type or no searcher when none is offered, then adds it to every screen's
     * first tab and gives it a default global configuration scheme. Returns null for a null name
     * or on GenericEntityException; success goes only to the log, since getOrCreateCustomField
     * reports creation itself.
     */
    private CustomField createCustomFieldFromXML(String cfNameFromXML,
                                                 CustomFieldType<?, ?> cfType) {
        CustomField ret = null;
        if (cfNameFromXML != null) {
            List<CustomFieldSearcher> searchers =
                                                  fCustomFieldManager.getCustomFieldSearchers(cfType);
            CustomFieldSearcher searcher = null;
            for (Iterator<CustomFieldSearcher> iterator = searchers.iterator(); iterator.hasNext();) {
                CustomFieldSearcher cfSearcher = iterator.next();
                if (cfSearcher instanceof TextSearcher) {
                    searcher = cfSearcher;
                    break;
                }

            }
            try {
                // Set JiraContexts properly
                ArrayList<JiraContextNode> jcn = new ArrayList<JiraContextNode>();
                jcn.add(GlobalIssueContext.getInstance());

                ret =
                        fCustomFieldManager.createCustomField(cfNameFromXML,
                                                              AUTO_CREATED_BY_JEMH,
                                                              cfType,
                                                              searcher,
                                                              jcn,
                                                              new ArrayList<IssueType>());
                associateCustomFieldWithScreen(ret);
                setGlobalContext(ret);
                String msg =
                             "CF[" + cfNameFromXML + "]" + " created " + "[id=" +
                         ret.getId() + ", type=" + ret.getCustomFieldType().getKey() + "]";
                LOG.debug(msg);
                return ret;
            } catch (GenericEntityException e) {
                String msg = CUSTOM_FIELD_NOT_CREATED + e.getLocalizedMessage();
                LOG.error(msg, e);
                fMessageCollector.add(msg);
            }
        }
        return ret;
    }

    /**
     * The type is the first RenderableTextCFType in the manager's list that is not a
     * TextAreaCFType; searcher choice, context, screen association and default scheme then follow
     * the same steps as createCustomFieldFromXML. Success is only logged; a failure is logged and
     * collected, and null is returned.
     */
    private CustomField createTextFieldCF(String name) {
        CustomField ret = null;
        if (name != null) {
            // NOTE: Must not be a text-area -
            // bad ideas: TextAreaCFType
            // ok ideas: RenderableTextCFType but only if NOT an instanceof TextAreaCFType

            CustomFieldType<?, ?> cft = null;
            List<CustomFieldType<?, ?>> types =
                                                fCustomFieldManager.getCustomFieldTypes();
            for (Iterator<CustomFieldType<?, ?>> iterator = types.iterator(); iterator.hasNext();) {
                CustomFieldType<?, ?> aType = iterator.next();
                boolean isText = aType instanceof RenderableTextCFType;
                boolean isNotTextArea =
                                        aType instanceof RenderableTextCFType && !(aType instanceof TextAreaCFType);
                if (isText && isNotTextArea) {
                    cft = aType;
                    break;
                }
            }

            List<CustomFieldSearcher> searchers =
                                                  fCustomFieldManager.getCustomFieldSearchers(cft);
            CustomFieldSearcher searcher = null;
            for (Iterator<CustomFieldSearcher> iterator = searchers.iterator(); iterator.hasNext();) {
                CustomFieldSearcher cfSearcher = iterator.next();
                if (cfSearcher instanceof TextSearcher) {
                    searcher = cfSearcher;
                    break;
                }
            }
            try {
                // Set JiraContexts properly
                ArrayList<JiraContextNode> jcn = new ArrayList<JiraContextNode>();
                jcn.add(GlobalIssueContext.getInstance());

                ret =
                        fCustomFieldManager.createCustomField(name,
                                                              AUTO_CREATED_BY_JEMH,
                                                              cft,
                                                              searcher,
                                                              jcn,
                                                              new ArrayList<IssueType>());
                associateCustomFieldWithScreen(ret);
                setGlobalContext(ret);

                String msg =
                             "CF[" + name + "]" + " created " + "[id=" + ret.getId() +
                         ", type=" + ret.getCustomFieldType().getName() + "]";
                LOG.debug(msg);
                return ret;
            } catch (GenericEntityException e) {
                String msg = CUSTOM_FIELD_NOT_CREATED + e.getLocalizedMessage();
                LOG.error(msg, e);
                fMessageCollector.add(msg);
            }
        }
        return ret;
    }

    /**
     * Set the global context for a custom field
     * 
     * @param createdCf the custom field to get a default scheme in the global context
     */
    private void setGlobalContext(CustomField createdCf) {
        // The list holds only the global issue context, so the default scheme is not limited to
        // any project.
        ArrayList<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
        contexts.add(GlobalIssueContext.getInstance());
        FieldConfigSchemeManager fcsm =
                                        ComponentAccessor.getFieldConfigSchemeManager();
        fcsm.createDefaultScheme(
                createdCf,
                contexts);
    }

    /**
     * Associate the custom field (CF) to all screens.
     * 
     * @param customField the CF to be associated with the all screens.
     */
    public void associateCustomFieldWithScreen(CustomField customField) {
        Collection<FieldScreen> fieldScreens =
                                               ComponentAccessor.getFieldScreenManager().getFieldScreens();
        for (Iterator<FieldScreen> iterator = fieldScreens.iterator(); iterator.hasNext();) {
            FieldScreen screen = iterator.next();

            // Only screens with at least one tab are changed, and only their first tab receives
            // the field; null screens and screens without tabs are skipped.
            if ((screen != null) && (screen.getTabs() != null) && !screen.getTabs().isEmpty()) {
                FieldScreenTab tab = screen.getTab(0); // The first tab of the screen
                tab.addFieldScreenLayoutItem(customField.getId());
            }

        }
    }

    /**
     * Picks the first MultiUserCFType the manager lists and, as in the text variant, the first
     * TextSearcher offered for it, else no searcher. Unlike the text variant it adds its success
     * message to the collector as well as to the log.
     */
    private CustomField createMultiUserCF(String name) {
        CustomField ret = null;
        if (name != null) {
            CustomFieldType<?, ?> cft = null;
            List<CustomFieldType<?, ?>> types =
                                                fCustomFieldManager.getCustomFieldTypes();
            for (Iterator<CustomFieldType<?, ?>> iterator = types.iterator(); iterator.hasNext();) {
                CustomFieldType<?, ?> aType = iterator.next();
                if (aType instanceof MultiUserCFType) {
                    cft = aType;
                    break;
                }
            }

            List<CustomFieldSearcher> searchers =
                                                  fCustomFieldManager.getCustomFieldSearchers(cft);
            CustomFieldSearcher searcher = null;
            for (Iterator<CustomFieldSearcher> iterator = searchers.iterator(); iterator.hasNext();) {
                CustomFieldSearcher cfSearcher = iterator.next();
                if (cfSearcher instanceof TextSearcher) {
                    searcher = cfSearcher;
                    break;
                }
            }
            try {
                // Set JiraContexts properly
                ArrayList<JiraContextNode> jcn = new ArrayList<JiraContextNode>();
                jcn.add(GlobalIssueContext.getInstance());

                ret =
                        fCustomFieldManager.createCustomField(name,
                                                              AUTO_CREATED_BY_JEMH,
                                                              cft,
                                                              searcher,
                                                              jcn,
                                                              new ArrayList<IssueType>());
                associateCustomFieldWithScreen(ret);
                setGlobalContext(ret);

                String msg =
                             "CF[" + name + "]" + " created " + "[id=" + ret.getId() +
                         ", type=" + ret.getCustomFieldType().getName() + "]";
                LOG.debug(msg);
                fMessageCollector.add(msg);

                return ret;
            } catch (GenericEntityException e) {
                String msg = CUSTOM_FIELD_NOT_CREATED + e.getLocalizedMessage();
                LOG.error(msg, e);
                fMessageCollector.add(msg);
            }
        }
        return ret;
    }

    /**
     * Uses the first DateTimeCFType and that type's default searcher instead of scanning for a
     * TextSearcher. When no date-time type is registered it returns null with no message;
     * getOrCreateCustomField then reports the failure, while getNewOrOldCustomFieldId does not.
     */
    private CustomField createDateTimeCF(String name) {
        CustomField ret = null;
        if (name != null) {
            CustomFieldType<?, ?> cft = null;

            List<CustomFieldType<?, ?>> types =
                                                fCustomFieldManager.getCustomFieldTypes();
            for (Iterator<CustomFieldType<?, ?>> iterator = types.iterator(); iterator.hasNext();) {
                CustomFieldType<?, ?> aType = iterator.next();
                if (aType instanceof DateTimeCFType) {
                    cft = aType;
                    break;
                }
            }

            if (cft != null) {
                CustomFieldSearcher searcher =
                                               fCustomFieldManager.getDefaultSearcher(cft);
                try {
                    // Set JiraContexts properly
                    ArrayList<JiraContextNode> jcn = new ArrayList<JiraContextNode>();
                    jcn.add(GlobalIssueContext.getInstance());

                    ret =
                            fCustomFieldManager.createCustomField(name,
                                                                  AUTO_CREATED_BY_JEMH,
                                                                  cft,
                                                                  searcher,
                                                                  jcn,
                                                                  new ArrayList<IssueType>());
                    associateCustomFieldWithScreen(ret);
                    setGlobalContext(ret);

                    String msg =
                                 "CF[" + name + "]" + " created " + "[id=" + ret.getId() +
                             ", type=" + ret.getCustomFieldType().getName() + "]";
                    LOG.debug(msg);
                    fMessageCollector.add(msg);

                    return ret;
                } catch (GenericEntityException e) {
                    String msg = CUSTOM_FIELD_NOT_CREATED + e.getLocalizedMessage();
                    LOG.error(msg, e);
                    fMessageCollector.add(msg);
                }
            }
        }
        return ret;
    }

    /**
     * Goes through the user and group references in the configuration so that they name accounts
     * that exist. The privileged user and forward users are replaced by fAdminUser when missing,
     * whereas reporters, assignees, watchers and run-as users are created as new accounts with
     * loggedInUser acting; missing auto-join and group-mapping groups are created.
     */
    public void fixUserRoles(ApplicationUser loggedInUser) {
        if (fConfigBean.getPrivilegedUserBean() != null) {
            // Lookup is by user name; when the named user does not exist the bean is replaced
            // rather than an account created, so the imported privileged user is dropped from the
            // configuration.
            ApplicationUser userByKey =
                                        fUserManager.getUserByName(fConfigBean.getPrivilegedUserBean().getName());
            if (userByKey == null) {
                // no user exists with import profile name, use current user
                JEMHUserBean bean = new JEMHUserBean(fAdminUser);
                fConfigBean.setPrivilegedUserBean(bean);
            }
        } else {
            // no user selected, use current user
            JEMHUserBean bean = new JEMHUserBean(fAdminUser);
            fConfigBean.setPrivilegedUserBean(bean);
        }

        if (fConfigBean.getForwardUsers() != null) {
            // Removal goes through a separate set because removing from fwdUserSet inside its
            // for-each loop would make standard fail-fast sets throw
            // ConcurrentModificationException. Example: forward users userA and userB, where only
            // userA exists, leave {userA}; if neither exists the set becomes just fAdminUser.
            Set<JEMHUserBean> fwdUsersToRemove = new HashSet<JEMHUserBean>();
            Set<JEMHUserBean> fwdUserSet = fConfigBean.getForwardUsers();

            for (JEMHUserBean jemhUserBean : fwdUserSet) {
                ApplicationUser user =
                                       fUserManager.getUserByName(jemhUserBean.getName());
                if (user == null) {
                    fwdUsersToRemove.add(jemhUserBean);
                }
            }

            // The set returned by getForwardUsers is changed in place and then handed back through
            // the setter.
            fwdUserSet.removeAll(fwdUsersToRemove);
            // no forward users left
            if (fwdUserSet.isEmpty()) {
                // We seed with ourselves, we know we're a user :)
                fwdUserSet.add(new JEMHUserBean(fAdminUser));
            }
            fConfigBean.setForwardUsers(fwdUserSet);
        }

        if (fConfigBean.getReporterUser() != null) {
            // Check for existing user
            if (fUserManager.getUserByName(fConfigBean.getReporterUser().getName()) == null) {
                createUserByKey(loggedInUser, fConfigBean.getReporterUser());
            }
        }

        if (fConfigBean.getAutoJoinGroup() != null) {
            // Example: "staff, ,ops" gives "staff", "" and "ops" after trimming; the empty entry
            // is looked up but never created, and a creation failure here reaches only the log.
            String[] autoJoin = fConfigBean.getAutoJoinGroup().split(",");
            for (int i = 0; i < autoJoin.length; i++) {
                String aGroup = autoJoin[i].trim();
                Group groupObj = fGroupManager.getGroup(aGroup);
                if (groupObj == null && !aGroup.isEmpty()) {
                    try {
                        fGroupManager.createGroup(aGroup);
                    } catch (OperationNotPermittedException | InvalidGroupException e) {
                        LOG.error("Could not create group", e);
                    }
                }
            }
        }

        // For each mapping, run-as users of its workflow rules are created first, then the groups
        // of its group mappings, then the users of the mapping and its sub-mappings.
        List<ProjectMappingItemBean> projMapList = fConfigBean.getProjectMappings();
        if (projMapList != null) {

            for (ProjectMappingItemBean mappingBean : projMapList) {
                List<WorkflowRuleBean> workflowRules =
                                                       mappingBean.getWorkflowRules();
                if (workflowRules != null) {
                    for (WorkflowRuleBean workflowRule : workflowRules) {
                        // A rule without a run-as user is skipped; one whose user name resolves to
                        // no account gets that account created.
                        if (workflowRule.getRunAsUser() != null) {
                            ApplicationUser user =
                                                   fUserManager.getUserByName(workflowRule.getRunAsUser().getName());
                            if (user == null) {
                                createUserByKey(loggedInUser, workflowRule.getRunAsUser());
                            }
                        }
                    }
                }
                fixProjectMappingGroupMappings(mappingBean);
                fixProjectMappingUsers(loggedInUser, mappingBean);
            }
        }
        // The nagios reporter user and, below, the reporter user of each regex processor config
        // are checked by name and created the same way when missing.
        NagiosFPConfigBean nagiosMappingList =
                                               fConfigBean.getNagiosConfiguration();
        if (nagiosMappingList != null &&
            nagiosMappingList.getNagiosReporterUser() != null) {
            // Check for existing user
            ApplicationUser userByKey =
                                        fUserManager.getUserByName(nagiosMappingList.getNagiosReporterUser().getName());
            if (userByKey == null) {
                createUserByKey(loggedInUser,
                                nagiosMappingList.getNagiosReporterUser());
            }
        }

        List<RegexpProcConfigBean> regexpProcConfig =
                                                      fConfigBean.getRegexpProcConfig();
        if (regexpProcConfig != null) {
            for (RegexpProcConfigBean regex : regexpProcConfig) {
                if (regex.getReporterUser() != null) {
                    ApplicationUser user =
                                           fUserManager.getUserByName(regex.getReporterUser().getName());
                    if (user == null) {
                        createUserByKey(loggedInUser, regex.getReporterUser());
                    }
                }
            }
        }

    }

    /**
     * Builds an account from the bean's name, email address and display name with a password
     * generated by the user manager, acting as loggedInUser. A failed validation is turned into a
     * CreateException carrying the collected warnings and errors, so it goes through the same
     * catch as a PermissionException from the user service: logged, plus a "not created" collector
     * message. A null bean is ignored.
     */
    private void createUserByKey(ApplicationUser loggedInUser, JEMHUserBean userBean) {
        if (userBean != null) {
            try {
                UserService.CreateUserRequest cur = UserService.CreateUserRequest.withUserDetails( loggedInUser,
                                                                                    userBean.getName(),
                                                                                    fUserManager.generateRandomPassword(),
                                                                                    userBean.getEmailAddress(),
                                                                                    userBean.getDisplayName() );
                UserService.CreateUserValidationResult cvr = fUserService.validateCreateUser( cur );
                if( cvr.isValid() ) {
                    fUserService.createUser( cvr );
                } else {
                    throw new CreateException("As ["+loggedInUser.getUsername()+"] failed to create user from bean: " + userBean.getName() + " / " + userBean.getEmailAddress() + " : " + buildUserCreateErrorMessages( cvr ));
                }
                // Reached only when createUser returned normally, so the "created" message is
                // never added for a failed attempt.
                fMessageCollector.add("User[" + userBean.getName() + "] created");
            } catch (PermissionException | CreateException e) {
                LOG.error("Could not create user", e);
                fMessageCollector.add("User[" + userBean.getName() +
                                      "] not created due to: " +
                                      ((JiraException) e).getLocalizedMessage());
            }
        }
    }

    /**
     * Example: warnings w1 and errors e1, e2 give "Warnings: w1  Errors: e1, e2"; without warnings
     * the text begins with two spaces, "  Errors: e1, e2". Only error messages are read, so
     * field-keyed entries of the error collection are not included.
     */
    private String buildUserCreateErrorMessages(UserService.CreateUserValidationResult cvr) {
        StringBuilder sb = new StringBuilder();
        if( cvr.getWarningCollection().hasAnyWarnings() ) {
            sb.append( "Warnings: ");
            Collection<String> warnings = cvr.getWarningCollection().getWarnings();
            for(Iterator<String> iterator = warnings.iterator(); iterator.hasNext();) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        if( cvr.getErrorCollection().hasAnyErrors() ) {
            sb.append( "  Errors: ");
            Collection<String> errors = cvr.getErrorCollection().getErrorMessages();
            for(Iterator<String> iterator = errors.iterator(); iterator.hasNext();) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The same rule is applied to the mapping itself and to each domain, group, keyword and script
     * sub-mapping: a reporter, assignee or watcher whose name resolves to no user is created.
     * Existing accounts are left untouched, even when their email address or display name differ
     * from the bean.
     */
    private void fixProjectMappingUsers(ApplicationUser loggedInUser,
                                        ProjectMappingItemBean mappingBean) {
        // For reporter/assignees, if they do not exist, create them
        if (mappingBean.getReporterUser() != null &&
            fUserManager.getUserByName(mappingBean.getReporterUser().getName()) ==
            null) {
            createUserByKey(loggedInUser, mappingBean.getReporterUser());
        }
        if (mappingBean.getAssigneeUser() != null &&
            fUserManager.getUserByName(mappingBean.getAssigneeUser().getName()) ==
            null) {
            createUserByKey(loggedInUser, mappingBean.getAssigneeUser());
        }
        // Watcher sets are checked member by member, so each missing watcher becomes its own
        // account and a failure affects only that watcher's message.
        if (mappingBean.getWatcherUsers() != null) {
            Set<JEMHUserBean> watcherUsers = mappingBean.getWatcherUsers();
            for (JEMHUserBean user : watcherUsers) {
                ApplicationUser userByKey =
                                            fUserManager.getUserByName(user.getName());
                if (userByKey == null) {
                    createUserByKey(loggedInUser, user);
                }
            }
        }

        List<ProjectDomainMappingBean> domMapList =
                                                    mappingBean.getProjectDomainMappings();
        if (domMapList != null) {
            for (ProjectDomainMappingBean domMappingBean : domMapList) {
                if (domMappingBean.getAssigneeUser() != null &&
                    fUserManager.getUserByName(domMappingBean.getAssigneeUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, domMappingBean.getAssigneeUser());
                }
                if (domMappingBean.getReporterUser() != null &&
                    fUserManager.getUserByName(domMappingBean.getReporterUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, domMappingBean.getReporterUser());
                }
                if (domMappingBean.getWatcherUsers() != null) {
                    Set<JEMHUserBean> watcherUsers = domMappingBean.getWatcherUsers();
                    for (JEMHUserBean user : watcherUsers) {
                        ApplicationUser userByKey =
                                                    fUserManager.getUserByName(user.getName());
                        if (userByKey == null) {
                            createUserByKey(loggedInUser, user);
                        }
                    }
                }
            }
        }

        List<ProjectGroupMappingBean> groupMapList =
                                                     mappingBean.getProjectGroupMappings();
        if (groupMapList != null) {
            for (ProjectGroupMappingBean groupMappingBean : groupMapList) {
                if (groupMappingBean.getAssigneeUser() != null &&
                    fUserManager.getUserByName(groupMappingBean.getAssigneeUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, groupMappingBean.getAssigneeUser());
                }
                if (groupMappingBean.getReporterUser() != null &&
                    fUserManager.getUserByName(groupMappingBean.getReporterUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, groupMappingBean.getReporterUser());
                }
                if (groupMappingBean.getWatcherUsers() != null) {
                    Set<JEMHUserBean> watcherUsers =
                                                     groupMappingBean.getWatcherUsers();
                    for (JEMHUserBean user : watcherUsers) {
                        ApplicationUser userByKey =
                                                    fUserManager.getUserByName(user.getName());
                        if (userByKey == null) {
                            createUserByKey(loggedInUser, user);
                        }
                    }
                }
            }
        }

        List<ProjectKeywordMappingBean> kwMapList =
                                                    mappingBean.getProjectKeywordMappings();
        if (kwMapList != null) {
            for (ProjectKeywordMappingBean kwMappingBean : kwMapList) {
                if (kwMappingBean.getAssigneeUser() != null &&
                    fUserManager.getUserByName(kwMappingBean.getAssigneeUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, kwMappingBean.getAssigneeUser());
                }
                if (kwMappingBean.getReporterUser() != null &&
                    fUserManager.getUserByName(kwMappingBean.getReporterUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, kwMappingBean.getReporterUser());
                }
                if (kwMappingBean.getWatcherUsers() != null) {
                    Set<JEMHUserBean> watcherUsers = kwMappingBean.getWatcherUsers();
                    for (JEMHUserBean user : watcherUsers) {
                        ApplicationUser userByKey =
                                                    fUserManager.getUserByName(user.getName());
                        if (userByKey == null) {
                            createUserByKey(loggedInUser, user);
                        }
                    }
                }
            }
        }

        List<ProjectScriptMappingBean> scriptMapList =
                                                       mappingBean.getProjectScriptMappings();
        if (scriptMapList != null) {
            for (ProjectScriptMappingBean scriptMappingBean : scriptMapList) {
                if (scriptMappingBean.getAssigneeUser() != null &&
                    fUserManager.getUserByName(scriptMappingBean.getAssigneeUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, scriptMappingBean.getAssigneeUser());
                }
                if (scriptMappingBean.getReporterUser() != null &&
                    fUserManager.getUserByName(scriptMappingBean.getReporterUser().getName()) ==
                    null) {
                    createUserByKey(loggedInUser, scriptMappingBean.getReporterUser());
                }
                if (scriptMappingBean.getWatcherUsers() != null) {
                    Set<JEMHUserBean> watcherUsers =
                                                     scriptMappingBean.getWatcherUsers();
                    for (JEMHUserBean user : watcherUsers) {
                        ApplicationUser userByKey =
                                                    fUserManager.getUserByName(user.getName());
                        if (userByKey == null) {
                            createUserByKey(loggedInUser, user);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the group named by each group sub-mapping when getGroup finds none; unlike the
     * auto-join list in fixUserRoles, both successes and failures here reach the collector.
     */
    private void fixProjectMappingGroupMappings(ProjectMappingItemBean mappingBean) {
        if (mappingBean != null) {
            // Simply create the groups
            List<ProjectGroupMappingBean> groupMapList =
                                                         mappingBean.getProjectGroupMappings();
            if (groupMapList != null) {
                for (ProjectGroupMappingBean groupMappingBean : groupMapList) {
                    String aGroup = groupMappingBean.getGroup();

                    // Each group is looked up before creating, so a group named by several
                    // sub-mappings is created once and later mentions find it.
                    Group groupObj = fGroupManager.getGroup(aGroup);
                    if (groupObj == null) {
                        try {
                            fGroupManager.createGroup(aGroup);
                            fMessageCollector.add("Group[" + aGroup + "] created");
                        } catch (OperationNotPermittedException | InvalidGroupException e) {
                            LOG.error("Could not create group", e);
                            fMessageCollector.add("Group[" + aGroup +
                                                  "] not created due to: " +
                                                  e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the same mapping tree as createIssueTypesAsNeeded but for priority names;
     * createPriorityIfNotExist returns at once for null, so no checks are needed here.
     */
    public void fixPriority() {
        List<ProjectMappingItemBean> mappingList = fConfigBean.getProjectMappings();
        if (mappingList != null) {
            for (ProjectMappingItemBean mapping : mappingList) {
                createPriorityIfNotExist(mapping.getPriority());

                List<ProjectDomainMappingBean> domMapList =
                                                            mapping.getProjectDomainMappings();
                if (domMapList != null) {
                    for (ProjectDomainMappingBean domMapping : domMapList) {
                        createPriorityIfNotExist(domMapping.getPriority());
                    }
                }

                List<ProjectGroupMappingBean> groupMapList =
                                                             mapping.getProjectGroupMappings();
                if (groupMapList != null) {
                    for (ProjectGroupMappingBean groupMapping : groupMapList) {
                        createPriorityIfNotExist(groupMapping.getPriority());
                    }
                }

                List<ProjectKeywordMappingBean> kwMapList =
                                                            mapping.getProjectKeywordMappings();
                if (kwMapList != null) {
                    for (ProjectKeywordMappingBean kwMapping : kwMapList) {
                        createPriorityIfNotExist(kwMapping.getPriority());
                    }
                }

                List<ProjectScriptMappingBean> scriptMapList =
                                                               mapping.getProjectScriptMappings();
                if (scriptMapList != null) {
                    for (ProjectScriptMappingBean scriptMappingBean : scriptMapList) {
                        createPriorityIfNotExist(scriptMappingBean.getPriority());
                    }
                }
            }
        }

    }

    /**
     * Compares names ignoring case, so "high" reuses an existing "High". The priorities are
     * scanned again on every call, so a priority created for one mapping is found by the next
     * mapping naming it and is not created twice.
     */
    private void createPriorityIfNotExist(String wantedPrio) {
        Priority p = null;
        if (wantedPrio == null) {
            return;
        }

        Collection<Priority> all = ComponentAccessor.getConstantsManager().getPriorities();
        for (Iterator<Priority> iterator = all.iterator(); iterator.hasNext();) {
            Priority priority = iterator.next();
            if (priority.getName().equalsIgnoreCase(wantedPrio)) {
                p = priority;
                break;
            }
        }
        if (p == null) {
            // Create if missing, styled like the default priority
            PriorityManager pm =
                                 ComponentAccessor.getComponent(PriorityManager.class);

            Priority defaultPrio = ComponentAccessor.getConstantsManager().getDefaultPriority();

            pm.createPriority(wantedPrio, AUTO_CREATED_BY_JEMH, defaultPrio.getIconUrl(),
                              defaultPrio.getStatusColor());

            fMessageCollector.add("Priority[" + wantedPrio + "] created");
        }
    }

    /**
     * The project is fetched with getProjectObjByKey, not the IgnoreCase variant used by
     * createProjectIfNotExist. When no such project exists relatedProj is null, and only global
     * fields, or any same-typed field for mappings without a key, can match in
     * createRequiredCustomFieldIfNeeded.
     */
    private void createProjectMappingCustomFieldsIfMissing() {
        // each mapping bean
        // CHECK CF IDs that are set are valid
        // CHECK Default values for "fields"
        List<ProjectMappingItemBean> mappingList = fConfigBean.getProjectMappings();
        if (mappingList != null) {
            for (ProjectMappingItemBean projMappingBean : mappingList) {
                // Relative project will be used when looking for matching CF later
                Project relatedProj =
                                      fProjectManager.getProjectObjByKey(projMappingBean.getProjectKey());
                // Mapping-level defaults are checked first, then those of the domain, group,
                // keyword and script sub-mappings, all against the parent mapping's project.
                List<CustomFieldDefaultItemBean> projMappingCustomFieldDefaults =
                                                                                  projMappingBean.getCustomFields();
                if (projMappingCustomFieldDefaults != null) {
                    handleProjectMappingCFCreation(projMappingBean,
                                                   projMappingCustomFieldDefaults,
                                                   relatedProj);
                }

                List<ProjectDomainMappingBean> domMapList =
                                                            projMappingBean.getProjectDomainMappings();
                if (domMapList != null) {
                    for (ProjectDomainMappingBean domMapBean : domMapList) {
                        List<CustomFieldDefaultItemBean> domainMappingCustomFieldDefaults =
                                                                                            domMapBean.getCustomFields();
                        if (domainMappingCustomFieldDefaults != null) {
                            handleProjectMappingCFCreation(projMappingBean,
                                                           domainMappingCustomFieldDefaults,
                                                           relatedProj);
                        }
                    }
                }
                List<ProjectGroupMappingBean> groupMapList =
                                                             projMappingBean.getProjectGroupMappings();
                if (groupMapList != null) {
                    for (ProjectGroupMappingBean groupMappingBean : groupMapList) {
                        List<CustomFieldDefaultItemBean> groupMappingCustomFieldDefaults =
                                                                                           groupMappingBean.getCustomFields();
                        if (groupMappingCustomFieldDefaults != null) {
                            handleProjectMappingCFCreation(projMappingBean,
                                                           groupMappingCustomFieldDefaults,
                                                           relatedProj);
                        }
                    }
                }
                List<ProjectKeywordMappingBean> kwMapList =
                                                            projMappingBean.getProjectKeywordMappings();
                if (kwMapList != null) {
                    for (ProjectKeywordMappingBean kwMappingBean : kwMapList) {
                        List<CustomFieldDefaultItemBean> keywordMappingCustomFieldDefaults =
                                                                                             kwMappingBean.getCustomFields();
                        if (keywordMappingCustomFieldDefaults != null) {
                            handleProjectMappingCFCreation(projMappingBean,
                                                           keywordMappingCustomFieldDefaults,
                                                           relatedProj);
                        }
                    }
                }
                List<ProjectScriptMappingBean> scMapList =
                                                           projMappingBean.getProjectScriptMappings();
                if (scMapList != null) {
                    for (ProjectScriptMappingBean psmBean : scMapList) {
                        List<CustomFieldDefaultItemBean> scriptMappingCustomFieldDefaults =
                                                                                            psmBean.getCustomFields();
                        if (scriptMappingCustomFieldDefaults != null) {
                            handleProjectMappingCFCreation(projMappingBean,
                                                           scriptMappingCustomFieldDefaults,
                                                           relatedProj);
                        }
                    }
                }

            }
        }
    }

    /**
     * Each default is handled on its own; a default whose field cannot be matched or created keeps
     * its XML id.
     */
    private void handleProjectMappingCFCreation(ProjectMappingItemBean projMapBean,
                                                List<CustomFieldDefaultItemBean> cfdBeans,
                                                Project relatedProj) {
        if (cfdBeans != null) {
            for (CustomFieldDefaultItemBean aCFDItemBean : cfdBeans) {
                createRequiredCustomFieldIfNeeded(aCFDItemBean, projMapBean, relatedProj);

            }
        }
    }

    /**
     * A same-named field matches when its type key equals the default's exactly and it is usable
     * for the mapping: it applies to all projects, the mapping has no project key, or the field is
     * tied to relatedProj. The first match wins and its id replaces the XML id when they differ;
     * otherwise a global field is created and its id replaces the XML id.
     */
    public void createRequiredCustomFieldIfNeeded( CustomFieldDefaultItemBean cfDefBean,
                                                   ProjectMappingItemBean projMapBean,
                                                   Project relatedProj ) {
        // For each custom field default, check if we have the relevant custom field
        // If we have any custom field that matches, update custom field bean's ID
        // in case it doesn't match and we're dealing with a different name
        // If we don't have a field that matches, create one.
        // We expect the names in custom-field defaults to be absolutely match-able,
        // just like how we do with standard projects and issue Types
        String name = cfDefBean.getName();
        String systemFieldType = cfDefBean.getSystemFieldType();
        Collection<CustomField> customFieldsWithSameName =
                                                           fCustomFieldManager.getCustomFieldObjectsByName(name);
        Iterator<CustomField> iterator = customFieldsWithSameName.iterator();

        while (iterator.hasNext()) {
            CustomField customField = iterator.next();
            // Example: a default named "Region" with a select type key, where "Region" exists as a
            // select field limited to project OTHER and the mapping's project is ABC; that field
            // fails the project test, so unless another field matches, a new global "Region" field
            // is created.
            if (customField.getCustomFieldType().getKey().equals(systemFieldType) &&
                (customField.isAllProjects() || projMapBean.getProjectKey() == null ||
                 customField.getAssociatedProjectObjects().contains(relatedProj))) {
                String xmlId = cfDefBean.getSystemFieldId();
                // The comparison ignores case, so an XML id differing from the local id only in
                // letter case is kept as written.
                if (!xmlId.equalsIgnoreCase(customField.getId())) {
                    // Set to correct id so that we can match when we resolve CFDefaults
                    cfDefBean.setSystemFieldId(customField.getId());
                    String msg =
                                 "PM[" +
                             (projMapBean.getProjectKey() != null ? projMapBean.getProjectKey() :
                                     "(null)") + "] " + "CF[" +
                             cfDefBean.getSystemFieldId() + ", type=" +
                             cfDefBean.getCustomFieldValueType() + "]" +
                             " matched to [id=" + customField.getId() + ", type=" +
                             customField.getCustomFieldType().getName() + "]";
                    LOG.info(msg);
                    fMessageCollector.add(msg);
                } // else Our target ID matches what we want, win
                return;
            }
        }
        // If we've reached this point we have not found a matching CustomField
        // So, make one.
        try {
            // Set JiraContexts properly
            ArrayList<JiraContextNode> jcn = new ArrayList<JiraContextNode>();
            jcn.add(GlobalIssueContext.getInstance());
            // We need to set this to the proper custom field type
            CustomFieldType<?, ?> matchedType = null;

            List<CustomFieldType<?, ?>> allCFTypes =
                                                     fCustomFieldManager.getCustomFieldTypes();
            for (Iterator<CustomFieldType<?, ?>> typeIterator =
                                                              allCFTypes.iterator(); typeIterator.hasNext();) {
                CustomFieldType<?, ?> customFieldType = typeIterator.next();
                // Here the type key is compared ignoring case, whereas the matching loop above
                // compares it exactly; the first registered type that matches is used.
                if (customFieldType.getKey().equalsIgnoreCase(systemFieldType)) {
                    matchedType = customFieldType;
                    break;
                }
            }
            // With no registered type of that key, such as a type from a plugin absent here,
            // nothing is created and the default keeps its XML id.
            if (matchedType != null) {
                CustomField createdCf =
                                        fCustomFieldManager.createCustomField(name,
                                                                              AUTO_CREATED_BY_JEMH,
                                                                              matchedType,
                                                                              fCustomFieldManager.getDefaultSearcher(matchedType),
                                                                              jcn,
                                                                              new ArrayList<IssueType>());
                associateCustomFieldWithScreen(createdCf);
                setGlobalContext(createdCf);

                cfDefBean.setSystemFieldId(createdCf.getId()); // ensure the new CF id
                                                               // override what was said
                String msg =
                             "CF[" + createdCf.getName() + "]" + " created " + "[id=" +
                         createdCf.getId() + ", type=" + matchedType.getName() + "]" +
                         " in global project scope";
                fMessageCollector.add(msg);
                LOG.info(msg);
            } else {
                String msg =
                             "CF[" + name + "] not created, " +
                         "due to missing type [" + systemFieldType + "]";
                LOG.warn(msg);
                fMessageCollector.add(msg);
            }
        } catch (GenericEntityException e) {
            // creation failure is only logged; processing continues without the CF
            LOG.error(e.getLocalizedMessage(), e);
        }
    }
}
