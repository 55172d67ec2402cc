package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHEnabledMsgFilterEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Admin action that edits one profile's configuration a section at a time. Edits are GET only,
 * saves are POST only with an XSRF check, and all of it sits behind WebSudo.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab
{
	private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);


	private final transient IJEMHActiveObjectService fActiveObjectService;

	private final transient JiraDataAccessor fJiraDataHelper;

	private final transient JEMHModuleFactory fModuleFactory;

	private final transient IJEMHCacheManager fJemhCacheManager;

	private final transient IJEMHScriptEngineManager fScem;

	private final transient IJEMHAdviceManager fAdviceManager;

	private transient JEMHProfileEntity fProfile;

	private transient JEMHConfigEntity fConfiguration;

	// Starts empty, so a submission that selects no third-party processors removes all stored
	// third-party entries.
	private transient List<String> fThirdPartyFieldProcEnablement = new ArrayList<>();

	private transient List<IJEMHFieldProcessor> fAvailableFieldProcs;

	private transient FieldProcessorConfigIntitialiser fFieldProcInitializer;

	// Starts empty, so a submission with no filters selected deletes every stored filter.
	private transient List<String> fSelectedMessageFilters = new ArrayList<>();

	// -1 means no profile chosen. doEdit and doUpdate load section data only for ids above zero.
	private int fProfileId = -1;

    private boolean fIsEditAction;

    /////////////////////////////////
    // START flags backing section model when under edit
    /////////////////////////////////
    
    private boolean fIndicateActiveProcessor;
    
	private boolean fBasicProcessorEnabled;

	private boolean fAtPrefixProcessorEnabled;

	private boolean fColonSuffixProcessorEnabled;

	private boolean fSubjectProcessorEnabled;

	private boolean fXmlProcessorEnabled;

	private boolean fCsvProcessorEnabled;

	private boolean fNagiosProcessorEnabled;

	private boolean fScriptProcessorEnabled;

	private int fConfigId;

	private boolean fXheaderProcessorEnabled;

	private boolean fRegexpProcessorEnabled;

	private boolean fWebFormsProcessorEnabled;

    /////////////////////////////////
    // END flags backing section model when under edit
    /////////////////////////////////

	public List<AdvisoryBean> getSpecificProjectMappingsAdvisories(final int aMappingIdToCheck)
	{
		// Uses the profile bean assigned only by setProfileId or setConfigId. It is null until one
		// of them has run.
		return fAdviceManager.getSpecificMappingsAdvisories(aMappingIdToCheck, fProfileBean);
	}

	// Defaults to firstMatchWins and is also the fallback when the submitted strategy is null.
	private IJEMHDataTypes.ProjectMappingEvalStrategy fProjectMappingEvalStrategy = IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins;

	private transient ProfileBean fProfileBean;
	
    // Integer.parseInt throws NumberFormatException on a non-numeric value. The cached bean is
    // fetched even when no profile exists, but the config id and configuration are left untouched
    // in that case.
    public void setProfileId(final String aProjectId)
    {
    	fProfileId = Integer.parseInt(aProjectId);
    	fProfile = fActiveObjectService.getProfileById(fProfileId);
    	fProfileBean = fJemhCacheManager.getProfile(fProfileId);
    	if (fProfile != null)
    	{
    		fConfiguration = fProfile.getConfiguration();
    		fConfigId = fConfiguration.getID();
    		updateProfileBean();
    	}
    }
    
	// Resolves the profile from the configuration, so either setter leaves profile, configuration,
	// both ids and the bean describing the same profile.
	public void setConfigId(final String aConfigId)
	{
		fConfigId = Integer.parseInt(aConfigId);
		fConfiguration = fActiveObjectService.getConfigurationById(fConfigId);
		fProfile = fConfiguration.getJEMHProfileEntity();
		fProfileId = fProfile.getID();
		fProfileBean = fJemhCacheManager.getProfile(fProfileId);
		updateProfileBean();
	}
    
    
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() throws Exception
	{
		String ret = null;
		// While a redirect is pending this returns null and nothing is loaded.
		if (!testForRedirect())
		{
			fIsEditAction = true;
			if (fProfileId > 0)
			{
				setupConfigSection();
				// A positive id that matches no stored profile is an error, not an empty form.
				if (fProfile == null)
				{
					throw new Exception("Unable to find profile with ID " + fProfileId);
				}
				fConfiguration = fProfile.getConfiguration();
			}
			ret = "success";
		}
		return ret;
	}

	// UPDATE/SAVE
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
	public String doUpdate()
	{
		String ret = null;
		if (!testForRedirect())
		{
			if (fProfileId > 0)
			{
				setupConfigSection();
			}
			this.applySectionUpdate();
			if (!getHasErrors())
			{
				try
				{
					// The project mapping list returns to its own view keyed by config id. Every
					// other section, or a missing section, returns to the profile view.
					final String formSection = getJemhFormSection();
					if (formSection != null)
					{
						switch (formSection)
						{

							case "project-mapping-list":
								this
										.getRedirect("/secure/admin/jemh/JEMHConfiguration!viewProjectMappings.jspa?configId="
												+ this.fConfigId + "&atl_token=" + this.getFormToken());
								break;
							default:
								this.getRedirect("/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId="
										+ this.fProfileId + "&atl_token=" + this.getFormToken());
						}
					}
					else
					{
						this.getRedirect("/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId="
								+ this.fProfileId + "&atl_token=" + this.getFormToken());
					}
				}
				catch (final UndeclaredThrowableException ut)
				{
					// at this point, the config object is corrupted, must regenerate
					final int id = this.fConfiguration.getID();
					this.fActiveObjectService.flush(this.fConfiguration);
					this.fConfiguration = this.fActiveObjectService.getConfigurationById(id);
					// Must follow the reload so the profile bean reflects the reverted entity
					// rather than the discarded edits.
					updateProfileBean(); // refresh 'other fields' after the set is reset.
					final Throwable t = ut.getUndeclaredThrowable();
					if (t != null)
					{
						final String msg = t.getClass().getName() + " : " + t.getLocalizedMessage();
						final String ex = EMHStringUtils.getExceptionSnippet(t);
						addError("Save Fail Cause", msg);
						addError("Save Fail Exception", "<pre>" + ex + "</pre>");
						LOG.warn("Save Failed : " + msg);
						LOG.warn("Save Failed Ex: " + ex);

						String hint = null;
						// Matching on the literal "255" in the message text is a heuristic. Any
						// message containing those digits gets the field-length hint.
						if (msg.contains("255"))
						{
							hint = "Possible 255char fieldlength exceeded, the change has been cleared to maintain integrity of the data, please re-edit fields, possibly raise a support request to get the field enlarged.  For established JEMH users, there may be local schema changes you can make, please also see: <A HREF=\"http://tinyurl.com/d8qpvws\">This common problem</A>";
						}
						else
						{
							LOG.info("more hints to be added");
						}
						if (hint != null)
						{
							LOG.warn("Save Failed Hint : " + hint);
							addError("Save Failed Hint", hint);
						}
					}
					// Returning "success" with the edit flag set redisplays the form with the save
					// errors above, rather than redirecting.
					ret = "success"; // go to view screen again
					this.fIsEditAction = true;
				}
			}
			else
			{
				// Validation errors keep the edit screen open, with the messages shown.
				this.fIsEditAction = true;
				ret = "success";
			}
		}
		else
		{
			ret = "success";
		}
		return ret;
	}

	private void applySectionUpdate()
	{
		final String section = getJemhFormSection();
		// Switching on a null String throws NullPointerException. Unlike doUpdate, this method
		// needs a non-null section. An unrecognised section throws IllegalStateException.
		switch (section)
		{
			case "security":

				this.validateSecurityConfig();
				// getHasErrors reports every error added so far, not only those from this
				// validation.
				if (!getHasErrors())
				{
					this.updateSecurityConfig();
				}
				break;
			case "project":
				this.validateProjectConfig();
				if (!getHasErrors())
				{
					this.updateProjectConfig();
				}
				break;

			case "issue":
				this.validateIssueConfig();
				if (!getHasErrors())
				{
					this.updateIssueConfig();
				}
				break;

			case "user":
				this.validateUserConfig();
				if (!getHasErrors())
				{
					this.updateUserConfig();
				}
				break;

			case "email":
				this.validateEmailConfig();
				if (!getHasErrors())
				{
					this.updateEmailConfig();
				}
				break;

			case "msgfilters":
				this.validateMsgFilters();
				if (!getHasErrors())
				{
					this.updateMsgFilters();
				}
				break;

			case "whitelist":
				this.validateWhitelistConfig();
				if (!getHasErrors())
				{
					this.updateWhitelistConfig();
				}
				break;

			case "notifications":
				this.validateNotificationsConfig();
				if (!getHasErrors())
				{
					this.updateNotificationsConfig();
				}
				break;

			case "directives":
				this.validateDirectivesConfig();
				if (!getHasErrors())
				{
					this.updateDirectivesConfig();
				}
				break;

			case "development":
				this.validateDevelopmentConfig();
				if (!getHasErrors())
				{
					this.updateDevelopmentConfig();
				}
				break;

			case "processors":
				this.validateFieldProcessorEnablement();
				if (!getHasErrors())
				{
					this.updateFieldProcessorEnablementConfig();
				}
				break;
				
			case "project-mapping-list":
				// A missing strategy is stored as firstMatchWins, so the persisted value is never
				// null.
				if (fProjectMappingEvalStrategy != null)
				{
					fConfiguration.setProjectMappingEvalStrategy(fProjectMappingEvalStrategy.name());
					fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
				}
				else
				{
					fConfiguration.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name());
					fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
				}
				break;

			default:
				LOG.info("Not done yet: " + section);
				throw new IllegalStateException("Section not implemented yet:" + section);
		}
	}


	// Diffs the stored filter keys against the submitted ones. Keys no longer submitted are
	// deleted, and new keys are created only if a discovered provider has that key. Unknown keys
	// are dropped without error.
	private void updateMsgFilters()
	{
		final List<IJEMHMessageFilterProvider> allFilterProviders = fModuleFactory.getMessageFilterProviders();
		final JEMHEnabledMsgFilterEntity[] previouslySelectedMessageFilters = fConfiguration.getMessageFilters();
		final List<String> toDelete = new ArrayList<>();
		final List<String> toAdd = new ArrayList<>();
		
		// delete ?
		for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
		{
			final String previouslySelectedFilterKey = previouslySelectedMessageFilter.getMsgFilterKey();
			boolean wasPreviouslySelected = false;
			for (final String aSelectedFilterKey : fSelectedMessageFilters)
			{
				if (previouslySelectedFilterKey.equals(aSelectedFilterKey))
				{
					wasPreviouslySelected = true;
					break;
				}
			}
			if (!wasPreviouslySelected)
			{
				toDelete.add(previouslySelectedFilterKey);
			}
		}
		
		// add ?
		for (final String aSelectedFilterKey : fSelectedMessageFilters)
		{
			boolean existsAlready = false;
			for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
			{
				if (previouslySelectedMessageFilter.getMsgFilterKey().equals(aSelectedFilterKey))
				{
					existsAlready = true;
					break;
				}
			}
			if (!existsAlready)
			{
				toAdd.add(aSelectedFilterKey);
			}
		}

		if (!toAdd.isEmpty())
		{
			for (final String toBeAddedKey : toAdd)
			{
				for (final IJEMHMessageFilterProvider aDiscoveredFilter : allFilterProviders)
				{
					if (aDiscoveredFilter.getKey().equals(toBeAddedKey))
					{
						this.fActiveObjectService.createMessageFilter(this.fConfiguration, toBeAddedKey);
						break;
					}
				}
			}
		}

		if (!toDelete.isEmpty())
		{
			for (final String toBeDeletedKey : toDelete)
			{
				for (final JEMHEnabledMsgFilterEntity previouslySelectedMessageFilter : previouslySelectedMessageFilters)
				{
					if (previouslySelectedMessageFilter.getMsgFilterKey().equals(toBeDeletedKey))
					{
						this.fActiveObjectService.delete(previouslySelectedMessageFilter);
						break;
					}
				}
			}
		}

		this.fActiveObjectService.saveJEMHConfigEntity(this.fConfiguration, this.fProfile);
	}

	// Always passes, so message filter updates are never blocked by validation.
	private void validateMsgFilters()
	{
		// noop
	}

	private void updateFieldProcessorEnablementConfig()
	{
		final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
		final IJEMHFieldProcessor[] thirdPartyProcs = getThirdPartyFieldProcessors();
		

		this.fConfiguration.setIndicateActiveProcessor(this.fIndicateActiveProcessor);
		
		
		/////////////////////////
		// loop through existing ones, do we need to delete any ?
		/////////////////////////
		if (procs != null && procs.length > 0)
		{
			JEMHFieldProcessorEntity match = null;
			for (final JEMHFieldProcessorEntity proc : procs)
			{
				// Entries stored without a key are identified by name, so the comparisons below
				// work for both kinds.
				final String fieldProcKey = (proc.getKey()!= null) ? proc.getKey() : proc.getName();
				if (!this.fBasicProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name()))
				{
					match = proc;
				}
				else if (!this.fAtPrefixProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name()))
				{
					match = proc;
				}
				else if (!this.fColonSuffixProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name()))
				{
					match = proc;
				}
				else if (!this.fSubjectProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.subject.name()))
				{
					match = proc;
				}
				else if (!this.fRegexpProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name()))
				{
					match = proc;
				}
				else if (!this.fXmlProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.xml.name()))
				{
					match = proc;
				}
				else if (!this.fCsvProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.csv.name()))
				{
					match = proc;
				}
				else if (!this.fXheaderProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name()))
				{
					match = proc;
				}
				else if (!this.fNagiosProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name()))
				{
					match = proc;
				}
				else if (!this.fWebFormsProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name()))
				{
					match = proc;
				}
				else if (!this.fScriptProcessorEnabled
						&& fieldProcKey.equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name()))
				{
					match = proc;
				}
				else
				{
					// 3rd party
					for (final IJEMHFieldProcessor aFieldProc : thirdPartyProcs)
					{
						if (aFieldProc.getKey().equals(fieldProcKey))
						{
							boolean isAlreadyEnabled = false;
						    /////////////////////////
						    // match on the key where the persisted entry has one, otherwise on its name
						    /////////////////////////
							final String targetKey = proc.getKey();
							final String targetName = proc.getName();
							for (final String thirdPartyFieldProc : this.fThirdPartyFieldProcEnablement)
							{
								if (targetKey != null)
								{
									
									isAlreadyEnabled = targetKey.equals(thirdPartyFieldProc);
								}
								else
								{
									if (targetName.equals(thirdPartyFieldProc))
									{
										isAlreadyEnabled = true;
									}
								}
								if (isAlreadyEnabled)
								{
									break;
								}
							}
							if (!isAlreadyEnabled)
							{
								match = proc;
							}
						}
					}
				}
				// a processor no longer enabled is removed here
				if (match != null)
				{
					this.hookRelatedRemoval(match);
					this.fActiveObjectService.delete(match);
					match = null;
				}
			}
		}

		/////////////////////////
		// now loop through the web inputs, check what's on the persisted field set, if it doesn't exist,
		// create it
		/////////////////////////
		if (procs != null)
		{
			if (fBasicProcessorEnabled
				  && !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.basic))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.basic.name());
			}
			if (this.fAtPrefixProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.atprefix))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name());
			}
			if (this.fColonSuffixProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name());
			}
			if (this.fSubjectProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.subject))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.subject.name());
			}
			if (this.fRegexpProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.regexp))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name());
			}
			if (this.fXmlProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.xml))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.xml.name());
			}
			if (this.fCsvProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.csv))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.csv.name());
			}
			if (this.fXheaderProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.xheader))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name());
			}
			if (this.fNagiosProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.nagios))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name());
			}
			if (this.fWebFormsProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.webform))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name());
			}
			if (this.fScriptProcessorEnabled
					&& !isProcessorEnabled(procs, IJEMHFieldProcessorKeys.AvailableProcessors.script))
			{
				this.createProcessor(IJEMHFieldProcessorKeys.AvailableProcessors.script.name());
			}
		}


		/////////////////////////
		// 3rd party
		// ensure all enabled field processors have a saved entry in the db
		/////////////////////////
		for (final String fpToBeEnabled : this.fThirdPartyFieldProcEnablement)
		{
			final String matchStr = this.isFieldProcessorEnabled(fpToBeEnabled);
			// A null result is treated as not yet stored.
			if (matchStr == null)
			{
				// hasn't been enabled yet, check if class still exists
				for (final IJEMHFieldProcessor thirdPartyProc : thirdPartyProcs)
				{
					if (thirdPartyProc.getKey().equals(fpToBeEnabled))
					{
						createProcessor(thirdPartyProc.getKey());
					}
				}
			}
		}


		// A single save at the end persists the indicator flag together with the processor
		// changes.
		this.fActiveObjectService.saveJEMHConfigEntity(this.fConfiguration, this.fProfile);
	}
	
	private void createProcessor(final String processorKey)
	{
		// The initialiser is built once and bound to the configuration and user current at that
		// moment. Later calls in the same request reuse it.
		if (this.fFieldProcInitializer == null)
		{
			this.fFieldProcInitializer =
					new FieldProcessorConfigIntitialiser(this.fActiveObjectService, this.fJiraDataHelper, this.getLoggedInUser(),
							this.fConfiguration, this.fScem);
		}
		IJEMHFieldProcessor match = null;
		// fAvailableFieldProcs has no default and must be assigned before this runs.
		for (final IJEMHFieldProcessor aFieldProc : this.fAvailableFieldProcs)
		{
			final String aKey = aFieldProc.getKey();
			boolean brk = false;
			if (aKey != null)
			{
				if (aKey.equals(processorKey))
				{
					match = aFieldProc;
					brk = true;
				}
			}
			else
			{
				// processor has no key, fall back to its name
				if (aFieldProc.getName().equals(processorKey))
				{
					match = aFieldProc;
					brk = true;
				}
			}
			if (brk)
			{
				break;
			}
		}
		if (match == null)
		{
			// Reached when no available processor matches either by key or by name.
			throw new IllegalStateException("Unable to find processorKey: " + processorKey);
		}
		this.fFieldProcInitializer.createProcessor(match);
	}
}
