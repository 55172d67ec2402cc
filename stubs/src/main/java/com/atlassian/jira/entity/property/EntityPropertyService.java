/* Host stand-in (stubs/): Jira's EntityPropertyService; only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

import java.util.List;
import io.atlassian.fugue.Option;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;

public interface EntityPropertyService
{
	SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput);

	PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult propertyValidationResult);

	PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey);

	List<EntityProperty> getProperties(ApplicationUser user, Long entityId);

	/** A property to set: its JSON value and its key. */
	class PropertyInput
	{
		private final String propertyValue;
		private final String propertyKey;

		public PropertyInput(String propertyValue, String propertyKey)
		{
			this.propertyValue = propertyValue;
			this.propertyKey = propertyKey;
		}

		public String getPropertyValue()
		{
			return propertyValue;
		}

		public String getPropertyKey()
		{
			return propertyKey;
		}
	}

	interface SetPropertyValidationResult extends ServiceResult
	{
		boolean hasWarnings();
	}

	interface PropertyResult extends ServiceResult
	{
		boolean hasWarnings();

		/** The property, none when it is not set. */
		Option<EntityProperty> getEntityProperty();
	}
}
