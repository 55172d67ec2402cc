/* Stand-in host (stubs/): a short stand-in for Jira that loads the plug-in (its descriptor, ActiveObjects tables, Spring components and modules), serves its REST resources and web actions, hands mail to its message handler, raises issue events, runs its scheduled jobs and writes sent mail to an outbox folder. Started by the README's command, or in-process by tests. */
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import standin.ao.HostActiveObjects;
import standin.http.HostHttpServer;
import standin.mail.HostMailQueue;
import standin.mail.HostMailServerManager;
import standin.mail.OutboxMailServer;
import standin.mail.MailFolderPoller;
import standin.plugin.HostPlugin;
import standin.plugin.PluginLoader;

public final class Host
{
	private static final Logger LOG = Logger.getLogger(Host.class);

	/** The table prefix of the plug-in's ActiveObjects entities, as its own SQL names them. */
	public static final String AO_TABLE_PREFIX = "AO_78C957";

	private final HostSettings fSettings;
	private final List<Object> fHostComponents = new ArrayList<>();
	private final Map<Class<?>, Object> fFallbacks = new ConcurrentHashMap<>();
	private HostEventPublisher fEventPublisher;
	private HostScheduler fScheduler;
	private HostActiveObjects fActiveObjects;
	private PluginLoader fPluginLoader;
	private HostHttpServer fHttpServer;
	private MailFolderPoller fMailPoller;

	private Host(HostSettings settings)
	{
		fSettings = settings;
	}

	/** Starts the host with the settings file given as the first argument, or the shipped one. */
	public static void main(String[] args) throws Exception
	{
		HostSettings settings = HostSettings.load(args.length > 0 ? args[0] : null);
		for (String name : new String[] { "home", "port" })
		{
			if (System.getProperty("host." + name) != null)
			{
				settings = settings.with(name, System.getProperty("host." + name));
			}
		}
		Host host = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		Thread.currentThread().join();
	}

	/**
	 * Starts the host in-process on the given home folder and port (0: any free port), with the
	 * shipped settings and the given changes to them (name, value, name, value...).
	 */
	public static Host start(File home, int port, String... settings) throws Exception
	{
		HostSettings ret = HostSettings.load(null).with("home", home.getAbsolutePath()).with("port", String.valueOf(port));
		for (int i = 0; i + 1 < settings.length; i += 2)
		{
			ret = ret.with(settings[i], settings[i + 1]);
		}
		return start(ret);
	}

	public static Host start(HostSettings settings) throws Exception
	{
		Host host = new Host(settings);
		host.startUp();
		return host;
	}

	@SuppressWarnings("unchecked")
	private void startUp() throws Exception
	{
		File home = fSettings.getHome();
		home.mkdirs();
		fSettings.getMailFolder().mkdirs();
		fSettings.getOutbox().mkdirs();
		LOG.info("Host home: " + home);
		ComponentAccessor.setFallback(this::getComponent);

		// the plug-ins' descriptors, then the database their <ao> modules name
		fPluginLoader = new PluginLoader(this);
		fPluginLoader.readDescriptors();
		fActiveObjects = new HostActiveObjects(new File(home, "database/jira"), AO_TABLE_PREFIX);
		fActiveObjects.migrate(fPluginLoader.getEntityClasses().toArray(new Class[0]));

		// the host's own services
		fEventPublisher = new HostEventPublisher();
		fScheduler = new HostScheduler(this);
		HostMailServerManager mailServerManager = new HostMailServerManager(
				new OutboxMailServer(fSettings.getOutbox(), fSettings.get("mail.from", "jira@example.com")));
		addHostComponents(fEventPublisher, fScheduler, fActiveObjects, mailServerManager, new HostMailQueue(mailServerManager),
				new standin.mail.HostMailRendering(), new standin.ao.HostSystemInfo(fActiveObjects), new standin.mail.HostServiceManager(this),
				new standin.mail.HostMailSettings());
		addHostComponents(standin.jira.user.UserServices.create(this));
		addHostComponents(standin.jira.issue.IssueServices.create(this));
		addHostComponents(standin.http.WebServices.create(this));
		addHostComponents(fPluginLoader.getHostComponents());

		// the plug-ins' components and modules, their start hooks and the upgrade tasks
		fPluginLoader.createComponents();
		fActiveObjects.upgrade(fPluginLoader.getUpgradeTasks());
		fPluginLoader.createModules();
		for (LifecycleAware aware : fPluginLoader.getComponentsOfType(LifecycleAware.class))
		{
			aware.onStart();
		}
		for (HostPlugin plugin : fPluginLoader.getPlugins())
		{
			publish((PluginEnabledEvent) () -> plugin);
		}
		LOG.info("Plug-ins enabled: " + fPluginLoader.getPlugins() + ", " + fPluginLoader.getComponentCount() + " components, "
				+ fPluginLoader.getModuleCount() + " modules");

		fHttpServer = new HostHttpServer(this);
		fHttpServer.start(fSettings.getPort());
		LOG.info("Listening on http://127.0.0.1:" + getPort());
		if (Boolean.parseBoolean(fSettings.get("scheduler.enabled", "true")))
		{
			fScheduler.start();
		}
		fMailPoller = new MailFolderPoller(this);
		fMailPoller.start(fSettings.getInt("mail.poll.seconds", 10));
	}

	public void stop()
	{
		try
		{
			if (fMailPoller != null)
			{
				fMailPoller.stop();
			}
			if (fScheduler != null)
			{
				fScheduler.stop();
			}
			if (fHttpServer != null)
			{
				fHttpServer.stop();
			}
			if (fPluginLoader != null)
			{
				fPluginLoader.close();
			}
			if (fActiveObjects != null)
			{
				fActiveObjects.close();
			}
		}
		catch (Exception e)
		{
			LOG.warn("Stopping the host: " + e, e);
		}
		ComponentAccessor.clear();
		LOG.info("Host stopped");
	}

	private void addHostComponents(Object... components)
	{
		addHostComponents(java.util.Arrays.asList(components));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addHostComponents(List<?> components)
	{
		for (Object component : components)
		{
			fHostComponents.add(component);
			for (Class type : allTypes(component.getClass()))
			{
				ComponentAccessor.register(type, component);
			}
		}
	}

	/** The class, its superclasses and every interface they implement. */
	static List<Class<?>> allTypes(Class<?> type)
	{
		List<Class<?>> ret = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
		{
			ret.add(c);
			addInterfaces(c, ret);
		}
		return ret;
	}

	private static void addInterfaces(Class<?> type, List<Class<?>> into)
	{
		for (Class<?> i : type.getInterfaces())
		{
			if (!into.contains(i))
			{
				into.add(i);
				addInterfaces(i, into);
			}
		}
	}

	/** The host's services, in the order they were created. */
	public List<Object> getHostComponents()
	{
		return Collections.unmodifiableList(fHostComponents);
	}

	/**
	 * A host service or a plug-in component of the type. A type of the host's core that no stand-in
	 * implements gets a stand-in whose every member throws UnsupportedOperationException (no run
	 * or test reaches it); the optional apps (service management, agile, assets, script runner) are not
	 * installed: null.
	 */
	public <T> T getComponent(Class<T> type)
	{
		for (Object component : fHostComponents)
		{
			if (type.isInstance(component))
			{
				return type.cast(component);
			}
		}
		if (fPluginLoader != null)
		{
			T ret = fPluginLoader.findComponent(type);
			if (ret != null)
			{
				return ret;
			}
		}
		return isHostCoreType(type) ? type.cast(fFallbacks.computeIfAbsent(type, Host::notStoodIn)) : null;
	}

	/** An interface of the host's core: a stub type, outside the optional apps. */
	public static boolean isHostCoreType(Class<?> type)
	{
		String name = type.getName();
		return type.isInterface() && type.getProtectionDomain().getCodeSource() != null
				&& type.getProtectionDomain().getCodeSource().equals(Host.class.getProtectionDomain().getCodeSource())
				&& !name.startsWith("com.atlassian.servicedesk.") && !name.startsWith("com.atlassian.greenhopper.")
				&& !name.startsWith("com.riadalabs.") && !name.startsWith("com.onresolve.") && !name.startsWith("standin.");
	}

	private static Object notStoodIn(Class<?> type)
	{
		LOG.debug("No stand-in for " + type.getName() + ": its members throw UnsupportedOperationException");
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "not stood in: " + type.getName();
				}
			}
			if (method.isDefault())
			{
				return java.lang.invoke.MethodHandles.privateLookupIn(type, java.lang.invoke.MethodHandles.lookup())
						.unreflectSpecial(method, type).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
			}
			throw new UnsupportedOperationException(type.getName() + "." + method.getName() + " is not stood in");
		});
	}

	/** Creates an instance of a plug-in class (a module: action, resource, provider...), its constructor's parameters met by the components. */
	public <T> T createModule(Class<T> type)
	{
		return fPluginLoader.createModule(type);
	}

	/** Raises an event to the listeners registered with the event publisher. */
	public void publish(Object event)
	{
		fEventPublisher.publish(event);
	}

	public HostSettings getSettings()
	{
		return fSettings;
	}

	public File getHome()
	{
		return fSettings.getHome();
	}

	/** The port the HTTP server listens on (the one chosen when the settings say 0). */
	public int getPort()
	{
		return fHttpServer.getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public HostActiveObjects getActiveObjects()
	{
		return fActiveObjects;
	}

	public PluginLoader getPluginLoader()
	{
		return fPluginLoader;
	}

	public HostScheduler getScheduler()
	{
		return fScheduler;
	}

	public MailFolderPoller getMailPoller()
	{
		return fMailPoller;
	}
}
