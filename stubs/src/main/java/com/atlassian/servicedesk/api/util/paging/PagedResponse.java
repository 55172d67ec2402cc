/* Host stand-in (stubs/): the service management app's PagedResponse; only the members this plug-in calls. */
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;
import java.util.Optional;

public interface PagedResponse<T> extends Iterable<T>
{
	Optional<T> findFirst();

	boolean hasNextPage();

	PagedRequest getPagedRequest();

	int size();

	List<T> getResults();
}
