/*
 * Validates wizard input for a new mail-handling profile, creates the profile with one catch
 * address and optional profile-group membership, and exports every stored profile as XML keyed by
 * filename. validateCreate gathers form errors and keeps the submitted bean in its result, and
 * createProfile acts only when that result reports itself valid. All storage goes through fAos.
 * The exporter built in the constructor serves both creation, to build the runtime bean, and
 * export. Export makes two passes over one profile list: group defaults first, then every profile
 * whose group was not exported whole.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.DataValidateUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultProfileService implements ProfileService {
	
	private static final Logger LOG = Logger.getLogger(DefaultProfileService.class);
	
	private final IJEMHActiveObjectService fAos;
	/**
	 * Built in the constructor from the injected collaborators and shared by createProfile and
	 * exportAllProfiles.
	 */
	private final ProfileExporter fProfileExporter;
	private final JiraAuthenticationContext fJiraAuthContext;
	
	/**
	 * Compared case-insensitively with the mailbox address type; validation rejects any other
	 * value, but createProfile treats anything other than PLAIN as a regex.
	 */
	private static final String PLAIN_TEXT = "PLAIN";
	private static final String REGEXP_TEXT = "REGEXP";
	
	@Autowired
	public DefaultProfileService(
			IJEMHActiveObjectService activeObjectService, 
			JiraDataAccessor jiraDataAccessor, 
			JiraStaticAccessor jiraStaticAccessor, 
			@ComponentImport PluginLicenseManager pluginLicenseManager, 
			JEMHDataService jemhDataService,
			@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
			IJEMHVelocityManager velocityManager,
			IJEMHAdviceManager adviceManager) {
		fAos = activeObjectService;
		fJiraAuthContext = jiraAuthenticationContext;
		// Every injected collaborator except the authentication context goes to the exporter; the
		// context is kept only to record the logged-in user on creation.
		fProfileExporter = new ProfileExporter(
				fAos, 
				jiraStaticAccessor, 
				pluginLicenseManager, 
				jiraDataAccessor, 
				jemhDataService, 
				velocityManager,
				adviceManager);
	}
	
	@Override
	public CreateProfileValidationResult validateCreate(ProfileCreationBean bean) {
		// Errors accumulate rather than stopping at the first failure, so a bean with a null name
		// and an unknown type yields two messages.
		CreateProfileValidationResult validationResult = new CreateProfileValidationResult();
		
		if (bean != null) {
			if (bean.getProfileName() == null) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile name should not be empty."));
			}
			
			String mailboxAddress = bean.getMailboxAddress();
			if (mailboxAddress == null) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile mailbox address should not be empty."));
			}
			
			String mailboxAddressType = bean.getMailboxAddressType();
			if (mailboxAddressType == null || (!mailboxAddressType.equalsIgnoreCase(PLAIN_TEXT) && !mailboxAddressType.equalsIgnoreCase(REGEXP_TEXT))) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile mailbox address should be plain and/or RegExp."));
			}
			
			// && binds tighter than ||, so this reads (PLAIN and not a valid address) or (REGEXP
			// and not a valid pattern); a null type skips it because the check above already
			// reported it.
			if (mailboxAddressType != null && (mailboxAddressType.equalsIgnoreCase(PLAIN_TEXT) && !isValidInternetAddress(mailboxAddress) || (mailboxAddressType.equalsIgnoreCase(REGEXP_TEXT) && !isValidRegExp(mailboxAddress)))) {
				validationResult.addError(new FormMessage(FormMessageType.ERROR, "This is not a valid Internet address or Regular Expression."));
			}
			
			// The group key is required only when joining a group, and an empty key is rejected as
			// well as a null one; group order is not checked.
			if (bean.getAddToProfileGroup()) {
				if (bean.getGroupKey() == null || bean.getGroupKey().isEmpty()) {
					validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile Group key should not be empty."));
				}
			}
			
			// The bean is stored even when errors were added, so callers can read back what was
			// submitted.
			validationResult.setCreationBean(bean);
		} else {
			validationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile bean was null."));
		}
		
		return validationResult;
	}
	
	@Override
	public boolean isValidInternetAddress(String mailboxAddress) {
		return DataValidateUtils.isValidInternetAddress(mailboxAddress);
	}
	
	@Override
	public boolean isValidRegExp(String mailboxAddress) {
		return DataValidateUtils.isValidRegExp(mailboxAddress);
	}
	
	@Override
	public boolean isValidURL(String url) {
		boolean isValid = false;
		
		try {
			// The URL constructor checks only syntax and a known protocol and opens no connection,
			// so "example.com" with no scheme is rejected and logged.
			new URL(url);
			isValid = true;
		} catch (MalformedURLException e) {
			LOG.error("Not valid url: " + url, e);
		}
		
		return isValid;
	}
	
	@Override
	public ProfileCreationResult createProfile(CreateProfileValidationResult validationResult) {
		ProfileCreationResult creationResult = new ProfileCreationResult();
		
		if (validationResult.isValid()) {
			ProfileCreationBean validatedCreationBean = validationResult.getCreationBean();
			// The wizard profile gets a fixed description and the currently logged-in user.
			JEMHProfileEntity createdProfile = fAos.addProfile(validatedCreationBean.getProfileName(), "Created by profile wizard", 1, fJiraAuthContext.getLoggedInUser());
			JEMHConfigEntity profileConfigEntity = createdProfile.getConfiguration();
			
			// The catch address is linked to the new profile's configuration and saved before any
			// group changes.
			JEMHCatchAddressEntity catchAddressEntity = fAos.createCatchAddressEntity();
			catchAddressEntity.setConfiguration(profileConfigEntity);
			String mailboxAddressType = validatedCreationBean.getMailboxAddressType();
			// Anything not PLAIN, REGEXP in any letter case included, becomes a regex catch
			// address.
			if (mailboxAddressType != null && mailboxAddressType.equalsIgnoreCase(PLAIN_TEXT)) {
				catchAddressEntity.setPlain(true);
				catchAddressEntity.setRegex(false);
			} else {
				catchAddressEntity.setPlain(false);
				catchAddressEntity.setRegex(true);
			}
			catchAddressEntity.setValue(validatedCreationBean.getMailboxAddress());
			catchAddressEntity.save();
			
			applyProfileGroupConstruction(validatedCreationBean, createdProfile);
			
			// The configuration is saved after the catch address and group changes, and the
			// runtime bean is built only after that.
			fAos.saveJEMHConfigEntity(profileConfigEntity, createdProfile);
			
			ProfileBean profileBean = fProfileExporter.buildProfileBeanForRuntimeUse(createdProfile);
			creationResult.setProfileBean(profileBean);
		} else {
			creationResult.addError(new FormMessage(FormMessageType.ERROR, "Profile validation result was invalid."));
		}
		
		return creationResult;
	}
	
	/**
	 * Group fields are set and the profile saved only when it joins a group; otherwise nothing is
	 * done.
	 */
	private void applyProfileGroupConstruction(ProfileCreationBean validatedCreationBean, JEMHProfileEntity createdProfile) {
		if (validatedCreationBean.getAddToProfileGroup()) {
			createdProfile.setGroupKey(validatedCreationBean.getGroupKey());
			createdProfile.setGroupOrder(validatedCreationBean.getGroupOrder());
			// The group's existing default is cleared before this profile is flagged as default.
			if (validatedCreationBean.getMakeDefault()) {
				replaceProfileGroupDefault(validatedCreationBean.getGroupKey());
			}
			createdProfile.setGroupDefault(validatedCreationBean.getMakeDefault());
			
			createdProfile.save();
		}
	}
	
	/**
	 * Only the first profile found flagged as default is cleared; the loop then stops, so any
	 * later flagged profile keeps its flag.
	 */
	private void replaceProfileGroupDefault(String profileGroupKey) {
		JEMHProfileEntity[] profilesWithinGroup = fAos.getProfilesInGroup(profileGroupKey);
		for (JEMHProfileEntity profile : profilesWithinGroup) {
			if (profile.isGroupDefault()) {
				profile.setGroupDefault(false);
				profile.save();
				break;
			}
		}
	}
	
	@Override
	public Optional<JEMHProfileEntity> getProfileById(int id) {
		// A missing id gives an empty Optional rather than null.
		return Optional.ofNullable(fAos.getProfileById(id));
	}
	
	@Override
	public List<JEMHProfileEntity> getAllProfiles() {
		return fAos.getAllProfiles();
	}
	
	@Override
	public Map<String, String> exportAllProfiles() {
		List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
		Map<String, String> profileXmls = new HashMap<>();
		
		// group defaults export their whole group
		List<String> seenGroupKeys = new ArrayList<>();
		for (JEMHProfileEntity profile : allProfiles) {
			if (profile.isGroupDefault()) {
				// A default with no group key adds nothing here, so the second pass processes it
				// as well.
				if (profile.getGroupKey() != null) {
					seenGroupKeys.add(profile.getGroupKey());
				}
				
				try {
					String xmlData = fProfileExporter.exportProfileGroupAsXml(profile);
					if (xmlData != null) {
						String filename = getProfileFilename(profile);
						// The ID prefix keeps map keys apart when names repeat; profile 7 named
						// "Support Desk" gives "7-jemh-profile-Support-Desk.xml".
						filename = profile.getID() + "-" + filename;
						profileXmls.put(filename, xmlData);
					}
				} catch (JAXBException e) {
					LOG.error("Failed to export profile group", e);
					// Removing the key on failure lets the second pass export that group's members
					// one by one instead of dropping them.
					seenGroupKeys.remove(profile.getGroupKey());
				}
			}
		}
		
		for (JEMHProfileEntity profile : allProfiles) {
			String groupKey = profile.getGroupKey();
			// A profile is skipped only when its group was exported whole; profiles with no group
			// key always get here.
			if (groupKey != null && seenGroupKeys.contains(groupKey)) {
				// already processed as a group
				continue;
			}
			
			try {
				// A null result is skipped without an error, so that profile simply has no entry
				// in the map.
				String xmlData = fProfileExporter.exportProfileAsXml(profile);
				if (xmlData != null) {
					String filename = getProfileFilename(profile);
					filename = profile.getID() + "-" + filename;
					profileXmls.put(filename, xmlData);
				}
			} catch (JAXBException e) {
				LOG.error("Failed to export single profile", e);
			}
		}
		
		return profileXmls;
	}
	
	private String getProfileFilename(JEMHProfileEntity profile) {
		String prefix = "jemh-profile-";
		
		// A group default is named after its group key: key "sales" gives
		// "jemh-profile-group-sales.xml", which becomes "3-jemh-profile-group-sales.xml" after the
		// ID prefix for profile 3.
		if (profile.isGroupDefault()) {
			return "jemh-profile-group-" + profile.getGroupKey() + ".xml";
		}
		if (profile.getName() != null && !profile.getName().isEmpty()) {
			return prefix + profile.getName().replace(' ', '-') + ".xml";
		}
		// With a null or empty name, the ID alone names the file, so profile 5 gives
		// "jemh-profile-5.xml".
		return prefix + profile.getID() + ".xml";
	}
	
}
