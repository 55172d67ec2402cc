/*
 * Stand-in host (stubs/): Jira's own licence services (JiraLicenseService, JiraLicenseManager, LicenseCountService,
 * CreateIssueLicenseCheck): the host holds no licence details, so it lists no licence and its licence check passes
 * nobody; its server id and the count of its users who may use Jira are its own.
 */
package standin.jira.user;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.CreateIssueLicenseCheck;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;

public class HostLicenses implements JiraLicenseService, JiraLicenseManager, LicenseCountService, CreateIssueLicenseCheck
{
	private final HostUserDirectory fDirectory;
	private final HostPermissions fPermissions;
	private final String fServerId;

	public HostLicenses(HostUserDirectory directory, HostPermissions permissions, File home)
	{
		fDirectory = directory;
		fPermissions = permissions;
		String id = UUID.nameUUIDFromBytes(home.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString()
				.replace("-", "").substring(0, 16).toUpperCase(Locale.ENGLISH);
		fServerId = id.substring(0, 4) + "-" + id.substring(4, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16);
	}

	/** The host's id, made from its home folder (the same on every start on it). */
	@Override
	public String getServerId()
	{
		return fServerId;
	}

	/** None: the host holds no licence. */
	@Override
	public Iterable<LicenseDetails> getLicenses()
	{
		return new ArrayList<>();
	}

	/** The users who may use Jira. */
	@Override
	public int totalBillableUsers()
	{
		return (int) fDirectory.getAllApplicationUsers().stream()
				.filter(user -> fPermissions.canUseApplication(user, ApplicationKeys.SOFTWARE)).count();
	}

	/** Refused for every user: with no licence, no user holds a licensed seat. */
	@Override
	public Result evaluateWithUser(ApplicationUser user)
	{
		return () -> false;
	}
}
