/* Stand-in host (stubs/): Jira's custom fields, created at run time and held in memory: the types Jira ships and those the plug-ins' customfield-type modules add, their searchers and configuration schemes; values are stored on the issues. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.customfield.CreateValidationResult;
import com.atlassian.jira.bc.customfield.CustomFieldDefinition;
import com.atlassian.jira.bc.customfield.CustomFieldService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.searchers.TextSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import standin.plugin.HostModuleDescriptor;

public class HostCustomFields implements CustomFieldManager, CustomFieldService, FieldConfigSchemeManager, CustomFieldValuePersister
{
	private final IssueServices fServices;
	private final List<CustomFieldType<?, ?>> fSystemTypes = HostCustomFieldType.systemTypes();
	/** The plug-ins' types by their complete module key, each made once. */
	private final Map<String, CustomFieldType<?, ?>> fPluginTypes = new ConcurrentHashMap<>();
	private final List<HostCustomField> fFields = new CopyOnWriteArrayList<>();
	private final AtomicLong fNextId = new AtomicLong(10000);

	HostCustomFields(IssueServices services)
	{
		fServices = services;
	}

	/** A searcher of custom field values; text searchers match text clauses. */
	static class HostSearcher implements CustomFieldSearcher
	{
		private final String fKey;

		HostSearcher(String key)
		{
			fKey = HostCustomFieldType.SYSTEM_KEY_PREFIX + key;
		}

		public String getKey()
		{
			return fKey;
		}

		@Override
		public String toString()
		{
			return fKey;
		}
	}

	static class HostTextSearcher extends HostSearcher implements TextSearcher
	{
		HostTextSearcher()
		{
			super("textsearcher");
		}
	}

	// CustomFieldManager

	@Override
	public CustomField getCustomFieldObject(Long id)
	{
		for (HostCustomField field : fFields)
		{
			if (field.getIdAsLong().equals(id))
			{
				return field;
			}
		}
		return null;
	}

	@Override
	public CustomField getCustomFieldObject(String id)
	{
		if (id == null)
		{
			return null;
		}
		String number = id.startsWith("customfield_") ? id.substring("customfield_".length()) : id;
		try
		{
			return getCustomFieldObject(Long.valueOf(number));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public CustomField getCustomFieldObjectByName(String name)
	{
		Collection<CustomField> found = getCustomFieldObjectsByName(name);
		return found.isEmpty() ? null : found.iterator().next();
	}

	@Override
	public Collection<CustomField> getCustomFieldObjectsByName(String name)
	{
		List<CustomField> ret = new ArrayList<>();
		for (HostCustomField field : fFields)
		{
			if (field.getName().equals(name))
			{
				ret.add(field);
			}
		}
		return ret;
	}

	@Override
	public List<CustomField> getCustomFieldObjects()
	{
		return new ArrayList<>(fFields);
	}

	/** The fields that apply to the issue's project and type. */
	@Override
	public List<CustomField> getCustomFieldObjects(Issue issue)
	{
		List<CustomField> ret = new ArrayList<>();
		for (HostCustomField field : fFields)
		{
			if (field.getRelevantConfig(new IssueContextImpl(issue.getProjectId(), issue.getIssueTypeId())) != null)
			{
				ret.add(field);
			}
		}
		return ret;
	}

	@Override
	public boolean exists(String id)
	{
		return getCustomFieldObject(id) != null;
	}

	@Override
	public boolean isCustomField(String id)
	{
		return id != null && id.startsWith("customfield_");
	}

	@Override
	public List<CustomFieldType<?, ?>> getCustomFieldTypes()
	{
		List<CustomFieldType<?, ?>> ret = new ArrayList<>(fSystemTypes);
		PluginAccessor accessor = ComponentAccessor.getPluginAccessor();
		if (accessor != null)
		{
			for (HostModuleDescriptor descriptor : accessor.getEnabledModuleDescriptorsByClass(HostModuleDescriptor.class))
			{
				if ("customfield-type".equals(descriptor.getType()))
				{
					ret.add(fPluginTypes.computeIfAbsent(descriptor.getCompleteKey(), key -> createPluginType(key, descriptor)));
				}
			}
		}
		return ret;
	}

	private static CustomFieldType<?, ?> createPluginType(String key, HostModuleDescriptor descriptor)
	{
		CustomFieldType<?, ?> type = (CustomFieldType<?, ?>) descriptor.getModule();
		if (type instanceof AbstractMultiCFType)
		{
			String name = descriptor.getElement().attributeValue("name");
			String description = descriptor.getElement().elementTextTrim("description");
			((AbstractMultiCFType<?>) type).init(key, name, description != null ? description : name);
		}
		return type;
	}

	@Override
	public CustomFieldType<?, ?> getCustomFieldType(String key)
	{
		for (CustomFieldType<?, ?> type : getCustomFieldTypes())
		{
			if (type.getKey().equals(key))
			{
				return type;
			}
		}
		// Throws on an unknown key, where Jira's manager gives null. validateCreate counts on this
		// throw to report a bad type.
		throw new IllegalArgumentException("No custom field type of key " + key);
	}

	/** A text searcher for the text types, a searcher of exact values for the others. */
	@Override
	public List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType<?, ?> type)
	{
		List<CustomFieldSearcher> ret = new ArrayList<>();
		if (type instanceof HostCustomFieldType && ((HostCustomFieldType) type).isText())
		{
			ret.add(new HostTextSearcher());
		}
		ret.add(new HostSearcher("exactsearcher"));
		return ret;
	}

	@Override
	public CustomFieldSearcher getDefaultSearcher(CustomFieldType<?, ?> type)
	{
		return getCustomFieldSearchers(type).get(0);
	}

	/** A new field of the type in the given contexts; the stand-in's fields apply to every issue type. */
	@Override
	public CustomField createCustomField(String fieldName, String description, CustomFieldType<?, ?> fieldType, CustomFieldSearcher customFieldSearcher,
			List<JiraContextNode> contexts, List<IssueType> issueTypes)
	{
		HostCustomField field = new HostCustomField(fNextId.getAndIncrement(), fieldName, description, fieldType, customFieldSearcher, contexts);
		fFields.add(field);
		return field;
	}

	// CustomFieldService

	/** A validated custom field definition. */
	static final class ValidDefinition implements CreateValidationResult
	{
		private final CustomFieldDefinition fDefinition;
		private final CustomFieldType<?, ?> fType;

		ValidDefinition(CustomFieldDefinition definition, CustomFieldType<?, ?> type)
		{
			fDefinition = definition;
			fType = type;
		}
	}

	@Override
	public ServiceOutcome<CreateValidationResult> validateCreate(ApplicationUser user, CustomFieldDefinition definition)
	{
		// The user is ignored, so no administrator permission is required, unlike Jira's service.
		// Only the name and the type key are checked.
		ErrorCollection errors = new SimpleErrorCollection();
		if (definition.getName() == null || definition.getName().trim().isEmpty())
		{
			errors.addError("name", "You must specify a name for this custom field.");
		}
		CustomFieldType<?, ?> type = null;
		try
		{
			type = getCustomFieldType(definition.getCfType());
		}
		catch (IllegalArgumentException e)
		{
			errors.addError("cfType", "Invalid field type specified.");
		}
		return new ServiceOutcomeImpl<>(errors, errors.hasAnyErrors() ? null : new ValidDefinition(definition, type));
	}

	@Override
	public ServiceOutcome<CustomField> create(CreateValidationResult validationResult)
	{
		ValidDefinition valid = (ValidDefinition) validationResult;
		// The definition's searcher, contexts and issue types are ignored. Each field made here
		// gets the type's default searcher and the global context, where Jira's service uses the
		// ones the definition names.
		return ServiceOutcomeImpl.ok(createCustomField(valid.fDefinition.getName(), valid.fDefinition.getDescription(), valid.fType,
				getDefaultSearcher(valid.fType), List.of(GlobalIssueContext.getInstance()), List.of()));
	}

	// FieldConfigSchemeManager

	@Override
	public FieldConfigScheme createDefaultScheme(CustomField field, List<JiraContextNode> contexts)
	{
		HostFieldConfigScheme scheme = new HostFieldConfigScheme("Default Configuration Scheme for " + field.getName(), contexts);
		((HostCustomField) field).addScheme(scheme);
		return scheme;
	}

	// CustomFieldValuePersister

	/** The values the issue holds for the field, one a row. */
	@Override
	public List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type)
	{
		// The persistence type is ignored, so every value the issue holds for the field is
		// returned, where Jira's persister returns only the rows of that type.
		List<Object> ret = new ArrayList<>();
		HostIssue issue = fServices.getIssueManager().getHostIssue(issueId);
		Object value = issue != null ? issue.getCustomFieldValues().get(field.getIdAsLong()) : null;
		if (value instanceof Collection)
		{
			ret.addAll((Collection<?>) value);
		}
		else if (value != null)
		{
			ret.add(value);
		}
		return ret;
	}
}
