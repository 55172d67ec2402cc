/*
 * Decides which runtime configuration should process an inbound mail, based on the params map.
 * getConfiguration picks one source. A numeric or "first" profileId gives a profile-based config,
 * built from the cached ProfileBean and initialised with the message; a configFile key gives a
 * file-based config; anything else fails. The profile and no-source failures record the reason on
 * the audit event, save it and throw ConfigurationNotFoundException. getConfigurations expands a
 * selected group-default profile into one config per group member, followed by the default itself.
 * getRuntimeConfigFor builds a profile config by id with no message or audit event attached.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHSystemConfigHelper;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import de.schlichtherle.util.ObfuscatedString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHConfigFactory implements IJemhConfigFactory
{
	public static final Logger LOG = Logger.getLogger(DefaultJEMHConfigFactory.class);
	/**
	 * Text of the ConfigurationNotFoundException thrown when the profile-id block fails with
	 * anything other than a number-format error. It is built once, at class load, from the long
	 * array.
	 */
	public static final String NLM_MESSAGE = new ObfuscatedString(new long[]{8684509819859594893L, -4874450327933643481L, -2178178271305676721L, 547746166223131422L}).toString();
	/**
	 * Parameter key that names the profile to use; its value is either a profile id or the literal
	 * "first".
	 */
	public static final String PROFILE_ID = "profileId";
	/**
	 * Parameter key whose presence alone selects the file-based configuration; this class never
	 * reads its value.
	 */
	private static final String CONFIG_FILE = "configFile";
	private final ApplicationProperties fApplicationProperties;
	private final IJEMHActiveObjectService fAos;
	private final IJEMHTemplateManager fTemplateManager;
	private final JiraDataAccessor fJiraDataAccessor;
	private final JEMHDataService fDataService;
	private final JEMHSupport fSupport;
	private final JEMHModuleFactory fModuleFactory;
	private final IJEMHGenericContextProvider fContextProvider;
	private final APIAccessor fApiAccessor;
	private final IJEMHCacheManager fCacheManager;
	private final PluginLicenseManager fPluginLicenseManager;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final IJEMHVelocityManager fVelocityManager;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHDomainRuleResolver fDomainRuleResolver;
	
	@Autowired
	public DefaultJEMHConfigFactory(@ComponentImport ApplicationProperties appProps,
								APIAccessor apiAccessor, 
								JEMHModuleFactory moduleFactory, 
								IJEMHActiveObjectService aos, 
								IJEMHTemplateManager templateManager,
								IJEMHAuditTrailManager auditTrailManager,
								JEMHDataService dataService,
								IJEMHGenericContextProvider contextProvider,
								IJEMHCacheManager cacheManager,
								@ComponentImport PluginLicenseManager plm,
								IJEMHAttachmentFixer attachmentFixer,
								MessageMgrUtils messageMgrUtils,
								IJEMHVelocityManager velocityManager,
								JiraStaticAccessor jsa,
								IJEMHDomainRuleResolver domainRuleResolver)
	{
		super();
		fModuleFactory = moduleFactory;
		fAos = aos;
		fApplicationProperties = appProps;
		fTemplateManager = templateManager;
		fAuditTrailManager = auditTrailManager;
		fJiraDataAccessor = jsa.getJiraDataAccessor();
		fDataService = dataService;
		// Support helper passed to the profile configs built in getConfiguration and
		// getConfigurations; getRuntimeConfigFor builds its own instead.
		fSupport = new JEMHSupport(aos, dataService, jsa.getJiraDataAccessor(), plm, velocityManager);
		fContextProvider = contextProvider;
		fApiAccessor = apiAccessor;
		fCacheManager = cacheManager;
		fPluginLicenseManager = plm;
		fAttachmentFixer = attachmentFixer;
		fMessageMgrUtils = messageMgrUtils;
		fVelocityManager = velocityManager;
		fDomainRuleResolver = domainRuleResolver;
	}

	/**
	 * Returns the selected config alone unless it is the default of a profile group. In that case
	 * every group member whose ProfileBean is cached gets its own config, and the default is
	 * appended last: members 5 and 7 with default 3 give [5, 7, 3]. A member whose config fails to
	 * build is reported and skipped. If the default is not a key in the group map, or the group
	 * has no member list, the result is empty.
	 */
	@Override
	public List<IJEMHRuntimeConfig> getConfigurations(Map<String, String> params,JEMHAuditEventEntity auditEvent,Message message, IJEMHInboundReport report) throws ConfigurationNotFoundException
	{
		List<IJEMHRuntimeConfig> groupConfigurations = new ArrayList<IJEMHRuntimeConfig>();
		IJEMHRuntimeConfig selectedConfig = getConfiguration(params,auditEvent,message,report);

		if( selectedConfig != null ){
			int profileId = selectedConfig.getProfileId();
			// Profile ids of zero or below are treated as unit testing: they skip the group lookup
			// and return just the selected config.
			boolean isUnitTesting = profileId <= 0;
			if( !isUnitTesting && selectedConfig.isProfileGroupDefault() )
			{
				ProfileGroupHelper pgh = new ProfileGroupHelper(fAos);
				ProfileGroupHelper.ProfileEntityGroupData allProfiles = pgh.getGroupedProfileMap();
				JEMHProfileEntity match=null;
				Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupMap = allProfiles.getGroupEntitiesMap();
				if(groupMap != null){
					// A linear search by id is needed because the map is keyed by entity objects
					// and only the id is known.
					for(JEMHProfileEntity p:groupMap.keySet())
					{
						if( p.getID() == profileId ){
							match = p;
							break;
						}
					}
					if( match != null )
					{
						List<JEMHProfileEntity> groupMembers = groupMap.get(match);
						if( groupMembers != null ){
	
							IJEMHRuntimeConfig aRuntimeConfig = null;
							int idx = 0;
							LOG.debug("Building group profile [key=" + selectedConfig.getProfileGroupKey() + ", default profile# " + selectedConfig.getProfileId()+"]");
							for(JEMHProfileEntity aProfile:groupMembers)
							{
								ProfileBean profileBean = fCacheManager.getProfile(aProfile.getID());
								if( profileBean != null )
								{
									LOG.debug("Adding [" + (idx++) + "] group profile: " + profileBean.getID());
									try{
										// Member configs are never passed through initWith, unlike
										// the selected default built in getConfiguration.
										aRuntimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager,fApiAccessor,fDataService, fContextProvider, fModuleFactory, fCacheManager, fSupport, fAos, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fVelocityManager, fDomainRuleResolver);
										groupConfigurations.add(aRuntimeConfig);
									}catch(Exception e){
										LOG.error("Unable to buld ProfileBasedConfig",e);
										report.addMessage("Profile Selection", "Unable to load profile with id: " + aProfile.getID(), e);
									}
								}else{
									LOG.error("ProfileBean not found for entity id=" + aProfile.getID());
								}
							}
							LOG.debug("Adding [" + idx + "] default profile: " + selectedConfig.getProfileId());
							// The default is added after all members, so it is always the last
							// element.
							groupConfigurations.add(selectedConfig);
						}	
					}
				}
			}else{
				groupConfigurations.add(selectedConfig);
			}
		}
		return groupConfigurations;
	}	
	
	/**
	 * Resolves the id as follows. A parsable profileId must name an existing profile. "first"
	 * takes the first profile returned by getAllProfiles. Any other text leaves id at -1, which
	 * the positive-id check below rejects.
	 */
	private IJEMHRuntimeConfig getConfiguration(Map<String, String> params,JEMHAuditEventEntity auditEvent,Message message, IJEMHInboundReport report) throws ConfigurationNotFoundException
	{
		IJEMHRuntimeConfig config=null;
		// This local support instance feeds only the system config helper, which is used solely by
		// the file-based branch.
		JEMHSupport jemhSupport = new JEMHSupport(fAos, fDataService,fJiraDataAccessor, fPluginLicenseManager, fVelocityManager);
		IJEMHSystemConfigHelper configHelper = new DefaultJEMHSystemConfigHelper(jemhSupport);
		int id=-1;
		String profileId = params.get(PROFILE_ID);
		
		if(profileId!=null)
		{
			LOG.info("DefaultJEMHConfigFactory:: params ["+params+"] indicate profileId is: " + profileId);
			try{
				// Called inside the try, so any non-number-format exception it raises ends in the
				// NLM_MESSAGE exception below.
				fSupport.isSupportEnabled();
				int tmpId = Integer.parseInt(profileId);
				if( fAos.getProfileById(tmpId) == null )
				{
					String msg = "The configured "+PROFILE_ID+" ("+profileId+") doesnt exist, perhaps it was deleted.";
					LOG.error(msg);
					auditEvent.setException(msg);
					auditEvent.setCanHandle(false);
					auditEvent.setForwarded(true);
					auditEvent.setDoDelete(false);
					auditEvent.setProcessOutcomeId(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.id());
					auditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.id());
					auditEvent.setProcessOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR.name());
					auditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.NOT_PROCESSED.name());
					auditEvent.save();
					throw new ConfigurationNotFoundException(msg);
				}else{
					LOG.info("using valid profile: (" + tmpId + ")");
					id = tmpId;
				}
			}catch(NumberFormatException nfe){
				if( profileId.equals("first") )
				{
					LOG.info("using first profile found");
					List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
					if( allProfiles.isEmpty() ){
						String msg = "The configured "+PROFILE_ID+" (last) cannot be used, there are no profiles created yet.";
						LOG.error(msg);
						auditEvent.setException(msg);
						auditEvent.setCanHandle(false);
						auditEvent.setForwarded(true);
						auditEvent.save();
						throw new ConfigurationNotFoundException(msg);
					}
					// Fetches the profile list a second time and takes its first element's id.
					id = fAos.getAllProfiles().get(0).getID();
				}
			}catch(Exception e){
				throw new ConfigurationNotFoundException(NLM_MESSAGE);
			}
			// Rejects any id that is still not positive, such as the -1 left by a non-numeric
			// value other than "first".
			if( id <= 0 ){
				String msg = PROFILE_ID+" was specified with value (" + profileId + ") but it cannot be used to locate a profile, perhaps the profile was deleted?";
				auditEvent.setException(msg);
				auditEvent.setCanHandle(false);
				auditEvent.setForwarded(true);
				auditEvent.save();
				throw new ConfigurationNotFoundException(msg);
			}

			// The bean comes from the cache, not from the service the id was checked against; the
			// constructor receives whatever the cache returns.
			ProfileBean profileBean = fCacheManager.getProfile(id);
			try{
				config = new DefaultProfileBasedConfigImpl(fAuditTrailManager,fApiAccessor,fDataService, fContextProvider, fModuleFactory, fCacheManager, fSupport, fAos, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fVelocityManager, fDomainRuleResolver);
				// The IllegalStateException thrown here for a missing configuration is caught by
				// the handler below and rewrapped like any other build failure.
				if( config.getConfiguration() == null ){
					String msg = "Bug: config not found under profile #" + id;
					LOG.error(msg);
					auditEvent.setException(msg);
					auditEvent.save();
					throw new IllegalStateException(msg);
				}
				// Binds the config to this message and audit event before the event records the
				// profile id and is saved.
				config.initWith(message,auditEvent);
				auditEvent.setProfileId(id);
				auditEvent.save();
				LOG.info("Got profile: " + (config != null));
			}catch (Exception e){
				// Stores a snippet of the failure on the audit event, then rethrows it wrapped,
				// keeping the original as the cause.
				auditEvent.setException(EMHStringUtils.getExceptionSnippet(e));
				auditEvent.setCanHandle(false);
				auditEvent.setForwarded(true);
				auditEvent.save();
				throw new ConfigurationNotFoundException("Unable to load profile configuration: " + e.getLocalizedMessage(), e);
			}
		}else if( params.containsKey(CONFIG_FILE)){

			// The file-based config receives the whole params map, including the configFile entry.
			config = new DefaultFileBasedConfigImpl(fAos, fTemplateManager,configHelper, params, fApplicationProperties);
		}else{
			String msg = "Unable to select configuration source, no '"+PROFILE_ID+"' or '"+CONFIG_FILE+"' parameters found.";
			auditEvent.setException(msg);
			auditEvent.setCanHandle(false);
			auditEvent.setForwarded(true);
			auditEvent.save();
			
			LOG.error(msg);
			throw new ConfigurationNotFoundException(msg);
		}
		return config;
	}

	@Override
	public IJEMHRuntimeConfig getRuntimeConfigFor(int profileId)
	{
		// Builds a profile config with a fresh support helper and an empty
		// InboundMailProcessingReport, and never calls initWith. Logs an error and returns null
		// when the cache has no ProfileBean for the id.
		IJEMHRuntimeConfig runtimeConfig = null;
		JEMHSupport jemhSupport = new JEMHSupport(fAos, fDataService,fJiraDataAccessor, fPluginLicenseManager, fVelocityManager);
		ProfileBean profileBean = fCacheManager.getProfile(profileId);
		if( profileBean != null ){
			runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fDataService, fContextProvider, fModuleFactory, fCacheManager, jemhSupport, fAos, fAttachmentFixer, fMessageMgrUtils, new InboundMailProcessingReport(), profileBean, fVelocityManager, fDomainRuleResolver);
		}else{
			LOG.error("Unable to load Profile id#"+profileId);
		}
		return runtimeConfig;
	}

}
