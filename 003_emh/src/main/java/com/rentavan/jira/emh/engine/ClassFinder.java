package com.rentavan.jira.emh.engine;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Finds the classes of a package on the class path, in directories and in jars, through the class
 * loader that loaded the given superclass.
 */
public class ClassFinder
{
	private static final Logger LOG = Logger.getLogger(ClassFinder.class);

	/**
	 * @return the top-level classes directly in the package that extend (or implement) superclass,
	 *         the superclass itself left out; empty when the package is not on the class path
	 * @throws ClassNotFoundException when a class file of the package cannot be loaded
	 */
	public static List<Class<?>> getsubClassessOfSuperclass(String pkg, Class<?> superclass) throws ClassNotFoundException
	{
		ClassLoader loader = superclass.getClassLoader();
		if (loader == null)
		{
			loader = Thread.currentThread().getContextClassLoader();
		}
		String path = pkg.replace('.', '/');
		List<String> classNames = new ArrayList<String>();
		try
		{
			Enumeration<URL> resources = loader.getResources(path);
			while (resources.hasMoreElements())
			{
				URL url = resources.nextElement();
				if ("jar".equals(url.getProtocol()))
				{
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
					{
						String name = entries.nextElement().getName();
						if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0)
						{
							addClassName(classNames, pkg, name.substring(path.length() + 1));
						}
					}
				}
				else if ("file".equals(url.getProtocol()))
				{
					String[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).list();
					for (int i = 0; files != null && i < files.length; i++)
					{
						addClassName(classNames, pkg, files[i]);
					}
				}
			}
		}
		catch (IOException e)
		{
			LOG.error("Unable to read the class path for package " + pkg + ": " + e.getLocalizedMessage());
		}

		List<Class<?>> found = new ArrayList<Class<?>>();
		for (String className : classNames)
		{
			Class<?> aClass = Class.forName(className, false, loader);
			if (aClass != superclass && superclass.isAssignableFrom(aClass))
			{
				found.add(aClass);
			}
		}
		return found;
	}

	private static void addClassName(List<String> classNames, String pkg, String fileName)
	{
		if (fileName.endsWith(".class") && fileName.indexOf('$') < 0)
		{
			String className = pkg + "." + fileName.substring(0, fileName.length() - ".class".length());
			if (!classNames.contains(className))
			{
				classNames.add(className);
			}
		}
	}
}
