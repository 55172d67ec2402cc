/* Host stand-in (stubs/): the OfBiz entity engine's GenericValue; only the members this plug-in calls. */
package org.ofbiz.core.entity;

public interface GenericValue
{
	String getString(String fieldName);

	Long getLong(String fieldName);

	Object get(String fieldName);

	java.util.List<GenericValue> getRelated(String relationName) throws GenericEntityException;
}
