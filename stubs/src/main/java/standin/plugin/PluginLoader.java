/* Stand-in host (stubs/): the plugin framework's loader: reads each atlassian-plugin.xml on the class path, creates the plug-ins' components with Spring (component scan of com.rentavan and com.midalor, the descriptors' <component>s, the host's services as beans) and their module descriptors, and answers as the PluginAccessor, ModuleFactory and HostContainer. */
package standin.plugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import net.java.ao.RawEntity;
import standin.Host;

public class PluginLoader implements PluginAccessor, ModuleFactory, HostContainer
{
	private static final Logger LOG = Logger.getLogger(PluginLoader.class);

	/** The descriptor every plug-in ships at the root of its jar. */
	public static final String DESCRIPTOR = "atlassian-plugin.xml";

	/** The packages whose @Component and @Named classes are the plug-ins' components. */
	private static final String[] SCANNED_PACKAGES = { "com.rentavan", "com.midalor" };

	/** Elements of a descriptor that are not modules. */
	private static final List<String> NOT_MODULES = List.of("plugin-info", "resource", "component", "component-import", "ao");

	private final Host fHost;
	private final List<HostPlugin> fPlugins = new ArrayList<>();
	private final List<ModuleDescriptor<?>> fDescriptors = new ArrayList<>();
	private GenericApplicationContext fContext;

	public PluginLoader(Host host)
	{
		fHost = host;
	}

	/** Reads every plug-in descriptor on the class path; the first is the main plug-in. */
	public void readDescriptors() throws Exception
	{
		Enumeration<URL> urls = getClass().getClassLoader().getResources(DESCRIPTOR);
		while (urls.hasMoreElements())
		{
			URL url = urls.nextElement();
			try (InputStream in = url.openStream())
			{
				Document document = new SAXReader().read(in);
				HostPlugin plugin = new HostPlugin(document.getRootElement());
				fPlugins.add(plugin);
				LOG.info("Plug-in descriptor " + plugin.getKey() + " read from " + url);
			}
		}
		fPlugins.sort((a, b) -> Integer.compare(b.getDescriptor().elements().size(), a.getDescriptor().elements().size()));
	}

	public List<HostPlugin> getPlugins()
	{
		return Collections.unmodifiableList(fPlugins);
	}

	/** The main plug-in: the one whose descriptor holds the most modules. */
	public HostPlugin getMainPlugin()
	{
		return fPlugins.get(0);
	}

	/** The elements of the given name in every plug-in's descriptor, such as rest, webwork1 or servlet-filter. */
	public List<Element> getModuleElements(String name)
	{
		List<Element> ret = new ArrayList<>();
		for (HostPlugin plugin : fPlugins)
		{
			ret.addAll(plugin.getDescriptor().elements(name));
		}
		return ret;
	}

	/** The class of the first module of the given element name. */
	public Class<?> getModuleClass(String name)
	{
		return loadClass(getModuleElements(name).get(0).attributeValue("class"));
	}

	/** The entities the descriptors' <ao> modules name. */
	@SuppressWarnings("unchecked")
	public List<Class<? extends RawEntity<?>>> getEntityClasses()
	{
		List<Class<? extends RawEntity<?>>> ret = new ArrayList<>();
		for (Element ao : getModuleElements("ao"))
		{
			for (Element entity : ao.elements("entity"))
			{
				ret.add((Class<? extends RawEntity<?>>) loadClass(entity.getTextTrim()));
			}
		}
		return ret;
	}

	/** The upgrade tasks the descriptors' <ao> modules name, created as modules. */
	public List<ActiveObjectsUpgradeTask> getUpgradeTasks()
	{
		List<ActiveObjectsUpgradeTask> ret = new ArrayList<>();
		for (Element ao : getModuleElements("ao"))
		{
			for (Element task : ao.elements("upgradeTask"))
			{
				ret.add((ActiveObjectsUpgradeTask) createModule(loadClass(task.getTextTrim())));
			}
		}
		return ret;
	}

	/** The plugin framework's own services: the accessor, module factory, host container and the UPM licence manager. */
	public List<Object> getHostComponents()
	{
		return List.of(this, new HostPluginLicenseManager());
	}

	/** Creates the plug-ins' components: the host's services are beans, then the scanned and declared components. */
	public void createComponents()
	{
		HostBeanFactory beanFactory = new HostBeanFactory();
		fContext = new GenericApplicationContext(beanFactory);
		fContext.setClassLoader(getClass().getClassLoader());
		AnnotationConfigUtils.registerAnnotationConfigProcessors(fContext);
		int n = 0;
		for (Object component : fHost.getHostComponents())
		{
			beanFactory.registerSingleton("host." + (n++) + "." + component.getClass().getName(), component);
		}
		beanFactory.addBeanPostProcessor(new TransactionalPostProcessor());
		ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(fContext);
		scanner.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
		scanner.scan(SCANNED_PACKAGES);
		for (Element component : getModuleElements("component"))
		{
			String className = component.attributeValue("class");
			if (java.util.Arrays.stream(beanFactory.getBeanDefinitionNames())
					.noneMatch(name -> className.equals(beanFactory.getBeanDefinition(name).getBeanClassName())))
			{
				fContext.registerBeanDefinition(component.attributeValue("key"), new RootBeanDefinition(loadClass(className)));
			}
		}
		fContext.refresh();
	}

	/** Creates the module descriptors of every plug-in: the module types the plug-ins export, and the host's own. */
	public void createModules() throws com.atlassian.plugin.PluginParseException
	{
		Map<String, Class<?>> types = new LinkedHashMap<>();
		for (Object factory : fContext.getBeansWithAnnotation(ModuleType.class).values())
		{
			if (factory instanceof SingleModuleDescriptorFactory)
			{
				types.put(((SingleModuleDescriptorFactory<?>) factory).getType(), ((SingleModuleDescriptorFactory<?>) factory).getModuleDescriptorClass());
			}
		}
		for (HostPlugin plugin : fPlugins)
		{
			for (Element element : plugin.getDescriptor().elements())
			{
				if (NOT_MODULES.contains(element.getName()))
				{
					continue;
				}
				Class<?> descriptorClass = types.getOrDefault(element.getName(), HostModuleDescriptor.class);
				AbstractModuleDescriptor<?> descriptor = (AbstractModuleDescriptor<?>) createModule(descriptorClass);
				descriptor.init(plugin, element);
				plugin.getModuleDescriptors().add(descriptor);
				fDescriptors.add(descriptor);
			}
		}
	}

	public int getComponentCount()
	{
		return fContext.getBeanDefinitionCount();
	}

	public int getModuleCount()
	{
		return fDescriptors.size();
	}

	/** The plug-ins' components of the type. */
	public <T> List<T> getComponentsOfType(Class<T> type)
	{
		return new ArrayList<>(fContext.getBeansOfType(type).values());
	}

	/** A plug-in component of the type, or null when there is none or the context is not made yet. */
	public <T> T findComponent(Class<T> type)
	{
		if (fContext == null || !fContext.isActive())
		{
			return null;
		}
		String[] names = fContext.getBeanNamesForType(type);
		return names.length == 0 ? null : fContext.getBean(names[0], type);
	}

	/** Creates an instance of the class, its constructor's parameters met by the host's services and the plug-ins' components. */
	@SuppressWarnings("unchecked")
	public <T> T createModule(Class<T> type)
	{
		return (T) fContext.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
	}

	public Class<?> loadClass(String name)
	{
		try
		{
			return Class.forName(name, true, getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("No class " + name + " for the plug-in", e);
		}
	}

	public void close()
	{
		if (fContext != null)
		{
			fContext.close();
		}
	}

	// ModuleFactory and HostContainer

	@Override
	@SuppressWarnings("unchecked")
	public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor)
	{
		return (T) createModule(loadClass(name));
	}

	@Override
	public <T> T create(Class<T> moduleClass)
	{
		return createModule(moduleClass);
	}

	// PluginAccessor

	@Override
	@SuppressWarnings("unchecked")
	public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz)
	{
		List<D> ret = new ArrayList<>();
		for (ModuleDescriptor<?> descriptor : fDescriptors)
		{
			if (descriptorClazz.isInstance(descriptor))
			{
				ret.add((D) descriptor);
			}
		}
		return ret;
	}

	@Override
	public Plugin getPlugin(String key)
	{
		for (HostPlugin plugin : fPlugins)
		{
			if (plugin.getKey().equals(key))
			{
				return plugin;
			}
		}
		return null;
	}

	@Override
	public InputStream getDynamicResourceAsStream(String resourcePath)
	{
		return getClass().getClassLoader().getResourceAsStream(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
	}

	/** The modules of every enabled descriptor whose module class is of the type. */
	@Override
	@SuppressWarnings("unchecked")
	public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass)
	{
		List<M> ret = new ArrayList<>();
		for (ModuleDescriptor<?> descriptor : fDescriptors)
		{
			String className = ((AbstractModuleDescriptor<?>) descriptor).getModuleClassName();
			if (className != null && moduleClass.isAssignableFrom(loadClass(className)))
			{
				ret.add((M) descriptor.getModule());
			}
		}
		return ret;
	}

	/** The UPM's licence manager for the main plug-in: it holds no licence. */
	private class HostPluginLicenseManager implements PluginLicenseManager
	{
		@Override
		public Option<PluginLicense> getLicense()
		{
			return Option.none();
		}

		@Override
		public String getPluginKey()
		{
			return getMainPlugin().getKey();
		}
	}

	/**
	 * The bean factory of the plug-ins' context: a dependency on a type of the host's core that no
	 * stand-in implements is met by the host's not-stood-in component.
	 */
	private class HostBeanFactory extends DefaultListableBeanFactory
	{
		@Override
		public Object resolveDependency(DependencyDescriptor descriptor, String requestingBeanName, java.util.Set<String> autowiredBeanNames,
				TypeConverter typeConverter) throws BeansException
		{
			try
			{
				return super.resolveDependency(descriptor, requestingBeanName, autowiredBeanNames, typeConverter);
			}
			catch (NoSuchBeanDefinitionException e)
			{
				Class<?> type = descriptor.getDependencyType();
				if (Host.isHostCoreType(type))
				{
					return fHost.getComponent(type);
				}
				throw e;
			}
		}
	}

	/** Runs each call of a component marked @Transactional (on its class or an interface) in one ActiveObjects transaction. */
	private class TransactionalPostProcessor implements BeanPostProcessor
	{
		@Override
		public Object postProcessAfterInitialization(Object bean, String beanName)
		{
			if (AnnotationUtils.findAnnotation(bean.getClass(), Transactional.class) == null)
			{
				return bean;
			}
			ProxyFactory proxy = new ProxyFactory(bean);
			proxy.setProxyTargetClass(true);
			proxy.addAdvice((MethodInterceptor) invocation -> {
				Method method = invocation.getMethod();
				return method.getDeclaringClass() == Object.class ? invocation.proceed() : fHost.getActiveObjects().inTransaction(() -> {
					try
					{
						return invocation.proceed();
					}
					catch (Exception | Error e)
					{
						throw e;
					}
					catch (Throwable t)
					{
						throw new java.lang.reflect.UndeclaredThrowableException(t);
					}
				});
			});
			return proxy.getProxy(getClass().getClassLoader());
		}
	}
}
