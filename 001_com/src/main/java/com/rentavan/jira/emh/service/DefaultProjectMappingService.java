/*
 * Checks and creates project mappings for a profile, and turns exported mapping beans into summary
 * beans for list display. validateCreate runs five checks that each add errors to one shared
 * validation result, and some of them rewrite the issue type or priority on the creation bean. The
 * bean is attached to the result only when the result reports valid. createProjectMapping takes
 * that result and persists a new mapping with an email config, demoting the existing default if
 * asked. It resolves issue type and priority names either from Jira's global lists or from the
 * chosen project, then returns an exported bean. Validation reads profiles through the cache
 * manager, while creation reads and writes entities through the active objects service.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingListBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.support.EMHCustomFieldHelper;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.ui.JemhStaticAccessorImpl;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultProjectMappingService implements ProjectMappingService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultProjectMappingService.class);

    /**
     * Passed as the first argument to ProfileExporter.projectMappingEntityToBean when the created
     * entity is converted to the bean returned to the caller.
     */
    private static final boolean IS_FOR_UI_CONFIG = false;
    /**
     * Key meaning that no project is chosen, compared ignoring case everywhere. When it is used,
     * issue types and priorities are checked against Jira's global lists rather than a project's,
     * and the request type check is skipped. convertPmItemToListBeans also shows this value in
     * place of a null project key.
     */
    private static final String NONE_OPTION = "(none)";

    /**
     * Active objects store used to load profile entities and to create, save and delete mapping,
     * email config and custom field default entities.
     */
    private final IJEMHActiveObjectService fAos;
    private final ProjectManager fProjectManager;
    private final APIAccessor fApiAccessor;
    private final JiraDataAccessor fJiraDataAccessor;
    private final JiraStaticAccessor fJiraStaticAccessor;
    /**
     * Profile bean cache used to look up profiles by ID. Validation and list conversion read from
     * here rather than from fAos.
     */
    private final IJEMHCacheManager fCacheManager;

    @Autowired
    public DefaultProjectMappingService(final IJEMHActiveObjectService jemhActiveObjectService, @ComponentImport ProjectManager projectManager, final APIAccessor apiAccessor, final JiraStaticAccessor jiraStaticAccessor, final JiraDataAccessor jiraDataAccessor, final IJEMHCacheManager cacheManager) {
        this.fAos = jemhActiveObjectService;
        this.fProjectManager = projectManager;
        this.fApiAccessor = apiAccessor;
        this.fJiraStaticAccessor = jiraStaticAccessor;
        this.fJiraDataAccessor = jiraDataAccessor;
        this.fCacheManager = cacheManager;
    }

    @Override
    public ProjectMappingCreationValidationResult validateCreate(final ProjectMappingCreationBean creationBean) {
        ProjectMappingCreationValidationResult validationResult = new ProjectMappingCreationValidationResult();
        if (creationBean != null) {
            validateProfileId(creationBean, validationResult);
            validateProjectKey(creationBean, validationResult);
            validateIssueType(creationBean, validationResult);
            validatePriority(creationBean, validationResult);
            validateRequestType(creationBean, validationResult);

            // createProjectMapping reads the bean back from here, so an invalid result carries no
            // bean to create from.
            if (validationResult.isValid()) {
                validationResult.setValidatedCreationBean(creationBean);
            }

        } else {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Creation bean was missing"));
        }
        return validationResult;
    }

    /**
     * Adds an error when the cache has no profile for the bean's profile ID;
     * doesPmAlreadyExistForProfile repeats the same lookup.
     */
    private void validateProfileId(final ProjectMappingCreationBean creationBean, final ProjectMappingCreationValidationResult validationResult) {
        int profileId = creationBean.getProfileId();
        ProfileBean matchingProfile = fCacheManager.getProfile(profileId);
        if (matchingProfile == null) {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile with ID: " + profileId + "was not found."));
        }
    }

    /**
     * A null key is an error and the "(none)" key passes without any lookup. Any other key must
     * name an existing project. Unless the mapping is to become the default, no existing
     * non-default mapping in the profile may use the same key.
     */
    private void validateProjectKey(final ProjectMappingCreationBean creationBean, final ProjectMappingCreationValidationResult validationResult) {
        String projectKey = creationBean.getProjectKey();
        if (projectKey != null) {
            if (!projectKey.equalsIgnoreCase(NONE_OPTION)) {
                Project matchingProject = fProjectManager.getProjectByCurrentKey(projectKey);
                if (matchingProject == null) {
                    validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project with key [" + projectKey + "] was not found."));
                } else if (doesPmAlreadyExistForProfile(creationBean, projectKey)) {
                    validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile already has a non-default Project Mapping with the Project key: [" + projectKey + "]"));
                }
            }
        } else {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project key is required for Project Mapping creation."));
        }
    }

    /**
     * Returns false at once when the new mapping is to be the default, so a new default may share
     * a project key with an existing non-default mapping. Otherwise it scans the cached profile's
     * mappings, skipping default ones and those without a key, and compares keys ignoring case. A
     * missing profile or configuration gives false; validateProfileId reports the missing profile.
     */
    private boolean doesPmAlreadyExistForProfile(final ProjectMappingCreationBean pmcb, final String projectKey) {
        boolean existingPmForProj = false;
        if (!pmcb.isMakeDefault()) {
            int profileId = pmcb.getProfileId();
            ProfileBean matchingProfile = fCacheManager.getProfile(profileId);
            if (matchingProfile != null) {
                ConfigurationBean profileConfig = matchingProfile.getConfiguration();
                if (profileConfig != null) {
                    List<ProjectMappingItemBean> pms = profileConfig.getProjectMappings();
                    for (ProjectMappingItemBean pmib : pms) {
                        if (!pmib.isDefault()) {
                            if (pmib.getProjectKey() != null) {
                                if (pmib.getProjectKey().equalsIgnoreCase(projectKey)) {
                                    existingPmForProj = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return existingPmForProj;
    }

    /**
     * The issue type must be given as an ID and is compared exactly, case included. For "(none)"
     * the global issue type list is searched; otherwise only the project's issue types are
     * searched. An unknown project adds its own error and stops here, without touching the bean.
     */
    private void validateIssueType(final ProjectMappingCreationBean creationBean, final ProjectMappingCreationValidationResult validationResult) {
        String issueTypeId = creationBean.getIssueType();
        String projectKey = creationBean.getProjectKey();
        if (issueTypeId == null) {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Issue Type is required."));
        } else if (projectKey == null) {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project key is required."));
        } else {
            // This empty list is always replaced by one of the branches below before the loop
            // runs.
            Collection<IssueType> issueTypes = new ArrayList<>();
            if (projectKey.equalsIgnoreCase(NONE_OPTION)) {
                issueTypes = fJiraDataAccessor.getIssueTypes();
            } else {
                Project matchingProject = fProjectManager.getProjectByCurrentKey(projectKey);
                if (matchingProject != null) {
                    issueTypes = matchingProject.getIssueTypes();
                } else {
                    validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project with key [" + projectKey + "] was not found."));
                    return;
                }
            }
            IssueType matchingIssueType = null;
            // The first issue type whose ID equals the requested string wins; names are not
            // considered here.
            for (IssueType issueType : issueTypes) {
                if (issueType.getId().equals(issueTypeId)) {
                    matchingIssueType = issueType;
                    break;
                }
            }
            if (matchingIssueType == null) {
                validationResult.addError(new FormMessage(FormMessageType.ERROR, "Issue Type with ID: " + issueTypeId + " is not valid for project: " + projectKey));
            } else {
                // Writes back the matched ID, which equals the input because the match was by
                // equal ID.
                creationBean.setIssueType(matchingIssueType.getId());
            }
        }
    }

    /**
     * The priority is accepted by exact ID or exact name. For "(none)" Jira's global priority list
     * is searched. For a real project, findPriority limits the search to priorities in the
     * project's priority scheme. An unknown project adds an error and returns early.
     */
    private void validatePriority(final ProjectMappingCreationBean creationBean, final ProjectMappingCreationValidationResult validationResult) {
        String priority = creationBean.getPriority();
        String projectKey = creationBean.getProjectKey();
        if (priority == null) {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Priority is required."));
        } else if (projectKey == null) {
            validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project key is required."));
        } else {
            Priority priorityObj = null;
            if (projectKey.equalsIgnoreCase(NONE_OPTION)) {
                Collection<Priority> priorities = fJiraDataAccessor.getPriorities();
                for (Priority priorityObject : priorities) {
                    if ((priorityObject.getId() != null && priorityObject.getId().equals(priority)) ||
                            (priorityObject.getName() != null && priorityObject.getName().equals(priority))) {
                        priorityObj = priorityObject;
                        break;
                    }
                }
            } else {
                Project matchingProject = fProjectManager.getProjectByCurrentKey(projectKey);
                if (matchingProject != null) {
                    priorityObj = findPriority(matchingProject, priority);
                } else {
                    validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project with key [" + projectKey + "] was not found."));
                    return;
                }
            }
            if (priorityObj == null) {
                validationResult.addError(new FormMessage(FormMessageType.ERROR, "Priority with name: " + priority + "is not valid for project: " + projectKey));
            } else {
                // Stores the original string, which may be a name or an ID; createProjectMapping
                // resolves it again later.
                creationBean.setPriority(priority);
            }
        }
    }

    /**
     * Runs only when a real project and a non-empty request type are given, and non-service-desk
     * projects pass without checks. For service desk projects the JSM API must be available, and
     * the key must match one of the project's request types. On a match, the bean's issue type is
     * overwritten with the project issue type whose ID equals the request type's issue type ID.
     * For example, issue type ID 10002 becomes "10002" if the project has it.
     */
    private void validateRequestType(final ProjectMappingCreationBean creationBean, final ProjectMappingCreationValidationResult validationResult) {
        String requestType = creationBean.getCustomerRequestType();
        String projectKey = creationBean.getProjectKey();
        if (projectKey != null && !projectKey.equalsIgnoreCase(NONE_OPTION)) {
            if (requestType != null && !requestType.isEmpty()) {
                Project matchingProject = fProjectManager.getProjectByCurrentKey(projectKey);
                if (matchingProject == null) {
                    validationResult.addError(new FormMessage(FormMessageType.ERROR, "Project with key [" + projectKey + "] was not found."));
                    return;
                }
                if (EMHProjectAuthUtils.isJSDProject(matchingProject)) {
                    IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
                    if (jsdApi == null) {
                        validationResult.addError(new FormMessage(FormMessageType.ERROR, "JSM API error, unable to validate Request Type."));
                        return;
                    }
                    boolean validRequestType = false;
                    List<RequestTypeBean> projectRequestTypes = jsdApi.getRequestTypesForProject(matchingProject);
                    // A null list is treated like an empty one, so the request type ends up
                    // reported as not validated.
                    if (projectRequestTypes != null) {
                        for (RequestTypeBean requestTypeBean : projectRequestTypes) {
                            if (requestTypeBean.getKey().equals(requestType)) {
                                Collection<IssueType> issueTypes = matchingProject.getIssueTypes();
                                for (IssueType issueType : issueTypes) {
                                    if (issueType.getId().equals(String.valueOf(requestTypeBean.getIssueTypeId()))) {
                                        creationBean.setIssueType(issueType.getId());
                                        break;
                                    }
                                }
                                // The request type counts as valid even if no project issue type
                                // matched its issue type ID; the issue type written by
                                // validateIssueType is then kept.
                                validRequestType = true;
                                break;
                            }
                        }
                    }
                    if (!validRequestType) {
                        validationResult.addError(new FormMessage(FormMessageType.ERROR, "Request Type [" + requestType + "] could not be validated."));
                    }
                }
            }
        }
    }

    @Override
    public ProjectMappingCreationResult createProjectMapping(final ProjectMappingCreationValidationResult validationResult) {
        ProjectMappingCreationResult creationResult = new ProjectMappingCreationResult();
        if (validationResult != null) {
            if (validationResult.isValid()) {
                ProjectMappingCreationBean validatedCreationBean = validationResult.getValidatedCreationBean();
                // The profile entity is expected to exist because validation found this profile ID
                // in the cache.
                JEMHConfigEntity configEntity = fAos.getProfileById(validatedCreationBean.getProfileId()).getConfiguration();

                //Create a Project Mapping
                JEMHProjectMappingEntity createdProjectMapping = fAos.createProjectConfiguration();

                //Always create email config
                JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
                // The email config is linked to the new mapping and saved right away, before the
                // mapping itself is saved below.
                emailConfig.setProjectMapping(createdProjectMapping);
                emailConfig.save();

                //Sort out default replacement if required
                if (validatedCreationBean.isMakeDefault()) {
                    replaceDefaultProjectMapping(configEntity);
                    createdProjectMapping.setDefault(true);
                } else {
                    createdProjectMapping.setDefault(false);
                }

                //Now fix up the project key and resolve proper issue type entity
                createdProjectMapping.setConfiguration(configEntity);
                // Not null here, because validation rejects a null project key before a valid
                // result can exist.
                String chosenProjectKey = validatedCreationBean.getProjectKey();

                //Set the Issue type and Priority obtained from the chosen project.
                String chosenIssueType = validatedCreationBean.getIssueType();
                String chosenPriority = validatedCreationBean.getPriority();
                IssueType issueType = null;
                Priority priority = null;

                //If no selected project then work issue type / priority values out manually.
                if (chosenProjectKey.equalsIgnoreCase(NONE_OPTION)) {
                    //Set the Issue type  from the default option
                    final Collection<IssueType> allIssueTypes = fJiraDataAccessor.getIssueTypes();
                    // For "(none)" the issue type and priority are matched ignoring case, against
                    // either name or ID. This is looser than the exact ID match in
                    // validateIssueType. The project key on the entity is left unset on this path.
                    for (IssueType issueTypeObject : allIssueTypes) {
                        String issueTypeObjectName = issueTypeObject.getName();
                        String issueTypeObjectId = issueTypeObject.getId();
                        // For each element the name is tested before the ID, and the first element
                        // that matches either one is taken.
                        if ((issueTypeObjectName != null && issueTypeObjectName.equalsIgnoreCase(chosenIssueType)) ||
                                (issueTypeObjectId != null && issueTypeObjectId.equalsIgnoreCase(chosenIssueType))) {
                            issueType = issueTypeObject;
                            break;
                        }
                    }

                    //Set the Priority from the default option
                    final Collection<Priority> allPriorities = fJiraDataAccessor.getPriorities();
                    for (Priority priorityObject : allPriorities) {
                        String priorityObjectName = priorityObject.getName();
                        String priorityObjectId = priorityObject.getId();
                        if ((priorityObjectName != null && priorityObjectName.equalsIgnoreCase(chosenPriority)) ||
                                (priorityObjectId != null && priorityObjectId.equalsIgnoreCase(chosenPriority))) {
                            priority = priorityObject;
                            break;
                        }
                    }
                } else {
                    // The project key is stored only on this path, so "(none)" mappings are saved
                    // with a null key. convertPmItemToListBeans later shows that null key as
                    // "(none)".
                    createdProjectMapping.setProjectKey(chosenProjectKey);
                    // This looks the project up with getProjectObjByKey, while validation used
                    // getProjectByCurrentKey.
                    Project project = fProjectManager.getProjectObjByKey(chosenProjectKey);
                    issueType = findIssueType(project, validatedCreationBean.getIssueType());
                    priority = findPriority(project, validatedCreationBean.getPriority());

                    //Only enable the Customer Request Type after a Project has been selected
                    if (!(validatedCreationBean.getCustomerRequestType() == null || validatedCreationBean.getCustomerRequestType().isEmpty())) {
                        // Only mappings for a real project get a request type default, stored as a
                        // custom field default on the mapping.
                        fixupCustomerRequestType(validatedCreationBean, createdProjectMapping, creationResult);
                    }
                }

                // The entity stores names, not IDs. When a lookup finds nothing, the field is
                // simply left unset and no error is added.
                if (issueType != null) {
                    createdProjectMapping.setIssueType(issueType.getName());
                }
                if (priority != null) {
                    createdProjectMapping.setPriority(priority.getName());
                }

                //Finish up
                fAos.saveJEMHConfigEntity(createdProjectMapping, configEntity.getJEMHProfileEntity());

                //All good, return the short bean version for UI list display
                //Project mapping evaluation strategy prior to PM matching required for bean assembly
                boolean evaluationIsByPriority = ((configEntity.getProjectMappingEvalStrategy() != null) &&
                        (configEntity.getProjectMappingEvalStrategy().equalsIgnoreCase(IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name())));
                // The exporter is told whether the profile evaluates mappings by rule priority.
                // That is true only when the strategy equals rulePriority ignoring case; a null
                // strategy counts as false.
                ProjectMappingItemBean projectMappingBean = ProfileExporter.projectMappingEntityToBean(IS_FOR_UI_CONFIG, createdProjectMapping, fAos, evaluationIsByPriority);
                // The result can hold both this bean and an error added by
                // fixupCustomerRequestType, because a missing request type field does not stop
                // creation.
                creationResult.setCreatedProjectMappingBean(projectMappingBean);
            } else {
                creationResult.addError(new FormMessage(FormMessageType.ERROR, "Valid validation result is required to create a Project Mapping."));
            }
        } else {
            creationResult.addError(new FormMessage(FormMessageType.ERROR, "Validation result is required to create a Project Mapping."));
        }
        return creationResult;
    }

    /**
     * Looks up the first custom field of the service desk origin type. It then creates a custom
     * field default on the new mapping, with the request type key as the default value. If no such
     * field exists, an error is added to the creation result, but the mapping is still saved and
     * returned without the default.
     */
    private void fixupCustomerRequestType(final ProjectMappingCreationBean validatedCreationBean, JEMHProjectMappingEntity createdProjectMapping,
                                          final ProjectMappingCreationResult creationResult) {
        String requestType = validatedCreationBean.getCustomerRequestType();
        final CustomField requestTypeCf = EMHCustomFieldHelper.getFirstCfOfType("com.atlassian.servicedesk:vp-origin");
        if (requestTypeCf != null) {
            JEMHProjectCfDefault cfDefault = fAos.createProjectCustomField(createdProjectMapping, null, null);
            cfDefault.setCustomFieldId(requestTypeCf.getId());
            cfDefault.setCustomFieldDefault(requestType);
            cfDefault.save();
        } else {
            creationResult.addError(new FormMessage(FormMessageType.ERROR, "Error locating Request Type Custom Field, is JSM installed?"));
        }
    }

    /**
     * Finds the first mapping flagged as default. If it has a project key and a non-default
     * mapping for the same project exists, the old default loses its key. Either way it is then
     * unflagged and saved as an ordinary mapping. For example, a default and a non-default mapping
     * both for ABC leave the old default keyless and non-default. A default with no key is deleted
     * instead. Nothing happens if there is no default.
     */
    private void replaceDefaultProjectMapping(final JEMHConfigEntity jemhConfigEntity) {
        JEMHProjectMappingEntity currentDefaultPm = null;
        JEMHProjectMappingEntity[] projectMappingEntities = jemhConfigEntity.getProjectMappings();
        for (JEMHProjectMappingEntity jemhProjectMappingEntity : projectMappingEntities) {
            if (jemhProjectMappingEntity.isDefault()) {
                LOG.info("Replacing Default mapping associated to Project: " + jemhProjectMappingEntity.getProjectKey());
                currentDefaultPm = jemhProjectMappingEntity;
                break;
            }
        }
        if (currentDefaultPm != null) {
            String currentDefaultPmProjectKey = currentDefaultPm.getProjectKey();
            if (currentDefaultPmProjectKey != null) {
                // Only non-default mappings are compared, and keys are compared ignoring case; the
                // first match clears the key and ends the scan.
                for (JEMHProjectMappingEntity jemhProjectMappingEntity : projectMappingEntities) {
                    if (!jemhProjectMappingEntity.isDefault()) {
                        if (jemhProjectMappingEntity.getProjectKey() != null && jemhProjectMappingEntity.getProjectKey().equalsIgnoreCase(currentDefaultPmProjectKey)) {
                            LOG.info("Unmapping Default mapping associated to Project: " + jemhProjectMappingEntity.getProjectKey());
                            currentDefaultPm.setProjectKey(null);
                            break;
                        }
                    }
                }
                currentDefaultPm.setDefault(false);
                // The saved change attaches to the profile entity that owns the configuration, as
                // the new mapping does in createProjectMapping.
                fAos.saveJEMHConfigEntity(currentDefaultPm, jemhConfigEntity.getJEMHProfileEntity());
            } else {
                //An orphaned  Default PM. Delete it.
                fAos.delete(currentDefaultPm);
                LOG.info("Deleting current default Project Mapping as it had no Project associated and is being replaced.");
            }
        }
    }

    @Override
    public IssueType findIssueType(final Project project, final String chosenIssueType) {
        IssueType issueType = null;
        if (project != null) {
            Collection<IssueType> projectIssueTypes = project.getIssueTypes();
            for (IssueType issueTypeObj : projectIssueTypes) {
                if ((issueTypeObj.getId() != null && issueTypeObj.getId().equals(chosenIssueType)) ||
                        (issueTypeObj.getName() != null && issueTypeObj.getName().equals(chosenIssueType))) {
                    LOG.info("Found issue type");
                    issueType = issueTypeObj;
                    break;
                }
            }
        }
        return issueType;
    }

    @Override
    public Priority findPriority(final Project project, final String chosenPriorityName) {
        Priority priority = null;
        final PrioritySchemeManager psm = fJiraStaticAccessor.getPrioritySchemeManager();

        final FieldConfig scheme = psm.getFieldConfigForDefaultMapping(psm.getScheme(project));
        final Collection<Priority> possiblePriorities = psm.getPrioritiesFromIds(psm.getOptions(scheme));
        for (Priority priorityObj : possiblePriorities) {
            if ((priorityObj.getId() != null && priorityObj.getId().equals(chosenPriorityName)) ||
                    (priorityObj.getName() != null && priorityObj.getName().equals(chosenPriorityName))) {
                LOG.info("Found priority");
                priority = priorityObj;
                break;
            }
        }
        return priority;
    }

    @Override
    public boolean isJsdProject(final String projectKey) {
        boolean isJsd = false;
        Project project = fProjectManager.getProjectObjByKey(projectKey);
        if (project != null) {
            isJsd = EMHProjectAuthUtils.isJSDProject(project);
        }
        return isJsd;
    }

    @Override
    public List<String> getRequestTypesForIssueType(final String projectKey, final String issueTypeId) {
        List<String> associatedRequestTypes = new ArrayList<>();
        if (projectKey != null) {
            Project matchingProject = fProjectManager.getProjectByCurrentKey(projectKey);
            if (matchingProject != null) {
                if (EMHProjectAuthUtils.isJSDProject(matchingProject)) {
                    IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
                    if (jsdApi != null) {
                        final List<RequestTypeBean> projectRequestTypes = jsdApi.getRequestTypesForProject(matchingProject);
                        if (projectRequestTypes != null) {
                            for (RequestTypeBean requestTypeBean : projectRequestTypes) {
                                long requestTypeIssueTypeId = requestTypeBean.getIssueTypeId();
                                String stringRequestTypeIssueTypeId = Long.toString(requestTypeIssueTypeId);
                                if (stringRequestTypeIssueTypeId.equalsIgnoreCase(issueTypeId)) {
                                    if (requestTypeBean.getName() != null) {
                                        associatedRequestTypes.add(requestTypeBean.getName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return associatedRequestTypes;
    }

    @Override
    public List<ProjectMappingListBean> convertPmItemToListBeans(final int profileId, final List<ProjectMappingItemBean> projectMappingItemBeans) {
        List<ProjectMappingListBean> projectMappingListBeans = new ArrayList<>();
        for (ProjectMappingItemBean pmib : projectMappingItemBeans) {
            int id = pmib.getId();
            String projectKey = (pmib.getProjectKey() != null) ? pmib.getProjectKey() : NONE_OPTION;
            // The avatar is requested even for the "(none)" key; a null URI becomes an empty
            // string.
            URI projectImageUri = fJiraDataAccessor.getProjectAvatarUri(projectKey);
            String projectImageSrc = (projectImageUri != null) ? projectImageUri.toString() : "";
            boolean isDefault = pmib.isDefault();
            boolean isArchived = false;
            // Archived status is checked only for real project keys; "(none)" entries are never
            // archived.
            if (!projectKey.equalsIgnoreCase(NONE_OPTION)) {
                Project project = fProjectManager.getProjectObjByKey(projectKey);
                isArchived = EMHProjectAuthUtils.isArchivedProject(project);
            }
            int advisoryCount = 0;
            // The profile is looked up again for every item. If it is missing from the cache, the
            // advisory count stays zero.
            ProfileBean profile = fCacheManager.getProfile(profileId);
            if (profile != null) {
                advisoryCount = JemhStaticAccessorImpl.getInstance().getAdviceManager().getSpecificMappingsAdvisoriesCount(id, profile);
            }
            // Each child collection that is null counts as zero rules.
            int cfDefaultsCount = (pmib.getCustomFields() != null) ? pmib.getCustomFields().size() : 0;
            int domainRulesCount = (pmib.getProjectDomainMappings() != null) ? pmib.getProjectDomainMappings().size() : 0;
            int groupRulesCount = (pmib.getProjectGroupMappings() != null) ? pmib.getProjectGroupMappings().size() : 0;
            int keywordRulesCount = (pmib.getProjectKeywordMappings() != null) ? pmib.getProjectKeywordMappings().size() : 0;
            int scriptRulesCount = (pmib.getProjectScriptMappings() != null) ? pmib.getProjectScriptMappings().size() : 0;

            ProjectMappingListBean pmlb = new ProjectMappingListBean(id, projectKey, projectImageSrc, isDefault,
                    isArchived, advisoryCount, cfDefaultsCount, domainRulesCount, groupRulesCount,
                    keywordRulesCount, scriptRulesCount);

            projectMappingListBeans.add(pmlb);
        }
        return projectMappingListBeans;
    }
}
