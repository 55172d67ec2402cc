/*
 * Serves the project-mapping pages as a JSON REST resource under /projectMapping, turning HTTP
 * requests into reads and writes of a profile's project mappings and their script, group, domain
 * and keyword rules. Form lookups resolve a project key through the Jira ProjectManager and return
 * issue types, priorities, request types or group names, and the key "(none)" falls back to the
 * instance-wide lists. Reads use either the cached ProfileBean from the cache manager or the
 * Active Objects entities from fAos, while writes go through fAos or a config entity's own save.
 * Every endpoint calls isAuthorized() from the base resource and, except the script evaluation
 * endpoint, answers 401 at once when it fails. The evaluation endpoint builds a full profile
 * runtime from a stored test email and runs a script against it.
 */
package com.rentavan.jira.emh.rest.ui.projectmapping;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingListBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.api.pm.CustomFieldResult;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.rest.ui.model.IssueTypeBean;
import com.rentavan.jira.emh.rest.ui.model.ListEntity;
import com.rentavan.jira.emh.rest.ui.model.PriorityBean;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessageType;
import com.rentavan.jira.emh.rest.ui.model.form.FormResult;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProjectMappingService;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.Session;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is meant to interface with the UI for JEMH configuration.
 *
 */
@Path("/projectMapping")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class ProjectMappingResource extends AbstractJEMHResource
{
	private static final Logger LOG = LoggerFactory
		.getLogger(ProjectMappingResource.class);

	// Used with String.matches, so the whole value must be digits with an optional leading minus:
	// "12" and "-3" pass, while "+5", " 7" or "1.5" fail and the caller keeps 0.
	private static final String NUMBER_REGEX = "\\d+|-\\d+";
	// Placeholder project key, compared ignoring case, that makes the issue type and priority
	// lookups return the instance-wide lists when no project is chosen.
	private static final String NONE_OPTION = "(none)";

	// Taken from ComponentAccessor in the constructor rather than injected. It turns project keys
	// into Project objects and tests whether a mapping's key still names a project.
	private final ProjectManager fProjectManager;

	// Validates and creates mappings, converts mapping beans to list beans and answers the
	// service-desk questions asked by the request-type endpoints.
	private final ProjectMappingService fProjectMappingService;
	// Gives the JSD API for request types and is also passed into the runtime configuration built
	// for script evaluation.
	private final APIAccessor fApiAccessor;

	// Provides the PrioritySchemeManager used to read the priorities a project's scheme allows.
	private final JiraStaticAccessor fJiraStaticAccessor;
	// Supplies the instance-wide issue type and priority lists returned for the "(none)" key.
	private final JiraDataAccessor fJiraDataAccessor;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHScriptEngineManager fScriptEngineManager;
	// Active Objects service: the source of profile, configuration and test-case entities and the
	// target of every rule creation and mapping deletion in this resource.
	private final IJEMHActiveObjectService fAos;
	private final JEMHDataService fJemhDataService;

	// Passed, together with the module factory, attachment fixer, audit trail manager and domain
	// rule resolver, only into the DefaultProfileBasedConfigImpl built for script evaluation.
	private final MessageMgrUtils fMessageMgrUtils;
	private final JEMHModuleFactory fJemhModuleFactory;
	// Holds cached ProfileBean copies of profiles; the listing, info, evaluation and rule-creation
	// paths read from it instead of from the Active Objects entities.
	private final IJEMHCacheManager fCacheManager;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final JemhStaticAccessor fJemhStaticAccessor;
	private final IJEMHDomainRuleResolver fDomainRuleResolver;
	private final ApplicationProperties fApplicationProperties;

	// Hands the shared services to AbstractJEMHResource, adding the permission manager from
	// ComponentAccessor, and keeps its own references for the endpoints. The Active Objects
	// service and the data accessor go both to the base class and into fields here.
	public ProjectMappingResource(
		IJEMHActiveObjectService jemhActiveObjectService,
		JEMHDataService jemhDataService, JiraDataAccessor jiraDataAccessor,
		@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
		@ComponentImport GlobalPermissionManager globalPermissionManager,
		@ComponentImport PluginLicenseManager pluginLicenseManager,
		ProjectMappingService projectMappingService,
		APIAccessor apiAccessor, MessageMgrUtils messageMgrUtils,
		JEMHModuleFactory moduleFactory, IJEMHCacheManager cacheManager,
		IJEMHAttachmentFixer jemhAttachmentFixer,
		IJEMHAuditTrailManager auditTrailManager,
		JemhStaticAccessor jemhStaticAccessor,
		IJEMHDomainRuleResolver domainRuleResolver,
		IJEMHGenericContextProvider contextProvider,
		IJEMHScriptEngineManager scriptEngineManager,
		IJEMHVelocityManager velocityManager,
		JiraStaticAccessor jiraStaticAccessor,
		@ComponentImport ApplicationProperties applicationProperties
	)
	{
		super(jemhActiveObjectService, jemhDataService, jiraDataAccessor,
			jiraAuthenticationContext, globalPermissionManager,
			ComponentAccessor.getPermissionManager(),
			pluginLicenseManager, velocityManager
		);
		fProjectManager = ComponentAccessor.getProjectManager();
		fProjectMappingService = projectMappingService;
		fApiAccessor = apiAccessor;
		fJiraStaticAccessor = jiraStaticAccessor;
		fJiraDataAccessor = jiraDataAccessor;
		fContextProvider = contextProvider;
		fScriptEngineManager = scriptEngineManager;
		fAos = jemhActiveObjectService;
		fJemhDataService = jemhDataService;
		fMessageMgrUtils = messageMgrUtils;
		fJemhModuleFactory = moduleFactory;
		fCacheManager = cacheManager;
		fAttachmentFixer = jemhAttachmentFixer;
		fAuditTrailManager = auditTrailManager;
		fJemhStaticAccessor = jemhStaticAccessor;
		fDomainRuleResolver = domainRuleResolver;
		fApplicationProperties = applicationProperties;

	}

	// Runs a script against a stored test email for a profile and returns a CustomFieldResult
	// carrying timings, console output and any failure text as JSON.
	@POST
	@Path("/cfdefault/evaluate")
	@RequiresXsrfCheck
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIssueTypesForProject(
		@Context HttpServletRequest hsr, @FormParam("atl_token") String atl_token,
		@FormParam("profileId") int profileId, //
		@FormParam("testCaseId") int testCaseId, //
		@FormParam("scriptLanguage") String scriptLanguage, //
		@FormParam("scriptEngine") String scriptEngine, //
		@FormParam("scriptContent") String script)
	{
		// The same check is made again and passed to evaluateCustomFieldDefault, which writes its
		// own refusal text into the result when it is false.
		boolean isAuthorized = isAuthorized();
		Response response = null;

		if(!isAuthorized)
		{
			response = Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();

		}

		// Starts with an empty result so the catch below has an object to hold failure text.
		CustomFieldResult result = new CustomFieldResult();

		try
		{
			// Runs the evaluation with this resource's JEMHSupport and a fresh report that only
			// receives the script engine's context additions.
			result = evaluateCustomFieldDefault(profileId, //
				testCaseId, //
				scriptLanguage, //
				scriptEngine, //
				script, //
				this.getJEMHSupport(), //
				new InboundMailProcessingReport(), //
				this.isAuthorized() //
			);

			// Answers 200 with the result even when the script failed, because
			// evaluateCustomFieldDefault records its exceptions in the result instead of throwing
			// them.
			response = Response.ok(result)
				.build();

		}
		catch(Exception e)
		{
			// Formats a failure the same way evaluateCustomFieldDefault does, as a prefixed
			// exception snippet.
			String exceptionMsg =
				"Script Execution failure: " + EMHStringUtils.getExceptionSnippet(e);
			result.setException(exceptionMsg);
		}

		return response;
	}

	// Lists the issue types of the project with the given key as IssueTypeBeans for the mapping
	// form. The key "(none)" returns every issue type the data accessor holds, and any other
	// unknown key gives 400.
	@GET
	@Path("/issueTypes/{projectKey}")
	@RequiresXsrfCheck
	public Response getIssueTypesForProject(@PathParam("projectKey") String projectKey)
	{

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// getProjectObjByKey gives null for an unknown key, which sends the request to the
		// "(none)" check below.
		Project matchingProject = fProjectManager.getProjectObjByKey(projectKey);
		if(matchingProject != null)
		{
			Collection<IssueType> issueTypes = matchingProject.getIssueTypes();

			// A project whose issue type collection is null is answered with 400 rather than with
			// an empty list.
			if(issueTypes != null)
			{
				List<IssueTypeBean> issueTypeBeans = issueTypes.stream()
					.map(IssueTypeBean::new)
					.collect(Collectors.toList());
				return Response.ok(issueTypeBeans).build();
			}
			else
			{
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

		}
		else
		{
			// Reached only when no project has this key, and compared ignoring case, so "(NONE)"
			// also selects the global list.
			if(projectKey.equalsIgnoreCase(NONE_OPTION))
			{

				Collection<IssueType> allIssueTypes = fJiraDataAccessor.getIssueTypes();
				List<IssueTypeBean> issueTypeBeans = allIssueTypes.stream()
					.map(IssueTypeBean::new)
					.collect(Collectors.toList());
				return Response.ok(issueTypeBeans).build();
			}
			else
			{
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

		}

	}

	// Returns the priorities the project's priority scheme allows, as PriorityBeans. "(none)"
	// returns the global priorities and any other unknown key gives 400.
	@GET
	@Path("/priorities/{projectKey}")
	@RequiresXsrfCheck
	public Response getPrioritiesForProject(@PathParam("projectKey") String projectKey)
	{

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}
		Project matchingProject = fProjectManager.getProjectObjByKey(projectKey);
		if(matchingProject != null)
		{

			// Walks from the project's scheme to its default field config, then to that config's
			// option ids, then to Priority objects, since getOptions works on a FieldConfig and
			// not on the scheme.
			PrioritySchemeManager psm = fJiraStaticAccessor.getPrioritySchemeManager();

			FieldConfig scheme =
				psm.getFieldConfigForDefaultMapping(psm.getScheme(matchingProject));

			Collection<Priority> possiblePriorities =
				psm.getPrioritiesFromIds(psm.getOptions(scheme));

			List<PriorityBean> priorityBeans = possiblePriorities.stream()
				.map(PriorityBean::new)
				.collect(Collectors.toList());

			return Response.ok(priorityBeans).build();
		}
		else
		{
			if(projectKey.equalsIgnoreCase(NONE_OPTION))
			{
				Collection<Priority> globalPriorities = fJiraDataAccessor.getPriorities();
				List<PriorityBean> priorityBeans = globalPriorities.stream()
					.map(PriorityBean::new)
					.collect(Collectors.toList());
				return Response.ok(priorityBeans).build();
			}
			else
			{
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

		}
	}


	// Lists Jira Service Management request types for the project through the JSD API wrapper. A
	// missing API and an unknown key both give 400 with a FormResult error message the UI can
	// show.
	@GET
	@Path("/requestTypes/{projectKey}/")
	@RequiresXsrfCheck
	public Response getRequestTypesForProject(@PathParam("projectKey") String projectKey)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}
		FormResult formResult = new FormResult();
		Project matchingProject = fProjectManager.getProjectObjByKey(projectKey);

		if(matchingProject != null)
		{

			IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();

			if(jsdApi != null)
			{
				List<RequestTypeBean> requestTypeBeans =
					jsdApi.getRequestTypesForProject(matchingProject);

				return Response.ok(requestTypeBeans).build();
			}
			else
			{
				formResult.addMessage(new FormMessage(FormMessageType.ERROR,
					"JSM API was not available to retrieve request types."));
				return Response.status(Response.Status.BAD_REQUEST).entity(formResult)
					.build();
			}
		}
		else
		{

			formResult.addMessage(new FormMessage(FormMessageType.ERROR,
				"Project with key: " + projectKey + " was not found."));
			return Response.status(Response.Status.BAD_REQUEST).entity(formResult)
				.build();
		}
	}

	// Creates a project mapping from the JSON creation bean in two steps. Errors from either step
	// come back as 400 with FormResult messages, success is 201 with the created mapping bean, and
	// a null body is 400 with no entity.
	@POST
	@RequiresXsrfCheck
	public Response createProjectMapping(ProjectMappingCreationBean creationBean)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		if(creationBean != null)
		{
			FormResult formResult = new FormResult();

			// createProjectMapping takes this validation result rather than the bean, and is
			// called here only after isValid() has accepted it.
			ProjectMappingService.ProjectMappingCreationValidationResult creationValidationResult =
				fProjectMappingService.validateCreate(creationBean);

			if(creationValidationResult.isValid())
			{
				ProjectMappingService.ProjectMappingCreationResult creationResult =
					fProjectMappingService.createProjectMapping(creationValidationResult);

				if(creationResult.isValid())
				{
					return Response.status(Response.Status.CREATED)
						.entity(creationResult.getCreatedProjectMappingBean())
						.build();
				}
				else
				{
					formResult.addMessages(creationResult.getErrors());
					return Response.status(Response.Status.BAD_REQUEST).entity(formResult)
						.build();
				}
			}
			else
			{
				formResult.addMessages(creationValidationResult.getErrors());
				return Response.status(Response.Status.BAD_REQUEST).entity(formResult)
					.build();
			}
		}
		else
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
	}

	/**
	 * Check if there is any unassociated (ProjectKey is null) non-default ProjectMapping.
	 * @param profileId the profile's id
	 * @return true if such a mapping exists, otherwise false
	 */
	@GET
	@Path("/anyUnassociatedPms")
	@RequiresXsrfCheck
	public Response anyUnassociatedPms(@QueryParam("profileId") String profileId)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// Defaults to 200 with false, so a missing or empty id, an unknown profile and a profile
		// without configuration all read as having no unassociated mapping.
		Response response = Response.ok(false).build();

		if((profileId != null) && !profileId.isEmpty())
		{
			// A non-numeric id makes parseInt throw NumberFormatException, which this method does
			// not catch.
			int intProfileId = Integer.parseInt(profileId);

			JEMHProfileEntity profile = fAos.getProfileById(intProfileId);

			if(profile != null)
			{
				JEMHConfigEntity profileConfig = profile.getConfiguration();

				if(profileConfig != null)
				{
					JEMHProjectMappingEntity[] projectMappings =
						profileConfig.getProjectMappings();

					for(JEMHProjectMappingEntity pm : projectMappings)
					{
						// The default mapping is skipped even when its key is null, and the loop
						// stops at the first hit since one is enough to answer true.
						if(!pm.isDefault() && (pm.getProjectKey() == null))
						{
							response = Response.ok(true).build();
							break;
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Delete the empty, non-default ProjectMappings of the profile whose project key is
	 * null or refers to no existing project.
	 * @param profileId the profile's id
	 * @return ok, or not modified if the profile or its configuration was not found
	 */
	@DELETE
	@Path("/deleteEmptyProjectMappings")
	@RequiresXsrfCheck
	public Response deleteEmptyProjectMappings(@QueryParam("profileId") String profileId)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// Stays 200 whenever the profile and its configuration were found, even if nothing
		// qualified; validDelete records that they were found and hasUpdated whether any mapping
		// was removed.
		Response response = Response.ok().build();
		boolean validDelete = false;
		boolean hasUpdated = false;

		// Little to do if we don't have the user's input!
		if((profileId != null) && !profileId.isEmpty())
		{
			int intProfileId = Integer.parseInt(profileId);

			JEMHProfileEntity profile = fAos.getProfileById(intProfileId);

			if(profile != null)
			{
				JEMHConfigEntity profileConfiguration = profile.getConfiguration();

				if(profileConfiguration != null)
				{
					validDelete = true;
					JEMHProjectMappingEntity[] allProjectMappings =
						profileConfiguration.getProjectMappings();

					for(JEMHProjectMappingEntity aProjectMapping : allProjectMappings)
					{
						// We can skip the default projectMappingEntity right away.
						if(!aProjectMapping.isDefault())
						{
							// A mapping counts as empty only when all four rule arrays have length
							// zero; a mapping with any rule is kept even if its project no longer
							// exists.
							if((aProjectMapping.getProjectScriptMappings().length == 0)
								&& (aProjectMapping.getProjectDomainMappings().length == 0)
								&& (aProjectMapping.getProjectKeywordMappings().length == 0)
								&& (aProjectMapping.getProjectGroupMappings().length == 0)
								/* This is empty mapping */
							)
							{
								String projectKey = aProjectMapping.getProjectKey();

								if(projectKey == null)
								{
									/* No project is bind to this mapping, delete it */
									fAos.delete(aProjectMapping);
									hasUpdated = true;
								}
								else
								{
									// A key that no longer resolves to a project is treated the
									// same as a null key, and the mapping is deleted.
									Project project = fProjectManager.getProjectObjByKey(
										projectKey);
									if(project == null)
									{
										/* No project is bind to this mapping, delete it */
										fAos.delete(aProjectMapping);
										hasUpdated = true;
									}
								}
							}
						}
					}
					// The configuration is saved once after the loop and only when something was
					// deleted, so a pass that removes nothing writes nothing.
					if(hasUpdated)
					{
						// Save the profile now
						fAos.saveJEMHConfigEntity(null, profile);
					}
				}
			}
		}

		// 304 means the id was missing or empty, or the profile or its configuration was not
		// found.
		if(!validDelete)
		{
			response = Response.notModified().build();
		}

		return response;
	}


	/**
	 * Return all ProjectMapping from profileId/projectKey.
	 * @param profileId the profile's id
	 * @param searchQuery the project mapping's key to search
	 * @return the list
	 */
	@GET
	@Path("/projectMappings")
	@RequiresXsrfCheck
	public Response getProjectMappings(
		@QueryParam("profileId") String profileId,
		@QueryParam("search") String searchQuery)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// Defaults to 304, which is kept when the id is missing or empty or the cached profile or
		// its configuration is absent.
		Response response = Response.notModified().build();
		if((profileId != null) && !profileId.isEmpty())
		{
			int intProfileId = Integer.parseInt(profileId);

			ProfileBean profile = fCacheManager.getProfile(intProfileId);

			if(profile != null)
			{
				ConfigurationBean profileConfig = profile.getConfiguration();

				if(profileConfig != null)
				{
					// Copied into a new ArrayList so the filter and sort below change this copy
					// and not the list the cached configuration returned.
					List<ProjectMappingItemBean> projectMappingsItemBeans =
						new ArrayList<>(profileConfig.getProjectMappings());

					if(searchQuery != null && !searchQuery.isEmpty())
					{
						// Removes mappings whose key lacks the upper-cased query as a substring,
						// and always keeps mappings with a null key. For search "ab" the test is
						// contains("AB"): key "XABY" stays, "XYZ" goes, and "xaby" also goes
						// because only the query is upper-cased.
						projectMappingsItemBeans.removeIf(
							projectMappingItemBean ->
								projectMappingItemBean.getProjectKey() != null  &&
									!projectMappingItemBean.getProjectKey().contains(searchQuery.toUpperCase())
						);
					}

					// Sorting happens after filtering and before conversion, so the list beans
					// come out in ProjectMappingSorter's order.
					ProjectMappingSorter.sortProjectMappings(projectMappingsItemBeans);
					List<ProjectMappingListBean> projectMappingListBeans =
						fProjectMappingService.convertPmItemToListBeans(intProfileId, projectMappingsItemBeans);

					response = Response.ok(projectMappingListBeans).build();
				}
			}
		}

		return response;
	}

	/**
	 * Return the project mapping evaluation strategy.
	 * @param profileId the profile's id
	 * @return the evaluation strategy
	 */
	@GET
	@Path("/getEvaluationStrategy")
	@RequiresXsrfCheck
	public Response getEvaluationStrategy(@QueryParam("profileId") String profileId)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// Returns the stored strategy string as it is, or 304 when the id is missing or empty or
		// the profile or its configuration is absent.
		Response response = Response.notModified().build();
		if((profileId != null) && !profileId.isEmpty())
		{
			int intProfileId = Integer.parseInt(profileId);

			JEMHProfileEntity profile = fAos.getProfileById(intProfileId);

			if(profile != null)
			{
				JEMHConfigEntity profileConfig = profile.getConfiguration();

				if(profileConfig != null)
				{
					String evaluationStrategy =
						profileConfig.getProjectMappingEvalStrategy();

					response = Response.ok(evaluationStrategy).build();
				}
			}
		}

		return response;
	}

	/**
	 * Set the project mapping evaluation strategy.
	 * @param profileId the profile's id
	 * @param evaluationStrategy the evaluation strategy
	 * @return false, or not modified if the strategy is not valid
	 */
	@PUT
	@Path("/setEvaluationStrategy")
	@RequiresXsrfCheck
	public Response setEvaluationStrategy(
		@QueryParam("profileId") String profileId,
		@QueryParam("evaluationStrategy") String evaluationStrategy)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// 200 with false is returned for every valid strategy, whether or not the profile was
		// found and saved; apart from 401, only an invalid strategy gives another status.
		Response response = Response.ok(false).build();
		boolean validEvaluationStrategy = false;
		if((evaluationStrategy != null) && !evaluationStrategy.isEmpty())
		{
			// Only the names of the firstMatchWins and rulePriority constants are accepted,
			// ignoring case; null, empty or any other text leaves this false.
			validEvaluationStrategy =
				(evaluationStrategy.equalsIgnoreCase(
					IJEMHDataTypes.ProjectMappingEvalStrategy.firstMatchWins.name())
					|| evaluationStrategy.equalsIgnoreCase(
					IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name()));
		}

		if(!validEvaluationStrategy)
		{
			// No valid input, nothing to do;
			return Response.notModified().build();
		}

		if((profileId != null) && !profileId.isEmpty())
		{
			int intProfileId = Integer.parseInt(profileId);

			JEMHProfileEntity profile = fAos.getProfileById(intProfileId);

			if(profile != null)
			{
				JEMHConfigEntity profileConfig = profile.getConfiguration();

				if(profileConfig != null)
				{
					// Stores the value as sent, so "FIRSTMATCHWINS" passes the check above and is
					// saved in that casing, not as the constant's own name.
					profileConfig.setProjectMappingEvalStrategy(evaluationStrategy);
					profileConfig.save();
				}
			}
		}

		return response;
	}

	// Builds a profile runtime from a stored test email and runs the given script against it,
	// filling a CustomFieldResult with engine init, compile and eval times, console output,
	// failure text and total duration. When the profile is not cached or the test case belongs to
	// another profile, no script runs and only the duration is set. Exceptions become failure text
	// instead of being thrown. fNoOpReport feeds only the script engine's context additions, while
	// a fresh report serves the runtime config.
	private CustomFieldResult evaluateCustomFieldDefault(final int profileId,
		final int testCaseId, String scriptLanguage, final String scriptEngine,
		final String script, final JEMHSupport fSupport,
		final IJEMHInboundReport fNoOpReport, boolean isAuthorized)
	{
		CustomFieldResult result = new CustomFieldResult();

		// Timing starts before the authorization check, so the duration covers refusals and
		// failures as well as completed runs.
		final long startMillis = System.currentTimeMillis();

		if(isAuthorized)
		{
			// Kept so the finally block can restore the caller's loader whatever happens in
			// between.
			final ClassLoader previousContextLoader =
				Thread.currentThread().getContextClassLoader();
			try
			{

				ProfileBean profileBean = fCacheManager.getProfile(profileId);
				// Looked up by id alone; a missing test case makes the ownership check below
				// throw, and the catch turns that into failure text.
				JEMHTestCaseEmailEntity entity = fAos.getTestCaseEmailById(testCaseId);

				// Until the finally block, code on this thread that resolves classes through the
				// context loader sees the loader that holds javax.mail's Session.
				Thread.currentThread()
					.setContextClassLoader(Session.class.getClassLoader());

				// The stored email's profile id must equal the requested profile, so a test case
				// is never replayed under another profile's configuration.
				if((profileBean != null)
					&& (profileBean.getProfileId() == entity.getProfileId()))
				{
					// The raw bytes of the stored email are parsed into one javax.mail Message
					// that every later step shares.
					byte[] data = fJemhDataService.getTestMailContent(entity);

					Message message = fScriptEngineManager.loadMessage(data);

					IJEMHInboundReport report = new InboundMailProcessingReport();

					// Builds a runtime configuration for the cached profile from the injected
					// services, with report as its report, so the script sees that profile's
					// settings.
					IJEMHRuntimeConfig profileConfig =
						new DefaultProfileBasedConfigImpl(fAuditTrailManager, //
							fApiAccessor, //
							fJemhDataService, //
							fContextProvider, //
							fJemhModuleFactory, //
							fCacheManager, //
							fSupport, //
							fAos, //
							fAttachmentFixer, //
							fMessageMgrUtils, //
							report, //
							profileBean, //
							fJemhStaticAccessor.getVelocityManager(), //
							fDomainRuleResolver//
						);

					// initialize profile
					profileConfig.initWith(message, null);


					// Created after initWith, so locating the related issue and extracting the
					// body work from the configuration already set up for this message.
					EMHMailAndUserUtils mailUtils =
						new EMHMailAndUserUtils(profileConfig);

					EMHMailAndUserUtils.RelatedIssueMatch issueMatch =
						mailUtils.locateIssue(message);

					// Maybe there was a related issue to help add some context
					Issue relatedIssue = issueMatch.getFinalMatch();


					// setup customfield processing context
					FieldProcessorContext fpc = new FieldProcessorContext();
					fpc.setMessage(message);
					fpc.setConfig(profileConfig);
					fpc.setReport(report);

					fpc.setBody(mailUtils.getBody(message));
					fpc.setRelatedIssue(relatedIssue);


					// Context is layered: generic entries come first, the script engine's
					// additions are then merged with putAll, which replaces equal keys, and
					// "result" goes in last, so the script always finds this CustomFieldResult
					// under that name and can set values on it.
					Map<String, Object> contextAdditions =
						fContextProvider.getGenericScriptContext(message, profileConfig,
							report, fScriptEngineManager, fJemhStaticAccessor);

					contextAdditions.putAll(fScriptEngineManager.getContextAdditionsFor(
						message, mailUtils.getBody(message), profileConfig, fNoOpReport,
						relatedIssue));
					contextAdditions.put("result", result);

					ScriptExecutionResultBean resultBean;

					// runScript returns the engine's init, compile and eval times and its output,
					// which are copied into the result next; anything the script set on result is
					// already in it.
					resultBean = fScriptEngineManager.runScript(script, scriptEngine,
						scriptLanguage, contextAdditions);

					result.setScriptEngineInitTime(resultBean.getScriptEngineInitTime());
					result.setScriptCompileTime(resultBean.getScriptCompileTime());
					result.setScriptEngineEvalTime(resultBean.getScriptEngineEvalTime());
					result.setConsoleLog(resultBean.getOutput());

				}

			}
			catch(Exception e)
			{
				// Any exception from lookup, parsing, config setup or the script becomes a short
				// failure string, so the caller gets a result rather than an error.
				String exceptionMsg = "Script Execution failure: " +
					EMHStringUtils.getExceptionSnippet(e);
				result.setException(exceptionMsg);
			}
			finally
			{
				// Runs on every path, including failures, so the thread leaves with the loader it
				// came in with.
				Thread.currentThread().setContextClassLoader(previousContextLoader);
			}
		}
		else
		{
			result.setException("You are not authorized for this service");
		}

		// Elapsed milliseconds cast to int; for example, a start at 1000 and an end at 1250
		// records 250.
		result.setDuration((int)(System.currentTimeMillis() - startMillis));
		return result;
	}

	// Adds a script rule to the first non-default mapping whose project key equals projectKey
	// ignoring case. A missing profile or mapping leaves the default 400, any exception gives 500,
	// and success is 200 with no body.
	@POST
	@Path("/createScriptRule")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RequiresXsrfCheck
	public Response createScriptMappingRule(
		@FormParam("profileId") String profileId,
		@FormParam("projectKey") String projectKey,
		@FormParam("scriptContent") String script,
		@FormParam("scriptRuleLanguage") String scriptRuleLanguage,
		@FormParam("scriptRulePriority") String scriptRulePriority,
		@FormParam("scriptSortIndex") String scriptSortIndex,
		@FormParam("description") String description)
	{

		ProjectMappingItemBean currentProjectMappingItemBean = null;

		ProjectScriptMappingBean projectScriptMappingBean = new ProjectScriptMappingBean();

		// The default answer, returned when a required field is empty or when the profile or
		// mapping is not found.
		Response result =
			Response.noContent().status(Response.Status.BAD_REQUEST).build();

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// isNoneEmpty rejects null and empty strings but accepts whitespace-only ones;
		// description, priority and sort index are optional.
		if(StringUtils.isNoneEmpty(profileId, projectKey, script, scriptRuleLanguage))
		{
			try
			{

				// Reads the cached profile rather than the entity; a non-numeric id throws inside
				// the try and is answered with 500.
				ProfileBean cachedProfile = fCacheManager.getProfile(Integer.parseInt(profileId));

				if(cachedProfile != null)
				{
					final List<ProjectMappingItemBean> allMappings =
						cachedProfile.getConfiguration()
							.getProjectMappings();


					for(ProjectMappingItemBean bean : allMappings)
					{
						// equalsIgnoreCase is false for a null key, so mappings without a project
						// are never chosen, and the default mapping is skipped even if its key
						// matches.
						if(projectKey.equalsIgnoreCase(bean.getProjectKey()))
						{
							if(!bean.isDefault())
							{
								currentProjectMappingItemBean = bean;

								break;
							}
						}
					}

					if(currentProjectMappingItemBean != null)
					{
						// The language field may carry an engine after an underscore: "lang_eng"
						// gives language "lang" and engine "eng", "lang" alone gives an empty
						// engine, and "a_b_c" keeps only "a" and "b".
						String[] splitLanguage = scriptRuleLanguage.split("_");

						String scriptLanguage = splitLanguage[0];

						String scriptEngine = "";
						if(scriptRuleLanguage.split("_").length > 1)
						{
							scriptEngine = scriptRuleLanguage.split("_")[1];
						}

						projectScriptMappingBean.setLanguage(scriptLanguage);
						projectScriptMappingBean.setEngine(scriptEngine);
						projectScriptMappingBean.setScript(script);
						projectScriptMappingBean.setDescription(description);

						projectScriptMappingBean.setParentMapping(currentProjectMappingItemBean);

						// Priority and sort index stay 0 unless the text fully matches
						// NUMBER_REGEX: "5" and "-2" are used, "abc" or "2.5" give 0, and a digit
						// string beyond int range matches yet makes parseInt throw, which ends in
						// a 500.
						int rulePriority = 0;
						if(Objects.nonNull(scriptRulePriority) && scriptRulePriority.matches(NUMBER_REGEX))
						{
							rulePriority = Integer.parseInt(scriptRulePriority);
						}

						int sortIndex = 0;
						if(Objects.nonNull(scriptSortIndex) && scriptSortIndex.matches(NUMBER_REGEX))
						{
							sortIndex = Integer.parseInt(scriptSortIndex);
						}

						projectScriptMappingBean.setRulePriority(rulePriority);
						projectScriptMappingBean.setSortIndex(sortIndex);

						// Persists the new rule under the chosen mapping of the cached profile
						// through Active Objects.
						fAos.createProjectScriptMapping(cachedProfile,
							currentProjectMappingItemBean, projectScriptMappingBean);

						result = Response.ok().build();

					}
					else
					{
						LOG.info(
							"Not exist project mapping with key: " + projectKey);
					}

				}
				else
				{
					LOG.info("Not exist profile with id: " + profileId);
				}

			}
			catch(Exception exc)
			{
				LOG.error("Error to create a script rule. ", exc);
				result = Response.noContent()
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();

			}
		}

		return result;
	}

	// Adds a rule naming the picked group to the project's non-default mapping. Profile id,
	// project key and group are required, and the answers match the script-rule endpoint: 400 when
	// nothing is found, 500 on an exception, 200 on success.
	@POST
	@Path("/createGroupRule")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RequiresXsrfCheck
	public Response createGroupMappingRule(
		@FormParam("profileId") String profileId,
		@FormParam("projectKey") String projectKey,
		@FormParam("projectGroupMappingPicker") String projectGroupMappingPicker,
		@FormParam("groupRulePriority") String groupRulePriority,
		@FormParam("groupSortIndex") String groupSortIndex,
		@FormParam("description") String description,
		@FormParam("atl_token") String atl_token)
	{
		ProjectMappingItemBean currentProjectMappingItemBean = null;

		ProjectGroupMappingBean projectGroupMappingBean = new ProjectGroupMappingBean();

		Response result =
			Response.noContent().status(Response.Status.BAD_REQUEST).build();

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		if(StringUtils.isNoneEmpty(profileId, projectKey, projectGroupMappingPicker))
		{
			try
			{

				ProfileBean cachedProfile = fCacheManager.getProfile(Integer.parseInt(profileId));

				if(cachedProfile != null)
				{
					final List<ProjectMappingItemBean> allMappings =
						cachedProfile.getConfiguration()
							.getProjectMappings();


					for(ProjectMappingItemBean bean : allMappings)
					{
						if(projectKey.equalsIgnoreCase(bean.getProjectKey()))
						{
							if(!bean.isDefault())
							{
								currentProjectMappingItemBean = bean;

								break;
							}
						}
					}

					if(currentProjectMappingItemBean != null)
					{
						// The group name is stored as given; nothing here checks it against the
						// groups that getAllGroupsName lists.
						projectGroupMappingBean.setGroup(projectGroupMappingPicker);
						projectGroupMappingBean.setDescription(description);

						projectGroupMappingBean.setParentMapping(
							currentProjectMappingItemBean);

						// Parsed like the other rule endpoints: a value fully matching
						// NUMBER_REGEX is used, and anything else, including null, gives 0.
						int rulePriority = 0;
						if(Objects.nonNull(groupRulePriority) && groupRulePriority.matches(NUMBER_REGEX))
						{
							rulePriority = Integer.parseInt(groupRulePriority);
						}

						int sortIndex = 0;
						if(Objects.nonNull(groupSortIndex) && groupSortIndex.matches(NUMBER_REGEX))
						{
							sortIndex = Integer.parseInt(groupSortIndex);
						}

						projectGroupMappingBean.setRulePriority(rulePriority);
						projectGroupMappingBean.setSortIndex(sortIndex);

						fAos.createProjectGroupMapping(cachedProfile,
							currentProjectMappingItemBean, projectGroupMappingBean);

						result = Response.ok().build();

					}
					else
					{
						LOG.info(
							"Not exist project mapping with key: " + projectKey);
					}

				}
				else
				{
					LOG.info("Not exist profile with id: " + profileId);
				}

			}
			catch(Exception exc)
			{
				LOG.error("Error to create a group rule. ", exc);
				result = Response.noContent()
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();

			}
		}

		return result;
	}

	// Adds a rule whose domain pattern is emailDomainRule to the project's non-default mapping.
	// Profile id, project key and rule are required, and the status codes match the other rule
	// endpoints.
	@POST
	@Path("/createDomainRule")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RequiresXsrfCheck
	public Response createDomainMappingRule(
		@FormParam("profileId") String profileId,
		@FormParam("projectKey") String projectKey,
		@FormParam("emailDomainRule") String emailDomainRule,
		@FormParam("addressType") String addressType,
		@FormParam("domainRulePriority") String domainRulePriority,
		@FormParam("domainRuleSortIndex") String domainSortIndex,
		@FormParam("description") String description,
		@FormParam("atl_token") String atl_token)
	{

		ProjectMappingItemBean currentProjectMappingItemBean = null;

		ProjectDomainMappingBean projectDomainMappingBean =
			new ProjectDomainMappingBean();

		Response result =
			Response.noContent().status(Response.Status.BAD_REQUEST).build();

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		if(StringUtils.isNoneEmpty(profileId, projectKey, emailDomainRule))
		{
			try
			{
				ProfileBean cachedProfile = fCacheManager.getProfile(Integer.parseInt(profileId));

				if(cachedProfile != null)
				{
					final List<ProjectMappingItemBean> allMappings =
						cachedProfile.getConfiguration()
							.getProjectMappings();


					for(ProjectMappingItemBean bean : allMappings)
					{
						if(projectKey.equalsIgnoreCase(bean.getProjectKey()))
						{
							if(!bean.isDefault())
							{
								currentProjectMappingItemBean = bean;

								break;
							}
						}
					}

					if(currentProjectMappingItemBean != null)
					{
						// Stored as sent; nothing here compiles or checks the pattern.
						projectDomainMappingBean.setDomainRegexp(emailDomainRule);
						// Checkbox input: only the text "checked", ignoring case, sets the
						// addressee flag, and null, empty or any other value clears it.
						projectDomainMappingBean.setAddressee("checked".equalsIgnoreCase(addressType));
						projectDomainMappingBean.setDescription(description);
						projectDomainMappingBean.setParentMapping(
							currentProjectMappingItemBean);

						int rulePriority = 0;
						if(Objects.nonNull(domainRulePriority) && domainRulePriority.matches(NUMBER_REGEX))
						{
							rulePriority = Integer.parseInt(domainRulePriority);
						}

						int sortIndex = 0;
						if(Objects.nonNull(domainSortIndex) && domainSortIndex.matches(NUMBER_REGEX))
						{
							sortIndex = Integer.parseInt(domainSortIndex);
						}

						projectDomainMappingBean.setRulePriority(rulePriority);
						projectDomainMappingBean.setSortIndex(sortIndex);


						fAos.createProjectDomainMapping(cachedProfile,
							currentProjectMappingItemBean, projectDomainMappingBean);

						result = Response.ok().build();

					}
					else
					{
						LOG.info(
							"Not exist project mapping with key: " + projectKey);
					}

				}
				else
				{
					LOG.info("Not exist profile with id: " + profileId);
				}

			}
			catch(Exception exc)
			{
				LOG.error("Error to create a domain rule. ", exc);
				result = Response.noContent()
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();

			}
		}

		return result;
	}

	// Adds a keyword rule to the project's non-default mapping. Profile id, project key and
	// keywords are required, and the status codes match the other rule endpoints.
	@POST
	@Path("/createKeywordRule")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@RequiresXsrfCheck
	public Response createKeywordMappingRule(
		@FormParam("profileId") String profileId,
		@FormParam("projectKey") String projectKey,
		@FormParam("projectKeywordMapping") String keywords,
		@FormParam("includeBodyInKeywordScan") String includeBodyInKeywordScan,
		@FormParam("keywordRulePriority") String keywordRulePriority,
		@FormParam("keywordRuleSortIndex") String keywordSortIndex,
		@FormParam("description") String description,
		@FormParam("atl_token") String atl_token)
	{
		ProjectMappingItemBean currentProjectMappingItemBean = null;

		ProjectKeywordMappingBean projectKeywordMappingBean =
			new ProjectKeywordMappingBean();

		Response result =
			Response.noContent().status(Response.Status.BAD_REQUEST).build();

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		if(StringUtils.isNoneEmpty(profileId, projectKey, keywords))
		{
			try
			{

				ProfileBean cachedProfile = fCacheManager.getProfile(Integer.parseInt(profileId));

				if(cachedProfile != null)
				{
					final List<ProjectMappingItemBean> allMappings =
						cachedProfile.getConfiguration()
							.getProjectMappings();


					for(ProjectMappingItemBean bean : allMappings)
					{
						if(projectKey.equalsIgnoreCase(bean.getProjectKey()))
						{
							if(!bean.isDefault())
							{
								currentProjectMappingItemBean = bean;

								break;
							}
						}
					}

					if(currentProjectMappingItemBean != null)
					{
						// The keyword text is stored as one string, with no splitting or trimming
						// here.
						projectKeywordMappingBean.setKeywords(keywords);
						projectKeywordMappingBean.setDescription(description);

						projectKeywordMappingBean.setParentMapping(
							currentProjectMappingItemBean);

						// Checkbox input: only "on", ignoring case, turns on body scanning, which
						// is what an HTML checkbox without a value attribute sends when ticked; an
						// absent field or any other value leaves it off.
						projectKeywordMappingBean.setIncludeBodyInSearch("on".equalsIgnoreCase(includeBodyInKeywordScan));

						int rulePriority = 0;
						if(Objects.nonNull(keywordRulePriority) && keywordRulePriority.matches(NUMBER_REGEX))
						{
							rulePriority = Integer.parseInt(keywordRulePriority);
						}

						int sortIndex = 0;
						if(Objects.nonNull(keywordSortIndex) && keywordSortIndex.matches(NUMBER_REGEX))
						{
							sortIndex = Integer.parseInt(keywordSortIndex);
						}

						projectKeywordMappingBean.setRulePriority(rulePriority);
						projectKeywordMappingBean.setSortIndex(sortIndex);


						fAos.createProjectKeywordMapping(cachedProfile,
							currentProjectMappingItemBean, projectKeywordMappingBean);

						result = Response.ok().build();

					}
					else
					{
						LOG.info(
							"Not exist project mapping with key: " + projectKey);
					}

				}
				else
				{
					LOG.info("Not exist profile with id: " + profileId);
				}

			}
			catch(Exception exc)
			{
				LOG.error("Error to create a domain rule. ", exc);
				result = Response.noContent()
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();

			}
		}

		return result;
	}


	// Returns the names of the Jira groups that contain the prefix as a substring, wrapped in a
	// ListEntity of key-value pairs that use the name as both key and value.
	@GET
	@Path("/getAllGroupsName")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response getAllGroupsName(@Context HttpServletRequest hsr, @QueryParam("prefix") String groupPrefix,
		@QueryParam("dlggroupid") int dlgGroupId,
		@QueryParam("atl_token") String atlToken)
	{
		List<KeyValueBean> resultGroupsName = new ArrayList<>();

		// 204 is kept only when the group manager returns no groups at all; a prefix that matches
		// none still gives 200 with an empty list.
		Response result = Response.noContent().build();

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		Collection<Group> allGroups = ComponentAccessor.getGroupManager().getAllGroups();

		if(CollectionUtils.isNotEmpty(allGroups))
		{
			// Logs the whole group collection at info level on every call.
			LOG.info("All groups: " + allGroups);

			for(Group group : allGroups)
			{
				// defaultString turns a missing prefix into "", which every name contains, so all
				// groups are returned. The match is case-sensitive: prefix "dev" finds "jira-devs"
				// but not "DEV-team".
				if(group.getName().contains(StringUtils.defaultString(groupPrefix)))
				{
					resultGroupsName.add(new KeyValueBean(group.getName(), group.getName()));
				}
			}

			ListEntity<KeyValueBean> keyValueBeanListEntity =
				new ListEntity<>(resultGroupsName);

			result = Response.ok(keyValueBeanListEntity).build();

		}
		else
		{
			LOG.info("Groups is not found");
		}

		return result;
	}


	/**
	 * Checks if the project is a JSD project.
	 * @param projectKey the project's key
	 * @return the response
	 */
	@GET
	@Path("/isJsd")
	@RequiresXsrfCheck
	public Response isJsdProject(@QueryParam("projectKey") String projectKey,
		@QueryParam("atl_token") String atl_token)
	{

		boolean isJsd = false;

		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// The key is passed to the service as received, so the service's handling of null or
		// unknown keys decides the answer.
		isJsd = fProjectMappingService.isJsdProject(projectKey);

		return Response.ok(isJsd).build();
	}

	/**
	 * Get the request type names associated with an issue type within a project.
	 * @param projectKey the project's key
	 * @param issueTypeName the issue type's name
	 * @return the list of request type names
	 */
	@GET
	@Path("/getRequestTypesFromIssueType")
	@RequiresXsrfCheck
	public Response getAssociatedRequestTypesForIssueType(
		@QueryParam("projectKey") String projectKey,
		@QueryParam("issueTypeName") String issueTypeName,
		@QueryParam("atl_token") String atl_token)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// Stays null when the issue type has no id, and 200 is then sent with no list.
		List<String> requestTypeNames = null;

		LOG.info("Gathering Project using key: " + projectKey);
		Project matchingProject = fProjectManager.getProjectObjByKey(projectKey);
		if(matchingProject != null)
		{
			String issueTypeId = null;

			LOG.info("Gathering Issue type: " + issueTypeName);
			// findIssueType looks the name up within the matched project; a null result gives 400.
			IssueType issueTypeObj =
				fProjectMappingService.findIssueType(matchingProject,
					issueTypeName);

			if(issueTypeObj != null)
			{
				issueTypeId = issueTypeObj.getId();

				if(issueTypeId != null)
				{
					requestTypeNames =
						fProjectMappingService.getRequestTypesForIssueType(
							projectKey, issueTypeId);

				}
				return Response.ok(requestTypeNames).build();
			}
			else
			{
				LOG.info("Issue type: " + issueTypeName + " was null");
				return Response.noContent().status(Response.Status.BAD_REQUEST).build();
			}

		}
		else
		{
			LOG.info("Project with key: " + projectKey + " was null");
			return Response.noContent().status(Response.Status.BAD_REQUEST).build();
		}
	}

	/**
	 * Get current ProjectMapping using the ProjectMappingId.
	 * @param profileId the profile's id
	 * @param projectMappingId the project mapping's id
	 * @return the project mapping, or not modified if it was not found
	 */
	@GET
	@Path("/projectMappingInfo")
	@RequiresXsrfCheck
	public Response getProjectMappingInfo(@QueryParam("profileId") String profileId,
		@QueryParam("projectMappingId") String projectMappingId,
		@QueryParam("atl_token") String atl_token)
	{
		if(!isAuthorized())
		{
			return Response.noContent()
				.status(Response.Status.UNAUTHORIZED).build();
		}

		// 304 is kept when either id is missing, the cached profile or its configuration is
		// absent, or no mapping has the given id.
		Response response = Response.notModified().build();

		// Little to do if we don't have the user's input!
		if((profileId != null) && (projectMappingId != null))
		{
			// Only null is screened here; an empty or non-numeric profile or mapping id makes
			// parseInt throw NumberFormatException, which this method does not catch.
			int intProfileId = Integer.parseInt(profileId);

			ProfileBean profile = fCacheManager.getProfile(intProfileId);

			if(profile != null)
			{
				ConfigurationBean profileConfig = profile.getConfiguration();

				if(profileConfig != null)
				{

					int intProjectMappingId = Integer.parseInt(projectMappingId);
					ProjectMappingItemBean projectMapping = profileConfig.getProjectMappingById(intProjectMappingId);

					if (projectMapping != null) {
						response = Response.ok(projectMapping).build();
					}
				}
			}
		}


		return response;
	}

}
