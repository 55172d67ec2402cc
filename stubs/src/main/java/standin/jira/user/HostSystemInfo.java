/* Stand-in host (stubs/): Jira's SystemInfoUtils: the host's web server and its embedded H2 database file under home. */
package standin.jira.user;

import java.io.File;

import com.atlassian.jira.util.system.SystemInfoUtils;

public class HostSystemInfo implements SystemInfoUtils
{
	private final File fDatabase;

	public HostSystemInfo(File home)
	{
		fDatabase = new File(home, "database/jira");
	}

	@Override
	public String getAppServer()
	{
		return "Jetty " + org.eclipse.jetty.util.Jetty.VERSION;
	}

	@Override
	public String getDatabaseType()
	{
		return "h2";
	}

	@Override
	public String getDbDescriptorLabel()
	{
		return "Database file";
	}

	@Override
	public String getDbDescriptorValue()
	{
		return fDatabase.getAbsolutePath();
	}

	/** The embedded database is its own driver: both report the H2 driver's version. */
	@Override
	public DatabaseMetaData getDatabaseMetaData()
	{
		org.h2.Driver driver = new org.h2.Driver();
		String version = driver.getMajorVersion() + "." + driver.getMinorVersion();
		return new DatabaseMetaData()
		{
			@Override
			public String getDatabaseProductVersion()
			{
				return version;
			}

			@Override
			public String getDriverName()
			{
				return "H2 JDBC Driver";
			}

			@Override
			public String getDriverVersion()
			{
				return version;
			}
		};
	}
}
