package com.rentavan.jira.emh.api;

import java.util.List;
import java.util.Map;

/**
 * Interface for Project Mapper Utilities
 *
 */
public interface IJEMHProjectMapperUtils {
	/**
	 * Implements the end user portion of the outgoing project lookup by
	 * checking result maps to determine destination project keys
	 * <b>as known to the end user</b>.
	 * <p>
	 * IMPORTANT: The name for the key map entry is "projectKey"
	 *
	 * @param resultMaps result maps that may have a mapping to a destination project key ("projectKey")
	 * @return A list of maps seeded with a "projectKey" key representing the corresponding destination
	 * project keys. Note that the user need not understand which domain mode they are running in but will need to be careful
	 * of the possibilities that all or some of the projects returned may not actually exist.
	 */
	public List<Map<String,Object>> findProjectKeyForResultMaps(List<Map<String, Object>> resultMaps);

	/**
	 * Provided as a proxy for the Context Lookups given that there are some occasions when get issue attributes may contain a default project key.
	 * <p>
	 * e.g. in the context of outgoing sendMessage processing
	 * <p>
	 * The intent of this method is to be called <b>before</b> checking for any potential exceptions thrown by get findProjectKeyForResultMaps
	 *
	 * @param resultMaps list of result maps to apply the rules to
	 */
	public List<Map<String, Object>> applyProjectMappingDomainRulesToResultMaps(List<Map<String, Object>> resultMaps);
}
