/* Stand-in host (stubs/): Jira's entity properties (JSON values under a key on an issue or a comment), in memory, and the issue and comment property services over them. */
package standin.jira.issue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.atlassian.fugue.Option;

public class HostEntityProperties implements JsonEntityPropertyManager
{
	private final IssueServices fServices;
	/** Entity name and id to the entity's properties by key. */
	private final Map<String, Map<String, String>> fProperties = new ConcurrentHashMap<>();

	HostEntityProperties(IssueServices services)
	{
		fServices = services;
	}

	private Map<String, String> of(String entityName, Long entityId)
	{
		return fProperties.computeIfAbsent(entityName + ":" + entityId, key -> new TreeMap<>());
	}

	private static EntityProperty property(String key, String json)
	{
		return new EntityProperty()
		{
			@Override
			public String getKey()
			{
				return key;
			}

			@Override
			public String getValue()
			{
				return json;
			}
		};
	}

	@Override
	public boolean exists(String entityName, Long entityId, String key)
	{
		return get(entityName, entityId, key) != null;
	}

	@Override
	public EntityProperty get(String entityName, Long entityId, String key)
	{
		Map<String, String> properties = of(entityName, entityId);
		synchronized (properties)
		{
			String json = properties.get(key);
			return json != null ? property(key, json) : null;
		}
	}

	/** Sets the property; when dispatchEvent, the event the function makes for the user is raised. */
	@Override
	public void put(ApplicationUser user, String entityName, Long entityId, String key, String json, Function<ApplicationUser, ?> eventFunction,
			boolean dispatchEvent)
	{
		Map<String, String> properties = of(entityName, entityId);
		synchronized (properties)
		{
			properties.put(key, json);
		}
		if (dispatchEvent && eventFunction != null)
		{
			fServices.publish(eventFunction.apply(user));
		}
	}

	List<EntityProperty> getAll(String entityName, Long entityId)
	{
		List<EntityProperty> ret = new ArrayList<>();
		Map<String, String> properties = of(entityName, entityId);
		synchronized (properties)
		{
			for (Map.Entry<String, String> property : properties.entrySet())
			{
				ret.add(property(property.getKey(), property.getValue()));
			}
		}
		return ret;
	}

	/** The property service of one kind of entity: values must be JSON, keys at most 255 characters, on an entity that exists. */
	abstract static class PropertyService implements EntityPropertyService
	{
		private final IssueServices fServices;
		private final String fEntityName;

		PropertyService(IssueServices services, String entityName)
		{
			fServices = services;
			fEntityName = entityName;
		}

		abstract boolean exists(Long entityId);

		@Override
		public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput)
		{
			// The user is ignored, so no edit permission on the entity is checked, unlike Jira's
			// property services.
			ErrorCollection errors = new SimpleErrorCollection();
			if (entityId == null || !exists(entityId))
			{
				errors.addErrorMessage("The entity " + entityId + " does not exist.");
			}
			if (propertyInput.getPropertyKey() == null || propertyInput.getPropertyKey().isEmpty() || propertyInput.getPropertyKey().length() > 255)
			{
				errors.addErrorMessage("The property key must be between 1 and 255 characters long.");
			}
			try
			{
				new ObjectMapper().readTree(propertyInput.getPropertyValue());
			}
			catch (IOException | RuntimeException e)
			{
				errors.addErrorMessage("The property value must be valid JSON: " + e.getMessage());
			}
			return new Outcome(errors, entityId, propertyInput);
		}

		@Override
		public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult propertyValidationResult)
		{
			Outcome valid = (Outcome) propertyValidationResult;
			if (!valid.isValid())
			{
				return valid;
			}
			fServices.getProperties().put(user, fEntityName, valid.fEntityId, valid.fInput.getPropertyKey(), valid.fInput.getPropertyValue(), null, false);
			return getProperty(user, valid.fEntityId, valid.fInput.getPropertyKey());
		}

		@Override
		public PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey)
		{
			// Neither the entity's existence nor the user's permission to see it is checked. A
			// missing entity gives an empty result with no errors, where Jira's services report an
			// error.
			Outcome ret = new Outcome(new SimpleErrorCollection(), entityId, null);
			ret.fProperty = fServices.getProperties().get(fEntityName, entityId, propertyKey);
			return ret;
		}

		@Override
		public List<EntityProperty> getProperties(ApplicationUser user, Long entityId)
		{
			return fServices.getProperties().getAll(fEntityName, entityId);
		}
	}

	/** A validated property input, or the property read. */
	static final class Outcome extends HostResult implements EntityPropertyService.SetPropertyValidationResult, EntityPropertyService.PropertyResult
	{
		private final Long fEntityId;
		private final EntityPropertyService.PropertyInput fInput;
		private EntityProperty fProperty;

		Outcome(ErrorCollection errors, Long entityId, EntityPropertyService.PropertyInput input)
		{
			super(errors);
			fEntityId = entityId;
			fInput = input;
		}

		@Override
		public boolean hasWarnings()
		{
			return false;
		}

		@Override
		public Option<EntityProperty> getEntityProperty()
		{
			return Option.option(fProperty);
		}
	}

	/** The properties of issues. */
	static final class IssueProperties extends PropertyService implements IssuePropertyService
	{
		private final IssueServices fServices;

		IssueProperties(IssueServices services)
		{
			super(services, EntityPropertyType.ISSUE_PROPERTY.getDbEntityName());
			fServices = services;
		}

		@Override
		boolean exists(Long entityId)
		{
			return fServices.getIssueManager().getHostIssue(entityId) != null;
		}
	}

	/** The properties of comments. */
	static final class CommentProperties extends PropertyService implements CommentPropertyService
	{
		private final IssueServices fServices;

		CommentProperties(IssueServices services)
		{
			super(services, HostComments.COMMENT_PROPERTY);
			fServices = services;
		}

		@Override
		boolean exists(Long entityId)
		{
			return fServices.getComments().getCommentById(entityId) != null;
		}
	}
}
