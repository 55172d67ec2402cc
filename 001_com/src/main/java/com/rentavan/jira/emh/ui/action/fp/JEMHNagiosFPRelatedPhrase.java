/*
 * Lets an administrator create, edit and delete Nagios related phrases and phrase sets that belong
 * to a profile's Nagios configuration. Request parameters arrive first through the setters, which
 * load the profile, configuration, phrase set and phrase entities from the active-object service.
 * The do* actions then act on those loaded fields. A successful change redirects to the Nagios
 * configuration edit page, or to this action's own edit page for a new phrase, and returns null.
 * When validation fails or something is missing, the action records an error, sets the edit flag
 * and returns SUCCESS so the form is shown again.
 */
package com.rentavan.jira.emh.ui.action.fp;

import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.JEMHTabActionSupport;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosRelatedPhraseEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.util.List;

/**
 * The class allows both GET and POST, and each action method narrows that to one method: only
 * doUpdate accepts POST.
 */
@WebSudoRequired
@SupportedMethods(
	{
		RequestMethod.GET, RequestMethod.POST	
	}
)

public class JEMHNagiosFPRelatedPhrase extends JEMHTabActionSupport {
	
	private final transient IJEMHActiveObjectService fAos;
	private final transient JiraStaticAccessor fAccessor;
	private final transient JiraDataAccessor fJiraDataHelper;
	private final transient IJEMHCacheManager fJemhCacheManager;
	private final transient IJEMHAdviceManager fAdviceManager;

	// These entities are filled by the parameter setters before any do* method runs, and every
	// action reads them from here.
	private transient JEMHProfileEntity fProfile;
	private transient JEMHConfigEntity fConfiguration;
	private transient JEMHNagiosConfigurationEntity fNagiosConfigurationEntity;
	private transient JEMHNagiosPhraseSetEntity fPhraseSetEntity;
	
	private transient JEMHNagiosRelatedPhraseEntity fPhraseEntity;
	
	// Holds the stored phrase as it was loaded, for the edit form to display; posted edits go into
	// the plain fields below instead.
	private transient NagiosPhraseBean fPhrase;
	
	private transient ProfileBean fProfileBean;
	private int fPhraseSetId;
	
	// Posted form values: doUpdate copies these onto the phrase entity only after validateUpdate
	// accepts them.
	private boolean fPhraseIsOk;
	private String fPhraseText;
	
	private int fProfileId;
	// When true, the returned view shows the edit form rather than following a redirect.
	private boolean fIsEditAction;
	
	private String fMappedPriority;
	private int fPhraseId;
	
	public JEMHNagiosFPRelatedPhrase(
		JiraStaticAccessor accessor,
		JEMHDataService dataService,
		IJEMHActiveObjectService aos,
		JiraDataAccessor jiraDataAccessor,
		@ComponentImport PluginLicenseManager plm,
		ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
		IJEMHVelocityManager velocityManager,
		IJEMHCacheManager jemhCacheManager,
		IJEMHAdviceManager adviceManager
	) {
		super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
		fAccessor=accessor;
		// Taken from the superclass after construction rather than from the jiraDataAccessor
		// argument.
		fJiraDataHelper=getJiraDataHelper();
		fAos=aos;
		fJemhCacheManager = jemhCacheManager;
		setCustomEditType("nagios-related-phrase");
		fAdviceManager = adviceManager;
	}	
	
		
	@Override
	public String getTabClassAddition(String tabName) {
		return tabName.equals("profiles") ? "aui-nav-selected": "";
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doEdit() {
		fIsEditAction=true;
		setupConfigSection();
		return SUCCESS;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doDelete() {
		// Stays null when a redirect has been issued, and becomes SUCCESS only when the page must
		// be rendered again with an error.
		String ret = null;
		setupConfigSection();
		// The phrase ID is checked first, so a request carrying both IDs deletes only the single
		// phrase.
		if(fPhraseId>0) {
			JEMHNagiosRelatedPhraseEntity todelete = fAos.getNagiosRelatedPhraseById(fPhraseId);
			if(todelete!=null) {
				// The configuration ID is read before deleting, because the redirect target needs
				// it once the entity is gone.
				int nagiosConfigId = -1;
				if(todelete.getPhraseSet()!=null && todelete.getPhraseSet().getNagiosConfiguration()!=null) {
					nagiosConfigId = todelete.getPhraseSet().getNagiosConfiguration().getID();
				}
				fAos.delete(todelete);
				
				if(nagiosConfigId>0) {
					String url = "/secure/admin/jemh/JEMHNagiosFP!edit.jspa?nagiosConfigId="+nagiosConfigId+"&section="+getJemhFormSection()+"&atl_token="+getFormToken();
					this.getRedirect(url);
					
				} else {
					addError("relatedPhrase", "Phrase " + todelete.getID() + " was deleted, but had no PhraseSet or Configuration defined");
					ret = SUCCESS;
				}
			}
			else {
				addError("relatedPhrase", "Unable to delete nagios related phrase by ID " + fPhraseId+ ", its missing.");
				ret = SUCCESS;
			}
		}
		else if(fPhraseSetId>0) {
			JEMHNagiosPhraseSetEntity phraseSet = fAos.getNagiosPhraseSetById(fPhraseSetId);
			if(phraseSet!=null) {
				int nagiosConfigId=-1;
				if(phraseSet!=null && phraseSet.getNagiosConfiguration()!=null) {
					nagiosConfigId = phraseSet.getNagiosConfiguration().getID();
				}
				JEMHNagiosRelatedPhraseEntity [] phrases = phraseSet.getRelatedPhrases(); 
				// Child phrases are deleted before their set; for example, a set holding three
				// phrases costs four delete calls.
				for(JEMHNagiosRelatedPhraseEntity phrase: phrases) {				
					fAos.delete(phrase);			
				}
				fAos.delete(phraseSet);
				if(nagiosConfigId>0) {
					String url = "/secure/admin/jemh/JEMHNagiosFP!edit.jspa?nagiosConfigId="+nagiosConfigId+"&section="+getJemhFormSection()+"&atl_token="+getFormToken();
					this.getRedirect(url);
					
				} else {
					addError("phraseSet", "PhraseSet " + phraseSet.getID() + " was deleted, but had no Configuration defined");
					ret = SUCCESS;
				}
			}
			else {
				addError("phraseSet", "Unable to delete nagios PhraseSet by ID " + fPhraseSetId+ ", its missing.");
				ret = SUCCESS;
			}
		}
			
		// These steps run whichever branch was taken, including after a redirect has been
		// requested.
		fIsEditAction=true;
		setupConfigSection();
		fAos.saveJEMHConfigEntity(null, fProfile);	
		return ret;
	}	
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doNewPhrase() {
		String ret = null;
		setupConfigSection();
		// fPhraseSetEntity is only present when setPhraseSetId found the set, or setPhraseId
		// derived it from a phrase.
		if(fPhraseSetEntity==null) {
			addError("phraseSet", "The phraseSetEntity " + fPhraseSetId + " is missing");
						
			fIsEditAction=true;
			ret = SUCCESS;
		}
		else {
			fPhraseEntity = fAos.createNagiosRelatedPhraseEntity();
			fPhraseEntity.setPhraseSet(fPhraseSetEntity);
			// The new phrase is saved with placeholder text, then the redirect opens it in edit
			// mode so the user can replace that text.
			fPhraseEntity.setPhrase("ChangeMe!");
			fPhraseEntity.save();
			// profileId and phraseId are passed on so the setters reload the same entities on the
			// next request.
			String url = "/secure/admin/jemh/JEMHNagiosFPRelatedPhrase!edit.jspa?profileId="+fProfileId+"&phraseId="+fPhraseEntity.getID()+"&section="+getJemhFormSection()+"&atl_token="+getFormToken();
			this.getRedirect(url);
		}
		
		return ret;
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.GET)
	public String doNewPhraseSet() {
		String ret = null;
		setupConfigSection();
		// Needs setProfileId to have run already, because the new set is attached to that
		// profile's Nagios configuration.
		fPhraseSetEntity=fAos.createNagiosPhraseSetEntity();
		fPhraseSetEntity.setNagiosConfiguration(fConfiguration.getNagiosConfiguration());
		fAos.saveJEMHConfigEntity(fPhraseSetEntity, fProfile);
		String url = "/secure/admin/jemh/JEMHNagiosFP!edit.jspa?nagiosConfigId="+fConfiguration.getNagiosConfiguration().getID()+"&section="+getJemhFormSection()+"&atl_token="+getFormToken();
		this.getRedirect(url);
		return ret;		
	}
	
	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)	
	public String doUpdate() {
		String ret = null;
		setupConfigSection();
		if(validateUpdate()) {
			// fPhraseEntity must have been loaded by setPhraseId; the phrase is saved with no
			// profile, and the profile is then saved together with its Nagios configuration.
			fPhraseEntity.setIsOkPhrase(fPhraseIsOk);
			fPhraseEntity.setMappedPriority(fMappedPriority);
			fPhraseEntity.setPhrase(fPhraseText);
			fAos.saveJEMHConfigEntity(fPhraseEntity, null);
			fAos.saveJEMHConfigEntity(fNagiosConfigurationEntity, fProfile);
			
			String url = "/secure/admin/jemh/JEMHNagiosFP!edit.jspa?nagiosConfigId="+fConfiguration.getNagiosConfiguration().getID()+"&section="+getJemhFormSection()+"&atl_token="+getFormToken();
			this.getRedirect(url);
		}
		else {
			fIsEditAction=true;
			ret = SUCCESS;
		}
		return ret;
	}
	
	private boolean validateUpdate() {
		// Whitespace-only text such as "   " trims to length zero and is rejected like null.
		if(fPhraseText==null || fPhraseText.trim().length()==0) {
			addError("relatedPhrase", "The Related Phrase cannot be empty or just whitespace.");
		}
		
		// An absent priority skips the check, so a phrase can be saved without any mapped
		// priority.
		if(fMappedPriority!=null) {
			// The value may be either a priority name or its ID; if neither matches, the error
			// lists every known priority as a choice.
			Priority priority = fJiraDataHelper.getPriorityByNameOrId(fMappedPriority);
			if(priority==null) {
				String choices = EMHStringUtils.toCSV(fAccessor.getConstantsManager().getPriorities());
				addError("mappedPriority", "mappedPriority ("+fMappedPriority+") is not a valid Priority (ID or Name), choices: " + choices);
			}
		}
		// Every recorded error counts here, including errors that were added before validation
		// began.
		return !hasAnyErrors();
	}

	public boolean isEditAction() {
		return fIsEditAction;
	}
	
	public ProfileBean getProfileBean() {
		return fProfileBean;
	}
	
	public void setProfileId(String value) {
		if(value!=null && value.length()>0) {
			// A non-numeric value makes parseInt throw NumberFormatException; an empty or null
			// value leaves all profile fields unset.
			fProfileId = Integer.parseInt(value);
			fProfile = fAos.getProfileById(fProfileId);
			fConfiguration = fProfile.getConfiguration();
			fNagiosConfigurationEntity = fConfiguration.getNagiosConfiguration();
			fProfileBean = fJemhCacheManager.getProfile(fProfile.getID());
		}
	}
	
	public void setPhraseSetId(String value) {
		if(value!=null && value.length()>0) {
			fPhraseSetId = Integer.parseInt(value);
			fPhraseSetEntity = fAos.getNagiosPhraseSetById(fPhraseSetId);
		}
	}
	
	public void setPhraseId(String value) {
		if(value!=null && value.length()>0) {
			int phraseId = Integer.valueOf(value);
			fPhraseEntity = fAos.getNagiosRelatedPhraseById(phraseId);
			// An unknown phrase ID aborts the request with an exception instead of recording a
			// form error.
			if(  fPhraseEntity == null) {
				throw new IllegalStateException("Nagios PhraseId " + value + " not found");
			}
			// The phrase set is taken from the phrase itself, so a later doNewPhrase or doDelete
			// works on that set.
			fPhraseSetEntity=fPhraseEntity.getPhraseSet();
			fPhraseId=fPhraseEntity.getID();
			fPhrase = new NagiosPhraseBean(fPhraseEntity.getIsOkPhrase(), fPhraseEntity.getPhrase());
			fPhrase.setMappedPriority(fPhraseEntity.getMappedPriority());
			fPhrase.setId(fPhraseId);
		}
	}
	
	public void setPhraseIsOk(String value) {
		// Only the exact value "on" sets the flag; any other value clears it.
		fPhraseIsOk = value.equals("on");
	}
	
	public void setPhrase(String phrase) {
		fPhraseText = phrase;
	}

	public void setMappedPriority(String value) {
		fMappedPriority = getNulled(value);
	}

	public NagiosPhraseBean getPhraseforEdit() {
		return fPhrase;
	}
	
	public int getOkPhraseId(NagiosPhraseBean phrase) {
		return 1;
	}
	
	public int getTotalMappingAdvisories() {
		return fAdviceManager.getTotalAdvisories(fProfileBean); 
	}	
	
	// Returns 0 when the profile's configuration has no project mapping list; relies on
	// setProfileId having loaded fProfileBean.
	public int getProjectMappingsCount() {
		int result = 0;
		List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
		if(projectMappings!=null) {
			result = projectMappings.size();
		}
		
		return result;
	}
}
