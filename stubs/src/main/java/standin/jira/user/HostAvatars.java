/* Stand-in host (stubs/): Jira's AvatarService: the address of a user's or a project's avatar on the host, as Jira links them (the host serves no avatar images). */
package standin.jira.user;

import java.net.URI;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import standin.Host;

public class HostAvatars implements AvatarService
{
	private final Host fHost;

	public HostAvatars(Host host)
	{
		fHost = host;
	}

	@Override
	public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size)
	{
		return URI.create(fHost.getBaseUrl()).resolve(getAvatarURL(remoteUser, avatarUser, size));
	}

	@Override
	public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size)
	{
		return URI.create("/secure/useravatar?size=" + size.name().toLowerCase() + (avatarUser != null ? "&ownerId=" + avatarUser.getKey() : ""));
	}

	@Override
	public URI getProjectAvatarURL(Project project, Avatar.Size size)
	{
		return URI.create(fHost.getBaseUrl() + "/secure/projectavatar?size=" + size.name().toLowerCase() + "&pid=" + project.getId());
	}
}
