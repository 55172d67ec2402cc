/* Stand-in host (stubs/): Jira's web server on a loopback port (Jetty): HTTP Basic sign-in against the settings' users, the plug-ins' REST modules (Jersey 1, at /rest/<path>/<version>/ and /rest/<path>/latest/), their web actions (/secure/.../X.jspa) and their servlet filters. Jersey's multipart module is not run: a @FormDataParam parameter gets the whole request entity. */
package standin.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;
import com.sun.jersey.spi.service.ServiceFinder;

import standin.Host;

public class HostHttpServer
{
	private static final Logger LOG = Logger.getLogger(HostHttpServer.class);

	/** The packages of a REST module that names none. */
	private static final String PLUGIN_PACKAGE = "com.rentavan";

	/** Jersey's multipart module, on the class path for the plug-in's compile but not run by the host. */
	private static final String MULTIPART_PACKAGE = "com.sun.jersey.multipart.";

	static
	{
		ServiceFinder.setIteratorProvider(new WithoutMultiPart<>());
	}

	private final Host fHost;
	private Server fServer;
	private int fPort;

	public HostHttpServer(Host host)
	{
		fHost = host;
	}

	/** Listens on 127.0.0.1 at the port (0: any free port). */
	public void start(int port) throws Exception
	{
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addFilter(new FilterHolder(new BasicAuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (Element module : fHost.getPluginLoader().getModuleElements("servlet-filter"))
		{
			FilterHolder holder = new FilterHolder((Filter) fHost.createModule(fHost.getPluginLoader().loadClass(module.attributeValue("class"))));
			holder.setName(module.attributeValue("key"));
			List<String> patterns = new ArrayList<>();
			module.elements("url-pattern").forEach(pattern -> patterns.add(pattern.getTextTrim()));
			if (patterns.isEmpty())
			{
				patterns.add(module.attributeValue("url-pattern"));
			}
			for (String pattern : patterns)
			{
				context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
			}
		}
		for (Element module : fHost.getPluginLoader().getModuleElements("rest"))
		{
			String path = "/rest/" + module.attributeValue("path").replaceAll("^/+|/+$", "") + "/";
			ServletHolder holder = new ServletHolder(module.attributeValue("key"), new RestServlet(scan(module)));
			holder.setInitOrder(1);
			context.addServlet(holder, path + module.attributeValue("version") + "/*");
			context.addServlet(holder, path + "latest/*");
		}
		ServletHolder actions = new ServletHolder("webwork", new ActionServlet(fHost, fHost.getComponent(HostVelocity.class)));
		actions.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		context.addServlet(actions, "*.jspa");

		fServer = new Server(new InetSocketAddress("127.0.0.1", port));
		fServer.setHandler(context);
		fServer.start();
		fPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
	}

	public int getPort()
	{
		return fPort;
	}

	public void stop() throws Exception
	{
		if (fServer != null)
		{
			fServer.stop();
		}
	}

	/**
	 * Signs the request in as the user that HTTP Basic names when the password is the settings' one (else 401), or lets it on
	 * anonymously without credentials; the user is the authentication context's for the request.
	 */
	private class BasicAuthFilter implements Filter
	{
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
		{
			HttpServletRequest request = (HttpServletRequest) req;
			LOG.debug(request.getMethod() + " " + request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
			String header = request.getHeader("Authorization");
			ApplicationUser user = null;
			if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
			{
				String credentials;
				try
				{
					credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				}
				catch (IllegalArgumentException e)
				{
					credentials = "";
				}
				int colon = credentials.indexOf(':');
				String name = colon < 0 ? credentials : credentials.substring(0, colon);
				String password = fHost.getSettings().getUserSetting(name, "password");
				if (colon >= 0 && password != null && password.equals(credentials.substring(colon + 1)))
				{
					user = ComponentAccessor.getUserManager().getUserByName(name);
				}
				if (user == null)
				{
					((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
					((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			}
			JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			authenticationContext.setLoggedInUser(user);
			try
			{
				chain.doFilter(req, resp);
			}
			finally
			{
				authenticationContext.clearLoggedInUser();
			}
		}
	}

	/**
	 * Jersey over one <rest> module: the resources and providers of its <package>s (of the plug-in's packages when it names
	 * none), created by the host with their constructors autowired; JSON by Jackson's POJO mapping, which reads the JAXB
	 * annotations too.
	 */
	private class RestServlet extends ServletContainer
	{
		private final Set<Class<?>> fClasses;

		RestServlet(Set<Class<?>> classes)
		{
			super(config(classes));
			fClasses = classes;
		}

		@Override
		protected void initiate(ResourceConfig config, WebApplication application)
		{
			application.initiate(config, new IoCComponentProviderFactory()
			{
				@Override
				public IoCComponentProvider getComponentProvider(Class<?> type)
				{
					return getComponentProvider(null, type);
				}

				@Override
				public IoCComponentProvider getComponentProvider(ComponentContext componentContext, Class<?> type)
				{
					return !fClasses.contains(type) ? null : new IoCInstantiatedComponentProvider()
					{
						@Override
						public Object getInstance()
						{
							return fHost.createModule(type);
						}

						@Override
						public Object getInjectableInstance(Object instance)
						{
							return instance;
						}
					};
				}
			});
		}
	}

	/** The classes marked @Path or @Provider in the module's packages (Jersey's own scanner cannot read this Java's class files). */
	private Set<Class<?>> scan(Element module)
	{
		List<String> packages = new ArrayList<>();
		module.elements("package").forEach(element -> packages.add(element.getTextTrim()));
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
		scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
		Set<Class<?>> ret = new HashSet<>();
		for (String name : packages.isEmpty() ? List.of(PLUGIN_PACKAGE) : packages)
		{
			for (BeanDefinition found : scanner.findCandidateComponents(name))
			{
				ret.add(fHost.getPluginLoader().loadClass(found.getBeanClassName()));
			}
		}
		LOG.debug("REST module " + module.attributeValue("key") + ": " + ret.size() + " resources and providers");
		return ret;
	}

	private static ResourceConfig config(Set<Class<?>> classes)
	{
		ResourceConfig ret = new DefaultResourceConfig(classes);
		ret.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
		ret.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		ret.getSingletons().add(new WholeEntityFormDataParam());
		return ret;
	}

	/**
	 * The host runs no multipart support of its own: a parameter marked @FormDataParam is given the request's whole entity
	 * (a multipart body with its MIME headers, as the resources that strip them expect).
	 */
	private static class WholeEntityFormDataParam implements InjectableProvider<FormDataParam, Parameter>
	{
		@Override
		public ComponentScope getScope()
		{
			return ComponentScope.PerRequest;
		}

		@Override
		public Injectable<Object> getInjectable(ComponentContext componentContext, FormDataParam annotation, Parameter parameter)
		{
			return new AbstractHttpContextInjectable<Object>()
			{
				@Override
				public Object getValue(HttpContext context)
				{
					return context.getRequest().getEntity(parameter.getParameterClass());
				}
			};
		}
	}

	/** Jersey's services without those of its multipart module, which the host does not run. */
	private static class WithoutMultiPart<T> extends ServiceFinder.ServiceIteratorProvider<T>
	{
		private final ServiceFinder.DefaultServiceIteratorProvider<T> fAll = new ServiceFinder.DefaultServiceIteratorProvider<>();

		@Override
		public Iterator<T> createIterator(Class<T> service, String serviceName, ClassLoader loader, boolean ignoreOnClassNotFound)
		{
			List<T> ret = new ArrayList<>();
			fAll.createIterator(service, serviceName, loader, ignoreOnClassNotFound).forEachRemaining(found -> {
				if (!found.getClass().getName().startsWith(MULTIPART_PACKAGE))
				{
					ret.add(found);
				}
			});
			return ret.iterator();
		}

		@Override
		public Iterator<Class<T>> createClassIterator(Class<T> service, String serviceName, ClassLoader loader, boolean ignoreOnClassNotFound)
		{
			List<Class<T>> ret = new ArrayList<>();
			fAll.createClassIterator(service, serviceName, loader, ignoreOnClassNotFound).forEachRemaining(found -> {
				if (!found.getName().startsWith(MULTIPART_PACKAGE))
				{
					ret.add(found);
				}
			});
			return ret.iterator();
		}
	}
}
