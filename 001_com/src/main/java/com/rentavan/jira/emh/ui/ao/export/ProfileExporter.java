package com.rentavan.jira.emh.ui.ao.export;

import com.atlassian.jira.JiraException;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.AdvisoriesBean;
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
import com.rentavan.jira.emh.api.export.beans.InstallHistoryBean;
import com.rentavan.jira.emh.api.export.beans.InstallHistoryBeanList;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.api.export.beans.LDAPConfigItemBean;
import com.rentavan.jira.emh.api.export.beans.LimitsSetBean;
import com.rentavan.jira.emh.api.export.beans.MsgFilterItemBean;
import com.rentavan.jira.emh.api.export.beans.NagiosFPConfigBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProfileGroupBean;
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
import com.rentavan.jira.emh.api.export.beans.SystemInfoBean;
import com.rentavan.jira.emh.api.export.beans.WorkflowRuleBean;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.JAXBContextLoader;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsAudience;
import com.rentavan.jira.emh.service.projectmapping.ProjectMappingAutoJoinGroupsCondition;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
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
import com.rentavan.jira.emh.ui.ao.JEMHInstallHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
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

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.xml.sax.SAXException;

/**
 * Export a {@link ProfileBean} represented from the information in the given
 * {@link JEMHProfileEntity} into XML (for exporting for example) and vice versa
 */
public class ProfileExporter {

	private static final Logger LOG = Logger.getLogger(ProfileExporter.class);
	
	final public static int MINIMIM_COMPATIBLE_PROFILE_VERSION = 11;

	final public static int CURRENT_PROFILE_VERSION = 11;

	private final static IJEMHFieldProcessorKeys.AvailableProcessors[] AVAILABLE_PROCESSORS = IJEMHFieldProcessorKeys.AvailableProcessors.values();

	private static final String OLD_REJECT_OUTCOME_NAME = "reject";
	private static final String OLD_FORWARD_OUTCOME_NAME = "forward";
	private static final String OLD_DROP_OUTCOME_NAME = "drop";

	/**
	 * Globally accessible class for accessing core JEM system information.
	 */
	private final DefaultJEMHSystemConfigHelper fJemhDataAccessor;
	
	/** For direct AO access **/
	private final IJEMHActiveObjectService fAos;
	
	private final CustomFieldManager fCustomFieldManager;

	private final JiraDataAccessor fJiraDataAccessor;
	
	/** Used to read the cluster licensing and clustering state **/
	private final ClusterManager fClusterManager;

	private final IJEMHAdviceManager fAdviceManager;



	public ProfileExporter(final IJEMHActiveObjectService aos,
			final JiraStaticAccessor accessor,
			final PluginLicenseManager plm, final JiraDataAccessor jda,
			final JEMHDataService jds,
			IJEMHVelocityManager velocityManager,
			IJEMHAdviceManager adviceManager) {
		this.fAos = aos;
		this.fJemhDataAccessor = new DefaultJEMHSystemConfigHelper(
				new JEMHSupport(aos, jds, jda, plm, velocityManager));
		
		this.fCustomFieldManager = accessor.getCustomFieldManager();
		this.fJiraDataAccessor = accessor.getJiraDataAccessor();
		this.fClusterManager = accessor.getClusterManager();
		
		this.fAdviceManager = adviceManager;
	}
	
	/**
	 * Export the given Profile to an XML representation
	 * 
	 * @param profile
	 *            the {@link ProfileBean} to export
	 * @return the selected {@link ProfileBean} in XML form
	 * @throws JAXBException
	 *             parsing problem
	 */
	public String exportProfileBeanAsXml(ProfileBean profile)
			throws JAXBException {
		final JAXBContext context = JAXBContextLoader.getContext(ProfileBean.class,
				ConfigurationBean.class,
				SystemInfoBean.class,
				AdvisoriesBean.class
				);
		return marshallBean(profile, context);
	}
	
	/**
	 * Export the given Profile to an XML representation
	 * 
	 * @param profileEntity
	 *            the {@link JEMHProfileEntity} to export
	 * @return the selected {@link ProfileBean} in XML form
	 * @throws JAXBException
	 *             parsing problem
	 */
	public String exportProfileAsXml(final JEMHProfileEntity profileEntity)
			throws JAXBException {
		ProfileBean profile = buildProfileBeanForExport(profileEntity);
		final JAXBContext context = JAXBContextLoader.getContext(ProfileBean.class,
				ConfigurationBean.class,
				SystemInfoBean.class,
				AdvisoriesBean.class
				);
		return marshallBean(profile, context);
	}
	
	/**
	 * Export the given ProfileGroup to an XML representation
	 * 
	 * @param profileEntity
	 *            the group default profile, exported with its associated profiles
	 * @return the {@link ProfileGroupBean} in XML form
	 * @throws JAXBException
	 *             parsing problem
	 */
	public String exportProfileGroupAsXml(final JEMHProfileEntity profileEntity)
			throws JAXBException {
		ProfileGroupBean profileGroup = buildProfileGroupBeanForExport(profileEntity);
		final JAXBContext context = JAXBContextLoader.getContext(ProfileGroupBean.class, ProfileBean.class,
				ConfigurationBean.class,
				SystemInfoBean.class,
				AdvisoriesBean.class
				);
		return marshallBean(profileGroup, context);
	}
	
	/**
	 * Create an export of the given profile to be diffed
	 * @param profile
	 * @return
	 * @throws JAXBException
	 */
	public String exportForDiff(final JEMHProfileEntity profile) throws JAXBException {
		ProfileBean bean = buildProfileBeanForExport(profile);
		bean.setRevision(null); // the revision is left out of the diff
		final JAXBContext context = JAXBContextLoader.getContext(ProfileBean.class,
				ConfigurationBean.class,
				SystemInfoBean.class,
				AdvisoriesBean.class
				);
		return marshallBean(bean, context);
	}

	private String marshallBean(Object bean,
			final JAXBContext context) throws JAXBException {
		final StringWriter writer = new StringWriter();
		final Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(bean, writer);
		return writer.toString();
	}

	/**
	 * Given an XML representation of a ProfileBean, parse the XML and
	 * instantiate a {@link ProfileBean}.
	 * 
	 * @param asXml
	 *            the ProfileBean in XML form
	 * @return the {@link ProfileBean} for the given XML
	 * @throws JAXBException
	 */
	public ProfileBean buildProfileBean(String asXml) throws JAXBException {
		ProfileBean profile = null;
		
		String nonNullXml = asXml.replaceAll("\u0000", "");
		if(asXml.length() != nonNullXml.length()) {
			LOG.info("Found and removed "+(asXml.length() - nonNullXml.length())+" NULLs");
		}
		
		if (nonNullXml.contains("<ProfileGroup>")) {
			final ProfileGroupBean profileGroup = buildProfileGroup(
					nonNullXml);
			for (ProfileBean aProfileBean : profileGroup.getProfiles()) {
				if (aProfileBean.isGroupDefault()) {
					profile = aProfileBean;
					break;
				}
			}
		} else {
			profile = parseProfileXML(nonNullXml);
		}
		return profile;
	}

	public ProfileGroupBean buildProfileGroup(
			String nonNullXml) throws JAXBException {
		ProfileGroupBean profileGroup = null;
		try {
			profileGroup = (ProfileGroupBean) JAXBContextLoader.unmarshall(
					nonNullXml, ProfileGroupBean.class, ProfileBean.class,
					SystemInfoBean.class,
					AdvisoriesBean.class
					);
			final StringWriter writer = new StringWriter();
			final JAXBContext context = JAXBContextLoader.getContext(
					ProfileGroupBean.class, ProfileBean.class,
					SystemInfoBean.class,
					AdvisoriesBean.class
					);
			final Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);
			marshaller.marshal(profileGroup, writer);

			String importingGroupKey = profileGroup.getGroupKey();
			ProfileGroupHelper h = new ProfileGroupHelper(
					fAos);
			ProfileGroupHelper.ProfileEntityGroupData profileEntityGroupData = h
					.getGroupedProfileMap();
			boolean match = false;
			final List<JEMHProfileEntity> defaultProfiles = profileEntityGroupData
					.getDefaultEntityProfiles();
			if (defaultProfiles != null) {
				for (JEMHProfileEntity aDefaultProfile : defaultProfiles) {
					if (aDefaultProfile.getGroupKey().trim().equals(importingGroupKey)) {
						match = true;
						break;
					}
				}
			}
			if (match) {
				long time = System.currentTimeMillis();
				LOG.debug("Importation of Profile Group ["+importingGroupKey+"] already exists, changing to ["+importingGroupKey+ "-" + time+ "]");
				importingGroupKey = importingGroupKey+ "-" + time;
				// if we do not update all profiles will have same <groupKey>!!!
				profileGroup.updateGroupKey(importingGroupKey); 
			}
		} catch (ParserConfigurationException | SAXException e) {
			String msg = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. "
					+ e.getLocalizedMessage();
			LOG.error(msg, e);
			throw new JAXBException(msg, e);
		}	
		return profileGroup;
	}

	public LimitsSetBean buildLimitBeanList(
			String nonNullXml) {
		LimitsSetBean limitsSetBean = null;
		try {
			limitsSetBean = (LimitsSetBean) JAXBContextLoader.unmarshall(
					nonNullXml, LimitsSetBean.class);

			final StringWriter writer = new StringWriter();
			final JAXBContext context = JAXBContextLoader.getContext(
					LimitsSetBean.class);
			final Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);
			marshaller.marshal(limitsSetBean, writer);

		} catch (Exception ex) {
			String msg = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. "
					+ ex.getLocalizedMessage();
			LOG.error(msg, ex);
		}
		return limitsSetBean;	
	}
	
	/**
	 * Process the given XML to produce a bean.
	 * 
	 * @param nonNullXml
	 *            the ProfileBean in XML form
	 * @return the {@link ProfileBean} for the given XML
	 * @throws JAXBException
	 */
	private ProfileBean parseProfileXML(
			String nonNullXml) throws JAXBException {
		ProfileBean profile = null;
		try {
			profile = (ProfileBean) JAXBContextLoader.unmarshall(
					nonNullXml, ProfileBean.class);

			final StringWriter writer = new StringWriter();
			final JAXBContext context = JAXBContextLoader.getContext(
					ProfileBean.class);
			final Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.TRUE);
			marshaller.marshal(profile, writer);
			
			//a single project mapping is treated as the default, otherwise non-default mappings without rules are dropped
			List<ProjectMappingItemBean> projectMappings = profile.getConfiguration().getProjectMappings();
			if (projectMappings != null) {
				if (projectMappings.size() == 1) {
					projectMappings.get(0).setDefault(true); //set default as only project mapping is default
				} else if (projectMappings.size() > 1) {
					Iterator<ProjectMappingItemBean> iterator = projectMappings
							.iterator();
					while (iterator.hasNext()) {
						ProjectMappingItemBean pmBean = iterator.next();
						
						if (!pmBean.isDefault()) {
							//check that project mapping contains rules!
							boolean hasDomainRules = pmBean.getProjectDomainMappings() != null && !pmBean.getProjectDomainMappings().isEmpty();
							boolean hasKeywordRules = pmBean.getProjectKeywordMappings() != null && !pmBean.getProjectKeywordMappings().isEmpty();
							boolean hasGroupRules = pmBean.getProjectGroupMappings() != null && !pmBean.getProjectGroupMappings().isEmpty();
							boolean hasScriptRules = pmBean.getProjectScriptMappings() != null && !pmBean.getProjectScriptMappings().isEmpty();
							
							//no rules and not default 
							if (!hasDomainRules && !hasKeywordRules && !hasGroupRules && !hasScriptRules) {
								iterator.remove();
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException | SAXException e) {
			String msg = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. "
					+ e.getLocalizedMessage();
			LOG.error(msg, e);
			throw new JAXBException(msg, e);
		}
		if (profile.getJiraVersion() != null) {
			LOG.info("Data was created for [JIRA="+profile.getJiraVersion()+" (restoring to "+fJiraDataAccessor.getJiraVersion()+"), JEMH="+profile.getJemhVersion()+" (restoring to "+fJemhDataAccessor.getJemhVersion()+ ")]");
		} else {
			LOG.info("Data was created for [JIRA=Not Found] (restoring to "+fJiraDataAccessor.getJiraVersion()+"), JEMH="+profile.getSystemInfo().getJemhVersion()+" (restoring to "+fJemhDataAccessor.getJemhVersion()+ ")]");
		}
		return profile;
	}

	/**
	 * from the given group default {@link JEMHProfileEntity} instantiate a
	 * {@link ProfileGroupBean} for export
	 * 
	 * @param defaultProfileEntity
	 *            the given {@link JEMHProfileEntity}
	 * @return the {@link ProfileGroupBean} instance associated with this entity
	 */
	public ProfileGroupBean buildProfileGroupBeanForExport(
			JEMHProfileEntity defaultProfileEntity) {
		return buildProfileGroup(defaultProfileEntity, false);
	}
	
	/**
	 * from the given group default {@link JEMHProfileEntity} instantiate a
	 * {@link ProfileGroupBean} for runtime use
	 * 
	 * @param defaultProfileEntity
	 *            the given {@link JEMHProfileEntity}
	 * @return the {@link ProfileGroupBean} instance associated with this entity
	 */
	public ProfileGroupBean buildProfileGroupBeanForRuntimeUse(
			JEMHProfileEntity defaultProfileEntity) {
		return buildProfileGroup(defaultProfileEntity, true);
	}
	
	/**
	 * from the given {@link JEMHProfileEntity} instantiate a detailed
	 * {@link ProfileBean} with all components represented
	 * 
	 * @param profileEntity
	 *            the given {@link JEMHProfileEntity}
	 * @return the {@link ProfileBean} instance associated with this entity
	 */
	public ProfileBean buildProfileBeanForExport(
			final JEMHProfileEntity profileEntity) {
		return buildProfileBean(profileEntity, false);
	}

	/**
	 * from the given {@link JEMHProfileEntity} instantiate a detailed
	 * {@link ProfileBean} with all components represented
	 * 
	 * @param profileEntity
	 *            the given {@link JEMHProfileEntity}
	 * @return the {@link ProfileBean} instance associated with this entity
	 */
	public ProfileBean buildProfileBeanForRuntimeUse(
			final JEMHProfileEntity profileEntity) {
		final ProfileBean pb = buildProfileBean(profileEntity, true);
		applyConfigCFSelections(pb.getConfiguration(), profileEntity
				.getConfiguration());
		return pb;
	}

	private ProfileGroupBean buildProfileGroup(JEMHProfileEntity defaultProfileEntity, boolean isEditingOrRuntimeUse) {
		final ProfileGroupBean groupBean = new ProfileGroupBean();
		
		if (defaultProfileEntity.isGroupDefault()) {
			ProfileGroupHelper h = new ProfileGroupHelper(
					fAos);
			ProfileGroupHelper.ProfileEntityGroupData groupedProfileMap = h
					.getGroupedProfileMap();
			//first add all others
			Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = groupedProfileMap
					.getGroupEntitiesMap();
			if (groupMap != null) {
				List<JEMHProfileEntity> memberEntities = groupMap.get(defaultProfileEntity);
				for (JEMHProfileEntity jemhProfileEntity : memberEntities) {
					groupBean.addProfile(buildProfileBean(jemhProfileEntity, isEditingOrRuntimeUse));	
				}
			}
			groupBean.addProfile(buildProfileBean(defaultProfileEntity, isEditingOrRuntimeUse));
			groupBean.setGroupKey(defaultProfileEntity
					.getGroupKey());
		}
		return groupBean;
	}

	private ProfileBean buildProfileBean(JEMHProfileEntity profileEntity, boolean isEditingOrRuntimeUse) {
		final ProfileBean profile = new ProfileBean();
		profile.setProfileId(profileEntity.getID());
		profile.setCreatedBy(profileEntity.getCreatedBy());
		profile.setUpdatedBy(profileEntity.getUpdatedBy());
		profile.setCreated(profileEntity.getCreated());
		profile.setUpdated(profileEntity.getUpdated());
		final Timestamp profileEntUpdateTime = profileEntity.getUpdated() != null ? profileEntity.getUpdated() : profileEntity.getCreated();
		final Timestamp profileBeanUpdateTime = profile.getUpdated() != null ? profile.getUpdated() : profile.getCreated();
		LOG.debug("Profile#"+profileEntity.getID()+" EntityUpdated = " +profileEntUpdateTime.getTime()+" == "+profileEntUpdateTime.toString());
		LOG.debug("Profile#"+profileEntity.getID()+"   BeanUpdated = " +profileBeanUpdateTime.getTime()+" == "+profileBeanUpdateTime.toString());
		profile.setVersion(CURRENT_PROFILE_VERSION);
		
		
		profile.setRevision(profileEntity.getRevision());
		profile.setName(profileEntity.getName());
		profile.setReadiness(profileEntity.getReadiness());
		profile.setDescription(profileEntity.getDescription());
		profile.setApiEnabled(profileEntity.isApiEnabled());
		profile.setGroupKey(profileEntity.getGroupKey());
		profile.setGroupOrder(profileEntity.getGroupOrder());
		profile.setGroupDefault(profileEntity.isGroupDefault());
		
		profile.setProcessOutcomesToIgnore(applyNewProcessingOutcomeNames(profileEntity));
		profile.setGroupOutcomeControlEnabled(profileEntity.isGroupOutcomeControlEnabled());

		SystemInfoBean sib = buildSystemInfoBean();
		profile.setSystemInfo(sib);
		
		JEMHConfigEntity c = profileEntity.getConfiguration();
		if (c != null) {
			final ConfigurationBean config = new ConfigurationBean();
			config.setConfigId(c.getID());
			
			profile.setConfiguration(config);

			addConfiguration(config, c);
			addConfigCFSelections(config, c);
			addPreProcTasks(config, c.getPreProcTasks(), isEditingOrRuntimeUse);
			addAliases(config, c.getAliases());
			config.setCatchAddresses(buildCatchAddressBeans(c.getCatchAddressValues()));
			addMessageFilters(config, c.getMessageFilters());
			addAutoLabelling(config, c.getAutoLabelConfig(), isEditingOrRuntimeUse);
			List<ProjectMappingItemBean> projectMappings = buildProjectMappings(
					isEditingOrRuntimeUse,
					c.getProjectMappings(), fAos, config.getProjectMappingEvalStrategy());
			config.setProjectMappings(projectMappings);
			
			addFieldProcessorConfig(config, c.getEnabledFieldProcessors());
			final JEMHFieldProcessorEntity[] enabledFieldProcessors = c
					.getEnabledFieldProcessors();
			for (JEMHFieldProcessorEntity enabledFieldProcessor : enabledFieldProcessors) {
				String fpName = enabledFieldProcessor.getName();
				if (fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name())) {
					addRegexpFPConfig(config, c.getRegexpProcConfig(), isEditingOrRuntimeUse);
				} else if (fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name())) {
					addColonSuffixFPConfig(config, c.getColonSuffixProcConfig(), isEditingOrRuntimeUse);
				} else if (fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name())) {
					final NagiosFPConfigBean nagiosConfig = addNagiosFPConfig(
							c.getNagiosConfiguration(), isEditingOrRuntimeUse);
					config.setNagiosConfiguration(nagiosConfig);
				} else if (fpName.equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name())) {
					final ScriptFPConfigBean fpConfig = addScriptFPConfig(
							c.getScriptConfiguration(), isEditingOrRuntimeUse);
					config.setScriptConfiguration(fpConfig);
				} 
			}
			//check that project mapping(s) has any rules!
			List<ProjectMappingItemBean> existingProjectMappings = profile.getConfiguration().getProjectMappings();
			int projectMappingsNotExported = 0;
			if (existingProjectMappings != null) {
				for (ProjectMappingItemBean pmBean : existingProjectMappings) {
					if (!pmBean.isDefault()) {
						//check that project mapping contains rules!
						boolean hasDomainRules = pmBean.getProjectDomainMappings() != null && !pmBean.getProjectDomainMappings().isEmpty();
						boolean hasKeywordRules = pmBean.getProjectKeywordMappings() != null && !pmBean.getProjectKeywordMappings().isEmpty();
						boolean hasGroupRules = pmBean.getProjectGroupMappings() != null && !pmBean.getProjectGroupMappings().isEmpty();
						boolean hasScriptRules = pmBean.getProjectScriptMappings() != null && !pmBean.getProjectScriptMappings().isEmpty();
						
						//no rules and not default, count it as not exported
						if (!hasDomainRules && !hasKeywordRules && !hasGroupRules && !hasScriptRules) {
							projectMappingsNotExported++;
						}
					}
				}
			}
			profile.getConfiguration().setProjectMappingsNotExported(projectMappingsNotExported);
			//init advice
			fAdviceManager.initAdvice(profile);
			
		} else {
			LOG.error("Hey, this profile [id="+profile.getProfileId()+"] has no Configuration entity referring to it, thats an anomoly, how was this profile created?  Only Profile import/update are supported methods, *not* raw SQL!");
		}
		return profile;
	}

	/**
	 * Older processing outcomes were named 'forward', 'reject' and 'drop'. If
	 * such outcomes are found they are converted to the current
	 * {@link IJEMHFPAuditEventEntiyDef.ProcessingOutcome} names and the profile
	 * is saved. This is called when building a profile bean.
	 * 
	 * @param profileEntity
	 *            the profile entity.
	 * @return the selected outcomes to ignore. Will be <code>null</code> if
	 *         profile does not specify any outcomes to ignore.
	 */
	private String applyNewProcessingOutcomeNames(final JEMHProfileEntity profileEntity) {
		String selectedProcessOutcomesToIgnore = profileEntity.getProcessOutcomesToIgnore();
		if (selectedProcessOutcomesToIgnore != null) {
			final String[] selectedProcessOutcomesToIgnoreArray = selectedProcessOutcomesToIgnore.split(",");
			if (selectedProcessOutcomesToIgnoreArray != null) {
				boolean changeSelectedOutcomes = false;
				for (int spoIndex = 0; spoIndex < selectedProcessOutcomesToIgnoreArray.length; spoIndex++) {
					final String spo = selectedProcessOutcomesToIgnoreArray[spoIndex];
					if (spo != null) {		
						if (spo.equalsIgnoreCase(OLD_REJECT_OUTCOME_NAME)) {
							selectedProcessOutcomesToIgnoreArray[spoIndex] = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED.name();
							changeSelectedOutcomes = true;
						}
						else if (spo.equalsIgnoreCase(OLD_FORWARD_OUTCOME_NAME)) {
							selectedProcessOutcomesToIgnoreArray[spoIndex] = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.name();
							changeSelectedOutcomes = true;
						}
						else if (spo.equalsIgnoreCase(OLD_DROP_OUTCOME_NAME)) {
							selectedProcessOutcomesToIgnoreArray[spoIndex] = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROPPED.name();
							changeSelectedOutcomes = true;
						}
					}
				}
				if (changeSelectedOutcomes) {
					// Save the change.
					selectedProcessOutcomesToIgnore = String.join(",", selectedProcessOutcomesToIgnoreArray);
					profileEntity.setProcessOutcomesToIgnore(selectedProcessOutcomesToIgnore);
					profileEntity.save();
				}
			}
		}
		return selectedProcessOutcomesToIgnore;
	}

	private SystemInfoBean buildSystemInfoBean() {

		SystemInfoBean sib = new SystemInfoBean(); 
		sib.setServerId(this.fJiraDataAccessor.getJiraLicenseService().getServerId());
		// getJiraLicense() gives null where the host lists no licence: the bean then holds none of its details
		if (this.fJiraDataAccessor.getJiraLicense() != null) {
			sib.setOrganisationText(this.fJiraDataAccessor.getJiraLicense().getOrganisation().getName());
			sib.setLicenseDescription(this.fJiraDataAccessor.getJiraLicense().getDescription());
			sib.setMaximumUsers(""+this.fJiraDataAccessor.getJiraLicense().getMaximumNumberOfUsers());
		}
		sib.setJiraVersion(this.fJiraDataAccessor.getJiraVersion());
		sib.setJemhVersion(this.fJemhDataAccessor.getJemhVersion());
		sib.setDataCenterLicensed(this.fClusterManager.isClusterLicensed());
		sib.setDataCenterClustered(this.fClusterManager.isClustered());
		
		sib.setSharedHome(this.fJiraDataAccessor.getJiraHome().getHomePath());
		sib.setLocalHome(this.fJiraDataAccessor.getJiraHome().getLocalHomePath());
		
		InstallHistoryBeanList ihbl = createInstallHistoryBeansList();
		sib.setInstallHistoryBeans(ihbl);
		
		if (fClusterManager.isClusterLicensed())
		{
			sib.setMarketplaceEnabled(fJemhDataAccessor.isMarketplaceEnabled());
			sib.setMarketplaceType(fJemhDataAccessor.getMarketplaceType());
			sib.setMarketplaceSen(fJemhDataAccessor.getMarkteplaceSen());
			sib.setMarketplaceError(fJemhDataAccessor.getMarkteplaceError());
			sib.setMarketplaceExpiry(fJemhDataAccessor.getMarkteplaceExpiry());
		}
		
		final SystemInfoUtils si = ComponentAccessor.getComponent(SystemInfoUtils.class);
		sib.setAppServer(si.getAppServer());
		sib.setDatabaseType(si.getDatabaseType());
		sib.setDatabaseLabel(si.getDbDescriptorLabel());
		sib.setDatabaseValue(si.getDbDescriptorValue());
		
		try {
			SystemInfoUtils.DatabaseMetaData metadata = si.getDatabaseMetaData();
			sib.setDatabaseProductVersion(metadata.getDatabaseProductVersion());
			sib.setDatabaseDriverName(metadata.getDriverName());
			sib.setDatabaseDriverVersion(metadata.getDriverVersion());
		} catch (GenericEntityException | JiraException | SQLException e) {
			LOG.error("Unexpected exception during creation of profile bean", e);
		}
		return sib;
	}

	private InstallHistoryBeanList createInstallHistoryBeansList() {
		JEMHInstallHistoryEntity installHistoryEntities[] = fAos.getPreviousJEMHInstallVersions();
		InstallHistoryBeanList result = new InstallHistoryBeanList();
		ArrayList<InstallHistoryBean> installHistoryBeans = new ArrayList<InstallHistoryBean>();
		
		for (int installHistoryIndex = 0; installHistoryIndex < installHistoryEntities.length; installHistoryIndex++) {
			boolean isDcLicensed = installHistoryEntities[installHistoryIndex].getDcLicensed();
			String licenseType = "Data Center";
			if (!isDcLicensed) {
				licenseType = "Server";
			}
			Timestamp installTimestamp = installHistoryEntities[installHistoryIndex].getInstallTimestamp();
			Date dateOfTimestamp = new Date(installTimestamp.getTime());
			boolean isCurrentVersion = false;
			if (installHistoryIndex == 0) {
				isCurrentVersion = true;
			}
			InstallHistoryBean installHistoryBean = new InstallHistoryBean();
			installHistoryBean.setJemhVersion(installHistoryEntities[installHistoryIndex].getJemhVersion());
			installHistoryBean.setJiraVersion(installHistoryEntities[installHistoryIndex].getJiraVersion());
			installHistoryBean.setInstalled(dateOfTimestamp.toString());
			installHistoryBean.setLicenseType(licenseType);
			installHistoryBean.setCurrentVersion(isCurrentVersion);
			
			installHistoryBeans.add(installHistoryBean);
		}
		result.setInstallHistoryBeans(new CopyOnWriteArrayList<>(installHistoryBeans));
		return result;
	}

	/**
	 * Instantiate a {@link CatchAddressBean} set from an array of 
	 * {@link JEMHCatchAddressEntity} entities.
	 *
	 * @param catchAddressEntities The array of JEMHCatchAddressEntity entities.
	 * @return The List of CatchAddressBean instances, one per each input JEMHCatchAddressEntity.
	 */
	public static List<CatchAddressBean> buildCatchAddressBeans(final JEMHCatchAddressEntity[] catchAddressEntities) {
		List<CatchAddressBean> ret = new ArrayList<CatchAddressBean>();
		for (final JEMHCatchAddressEntity entity : catchAddressEntities) {
			CatchAddressBean bean = new CatchAddressBean();
			bean.setValue(entity.getValue());
			bean.setPlain(entity.isPlain());
			bean.setRegex(entity.isRegex());
			bean.setId(entity.getID());
			ret.add(bean);
		}
		return new CopyOnWriteArrayList<>(ret);
	}

	/**
	 * In the case that the importing system and exporting systems have
	 * inconsistent custom fields, such selections are represented by a bean
	 * such that the question for retaining the selection can be asked as a part
	 * of the import process.
	 * 
	 * @param config
	 *            for the given configuration being worked on
	 */
	private void addConfigCFSelections(ConfigurationBean config,
			JEMHConfigEntity c) {
		final Map<String, String> selectionMap = new HashMap<>();
		selectionMap.put("jiraUserSenderNameCF", c.getAssignJiraUserNameCF());
		selectionMap.put("jiraUserSenderEmailCF", c.getAssignJiraUserEmailCF());
		selectionMap.put("nonJiraUserSenderNameCF", c.getAssignNonJiraUserNameCF()); 
		selectionMap.put("nonJiraUserSenderEmailCF", c.getAssignNonJiraUserEmailCF());
		selectionMap.put("nonJiraUserRecipientEmailCF", c.getCCHandlingNonJiraUsersCF());
		selectionMap.put("jiraUserRecipientCF", c.getCCHandlingJiraUsersCF());
		selectionMap.put("ccHeaderRecipientCF", c.getCCEmailAddressesCF());
		selectionMap.put("emailSentDateCF", c.getEmailSentDateCF());

		List<CustomFieldSelectionBean> configCFSelections = new ArrayList<CustomFieldSelectionBean>();
		for (Map.Entry<String, String> aSelection : selectionMap.entrySet()) {
			final CustomFieldSelectionBean selectionBean = createCFSelectionBean(
					aSelection.getKey(), aSelection.getValue());
			if (selectionBean != null) {
				configCFSelections.add(selectionBean);
			}
		}
		config.setCustomFieldSelections(new CopyOnWriteArrayList<>(configCFSelections));
	}

	public void applyConfigCFSelections(ConfigurationBean config,
			JEMHConfigEntity c) {
		if (config != null && c != null) {
			config.setAssignJiraUserNameCF(c.getAssignJiraUserNameCF());
			config.setAssignJiraUserEmailCF(c.getAssignJiraUserEmailCF());
			config.setAssignNonJiraUserNameCF(c.getAssignNonJiraUserNameCF());
			config.setAssignNonJiraUserEmailCF(c.getAssignNonJiraUserEmailCF());
			config.setCCHandlingNonJiraUsersCF(c.getCCHandlingNonJiraUsersCF());
			config.setCCHandlingJiraUsersCF(c.getCCHandlingJiraUsersCF());
			config.setCCEmailAddressesCF(c.getCCEmailAddressesCF());
			config.setEmailSentDateCF(c.getEmailSentDateCF());
		}
	}

	/**
	 * For a given CF system ID, build the {@link CustomFieldSelectionBean}
	 * bean.
	 * 
	 * @param jemhFieldKey
	 *            the EMH field the CF was selected for (for table traceback)
	 * @param customFieldID
	 *            the CF selected
	 * @return set to <code>null</code> if the selection is not a real CF for
	 *         this system
	 */
	private CustomFieldSelectionBean createCFSelectionBean(
			final String jemhFieldKey, final String customFieldID) {
		CustomFieldSelectionBean selectionBean = null;
		if (customFieldID != null) {
			final CustomField selectedCustomField = fCustomFieldManager.getCustomFieldObject(customFieldID);
			if (selectedCustomField != null) {
				selectionBean = new CustomFieldSelectionBean();
				selectionBean.setJemhFieldKey(jemhFieldKey);
				selectionBean.setSystemFieldId(customFieldID);
				selectionBean.setName(selectedCustomField.getUntranslatedName());
				selectionBean.setSystemFieldType(selectedCustomField.getCustomFieldType().getKey());
			}
		}
		return selectionBean;
	}

	/**
	 * Instantiate a {@link ColonSuffixFPBean} from the given values, setting
	 * it in the given {@link ConfigurationBean}.
	 * 
	 * @param config
	 *            the {@link ConfigurationBean} for the ProfileBean being built
	 * @param entity
	 *            the ColonSuffixFPEntity instance to extracted the values from
	 * @param isConfigTime set to true to include the entity ID
	 */
	private void addColonSuffixFPConfig(final ConfigurationBean config,
			final JEMHColonSuffixFPEntity entity, boolean isConfigTime) {
		if (entity != null) {
			final ColonSuffixFPBean fpBean = new ColonSuffixFPBean();
			config.setColonSuffixConfiguration(fpBean);
			fpBean.setMultilineDisabled(entity.isMultilineDisabled());
			if (isConfigTime) {
				fpBean.setId(entity.getID());
			}
		}
	}

	/**
	 * Instantiate a {@link RegexpProcConfigBean} from the given values, setting
	 * them in the given {@link ConfigurationBean}.
	 * 
	 * @param config
	 *            the {@link ConfigurationBean} for the {@link ProfileBean}
	 * @param regexpProcConfig
	 *            the list of regexpProcConfig values retrieved from the
	 *            {@link IJEMHActiveObjectService}
	 * @param isEditingOrRuntimeUse set to true for runtime use, false for config persistence
	 * (so that we don't persist IDs which may not be valid in another system).
	 */
	public void addRegexpFPConfig(final ConfigurationBean config,
			final JEMHRegexpConfigurationEntity[] regexpProcConfig, final boolean isEditingOrRuntimeUse) {
		if (regexpProcConfig != null && regexpProcConfig.length > 0) {
			List<RegexpProcConfigBean> regexpConfigList = new ArrayList<>();
			for (JEMHRegexpConfigurationEntity jemhRegexpConfigurationEntity : regexpProcConfig) {
				final RegexpProcConfigBean rpb = new RegexpProcConfigBean();
				if (isEditingOrRuntimeUse) {
					rpb.setId(jemhRegexpConfigurationEntity.getID());
				}

				if (jemhRegexpConfigurationEntity.getName() != null) {
					rpb.setName(jemhRegexpConfigurationEntity.getName());
				}

				rpb.setKeyMatchMany(jemhRegexpConfigurationEntity
						.isKeyMatchMany());
				rpb.setMatchMany(jemhRegexpConfigurationEntity.isMatchMany());
				rpb.setIssueAssociationCfId(jemhRegexpConfigurationEntity
						.getIssueAssociationCfId());

				rpb.setRequireValueMatch(jemhRegexpConfigurationEntity
						.isRequireValueMatch());

				rpb.setValueType(jemhRegexpConfigurationEntity.getValueType() != null ? jemhRegexpConfigurationEntity.getValueType() .name() : JEMHRegexpConfigurationEntity.ValueType.regexp.name());
				rpb.setScriptType(jemhRegexpConfigurationEntity.getScriptType() != null ? jemhRegexpConfigurationEntity.getScriptType() : JEMHRegexpConfigurationEntity.ScriptType.velocity.name());  //default to velocity

				rpb.setValueRegexp(jemhRegexpConfigurationEntity.getValueRegexp());
				rpb.setSearchInSubject(jemhRegexpConfigurationEntity
						.isSearchInSubject());
				rpb.setUnquotedSubject(jemhRegexpConfigurationEntity.isUnquotedSubject());
				rpb.setUnquotedBody(jemhRegexpConfigurationEntity
						.isUnquotedBody());
				rpb.setProjects(jemhRegexpConfigurationEntity
						.getProjects());
				rpb.setAllowProjectMappings(jemhRegexpConfigurationEntity
						.isAllowProjectMappings());
				
				rpb.setFromAddress(jemhRegexpConfigurationEntity
						.getFromAddress());
				rpb.setToAddress(jemhRegexpConfigurationEntity
						.getToAddress());
				rpb.setResolvedStatuses(jemhRegexpConfigurationEntity
						.getResolvedStatuses());
				rpb.setReporterUser(buildJEMHUserBean(jemhRegexpConfigurationEntity
						.getReporter()));
				
				if ((jemhRegexpConfigurationEntity
								.getIssueAssociationCfId() != null) && (! jemhRegexpConfigurationEntity
										.getIssueAssociationCfId().isEmpty())) {
							
					final CustomField selectedCustomField = fCustomFieldManager.getCustomFieldObject(jemhRegexpConfigurationEntity
							.getIssueAssociationCfId());
					if (selectedCustomField != null) {
						final CustomFieldSelectionBean issueAssociationCFSelectionBean = createCFSelectionBean(
								null, jemhRegexpConfigurationEntity
										.getIssueAssociationCfId());
						rpb.setIssueAssociationCFSelection(issueAssociationCFSelectionBean);
					}
				}

				rpb.setUseElection(jemhRegexpConfigurationEntity
						.isUseElection());

				if (jemhRegexpConfigurationEntity.getSelectBodyType() != null) {
					rpb.setSelectBodyType(jemhRegexpConfigurationEntity.getSelectBodyType().name());
				}
				
				String valueScript  = jemhRegexpConfigurationEntity.getValueScript();
				if (valueScript != null) {
					if (isEditingOrRuntimeUse) {
						rpb.setValueScript(valueScript);
					} else {
						rpb.setValueScript(new String(Base64.encodeBase64(valueScript.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
					}
				}
				
				if (jemhRegexpConfigurationEntity.getEngine() != null) {
					rpb.setScriptEngine(jemhRegexpConfigurationEntity.getEngine());
				}
				
				if (jemhRegexpConfigurationEntity.getLanguage() != null) {
					rpb.setScriptLanguage(jemhRegexpConfigurationEntity.getLanguage());	
				}
				
				rpb.setExpectedValue(jemhRegexpConfigurationEntity.getExpectedValue());

				String testCaseMailContent = jemhRegexpConfigurationEntity.getTestCaseEmail();
				if (testCaseMailContent != null)  {
					if (isEditingOrRuntimeUse) {
						rpb.setTestCaseEmail(testCaseMailContent);
					} else {
						rpb.setTestCaseEmail(new String(Base64.encodeBase64(jemhRegexpConfigurationEntity.getTestCaseEmail().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
					}
				}

				final JEMHRegexpFieldMappingEntity[] mappedFields = jemhRegexpConfigurationEntity
						.getFieldMappings();

				final List<RegexpFieldProcMappingBean> mappedFieldBeans = new ArrayList<>();
				for (JEMHRegexpFieldMappingEntity mappedField : mappedFields) {
					final RegexpFieldProcMappingBean aBean = new RegexpFieldProcMappingBean();
					if (isEditingOrRuntimeUse) {
						aBean.setId(mappedField.getID());	
					}
					aBean.setFieldName(mappedField.getFieldName());
					aBean.setContentRegexp(mappedField.getContentRegexp());
					aBean.setSearchInSubject(mappedField.isSearchInSubject());
					aBean.setQuotedSubject(mappedField.isQuotedSubject());
					aBean.setQuotedBody(mappedField.isQuotedBody());
					aBean.setApplyOn(mappedField.getApplyOn() != null ? mappedField.getApplyOn() : JEMHRegexpFieldMappingEntity.APPLY_ON.createAndcomment.name()) ; //initial applyOnModes will be null, so default to this if not set

					aBean.setTestCaseExpects(mappedField.getTestCaseExpects());
					
					mappedFieldBeans.add(aBean);
				}
				rpb.setFieldMappings(new CopyOnWriteArrayList<>(mappedFieldBeans));
				regexpConfigList.add(rpb);
			}
			config.setRegexpProcConfig(new CopyOnWriteArrayList<>(regexpConfigList));
		}

	}

	/**
	 * Instantiate a {@link ScriptFPConfigBean} from the given entity.
	 * 
	 * @param e
	 *            the script field processor entity, may be null
	 * @param isEditingOrRuntimeUse set to true for runtime use, false for config persistence
	 * (the script is Base64 encoded for persistence).
	 * @return the bean, or <code>null</code> if no entity was given
	 */
	public static ScriptFPConfigBean addScriptFPConfig(final JEMHScriptFPEntity e, final boolean isEditingOrRuntimeUse) {
		ScriptFPConfigBean scrfp = null;
		
		if (e != null) {
			scrfp = new ScriptFPConfigBean();
			scrfp.setLanguage(e.getLanguage());
			scrfp.setEngine(e.getEngine());
			
			String rawScript = e.getScript();
			if (rawScript != null) {
				if (!isEditingOrRuntimeUse) {
					String b64 = Base64.encodeBase64String(rawScript.getBytes(StandardCharsets.UTF_8));
					scrfp.setScript(b64);	
				} else {
					scrfp.setScript(rawScript);	
				}
			}
			
			scrfp.setDescription(e.getDescription());
		}
		return scrfp;
	}

	public static NagiosFPConfigBean addNagiosFPConfig(final JEMHNagiosConfigurationEntity nc, final boolean isEditingOrRuntimeUse) {
		NagiosFPConfigBean ncb = null;
		if (nc != null) {
			ncb = new NagiosFPConfigBean();
			if (isEditingOrRuntimeUse) {
				ncb.setId(nc.getID());
			}
			ncb.setAutoCloseOrphanOkMessages(nc
					.isAutoCloseOrphanOkMessages());

			ncb.setFromEmailAddressRegexps(nc.getFromEmailAddressRegexps());
			ncb.setNagiosComponents(nc.getNagiosComponents());
			ncb.setNagiosProject(nc.getNagiosProject());
			ncb.setNagiosReporterUser(buildJEMHUserBean(nc.getNagiosReporter()));
			ncb.setNotificationTypes(nc.getNotificationTypes());
			ncb.setResolvedWorkflowAction(nc.getResolvedWorkflowAction());
			ncb.setResolvedWorkflowResolution(nc
					.getResolvedWorkflowResolution());
			ncb.setSearchFilterIgnoresStatuses(nc
					.getSearchFilterIgnoresStatuses());
			ncb.setUnresolvedIssueTimeLimit(nc
					.getUnresolvedIssueTimeLimit());

			/**
			 * Nagios Phrase Sets and Phrases
			 **/
			final JEMHNagiosPhraseSetEntity[] pse = nc.getRelatedPhraseSets();
			if (pse.length > 0) {
				List<NagiosPhraseSetBean> psbList = new ArrayList<>();
				for (JEMHNagiosPhraseSetEntity jemhNagiosPhraseSetEntity : pse) {
					final NagiosPhraseSetBean psb = new NagiosPhraseSetBean();
					if (isEditingOrRuntimeUse) {
						psb.setId(jemhNagiosPhraseSetEntity.getID());
					}
					psbList.add(psb);

					final JEMHNagiosRelatedPhraseEntity[] phrases = jemhNagiosPhraseSetEntity
							.getRelatedPhrases();
					if (phrases.length > 0) {
						List<NagiosPhraseBean> phraseList = new ArrayList<>();
						for (JEMHNagiosRelatedPhraseEntity phrase : phrases) {
							NagiosPhraseBean npb = new NagiosPhraseBean();
							if (isEditingOrRuntimeUse) {
								npb.setId(phrase.getID());
							}
							npb.setOkPhrase(phrase.getIsOkPhrase());
							npb.setMappedPriority(phrase.getMappedPriority());
							npb.setPhrase(phrase.getPhrase());
							phraseList.add(npb);
						}
						psb.setPhrases(new CopyOnWriteArrayList<>(phraseList));
					}
				}
				ncb.setPhraseSets(new CopyOnWriteArrayList<>(psbList));
			}
		}
		return ncb;
	}

	/**
	 * find the {@link ConfigurationBean} for the given
	 * {@link JEMHConfigEntity} and add it to the configuration.
	 * 
	 * @param config
	 *            configuration bean
	 * @param enabledFieldProcessors
	 *            collection of Field Processors
	 */
	private void addFieldProcessorConfig(final ConfigurationBean config,
			final JEMHFieldProcessorEntity[] enabledFieldProcessors) {
		if (enabledFieldProcessors.length > 0) {
			List<FieldProcessorItemBean> fpList = new ArrayList<>();
			for (JEMHFieldProcessorEntity jemhFpEntity : enabledFieldProcessors) {
				final FieldProcessorItemBean fp = new FieldProcessorItemBean();
				fp.setName(jemhFpEntity.getName());
				fp.setKey(jemhFpEntity.getKey());
				fpList.add(fp);
			}
			fpList = sortFieldProcessors(fpList);
			config.setFieldProcessors(new CopyOnWriteArrayList<>(fpList));
		}
	}

	/**
	 * Sort the field processors into the order of the available processors,
	 * matched by key or name. Unmatched processors are appended at the end.
	 *
	 * @param processors the field processors, matched entries are removed from it
	 * @return the sorted list
	 */
	private List<FieldProcessorItemBean> sortFieldProcessors(
			final List<FieldProcessorItemBean> processors) {
		final ArrayList<FieldProcessorItemBean> sortedProcs = new ArrayList<FieldProcessorItemBean>();
		for (final IJEMHFieldProcessorKeys.AvailableProcessors processor : AVAILABLE_PROCESSORS) {
			for (final FieldProcessorItemBean fieldProc : processors) {
				if (fieldProc.getKey() != null && fieldProc.getKey().equalsIgnoreCase(processor.name())
						|| fieldProc.getName() != null && fieldProc.getName().equalsIgnoreCase(processor.name())) {
					sortedProcs.add(fieldProc);
					processors.remove(fieldProc);
					break;
				}
			}
		}
		
		sortedProcs.addAll(processors);
		
		return new CopyOnWriteArrayList<>(sortedProcs);
	}

	/**
	 * populate a Project Mapping bean set based on the given JEMH Project 
	 * Mapping entity set.
	 * 
	 * @param projectMappings the optional set of project mappings (can be 
	 * 						 null)
	 * @return the Project Mapping bean set
	 */
	public static List<ProjectMappingItemBean> buildProjectMappings(boolean isEditingOrRuntimeUse, final JEMHProjectMappingEntity[] projectMappings, IJEMHActiveObjectService activeObjectService, String evalStrategy) {
		final List<ProjectMappingItemBean> pmList = new ArrayList<>();
		if (projectMappings != null && projectMappings.length > 0) {
			
			for (JEMHProjectMappingEntity jemhMappingEntity : projectMappings) {
				boolean evaluationIsByPriority = evalStrategy != null && evalStrategy.equalsIgnoreCase(IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());
				ProjectMappingItemBean bean = projectMappingEntityToBean(isEditingOrRuntimeUse, jemhMappingEntity, activeObjectService, evaluationIsByPriority);
				if (bean != null) {
					pmList.add(bean);
				}
			}
		}
		
		return new CopyOnWriteArrayList<>(pmList);
	}

	/**
	 * Project Mapping entity, regardless of whether it is the default mapping to a bean.
	 * 
	 * @param jemhMappingEntity the project mapping entity
	 * @return the ProjectMappingItemBean representation of the given entity.
	 */
	public static ProjectMappingItemBean projectMappingEntityToBean(boolean isEditingOrRuntimeUse, final JEMHProjectMappingEntity jemhMappingEntity, IJEMHActiveObjectService activeObjectService, boolean evaluationIsByPriority) {
		final boolean isDefault = jemhMappingEntity.isDefault();
		final ProjectMappingItemBean pm = new ProjectMappingItemBean();
		pm.setId(jemhMappingEntity.getID());
		final String projectKey = jemhMappingEntity.getProjectKey();
		pm.setDefault(isDefault);
		pm.setProjectKey(projectKey);
		pm.setWatcherUsers(buildJEMHUserBeansFromCsvUserKeys(jemhMappingEntity.getWatchers()));
		pm.setAutoJoinGroups(jemhMappingEntity.getAutoJoinGroups());
		pm.setAddGroupToRole(jemhMappingEntity.getAddGroupToRole());
		
		pm.setAssigneeUser(buildJEMHUserBean(jemhMappingEntity
				.getAssignee()));
		pm.setComponent(jemhMappingEntity.getComponent());
		pm.setIssueType(jemhMappingEntity.getIssueType());
		pm.setJoinGroupToCustomField(jemhMappingEntity.getJoinGroupToCustomField());
		pm.setJoinGroupFromDomain(jemhMappingEntity.isJoinGroupFromDomain());
		pm.setLabels(jemhMappingEntity.getLabels());
		pm.setPriority(jemhMappingEntity.getPriority());
		pm.setReporterUser(buildJEMHUserBean(jemhMappingEntity
				.getReporter()));
		pm.setSecurityLevel(jemhMappingEntity.getSecurityLevel());
		pm.setViewableBy(jemhMappingEntity.getViewableBy());
		pm.setDefaultLabelHandling(jemhMappingEntity.getDefaultLabelHandling());
		pm.setAttachmentFilters(jemhMappingEntity.getAttFilters());
		pm.setJsdAgentCommentVisibility(jemhMappingEntity.getAgentCommentVisibility());
		pm.setJsdCollabCommentVisibility(jemhMappingEntity.getCollabCommentVisibility());
		pm.setAddUninvolvedSenders(jemhMappingEntity.isAddUninvolvedSenders());
		
		final List<WorkflowRuleBean> workflowRules = buildWorkflowRules(jemhMappingEntity
				.getProjectWorkflowRules());
		if (!workflowRules.isEmpty()) {
			pm.setWorkflowRules(workflowRules);
		}
		
		final JEMHProjectCfDefault[] cfEntities = jemhMappingEntity.getProjectCustomFields();
		final List<CustomFieldDefaultItemBean> customFieldDefaults = buildCustomFieldDefaults(cfEntities);
		if (!customFieldDefaults.isEmpty()) {
			pm.setCustomFields(customFieldDefaults);
		}
		
		final List<ProjectMappingBodyDelimRegexpBean> buildBodyDelimiterRegexps = buildBodyDelimiterRegexps(jemhMappingEntity
				.getBodyDelimiterRegexps());
		pm.setBodyDelimiterRegexps(buildBodyDelimiterRegexps);
		
		final List<ProjectMappingCleanupRegexpBean> buildBodyCleanupRegexps = buildBodyCleanupRegexps(jemhMappingEntity
				.getCleanupRegexps());
		pm.setCleanupRegexps(buildBodyCleanupRegexps);
		
		pm.setEmailConfig(buildEmailConfigBean(isEditingOrRuntimeUse, jemhMappingEntity.getEmailConfig(), jemhMappingEntity.isDefault()));
			
		//there are no Domain, Group or Keyword mappings associated with
		//the default project.
		
		if (!isDefault) {
			String sortMethod = jemhMappingEntity.getSortMethod();
			final IJEMHDataTypes.ProjectMappingSortMethods sortMethodEnum;
			if (sortMethod != null) {
				pm.setSortMethod(jemhMappingEntity.getSortMethod());
				sortMethodEnum = IJEMHDataTypes.ProjectMappingSortMethods.valueOf(sortMethod);
			} else {
				sortMethodEnum = IJEMHDataTypes.ProjectMappingSortMethods.byKey;
			}
			pm.setAffectsVersion(jemhMappingEntity.getAffectsVersion());
			pm.setFixForVersion(jemhMappingEntity.getFixForVersion());
			
			//Script Mappings
			List<ProjectScriptMappingBean> scrList = buildProjectScriptMappings(
					isEditingOrRuntimeUse,
					jemhMappingEntity.getProjectScriptMappings(),
					activeObjectService);
			if (!scrList.isEmpty()) {
				ProjectMappingSorter.sortScriptMappings(scrList, sortMethodEnum,
						evaluationIsByPriority);
				pm.setProjectScriptMappings(scrList);
			}
			
			//Domain Mappings
			final List<ProjectDomainMappingBean> dmList = buildProjectDomainMappings(
					isEditingOrRuntimeUse,
					jemhMappingEntity.getProjectDomainMappings(),
					activeObjectService); 
			if (!dmList.isEmpty()) {
				ProjectMappingSorter.sortDomainMappings(dmList, sortMethodEnum,
						evaluationIsByPriority);
				pm.setProjectDomainMappings(dmList);
			}
			
			//JIRA Group Mappings
			final List<ProjectGroupMappingBean> gmList = buildProjectGroupMappings(
					isEditingOrRuntimeUse,
					jemhMappingEntity.getProjectGroupMappings(),
					activeObjectService);
			if (!gmList.isEmpty()) {
				ProjectMappingSorter.sortGroupMappings(gmList, sortMethodEnum,
						evaluationIsByPriority);
				pm.setProjectGroupMappings(gmList);
			}
			
			//Keyword Mappings
			final List<ProjectKeywordMappingBean> kwList = buildProjectKeywordMappings(
					isEditingOrRuntimeUse,
					jemhMappingEntity
							.getProjectKeywordMappings(), activeObjectService);
			if (!kwList.isEmpty()) {
				ProjectMappingSorter.sortKeywordMappings(kwList, sortMethodEnum,
						evaluationIsByPriority);
				pm.setProjectKeywordMappings(kwList);
			}
		}
		
		// both default and non-default can have auto join group condition
		if (isDefault) {
			if ((jemhMappingEntity.getAutoJoinGroupsCondition() != null)
					&& (!jemhMappingEntity.getAutoJoinGroupsCondition()
							.isEmpty())) {
				pm.setAutoJoinGroupsCondition(jemhMappingEntity.getAutoJoinGroupsCondition());
			} else {
				// default condition
				pm.setAutoJoinGroupsCondition(ProjectMappingAutoJoinGroupsCondition.ON_CREATE.name());
			} 
			if ((jemhMappingEntity.getJoinNewUsersCondition() != null) && (!jemhMappingEntity.getJoinNewUsersCondition().isEmpty())) {
				pm.setAutoJoinNewUserGroupsCondition(jemhMappingEntity.getJoinNewUsersCondition());
			} else {
				pm.setAutoJoinNewUserGroupsCondition(IJEMHDataTypes.ProjectMappingAutoJoinNewUsers.exclude.name());
			} 
			if ((jemhMappingEntity.getAutoJoinGroupsAudience() != null)
					&& (!jemhMappingEntity.getAutoJoinGroupsAudience().isEmpty())) {
				pm.setAutoJoinGroupsAudience(jemhMappingEntity.getAutoJoinGroupsAudience());
			} else {
				// default audience
				pm.setAutoJoinGroupsAudience(ProjectMappingAutoJoinGroupsAudience.SENDER.name());
			} 
		} else {
			//if a project mapping has auto join users but it has no auto joing users condition it
			//wont be able to join leaving destination group empty
			pm.setAutoJoinGroupsCondition(jemhMappingEntity.getAutoJoinGroupsCondition());
			pm.setAutoJoinNewUserGroupsCondition(jemhMappingEntity.getJoinNewUsersCondition());
			pm.setAutoJoinGroupsAudience(jemhMappingEntity.getAutoJoinGroupsAudience());
		}
		
		pm.setProjectType(getProjectTypeKey(projectKey));
		return pm;
	}

	private static List<ProjectMappingCleanupRegexpBean> buildBodyCleanupRegexps(
			JEMHProjectCleanupRegexpEntity[] bodyCleanupRegexps) {
		List<ProjectMappingCleanupRegexpBean> regexpBeans = new ArrayList<>(); 
		for (JEMHProjectCleanupRegexpEntity e : bodyCleanupRegexps) {
			final ProjectMappingCleanupRegexpBean bean = new ProjectMappingCleanupRegexpBean();
			bean.setRegexp(e.getRegexp());
			bean.setType(e.getCleanupType());
			bean.setId(e.getID());
			regexpBeans.add(bean);
		}
		return new CopyOnWriteArrayList<>(regexpBeans);
	}

	/**
	 * Instantiate a list of {@link ProjectMappingBodyDelimRegexpBean} instances
	 * from the provided entities.
	 * 
	 * @param regexps the entities to consider
	 * @return the resulting bean list
	 */
	public static List<ProjectMappingBodyDelimRegexpBean> buildBodyDelimiterRegexps(
			JEMHProjectBodyDelimiterRegexpEntity[] regexps) {
		List<ProjectMappingBodyDelimRegexpBean> regexpBeans = new ArrayList<>(); 
		for (JEMHProjectBodyDelimiterRegexpEntity e : regexps) {
			final ProjectMappingBodyDelimRegexpBean bean = new ProjectMappingBodyDelimRegexpBean();
			bean.setRegexp(e.getRegexp());
			bean.setUseOnCreate(e.isUseOnCreate());
			bean.setUseOnComment(e.isUseOnComment());
			bean.setId(e.getID());
			regexpBeans.add(bean);
		}
		return new CopyOnWriteArrayList<>(regexpBeans);
	}

	/**
	 * build the Custom Field defaults for the specified entities
	 * 
	 * @param jemhProjectCfDefaults the entities list
	 * @return the beans describing those entities
	 */
	public static List<CustomFieldDefaultItemBean> buildCustomFieldDefaults(
			JEMHProjectCfDefault[] jemhProjectCfDefaults) {
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomFieldDefaultItemBean> customFields = new ArrayList<>();
		for (JEMHProjectCfDefault cfdEntity : jemhProjectCfDefaults) {
			
			// skip CF defaults that belong to a domain, group, keyword or script rule
			if (cfdEntity.getDomainRule() == null && cfdEntity.getGroupRule() == null && cfdEntity.getKeywordRule() == null && cfdEntity.getScriptRule() == null) {
				final String cfSysId = cfdEntity.getCustomFieldId();
				
				final CustomField cf = cfManager.getCustomFieldObject(cfSysId);
				final CustomFieldDefaultItemBean customField = new CustomFieldDefaultItemBean();
				if (cf != null) {
					String actualFieldName = cf.getFieldName();
					customField.setName(actualFieldName);
					customField.setSystemFieldType(cf.getCustomFieldType().getKey());
				} else  {
					customField.setName("CF not found: "+cfSysId);
					customField.setSystemFieldType("uknown");
				}
				customField.setValidField(cf != null);
				
				customField.setSystemFieldId(cfdEntity.getCustomFieldId());
				customField.setValue(cfdEntity.getCustomFieldDefault());
				customField.setCustomFieldValueType(cfdEntity.getCustomFieldValueType());
				customField.setApplyRule(cfdEntity.getApplyRule());
				customField.setId(cfdEntity.getID());
				customField.setScriptLanguage(cfdEntity.getScriptLanguage());
				customField.setScriptEngine(cfdEntity.getScriptEngine());
				
				customFields.add(customField);
			}
			
			
		}
		
		return new CopyOnWriteArrayList<>(customFields);
	}

	private static void addCustomFieldDefaults(ProjectDomainMappingBean dmb, 
			JEMHProjectDomainMappingEntity domainMapping,
			IJEMHActiveObjectService activeObjectService) {
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomFieldDefaultItemBean> customFields = new ArrayList<>();
		JEMHProjectCfDefault[] customFieldDefaultsForRule = activeObjectService.getCustomFieldDefaultsForRule(domainMapping);
		for (JEMHProjectCfDefault cfDefault : customFieldDefaultsForRule) {
			final String cfSysId = cfDefault.getCustomFieldId();
			final CustomField cf = cfManager.getCustomFieldObject(cfSysId);
			final CustomFieldDefaultItemBean customField = new CustomFieldDefaultItemBean();
			if (cf != null) {
				String actualFieldName = cf.getFieldName();
				customField.setName(actualFieldName);
				customField.setSystemFieldType(cf.getCustomFieldType().getKey());
			} else  {
				customField.setName("CF not found: "+cfSysId);
				customField.setSystemFieldType("uknown");
			}
			customField.setValidField(cf != null);
			
			customField.setSystemFieldId(cfDefault.getCustomFieldId());
			customField.setValue(cfDefault.getCustomFieldDefault());
			customField.setCustomFieldValueType(cfDefault.getCustomFieldValueType());
			customField.setApplyRule(cfDefault.getApplyRule());
			customField.setId(cfDefault.getID());
			customField.setScriptLanguage(cfDefault.getScriptLanguage());
			customField.setScriptEngine(cfDefault.getScriptEngine());
			customFields.add(customField);
		}
		if (!customFields.isEmpty()) {
			dmb.setCustomFields(new CopyOnWriteArrayList<>(customFields));
		}
	}
	
	private static void addCustomFieldDefaults(ProjectScriptMappingBean smb, 
			JEMHProjectScriptMappingEntity scriptMapping,
			IJEMHActiveObjectService activeObjectService) {
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomFieldDefaultItemBean> customFields = new ArrayList<>();
		JEMHProjectCfDefault[] customFieldDefaultsForRule = activeObjectService.getCustomFieldDefaultsForRule(scriptMapping);
		for (JEMHProjectCfDefault cfDefault : customFieldDefaultsForRule) {
			final String cfSysId = cfDefault.getCustomFieldId();
			final CustomField cf = cfManager.getCustomFieldObject(cfSysId);
			final CustomFieldDefaultItemBean customField = new CustomFieldDefaultItemBean();
			if (cf != null) {
				String actualFieldName = cf.getFieldName();
				customField.setName(actualFieldName);
				customField.setSystemFieldType(cf.getCustomFieldType().getKey());
			} else  {
				customField.setName("CF not found: "+cfSysId);
				customField.setSystemFieldType("uknown");
			}
			customField.setValidField(cf != null);
			
			customField.setSystemFieldId(cfDefault.getCustomFieldId());
			customField.setValue(cfDefault.getCustomFieldDefault());
			customField.setCustomFieldValueType(cfDefault.getCustomFieldValueType());
			customField.setApplyRule(cfDefault.getApplyRule());
			customField.setId(cfDefault.getID());
			customField.setScriptLanguage(cfDefault.getScriptLanguage());
			customField.setScriptEngine(cfDefault.getScriptEngine());
			customFields.add(customField);
		}
		if (!customFields.isEmpty()) {
			smb.setCustomFields(new CopyOnWriteArrayList<>(customFields));
		}
	}
	
	private static void addCustomFieldDefaults(ProjectGroupMappingBean gmb, 
			JEMHProjectGroupMappingEntity groupMapping,
			IJEMHActiveObjectService activeObjectService) {
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomFieldDefaultItemBean> customFields = new ArrayList<>();
		JEMHProjectCfDefault[] customFieldDefaultsForRule = activeObjectService.getCustomFieldDefaultsForRule(groupMapping);
		for (JEMHProjectCfDefault cfDefault : customFieldDefaultsForRule) {
			final String cfSysId = cfDefault.getCustomFieldId();
			final CustomField cf = cfManager.getCustomFieldObject(cfSysId);
			final CustomFieldDefaultItemBean customField = new CustomFieldDefaultItemBean();
			if (cf != null) {
				String actualFieldName = cf.getFieldName();
				customField.setName(actualFieldName);
				customField.setSystemFieldType(cf.getCustomFieldType().getKey());
			} else  {
				customField.setName("CF not found: "+cfSysId);
			}
			customField.setValidField(cf != null);
			
			customField.setSystemFieldId(cfDefault.getCustomFieldId());
			customField.setValue(cfDefault.getCustomFieldDefault());
			customField.setCustomFieldValueType(cfDefault.getCustomFieldValueType());
			customField.setApplyRule(cfDefault.getApplyRule());
			customField.setId(cfDefault.getID());
			customField.setScriptLanguage(cfDefault.getScriptLanguage());
			customField.setScriptEngine(cfDefault.getScriptEngine());
			customFields.add(customField);
		}
		if (!customFields.isEmpty()) {
			gmb.setCustomFields(new CopyOnWriteArrayList<>(customFields));
		}
	}
	
	private static void addCustomFieldDefaults(ProjectKeywordMappingBean kmb, 
			JEMHProjectKeywordMappingEntity keywordMapping,
			IJEMHActiveObjectService activeObjectService) {
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomFieldDefaultItemBean> customFields = new ArrayList<>();
		JEMHProjectCfDefault[] customFieldDefaultsForRule = activeObjectService.getCustomFieldDefaultsForRule(keywordMapping);
		for (JEMHProjectCfDefault cfDefault : customFieldDefaultsForRule) {
			final String cfSysId = cfDefault.getCustomFieldId();
			final CustomField cf = cfManager.getCustomFieldObject(cfSysId);
			final CustomFieldDefaultItemBean customField = new CustomFieldDefaultItemBean();
			if (cf != null) {
				String actualFieldName = cf.getFieldName();
				customField.setName(actualFieldName);
				customField.setSystemFieldType(cf.getCustomFieldType().getKey());
			} else  {
				customField.setName("CF not found: "+cfSysId);
			}
			customField.setValidField(cf != null);
			
			customField.setSystemFieldId(cfDefault.getCustomFieldId());
			customField.setValue(cfDefault.getCustomFieldDefault());
			customField.setCustomFieldValueType(cfDefault.getCustomFieldValueType());
			customField.setApplyRule(cfDefault.getApplyRule());
			customField.setId(cfDefault.getID());
			customField.setScriptLanguage(cfDefault.getScriptLanguage());
			customField.setScriptEngine(cfDefault.getScriptEngine());
			customFields.add(customField);
		}
		if (!customFields.isEmpty()) {
			kmb.setCustomFields(new CopyOnWriteArrayList<>(customFields));
		}
	}
	
	/**
	 * collect the workflow rules.
	 * 
	 * @param projectWorkflowRules
	 *            the workflow rule entities of the project mapping
	 * @return the workflow rule beans
	 */
	public static List<WorkflowRuleBean> buildWorkflowRules(final JEMHWorkflowRuleEntity[] projectWorkflowRules) {
		final List<WorkflowRuleBean> rules = new ArrayList<>();
		for (JEMHWorkflowRuleEntity ruleEntity : projectWorkflowRules) {
			rules.add(buildWorkflowRule(ruleEntity));
		}
		return new CopyOnWriteArrayList<>(rules);
	}

	public static WorkflowRuleBean buildWorkflowRule(
			final JEMHWorkflowRuleEntity ruleEntity) {
		final WorkflowRuleBean rule = new WorkflowRuleBean();
		rule.setId(ruleEntity.getID());
		rule.setDescription(ruleEntity.getDescription());
		rule.setFromStatuses(ruleEntity.getFromStatuses());
		rule.setProperties(ruleEntity.getProperties());
		rule.setRunAsUser(buildJEMHUserBean(ruleEntity
				.getRunAs()));
		rule.setRunAsCondition(ruleEntity.getRunAsCondition());
		rule.setRunCondition(ruleEntity.getRunCondition());
		rule.setTransitions(ruleEntity.getTransitions());
		rule.setUseDuring(ruleEntity.getUseDuring());
		rule.setWorkflow(ruleEntity.getWorkflow());
		rule.setRunWhenIssueTypes(ruleEntity.getRunWhenIssueTypes());
		
		return rule;
	}

	/**
	 * populate a Project Group Mapping bean set based from the given JEMH entity set.
	 *  
	 * @param projectGroupMappings the set of project group mappings
	 * @return the bean set
	 */
	public static List<ProjectGroupMappingBean> buildProjectGroupMappings(boolean isEditingOrRuntimeUse, final JEMHProjectGroupMappingEntity[] projectGroupMappings, IJEMHActiveObjectService aos) {
		final List<ProjectGroupMappingBean> gmList = new ArrayList<>();
		if (projectGroupMappings.length > 0) {
			for (JEMHProjectGroupMappingEntity groupMapping : projectGroupMappings) {
				final ProjectGroupMappingBean aRule = buildProjectGroupMappingRule(isEditingOrRuntimeUse, groupMapping, aos);
				gmList.add(aRule);
			}
		}
		return new CopyOnWriteArrayList<>(gmList);
	}

	/**
	 * construct a single ProjectGroupMappingBean from the given entity.
	 * 
	 * @param groupMapping the JEMH Entity to convert
	 * @return the created bean
	 */
	
	public static ProjectGroupMappingBean buildProjectGroupMappingRule(boolean isEditingOrRuntimeUse, JEMHProjectGroupMappingEntity groupMapping, IJEMHActiveObjectService aos) {
		final ProjectGroupMappingBean gmb = new ProjectGroupMappingBean();
		gmb.setRuleId(groupMapping.getID());
		gmb.setRulePriority(groupMapping.getRulePriority());
		gmb.setWatcherUsers(buildJEMHUserBeansFromCsvUserKeys(groupMapping.getWatchers()));
		
		gmb.setAffectsVersion(groupMapping.getAffectsVersion());
		gmb.setComponent(groupMapping.getComponent());
		gmb.setFixForVersion(groupMapping.getFixForVersion());
		gmb.setGroup(groupMapping.getGroup());
		gmb.setIssueType(groupMapping.getIssueType());
		gmb.setLabels(groupMapping.getLabels());
		gmb.setPriority(groupMapping.getPriority());
		gmb.setReporterUser(buildJEMHUserBean(groupMapping.getReporter()));
		gmb.setAssigneeUser(buildJEMHUserBean(groupMapping.getAssignee()));
		gmb.setSortIndex(groupMapping.getSortIndex());
		gmb.setDescription(groupMapping.getDescription());
		gmb.setSecurityLevel(groupMapping.getSecurityLevel());
		gmb.setViewableBy(groupMapping.getViewableBy());
		
		addCustomFieldDefaults(gmb, groupMapping, aos);
		gmb.setEmailConfig(buildEmailConfigBean(isEditingOrRuntimeUse, groupMapping.getEmailConfig(), false));
		
		return gmb;
	}

	/**
	 * populate a Project Domain Mapping bean set based from the given JEMH entity set.
	 *  
	 * @param projectDomainMappings the set of project domain mappings
	 * @return the bean set
	 */
	public static List<ProjectDomainMappingBean> buildProjectDomainMappings(
			boolean isEditingOrRuntimeUse,
			final JEMHProjectDomainMappingEntity[] projectDomainMappings, IJEMHActiveObjectService aos) {
		final List<ProjectDomainMappingBean> dmList = new ArrayList<>();
		if (projectDomainMappings.length > 0) {
			for (JEMHProjectDomainMappingEntity entity : projectDomainMappings) {
				
				final ProjectDomainMappingBean aRule = buildProjectDomainMappingRule(
						isEditingOrRuntimeUse, entity, aos);
				dmList.add(aRule);
			}
		}
		return new CopyOnWriteArrayList<>(dmList);
	}

	/**
	 * construct a single ProjectDomainMappingBean from the given entity.
	 * 
	 * @param isEditingOrRuntimeUse 
	 * @param aos 
	 * @param entity the JEMH Entity to convert
	 * @return the created bean
	 */
	public static ProjectDomainMappingBean buildProjectDomainMappingRule(
			boolean isEditingOrRuntimeUse,
			JEMHProjectDomainMappingEntity entity, IJEMHActiveObjectService aos) {
		final ProjectDomainMappingBean dmb = new ProjectDomainMappingBean();
		dmb.setRulePriority(entity.getRulePriority());
		dmb.setRuleId(entity.getID());
		dmb.setAffectsVersion(entity.getAffectsVersion());
		dmb.setWatcherUsers(buildJEMHUserBeansFromCsvUserKeys(entity.getWatchers()));
		dmb.setComponent(entity.getComponent());
		dmb.setFixForVersion(entity.getFixForVersion());
		dmb.setDomainRegexp(entity.getDomainRegexp());
		dmb.setIssueType(entity.getIssueType());
		dmb.setLabels(entity.getLabels());
		dmb.setPriority(entity.getPriority());
		dmb.setAddressee(entity.isAddressee());
		dmb.setReporterUser(buildJEMHUserBean(entity.getReporter()));
		dmb.setAssigneeUser(buildJEMHUserBean(entity.getAssignee()));
		dmb.setAutoJoinGroups(entity.getAutoJoinGroups());
		dmb.setAutoJoinNewUserGroupsCondition(entity.getJoinNewUsersCondition());
		dmb.setAutoJoinGroupsCondition(entity.getAutoJoinGroupsCondition());
		dmb.setAutoJoinGroupsAudience(entity.getAutoJoinGroupsAudience());
		
		dmb.setDescription(entity.getDescription());
		dmb.setSortIndex(entity.getSortIndex());
		dmb.setSecurityLevel(entity.getSecurityLevel());
		dmb.setViewableBy(entity.getViewableBy());
		
		addCustomFieldDefaults(dmb, entity, aos);
		dmb.setEmailConfig(buildEmailConfigBean(isEditingOrRuntimeUse, entity.getEmailConfig(), false));
		
		return dmb;
	}

	/**
	 * build a set of Project Script Mappings based on a given set of JEMH
	 * entities.
	 * 
	 * @param isEditingOrRuntimeUse if set to true for runtime use, false for config persistence
	 * (so that we don't persist IDs which may not be valid in another system).
	 * @param aos the AO service to use
	 * @param projectScriptMappings the set of project script mappings
	 * @return the resulting bean set
	 */
	public static List<ProjectScriptMappingBean> buildProjectScriptMappings(boolean isEditingOrRuntimeUse,
			final JEMHProjectScriptMappingEntity[] projectScriptMappings,
			IJEMHActiveObjectService aos) {
		final List<ProjectScriptMappingBean> scrList = new ArrayList<>();
		
		if (projectScriptMappings.length > 0) {
			for (JEMHProjectScriptMappingEntity entity : projectScriptMappings) {
				final ProjectScriptMappingBean aMappingBean = buildProjectScriptMappingRule(isEditingOrRuntimeUse, entity, aos); 
				scrList.add(aMappingBean);
			}
		}
		return new CopyOnWriteArrayList<>(scrList);
	}

	/**
	 * build a single Project Script Mapping bean based on a given entity.
	 * 
	 * @param isEditingOrRuntimeUse if set to true for runtime use, false for config persistence
	 * (so that we don't persist IDs which may not be valid in another system).
	 * @param aos the AO service to use
	 * @param entity the entity to consider.
	 * @return the resulting bean.
	 */
	public static ProjectScriptMappingBean buildProjectScriptMappingRule(boolean isEditingOrRuntimeUse,
			JEMHProjectScriptMappingEntity entity, IJEMHActiveObjectService aos) {
		final ProjectScriptMappingBean scrMb = new ProjectScriptMappingBean();
		scrMb.setRuleId(entity.getID());
		scrMb.setRulePriority(entity.getRulePriority());
		scrMb.setDescription(entity.getDescription());
		
		String rawScript = entity.getScript();
		
		if (!isEditingOrRuntimeUse) {
			if (rawScript != null) {
				try {
					byte[] encoded = Base64.encodeBase64(rawScript.getBytes(StandardCharsets.UTF_8));
					String encodedScript = new String(encoded, StandardCharsets.UTF_8);
					scrMb.setScript(encodedScript);	
				} catch (Exception e) {
					LOG.info("failed to decode base64, falling back to just settings whats there (as-is text)");
					scrMb.setScript(rawScript);	
				}
			}
			
		} else {
			scrMb.setScript(rawScript);
		}
		
		scrMb.setEngine(entity.getEngine());
		scrMb.setLanguage(entity.getLanguage());
		
		scrMb.setAffectsVersion(entity.getAffectsVersion());
		scrMb.setWatcherUsers(buildJEMHUserBeansFromCsvUserKeys(entity.getWatchers()));
		scrMb.setComponent(entity.getComponent());
		scrMb.setFixForVersion(entity.getFixForVersion());
		scrMb.setIssueType(entity.getIssueType());
		scrMb.setLabels(entity.getLabels());
		scrMb.setPriority(entity.getPriority());
		scrMb.setReporterUser(buildJEMHUserBean(entity.getReporter()));
		scrMb.setAssigneeUser(buildJEMHUserBean(entity.getAssignee()));
		scrMb.setAutoJoinGroups(entity.getAutoJoinGroups());
		scrMb.setAutoJoinNewUserGroupsCondition(entity.getJoinNewUsersCondition());
		scrMb.setAutoJoinGroupsCondition(entity.getAutoJoinGroupsCondition());
		scrMb.setAutoJoinGroupsAudience(entity.getAutoJoinGroupsAudience());
		scrMb.setSortIndex(entity.getSortIndex());
		scrMb.setSecurityLevel(entity.getSecurityLevel());
		scrMb.setViewableBy(entity.getViewableBy());
		
		addCustomFieldDefaults(scrMb, entity, aos);
		scrMb.setEmailConfig(buildEmailConfigBean(isEditingOrRuntimeUse, entity.getEmailConfig(), false));

		return scrMb;
	}
	
	/**
	 * build a single Email Configuration bean based on a given entity.
	 * 
	 * @param isEditingOrRuntimeUse if set to true for runtime use, false for config persistence
	 * (so that we don't persist IDs which may not be valid in another system).
	 * @param emailConfig the entity to consider, may be null.
	 * @param isDefaultMapping flag which is true if the entity is for the default/fall-through mapping
	 * @return the resulting bean.
	 */
	public static ProjectEmailConfigBean buildEmailConfigBean(boolean isEditingOrRuntimeUse,
			JEMHProjectEmailConfEntity emailConfig, boolean isDefaultMapping) {
		final ProjectEmailConfigBean emailConfBean = new ProjectEmailConfigBean();

		if (emailConfig != null) {
			emailConfBean.setId(emailConfig.getID());
			emailConfBean.setPrecedenceActions(emailConfig.getPrecedenceActions());
			emailConfBean.setFingerprintAction(emailConfig.getFingerprintAction());
			emailConfBean.setxSpamFlagAction(emailConfig.getXspamFlagAction());
			
			String forwardActionCustomHeaders = emailConfig.getForwardActionCustomHeaders();
			if (StringUtils.isNotEmpty(forwardActionCustomHeaders)) {
				emailConfBean.setForwardActionCustomHeaders(getEncodedActionCustomHeaders(isEditingOrRuntimeUse, forwardActionCustomHeaders));
			}

			String dropActionCustomHeaders = emailConfig.getDropActionCustomHeaders();
			if (StringUtils.isNotEmpty(dropActionCustomHeaders)) {
				emailConfBean.setDropActionCustomHeaders(getEncodedActionCustomHeaders(isEditingOrRuntimeUse, dropActionCustomHeaders));
			}
			
			String dropGroupActionCustomHeaders = emailConfig.getDropGroupActionHeaders();
			if (StringUtils.isNotEmpty(dropGroupActionCustomHeaders)) {
				emailConfBean.setDropGroupActionHeaders(getEncodedActionCustomHeaders(isEditingOrRuntimeUse, dropGroupActionCustomHeaders));
			}

			emailConfBean.setAutolinkName(emailConfig.getAutolinkName());
			emailConfBean.setArchivedIssueAction(emailConfig.getArchivedIssueAction());
			
		} else {
			if (isDefaultMapping) {
				// enable fingerprint, precedence and x-spam headers checks (with FORWARD action) by
				// default but only for default mapping
				emailConfBean.setPrecedenceActions(String.join(",", "bulk=forward",
						"junk=forward",
						"list=forward"));
				emailConfBean.setFingerprintAction(IJEMHDataTypes.FingerprintHandlingActions.forward.name());
				emailConfBean.setxSpamFlagAction(IJEMHDataTypes.SpamHandling.forward.name());
			} else {
				// checks are initially disabled for all non default project mappings 
				emailConfBean.setPrecedenceActions(String.join(",", "bulk=", "junk=", "list=")); // no actions
				emailConfBean.setFingerprintAction(null);
				emailConfBean.setxSpamFlagAction(null);
			}
		}
		return emailConfBean;
	}
	
	/*
	 * Get either Base64 encoded or as-is custom headers depending on edit or runtime use type
	 */
	private static String getEncodedActionCustomHeaders(final boolean isEditingOrRuntimeUse,
			final String actionCustomHeaders) {
		String result = null;
		if (!isEditingOrRuntimeUse) {
			if (StringUtils.isNotEmpty(actionCustomHeaders)) {
				try {
					byte[] encoded = Base64.encodeBase64(actionCustomHeaders.getBytes(StandardCharsets.UTF_8));
					result = new String(encoded, StandardCharsets.UTF_8);
				} catch (final Exception e) {
					LOG.info("failed to decode base64, falling back to just settings whats there (as-is text)");
					result = actionCustomHeaders;
				}
			}
		} else {
			result = actionCustomHeaders;
		}
		return result;
	}

	/**
	 * Extract the Project Keyword Mapping beans from the given entities.
	 * 
	 * @param projectKeywordMappings
	 *            the list of entities to consider.
	 * @return the resulting beans
	 */
	public static List<ProjectKeywordMappingBean> buildProjectKeywordMappings(boolean isEditingOrRuntimeUse,
			final JEMHProjectKeywordMappingEntity[] projectKeywordMappings, IJEMHActiveObjectService aos) {
		final List<ProjectKeywordMappingBean> kwList = new ArrayList<>();
		if (projectKeywordMappings.length > 0) {
			for (JEMHProjectKeywordMappingEntity keywordMapping : projectKeywordMappings) {
				final ProjectKeywordMappingBean aRule = buildProjectKeywordMappingRule(
						isEditingOrRuntimeUse, keywordMapping, aos);
				kwList.add(aRule);
			}
		}
		return new CopyOnWriteArrayList<>(kwList);
	}

	public static ProjectKeywordMappingBean buildProjectKeywordMappingRule(
			boolean isEditingOrRuntimeUse,
			JEMHProjectKeywordMappingEntity keywordMapping, IJEMHActiveObjectService aos) {
		final ProjectKeywordMappingBean kwMapBean = new ProjectKeywordMappingBean();
		kwMapBean.setRuleId(keywordMapping.getID());
		kwMapBean.setRulePriority(keywordMapping.getRulePriority());
		
		kwMapBean.setWatcherUsers(buildJEMHUserBeansFromCsvUserKeys(keywordMapping.getWatchers()));
		kwMapBean.setIncludeBodyInSearch(keywordMapping.isIncludeBody());
		kwMapBean.setKeywords(keywordMapping.getKeywords());
		kwMapBean.setComponent(keywordMapping.getComponent());
		kwMapBean.setIssueType(keywordMapping.getIssueType());
		kwMapBean.setPriority(keywordMapping.getPriority());
		kwMapBean.setAffectsVersion(keywordMapping.getAffectsVersion());
		kwMapBean.setFixForVersion(keywordMapping.getFixForVersion());
		kwMapBean.setLabels(keywordMapping.getLabels());
		kwMapBean.setReporterUser(buildJEMHUserBean(keywordMapping.getReporter()));
		kwMapBean.setAssigneeUser(buildJEMHUserBean(keywordMapping.getAssignee()));
		kwMapBean.setSecurityLevel(keywordMapping.getSecurityLevel());
		kwMapBean.setViewableBy(keywordMapping.getViewableBy());
		kwMapBean.setDescription(keywordMapping.getDescription());
		kwMapBean.setSortIndex(keywordMapping.getSortIndex());
		
		addCustomFieldDefaults(kwMapBean, keywordMapping, aos);
		kwMapBean.setEmailConfig(buildEmailConfigBean(isEditingOrRuntimeUse, keywordMapping.getEmailConfig(), false));
		
		return kwMapBean;
	}

	/**
	 * Instantiate a list of {@link PreProcTaskItemBean} instances from the 
	 * provided {@link ConfigurationBean} instance
	 * 
	 * @param config  the configuration instance holding the 
	 * 					ConfigurationBean
	 * @param preProcTasks the collection of PreProcTaskEntity instances to consider.
	 */
	private void addPreProcTasks(ConfigurationBean config,
			final JEMHPreProcTaskEntity[] preProcTasks,
			final boolean isEditingOrRuntimeUse) {
		if (preProcTasks.length != 0) {
			List<PreProcTaskItemBean> preProcTaskList = new ArrayList<>();
			for (JEMHPreProcTaskEntity preProcTask : preProcTasks) {
				final PreProcTaskItemBean aBean = buildPreProcTaskBean(
						preProcTask, isEditingOrRuntimeUse);
				preProcTaskList.add(aBean);
			}
			config.setPreProcTasks(new CopyOnWriteArrayList<>(preProcTaskList));
		}
	}

	public PreProcTaskItemBean buildPreProcTaskBean(
			JEMHPreProcTaskEntity preProcTask, boolean isEditingOrRuntimeUse) {
		final PreProcTaskItemBean aBean = new PreProcTaskItemBean();
		if (isEditingOrRuntimeUse) {
			aBean.setId(preProcTask.getID());
		}
		final JEMHPreProcTaskEntity aTask = preProcTask;
		aBean.setKey(aTask.getKey());
		
		final JEMHPropertyEntity[] props = aTask
				.getProperties();
		buildPreProTaskProperties(props, aBean, isEditingOrRuntimeUse);
		return aBean;
	}

	/**
	 * Instantiate a set of {@link PropertyItemBean} from the 
	 * provided {@link JEMHPropertyEntity} instances, own by the supplied
	 * {@link PreProcTaskItemBean}
	 * 
	 * @param props
	 *            the set of properties to process
	 * @param aBean
	 *            the parent PreProcTaskItemBean bean
	 */
	public void buildPreProTaskProperties(JEMHPropertyEntity[] props,
			PreProcTaskItemBean aBean,
			final boolean isEditingOrRuntimeUse) {
		if (props.length > 0) {
			List<PropertyItemBean> preProcProperties = new ArrayList<>();
			for (JEMHPropertyEntity prop : props) {
				final String propertyKey = prop.getKey();
				final String propertyValue = prop.getValue();
				final PropertyItemBean pib = new PropertyItemBean();
				if (isEditingOrRuntimeUse) {
					pib.setId(prop.getID());	
				}
				pib.setKey(propertyKey);
				
				boolean valueNeedsEncoding = !isEditingOrRuntimeUse
						&& (propertyValue != null)
						&& isPreProcTaskKeyNeedsEncoding(aBean.getKey(),
								propertyKey);

				if (valueNeedsEncoding) {
					pib.setValue(new String(Base64.encodeBase64(propertyValue.getBytes(
							StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
				} else {
					pib.setValue(propertyValue);
				}
				
				preProcProperties.add(pib);
			}
			aBean.setProperties(new CopyOnWriteArrayList<>(preProcProperties));
		}
	}

	/**
	 * Checks whether the given pre-processor task property holds script code
	 * that needs to be encoded as Base64 on export.
	 * 
	 * @param preProcTaskKey
	 *            the pre-processor task key
	 * @param propertyKey
	 *            the property within that task
	 * @return true if we need to encode the property
	 */
	public static boolean isPreProcTaskKeyNeedsEncoding(
			String preProcTaskKey, String propertyKey) {
		return (preProcTaskKey.contentEquals("jemh-mh-script-task") && propertyKey
				.contentEquals("Header Script")) || propertyKey
				.contentEquals("Body Script");
	}

	/**
	 * assemble the JEMH Config entity data into the given Configuration Bean.
	 * 
	 * @param config
	 *            the {@link ConfigurationBean} instance for the profile bean in
	 *            progress
	 * @param c
	 *            the {@link JEMHConfigEntity} to consider.
	 */
	private void addConfiguration(ConfigurationBean config, JEMHConfigEntity c) {
		config.setCreatedBy(c.getCreatedBy());
		config.setUpdatedBy(c.getUpdatedBy());
		config.setCreated(c.getCreated());
		config.setUpdated(c.getUpdated());
		
		config.setAddEmailToIssueCond(c.getAddEmailToIssueCond());
		
		config.setAddAttachFileLinks(c.isAddAttachFileLinks());
		config.setAddAttachImgLinks(c.isAddAttachImgLinks());
		config.setAddIssueEntityProps(c.isAddIssueEntityProps());
		config.setAddOrigEmailBodyToIssue(c.getAddOrigEmailBodyToIssue());
		config.setAddSenderAsWatcher(c.getAddSenderAsWatcher());
		
		config.setAllowAnonymousCommenting(c.isAllowAnonymousCommenting());
		config.setAlternateIdProviderKey(c.getAlternateIdProviderKey());
		
		config.setAssigneeFirstValidUser(c.isAssigneeFirstValidUser());
		config.setAutoFlushMailQueue(c.isAutoFlushMailQueue());
		
		config.setAutoJoinGroup(c.getAutoJoinGroups());
		config.setAutoJoinGroupCond(c.getAutoJoinGroupCond());
		
		config.setBlacklistedAttachmentTypes(c.getBlacklistedAttachmentTypes());
		config.setBlacklistedAttMimeTypes(c.getBlacklistedAttMimeTypes());
		config.setBlacklistRecipients(c.getBlacklistRecipients());
		config.setBlacklistSenders(c.getBlacklistSenders());
		config.setBlacklistHandling(c.getBlacklistHandling());
		config.setBlacklistDirectives(c.getBlacklistDirectives());
		
		config.setBodyDelimiterRegexps(c.getBodyDelimiterRegexps());
		if (c.getBodyFormatPreference() == null || c.getBodyFormatPreference().equals("any")) {
			//"any" is not a meaningful preference, replace it (or a missing value) with HTML
			c.setBodyFormatPreference(IJEMHDataTypes.ContentTypePreference.html.name()); //default to HTML now if where never set
			c.save();
		}
		
		config.setBodyFormatPreference(c.getBodyFormatPreference());
		
		config.setBodyCleanupRegexps(c.getBodyCleanupRegexps());

		config.setBulkHandlingAction(c.getBulkHandlingAction());
		config.setCatchEmailHeaders(c.getCatchEmailHeaders());
		
		config.setCCHandling(c.getCCHandling());
		config.setComment(c.getComment());
		
		config.setCommentEmailNameFormat(c.getCommentEmailNameFormat());
		config.setCreateEmailNameFormat(c.getCreateEmailNameFormat());
		
		config.setCommentHeaderCondition(c.getCommentHeaderCondition());
		
		config.setCommentVisibility(c.getCommentVisibility());
		config.setCommentVisibilityForGroups(c.isCommentVisibilityForGroups());
		config.setCommentVisOptional(c.isCommentVisOptional());
		
		config.setCreateUsers(c.isCreateUsers());
		config.setCreateUsersEmailCondition(c.getCreateUsersEmailCond());
		config.setCreateUserSignupEmail(c.isCreateUserSignupEmail());
		config.setUserDirectoryForCreate(c.getUserDirectoryForCreate());
		
		config.setCreateUsersEmailBlacklist(c.getCreateUsersEmailBlacklist());
		config.setCreateUsersEmailWhitelist(c.getCreateUsersEmailWhitelist());
		config.setCreateUsersIDFrom(c.getCreateUsersIDFrom());
		
		// deprecated duplicate of the create users email condition
		config.setCreateUserFromEmailCondition(c.getCreateUsersEmailCond());
		
		config.setCustomEmailFromAddress(c.getCustomEmailFromAddress());
		config.setCustomEmailFromName(c.getCustomEmailFromName());
		config.setCustomEmailReplyToAddress(c.getCustomEmailReplyToAddress());
		config.setCustomEmailReplyToName(c.getCustomEmailReplyToName());
		
		config.setCustomEventOnComment(c.getCustomEventOnComment());
		config.setCustomEventOnCreate(c.getCustomEventOnCreate());
		
		String createUserOption = c.getCreateUsersOption();
		config.setCreateUsersOption(StringUtils.isNotEmpty(createUserOption) 
				? IJEMHDataTypes.UserCreationOption.valueOf(createUserOption) 
				: IJEMHDataTypes.UserCreationOption.lazy); //if nothing stored as yet, default to lazy

		config.setDebugPrintEmail(c.isDebugPrintEmail());
		
		config.setDirectiveProcessingBehaviour(c.getDirectiveProcessingBehaviour());
		
		config.setDisableAttZipWrapper(c.isDisableAttZipWrapper());
		config.setDefaultDueDateDays(c.getDefaultDueDateDays());
		config.setDateFormats(c.getDateFormats());
		
		config.setDateTimeFormats(c.getDateTimeFormats());
		config.setDirectiveGroups(c.getDirectiveGroups());
		
		config.setDlLdapConfigId(c.getDlLdapConfigId());
		config.setEatEmptyBodyLinesMax(c.getEatEmptyBodyLinesMax());
		config.setEnableAutoIssueAssignee(c.isEnableAutoIssueAssignee());
		config.setEmbeddedAttsEnabled(c.isEmbeddedAttsEnabled());
		
		String fireEventTypeStr = c.getCustomEventFireMode() ; 
		IJEMHDataTypes.CustomEventFireMode customEventFireMode = fireEventTypeStr != null ?  IJEMHDataTypes.CustomEventFireMode.valueOf(fireEventTypeStr) : IJEMHDataTypes.CustomEventFireMode.BOTH; 
		config.setCustomEventFireMode(customEventFireMode);
		
		config.setForceUserIdCase(c.getForceUserIdCase());
		
		config.setForwardSubjectPrefixes(c.getForwardSubjectPrefixes());
		config.setForwardUsers(buildJEMHUserBeansFromCsvUserKeys(c.getForwardUser()));
		
		if (c.getForwardEmail() != null ) {
			config.setForwardEmails(c.getForwardEmail());	
		}
		if (c.getForwardTmplId() != null) {
			if(c.getForwardTmplId() > 0) {
				config.setForwardTmplId(c.getForwardTmplId());
			}
		}

		String orderStr = c.getFromAddressParseOrder(); 
		IJEMHDataTypes.FromAddressParseOrder order = IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom;
		if (orderStr != null) {
			order = IJEMHDataTypes.FromAddressParseOrder.valueOf(orderStr);
		}
		config.setFromAddressParseOrder(order.name());
		config.setHintogramEnabled(c.isHintogramEnabled());
		if (c.getHintogramTmplId() != null) {
			if (c.getHintogramTmplId() > 0) {
				config.setHintogramTmplId(c.getHintogramTmplId());
			}
		}

		config.setHtmlExtractMethod(c.getHtmlExtractMethod());
		config.setHtmlImageHandling(c.getHtmlImageHandling());
		config.setUseProvidedHtmlImageAttributes(c.isUseProvidedImgAttr());
		config.setHtmlImageAttributes(c.getHtmlImageAttributes());
		config.setHideHtmlLinks(c.isHideHtmlLinks());
		config.setRemoveNbsp(c.isRemoveNbsp());
		config.setHtmlLinkHandling(c.getHtmlLinkHandling());
		config.setHtmlBlkQtTagHandling(c.getHtmlBlkqtTagHandling());
		config.setHtmlBreakTagHandling(c.getHtmlBreakTagHandling());
		config.setHtmlDivTagHandling(c.getHtmlDivTagHandling());
		config.setHtmlHeadingEnabledLevel(c.getHtmlHeadingLevel());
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
		config.setHtmlEmTagHandling(c.getHtmlEmTagHandling());
		config.setHtmlCiteTagHandling(c.getHtmlCiteTagHandling());
		config.setHtmlItalicTagHandling(c.getHtmlItalicTagHandling());
		config.setHtmlUnderlineTagHandling(c.getHtmlUnderlineTagHandling());
		config.setHtmlStrikeTagHandling(c.getHtmlStrikeTagHandling());
		
		config.setHtmlOlTagHandling(c.getHtmlOlTagHandling());
		config.setHtmlUlTagHandling(c.getHtmlUlTagHandling());
		
		config.setIgnoreSubjectIssueKeys(c.isIgnoreSubjectIssueKeys());
		
		config.setIndicateActiveProcessor(c.isIndicateActiveProcessor());
		config.setIndicateSourcedByEmail(c.isIndicateSourcedByEmail());
		
		if (c.getSourcedByTmplId() != null) {
			if(c.getSourcedByTmplId() > 0) {
				config.setIndicateSourcedByEmailTmpl(c.getSourcedByTmplId());
			}
		}

		config.setIssueAttachmentsEnabled(c.isIssueAttachmentsEnabled());
		
		config.setIssueCommentLimit(c.getIssueCommentLimit());
		config.setIssueCommentLimitAction(c.getIssueCommentLimitAction());
		config.setIssueCommentMaxChars(c.getIssueCommentMaxKb());
		
		config.setIssueLinkType(c.getIssueLinkType());
		config.setIssueSecurityLevel(c.getIssueSecurityLevel());
		config.setTreatUnprivilegedAsNonJira(c.isTreatUnprivAsNonJira());
		
		String unprivilegedReporterAction = c.getUnprivReporterAction() != null ? c.getUnprivReporterAction() : IJEMHDataTypes.UnprivilegedReporterAction.jira.name();
		config.setUnprivReporterAction(unprivilegedReporterAction); //ensure its not null so we don't over-write anything
		
		String unprivilegedReporterCondition = c.getUnprivReporterCondition() != null ? c.getUnprivReporterCondition() : IJEMHDataTypes.UnprivilegedReporterCondition.noGroups.name();
		config.setUnprivReporterCondition(unprivilegedReporterCondition); //ensure its not null so we don't over-write anything
		
		config.setJsdExternalCommentsEnabled(c.isJsdExternalCommentsEnabled());
		config.setJsdRequestParticipantFilter(c.getJsdReqParticFilter());
		
		final String ldapConfigIDs = c.getLdapConfigs();
		if (ldapConfigIDs != null) {
			List<LDAPConfigItemBean> ldapConfigList = new ArrayList<>();
			final String[] split = ldapConfigIDs.split(",");
			for (String s : split) {
				final JEMHLDAPConfigEntity aConfig = fAos.getLdapConfigById(Integer.parseInt(s));
				if (aConfig != null) {
					final LDAPConfigItemBean aBean = new LDAPConfigItemBean();
					aBean.setId(aConfig.getID());
					aBean.setName(aConfig.getLdapConfigName());
					ldapConfigList.add(aBean);
				}
			}
			if (!ldapConfigList.isEmpty()) {
				config.setLdapConfigs(new CopyOnWriteArrayList<>(ldapConfigList));
			}
		}
		
		config.setMergeResentMessages(c.isMergeResentMessages());
		config.setNoCommentHdrAddresses(c.getNoCommentHdrAddresses());
		config.setNonJiraIssueFormat(c.getNonJiraIssueFormat());
		config.setNotifyOfAllIssueCreationFailure(c.isNotifyOfCreationFailure());
		config.setNotifyUsers(c.isNotifyUsers());
		config.setNotifyThreadMatchReject(c.isNotifyThreadMatchReject());
		config.setNonRenamedAtts(c.getNonRenamedAtts());
		config.setNonCatchmailMatchAction(c.getNonCatchmailMatchAction());
		config.setNoIssOnCommentAction(c.getNoIssOnCommentAction());
		
		config.setNormaliseNewlines(c.isNormaliseNewlines());
		
		/** mode **/
		config.setOperatingMode(IJEMHDataTypes.OperatingMode.values()[c.getOperatingMode()].name());
		
		config.setOnCommentEventBehaviour(c.getOnCommentEventBehaviour());
		config.setOverrideHintEmlAddress(c.getOverrideHintEmlAddress());
		
		config.setProjLeadForForward(c.isProjLeadForForward());
		config.setAddOrgMemberAsReqPart(c.isAddOrgMemberAsReqPart());
		config.setPrivilegedUserBean(buildJEMHUserBean(c.getPrivilegedUser()));
		config.setProcessingThrottle(c.getProcessingThrottle());
		
		if (c.getProjectMappingEvalStrategy() != null) {
			config.setProjectMappingEvalStrategy(c.getProjectMappingEvalStrategy());
		} else {
			config.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name()); //default to first match if setting was never set
		}
		
		config.setProjectAutoAssign(c.isProjectAutoAssign());
		config.setPreValidateCfValues(c.isPreValidateCfValues());
		config.setProjAssignFromSubj(c.getProjAssignFromSubj());
		config.setReporterOverridesDerived(c.isReporterOverridesDerived());
		config.setReporterUser(buildJEMHUserBean(c.getReporterUserName()));
		config.setSenderMustHaveAcct(c.isSenderMustHaveAcct());
		config.setSubjectIssueKeyRegexp(c.getSubjectIssueKeyRegexp());
		config.setSubjectCleanupRegexps(c.getSubjectCleanupRegexps());
		
		config.setStripQuotes(c.isStripQuotes());
		
		config.setSummary(c.getSummary());

		if (c.getSourcedByTmplId() != null) {
			if (c.getSourcedByTmplId() > 0) {
				config.setSourcedByTmplId(c.getSourcedByTmplId());
			}
		}

		config.setThrdPtyCfGenHndl(c.isThrdPtyCfGenHndl());
		config.setThreadCheckDisabled(c.isThreadCheckDisabled());
		config.setThreadMatchRejectEnforced(c.isThreadMatchRejectEnforced());
		
		if (c.getThreadMatchLimit() != null) {
			config.setThreadMatchLimit(IJEMHDataTypes.ThreadMatchLimitType
					.valueOf(c.getThreadMatchLimit()).name());
		} else {
			config.setThreadMatchLimit(IJEMHDataTypes.ThreadMatchLimitType.none.name());
		}
		
		config.setThreadMatchNotWithResolutions(c.getThreadMatchNotwithResl());
		
		if (c.getThreadRejectTmplId() != null) {
			config.setThreadMatchRejectTmplId(c.getThreadRejectTmplId());
		}

		if (c.getThreadRejectSenderCfId() > 0) {
			config.setThreadRejectSenderCfId("" + c.getThreadRejectSenderCfId());
		}
		
		config.setThreadMatchJqlQuery(c.getThreadMatchJql());
		config.setUpdateWithCommentsAreUpd(c.isUpdateWithCommentsAreUpd());
		
		config.setUseEmailSenderForSecurity(c.isUseEmailSenderForSecurity());
		config.setUseGenericEventEnabled(c.isUseGenericEventEnabled());
		config.setThreadMatchRejectFromSrc(c.getThreadMatchRejectFromSrc());
		config.setUseSubAddresses(c.isUseSubAddresses());
		config.setUseReprocessedMessage(c.isUseReprocessedMessage());
		config.setUseXpriorityHeader(c.isUseXpriorityHeader());
		config.setUseTranslatedFieldNames(c.isUseTranslatedFieldNames());

		config.setUserCreateTmplId(c.getUserCreateTmplId() != null ? c.getUserCreateTmplId().intValue()
				: -1);
		config.setWhitelistSenders(c.getWhitelistSenders());
		config.setWhitelistedAttachmentTypes(c.getWhitelistedAttachmentTypes());
		config.setWhitelistDirectives(c.getWhitelistDirectives());
		config.setWorklogSecurityGroup(c.getWorklogSecurityGroup());
		config.setWorklogSecurityRole(c.getWorklogSecurityRole());
	}
	
	/**
	 * Instantiate an {@link AutoLabelConfigBean} from the provided
	 * {@link JEMHAutoLabelConfigEntity} instance, setting it on the supplied
	 * {@link ConfigurationBean} instance if non-null.
	 * 
	 * @param configBean bean for the overall configuration, to be updated
	 * @param configEntity configuration to consider.
	 * @param isEditingOrRuntimeUse set to true for runtime use, false for config persistence
	 * (so that we don't persist IDs which may not be valid in another system).
	 */
	private void addAutoLabelling(final ConfigurationBean configBean,
			final JEMHAutoLabelConfigEntity configEntity, boolean isEditingOrRuntimeUse) {
		if (configEntity != null) {
			final AutoLabelConfigBean autoLabelConfigBean = new AutoLabelConfigBean();
			if (isEditingOrRuntimeUse) {
				autoLabelConfigBean.setId(configEntity.getID());	
			}
			
			configBean.setAutoLabelConfig(autoLabelConfigBean);
			autoLabelConfigBean.setCanCreateLabels(configEntity.isCanCreate());
			autoLabelConfigBean.setMaxChars(configEntity.getMaxChars());
			autoLabelConfigBean.setMinChars(configEntity.getMinChars());
			autoLabelConfigBean.setDelimiter(configEntity.getSubjectDelimiter());
			autoLabelConfigBean.setEnabled(configEntity.isEnabled());
			autoLabelConfigBean.setAddSuggestions(configEntity.isAddSuggestions());
			autoLabelConfigBean.setAddUniqueOriginals(configEntity.isAddUniqueOriginals());
			autoLabelConfigBean.setAddSenderDomain(configEntity.isAddSenderDomain());
			if (configEntity.getAutoLabelSenderStorage() != null) {
				autoLabelConfigBean.setSenderDomainStorage(IJEMHDataTypes.AutoLabelSenderStorage.valueOf(configEntity.getAutoLabelSenderStorage()).name());	
			}
			autoLabelConfigBean.setSenderWhitelist(configEntity.getSenderWhitelist());
			autoLabelConfigBean.setSenderBlacklist(configEntity.getSenderBlacklist());
			final String senderDomainCfId = configEntity.getSenderDomainCf();
			final CustomFieldSelectionBean senderDomainSelection = createCFSelectionBean(
					"labelSenderDomainCF",
					senderDomainCfId);
			if (senderDomainSelection != null) {
				autoLabelConfigBean.setSenderDomainCFSelection(senderDomainSelection);
			}
			
			if (configEntity.getCaptureMode() != null) {
				autoLabelConfigBean.setCaptureMode(configEntity.getCaptureMode());
			}

			// ignores
			final List<AutoLabelIgnoreItemBean> ignoreList = new ArrayList<>();
			final JEMHAutoLabelIgnoreEntity[] ignores = configEntity
					.getAutoLabelIgnores();
			for (JEMHAutoLabelIgnoreEntity ignoreEntity : ignores) {
				final AutoLabelIgnoreItemBean ignoreBean = new AutoLabelIgnoreItemBean();
				if (isEditingOrRuntimeUse) {
					ignoreBean.setId(ignoreEntity.getID());	
				}
				ignoreBean.setWord(ignoreEntity.getIgnore());
				ignoreList.add(ignoreBean);
			}
			
			ignoreList.sort((o1, o2) -> o1.getWord().compareToIgnoreCase(o2.getWord()));
		
			autoLabelConfigBean.setIgnores(new CopyOnWriteArrayList<>(ignoreList));
			
			// substitutes
			final List<AutoLabelSubstituteItemBean> substituteList = new ArrayList<>();
			final JEMHAutoLabelSubstEntity[] substs = configEntity.getAutoLabelSubsts();
			for (JEMHAutoLabelSubstEntity substEntity : substs) {
				final AutoLabelSubstituteItemBean substBean = new AutoLabelSubstituteItemBean();
				if (isEditingOrRuntimeUse) {
					substBean.setId(substEntity.getID());	
				}
				substBean.setOriginal(substEntity.getOriginal());
				substBean.setSubstitute(substEntity.getSubstitute());
				substituteList.add(substBean);
			}
			
			substituteList.sort((o1, o2) -> o1.getOriginal().compareToIgnoreCase(o2.getOriginal()));
			
			autoLabelConfigBean.setSubstitutes(new CopyOnWriteArrayList<>(substituteList));
		}
	}

	/**
	 * Build a list of AliasItemBeans based on aliases and set them to the given ConfigurationBean
	 * @param config target
	 * @param aliases source
	 */
	private void addAliases(ConfigurationBean config,
			final JEMHAliasEntity[] aliases) {
		if (aliases.length > 0) {
			List<AliasItemBean> aliasesList = new ArrayList<>();
			for (JEMHAliasEntity jemhAliasEntity : aliases) {
				final AliasItemBean alias = new AliasItemBean();
				alias.setKey(jemhAliasEntity.getKey());
				alias.setValue(jemhAliasEntity.getValue());
				aliasesList.add(alias);
			}
			config.setAliases(new CopyOnWriteArrayList<>(aliasesList));
		}
	}

	/**
	 * Build a list of MsgFilterItemBeans from the enabled filters and set them to the given ConfigurationBean
	 * @param config target
	 * @param filters source
	 */
	private void addMessageFilters(ConfigurationBean config,
			final JEMHEnabledMsgFilterEntity[] filters) {
		if (filters.length > 0) {
			List<MsgFilterItemBean> filtersList = new ArrayList<>();
			for (JEMHEnabledMsgFilterEntity jemhMsgFilterEntity : filters) {
				final MsgFilterItemBean filterBean = new MsgFilterItemBean();
				filterBean.setKey(jemhMsgFilterEntity.getMsgFilterKey());
				filtersList.add(filterBean);
			}
			config.setMessageFilters(new CopyOnWriteArrayList<>(filtersList));
		}
	}
	
	private static String getProjectTypeKey(String projectKey) {
		String typeKey = null;
		if (projectKey != null) {
			final ProjectManager projManager = ComponentAccessor.getProjectManager();
			final Project projectObj = projManager.getProjectObjByKey(projectKey);
			if (projectObj != null) {
				typeKey = projectObj.getProjectTypeKey().getKey();
			}	
		}
		return typeKey;
		
	}
	
	private static JEMHUserBean buildJEMHUserBean(String userKey) {
		final ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(userKey);
		JEMHUserBean ret = null;
		if (userByKey != null) {
			final JEMHUserBean bean = new JEMHUserBean();
			bean.setDisplayName(userByKey.getDisplayName());
			bean.setEmailAddress(userByKey.getEmailAddress());
			bean.setKey(userByKey.getKey());
			bean.setName(userByKey.getName());
			ret = bean;
		}
		return ret;
	}
	
	/**
	 * Build a {@link JEMHUserBean} set from CSV user keys, skipping keys that
	 * do not resolve to a user.
	 * 
	 * @param csvKeys
	 *            the CSV ApplicationUser keys
	 * @return <code>null</code> if no keys, otherwise the set of corresponding
	 *         {@link JEMHUserBean} beans for the given keys.
	 */
	private static Set<JEMHUserBean> buildJEMHUserBeansFromCsvUserKeys(String csvKeys) {
		Set<JEMHUserBean> csvUserBeans = null;
		if (csvKeys != null && (!csvKeys.isEmpty())) {
			csvUserBeans = new HashSet<JEMHUserBean>();
			
			final String[] allUserKeys = csvKeys.split(",");
			for (final String userKey : allUserKeys) {
				final String trimKey = userKey.trim();
				final JEMHUserBean jemhUserBean = buildJEMHUserBean(trimKey);
				if (jemhUserBean != null) {
					csvUserBeans.add(jemhUserBean);
				}
			}
			
			if (!csvUserBeans.isEmpty()) {
				csvUserBeans = new CopyOnWriteArraySet<>(csvUserBeans);
			}
		}
		return csvUserBeans;
	}
}
