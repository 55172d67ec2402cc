/* Host stand-in (stubs/): the ActiveObjects service's ContextClassLoaderThreadFactory; only the members this plug-in calls. */
package com.atlassian.activeobjects.spi;

public class ContextClassLoaderThreadFactory implements java.util.concurrent.ThreadFactory
{
	private final ClassLoader fContextClassLoader;

	public ContextClassLoaderThreadFactory(ClassLoader contextClassLoader)
	{
		fContextClassLoader = contextClassLoader;
	}

	/**
	 * A new thread running r, with the class loader given as its context class loader.
	 */
	public Thread newThread(Runnable r)
	{
		Thread thread = new Thread(r);
		thread.setContextClassLoader(fContextClassLoader);
		return thread;
	}
}
