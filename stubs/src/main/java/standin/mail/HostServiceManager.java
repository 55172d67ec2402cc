/* Stand-in host (stubs/): Jira's ServiceManager: the host's one service, the mail fetcher that reads the mail folder (MailFolderPoller), with the plug-in's message handler and the handler parameters of the settings as Jira's mail service holds them ("handler", "handler.params" as key=value pairs joined by commas). */
package standin.mail;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.map.MapPropertySet;

import standin.Host;

public class HostServiceManager implements ServiceManager
{
	private static final Long MAIL_SERVICE_ID = 10000L;

	private final Host fHost;

	public HostServiceManager(Host host)
	{
		fHost = host;
	}

	@Override
	public Collection<JiraServiceContainer> getServices()
	{
		// Only the one mail folder service, whereas Jira lists every service it has configured.
		return List.of(mailService());
	}

	@Override
	public JiraServiceContainer getServiceWithId(Long id)
	{
		return MAIL_SERVICE_ID.equals(id) ? mailService() : null;
	}

	private JiraServiceContainer mailService()
	{
		Map<String, String> properties = new HashMap<>();
		properties.put("handler", fHost.getPluginLoader().getModuleClass("message-handler").getName());
		properties.put("handler.params", fHost.getSettings().getHandlerParameters().entrySet().stream()
				.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",")));
		MapPropertySet propertySet = new MapPropertySet();
		propertySet.setMap(properties);
		String folder = fHost.getSettings().getMailFolder().getPath();
		return new JiraServiceContainer()
		{
			@Override
			public Long getId()
			{
				return MAIL_SERVICE_ID;
			}

			@Override
			public String getName()
			{
				return "Mail folder " + folder;
			}

			@Override
			public String getProperty(String propertyKey)
			{
				return properties.get(propertyKey);
			}

			@Override
			public String getServiceClass()
			{
				return "com.atlassian.jira.service.services.file.FileService";
			}

			@Override
			public String getDescription()
			{
				return "Hands each mail file of " + folder + " to the mail handler";
			}

			@Override
			public boolean isRunning()
			{
				// A fixed false, whereas Jira's container reports true while its service is
				// running.
				return false;
			}

			@Override
			public boolean isUsable()
			{
				return true;
			}

			// An empty body: unlike Jira's container, this stub records no time of the last run.
			@Override
			public void setLastRun()
			{
			}

			@Override
			public PropertySet getProperties()
			{
				return propertySet;
			}
		};
	}
}
