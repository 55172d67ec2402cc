/*
 * Turns exported profile bean trees back into persisted JEMH entities. It can build a brand-new
 * profile with restoreSingleProfile, or overwrite an existing one in place with updateProfile and
 * updateProfileGroup. Creation runs top-down: the profile entity is saved, then the configuration
 * entity, then each child collection (catch addresses, custom field selections, pre-processing
 * tasks, aliases, filters, project mappings with their rules, field processors, auto-labelling),
 * and last the settings of whichever field processors were just restored. Updates delete the
 * existing children of a configuration and reuse the same rehydrate methods to rebuild them.
 * Exported user names are resolved to local user keys, custom fields are matched by name, type and
 * id, and several text values are reversed from Base64. Progress goes to the shared fMonitor and
 * notes for the user collect in fMessages; both keep their state across calls on one instance.
 */
package com.rentavan.jira.emh.ui.ao.export;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.export.beans.AliasItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelConfigBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ColonSuffixFPBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldDefaultItemBean;
import com.rentavan.jira.emh.api.export.beans.CustomFieldSelectionBean;
import com.rentavan.jira.emh.api.export.beans.FieldProcessorItemBean;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.LDAPConfigItemBean;
import com.rentavan.jira.emh.api.export.beans.MsgFilterItemBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
import com.rentavan.jira.emh.api.export.beans.ProfileImportFixBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectEmailConfigBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingBodyDelimRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingCleanupRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.export.beans.PropertyItemBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.ScriptFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.IScriptRunnerDetector;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsAudience;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsCondition;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.SysOutProgressMonitor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAliasEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelIgnoreEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAutoLabelSubstEntity;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHColonSuffixFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEnabledMsgFilterEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosRelatedPhraseEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPreProcTaskEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectBodyDelimiterRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCfDefault;
import com.rentavan.jira.emh.ui.ao.JEMHProjectCleanupRegexpEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectDomainMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectGroupMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectKeywordMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectScriptMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWorkflowRuleEntity;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Imports exported JEMH email configuration profiles, recreating their persistent entities in the system.
 */
public class ProfileImporter
{
    /**
     * Shared logger; NOOP_LISTENER also routes every progress error here, so errors are still
     * recorded when no real monitor is supplied.
     */
    private final static Logger LOG = Logger.getLogger(ProfileImporter.class);
    /**
     * Persistence service through which every entity in this class is created, looked up and
     * deleted; each rehydrate method asks it for a fresh entity, fills it and then calls save() on
     * it.
     */
    private final IJEMHActiveObjectService fAos;
    /**
     * Used only by the two custom field matchers to fetch every custom field carrying the exported
     * name before filtering by type, id and project.
     */
    private final CustomFieldManager fCustomFieldManager;
    /**
     * Resolves a project mapping's project key to a Project so getValidCustomFieldForMapping can
     * test whether a custom field is associated with that project.
     */
    private final JiraDataAccessor fJiraDataAccessor;

    /**
     * Supplies the list of installed message filter providers, used only when an import carries no
     * filter list at all.
     */
    private final JEMHModuleFactory fModuleFactory;
    /**
     * Gives the current user, whose key is stamped as creator on new entities and used as the
     * substitute privileged or reporter user when the exported one is not found.
     */
    private final JiraAuthenticationContext fJac;
    /**
     * Notes for the user about skipped or substituted items. The LinkedHashSet keeps them in the
     * order added and drops exact duplicates; nothing in this class clears it, so messages pile up
     * across every import made with one instance.
     */
    private final Set<String> fMessages = new LinkedHashSet<String>();
    /**
     * Read once at the end of updateProfile to copy the freshly computed advisories of the saved
     * profile back into the caller's bean.
     */
    private final IJEMHCacheManager fJemhCacheManager;
	/**
	 * Set from the bean on each restore and read only by the minimum-version check that follows
	 * it.
	 */
	private int fProfileVersion;
    
    /**
     * Default monitor that discards all progress callbacks; only addError does anything, passing
     * the text to the logger at error level.
     */
    private static final IProgressMonitor NOOP_LISTENER = new IProgressMonitor() {

        @Override
        public void setTasksTotal(int size) {
        }

        @Override
        public void setStageComplete() {
        }

        @Override
        public void setStage(String stage) {
        }

        @Override
        public void setCurrentOperation(String name) {
        }

        @Override
        public void setOperationTasksTotal(int size) {
        }

        @Override
        public void setOperationTasksComplete(int completed) {
        }

        @Override
        public void addError(String str) {
            LOG.error(str);
        }
    };
    /**
     * Current progress sink for every rehydrate step. restoreSingleProfile replaces it when given
     * a non-null monitor, and the replacement stays in place for later calls on the same instance,
     * including updateProfile, which never sets it itself.
     */
    private IProgressMonitor fMonitor = NOOP_LISTENER;

    /**
     * Both the custom field manager and the Jira data accessor are pulled from the accessor once
     * here and kept, so later lookups never return to the accessor.
     */
    public ProfileImporter(
            final JEMHModuleFactory factory,
            final IJEMHActiveObjectService aos,
            final JiraStaticAccessor accessor,
            final @ComponentImport JiraAuthenticationContext jac,
            final IJEMHCacheManager jemhCacheManager)
    {
        this.fModuleFactory = factory;
        this.fAos = aos;
        this.fCustomFieldManager = accessor.getCustomFieldManager();
        this.fJiraDataAccessor = accessor.getJiraDataAccessor();
        this.fJac = jac;
        this.fJemhCacheManager = jemhCacheManager;
    }

    /**
     * Import a single profile with all fix options enabled and no progress reporting.
     */
    public JEMHProfileEntity restoreSingleProfile(final ProfileBean profile) throws JAXBException, ProfileVersionMismatchException
    {
        // Passing NOOP_LISTENER, which is non-null, replaces any monitor set by an earlier call,
        // so this call and any later update on the instance report nowhere.
        return restoreSingleProfile(profile, new ProfileImportFixBean(true, true, true, true), NOOP_LISTENER);
    }
    public JEMHProfileEntity restoreSingleProfile(final ProfileBean profile, ProfileImportFixBean fixBean, final SysOutProgressMonitor sysOutProgressMonitor) 
    		throws JAXBException, ProfileVersionMismatchException
    {
    	return restoreSingleProfile(profile, fixBean, NOOP_LISTENER);
    }
    /**
     * Builds a whole new profile from the bean and returns its entity. A null profile or a null
     * configuration ends in JAXBException, and a profile version below 11 ends in
     * ProfileVersionMismatchException; both checks run before any entity is created, so rejected
     * input persists nothing.
     */
    public JEMHProfileEntity restoreSingleProfile(final ProfileBean profile, ProfileImportFixBean fixBean, final IProgressMonitor monitor) 
    		throws JAXBException, ProfileVersionMismatchException
    {
    	// A null monitor keeps whatever monitor the instance already holds, rather than falling
    	// back to NOOP_LISTENER.
    	if(monitor != null)
    		fMonitor = monitor;
    	
        JEMHProfileEntity profileEntity = null;
        if(profile != null && profile.getConfiguration() != null) {
    		this.fProfileVersion = profile.getVersion();
    		// Exports older than version 11 are refused outright. No conversion path exists in
    		// this class, so older beans could not be mapped onto the current entities.
    		if (fProfileVersion < 11) {
    			LOG.info("Profile Import failed (version: "+fProfileVersion+", must be at least: "+11+")");
    			throw new ProfileVersionMismatchException("JEMH Profile is version "+fProfileVersion+", generated from < Jira 9.0, JEMH 4.0+ is only compatible with exports from JEMH 4.0+ / Jira 9.x");
    		}
            // The new entity's id is written back into the caller's bean so the same bean can
            // later be passed to updateProfile, which finds the entity through getProfileId.
            profileEntity = fAos.createProfile();
            profile.setProfileId(profileEntity.getID());
            profileEntity.setName(profile.getName());
            profileEntity.setDescription(profile.getDescription());
            profileEntity.setReadiness(profile.getReadiness());
            // Revision is only copied when the export carries one, so an absent revision leaves
            // the entity's own value untouched instead of overwriting it with null.
            if (profile.getRevision() != null)
                profileEntity.setRevision(profile.getRevision());
            profileEntity.setApiEnabled(profile.isApiEnabled());
            profileEntity.setGroupKey(profile.getGroupKey());
            profileEntity.setGroupOrder(profile.getGroupOrder());
            profileEntity.setGroupDefault(profile.isGroupDefault());
            profileEntity.setProcessOutcomesToIgnore(profile.getProcessOutcomesToIgnore());
            profileEntity.setGroupOutcomeControlEnabled(profile.isGroupOutcomeControlEnabled());
            // The creator is the importing user's key, or "anonymous" when no user is logged in,
            // and the creation time is the moment of import, not the time recorded in the export.
            profileEntity.setCreatedBy(getLoggedInUserkey());
            profileEntity.setCreated(new Timestamp(System.currentTimeMillis()));
            // The profile is saved before the configuration is created because the configuration
            // entity is linked to it on the next lines.
            profileEntity.save();

            final ConfigurationBean profileConfigBean = profile.getConfiguration();
            final JEMHConfigEntity configEntity = fAos.createJEMHConfigEntity();
            configEntity.setJEMHProfileEntity(profileEntity);

            // rehydrateConfiguration ends by saving the configuration, so it must run first: that
            // save gives the entity the id copied into the bean on the next line and lets every
            // later child entity be linked to a persisted configuration.
            rehydrateConfiguration(configEntity, profileConfigBean, fixBean);
            profile.getConfiguration().setConfigId(configEntity.getID());
            rehydrateCatchAddresses(configEntity, profileConfigBean);
            // Selections whose custom field cannot be matched locally are only logged, so the
            // matching entity property stays unset rather than the import failing.
            rehydrateConfigCFSelections(configEntity, profileConfigBean, fixBean);
            rehydratePreProcTasks(configEntity, profileConfigBean.getPreProcTasks());
            rehydrateAliases(configEntity, profileConfigBean.getAliases());
            rehydrateMessageFilters(configEntity, profileConfigBean.getMessageFilters());
            // Project mappings come before field processors but neither depends on the other; what
            // does depend on order is the per-processor loop below, which reads the field
            // processor entities created on the next line.
            rehydrateProjectMappings(configEntity, profileConfigBean);
            rehydrateFieldProcessorConfig(configEntity, profileConfigBean.getFieldProcessors());
            rehydrateAutoLabelling(configEntity, profileConfigBean.getAutoLabelConfig());

            // Restore the processor-specific configuration of each enabled field processor.
            final JEMHFieldProcessorEntity[] enabledFieldProcessors = configEntity.getEnabledFieldProcessors();
            // Only the processor names regexp, colonsuffix, nagios and script have extra settings;
            // any other enabled processor is passed over. Each match copies the settings from the
            // bean, so a bean listing the same processor twice would restore its settings twice.
            for(int i = 0; i < enabledFieldProcessors.length; i++)
            {
                final String fpName = enabledFieldProcessors[i].getName();
                if(fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name())) {
                    rehydrateRegexpFPConfig(configEntity, profileConfigBean.getRegexpProcConfig());
                }
                else if(fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name())) {
                    rehydrateColonSuffixFPConfig(configEntity, profileConfigBean.getColonSuffixConfiguration());
                }
                else if(fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name())) {
                    rehydrateNagiosFPConfig(configEntity, profileConfigBean.getNagiosConfiguration());
                }
                else if(fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name())) {
                    rehydrateScriptFPConfig(configEntity, profileConfigBean.getScriptConfiguration());
                }
            }
            // Final save goes through the service with the profile as well, instead of calling
            // save() on the configuration alone.
            fAos.saveJEMHConfigEntity(configEntity, profileEntity);
        }
        else
        {
            // Reached when the bean or its configuration is null, which is treated as an
            // unmarshalling failure so callers handle it like a bad file.
            throw new JAXBException("Failed to rehydrate Profile data, marshaller returned empty profile or configuraiton.");
        }

        return profileEntity;
    }

    /**
     * Creates one body delimiter regexp entity per bean, each linked to the mapping and saved at
     * once. A null list adds nothing, and the list order is the order of creation.
     */
    private void rehydrateBodyDelimiterExpressions(JEMHProjectMappingEntity pm,
			List<ProjectMappingBodyDelimRegexpBean> regexpList) {
		if(regexpList != null) {
			Iterator<ProjectMappingBodyDelimRegexpBean> iterator = regexpList.iterator();
			while (iterator.hasNext()) {
				final ProjectMappingBodyDelimRegexpBean aRegexpBean = iterator.next();
				final JEMHProjectBodyDelimiterRegexpEntity e = fAos.createProjectMappingBodyDelimiterRegexp(aRegexpBean.getRegexp(), aRegexpBean.isUseOnCreate(), aRegexpBean.isUseOnComment());
				e.setProjectMapping(pm);
				e.save();
			}
		}
	}

    private void rehydrateCleanupExpressions(JEMHProjectMappingEntity pm,
			List<ProjectMappingCleanupRegexpBean> regexpList) {
		if(regexpList != null) {
			Iterator<ProjectMappingCleanupRegexpBean> iterator = regexpList.iterator();
			while (iterator.hasNext()) {
				final ProjectMappingCleanupRegexpBean aRegexpBean= iterator.next();
				// The exported type string is turned into a CleanupType with valueOf, so a name
				// that is not in the enum throws and stops the import at this point, with the
				// entities already saved left in place.
				final JEMHProjectCleanupRegexpEntity e = fAos.createProjectMappingCleanupRegexp(aRegexpBean.getRegexp(), IJEMHDataTypes.CleanupType.valueOf(aRegexpBean.getType()));
				e.setProjectMapping(pm);
				e.save();
			}
		}
	}

	/**
     * Copies the custom field selections of the persistent entity into the bean.
     */
    public void applyConfigCFSelections(final ConfigurationBean config, final JEMHConfigEntity c)
    {
        // Copies in the opposite direction to rehydrateConfigCFSelections: raw custom field ids go
        // from entity to bean with no lookup or validation.
        config.setAssignJiraUserNameCF(c.getAssignJiraUserNameCF());
        config.setAssignJiraUserEmailCF(c.getAssignJiraUserEmailCF());
        config.setAssignNonJiraUserNameCF(c.getAssignNonJiraUserNameCF());
        config.setAssignNonJiraUserEmailCF(c.getAssignNonJiraUserEmailCF());
        config.setCCHandlingNonJiraUsersCF(c.getCCHandlingNonJiraUsersCF());
        config.setCCHandlingJiraUsersCF(c.getCCHandlingJiraUsersCF());
        config.setCCEmailAddressesCF(c.getCCEmailAddressesCF());
        config.setEmailSentDateCF(c.getEmailSentDateCF());
    }
    
    /**
     * Resolves each exported custom field selection to a local custom field and stores that
     * field's id in the entity property chosen by the JEMH field key. The id written is the local
     * one, so a field matched only by name and type gets its new id, not the exported one.
     */
    public void rehydrateConfigCFSelections(final JEMHConfigEntity config, final ConfigurationBean profileConfigBean, ProfileImportFixBean fixBean)
    {
    	final List<CustomFieldSelectionBean> configCFSelections = profileConfigBean.getCustomFieldSelections();
    	if (configCFSelections != null) {
	        for (Iterator iterator = configCFSelections.iterator(); iterator.hasNext();) {
	        	final CustomFieldSelectionBean customFieldSelectionBean = (CustomFieldSelectionBean) iterator.next();
	            final String jemhFieldKey = customFieldSelectionBean.getJemhFieldKey();
	            final String systemName = customFieldSelectionBean.getName();
                final String systemID = customFieldSelectionBean.getSystemFieldId();
                final String systemFieldType = customFieldSelectionBean.getSystemFieldType();
                // Matching needs the exported id, name and type together; see getValidCustomField
                // for the exact-then-relaxed order.
                final CustomField matchedField = getValidCustomField(systemID, systemName, systemFieldType);
                if(matchedField != null) {
                    final String cfId = matchedField.getId();
                    // Switching on a String throws NullPointerException for a null key, and any
                    // key not listed below reaches the default case; both end the import. A key is
                    // checked only once its field has matched, so an unknown key whose field is
                    // missing just goes to the log.
                    switch(jemhFieldKey) {
	            	case "jiraUserSenderNameCF":
	                    config.setAssignJiraUserNameCF(cfId);
	                    break;
	            	case "jiraUserSenderEmailCF":
	                    config.setAssignJiraUserEmailCF(cfId);
	                    break;
	            	case "nonJiraUserSenderNameCF":
	                    config.setAssignNonJiraUserNameCF(cfId);
	                    break;
	            	case "nonJiraUserSenderEmailCF":
	                    config.setAssignNonJiraUserEmailCF(cfId);
	                    break;
	            	case "jiraUserRecipientCF":
	                    config.setCCHandlingJiraUsersCF(cfId);
	                    break;
	            	case "nonJiraUserRecipientEmailCF":
	                    config.setCCHandlingNonJiraUsersCF(cfId);
	                    break;
	            	case "ccHeaderRecipientCF":
	                    config.setCCEmailAddressesCF(cfId);
	                    break;
	            	case "emailSentDateCF":
	                    config.setEmailSentDateCF(cfId);
	                    break;
                    default:
                        	throw new IllegalStateException("Unexpected jemh field key: "+customFieldSelectionBean.getJemhFieldKey()+", please log a support issue");
                    }
                } else {
		    // An unmatched field leaves the related property at whatever rehydrateConfiguration or
		    // an earlier state gave it; the import carries on.
		    LOG.info("CF not found [name="+systemName+", id="+systemID+", fieldType="+systemFieldType+"], deferring fixup until after import");
                }
	        }
    	}
    }

    /**
     * Recreates each pre-processing task and its key/value properties under the configuration. A
     * null task list or a null property list adds nothing, and each property entity is saved as
     * soon as it is linked to its task.
     */
    public void rehydratePreProcTasks(final JEMHConfigEntity config,
            final List<PreProcTaskItemBean> preProcTaskList)
    {
        if(preProcTaskList != null) {
            for (final Iterator iterator = preProcTaskList.iterator(); iterator.hasNext();) {
                final PreProcTaskItemBean preProcTaskItemBean = (PreProcTaskItemBean) iterator.next();
                final String preProcTaskKey = preProcTaskItemBean.getKey();
                final JEMHPreProcTaskEntity e = fAos.createPreProcTask(config, preProcTaskItemBean.getKey(), null);
                final List<PropertyItemBean> properties = preProcTaskItemBean.getProperties();
                if(properties != null) {
                    for (final Iterator iterator2 = properties.iterator(); iterator2.hasNext();) {
                        final PropertyItemBean pib = (PropertyItemBean) iterator2.next();
                        final String propertyKey = pib.getKey();
                        final String propertyValue = pib.getValue();

                        String entityValueToUse = null;
                        // A value is decoded only when it is non-null, contains no space character
                        // and the exporter reports that this task/property pair is encoded. A
                        // value with a space in it is therefore always stored as written.
                        if(propertyValue != null && (propertyValue.indexOf((int) ' ') == -1) && ProfileExporter.isPreProcTaskKeyNeedsEncoding(preProcTaskKey, propertyKey))
                        {
                            entityValueToUse = new String(
                                    Base64.decodeBase64(propertyValue.getBytes(UTF_8)),
                                    UTF_8);
                        }
                        else
                        {
                            entityValueToUse = propertyValue;
                        }
                        final JEMHPropertyEntity p = fAos.createProperty(propertyKey, entityValueToUse);
                        p.setPreProcTask(e);
                        p.save();
                    }
                }
            }
        }
    }

    /**
     * Recreates every regexp field processor configuration and its field mappings. Index i walks
     * the array in step with the bean list, so entry i always matches the i-th bean and its
     * mappings can point back at regexpConfigEntities[i].
     */
    public void rehydrateRegexpFPConfig(final JEMHConfigEntity config, final List<RegexpProcConfigBean> regexpProcConfig)
    {
        if(regexpProcConfig != null) {
            final JEMHRegexpConfigurationEntity[] regexpConfigEntities = new JEMHRegexpConfigurationEntity[regexpProcConfig.size()];
            int i = 0;
            for (final Iterator iterator = regexpProcConfig.iterator(); iterator.hasNext();) {
                final RegexpProcConfigBean regexpProcConfigBean = (RegexpProcConfigBean) iterator.next();
                regexpConfigEntities[i] = fAos.createRegexpFPConfigEntity();
                regexpConfigEntities[i].setConfiguration(config);
                
                // A null name leaves the entity's own value instead of setting null.
                if(regexpProcConfigBean.getName() != null) {
                    regexpConfigEntities[i].setName(regexpProcConfigBean.getName());
                }
                regexpConfigEntities[i].setCreatedBy(getLoggedInUserkey());
                regexpConfigEntities[i].setCreated(new Timestamp(System.currentTimeMillis()));
                regexpConfigEntities[i].setKeyMatchMany(regexpProcConfigBean.isKeyMatchMany());
                regexpConfigEntities[i].setMatchMany(regexpProcConfigBean.isMatchMany());
                regexpConfigEntities[i].setRequireValueMatch(regexpProcConfigBean.isRequireValueMatch());

                // Prefer the system field id of the CF selection when present, else the plain CF id.
                if(regexpProcConfigBean.getIssueAssociationCFSelection() != null) {
                    // The selection object is preferred because it carries the system field id
                    // captured at export; beans without it fall back to the plain id field.
                    final CustomFieldSelectionBean cfSel = regexpProcConfigBean.getIssueAssociationCFSelection();
                    regexpConfigEntities[i].setIssueAssociationCfId(cfSel.getSystemFieldId());
                }
                else
                {
                    regexpConfigEntities[i].setIssueAssociationCfId(regexpProcConfigBean.getIssueAssociationCfId());
                }

                // An absent value type means regexp. A present one goes through valueOf, so an
                // unknown name throws.
                if(regexpProcConfigBean.getValueType() != null) {
                    regexpConfigEntities[i].setValueType(JEMHRegexpConfigurationEntity.ValueType.valueOf(regexpProcConfigBean.getValueType()));
                }
                else {
                    regexpConfigEntities[i].setValueType(JEMHRegexpConfigurationEntity.ValueType.regexp);
                }

                // The value script is always taken to be Base64 and decoded, with no space check
                // like the one the script processor uses.
                if(regexpProcConfigBean.getValueScript() != null) {
                    final String str = regexpProcConfigBean.getValueScript();
                    if(str != null) {
                        final String decoded = new String(
                                Base64.decodeBase64(regexpProcConfigBean.getValueScript().getBytes(UTF_8)),
                                UTF_8);
                        regexpConfigEntities[i].setValueScript(decoded);
                    }
                }

                // A missing script type defaults to velocity; language and engine are copied as
                // they stand, null included.
                regexpConfigEntities[i].setScriptType(regexpProcConfigBean.getScriptType() != null ?
                        regexpProcConfigBean.getScriptType() : JEMHRegexpConfigurationEntity.ScriptType.velocity.name());
                regexpConfigEntities[i].setLanguage(regexpProcConfigBean.getScriptLanguage());
                regexpConfigEntities[i].setEngine(regexpProcConfigBean.getScriptEngine());


                regexpConfigEntities[i].setValueRegexp(regexpProcConfigBean.getValueRegexp());
                regexpConfigEntities[i].setSearchInSubject(regexpProcConfigBean.isSearchInSubject());
                regexpConfigEntities[i].setUnquotedSubject(regexpProcConfigBean.isUnquotedSubject());
                regexpConfigEntities[i].setUnquotedBody(regexpProcConfigBean.isUnquotedBody());
                regexpConfigEntities[i].setProjects(regexpProcConfigBean.getProjects());
                regexpConfigEntities[i].setAllowProjectMappings(regexpProcConfigBean.isAllowProjectMappings());
                regexpConfigEntities[i].setToAddress(regexpProcConfigBean.getToAddress());
                regexpConfigEntities[i].setFromAddress(regexpProcConfigBean.getFromAddress());
                regexpConfigEntities[i].setResolvedStatuses(regexpProcConfigBean.getResolvedStatuses());

                // The reporter is looked up by exported name; when no local user has that name,
                // the raw name is stored in place of a key so the reference survives for later
                // correction.
                if(regexpProcConfigBean.getReporterUser() != null) {
                    ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(regexpProcConfigBean.getReporterUser().getName());
                    regexpConfigEntities[i].setReporter(user != null ? user.getKey() : regexpProcConfigBean.getReporterUser().getName());
                }
                else {
                    // Within this else branch the reporter bean is always null, so this lookup by
                    // key then name is not reached.
                    JEMHUserBean reporterUser = regexpProcConfigBean.getReporterUser();
                    if(reporterUser != null) {
                        ApplicationUser tgtUser = ComponentAccessor.getUserManager().getUserByKey(reporterUser.getKey());
                        if(tgtUser == null)
                            tgtUser = ComponentAccessor.getUserManager().getUserByName(reporterUser.getName());
                        if(tgtUser != null)
                            regexpConfigEntities[i].setReporter(tgtUser.getKey());
                        else
                            LOG.info("No regexp reporter found for: [key="+reporterUser.getKey()+", name="+reporterUser.getName()+"]");
                    }
                }
                regexpConfigEntities[i].setUseElection(regexpProcConfigBean.isUseElection());

                // A null body type leaves the entity's own setting; a non-null one must name a
                // BodyContentType constant or valueOf throws.
                final String bodyType = regexpProcConfigBean.getSelectBodyType();
                if(bodyType != null)
                    regexpConfigEntities[i].setSelectBodyType(JEMHRegexpConfigurationEntity.BodyContentType.valueOf(bodyType));

                // Test case email is stored decoded, through decodeB64Data.
                if(regexpProcConfigBean.getTestCaseEmail() != null)
                    regexpConfigEntities[i].setTestCaseEmail(decodeB64Data(regexpProcConfigBean.getTestCaseEmail()));

                regexpConfigEntities[i].setExpectedValue(regexpProcConfigBean.getExpectedValue());
                // The regexp configuration is saved before its field mappings are built because
                // each mapping is linked to it.
                regexpConfigEntities[i].save();

                // A null mapping list means the configuration is kept with no field mappings. Each
                // mapping missing applyOn defaults to createAndcomment, and each is stamped with
                // the current user and time.
                final List<RegexpFieldProcMappingBean> mappedFields = regexpProcConfigBean.getFieldMappings();
                if(mappedFields != null) {
                    final JEMHRegexpFieldMappingEntity[] regexpFieldMappingEntities = new JEMHRegexpFieldMappingEntity[mappedFields.size()];
                    int j = 0;
                    for (final Iterator iterator2 = mappedFields.iterator(); iterator2.hasNext();) {
                        final RegexpFieldProcMappingBean regexpFieldProcMappingBean = (RegexpFieldProcMappingBean) iterator2.next();
                        final JEMHRegexpFieldMappingEntity fieldMappingEntity = fAos.createRegexpFPFieldMappingEntity();
                        regexpFieldMappingEntities[j] = fieldMappingEntity;
                        fieldMappingEntity.setFieldName(regexpFieldProcMappingBean.getFieldName());
                        fieldMappingEntity.setContentRegexp(regexpFieldProcMappingBean.getContentRegexp());
                        fieldMappingEntity.setSearchInSubject(regexpFieldProcMappingBean.isSearchInSubject());
                        fieldMappingEntity.setQuotedSubject(regexpFieldProcMappingBean.isQuotedSubject());
                        fieldMappingEntity.setQuotedBody(regexpFieldProcMappingBean.isQuotedBody());
                        fieldMappingEntity.setApplyOn(regexpFieldProcMappingBean.getApplyOn() != null ?
                                regexpFieldProcMappingBean.getApplyOn() : JEMHRegexpFieldMappingEntity.APPLY_ON.createAndcomment.name());
                        fieldMappingEntity.setTestCaseExpects(regexpFieldProcMappingBean.getTestCaseExpects());
                        fieldMappingEntity.setCreatedBy(getLoggedInUserkey());
                        fieldMappingEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                        fieldMappingEntity.setRegexpConfig(regexpConfigEntities[i]);
                        fieldMappingEntity.save();
                        j++;
                    }
                }
                // Moves to the next array slot only after the current configuration and all its
                // mappings are saved.
                i++;
            }
        }
    }
    /**
     * Utility method to reverse base-64 encoding on imported profile data, if present
     */
    public static String decodeB64Data(final String str)
    {
        // Returns null for null input. Any other input is taken to be Base64 and decoded as UTF-8
        // with no check that it is encoded, unlike the space test in the script paths.
        String restored = null;
        if(str != null)
        {
            restored = new String(
                    Base64.decodeBase64(str.getBytes(UTF_8)),
                    UTF_8);
        }
        return restored;
    }

    /**
     * At most one colon suffix entity is created per call; a null bean creates nothing, so the
     * processor then has no stored settings.
     */
    public void rehydrateColonSuffixFPConfig(final JEMHConfigEntity config, final ColonSuffixFPBean fpBean)
    {
        if(fpBean != null)
        {
            final JEMHColonSuffixFPEntity entity = fAos.createColonSuffixConfigEntity();
            entity.setMultilineDisabled(fpBean.isMultilineDisabled());
            entity.setCreatedBy(getLoggedInUserkey());
            entity.setCreated(new Timestamp(System.currentTimeMillis()));
            entity.setConfiguration(config);
            entity.save();
        }
    }

    /**
     * Rebuilds the single script field processor setting. The engine comes from the export if
     * present; failing that it is derived from the language through the installed engines; with
     * neither, only a warning is logged and the engine stays unset.
     */
    public void rehydrateScriptFPConfig(final JEMHConfigEntity config, final ScriptFPConfigBean fp)
    {
        if(fp != null) {
            final JEMHScriptFPEntity scriptConfigEntity = fAos.createScriptConfigEntity(null);
            scriptConfigEntity.setLanguage(fp.getLanguage());
            if(fp.getEngine() != null) {
                scriptConfigEntity.setEngine(fp.getEngine());
            } else if(fp.getLanguage() != null) {
                String assumedEngine = getRelatedEngineFromLanguage(fp.getLanguage());
                scriptConfigEntity.setEngine(assumedEngine);
            } else {
                LOG.warn("No language or Engine detected when importing profile");
            }
            if(fp.getScript() != null) {
                try {
                    String raw = fp.getScript();
                    // Scripts containing a space are taken as plain text. Anything without a space
                    // is decoded as Base64, so a one-word script with no spaces would also go
                    // through the decoder.
                    if(raw.indexOf((int) ' ') == -1) {
		                final byte[] decoded = Base64.decodeBase64(raw.getBytes());
		                final String decodedScript = new String(decoded, UTF_8);
		                scriptConfigEntity.setScript(decodedScript);
                    } else {
                        scriptConfigEntity.setScript(raw);
                    }
                } catch (Exception e) {
                    // Any failure while decoding falls back to storing the exported text
                    // unchanged, so the import keeps going with the raw value.
                    LOG.info("failed to decode base64, falling back to just settings whats there (as-is text)");
                    scriptConfigEntity.setScript(fp.getScript());
                }
            }
            scriptConfigEntity.setDescription(fp.getDescription());
            scriptConfigEntity.setConfiguration(config);
            scriptConfigEntity.save();
        }
    }
    /**
     * Returns the engine of the first installed engine whose language equals the given one exactly
     * (case-sensitive). The list is sorted by lowercase language and that sort is stable, so for
     * one language the System entries come before ScriptRunner ones. No match, or any failure
     * while listing engines, gives null.
     */
    private String getRelatedEngineFromLanguage(final String language) {
		try {
			final List<ScriptBean> installedScriptEngines = getInstalledScriptEngines();
			for(ScriptBean installedScriptEngine : installedScriptEngines) {
				if(installedScriptEngine.getLanguage().equals(language) ) {
					return installedScriptEngine.getEngine();
				}
			}
		} catch (Exception e) {
			LOG.error("Error attempting to retrieve Script Engines for ScriptFP export, for unknown engine with language: "+language);
		}
		return null;
    }
    /**
     * Lists engines from the JVM/Jira class loader and, when present, from ScriptRunner's loader,
     * then sorts them by lowercase language. The thread context class loader is saved first and
     * restored in finally; an exception raised during listing is held until after the restore and
     * then rethrown, so the thread never keeps a foreign loader.
     */
    private List<ScriptBean> getInstalledScriptEngines() throws Exception {
		Exception ex = null;
    	final ArrayList<ScriptBean> scriptBeans = new ArrayList<ScriptBean>();
    	final ClassLoader old = Thread.currentThread().getContextClassLoader();
    	try {
        	// First, idenfity the core jvm/jira classes for script engines
	        listAvailableScriptEngines(
	                scriptBeans,
	                UserManager.class.getClassLoader(),
	                "System");
	        
	        // A second listing adds the engines visible through the ScriptRunner loader, tagged
	        // with source "ScriptRunner"; the same engine can therefore appear once per source.
	        if(isScriptRunnerInstalled()) {
	        	listAvailableScriptEngines(
	                scriptBeans,
	                getScriptRunnerGroovyClassLoader(),
	                "ScriptRunner");
	        }
	        scriptBeans.sort(Comparator.comparing(o -> o.getLanguage().toLowerCase()));
    	} catch (Exception e) {
    		ex = e;
    	} finally {
    		Thread.currentThread().setContextClassLoader(old);
    	}
    	if(ex != null) {
    		throw ex;
    	}
    	return scriptBeans;
    }
	/**
	 * Adds one ScriptBean per engine factory that the given loader exposes, tagged with the source
	 * label. Factory names are joined into the aliases text: names ["a", "b"] give "a, b"; an
	 * empty or null name list leaves aliases unset.
	 */
	private void listAvailableScriptEngines(final ArrayList<ScriptBean> scriptBeans, final ClassLoader cl, final String source)
    {
		Thread.currentThread().setContextClassLoader(cl); // Need to make sure the TCCL is set appropriately
		// The no-argument ScriptEngineManager finds factories through the thread context class
		// loader, which is why the loader is switched on the line above.
		ScriptEngineManager m = new ScriptEngineManager();
		List<ScriptEngineFactory> engineFactories = m.getEngineFactories();
		for (final ScriptEngineFactory aFactory : engineFactories) {
			final ScriptBean b = new ScriptBean();
			b.setLanguage(aFactory.getLanguageName());
			b.setLanguageVer(aFactory.getLanguageVersion());
			b.setEngine(aFactory.getEngineName());
			b.setVersion(aFactory.getEngineVersion());
			b.setFactory(aFactory);
			b.setSource(source);
			if(aFactory.getNames() != null && !aFactory.getNames().isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for(final Iterator<String> aliasIter=aFactory.getNames().iterator();aliasIter.hasNext();) {
					sb.append(aliasIter.next());
					if(aliasIter.hasNext()) sb.append(", ");
				}
				b.setAliases(sb.toString());
			}
			scriptBeans.add(b);
		}
    }
	/**
	 * The result depends only on whether the detector class can be loaded and instantiated; any
	 * Exception or Error, such as a missing class, gives false.
	 */
	private boolean isScriptRunnerInstalled()
    {
        boolean available = false;
        try
        {
            // Make sure we can also instantiate the class
            final Object o = Class.forName("com.rentavan.jira.emh.engine.support.api.ScriptRunnerDetector").newInstance();
            if(o != null) {
                LOG.debug("ScriptRunner detected");
                available = true;
            }
            else {
                LOG.debug("ScriptRunner NOT detected");
                available = true;
            }
        }
        catch(Exception | Error e)
        {
            // Version without ScriptRunner integration
            LOG.debug("ScriptRunner NOT detected : "+e.getLocalizedMessage());
        }
        return available;
    }
    /**
     * Returns the loader reported by the detector, or the loader of the Jira UserManager class
     * when the detector cannot be loaded or reports null, so callers always get a non-null loader.
     */
    private ClassLoader getScriptRunnerGroovyClassLoader()
    {
        ClassLoader cl = null;
        try
        {
            // Make sure we can also instantiate the class
            final Object o = Class.forName("com.rentavan.jira.emh.engine.support.api.ScriptRunnerDetector").newInstance();
            final IScriptRunnerDetector srd = (IScriptRunnerDetector)o;
            cl = srd.getScriptRunnerClassLoader();
        }
        catch(Exception e)
        {
            LOG.debug("ScriptRunner NOT detected : "+e.getLocalizedMessage(), e);
        } catch(java.lang.Error e) {
        	LOG.debug("ScriptRunner NOT detected : "+e.getLocalizedMessage(), e);
        }
        if(cl == null) {
            LOG.debug("unable to resolve groovy runtime providing classloader, falling back to JIRA core classloader for INST/lib");
            cl = UserManager.class.getClassLoader();
        }
        return cl;
    }
    
    /**
     * Rebuilds the Nagios field processor settings with their phrase sets and phrases. A null bean
     * creates nothing. The phrase set list and each set's phrase list are iterated without a null
     * check, so the exporter is expected to supply lists, even empty ones.
     */
    public void rehydrateNagiosFPConfig(final JEMHConfigEntity config, final NagiosFPConfigBean nc)
    {
        if(nc != null) {
            final JEMHNagiosConfigurationEntity nagConfigEntity = fAos.createNagiosConfigurationEntity();
            nagConfigEntity.setAutoCloseOrphanOkMessages(nc.isAutoCloseOrphanOkMessages());
            nagConfigEntity.setFromEmailAddressRegexps(nc.getFromEmailAddressRegexps());
            nagConfigEntity.setNagiosComponents(nc.getNagiosComponents());
            nagConfigEntity.setNagiosProject(nc.getNagiosProject());
            // An unknown Nagios reporter falls back to the exported name, as the other reporter
            // lookups in this file do.
            if(nc.getNagiosReporterUser() != null) {
                // The exported name is resolved to a local user key; an unknown name is stored as
                // the raw name.
                final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(nc.getNagiosReporterUser().getName());
                nagConfigEntity.setNagiosReporter(user != null ? user.getKey() : nc.getNagiosReporterUser().getName());
            }
            else {
                JEMHUserBean reporterUser = nc.getNagiosReporterUser();
                if(reporterUser != null) {
                    ApplicationUser tgtUser = ComponentAccessor.getUserManager().getUserByKey(reporterUser.getKey());
                    if(tgtUser == null)
                        tgtUser = ComponentAccessor.getUserManager().getUserByName(reporterUser.getName());
                    if(tgtUser != null)
                        nagConfigEntity.setNagiosReporter(tgtUser.getKey());
                    else
                        LOG.info("No Nagios reporter found for: [key="+reporterUser.getKey()+", name="+reporterUser.getName()+"]");
                }
            }
            nagConfigEntity.setNotificationTypes(nc.getNotificationTypes());
            nagConfigEntity.setResolvedWorkflowAction(nc.getResolvedWorkflowAction());

            // A numeric value is taken as a resolution id and kept as is. Any other non-null text,
            // including the empty string, is looked up as a resolution name and replaced by that
            // resolution's id, or by null when no resolution has that name. Example: "3" is stored
            // as "3"; a name is stored as its local id.
            if(nc.getResolvedWorkflowResolution() != null && !StringUtils.isNumeric(nc.getResolvedWorkflowResolution())) {
            	final ResolutionManager resolutionManager = ComponentAccessor.getComponentOfType(ResolutionManager.class);
            	@SuppressWarnings("deprecation") final Resolution found = resolutionManager.getResolutionByName(nc.getResolvedWorkflowResolution());
            	if(found != null)
            		nagConfigEntity.setResolvedWorkflowResolution(found.getId());
                else
                    nagConfigEntity.setResolvedWorkflowResolution(null);
            }
            else {
                nagConfigEntity.setResolvedWorkflowResolution(nc.getResolvedWorkflowResolution());
            }
            nagConfigEntity.setSearchFilterIgnoresStatuses(nc.getSearchFilterIgnoresStatuses());
            nagConfigEntity.setUnresolvedIssueTimeLimit(nc.getUnresolvedIssueTimeLimit());
            // Save order is phrase, then phrase set, then configuration: each phrase is linked to
            // its set before the set is saved, and each set to the configuration before the
            // configuration is saved.
            final List<NagiosPhraseSetBean> phraseSetList = nc.getPhraseSets();
            for (final Iterator iterator = phraseSetList.iterator(); iterator.hasNext();) {
                final NagiosPhraseSetBean nagiosPhraseSetBean = (NagiosPhraseSetBean) iterator.next();
                final JEMHNagiosPhraseSetEntity aPhraseSet = fAos.createNagiosPhraseSetEntity();
                final List<NagiosPhraseBean> phraseList = nagiosPhraseSetBean.getPhrases();
                for (final Iterator iterator2 = phraseList.iterator(); iterator2.hasNext();) {
                    final NagiosPhraseBean nagiosPhraseBean = (NagiosPhraseBean) iterator2.next();
                    final JEMHNagiosRelatedPhraseEntity aPhrase = fAos.createNagiosRelatedPhraseEntity();
                    aPhrase.setIsOkPhrase(nagiosPhraseBean.isOkPhrase());
                    aPhrase.setMappedPriority(nagiosPhraseBean.getMappedPriority());
                    aPhrase.setPhrase(nagiosPhraseBean.getPhrase());
                    aPhrase.setCreatedBy(getLoggedInUserkey());
                    aPhrase.setCreated(new Timestamp(System.currentTimeMillis()));
                    aPhrase.setPhraseSet(aPhraseSet);
                    aPhrase.save();
                }
                aPhraseSet.setCreatedBy(getLoggedInUserkey());
                aPhraseSet.setCreated(new Timestamp(System.currentTimeMillis()));
                aPhraseSet.setNagiosConfiguration(nagConfigEntity);
                aPhraseSet.save();
            }
            nagConfigEntity.setCreatedBy(getLoggedInUserkey());
            nagConfigEntity.setCreated(new Timestamp(System.currentTimeMillis()));
            nagConfigEntity.setConfiguration(config);
            nagConfigEntity.save();
        }
    }

	/**
     * Rehydrate the persistent components for the field processor configuration.
     */
    public void rehydrateFieldProcessorConfig(final JEMHConfigEntity config, final List<FieldProcessorItemBean> fieldProcessors)
    {
    	// Every stage-based method follows the same monitor protocol: setStage, a task total when
    	// there is work, a running completion count, then setStageComplete even when the list was
    	// empty.
    	fMonitor.setStage("Restoring Field Processors");
        if(fieldProcessors != null && !fieldProcessors.isEmpty()) {
        	fMonitor.setOperationTasksTotal(fieldProcessors.size());
        	int done = 0;
            for (final Iterator iterator = fieldProcessors.iterator(); iterator.hasNext();) {
                final FieldProcessorItemBean fieldProcessorItemBean = (FieldProcessorItemBean) iterator.next();
                // Each exported processor becomes one entity holding just its name and key; its
                // specific settings are restored afterwards by the caller, which finds these
                // entities through getEnabledFieldProcessors.
                final JEMHFieldProcessorEntity fpEntity = fAos.createFieldProcessorEntity();
                fpEntity.setName(fieldProcessorItemBean.getName());
                fpEntity.setKey(fieldProcessorItemBean.getKey());
                fpEntity.setCreatedBy(getLoggedInUserkey());
                fpEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                fpEntity.setConfiguration(config);
                fpEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

    /**
     * Recreates the project mappings and their rule mappings. Non-default mappings with no project
     * key, or with no domain, keyword, group or script rules, are skipped and counted; only the
     * first default mapping is kept. A summary message is added when any were skipped.
     */
    public void rehydrateProjectMappings(final JEMHConfigEntity config, final ConfigurationBean profileConfigBean)
    {
    	fMonitor.setStage("Restoring Project Mappings");
    	final List<ProjectMappingItemBean> projectMappings = profileConfigBean.getProjectMappings();
        int empty = 0;
        int pmCount = 0;
        boolean profileHasDefault = false;
        if(projectMappings != null && !projectMappings.isEmpty()) {
        	fMonitor.setOperationTasksTotal(projectMappings.size());
        	int done = 0;
            for (final Iterator iterator = projectMappings.iterator(); iterator.hasNext();) {
                final ProjectMappingItemBean projectMappingItemBean = (ProjectMappingItemBean) iterator.next();
                // A non-default mapping needs a project key to mean anything, so one without a key
                // is dropped. The running skip count is written to the bean each time, so its last
                // value equals the total skipped.
                if(projectMappingItemBean.getProjectKey() == null && !projectMappingItemBean.isDefault())
                {
                    empty++;
                    LOG.debug("Ignoring non-default Project Mapping without a project");
                    profileConfigBean.setProjectMappingsNotImported(empty);
                    continue;
                }
                else
                {
                    // Only import the mapping if it is the default one or has at least one rule
                    boolean hasDomainRules  = projectMappingItemBean.getProjectDomainMappings() != null  && !projectMappingItemBean.getProjectDomainMappings().isEmpty();
                    // Each rule list counts only when it is non-null and non-empty. Example: a
                    // non-default mapping with an empty keyword list and no other rules is skipped
                    // as empty.
                    boolean hasKeywordRules = projectMappingItemBean.getProjectKeywordMappings() != null && !projectMappingItemBean.getProjectKeywordMappings().isEmpty();
                    boolean hasGroupRules   = projectMappingItemBean.getProjectGroupMappings() != null   && !projectMappingItemBean.getProjectGroupMappings().isEmpty();
                    boolean hasScriptRules  = projectMappingItemBean.getProjectScriptMappings() != null  && !projectMappingItemBean.getProjectScriptMappings().isEmpty();
                    if(!projectMappingItemBean.isDefault() && !hasDomainRules && !hasKeywordRules && !hasGroupRules && !hasScriptRules)
                    {
                        empty++;
                        LOG.debug("Ignoring non-default Project Mapping with no rules");
                        profileConfigBean.setProjectMappingsNotImported(empty);
                        continue;
                    }
                    else
                    {
                        // profileHasDefault is local to this call, so only the first default
                        // mapping in each call is kept; later defaults are noted in fMessages and
                        // counted as done, but not as skipped, so the summary count leaves them
                        // out.
                        if(projectMappingItemBean.isDefault() && profileHasDefault) {
                            fMessages.add("Default Project Mapping ["+projectMappingItemBean.getProjectKey()+"] ignored as a Default Project Mapping has already been imported");
                            fMonitor.setOperationTasksComplete(++done);
                            continue;
                        }
                        final JEMHProjectMappingEntity pm = fAos.createProjectConfiguration();
                        // Only the first default mapping is flagged default; all others reaching
                        // this point are plain mappings, so the else branch only sets the project
                        // key.
                        if(projectMappingItemBean.isDefault() && !profileHasDefault)
                        {
                            pm.setDefault(projectMappingItemBean.isDefault());
                            pm.setProjectKey(projectMappingItemBean.getProjectKey());
                            profileHasDefault = true;
                        }
                        else
                        {
                            pm.setProjectKey(projectMappingItemBean.getProjectKey());
                        }
                        // Watcher names become local user keys joined by commas; unknown names
                        // stay as the raw name. Example: watchers found as key K1 and an unknown
                        // name N2 give "K1,N2". A null list leaves watchers unset.
                        if(projectMappingItemBean.getWatcherUsers() != null) {
                            final List<String> allUserKeys = new ArrayList<String>();
                            for(JEMHUserBean userBean: projectMappingItemBean.getWatcherUsers()) {
                                final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
                                allUserKeys.add(user != null ? user.getKey() : userBean.getName());
                            }
                            String ret = String.join(",", allUserKeys);
                            pm.setWatchers(ret);
                        }
                        pm.setAutoJoinGroups(projectMappingItemBean.getAutoJoinGroups());
                        pm.setAddGroupToRole(projectMappingItemBean.getAddGroupToRole());
                        pm.setComponent(projectMappingItemBean.getComponent());
                        pm.setIssueType(projectMappingItemBean.getIssueType());
                        pm.setJoinGroupToCustomField(projectMappingItemBean.getJoinGroupToCustomField());
                        pm.setJoinGroupFromDomain(projectMappingItemBean.isJoinGroupFromDomain());
                        pm.setLabels(projectMappingItemBean.getLabels());
                        pm.setPriority(projectMappingItemBean.getPriority());
                        pm.setComponent(projectMappingItemBean.getComponent());
                        // Reporter and assignee use the same name-to-key resolution with the raw
                        // name as fallback; a null bean leaves the field unset.
                        if(projectMappingItemBean.getReporterUser() != null) {
                            ApplicationUser userByName = ComponentAccessor.getUserManager().getUserByName(projectMappingItemBean.getReporterUser().getName());
                            pm.setReporter(userByName != null? userByName.getKey() : projectMappingItemBean.getReporterUser().getName());
                        }
                        if(projectMappingItemBean.getAssigneeUser() != null) {
                            ApplicationUser userByName = ComponentAccessor.getUserManager().getUserByName(projectMappingItemBean.getAssigneeUser().getName());
                            pm.setAssignee(userByName != null  ? userByName.getKey() : projectMappingItemBean.getAssigneeUser().getName());
                        }
                        pm.setSecurityLevel(projectMappingItemBean.getSecurityLevel());
                        pm.setViewableBy(projectMappingItemBean.getViewableBy());
                        pm.setDefaultLabelHandling(projectMappingItemBean.getDefaultLabelHandling());
                        pm.setAttFilters(projectMappingItemBean.getAttachmentFilters());
                        pm.setAgentCommentVisibility(projectMappingItemBean.getJsdAgentCommentVisibility());
                        pm.setCollabCommentVisibility(projectMappingItemBean.getJsdCollabCommentVisibility());
                        pm.setAddUninvolvedSenders(projectMappingItemBean.isAddUninvolvedSenders());

                        pm.setCreatedBy(getLoggedInUserkey());
                        pm.setCreated(new Timestamp(System.currentTimeMillis()));
                        pm.setConfiguration(config);

                        // Defaults
                        if(projectMappingItemBean.isDefault()) {
                            // For the default mapping, blank or missing auto-join settings get
                            // fixed defaults: condition ON_CREATE, audience SENDER, new-user
                            // joining exclude.
                            if(projectMappingItemBean.getAutoJoinGroupsCondition() != null && !projectMappingItemBean.getAutoJoinGroupsCondition().isEmpty())
                                pm.setAutoJoinGroupsCondition(projectMappingItemBean.getAutoJoinGroupsCondition());
                            else
                                pm.setAutoJoinGroupsCondition(ProjectMappingAutoJoinGroupsCondition.ON_CREATE.name());
                            if(projectMappingItemBean.getAutoJoinGroupsAudience() != null && !projectMappingItemBean.getAutoJoinGroupsAudience().isEmpty())
                                pm.setAutoJoinGroupsAudience(projectMappingItemBean.getAutoJoinGroupsAudience());
                            else
                                pm.setAutoJoinGroupsAudience(ProjectMappingAutoJoinGroupsAudience.SENDER.name());
                            if(projectMappingItemBean.getAutoJoinNewUserGroupsCondition() != null &&
                                    !projectMappingItemBean.getAutoJoinNewUserGroupsCondition().isEmpty())
                                pm.setJoinNewUsersCondition(projectMappingItemBean.getAutoJoinNewUserGroupsCondition());
                            else
                                pm.setJoinNewUsersCondition(IJEMHDataTypes.ProjectMappingAutoJoinNewUsers.exclude.name());
                        }
                        else {
                            // Non-default mappings take the three auto-join values exactly as
                            // exported, null included, so they fall back to whatever a null means
                            // downstream.
                            pm.setAutoJoinGroupsCondition(projectMappingItemBean.getAutoJoinGroupsCondition());
                            pm.setAutoJoinGroupsAudience(projectMappingItemBean.getAutoJoinGroupsAudience());
                            pm.setJoinNewUsersCondition(projectMappingItemBean.getAutoJoinNewUserGroupsCondition());
                        }
                        // These four child lists are created against the mapping before it is
                        // saved; none of them needs the mapping's own saved fields, only the
                        // entity reference.
                        rehydrateWorkflowRules(pm, projectMappingItemBean.getWorkflowRules());
                        rehydrateProjectCustomFieldDefaults(pm, projectMappingItemBean.getCustomFields());
                        rehydrateBodyDelimiterExpressions(pm, projectMappingItemBean.getBodyDelimiterRegexps());
                        rehydrateCleanupExpressions(pm, projectMappingItemBean.getCleanupRegexps());
                        // Passing no rule entity links the email configuration to the mapping
                        // itself.
                        rehydratePMEmailConfig(projectMappingItemBean.getEmailConfig(), pm, null, null, null, null);
                        // Sort method and versions apply to non-default mappings only
                        if(!projectMappingItemBean.isDefault()) {
                        	// A missing sort method on a non-default mapping defaults to byKey.
                        	if(projectMappingItemBean.getSortMethod() != null)
                        		pm.setSortMethod(projectMappingItemBean.getSortMethod());
                        	else
                        		pm.setSortMethod(IJEMHDataTypes.ProjectMappingSortMethods.byKey.name());
                        	pm.setAffectsVersion(projectMappingItemBean.getAffectsVersion());
                        	pm.setFixForVersion(projectMappingItemBean.getFixForVersion());
                        }
                        // Rule mappings are created only after this save and only for non-default
                        // mappings, so any rule lists on the default mapping are not imported.
                        pm.save();
                        pmCount++;

                        if(!projectMappingItemBean.isDefault()) {
                            rehydrateProjectDomainMappings(pm, projectMappingItemBean.getProjectDomainMappings());
                            rehydrateProjectGroupMappings(pm, projectMappingItemBean.getProjectGroupMappings());
                            rehydrateProjectKeywordMappings(pm, projectMappingItemBean.getProjectKeywordMappings());
                            rehydrateProjectScriptMappings(pm, projectMappingItemBean.getProjectScriptMappings());
                        }
                    }
                }
            	fMonitor.setOperationTasksComplete(++done);
            }
        }
        // The summary is added only when something was skipped; pmCount counts saved mappings,
        // excluding dropped duplicate defaults.
        if(empty > 0)
            fMessages.add("Project Mappings [imported:"+pmCount+", ignored:"+empty+" without projectkey]");
    }


    /**
     * Always creates exactly one email configuration, even when the bean is null, and attaches it
     * to the single rule entity passed, or to the mapping when none is. With a bean, its filter
     * actions and headers are copied; without one, service defaults are applied and the archived
     * issue action depends on whether the mapping is the default.
     */
    private void rehydratePMEmailConfig(final ProjectEmailConfigBean emailConfigBean, 
    		final JEMHProjectMappingEntity mapping, final JEMHProjectDomainMappingEntity domEnt, 
    		final JEMHProjectGroupMappingEntity grpEnt, final JEMHProjectKeywordMappingEntity kwdEnt,
    		final JEMHProjectScriptMappingEntity scriptEnt)
    {
        final JEMHProjectEmailConfEntity emailConfig = fAos.createPMEmailConfig();
        // Must run before the bean's values are applied so the owner link is set whichever branch
        // follows.
        handleMappingRulerehydratePMEmailConfig(emailConfig, mapping, domEnt, grpEnt, kwdEnt, scriptEnt);
        if (emailConfigBean != null) {

            emailConfig.setPrecedenceActions(emailConfigBean.getPrecedenceActions());
            emailConfig.setXspamFlagAction(emailConfigBean.getxSpamFlagAction());
            emailConfig.setFingerprintAction(emailConfigBean.getFingerprintAction());
            emailConfig.setAutolinkName(emailConfigBean.getAutolinkName());
            emailConfig.setArchivedIssueAction(emailConfigBean.getArchivedIssueAction());

            String forwardActionCustomHeaders = emailConfigBean.getForwardActionCustomHeaders();
            // Header text is decoded only when non-empty and made up entirely of Base64 alphabet
            // characters, as commons-codec judges it; anything else is stored as exported. The
            // same rule is used for the drop and drop-group headers below.
            if(StringUtils.isNotEmpty(forwardActionCustomHeaders) && Base64.isBase64(forwardActionCustomHeaders.getBytes()))
            {
                forwardActionCustomHeaders = new String(
                    Base64.decodeBase64(forwardActionCustomHeaders.getBytes(UTF_8)),
                    UTF_8);
            }

            String dropActionCustomHeaders = emailConfigBean.getDropActionCustomHeaders();
            if(StringUtils.isNotEmpty(dropActionCustomHeaders) && Base64.isBase64(dropActionCustomHeaders.getBytes()))
            {
                dropActionCustomHeaders = new String(
                    Base64.decodeBase64(dropActionCustomHeaders.getBytes(UTF_8)),
                    UTF_8);
            }

            String dropGroupActionCustomHeaders = emailConfigBean.getDropGroupActionHeaders();
            if(StringUtils.isNotEmpty(dropGroupActionCustomHeaders) &&
                    Base64.isBase64(dropGroupActionCustomHeaders.getBytes()))
            {
                dropGroupActionCustomHeaders = new String(
                    Base64.decodeBase64(dropGroupActionCustomHeaders.getBytes(UTF_8)),
                    UTF_8);
            }

            emailConfig.setForwardActionCustomHeaders(forwardActionCustomHeaders);
            emailConfig.setDropActionCustomHeaders(dropActionCustomHeaders);
            emailConfig.setDropGroupActionHeaders(dropGroupActionCustomHeaders);

            // Creator and timestamp are stamped only in this branch; the default-filled
            // configurations below carry no creator from this class.
            emailConfig.setCreated(new Timestamp(System.currentTimeMillis()));
            emailConfig.setCreatedBy(getLoggedInUserkey());
        } else if(mapping.isDefault()) {
        	// The default mapping with no exported email configuration rejects mail for archived
        	// issues.
        	fAos.setDefaultPMFilterActions(emailConfig);
        	emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.REJECT.name());
        } else {
        	fAos.setDefaultPMFilterActions(emailConfig);
        	// Non-default mappings without an email configuration inherit the archived issue action
        	emailConfig.setArchivedIssueAction(IJEMHDataTypes.ArchivedIssueHandlingActions.INHERIT.name());
        }
        emailConfig.save();
    }

    /**
     * Checks the rule entities in a fixed order (domain, group, keyword, script) and links the
     * email configuration to the first non-null one, else to the mapping. Callers pass at most one
     * rule entity, so the order only matters if that changes.
     */
    private void handleMappingRulerehydratePMEmailConfig(JEMHProjectEmailConfEntity emailConfig, JEMHProjectMappingEntity mapping, JEMHProjectDomainMappingEntity domEnt,
			JEMHProjectGroupMappingEntity grpEnt, JEMHProjectKeywordMappingEntity kwdEnt, JEMHProjectScriptMappingEntity scriptEnt) {
		if(domEnt != null) {
			emailConfig.setDomainRule(domEnt);
		} else if(grpEnt != null) {
			emailConfig.setGroupRule(grpEnt);
		} else if(kwdEnt != null) {
			emailConfig.setKeywordRule(kwdEnt);
		} else if(scriptEnt != null) {
			emailConfig.setScriptRule(scriptEnt);
		} else {
			emailConfig.setProjectMapping(mapping);
		}
	}

	/**
	 * Recreates each workflow rule under the mapping. createWorkflowRule builds the entity from
	 * the bean; this method then resolves run-as to a local user key, links the rule to the
	 * mapping and copies issue types when present.
	 */
	private void rehydrateWorkflowRules(final JEMHProjectMappingEntity pm, final List<WorkflowRuleBean> workflowRules)
    {
        fMonitor.setStage("Restoring Workflow Rules: "+pm.getProjectKey());
        if(workflowRules != null && !workflowRules.isEmpty())
        {
        	int done = 0;
        	fMonitor.setOperationTasksTotal(workflowRules.size());
            for(WorkflowRuleBean rule: workflowRules)
            {
                final JEMHWorkflowRuleEntity wre = fAos.createWorkflowRule(rule);
                if(rule.getRunAsUser() != null)
                {
                    ApplicationUser userByName = ComponentAccessor.getUserManager().getUserByName(rule.getRunAsUser().getName());
                    // Unknown run-as names are stored as the raw name, the same fallback as other
                    // user references.
                    wre.setRunAs(userByName != null ? userByName.getKey() : rule.getRunAsUser().getName());
                }
                wre.setProjectConfig(pm);
                if(rule.getRunWhenIssueTypes() != null)
                    wre.setRunWhenIssueTypes(rule.getRunWhenIssueTypes());
                wre.save();
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

    /**
     * Restores custom field defaults for a project mapping. Beans flagged invalid at export are
     * skipped; the rest need a local field matching name and type that applies to the mapping's
     * project. The stored id is the exported system field id, not the id of the field matched
     * locally.
     */
    private void rehydrateProjectCustomFieldDefaults(final JEMHProjectMappingEntity pm,
			final List<CustomFieldDefaultItemBean> cfDefaultBeans)
    {
        fMonitor.setStage("Restoring Project Custom Field Defaults: "+pm.getProjectKey());
        if(cfDefaultBeans != null && !cfDefaultBeans.isEmpty())
        {
            int done = 0;
            fMonitor.setOperationTasksTotal(cfDefaultBeans.size());
            for (final Iterator iterator = cfDefaultBeans.iterator(); iterator.hasNext();) {
                final CustomFieldDefaultItemBean cfBean = (CustomFieldDefaultItemBean) iterator.next();
                if(cfBean.isValidField())
                {
                    CustomField validCustomField = getValidCustomFieldForMapping(cfBean.getSystemFieldId(),
                            cfBean.getName(), cfBean.getSystemFieldType(), pm);
                    // A bean with no matching field is dropped silently, and the completion count
                    // then stays below the total set for this stage.
                    if(validCustomField != null)
                    {
                        // Apply rule and value type go through valueOf, so a name not in either
                        // enum throws and ends the import.
                        final JEMHProjectCfDefault cfDefaultEntity = fAos.createProjectCustomField(
                                pm,
                                cfBean.getSystemFieldId(),
                                cfBean.getValue(),
                                IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfBean.getApplyRule()),
                                IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfBean.getCustomFieldValueType()),
                                cfBean.getScriptLanguage(),
                                cfBean.getScriptEngine());
                        cfDefaultEntity.save();
                        fMonitor.setOperationTasksComplete(++done);
                    }
                }
                else
                {
                    LOG.debug("Ignoring CF default in projectMapping: "+pm.getProjectKey()+", as it did not exist in the source instance");
                }
            }
        }
        fMonitor.setStageComplete();
    }

	/**
	 * Same restore as the mapping-level overload, but the defaults are tied to a group rule and
	 * fields are checked against the parent mapping's project. Each bean goes straight to the
	 * lookup with no isValidField filter.
	 */
	private void rehydrateProjectCustomFieldDefaults(final JEMHProjectGroupMappingEntity gme,
			final List<CustomFieldDefaultItemBean> cfDefaultBeans)
	{
	    fMonitor.setStage("Restoring Project Custom Field Defaults for group mapping: "+gme.getID());
	    if(cfDefaultBeans != null && !cfDefaultBeans.isEmpty())
	    {
	    	final JEMHProjectMappingEntity parentMapping = gme.getProjectConfig();
	        int done = 0;
	        fMonitor.setOperationTasksTotal(cfDefaultBeans.size());
	        for (final Iterator iterator = cfDefaultBeans.iterator(); iterator.hasNext();) {
	            final CustomFieldDefaultItemBean cfBean = (CustomFieldDefaultItemBean) iterator.next();
	            CustomField validCustomField = getValidCustomFieldForMapping(cfBean.getSystemFieldId(),
	                	cfBean.getName(), cfBean.getSystemFieldType(), parentMapping);
	            if(validCustomField != null)
	            {
		            final JEMHProjectCfDefault cfDefaultEntity = fAos.createProjectCustomField(
		                	gme.getProjectConfig(),
		                	gme,
		                	cfBean.getSystemFieldId(),
		                	cfBean.getValue(),
		                	IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfBean.getApplyRule()),
		                	IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfBean.getCustomFieldValueType()),
		                	cfBean.getScriptLanguage(),
		                	cfBean.getScriptEngine());
		            cfDefaultEntity.save();
		            fMonitor.setOperationTasksComplete(++done);
	            }
	        }
	    }
	    fMonitor.setStageComplete();
	}

	/**
	 * Keyword rule variant: defaults are tied to the keyword rule and its parent mapping, fields
	 * checked against that mapping's project.
	 */
	private void rehydrateProjectCustomFieldDefaults(final JEMHProjectKeywordMappingEntity kme,
			final List<CustomFieldDefaultItemBean> cfDefaultBeans)
	{
	    fMonitor.setStage("Restoring Project Custom Field Defaults for keyword mapping: "+kme.getID());
	    if(cfDefaultBeans != null && !cfDefaultBeans.isEmpty())
	    {
	    	final JEMHProjectMappingEntity parentMapping = kme.getProjectConfig();
	        int done = 0;
	        fMonitor.setOperationTasksTotal(cfDefaultBeans.size());
	        for (final Iterator iterator = cfDefaultBeans.iterator(); iterator.hasNext();) {
	            final CustomFieldDefaultItemBean cfBean = (CustomFieldDefaultItemBean) iterator.next();
	            CustomField validCustomField = getValidCustomFieldForMapping(cfBean.getSystemFieldId(),
	                	cfBean.getName(), cfBean.getSystemFieldType(), parentMapping);
	            if(validCustomField != null)
	            {
		            final JEMHProjectCfDefault cfDefaultEntity = fAos.createProjectCustomField(
		                	kme.getProjectConfig(),
		                	kme,
		                	cfBean.getSystemFieldId(),
		                	cfBean.getValue(),
		                	IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfBean.getApplyRule()),
		                	IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfBean.getCustomFieldValueType()),
		                	cfBean.getScriptLanguage(),
		                	cfBean.getScriptEngine());
		            cfDefaultEntity.save();
		            fMonitor.setOperationTasksComplete(++done);
	            }
	        }
	    }
	    fMonitor.setStageComplete();
	}

	/**
	 * Domain rule variant: defaults are tied to the domain rule and its parent mapping, fields
	 * checked against that mapping's project.
	 */
	private void rehydrateProjectCustomFieldDefaults(final JEMHProjectDomainMappingEntity dme,
			final List<CustomFieldDefaultItemBean> cfDefaultBeans)
	{
	    fMonitor.setStage("Restoring Project Custom Field Defaults for domain mapping: "+dme.getID());
	    if(cfDefaultBeans != null && !cfDefaultBeans.isEmpty())
	    {
	    	final JEMHProjectMappingEntity parentMapping = dme.getProjectConfig();
	        int done = 0;
	        fMonitor.setOperationTasksTotal(cfDefaultBeans.size());
	        for (final Iterator iterator = cfDefaultBeans.iterator(); iterator.hasNext();) {
	            final CustomFieldDefaultItemBean cfBean = (CustomFieldDefaultItemBean) iterator.next();
	            CustomField validCustomField = getValidCustomFieldForMapping(cfBean.getSystemFieldId(),
	                	cfBean.getName(), cfBean.getSystemFieldType(), parentMapping);
	            if(validCustomField != null)
	            {
		            final JEMHProjectCfDefault cfDefaultEntity = fAos.createProjectCustomField(
		                	dme.getProjectConfig(),
		                	dme,
		                	cfBean.getSystemFieldId(),
		                	cfBean.getValue(),
		                	IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfBean.getApplyRule()),
		                	IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfBean.getCustomFieldValueType()),
		                	cfBean.getScriptLanguage(),
		                	cfBean.getScriptEngine());
		            cfDefaultEntity.save();
		            fMonitor.setOperationTasksComplete(++done);
	            }
	        }
	    }
	    fMonitor.setStageComplete();
	}

	/**
	 * Script rule variant: defaults are tied to the script rule and its parent mapping, fields
	 * checked against that mapping's project.
	 */
	private void rehydrateProjectCustomFieldDefaults(final JEMHProjectScriptMappingEntity sme,
			final List<CustomFieldDefaultItemBean> cfDefaultBeans)
	{
	    fMonitor.setStage("Restoring Project Custom Field Defaults for script mapping: "+sme.getID());
	    if(cfDefaultBeans != null && !cfDefaultBeans.isEmpty())
	    {
	    	final JEMHProjectMappingEntity parentMapping = sme.getProjectConfig();
	        int done = 0;
	        fMonitor.setOperationTasksTotal(cfDefaultBeans.size());
	        for (final Iterator iterator = cfDefaultBeans.iterator(); iterator.hasNext();) {
	            final CustomFieldDefaultItemBean cfBean = (CustomFieldDefaultItemBean) iterator.next();
	            CustomField validCustomField = getValidCustomFieldForMapping(cfBean.getSystemFieldId(),
	                	cfBean.getName(), cfBean.getSystemFieldType(), parentMapping);
	            if(validCustomField != null)
	            {
		            final JEMHProjectCfDefault cfDefaultEntity = fAos.createProjectCustomField(
		                	sme.getProjectConfig(),
		                	sme,
		                	cfBean.getSystemFieldId(),
		                	cfBean.getValue(),
		                	IJEMHDataTypes.CustomFieldDefaultApplyRule.valueOf(cfBean.getApplyRule()),
		                	IJEMHDataTypes.CustomFieldValueTypes.valueOf(cfBean.getCustomFieldValueType()),
		                	cfBean.getScriptLanguage(),
		                	cfBean.getScriptEngine());
		            cfDefaultEntity.save();
		            fMonitor.setOperationTasksComplete(++done);
	            }
	        }
	    }
	    fMonitor.setStageComplete();
	}

	/**
	 * Recreates each group rule under the mapping. Each rule is saved before its custom field
	 * defaults and email configuration are created, because both reference the saved rule.
	 */
	private void rehydrateProjectGroupMappings(final JEMHProjectMappingEntity pm,
			final List<ProjectGroupMappingBean> projectGroupMappings)
    {
	    fMonitor.setStage("Restoring Project Group Mappings: "+pm.getProjectKey());
        if(projectGroupMappings != null && !projectGroupMappings.isEmpty())
        {
        	fMonitor.setOperationTasksTotal(projectGroupMappings.size());
        	int done = 0;
            for (final Iterator iterator = projectGroupMappings.iterator(); iterator.hasNext();) {
                final ProjectGroupMappingBean cfBean = (ProjectGroupMappingBean) iterator.next();
                final JEMHProjectGroupMappingEntity jemhGMEntity = fAos.createProjectGroupMapping(cfBean.getGroup());
                jemhGMEntity.setRulePriority(cfBean.getRulePriority());
                jemhGMEntity.setDescription(cfBean.getDescription());
                jemhGMEntity.setGroup(cfBean.getGroup());
                // Same watcher resolution as for mappings: local keys where found, raw names
                // otherwise, joined by commas.
                if(cfBean.getWatcherUsers() != null) {
                    final List<String> allUserKeys = new ArrayList<String>();
                    for(JEMHUserBean userBean: cfBean.getWatcherUsers()) {
                    	final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
                        allUserKeys.add(user != null ? user.getKey() : userBean.getName());
                    }
                    final String ret = String.join(",", allUserKeys);
                    jemhGMEntity.setWatchers(ret);
                }
                jemhGMEntity.setComponent(cfBean.getComponent());
                jemhGMEntity.setIssueType(cfBean.getIssueType());
                jemhGMEntity.setPriority(cfBean.getPriority());
                jemhGMEntity.setAffectsVersion(cfBean.getAffectsVersion());
                jemhGMEntity.setFixForVersion(cfBean.getFixForVersion());
                jemhGMEntity.setLabels(cfBean.getLabels());
                if(cfBean.getReporterUser() != null) {
                    final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(cfBean.getReporterUser().getName());
                    jemhGMEntity.setReporter(user != null ? user.getKey() : cfBean.getReporterUser().getName());
                }
                if(cfBean.getAssigneeUser() != null) {
                    final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(cfBean.getAssigneeUser().getName());
                    jemhGMEntity.setAssignee(user != null ? user.getKey() : cfBean.getAssigneeUser().getName());
                }
                jemhGMEntity.setSecurityLevel(cfBean.getSecurityLevel());
                jemhGMEntity.setViewableBy(cfBean.getViewableBy());
                jemhGMEntity.setSortIndex(cfBean.getSortIndex());
                jemhGMEntity.setCreatedBy(getLoggedInUserkey());
                jemhGMEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                jemhGMEntity.setProjectConfig(pm);
                jemhGMEntity.save();
                // The nested calls set their own stages on the shared monitor, so after them the
                // monitor shows the nested stage until the next group rule begins.
                rehydrateProjectCustomFieldDefaults(jemhGMEntity, cfBean.getCustomFields());
                rehydratePMEmailConfig(cfBean.getEmailConfig(), pm, null, jemhGMEntity, null, null);
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

	/**
	 * Recreates each keyword rule under the mapping, with the same save-then-children order as
	 * group rules.
	 */
	private void rehydrateProjectKeywordMappings(final JEMHProjectMappingEntity pm,
			final List<ProjectKeywordMappingBean> projectKeywordMappings)
    {
	    fMonitor.setStage("Restoring Project Keyword Mappings: "+pm.getProjectKey());
        if(projectKeywordMappings != null && !projectKeywordMappings.isEmpty())
        {
        	fMonitor.setOperationTasksTotal(projectKeywordMappings.size());
        	int done = 0;
            for (final Iterator iterator = projectKeywordMappings.iterator(); iterator.hasNext();) {
                final ProjectKeywordMappingBean cfBean = (ProjectKeywordMappingBean) iterator.next();
	            final JEMHProjectKeywordMappingEntity jemhPMEntity = fAos.createProjectKeywordMapping(cfBean.getGroup());
	            jemhPMEntity.setRulePriority(cfBean.getRulePriority());
	            jemhPMEntity.setDescription(cfBean.getDescription());
	            jemhPMEntity.setIncludeBody(cfBean.isIncludeBodyInSearch());
	            jemhPMEntity.setKeywords(cfBean.getKeywords());
                if(cfBean.getWatcherUsers() != null) {
                    final List<String> allUserKeys = new ArrayList<String>();
                    for(JEMHUserBean userBean: cfBean.getWatcherUsers()) {
                    	final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
                        allUserKeys.add(user != null ? user.getKey() : userBean.getName());
                    }
                    final String ret = String.join(",", allUserKeys);
                    jemhPMEntity.setWatchers(ret);
                }
	            jemhPMEntity.setComponent(cfBean.getComponent());
	            jemhPMEntity.setIssueType(cfBean.getIssueType());
	            jemhPMEntity.setPriority(cfBean.getPriority());
	            jemhPMEntity.setAffectsVersion(cfBean.getAffectsVersion());
	            jemhPMEntity.setFixForVersion(cfBean.getFixForVersion());
	            jemhPMEntity.setLabels(cfBean.getLabels());
	            if(cfBean.getReporterUser() != null) {
	                final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(cfBean.getReporterUser().getName());
	                jemhPMEntity.setReporter(user != null ? user.getKey() : cfBean.getReporterUser().getName());
	            }
	            if(cfBean.getAssigneeUser() != null) {
	            	final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(cfBean.getAssigneeUser().getName());
	            	jemhPMEntity.setAssignee(user != null ? user.getKey() : cfBean.getAssigneeUser().getName());
	            }
	            jemhPMEntity.setSecurityLevel(cfBean.getSecurityLevel());
	            jemhPMEntity.setViewableBy(cfBean.getViewableBy());
	            jemhPMEntity.setSortIndex(cfBean.getSortIndex());
	            jemhPMEntity.setCreatedBy(getLoggedInUserkey());
				jemhPMEntity.setCreated(new Timestamp(System.currentTimeMillis()));
				jemhPMEntity.setProjectConfig(pm);
	            jemhPMEntity.save();
	            rehydrateProjectCustomFieldDefaults(jemhPMEntity, cfBean.getCustomFields());
                rehydratePMEmailConfig(cfBean.getEmailConfig(), pm, null, null, jemhPMEntity, null);
	            fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

	/**
	 * Recreates each domain rule under the mapping, with the same save-then-children order as
	 * group rules.
	 */
	private void rehydrateProjectDomainMappings(final JEMHProjectMappingEntity pm,
			final List<ProjectDomainMappingBean> projectDomainMappings)
    {
	    fMonitor.setStage("Restoring Project Domain Mappings: "+pm.getProjectKey());
        if(projectDomainMappings != null && !projectDomainMappings.isEmpty())
        {
        	fMonitor.setOperationTasksTotal(projectDomainMappings.size());
        	int done = 0;
            for (final Iterator iterator = projectDomainMappings.iterator(); iterator.hasNext();) {
                final ProjectDomainMappingBean dmBean = (ProjectDomainMappingBean) iterator.next();
	            final JEMHProjectDomainMappingEntity jemhDMEntity = fAos.createProjectDomainMapping(dmBean.getDomainRegexp());
	            jemhDMEntity.setRulePriority(dmBean.getRulePriority());
	            jemhDMEntity.setDescription(dmBean.getDescription());
	            jemhDMEntity.setCreatedBy(getLoggedInUserkey());
	            if(dmBean.getWatcherUsers() != null) {
	                final List<String> allUserKeys = new ArrayList<String>();
	                for(JEMHUserBean userBean: dmBean.getWatcherUsers()) {
	                    final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
	                    allUserKeys.add(user != null ? user.getKey() : userBean.getName());
	                }
	                final String ret = String.join(",", allUserKeys);
	                jemhDMEntity.setWatchers(ret);
	            }
	            jemhDMEntity.setComponent(dmBean.getComponent());
	            jemhDMEntity.setAffectsVersion(dmBean.getAffectsVersion());
	            jemhDMEntity.setFixForVersion(dmBean.getFixForVersion());
	            jemhDMEntity.setIssueType(dmBean.getIssueType());
	            jemhDMEntity.setLabels(dmBean.getLabels());
	            jemhDMEntity.setPriority(dmBean.getPriority());
	            jemhDMEntity.setAddressee(dmBean.isAddressee());
				if (dmBean.getReporterUser() != null) {
					final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(dmBean.getReporterUser().getName());
					jemhDMEntity.setReporter(user != null ? user.getKey() : dmBean.getReporterUser().getName());
				}
				// An assignee bean is preferred; without one, the plain assignee string is
				// resolved by name with the same raw-name fallback.
				if(dmBean.getAssigneeUser() != null) {
					final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(dmBean.getAssigneeUser().getName());
					jemhDMEntity.setAssignee(user != null ? user.getKey() : dmBean.getAssigneeUser().getName());
				} else {
					String assignee = dmBean.getAssignee();
					if(assignee != null) {
						final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(assignee);
						jemhDMEntity.setAssignee(user != null ? user.getKey() : assignee);
					}
				}
	            jemhDMEntity.setAutoJoinGroups(dmBean.getAutoJoinGroups());
	            jemhDMEntity.setJoinNewUsersCondition(dmBean.getAutoJoinNewUserGroupsCondition());
	            jemhDMEntity.setAutoJoinGroupsCondition(dmBean.getAutoJoinGroupsCondition());
	            jemhDMEntity.setAutoJoinGroupsAudience(dmBean.getAutoJoinGroupsAudience());
	            jemhDMEntity.setSortIndex(dmBean.getSortIndex());
	            jemhDMEntity.setSecurityLevel(dmBean.getSecurityLevel());
	            jemhDMEntity.setViewableBy(dmBean.getViewableBy());
	            jemhDMEntity.setCreatedBy(getLoggedInUserkey());
				jemhDMEntity.setCreated(new Timestamp(System.currentTimeMillis()));
				jemhDMEntity.setProjectConfig(pm);
	            jemhDMEntity.save();
	            rehydrateProjectCustomFieldDefaults(jemhDMEntity, dmBean.getCustomFields());
	            rehydratePMEmailConfig(dmBean.getEmailConfig(), pm, jemhDMEntity, null, null, null);
	            fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

	/**
	 * Recreates each script rule under the mapping. Engine resolution follows the script field
	 * processor: explicit engine, else derived from the language, else a warning and no engine.
	 */
	private void rehydrateProjectScriptMappings(final JEMHProjectMappingEntity pm,
			final List<ProjectScriptMappingBean> projectScriptMappings)
    {
	    fMonitor.setStage("Restoring Project Script Mappings: "+pm.getProjectKey());
        if(projectScriptMappings != null && !projectScriptMappings.isEmpty())
        {
        	fMonitor.setOperationTasksTotal(projectScriptMappings.size());
        	int done = 0;
            for (final Iterator iterator = projectScriptMappings.iterator(); iterator.hasNext();) {
                final ProjectScriptMappingBean smBean = (ProjectScriptMappingBean) iterator.next();
                final JEMHProjectScriptMappingEntity jemhSMEntity = fAos.createProjectScriptMapping(smBean.getScript(), smBean.getLanguage());
	            if(smBean.getEngine() != null) {
	            	jemhSMEntity.setEngine(smBean.getEngine());
	            } else if(smBean.getLanguage() != null) {
	                 String assumedEngine = getRelatedEngineFromLanguage(smBean.getLanguage());
	                 jemhSMEntity.setEngine(assumedEngine);
	            } else {
	            	LOG.warn("No language or Engine detected when importing profile");
	            }
	            jemhSMEntity.setRulePriority(smBean.getRulePriority());
	            // Base64 encoded unless the text contains spaces
				final String srcScript = smBean.getScript();
				// A script containing a space is stored as text; otherwise it is decoded from
				// Base64, replacing the raw value passed to createProjectScriptMapping.
				if(srcScript!=null && (srcScript.indexOf((int) ' ') == -1)) {
					final byte[] decoded = Base64.decodeBase64(smBean.getScript().getBytes());
					final String decodedScript = new String(decoded, UTF_8);
					jemhSMEntity.setScript(decodedScript);
				} else {
					jemhSMEntity.setScript(srcScript);
				}
	            jemhSMEntity.setDescription(smBean.getDescription());
	            jemhSMEntity.setCreatedBy(getLoggedInUserkey());
	            if(smBean.getWatcherUsers() != null) {
	                final List<String> allUserKeys = new ArrayList<String>();
	                for(JEMHUserBean userBean: smBean.getWatcherUsers()) {
	                    final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
	                    allUserKeys.add(user != null ? user.getKey() : userBean.getName());
	                }
	                final String ret = String.join(",", allUserKeys);
	                jemhSMEntity.setWatchers(ret);
	            }
	            jemhSMEntity.setComponent(smBean.getComponent());
	            jemhSMEntity.setAffectsVersion(smBean.getAffectsVersion());
	            jemhSMEntity.setFixForVersion(smBean.getFixForVersion());
	            jemhSMEntity.setIssueType(smBean.getIssueType());
	            jemhSMEntity.setLabels(smBean.getLabels());
	            jemhSMEntity.setPriority(smBean.getPriority());
				if (smBean.getReporterUser() != null) {
					final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(smBean.getReporterUser().getName());
					jemhSMEntity.setReporter(user != null ? user.getKey() : smBean.getReporterUser().getName());
				}
				if(smBean.getAssigneeUser() != null) {
					final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(smBean.getAssigneeUser().getName());
					jemhSMEntity.setAssignee(user != null ? user.getKey() : smBean.getAssigneeUser().getName());
				}
	            jemhSMEntity.setAutoJoinGroups(smBean.getAutoJoinGroups());
	            jemhSMEntity.setJoinNewUsersCondition(smBean.getAutoJoinNewUserGroupsCondition());
	            jemhSMEntity.setAutoJoinGroupsCondition(smBean.getAutoJoinGroupsCondition());
	            jemhSMEntity.setAutoJoinGroupsAudience(smBean.getAutoJoinGroupsAudience());
	            jemhSMEntity.setSortIndex(smBean.getSortIndex());
	            jemhSMEntity.setSecurityLevel(smBean.getSecurityLevel());
	            jemhSMEntity.setViewableBy(smBean.getViewableBy());
	            jemhSMEntity.setCreatedBy(getLoggedInUserkey());
				jemhSMEntity.setCreated(new Timestamp(System.currentTimeMillis()));
				jemhSMEntity.setProjectConfig(pm);
	            jemhSMEntity.save();
	            rehydrateProjectCustomFieldDefaults(jemhSMEntity, smBean.getCustomFields());
                rehydratePMEmailConfig(smBean.getEmailConfig(), pm, null, null, null, jemhSMEntity);
	            fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

	/**
     * Rehydrate the persistent entitiees for AutoLabelling.
     */
    public void rehydrateAutoLabelling(final JEMHConfigEntity config, final AutoLabelConfigBean autoLabelConfig)
    {
    	// Restores the auto-labelling configuration with its ignore words and substitutions. The
    	// ignore and substitute lists are used without a null check, so a non-null config must
    	// carry both lists.
    	fMonitor.setStage("Restoring AutoLabel Config");
        if(autoLabelConfig != null)
        {
        	// One task is counted per ignore word plus one per substitution, matching the two
        	// loops below.
        	fMonitor.setOperationTasksTotal(autoLabelConfig.getIgnores().size() + autoLabelConfig.getSubstitutes().size());
        	int done = 0;
            final JEMHAutoLabelConfigEntity autoLabelConfigEntity = fAos.createAutoLabelConfigEntity();
            autoLabelConfigEntity.setConfiguration(config);
            autoLabelConfigEntity.setCanCreate(autoLabelConfig.isCanCreateLabels());
            autoLabelConfigEntity.setEnabled(autoLabelConfig.isEnabled());
            autoLabelConfigEntity.setMaxChars(autoLabelConfig.getMaxChars());
            autoLabelConfigEntity.setMinChars(autoLabelConfig.getMinChars());
            String delim = autoLabelConfig.getDelimiter();
            // A blank delimiter falls back to "++". Example: "  " trims to length 0, so "++" is
            // stored.
            if(delim != null && delim.trim().length() > 0) {
                autoLabelConfigEntity.setSubjectDelimiter(delim);
            }
            else {
                autoLabelConfigEntity.setSubjectDelimiter("++");
            }
            autoLabelConfigEntity.setAddSuggestions(autoLabelConfig.isAddSuggestions());
            autoLabelConfigEntity.setAddUniqueOriginals(autoLabelConfig.isAddUniqueOriginals());
            autoLabelConfigEntity.setAddSenderDomain(autoLabelConfig.isAddSenderDomain());
            autoLabelConfigEntity.setAutoLabelSenderStorage(autoLabelConfig.getSenderDomainStorage());
            autoLabelConfigEntity.setSenderWhitelist(autoLabelConfig.getSenderWhitelist());
            autoLabelConfigEntity.setSenderBlacklist(autoLabelConfig.getSenderBlacklist());
            CustomFieldSelectionBean senderDomainSelection = autoLabelConfig.getSenderDomainCFSelection();
            if(senderDomainSelection != null) {
                autoLabelConfigEntity.setSenderDomainCf(senderDomainSelection.getSystemFieldId());
            }
            if(autoLabelConfig.getCaptureMode() != null) {
                // valueOf then name() checks the capture mode against the enum: an unknown name
                // throws, a known one is stored unchanged.
                autoLabelConfigEntity.setCaptureMode(IJEMHDataTypes.AutoLabelCaptureMode.valueOf(autoLabelConfig.getCaptureMode()).name());
            }
            autoLabelConfigEntity.setCreatedBy(getLoggedInUserkey());
            autoLabelConfigEntity.setCreated(new Timestamp(System.currentTimeMillis()));
            autoLabelConfigEntity.setConfiguration(config);
            autoLabelConfigEntity.save();

            // Ignore words and both sides of each substitution are stored in lower case, so later
            // matching against them can rely on lower-case values.
            for (final Iterator iterator = autoLabelConfig.getIgnores().iterator(); iterator.hasNext();) {
                final AutoLabelIgnoreItemBean ignoreBean = (AutoLabelIgnoreItemBean) iterator.next();
                final JEMHAutoLabelIgnoreEntity ignoreEntity = fAos.createAutoLabelIgnoreEntity();
                ignoreEntity.setIgnore(ignoreBean.getWord().toLowerCase());
                ignoreEntity.setCreatedBy(getLoggedInUserkey());
                ignoreEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                ignoreEntity.setAutoLabelConfig(autoLabelConfigEntity);
                ignoreEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
            for (final Iterator iterator = autoLabelConfig.getSubstitutes().iterator(); iterator.hasNext();) {
                final AutoLabelSubstituteItemBean substBean = (AutoLabelSubstituteItemBean) iterator.next();
                final JEMHAutoLabelSubstEntity substEntity = fAos.createAutoLabelSubstEntity();
                substEntity.setOriginal(substBean.getOriginal().toLowerCase());
                substEntity.setSubstitute(substBean.getSubstitute().toLowerCase());
                substEntity.setCreatedBy(getLoggedInUserkey());
                substEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                substEntity.setAutoLabelConfig(autoLabelConfigEntity);
                substEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        
        fMonitor.setStageComplete();
    }

    /**
     * One catch address entity per bean, each with its value and regex/plain flags, linked to the
     * configuration. A null or empty list creates none.
     */
    public void rehydrateCatchAddresses(final JEMHConfigEntity config, final ConfigurationBean configurationBean)
    {
    	fMonitor.setStage("Restoring Catch Email Addresses");
        final List<CatchAddressBean> catchAddressBeans = configurationBean.getCatchAddresses();
        if(catchAddressBeans != null && !catchAddressBeans.isEmpty()) {
        	fMonitor.setOperationTasksTotal(catchAddressBeans.size());
        	int done = 0;
            for (CatchAddressBean catchAddressBean : catchAddressBeans) {
                final JEMHCatchAddressEntity catchAddressEntity = fAos.createCatchAddressEntity();
                catchAddressEntity.setValue(catchAddressBean.getValue());
                catchAddressEntity.setRegex(catchAddressBean.isRegex());
                catchAddressEntity.setPlain(catchAddressBean.isPlain());
                catchAddressEntity.setConfiguration(config);
                catchAddressEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

    /**
     * One alias entity per key/value bean, stamped with the current user and time. A null or empty
     * list creates none.
     */
    public void rehydrateAliases(final JEMHConfigEntity config, final List<AliasItemBean> aliases)
    {
    	fMonitor.setStage("Restoring Aliases");
        if(aliases != null && !aliases.isEmpty()) {
        	fMonitor.setOperationTasksTotal(aliases.size());
        	int done = 0;
            for (final Iterator iterator = aliases.iterator(); iterator.hasNext();) {
                final AliasItemBean aliasItemBean = (AliasItemBean) iterator.next();
                final JEMHAliasEntity jemhAliasEntity = fAos.createAliasEntity();
                jemhAliasEntity.setKey(aliasItemBean.getKey());
                jemhAliasEntity.setValue(aliasItemBean.getValue());
                jemhAliasEntity.setCreatedBy(getLoggedInUserkey());
                jemhAliasEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                jemhAliasEntity.setConfiguration(config);
                jemhAliasEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
        }
        fMonitor.setStageComplete();
    }

    /**
     * A null list and an empty list mean different things: null enables every provider marked
     * InternalModuleMarker, while an empty list enables nothing. Example: an export with no
     * filters element gets the internal filters; one with an empty element gets none.
     */
    public void rehydrateMessageFilters(final JEMHConfigEntity config, final List<MsgFilterItemBean> filters)
    {
    	fMonitor.setStage("Restoring Filters");
        if(filters == null) {
            // No filters in the import: enable the internal filters
            final List<IJEMHMessageFilterProvider> allProviders = fModuleFactory.getMessageFilterProviders();
            for (final Iterator iterator = allProviders.iterator(); iterator.hasNext();) {
                final IJEMHMessageFilterProvider aProvider = (IJEMHMessageFilterProvider) iterator.next();
                if(aProvider instanceof InternalModuleMarker) {
                    final JEMHEnabledMsgFilterEntity jemhFilterEntity =
                            fAos.createMessageFilter(config, aProvider.getKey());
                    jemhFilterEntity.setCreatedBy(getLoggedInUserkey());
                    jemhFilterEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                    jemhFilterEntity.save();
                }
            }
        } else {
        	fMonitor.setOperationTasksTotal(filters.size());
        	int done = 0;
            for (final Iterator iterator = filters.iterator(); iterator.hasNext();) {
                final MsgFilterItemBean msgFilterItemBean = (MsgFilterItemBean) iterator.next();
                final JEMHEnabledMsgFilterEntity jemhFilterEntity = fAos.createMessageFilter(config, msgFilterItemBean.getKey());
                jemhFilterEntity.setCreatedBy(getLoggedInUserkey());
                jemhFilterEntity.setCreated(new Timestamp(System.currentTimeMillis()));
                jemhFilterEntity.save();
                fMonitor.setOperationTasksComplete(++done);
            }
            fMonitor.setStageComplete();
        }
        
    }

    /**
     * Copies the scalar settings from the bean onto the configuration entity, filling defaults
     * where a value is missing, resolving exported users to local keys and keeping only LDAP ids
     * that exist locally. The entity is saved at the end, so callers can rely on its id
     * afterwards.
     */
    public void rehydrateConfiguration(final JEMHConfigEntity config, final ConfigurationBean c,
			final ProfileImportFixBean fixBean)
    {
    	fMonitor.setStage("Restoring main configuration");
        config.setAddEmailToIssueCond(c.getAddEmailToIssueCond());
        config.setAddIssueEntityProps(c.isAddIssueEntityProps());
        config.setAddAttachFileLinks(c.isAddAttachFileLinks());
        config.setAddAttachImgLinks(c.isAddAttachImgLinks());
        config.setAddOrigEmailBodyToIssue(c.getAddOrigEmailBodyToIssue());
        config.setAddSenderAsWatcher(c.getAddSenderAsWatcher());
        config.setAllowAnonymousCommenting(c.isAllowAnonymousCommenting());
        config.setAlternateIdProviderKey(c.getAlternateIdProviderKey());
        config.setAssigneeFirstValidUser(c.isAssigneeFirstValidUser());
        config.setAutoFlushMailQueue(c.isAutoFlushMailQueue());
        config.setAutoJoinGroups(c.getAutoJoinGroup());
        config.setAutoJoinGroupCond(c.getAutoJoinGroupCond());
        config.setBlacklistedAttachmentTypes(c.getBlacklistedAttachmentTypes());
        config.setBlacklistedAttMimeTypes(c.getBlacklistedAttMimeTypes());
        config.setBlacklistRecipients(c.getBlacklistRecipients());
        config.setBlacklistSenders(c.getBlacklistSenders());
        config.setBlacklistHandling(c.getBlacklistHandling());
        config.setBlacklistDirectives(c.getBlacklistDirectives());
        config.setBodyCleanupRegexps(c.getBodyCleanupRegexps());
        // A missing cleanup order defaults to afterDirectives.
        config.setBodyCleanupOrder(c.getBodyCleanupOrder() != null ? c.getBodyCleanupOrder() :
			IJEMHDataTypes.BodyCleanupOrder.afterDirectives.name());
        config.setBodyDelimiterRegexps(c.getBodyDelimiterRegexps());
		// A preference that is set and not "any" is copied. Otherwise the bean itself is changed
		// to "html", and the copy on the next line sets html; the caller's bean therefore shows
		// html after the call.
		if(c.getBodyFormatPreference() != null && !c.getBodyFormatPreference().equals("any")) {
			config.setBodyFormatPreference(c.getBodyFormatPreference());
		}
		else {
			// Unset or 'any' falls back to the "html" preference
			c.setBodyFormatPreference(IJEMHDataTypes.ContentTypePreference.html.name());
		}
		config.setBodyFormatPreference(c.getBodyFormatPreference());
        config.setCatchEmailHeaders(c.getCatchEmailHeaders());
        config.setCCHandling(c.getCCHandling());
        config.setComment(c.getComment());
        // An explicit header condition wins; without one, the condition is derived from the
        // sourced-by-email flag: nonJira when set, none when not.
        if(c.getCommentHeaderCondition() != null)
            config.setCommentHeaderCondition(c.getCommentHeaderCondition());
        else if(c.isIndicateSourcedByEmail())
            config.setCommentHeaderCondition(IJEMHDataTypes.CommentHeaderCondition.nonJira.name());
        else
            config.setCommentHeaderCondition(IJEMHDataTypes.CommentHeaderCondition.none.name());
        config.setCommentVisibility(c.getCommentVisibility());
        config.setCommentVisibilityForGroups(c.isCommentVisibilityForGroups());
        config.setCommentVisOptional(c.isCommentVisOptional());
        config.setCommentEmailNameFormat(c.getCommentEmailNameFormat());
        config.setCreateEmailNameFormat(c.getCreateEmailNameFormat());
        config.setCreateUsers(c.isCreateUsers());
        config.setCreateUsersEmailCond(c.getCreateUserFromEmailCondition());
        config.setUserDirectoryForCreate(c.getUserDirectoryForCreate());
        config.setCreateUsersEmailBlacklist(c.getCreateUsersEmailBlacklist());
        config.setCreateUsersEmailWhitelist(c.getCreateUsersEmailWhitelist());
        config.setCreateUsersIDFrom(c.getCreateUsersIDFrom());
        config.setCreateUserSignupEmail(c.isCreateUserSignupEmail());
        config.setCustomEmailFromAddress(c.getCustomEmailFromAddress());
        config.setCustomEmailFromName(c.getCustomEmailFromName());
        config.setCustomEmailReplyToAddress(c.getCustomEmailReplyToAddress());
        config.setCustomEmailReplyToName(c.getCustomEmailReplyToName());
        config.setCustomEventOnComment(c.getCustomEventOnComment());
        config.setCustomEventOnCreate(c.getCustomEventOnCreate());
        final IJEMHDataTypes.UserCreationOption createUserOption = c.getCreateUsersOption();
        // The user creation option is stored by enum name, or null when absent.
        config.setCreateUsersOption(createUserOption != null ? createUserOption.name() : null);
        config.setDebugPrintEmail(c.isDebugPrintEmail());
        config.setDirectiveProcessingBehaviour(c.getDirectiveProcessingBehaviour());
        config.setDateFormats(c.getDateFormats());
        config.setDateTimeFormats(c.getDateTimeFormats());
        config.setDefaultDueDateDays(c.getDefaultDueDateDays());
        config.setDirectiveGroups(c.getDirectiveGroups());
        config.setDisableAttZipWrapper(c.isDisableAttZipWrapper());
        config.setDlLdapConfigId(c.getDlLdapConfigId());
        config.setEatEmptyBodyLinesMax(c.getEatEmptyBodyLinesMax());
        config.setEnableAutoIssueAssignee(c.isEnableAutoIssueAssignee());
        config.setEmbeddedAttsEnabled(c.isEmbeddedAttsEnabled());
        final IJEMHDataTypes.CustomEventFireMode customEventFireMode = c.getCustomEventFireMode();
        // A missing fire mode defaults to BOTH.
        config.setCustomEventFireMode(customEventFireMode != null ? customEventFireMode.name() :
	        IJEMHDataTypes.CustomEventFireMode.BOTH.name());
        config.setForceUserIdCase(c.getForceUserIdCase());
        // Forward users become a comma-joined list of local keys, with raw names for users not
        // found; a null list leaves the field unchanged.
        if(c.getForwardUsers() != null)
        {
            final List<String> allUserKeys = new ArrayList<String>();
            for(final Iterator iterator = c.getForwardUsers().iterator(); iterator.hasNext();) {
                final JEMHUserBean userBean = (JEMHUserBean) iterator.next();
                final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userBean.getName());
                allUserKeys.add(user != null ? user.getKey() : userBean.getName());
            }
            config.setForwardUser(String.join(",", allUserKeys));
        }
        if(c.getForwardEmails() != null) {
            config.setForwardEmail(c.getForwardEmails());
        }
        // Template ids are copied only when positive; zero or negative leaves the entity's
        // existing value, so an update does not clear them.
        if(c.getForwardTmplId() > 0)
            config.setForwardTmplId(c.getForwardTmplId());
        final String orderStr = c.getFromAddressParseOrder();
        // A missing parse order defaults to replyToThenFrom; a present one must be an enum name or
        // valueOf throws.
        IJEMHDataTypes.FromAddressParseOrder order = IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom;
        if(orderStr != null) {
            order = IJEMHDataTypes.FromAddressParseOrder.valueOf(orderStr);
        }
        config.setFromAddressParseOrder(order.name());
        config.setForwardSubjectPrefixes(c.getForwardSubjectPrefixes());
        config.setHintogramEnabled(c.isHintogramEnabled());
        if(c.getHintogramTmplId() > 0)
            config.setHintogramTmplId(c.getHintogramTmplId());
        config.setHtmlExtractMethod(c.getHtmlExtractMethod());
        config.setHtmlImageHandling(c.getHtmlImageHandling());
        config.setHtmlImageAttributes(c.getHtmlImageAttributes());
        config.setHideHtmlLinks(c.isHideHtmlLinks());
        config.setUseProvidedImgAttr(c.isUseProvidedHtmlImageAttributes());
        config.setRemoveNbsp(c.isRemoveNbsp());
        config.setHtmlLinkHandling(c.getHtmlLinkHandling());
        config.setHtmlBlkqtTagHandling(c.getHtmlBlkQtTagHandling());
        config.setHtmlBreakTagHandling(c.getHtmlBreakTagHandling());
        config.setHtmlDivTagHandling(c.getHtmlDivTagHandling());
        config.setHtmlHeadingLevel(c.getHtmlHeadingEnabledLevel());
        config.setHtmlHrTagHandling(c.getHtmlHrTagHandling());
        config.setHtmlImgTagHandling(c.getHtmlImgTagHandling());
        config.setHtmlParaTagHandling(c.getHtmlParaTagHandling());
        config.setHtmlPreTagHandling(c.getHtmlPreTagHandling());
        config.setHtmlSpanTagHandling(c.getHtmlSpanTagHandling());
        config.setHtmlTableTagHandling(c.getHtmlTableTagHandling());
        config.setHtmlCodeTagHandling(c.getHtmlCodeTagHandling());
        config.setHtmlTableRendering(c.getHtmlTableRendering());
        config.setHtmlTextColourHandling(c.getHtmlTextColourHandling());
        config.setHtmlSubTagHandling(c.getHtmlSubTagHandling());
        config.setHtmlSupTagHandling(c.getHtmlSupTagHandling());
        config.setHtmlBoldTagHandling(c.getHtmlBoldTagHandling());
        config.setHtmlCiteTagHandling(c.getHtmlCiteTagHandling());
        config.setHtmlItalicTagHandling(c.getHtmlItalicTagHandling());
        config.setHtmlEmTagHandling(c.getHtmlEmTagHandling());
        config.setHtmlUnderlineTagHandling(c.getHtmlUnderlineTagHandling());
        config.setHtmlStrikeTagHandling(c.getHtmlStrikeTagHandling());
        config.setHtmlOlTagHandling(c.getHtmlOlTagHandling());
        config.setHtmlUlTagHandling(c.getHtmlUlTagHandling());
        config.setIgnoreSubjectIssueKeys(c.isIgnoreSubjectIssueKeys());
        config.setIndicateActiveProcessor(c.isIndicateActiveProcessor());
        config.setIndicateSourcedByEmail(c.isIndicateSourcedByEmail());
        config.setIssueAttachmentsEnabled(c.isIssueAttachmentsEnabled());
        config.setIssueCommentLimit(c.getIssueCommentLimit());
        config.setIssueCommentLimitAction(c.getIssueCommentLimitAction());
        config.setIssueCommentMaxKb(c.getIssueCommentMaxChars());
        config.setIssueLinkType(c.getIssueLinkType());
        config.setIssueSecurityLevel(c.getIssueSecurityLevel());
        config.setTreatUnprivAsNonJira(c.isTreatUnprivilegedAsNonJira());
        config.setUnprivReporterAction(c.getUnprivReporterAction());
        config.setUnprivReporterCondition(c.getUnprivReporterCondition());
        config.setJsdExternalCommentsEnabled(c.isJsdExternalCommentsEnabled());
        config.setJsdReqParticFilter(c.getJsdRequestParticipantFilter());

        // Only LDAP configuration ids that exist locally are kept, joined by commas. Example: ids
        // 3 and 7 where 7 is missing give "3". If none survive, the field is left unchanged rather
        // than cleared.
        final List<LDAPConfigItemBean> savedLdapConfigs = c.getLdapConfigs();
        if(savedLdapConfigs != null)
        {
            final StringBuilder sb = new StringBuilder();
            for(final Iterator iterator = savedLdapConfigs.iterator(); iterator.hasNext();) {
                final LDAPConfigItemBean anLdapConfigItemBean = (LDAPConfigItemBean) iterator.next();
                final int id = anLdapConfigItemBean.getId();
                final String name = anLdapConfigItemBean.getName();
                LOG.debug("Found ldap config #"+id+" : "+name);
                if(fAos.getLdapConfigById(id) != null)
                {
                    if(sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                }
                else
                {
                    LOG.error("LDAP config referred by ID was not found: "+id);
                }
            }
            if(sb.length() > 0) {
                config.setLdapConfigs(sb.toString());
            }
        }
        config.setMergeResentMessages(c.isMergeResentMessages());
        config.setNoCommentHdrAddresses(c.getNoCommentHdrAddresses());
        config.setNonJiraIssueFormat(c.getNonJiraIssueFormat());
        config.setNonRenamedAtts(c.getNonRenamedAtts());
        config.setNotifyOfCreationFailure(c.isNotifyOfAllIssueCreationFailure());
        config.setNotifyUsers(c.isNotifyUsers());
        config.setNotifyThreadMatchReject(c.isNotifyThreadMatchReject());
        config.setNonCatchmailMatchAction(c.getNonCatchmailMatchAction());
        config.setNoIssOnCommentAction(c.getNoIssOnCommentAction());
        config.setNormaliseNewlines(c.isNormaliseNewlines());
        // The operating mode is stored as the enum ordinal, so reordering OperatingMode constants
        // would change what existing stored values mean.
        if(c.getOperatingMode() != null)
            config.setOperatingMode(IJEMHDataTypes.OperatingMode.valueOf(c.getOperatingMode()).ordinal());
        else
            config.setOperatingMode(IJEMHDataTypes.OperatingMode.createAndComment.ordinal());
        config.setOnCommentDelimRegexps(c.getOnCommentDelimRegexps());
        config.setOnCommentEventBehaviour(c.getOnCommentEventBehaviour());
        config.setOverrideHintEmlAddress(c.getOverrideHintEmlAddress());
        config.setProjLeadForForward(c.isProjLeadForForward());
        // A privileged user found by name is stored by key. If not found and the isFixUsers flag
        // is set, the importing user is stored and a message is added; if the flag is off, the
        // field stays unset.
        if(c.getPrivilegedUserBean() != null)
        {
            final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(c.getPrivilegedUserBean().getName());
            if(user != null) {
                config.setPrivilegedUser(user.getKey());
            }
            else if(fixBean.isFixUsers()) {
                String msg = "Priviliged User[name="+c.getPrivilegedUserBean().getName()+"] not found, using current user [username="+fJac.getLoggedInUser().getUsername()+"]";
                fMessages.add(msg);
                LOG.info(msg);
                config.setPrivilegedUser(fJac.getLoggedInUser().getKey());
            }
        }

        // A missing evaluation strategy defaults to firstMatchWins; a present one must be an enum
        // name.
        if(c.getProjectMappingEvalStrategy() != null) {
            config.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.valueOf(c.getProjectMappingEvalStrategy()).name());
        }
        else {
            config.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name());
        }

        config.setProjectAutoAssign(c.isProjectAutoAssign());
        config.setPreValidateCfValues(c.isPreValidateCfValues());


        config.setProjAssignFromSubj(c.getProjAssignFromSubj());
        // Only set the processing throttle if it is at most 15000
        if(c.getProcessingThrottle() <= JEMHConfigEntity.MAX_PROCESSING_THROTTLE)
            config.setProcessingThrottle(c.getProcessingThrottle());
        // These flags are copied as exported, with no default or lookup.
        config.setAddOrgMemberAsReqPart(c.isAddOrgMemberAsReqPart());

        config.setReporterOverridesDerived(c.isReporterOverridesDerived());
        // Same rule as the privileged user: local key when found, else the importing user when
        // isFixUsers is set, else unset.
        if(c.getReporterUser() != null) {
            final ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(c.getReporterUser().getName());
            if(user != null) {
                config.setReporterUserName(user.getKey());
            }
            else if(fixBean.isFixUsers()) {
                String msg = "Default Reporter User[name="+c.getReporterUser().getName()+"] not found, using current user [username="+fJac.getLoggedInUser().getUsername()+"]";
                fMessages.add(msg);
                LOG.info(msg);
                config.setReporterUserName(fJac.getLoggedInUser().getKey());
            }
        }
        config.setSenderMustHaveAcct(c.isSenderMustHaveAcct());

        config.setSubjectIssueKeyRegexp(c.getSubjectIssueKeyRegexp());
        config.setSubjectCleanupRegexps(c.getSubjectCleanupRegexps());
        config.setStripQuotes(c.isStripQuotes());
        config.setSummary(c.getSummary());
        if(c.getSourcedByTmplId() > 0)
            config.setSourcedByTmplId(c.getSourcedByTmplId());
        config.setThrdPtyCfGenHndl(c.isThrdPtyCfGenHndl());
        config.setThreadCheckDisabled(c.isThreadCheckDisabled());
        config.setThreadMatchRejectEnforced(c.isThreadMatchRejectEnforced());
        // A missing thread match limit defaults to none; a present one must be an enum name.
        if(c.getThreadMatchLimit() != null)
        {
            config.setThreadMatchLimit(IJEMHDataTypes.ThreadMatchLimitType.valueOf(c.getThreadMatchLimit()).name());
        }
        else
        {
            config.setThreadMatchLimit(IJEMHDataTypes.ThreadMatchLimitType.none.name());
        }
        config.setThreadMatchNotwithResl(c.getThreadMatchNotWithResolutions());
        // Unlike the other templates, the reject template is cleared to null when the export has
        // no positive id.
        if(c.getThreadMatchRejectTmplId() > 0)
            config.setThreadRejectTmplId(c.getThreadMatchRejectTmplId());
        else
            config.setThreadRejectTmplId(null);
        config.setThreadMatchRejectFromSrc(c.getThreadMatchRejectFromSrc());

        // The sender custom field id is parsed as a long, so a non-numeric value throws
        // NumberFormatException; an absent id is stored as 0.
        if(c.getThreadRejectSenderCfId() != null) {
            config.setThreadRejectSenderCfId(Long.valueOf(c.getThreadRejectSenderCfId()));
        }
        else {
            config.setThreadRejectSenderCfId(0L);
        }
        config.setThreadMatchJql(c.getThreadMatchJqlQuery());
        config.setUpdateWithCommentsAreUpd(c.isUpdateWithCommentsAreUpd());
        config.setUseEmailSenderForSecurity(c.isUseEmailSenderForSecurity());
        config.setUseGenericEventEnabled(c.isUseGenericEventEnabled());
        config.setUseSubAddresses(c.isUseSubAddresses());
        config.setUseReprocessedMessage(c.isUseReprocessedMessage());
        config.setUseXpriorityHeader(c.isUseXpriorityHeader());
        config.setUseTranslatedFieldNames(c.isUseTranslatedFieldNames());
        config.setUserCreateTmplId(c.getUserCreateTmplId());
        config.setWhitelistSenders(c.getWhitelistSenders());
        config.setWhitelistedAttachmentTypes(c.getWhitelistedAttachmentTypes());
        config.setWhitelistDirectives(c.getWhitelistDirectives());
        config.setWorklogSecurityGroup(c.getWorklogSecurityGroup());
        config.setWorklogSecurityRole(c.getWorklogSecurityRole());
        config.setCreatedBy(getLoggedInUserkey());
        config.setCreated(new Timestamp(System.currentTimeMillis()));

        // The save here is what gives a new configuration its id, which restoreSingleProfile reads
        // right after this call.
        config.save();
        
        fMonitor.setStageComplete();
    }

    /**
     * Returns a custom field matching the given exported id, name and type, or NULL if a valid reference
     * cannot be found.
     */
    private CustomField getValidCustomField(final String systemID, final String systemName, final String systemFieldType)
    {
        // Two passes over all fields with the exported name. Pass 1 takes the first with the same
        // type key and the same id. Pass 2 takes the first with the same type that applies to all
        // projects, whatever its id. Example: exported id A, local field id B with same name and
        // type and global scope is returned by pass 2.
        CustomField returnCF = null;
        final Collection<CustomField> customFieldsWithSameName = fCustomFieldManager.getCustomFieldObjectsByName(systemName);

        // Pass 1: Was it possible to find an exact match?
        for(final Iterator<CustomField> iterator = customFieldsWithSameName.iterator(); iterator.hasNext();) {
            final CustomField customField = iterator.next();
            // Type matching compares the custom field type key, not the display name, so the check
            // works across instances in other languages.
            final boolean typeMatch = customField.getCustomFieldType().getKey().equals(systemFieldType);
            final boolean idMatch = customField.getId().equals(systemID);
            if(typeMatch && idMatch) {
                returnCF = customField;
                LOG.debug("CF match [id="+returnCF.getId()+", name="+returnCF.getName()+", type="+returnCF.getCustomFieldType().getName()+"].  Wanted [systemID="+systemID+", systemName="+systemName+", systemFieldType="+systemFieldType+"]");
                break;
            }
        }

        // Pass 2: Was it found, but with a different id?
        if(returnCF == null)
        {
            for(final Iterator<CustomField> iterator = customFieldsWithSameName.iterator(); iterator.hasNext();) {
                final CustomField customField = iterator.next();
                final boolean typeMatch = customField.getCustomFieldType().getKey().equals(systemFieldType);
                // Only fields global to all projects are accepted in the relaxed pass, since no
                // project is known here to test against.
                final boolean fieldIsApplicableToProject = customField.isAllProjects();
                if(typeMatch && fieldIsApplicableToProject) {
                    LOG.debug("CF match with different ID.  Wanted [systemID="+systemID+", systemName="+systemName+", systemFieldType="+systemFieldType+"]");
                    returnCF = customField;
                    break;
                }
            }
        }

        if(returnCF == null) {
            LOG.debug("NO MATCH for CF.  Wanted [systemID="+systemID+", systemName="+systemName+", systemFieldType="+systemFieldType+"]");
        }
        // Null here is the caller's signal to skip the selection or default.
        return returnCF;
    }

    /**
     * Returns a custom field matching the given exported id, name and type that applies to the mapping's project,
     * or NULL if a valid reference cannot be found.
     */
    private CustomField getValidCustomFieldForMapping(final String systemID, final String systemName,
        final String systemFieldType, JEMHProjectMappingEntity mappingEntity)
    {
        // The mapping's project key is resolved to a Project once. When it cannot be resolved, or
        // no mapping is given, every field counts as applicable, so only name, type and id decide.
        CustomField returnCF = null;
        Project relatedProject = mappingEntity != null ? fJiraDataAccessor.getProjectByNameOrKey(mappingEntity.getProjectKey()) : null;

        final Collection<CustomField> customFieldsWithSameName = fCustomFieldManager.getCustomFieldObjectsByName(systemName);

        // Pass 1: Was it possible to find an exact match?
        for(final Iterator<CustomField> iterator = customFieldsWithSameName.iterator(); iterator.hasNext();) {
            final CustomField customField = iterator.next();

            final boolean typeMatch = customField.getCustomFieldType().getKey().equals(systemFieldType);
            // A field applies if it is global, if no project is known, or if its associated
            // projects include the mapping's project.
            final boolean fieldIsApplicableToProject = (customField.isAllProjects() || relatedProject == null) ||
                    customField.getAssociatedProjectObjects().contains(relatedProject);
            final boolean idMatch = customField.getId().equals(systemID);
            if(typeMatch && fieldIsApplicableToProject && idMatch) {
                returnCF = customField;
                LOG.debug("Project Mapping[project=" + mappingEntity.getProjectKey() +
                    ", exact match on type="+mappingEntity.getEntityType().getName()+"], CF match [id="+returnCF.getId()+", name="+returnCF.getName()+", type="+returnCF.getCustomFieldType().getName()+"].  Wanted [systemID="+systemID+", systemName="+systemName+", systemFieldType="+systemFieldType+"]");
                break;
            }
        }

        // Pass 2: Was it found, but with a different id?
        if(returnCF == null)
        {
            // Second pass drops the id check, keeping type and project applicability, so a field
            // recreated locally under a new id is still found.
            for(final Iterator<CustomField> iterator = customFieldsWithSameName.iterator(); iterator.hasNext();) {
                final CustomField customField = iterator.next();

                final boolean typeMatch = customField.getCustomFieldType().getKey().equals(systemFieldType);
                final boolean fieldIsApplicableToProject = (customField.isAllProjects() || relatedProject == null) ||
                        customField.getAssociatedProjectObjects().contains(relatedProject);

                if(typeMatch && fieldIsApplicableToProject)
                {
                    LOG.debug("Project Mapping[project=" + mappingEntity.getProjectKey() +
                            ", type="+mappingEntity.getEntityType().getName()+
                            "], Matched CF with different ID.  Wanted [systemID="+systemID+", systemName="+systemName+"" +
                            ", systemFieldType="+systemFieldType+"]");
                    returnCF = customField;
                    break;
                }
            }
        }

        if(returnCF == null) {
            LOG.debug("Project Mapping[project=" + mappingEntity.getProjectKey() +
                    ", type="+mappingEntity.getEntityType().getName() +
                    "], NO MATCH for CF.  Wanted [systemID="+systemID+", systemName="+systemName+", systemFieldType="+systemFieldType+"]");
        }

        return returnCF;
    }

    /**
     * Returns the logged-in user's key, or "anonymous" when no user is logged in; used as the
     * creator stamp on every new entity.
     */
    private String getLoggedInUserkey()
    {
        String userkey = null;
        final ApplicationUser user = fJac.getLoggedInUser();
        if(user != null) {
            userkey = user.getKey();
        }
        else {
            userkey = "anonymous";
        }
        return userkey;
    }

    /**
     * Updates every profile in the group and returns the last one flagged as group default, or
     * null when none is. All profiles are updated even after a default is found.
     */
    public ProfileBean updateProfileGroup(ProfileGroupBean profileGroup,
            ProfileImportFixBean fixBean) {
        ProfileBean defaultProfile = null;
        List<ProfileBean> groupProfiles = profileGroup.getProfiles();
        for (ProfileBean profileBean : groupProfiles) {
            updateProfile(profileBean, fixBean);
            if(profileBean.isGroupDefault())
                defaultProfile = profileBean;
        }
        return defaultProfile;
    }

    /**
     * Overwrites an existing profile from the bean. The bean must carry the id of a stored
     * profile, as set by restoreSingleProfile. Profile fields are copied, then each child
     * collection is deleted and rebuilt through the rehydrate methods, and the configuration is
     * saved and the cached advisories copied back into the bean.
     */
    public void updateProfile(ProfileBean profileBeanForUpdate, ProfileImportFixBean fixBean) {
        final JEMHProfileEntity profileEntity = fAos.getProfileById(profileBeanForUpdate.getProfileId());
        final JEMHConfigEntity c = profileEntity.getConfiguration();
        final ConfigurationBean b = profileBeanForUpdate.getConfiguration();
        profileEntity.setName(profileBeanForUpdate.getName());
        profileEntity.setDescription(profileBeanForUpdate.getDescription());
        profileEntity.setGroupKey(profileBeanForUpdate.getGroupKey());
        profileEntity.setGroupDefault(profileBeanForUpdate.isGroupDefault());
        profileEntity.setApiEnabled(profileBeanForUpdate.isApiEnabled());
        profileEntity.setGroupOutcomeControlEnabled(profileBeanForUpdate.isGroupOutcomeControlEnabled());
        profileEntity.setProcessOutcomesToIgnore(profileBeanForUpdate.getProcessOutcomesToIgnore());
        profileEntity.save();
        // Catch addresses are deleted first because rehydrateCatchAddresses only adds; without
        // this an update would duplicate every address.
        final JEMHCatchAddressEntity[] catchAddressEntities = c.getCatchAddressValues();
        for (final JEMHCatchAddressEntity jemhCatchAddressEntity : catchAddressEntities) {
            fAos.delete(jemhCatchAddressEntity);
        }
        rehydrateCatchAddresses(c, b);
        // rehydrateConfiguration also stamps creator and created time, so after an update both
        // show the updating user and moment.
        rehydrateConfiguration(c, b, new ProfileImportFixBean());
        updateProfileCFSelection(c, b, fixBean);
        // Runs after rehydrateConfiguration, so its unfiltered LDAP id list replaces the filtered
        // one written there.
        updateProfileLdap(c, b);
        updateProfilePreProcTasks(c, b);
        updateProjectMappings(c, b);
        updateProfileAutoLabel(c, b);
        updateProfileAliases(c, b);
        updateProfileMessageFilters(c, b);
        updateProfileFieldProcessors(c, b);
        // Processor settings are rebuilt only after updateProfileFieldProcessors has replaced the
        // processor entities, so the loop sees the newly imported set.
        for (final JEMHFieldProcessorEntity processor : c.getEnabledFieldProcessors()) {
            final String processorName = processor.getName();
            if(processorName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name())){
                updateNagiosFPConfig(c, b.getNagiosConfiguration());
            }
            if(processorName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name())) {
                updateRegexFpConfig(c, b.getRegexpProcConfig());
            }
            if(processorName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name())) {
                updateScriptFpConfig(c, b.getScriptConfiguration());
            }
            if(processorName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name())) {
                updateColonSuffixFpConfig(c, b.getColonSuffixConfiguration());
            }
        }
        // The configuration's updated time is taken from the profile entity saved above.
        c.setUpdated(profileEntity.getUpdated());
        // Falls back to "admin" when no user is logged in, unlike getLoggedInUserkey, which falls
        // back to "anonymous".
        final String userKey = fJac.getLoggedInUser() != null ? fJac.getLoggedInUser().getKey() : "admin";
        c.setUpdatedBy(userKey);
        fAos.saveJEMHConfigEntity(c, profileEntity);
        // The cached profile is read after the save so its advisories reflect the newly stored
        // configuration.
        final ProfileBean cachedUpdatedConfig = fJemhCacheManager.getProfile(profileBeanForUpdate.getProfileId());
        profileBeanForUpdate.setAdvisories(cachedUpdatedConfig.getAdvisories());
    }

    /**
     * Delete then rebuild; a null colon suffix bean leaves the configuration with no colon suffix
     * settings.
     */
    private void updateColonSuffixFpConfig(JEMHConfigEntity config, ColonSuffixFPBean colonSuffixConfiguration) {
        fAos.delete(config.getColonSuffixProcConfig());
        rehydrateColonSuffixFPConfig(config, colonSuffixConfiguration);
    }

    /**
     * Delete then rebuild; a null script bean leaves the configuration with no script settings.
     */
    private void updateScriptFpConfig(JEMHConfigEntity config, ScriptFPConfigBean scriptConfiguration) {
        fAos.delete(config.getScriptConfiguration());
        rehydrateScriptFPConfig(config, scriptConfiguration);
    }

    /**
     * Every existing regexp configuration is deleted before the bean list is rebuilt, so the
     * stored set ends up matching the bean.
     */
    private void updateRegexFpConfig(JEMHConfigEntity config, List<RegexpProcConfigBean> regexpProcConfigs) {
        for (final JEMHRegexpConfigurationEntity regexpConfigurationEntity : config.getRegexpProcConfig()) {
            fAos.delete(regexpConfigurationEntity);
        }
        rehydrateRegexpFPConfig(config, regexpProcConfigs);
    }

    /**
     * Delete then rebuild; a null Nagios bean leaves the configuration with no Nagios settings.
     */
    private void updateNagiosFPConfig(JEMHConfigEntity c,
            NagiosFPConfigBean nagiosConfiguration) {
        fAos.delete(c.getNagiosConfiguration());
        rehydrateNagiosFPConfig(c, nagiosConfiguration);
    }

    /**
     * Selections are set on the existing entity, not deleted first, so a field that now fails to
     * match keeps its previous value.
     */
    private void updateProfileCFSelection(JEMHConfigEntity c,
            ConfigurationBean b, ProfileImportFixBean fixBean) {
        rehydrateConfigCFSelections(c, b, fixBean);
    }

    /**
     * Existing tasks are deleted before the bean's tasks are rebuilt, so the result matches the
     * bean, not a merge.
     */
    private void updateProfilePreProcTasks(JEMHConfigEntity c,
            ConfigurationBean b) {
        final JEMHPreProcTaskEntity[] current = c.getPreProcTasks();
        for (final JEMHPreProcTaskEntity jemhPreProcTaskEntity : current) {
            fAos.delete(jemhPreProcTaskEntity);
        }
        rehydratePreProcTasks(c, b.getPreProcTasks());
    }

    /**
     * Ignore and substitution entities are deleted before their parent auto-label configuration,
     * then a new configuration is built from the bean; a null bean leaves none.
     */
    private void updateProfileAutoLabel(JEMHConfigEntity c, ConfigurationBean b) {
        final JEMHAutoLabelConfigEntity ce = c.getAutoLabelConfig();
        if (ce!=null){
            final JEMHAutoLabelIgnoreEntity[] ignores = ce.getAutoLabelIgnores();
            for (final JEMHAutoLabelIgnoreEntity ignore : ignores) {
                fAos.delete(ignore);
            }
            final JEMHAutoLabelSubstEntity[] substs = ce.getAutoLabelSubsts();
            for (final JEMHAutoLabelSubstEntity subst : substs) {
                fAos.delete(subst);
            }
            fAos.delete(ce);
        }
        rehydrateAutoLabelling(c, b.getAutoLabelConfig());
    }

    /**
     * Processors are deleted, rebuilt from the bean, and the configuration saved so
     * getEnabledFieldProcessors in updateProfile sees the new set.
     */
    private void updateProfileFieldProcessors(final JEMHConfigEntity c, final ConfigurationBean b) {
        final JEMHFieldProcessorEntity[] existingFieldProcessors = c.getEnabledFieldProcessors();
        for (final JEMHFieldProcessorEntity existingFieldProcessor : existingFieldProcessors) {
            fAos.delete(existingFieldProcessor);
        }

        rehydrateFieldProcessorConfig(c, b.getFieldProcessors());
        c.save();
    }

    /**
     * Existing filters are deleted first; rehydrateMessageFilters then applies its null versus
     * empty rule, so a null bean list brings back the internal filters.
     */
    private void updateProfileMessageFilters(final JEMHConfigEntity c, final ConfigurationBean b) {
        final JEMHEnabledMsgFilterEntity[] existingMessageFilters = c.getMessageFilters();
        for (final JEMHEnabledMsgFilterEntity existingMessageFilter : existingMessageFilters) {
            fAos.delete(existingMessageFilter);
        }
        rehydrateMessageFilters(c, b.getMessageFilters());
    }

	/**
	 * Existing aliases are deleted first so the rebuilt set matches the bean.
	 */
	private void updateProfileAliases(final JEMHConfigEntity c, final ConfigurationBean b) {
		final JEMHAliasEntity[] existingAliases = c.getAliases();
		for (final JEMHAliasEntity existingAlias : existingAliases) {
		    fAos.delete(existingAlias);
		}
		rehydrateAliases(c, b.getAliases());
	}

	/**
	 * Existing mappings are deleted before rehydrateProjectMappings rebuilds them, under the same
	 * skip rules as a fresh import.
	 */
	private void updateProjectMappings(final JEMHConfigEntity c, final ConfigurationBean b)
	{
		final JEMHProjectMappingEntity[] existingMappings = c.getProjectMappings();
		for (final JEMHProjectMappingEntity existingMapping : existingMappings) {
		    fAos.delete(existingMapping);
		}
		rehydrateProjectMappings(c, b);
	}

	/**
	 * Copies the user ID source, alternate id provider and LDAP settings. Unlike
	 * rehydrateConfiguration, ids are joined without checking that they exist locally: [3, 7]
	 * gives "3,7". A null or empty list clears the field to null.
	 */
	private void updateProfileLdap(final JEMHConfigEntity c, final ConfigurationBean b)
	{
		c.setCreateUsersIDFrom(b.getCreateUsersIDFrom());
		c.setAlternateIdProviderKey(b.getAlternateIdProviderKey());
		final List<LDAPConfigItemBean> ldapConfigs = b.getLdapConfigs();
		if(ldapConfigs != null && !ldapConfigs.isEmpty()) {
			final StringBuilder builder = new StringBuilder();
			for (final Iterator iterator = ldapConfigs.iterator(); iterator.hasNext();) {
				final LDAPConfigItemBean ldapConfigItemBean = (LDAPConfigItemBean) iterator.next();
				builder.append(ldapConfigItemBean.getId());
				if(iterator.hasNext()) builder.append(',');
			}
			c.setLdapConfigs(builder.toString());
		} else {
			c.setLdapConfigs(null);
		}
		c.setDlLdapConfigId(b.getDlLdapConfigId());
	}

	/**
	 * Returns the live set, so later imports on the same instance keep adding to what the caller
	 * holds.
	 */
	public Set<String> getMessages()
    {
        return fMessages;
    }
}
