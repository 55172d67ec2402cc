package com.rentavan.jira.emh;

import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.IJemhConfigFactory;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.ProjectMappingService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the configuration tests share: the signed-in user, profiles and project mappings created as
 * the profile and project mapping REST resources create them once their licence check has passed,
 * the runtime configuration the plug-in builds for a profile, the profile exporter, the audit
 * settings, and multipart and form requests.
 */
public final class ConfigFixture
{
	private ConfigFixture()
	{
	}

	/** Signs the user in on the test's thread, as the host's sign-in does for a request. */
	public static void signIn(String user)
	{
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName(user));
	}

	/** A profile with a plain catch address, through the calls api/profile/createProfile makes. */
	public static ProfileBean createProfile(String name, String address) throws Exception
	{
		ProfileService profiles = StartedHost.component(ProfileService.class);
		ProfileCreationBean bean = new ProfileCreationBean();
		bean.setProfileName(name);
		bean.setMailboxAddress(address);
		bean.setMailboxAddressType("plain");
		return profiles.createProfile(profiles.validateCreate(bean)).getProfileBean();
	}

	/** A new profile for jira@example.com, made by admin, whose default project mapping is TEST, Task, Medium. */
	public static JEMHProfileEntity createProfileMappedToTest(String name) throws Exception
	{
		signIn("admin");
		int id = createProfile(name, "jira@example.com").getProfileId();
		createMapping(id, "TEST", true);
		return aos().getProfileById(id);
	}

	/** A project mapping of the profile (Task, Medium) as the project mapping resource's form sends it. */
	public static ProjectMappingCreationBean projectMappingBean(int profileId, String projectKey, boolean makeDefault)
	{
		ProjectMappingCreationBean ret = new ProjectMappingCreationBean();
		ret.setProfileId(profileId);
		ret.setProjectKey(projectKey);
		ret.setIssueType(ComponentAccessor.getConstantsManager().getAllIssueTypeObjects().stream().filter(type -> type.getName().equals("Task"))
				.findFirst().get().getId());
		ret.setPriority("Medium");
		ret.setMakeDefault(makeDefault);
		return ret;
	}

	/** Creates the project mapping through the calls the project mapping resource makes. */
	public static ProjectMappingService.ProjectMappingCreationResult createMapping(int profileId, String projectKey, boolean makeDefault)
			throws Exception
	{
		ProjectMappingService mappings = StartedHost.component(ProjectMappingService.class);
		ProjectMappingService.ProjectMappingCreationResult ret = mappings.createProjectMapping(mappings.validateCreate(projectMappingBean(profileId,
				projectKey, makeDefault)));
		assertTrue(ret.isValid());
		return ret;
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

	/** The profile exporter, made with the host's components as the profile resources make it. */
	public static ProfileExporter profileExporter() throws Exception
	{
		return new ProfileExporter(aos(), StartedHost.component(JiraStaticAccessor.class), StartedHost.component(PluginLicenseManager.class),
				StartedHost.component(JiraDataAccessor.class), StartedHost.component(JEMHDataService.class),
				StartedHost.component(IJEMHVelocityManager.class), StartedHost.component(IJEMHAdviceManager.class));
	}

	/** Changes the stored audit settings as the auditing configuration resource changes them once its licence check has passed. */
	public static void saveAuditConfig(Consumer<JEMHAuditConfigEntity> change) throws Exception
	{
		JEMHAuditConfigEntity config = aos().getAuditConfigEntity();
		change.accept(config);
		aos().saveAuditConfigEntity(config);
	}

	public static IJEMHActiveObjectService aos() throws Exception
	{
		return StartedHost.component(IJEMHActiveObjectService.class);
	}

	/** A multipart post as the user: the form fields given (name, value...), then one file part. */
	public static HttpResponse<String> postFile(String path, String user, String part, String fileName, String contentType, byte[] content,
			String... fields) throws Exception
	{
		String boundary = "jobs-boundary";
		StringBuilder head = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		}
		head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
				+ contentType + "\r\n\r\n");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length() + content.length + tail.length];
		System.arraycopy(head.toString().getBytes(StandardCharsets.UTF_8), 0, body, 0, head.length());
		System.arraycopy(content, 0, body, head.length(), content.length);
		System.arraycopy(tail, 0, body, head.length() + content.length, tail.length);
		return StartedHost.send(StartedHost.request(path, user).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	/** A form post (name, value, name, value...). */
	public static HttpResponse<String> postForm(String path, String user, String... fields) throws Exception
	{
		StringJoiner body = new StringJoiner("&");
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			body.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return StartedHost.send(StartedHost.request(path, user).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public static JsonNode json(HttpResponse<String> response) throws Exception
	{
		return new ObjectMapper().readTree(response.body());
	}
}
