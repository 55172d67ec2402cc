/* Host stand-in (stubs/): Jira's OfBizDelegator; only the members this plug-in calls. */
package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator
{
	List<GenericValue> findByAnd(String entityName, Map<String, ?> fields);
}
