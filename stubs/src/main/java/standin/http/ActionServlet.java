/* Stand-in host (stubs/): webwork's dispatcher: /secure/.../X.jspa and X!command.jspa run the web action whose alias is X (from the descriptors' <webwork1> modules): it is created by the host, given the request's parameters through its setters, run, and the view of its result is rendered with Velocity. */
package standin.http;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import standin.Host;
import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

public class ActionServlet extends HttpServlet
{
	private static final Logger LOG = Logger.getLogger(ActionServlet.class);

	/** The setter parameter types a request parameter is converted to, in the order they are preferred. */
	private static final List<Class<?>> SETTER_TYPES = List.of(String[].class, String.class, int.class, Integer.class, long.class, Long.class,
			boolean.class, Boolean.class);

	private final transient Host fHost;
	private final transient HostVelocity fVelocity;
	/** Each action's element (<action name="class" alias="X"> with its <view name="result">s), by alias. */
	private final transient Map<String, Element> fActions = new HashMap<>();

	public ActionServlet(Host host, HostVelocity velocity)
	{
		fHost = host;
		fVelocity = velocity;
		for (Element webwork : host.getPluginLoader().getModuleElements("webwork1"))
		{
			Element actions = webwork.element("actions");
			for (Element action : actions == null ? List.<Element>of() : actions.elements("action"))
			{
				fActions.put(action.attributeValue("alias"), action);
			}
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ActionResponse response = new ActionResponse(resp);
		String path = req.getServletPath();
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
		int bang = name.indexOf('!');
		Element action = path.startsWith("/secure/") ? fActions.get(bang < 0 ? name : name.substring(0, bang)) : null;
		if (action == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action at " + path);
			return;
		}
		HttpServletRequest request = MultiPartRequest.isMultiPart(req) ? new MultiPartRequest(req) : req;
		setContext(request, response);
		try
		{
			JiraWebActionSupport instance = (JiraWebActionSupport) fHost.createModule(fHost.getPluginLoader().loadClass(action.attributeValue("name")));
			setParameters(instance, request.getParameterMap());
			instance.setCommand(bang < 0 ? null : name.substring(bang + 1));
			String result = instance.execute();
			if (result == null || JiraWebActionSupport.NONE.equals(result) || response.isCommitted())
			{
				return;
			}
			StringWriter page = new StringWriter();
			render(action.attributeValue("alias"), result, instance, page);
			if (!response.isCommitted())
			{
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(page.toString());
			}
		}
		catch (Exception e)
		{
			LOG.error("Action " + path + " failed: " + e, e);
			if (!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
			}
		}
		finally
		{
			ActionContext.setContext(null);
			if (request instanceof MultiPartRequest)
			{
				((MultiPartRequest) request).delete();
			}
		}
	}

	/**
	 * The response an action is given: as in Jira's container, a redirect is sent once the action has returned (after the
	 * writes that it makes once it has asked for the redirect), and the response counts as committed from then on.
	 */
	private static class ActionResponse extends HttpServletResponseWrapper
	{
		private boolean fRedirected;

		ActionResponse(HttpServletResponse response)
		{
			super(response);
		}

		@Override
		public void sendRedirect(String location)
		{
			if (super.isCommitted())
			{
				throw new IllegalStateException("Committed");
			}
			resetBuffer();
			setStatus(SC_FOUND);
			setHeader("Location", location);
			fRedirected = true;
		}

		@Override
		public boolean isCommitted()
		{
			return fRedirected || super.isCommitted();
		}
	}

	/** Sets the current thread's action context as webwork sets it for an action: the request, the response and the session's attributes. */
	public static void setContext(HttpServletRequest request, HttpServletResponse response)
	{
		ActionContext context = new ActionContext();
		context.put(ServletActionContext.REQUEST, request);
		context.put(ServletActionContext.RESPONSE, response);
		context.put(ActionContext.SESSION, sessionMap(request.getSession()));
		ActionContext.setContext(context);
	}

	/**
	 * Renders the view that the action of the alias names for the result, with the views' parameters: the action, its i18n
	 * helper, the request of the current action context, the base URL and the web resource manager.
	 */
	public void render(String alias, String result, JiraWebActionSupport instance, Writer writer)
	{
		String view = null;
		for (Element candidate : fActions.get(alias).elements("view"))
		{
			if (result.equals(candidate.attributeValue("name")))
			{
				view = candidate.getTextTrim();
			}
		}
		if (view == null)
		{
			throw new IllegalStateException("Action " + alias + " has no view for its result " + result);
		}
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("action", instance);
		parameters.put("i18n", instance.getI18nHelper());
		parameters.put("req", ServletActionContext.getRequest());
		parameters.put("baseurl", fHost.getBaseUrl());
		parameters.put("webResourceManager", ComponentAccessor.getWebResourceManager());
		fVelocity.merge(view, parameters, writer);
	}

	/** Sets each parameter through the action's public setter of its name, converted to the setter's type; others are left out. */
	public static void setParameters(Object action, Map<String, String[]> parameters) throws Exception
	{
		for (Map.Entry<String, String[]> parameter : parameters.entrySet())
		{
			String name = parameter.getKey();
			if (name.isEmpty())
			{
				continue;
			}
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method best = null;
			for (Method method : action.getClass().getMethods())
			{
				if (method.getName().equals(setter) && method.getParameterCount() == 1 && SETTER_TYPES.contains(method.getParameterTypes()[0])
						&& (best == null || SETTER_TYPES.indexOf(method.getParameterTypes()[0]) < SETTER_TYPES.indexOf(best.getParameterTypes()[0])))
				{
					best = method;
				}
			}
			if (best == null)
			{
				continue;
			}
			String[] values = parameter.getValue();
			Class<?> type = best.getParameterTypes()[0];
			String value = values.length == 0 ? null : values[0];
			try
			{
				if (type == String[].class)
				{
					best.invoke(action, (Object) values);
				}
				else if (type == String.class)
				{
					best.invoke(action, value);
				}
				else if (value != null && !value.trim().isEmpty())
				{
					best.invoke(action, convert(type, value.trim()));
				}
			}
			catch (NumberFormatException e)
			{
				LOG.debug("Parameter " + name + " is not a number: " + value);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}

	private static Object convert(Class<?> type, String value)
	{
		if (type == int.class || type == Integer.class)
		{
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class)
		{
			return Long.valueOf(value);
		}
		return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}

	/** The session's attributes as a map, as webwork hands them to actions. */
	private static Map<String, Object> sessionMap(HttpSession session)
	{
		return new AbstractMap<String, Object>()
		{
			@Override
			public Object get(Object key)
			{
				return session.getAttribute(String.valueOf(key));
			}

			@Override
			public Object put(String key, Object value)
			{
				Object old = get(key);
				session.setAttribute(key, value);
				return old;
			}

			@Override
			public Object remove(Object key)
			{
				Object old = get(key);
				session.removeAttribute(String.valueOf(key));
				return old;
			}

			@Override
			public Set<Entry<String, Object>> entrySet()
			{
				Map<String, Object> copy = new HashMap<>();
				for (String attribute : Collections.list(session.getAttributeNames()))
				{
					copy.put(attribute, session.getAttribute(attribute));
				}
				return copy.entrySet();
			}
		};
	}
}
