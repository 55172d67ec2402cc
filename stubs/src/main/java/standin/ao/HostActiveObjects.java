/* Stand-in host (stubs/): the ActiveObjects service, a net.java.ao EntityManager on an embedded H2 database file, its tables and columns named as the plug-in's own SQL names them (AO_78C957_TABLE_NAME, COLUMN_NAME), with the plug-in's transactions and upgrade tasks. */
package standin.ao;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.Transaction;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

public class HostActiveObjects implements ActiveObjects
{
	private static final Logger LOG = Logger.getLogger(HostActiveObjects.class);

	/** The host's own table: the model version of the entities under each table prefix. */
	private static final String MODEL_VERSION_TABLE = "HOST_AO_MODEL_VERSION";

	private final String fTablePrefix;
	private final JdbcConnectionPool fPool;
	private final EntityManager fEntityManager;
	private final ThreadLocal<Boolean> fInTransaction = new ThreadLocal<>();

	/** Opens (or creates) the database at the file path given without extension, its tables named TABLEPREFIX_NAME. */
	public HostActiveObjects(File databaseFile, String tablePrefix)
	{
		fTablePrefix = tablePrefix;
		// The tables live in an embedded H2 file of the host's home here, not in the database Jira
		// itself runs on.
		fPool = JdbcConnectionPool.create("jdbc:h2:file:" + databaseFile.getAbsolutePath() + ";LOCK_TIMEOUT=10000;NON_KEYWORDS=DEFAULT,KEY,VALUE,REGEXP", "sa", "");
		DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DisposableDataSource.class },
				(proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(fPool, args));
		NameConverters names = new NameConverters()
		{
			// Every entity gets the one prefix given to the constructor, while Jira's
			// ActiveObjects derives a separate prefix for each plug-in.
			private final TableNameConverter fTables = new AtlassianTableNameConverter(name -> fTablePrefix + "_" + name);
			private final FieldNameConverter fFields = new AtlassianFieldNameConverter();
			private final SequenceNameConverter fSequences = new AtlassianSequenceNameConverter();
			private final TriggerNameConverter fTriggers = new AtlassianTriggerNameConverter();
			private final IndexNameConverter fIndexes = new AtlassianIndexNameConverter();
			private final UniqueNameConverter fUniques = new AtlassianUniqueNameConverter();

			public TableNameConverter getTableNameConverter()
			{
				return fTables;
			}

			public FieldNameConverter getFieldNameConverter()
			{
				return fFields;
			}

			public SequenceNameConverter getSequenceNameConverter()
			{
				return fSequences;
			}

			public TriggerNameConverter getTriggerNameConverter()
			{
				return fTriggers;
			}

			public IndexNameConverter getIndexNameConverter()
			{
				return fIndexes;
			}

			public UniqueNameConverter getUniqueNameConverter()
			{
				return fUniques;
			}
		};
		fEntityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration()
		{
			public boolean useWeakCache()
			{
				return false;
			}

			public NameConverters getNameConverters()
			{
				return names;
			}

			public SchemaConfiguration getSchemaConfiguration()
			{
				return (tableName, caseSensitive) -> tableName.toUpperCase().startsWith(fTablePrefix.toUpperCase() + "_");
			}

			public EntityInfoResolverFactory getEntityInfoResolverFactory()
			{
				return new CachingEntityInfoResolverFactory();
			}
		});
	}

	/** Runs the upgrade tasks newer than the stored model version, in version order, and stores the newest. */
	public void upgrade(List<ActiveObjectsUpgradeTask> tasks)
	{
		List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
		sorted.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
		ModelVersion current = getModelVersion();
		for (ActiveObjectsUpgradeTask task : sorted)
		{
			if (task.getModelVersion().isNewerThan(current))
			{
				LOG.info("Upgrade task " + task.getClass().getName() + " from model version " + current + " to " + task.getModelVersion());
				task.upgrade(current, this);
				current = task.getModelVersion();
				setModelVersion(current);
			}
		}
	}

	private ModelVersion getModelVersion()
	{
		return withConnection(c -> {
			try (PreparedStatement statement = c.prepareStatement("SELECT MODEL_VERSION FROM " + MODEL_VERSION_TABLE + " WHERE TABLE_PREFIX = ?"))
			{
				statement.setString(1, fTablePrefix);
				try (ResultSet rs = statement.executeQuery())
				{
					return ModelVersion.valueOf(rs.next() ? rs.getString(1) : null);
				}
			}
		});
	}

	private void setModelVersion(ModelVersion version)
	{
		withConnection(c -> {
			try (PreparedStatement statement = c.prepareStatement("MERGE INTO " + MODEL_VERSION_TABLE + " (TABLE_PREFIX, MODEL_VERSION) KEY (TABLE_PREFIX) VALUES (?, ?)"))
			{
				statement.setString(1, fTablePrefix);
				statement.setString(2, version.toString());
				return statement.executeUpdate();
			}
		});
	}

	private interface ConnectionWork<T>
	{
		T run(Connection c) throws SQLException;
	}

	private <T> T withConnection(ConnectionWork<T> work)
	{
		try (Connection c = fPool.getConnection())
		{
			try (PreparedStatement statement = c.prepareStatement("CREATE TABLE IF NOT EXISTS " + MODEL_VERSION_TABLE
					+ " (TABLE_PREFIX VARCHAR(64) PRIMARY KEY, MODEL_VERSION VARCHAR(32) NOT NULL)"))
			{
				statement.execute();
			}
			return work.run(c);
		}
		catch (SQLException e)
		{
			throw new ActiveObjectsException(e);
		}
	}

	/**
	 * Runs the work in one transaction: committed when it returns, rolled back when it throws. A call inside another
	 * joins the outer transaction.
	 */
	public <T> T inTransaction(Callable<T> work) throws Exception
	{
		if (fInTransaction.get() != null)
		{
			return work.call();
		}
		fInTransaction.set(Boolean.TRUE);
		try
		{
			return new Transaction<T>(fEntityManager)
			{
				@Override
				protected T run()
				{
					try
					{
						return work.call();
					}
					catch (RuntimeException e)
					{
						throw e;
					}
					catch (Exception e)
					{
						throw new WorkException(e);
					}
				}
			}.execute();
		}
		catch (WorkException e)
		{
			throw (Exception) e.getCause();
		}
		finally
		{
			fInTransaction.remove();
		}
	}

	/** Carries a checked exception of the work out of the transaction. */
	private static class WorkException extends RuntimeException
	{
		WorkException(Exception cause)
		{
			super(cause);
		}
	}

	/** A connection to the database, for facts about it (the caller closes it). */
	public Connection getConnection() throws SQLException
	{
		return fPool.getConnection();
	}

	public void close()
	{
		fEntityManager.getProvider().dispose();
		fPool.dispose();
	}

	private interface SqlWork<T>
	{
		T run() throws SQLException;
	}

	private static <T> T sql(SqlWork<T> work)
	{
		try
		{
			return work.run();
		}
		catch (SQLException e)
		{
			throw new ActiveObjectsException(e);
		}
	}

	@Override
	public void migrate(Class<? extends RawEntity<?>>... entities)
	{
		sql(() -> {
			fEntityManager.migrate(entities);
			return null;
		});
	}

	@Override
	public void flushAll()
	{
		fEntityManager.flushAll();
	}

	@Override
	public void flush(RawEntity<?>... entities)
	{
		fEntityManager.flush(entities);
	}

	@Override
	public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys)
	{
		return sql(() -> fEntityManager.get(type, keys));
	}

	@Override
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key)
	{
		return sql(() -> fEntityManager.get(type, key));
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
	{
		return sql(() -> fEntityManager.create(type, params));
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params)
	{
		return sql(() -> fEntityManager.create(type, params));
	}

	@Override
	public void delete(RawEntity<?>... entities)
	{
		sql(() -> {
			fEntityManager.delete(entities);
			return null;
		});
	}

	@Override
	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters)
	{
		return sql(() -> fEntityManager.deleteWithSQL(type, criteria, parameters));
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type)
	{
		return sql(() -> fEntityManager.find(type));
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters)
	{
		return sql(() -> fEntityManager.find(type, criteria, parameters));
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query)
	{
		return sql(() -> fEntityManager.find(type, query));
	}

	@Override
	public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback)
	{
		sql(() -> {
			fEntityManager.stream(type, query, streamCallback);
			return null;
		});
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type)
	{
		return sql(() -> fEntityManager.count(type));
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters)
	{
		return sql(() -> fEntityManager.count(type, criteria, parameters));
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, Query query)
	{
		return sql(() -> fEntityManager.count(type, query));
	}
}
