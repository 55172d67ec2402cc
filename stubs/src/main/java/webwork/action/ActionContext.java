/* Host stand-in (stubs/): the webwork action framework's ActionContext, the per-thread context of the action being run; only the members this plug-in calls. */
package webwork.action;

import java.util.HashMap;
import java.util.Map;

public class ActionContext
{
	public static final String SESSION = "webwork.action.ActionContext.session";

	private static final ThreadLocal<ActionContext> CONTEXT = ThreadLocal.withInitial(ActionContext::new);

	private final Map<String, Object> table = new HashMap<>();

	/** The context of the current thread; the stand-in host fills it before it runs an action. */
	public static ActionContext getContext()
	{
		return CONTEXT.get();
	}

	/** Sets the context of the current thread (null: a fresh one); the stand-in host sets one for each action it runs. */
	public static void setContext(ActionContext context)
	{
		if (context == null)
		{
			CONTEXT.remove();
		}
		else
		{
			CONTEXT.set(context);
		}
	}

	public Object get(String key)
	{
		return table.get(key);
	}

	public void put(String key, Object value)
	{
		table.put(key, value);
	}

	/** The HTTP session's attributes as a map (created empty on first use). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getSession()
	{
		Map<String, Object> session = (Map<String, Object>) getContext().get(SESSION);
		if (session == null)
		{
			session = new HashMap<>();
			getContext().put(SESSION, session);
		}
		return session;
	}
}
