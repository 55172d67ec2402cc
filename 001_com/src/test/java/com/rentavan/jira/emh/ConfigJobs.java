package com.rentavan.jira.emh;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.service.ProfileService;

import com.atlassian.jira.component.ComponentAccessor;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the configuration jobs share: the signed-in admin, profiles created as the profile REST
 * resource creates them once its licence check has passed, and multipart and form requests.
 */
final class ConfigJobs
{
	private ConfigJobs()
	{
	}

	/** Signs the user in on the test's thread, as the host's sign-in does for a request. */
	static void signIn(String user)
	{
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName(user));
	}

	/** A profile with a plain catch address, through the calls api/profile/createProfile makes. */
	static ProfileBean createProfile(String name, String address) throws Exception
	{
		ProfileService profiles = StartedHost.component(ProfileService.class);
		ProfileCreationBean bean = new ProfileCreationBean();
		bean.setProfileName(name);
		bean.setMailboxAddress(address);
		bean.setMailboxAddressType("plain");
		return profiles.createProfile(profiles.validateCreate(bean)).getProfileBean();
	}

	/** A multipart body: the form fields given (name, value...), then one file part. */
	static HttpResponse<String> postFile(String path, String part, String fileName, String contentType, byte[] content, String... fields) throws Exception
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
		return StartedHost.send(StartedHost.request(path, "admin").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	/** A form post (name, value, name, value...). */
	static HttpResponse<String> postForm(String path, String user, String... fields) throws Exception
	{
		StringJoiner body = new StringJoiner("&");
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			body.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return StartedHost.send(StartedHost.request(path, user).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	static JsonNode json(HttpResponse<String> response) throws Exception
	{
		return new ObjectMapper().readTree(response.body());
	}
}
