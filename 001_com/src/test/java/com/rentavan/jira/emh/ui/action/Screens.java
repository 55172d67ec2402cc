package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.StartedHost;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import standin.Host;
import standin.http.ActionServlet;
import standin.http.HostVelocity;

/**
 * Runs an admin screen as the host's dispatcher runs it, from behind the licence check: the action
 * is created by the host in a request context set as the host sets it (signed in as admin, the
 * request's parameters given through the action's setters), the test calls the members the
 * command calls once the check has passed, and the view of the result is rendered by the host's
 * own rendering.
 */
final class Screens
{
	private Screens()
	{
	}

	/** The action of the type, created by the host for a request with the parameters (name, value pairs). */
	static <T extends JiraWebActionSupport> T create(Class<T> type, String... parameters) throws Exception
	{
		Host host = StartedHost.get();
		Map<String, String[]> map = new LinkedHashMap<>();
		for (int i = 0; i < parameters.length; i += 2)
		{
			map.put(parameters[i], new String[] { parameters[i + 1] });
		}
		ConfigFixture.signIn("admin");
		ActionServlet.setContext(request(map), response());
		T action = host.createModule(type);
		ActionServlet.setParameters(action, map);
		return action;
	}

	/** The HTML of the view that the action of the alias names for the result. */
	static String render(String alias, String result, JiraWebActionSupport action) throws Exception
	{
		Host host = StartedHost.get();
		StringWriter writer = new StringWriter();
		new ActionServlet(host, host.getComponent(HostVelocity.class)).render(alias, result, action, writer);
		return writer.toString();
	}

	/** Calls a member of the action that its command calls once the licence check has passed. */
	static Object call(Object action, String name) throws Exception
	{
		Class<?> type = action.getClass();
		while (type != null)
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterCount() == 0)
				{
					method.setAccessible(true);
					return method.invoke(action);
				}
			}
			type = type.getSuperclass();
		}
		throw new NoSuchMethodException(name);
	}

	private static HttpServletRequest request(Map<String, String[]> parameters)
	{
		Map<String, Object> attributes = new HashMap<>();
		HttpSession session = proxy(HttpSession.class, (name, args) -> switch (name)
		{
			case "getAttribute" -> attributes.get(args[0]);
			case "setAttribute" -> attributes.put((String) args[0], args[1]);
			case "removeAttribute" -> attributes.remove(args[0]);
			case "getAttributeNames" -> Collections.enumeration(attributes.keySet());
			default -> null;
		});
		return proxy(HttpServletRequest.class, (name, args) -> switch (name)
		{
			case "getParameter" -> parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
			case "getParameterValues" -> parameters.get(args[0]);
			case "getParameterMap" -> parameters;
			case "getParameterNames" -> Collections.enumeration(parameters.keySet());
			case "getSession" -> session;
			case "getContextPath" -> "";
			case "getMethod" -> "POST";
			default -> null;
		});
	}

	private static HttpServletResponse response()
	{
		StringWriter body = new StringWriter();
		return proxy(HttpServletResponse.class, (name, args) -> name.equals("getWriter") ? new PrintWriter(body) : null);
	}

	private interface Answer
	{
		Object answer(String name, Object[] args);
	}

	/** A servlet API object that answers the members a test request needs, and the default of its type for the others. */
	private static <T> T proxy(Class<T> type, Answer answer)
	{
		return type.cast(Proxy.newProxyInstance(Screens.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) ->
		{
			Object ret = answer.answer(method.getName(), args);
			if (ret == null && method.getReturnType() == boolean.class)
			{
				return false;
			}
			if (ret == null && (method.getReturnType() == int.class || method.getReturnType() == long.class))
			{
				return method.getReturnType() == int.class ? (Object) 0 : (Object) 0L;
			}
			return ret;
		}));
	}
}
