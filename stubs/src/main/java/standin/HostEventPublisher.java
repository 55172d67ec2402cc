/* Stand-in host (stubs/): the event library's EventPublisher: listeners register, and each event reaches their @EventListener methods that take its type, on the publishing thread. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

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
}
