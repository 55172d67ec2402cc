/* Host stand-in (stubs/): the Atlassian platform's ClassLoaderUtils; only the members this plug-in calls. */
package com.atlassian.core.util;

import java.io.InputStream;

public class ClassLoaderUtils
{
	private ClassLoaderUtils()
	{
	}

	/** The resource from the thread's context class loader, else from the calling class's; null when neither has it. */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass)
	{
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		InputStream in = context != null ? context.getResourceAsStream(resourceName) : null;
		if (in == null && callingClass != null)
		{
			ClassLoader own = callingClass.getClassLoader();
			in = own != null ? own.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
		}
		return in;
	}

	/** The class from the thread's context class loader, else from the calling class's. */
	public static Class<?> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException
	{
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null)
		{
			try
			{
				return context.loadClass(className);
			}
			catch (ClassNotFoundException e)
			{
				// fall through to the calling class's loader
			}
		}
		return Class.forName(className, true, callingClass.getClassLoader());
	}
}
