package com.rentavan.jira.emh.module;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.service.IJemhConfigFactory;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.ProjectMappingService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;

/**
 * Profiles for the bundled modules' tests, made as the profile and project mapping resources make
 * them (signed in as admin), and the runtime configuration the plug-in builds for a profile.
 */
public final class ModuleProfiles
{
	private ModuleProfiles()
	{
	}

	/** A new profile for jira@example.com whose default project mapping is TEST, Task, Medium. */
	public static JEMHProfileEntity create(String name) throws Exception
	{
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
		ProfileService profiles = StartedHost.component(ProfileService.class);
		ProfileCreationBean profile = new ProfileCreationBean();
		profile.setProfileName(name);
		profile.setMailboxAddress("jira@example.com");
		profile.setMailboxAddressType("plain");
		int id = profiles.createProfile(profiles.validateCreate(profile)).getProfileBean().getProfileId();
		ProjectMappingService mappings = StartedHost.component(ProjectMappingService.class);
		ProjectMappingCreationBean mapping = new ProjectMappingCreationBean();
		mapping.setProfileId(id);
		mapping.setProjectKey("TEST");
		mapping.setIssueType(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST").getIssueTypes().stream()
				.filter(type -> type.getName().equals("Task")).findFirst().get().getId());
		mapping.setPriority("Medium");
		mapping.setMakeDefault(true);
		mappings.createProjectMapping(mappings.validateCreate(mapping));
		return aos().getProfileById(id);
	}

	/** The profile's default project mapping. */
	public static JEMHProjectMappingEntity defaultMapping(JEMHProfileEntity profile)
	{
		for (JEMHProjectMappingEntity mapping : profile.getConfiguration().getProjectMappings())
		{
			if (mapping.isDefault())
			{
				return mapping;
			}
		}
		return null;
	}

	/** Saves the profile's configuration, as the configuration screens do, and gives the runtime configuration the plug-in builds for it. */
	public static IJEMHRuntimeConfig save(JEMHProfileEntity profile) throws Exception
	{
		aos().saveJEMHConfigEntity(profile.getConfiguration(), profile);
		return StartedHost.component(IJemhConfigFactory.class).getRuntimeConfigFor(profile.getID());
	}

	public static IJEMHActiveObjectService aos() throws Exception
	{
		return StartedHost.component(IJEMHActiveObjectService.class);
	}
}
