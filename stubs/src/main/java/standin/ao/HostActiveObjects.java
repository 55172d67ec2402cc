/* Stand-in host (stubs/): the ActiveObjects service over a net.java.ao EntityManager on an embedded H2 database file (placeholder: written by the ActiveObjects work). */
package standin.ao;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class HostActiveObjects implements ActiveObjects
{
	public HostActiveObjects(File databaseFile, String tablePrefix)
	{
	}

	/** Runs the upgrade tasks newer than the stored model version, in version order, and stores the newest. */
	public void upgrade(List<ActiveObjectsUpgradeTask> tasks)
	{
	}

	/** Runs the work in one transaction: committed when it returns, rolled back when it throws. */
	public <T> T inTransaction(Callable<T> work) throws Exception
	{
		return work.call();
	}

	public void close()
	{
	}

	@Override
	public void migrate(Class<? extends RawEntity<?>>... entities)
	{
	}

	@Override
	public void flushAll()
	{
	}

	@Override
	public void flush(RawEntity<?>... entities)
	{
	}

	@Override
	public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(RawEntity<?>... entities)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, Query query)
	{
		throw new UnsupportedOperationException();
	}
}
