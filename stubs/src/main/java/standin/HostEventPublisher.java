/* Stand-in host (stubs/): the event library's EventPublisher: listeners register, and each event reaches their @EventListener methods that take its type, on the publishing thread; a user event reaches the user event listeners registered (Jira's listeners of the older kind) at the method of its type. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.event.user.UserEventListener;

public class HostEventPublisher implements EventPublisher
{
	private static final Logger LOG = Logger.getLogger(HostEventPublisher.class);

	private final List<Object> fListeners = new CopyOnWriteArrayList<>();

	@Override
	public void register(Object listener)
	{
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	@Override
	public void unregister(Object listener)
	{
		fListeners.remove(listener);
	}

	public void publish(Object event)
	{
		for (Object listener : fListeners)
		{
			if (event instanceof UserEvent && listener instanceof UserEventListener)
			{
				dispatch((UserEvent) event, (UserEventListener) listener);
			}
			for (Method method : listener.getClass().getMethods())
			{
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.invoke(listener, event);
					}
					catch (InvocationTargetException e)
					{
						LOG.error("Listener " + listener.getClass().getName() + "." + method.getName() + " failed on " + event, e.getCause());
					}
					catch (IllegalAccessException e)
					{
						LOG.error("Listener " + listener.getClass().getName() + "." + method.getName() + " not callable", e);
					}
				}
			}
		}
	}

	/** The user event types as Jira numbers them: signup, created, forgot password, forgot username, cannot change password. */
	private static void dispatch(UserEvent event, UserEventListener listener)
	{
		try
		{
			switch (event.getEventType())
			{
			case 0:
				listener.userSignup(event);
				break;
			case 1:
				listener.userCreated(event);
				break;
			case 2:
				listener.userForgotPassword(event);
				break;
			case 3:
				listener.userForgotUsername(event);
				break;
			case 4:
				listener.userCannotChangePassword(event);
				break;
			default:
				LOG.warn("No user event of type " + event.getEventType());
			}
		}
		catch (RuntimeException e)
		{
			LOG.error("User event listener " + listener.getClass().getName() + " failed on type " + event.getEventType(), e);
		}
	}
}
