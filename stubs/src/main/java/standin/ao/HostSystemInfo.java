/* Stand-in host (stubs/): Jira's SystemInfoUtils, facts about the server and its database: the host's web server and its embedded H2 database, as JDBC reports it. */
package standin.ao;

import java.sql.Connection;
import java.sql.SQLException;

import com.atlassian.jira.util.system.SystemInfoUtils;

public class HostSystemInfo implements SystemInfoUtils
{
	private final HostActiveObjects fActiveObjects;

	public HostSystemInfo(HostActiveObjects activeObjects)
	{
		fActiveObjects = activeObjects;
	}

	@Override
	public String getAppServer()
	{
		return "Jetty " + org.eclipse.jetty.util.Jetty.VERSION;
	}

	@Override
	public String getDatabaseType()
	{
		// Fixed at "h2" in this stub, whatever database the connection reaches, unlike Jira, which
		// reports the type of the database it is configured with.
		return "h2";
	}

	@Override
	public String getDbDescriptorLabel()
	{
		return "Database URL";
	}

	@Override
	public String getDbDescriptorValue()
	{
		try (Connection c = fActiveObjects.getConnection())
		{
			return c.getMetaData().getURL();
		}
		catch (SQLException e)
		{
			return e.getMessage();
		}
	}

	@Override
	public SystemInfoUtils.DatabaseMetaData getDatabaseMetaData() throws SQLException
	{
		try (Connection c = fActiveObjects.getConnection())
		{
			java.sql.DatabaseMetaData m = c.getMetaData();
			String version = m.getDatabaseProductVersion();
			String driver = m.getDriverName();
			String driverVersion = m.getDriverVersion();
			return new SystemInfoUtils.DatabaseMetaData()
			{
				@Override
				public String getDatabaseProductVersion()
				{
					return version;
				}

				@Override
				public String getDriverName()
				{
					return driver;
				}

				@Override
				public String getDriverVersion()
				{
					return driverVersion;
				}
			};
		}
	}
}
