/* Host stand-in (stubs/): Jira's ComponentManager; only the members this plug-in calls. */
package com.atlassian.jira.component.pico;

public class ComponentManager
{
	private static final ComponentManager INSTANCE = new ComponentManager();

	private ComponentManager()
	{
	}

	public static ComponentManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A new instance of the class, built with the public constructor of most parameters that the dependencies
	 * given, or else the host's components, can all fill.
	 */
	public <T> T loadComponent(Class<T> componentClass, java.util.Collection<Object> dependencies)
	{
		java.lang.reflect.Constructor<?>[] constructors = componentClass.getConstructors();
		java.util.Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
		for (java.lang.reflect.Constructor<?> constructor : constructors)
		{
			Class<?>[] types = constructor.getParameterTypes();
			Object[] args = new Object[types.length];
			boolean filled = true;
			for (int i = 0; i < types.length && filled; i++)
			{
				for (Object dependency : dependencies)
				{
					if (types[i].isInstance(dependency))
					{
						args[i] = dependency;
						break;
					}
				}
				if (args[i] == null)
				{
					args[i] = com.atlassian.jira.component.ComponentAccessor.getComponent(types[i]);
				}
				filled = args[i] != null;
			}
			if (filled)
			{
				try
				{
					return componentClass.cast(constructor.newInstance(args));
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException("Unable to create " + componentClass.getName(), e);
				}
			}
		}
		throw new IllegalStateException("No constructor of " + componentClass.getName() + " can be filled");
	}
}
