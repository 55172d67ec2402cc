/* Stand-in host (stubs/): creates the host's in-memory services of users, security, configuration and i18n, seeded from the settings. */
package standin.jira.user;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.util.JiraDurationUtils;

import standin.Host;

public final class UserServices
{
	private UserServices()
	{
	}

	/** The host's services of this part, seeded from the settings; the host registers each under all its types. */
	public static List<Object> create(Host host)
	{
		HostApplicationProperties applicationProperties = new HostApplicationProperties(host);
		HostUserDirectory directory = new HostUserDirectory(host.getSettings());
		HostPermissions permissions = new HostPermissions(directory);
		HostUserPreferences preferences = new HostUserPreferences(applicationProperties);
		HostI18n i18n = new HostI18n(host, preferences);
		HostAuthenticationContext authenticationContext = new HostAuthenticationContext(preferences, i18n);
		List<Object> ret = new ArrayList<>();
		ret.add(applicationProperties);
		ret.add(new HostSalApplicationProperties(applicationProperties));
		ret.add(directory);
		ret.add(permissions);
		ret.add(new HostProjectRoles(directory, permissions));
		ret.add(preferences);
		ret.add(i18n);
		ret.add(new HostTranslations(preferences));
		ret.add(authenticationContext);
		HostDateTimeFormatterFactory dateTimeFormatterFactory = new HostDateTimeFormatterFactory(applicationProperties, preferences,
				authenticationContext);
		ret.add(dateTimeFormatterFactory);
		ret.add(dateTimeFormatterFactory.formatter());
		HostTimeTrackingConfiguration timeTracking = new HostTimeTrackingConfiguration(applicationProperties);
		ret.add(timeTracking);
		ret.add(new JiraDurationUtils(applicationProperties, authenticationContext, timeTracking, null, i18n));
		ret.add(new HostJiraHome(host.getHome()));
		ret.add(new HostPluginSettings(new File(host.getHome(), "plugin-settings.properties")));
		ret.add(new HostCacheManager());
		ret.add(new HostClusterManager());
		ret.add(new HostApplicationContext(host.getHome()));
		ret.add(new HostLicenses(directory, permissions, host.getHome()));
		ret.add(new HostAvatars(host));
		ret.add(new HostUserAnonymization());
		return ret;
	}
}
