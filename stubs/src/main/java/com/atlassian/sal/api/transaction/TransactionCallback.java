/* Host stand-in (stubs/): SAL's TransactionCallback, the work run inside a transaction (ActiveObjects.executeInTransaction). */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T>
{
	T doInTransaction();
}
