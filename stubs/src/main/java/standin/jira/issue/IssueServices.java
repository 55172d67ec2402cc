/* Stand-in host (stubs/): creates the stand-in Jira's in-memory data services (projects, constants, issues and what is on them, search, workflow, events, mail threading), seeded from the host settings, and joins them. */
package standin.jira.issue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.Host;
import standin.HostSettings;

public final class IssueServices
{
	private final HostSettings fSettings;
	private final Consumer<Object> fPublisher;
	private final HostConstants fConstants;
	private final HostProjects fProjects;
	private final HostIssueManager fIssueManager;
	private final HostIssueService fIssueService;
	private final HostEvents fEvents;
	private final HostComments fComments;
	private final HostAttachments fAttachments;
	private final HostIssueLinks fLinks;
	private final HostLabels fLabels;
	private final HostWatchers fWatchers;
	private final HostWorklogs fWorklogs;
	private final HostCustomFields fCustomFields;
	private final HostFieldScreens fFieldScreens;
	private final HostWorkflows fWorkflows;
	private final HostSearch fSearch;
	private final HostMailThreads fMailThreads;
	private final HostRenderers fRenderers;
	private final HostEntityProperties fProperties;
	private final List<Object> fServices = new ArrayList<>();

	/**
	 * @param settings the host's settings: the project, constants and workflow to seed
	 * @param publisher hands an event to the listeners
	 * @param baseUrl the host's base address, asked for when an icon's whole address is
	 */
	public IssueServices(HostSettings settings, Consumer<Object> publisher, Supplier<String> baseUrl)
	{
		fSettings = settings;
		fPublisher = publisher;
		fConstants = new HostConstants(settings, baseUrl);
		fProjects = new HostProjects(settings, fConstants);
		fIssueManager = new HostIssueManager(this);
		fIssueService = new HostIssueService(this);
		fEvents = new HostEvents(this);
		fComments = new HostComments(this);
		fAttachments = new HostAttachments(this);
		fLinks = new HostIssueLinks(this);
		fLabels = new HostLabels(this);
		fWatchers = new HostWatchers();
		fWorklogs = new HostWorklogs(this);
		fCustomFields = new HostCustomFields(this);
		fFieldScreens = new HostFieldScreens(this);
		fWorkflows = new HostWorkflows(this, settings);
		fSearch = new HostSearch(this);
		fMailThreads = new HostMailThreads(this);
		fRenderers = new HostRenderers();
		fProperties = new HostEntityProperties(this);
		fServices.addAll(List.of(fConstants, fProjects, fIssueManager, fIssueService, fEvents, fComments, fAttachments, fLinks, fLabels, fWatchers,
				fWorklogs, fCustomFields, fFieldScreens, fWorkflows, fSearch, fMailThreads, fRenderers, fProperties,
				new HostEntityProperties.IssueProperties(this), new HostEntityProperties.CommentProperties(this), new HostSchemes.NotificationSchemes(),
				new HostSchemes.NotificationTypes(this), new HostSchemes.PermissionSchemes(), new HostSchemes.WorkflowSchemes(), new HostSchemes.IssueSecurity()));
	}

	/** The host's services of this part, seeded from the settings; the host registers each under all its types. */
	public static List<Object> create(Host host)
	{
		return new IssueServices(host.getSettings(), host::publish, host::getBaseUrl).getServices();
	}

	/** The service objects, each to be registered under all its types. */
	public List<Object> getServices()
	{
		return new ArrayList<>(fServices);
	}

	void publish(Object event)
	{
		fPublisher.accept(event);
	}

	HostSettings getSettings()
	{
		return fSettings;
	}

	File getHome()
	{
		return fSettings.getHome();
	}

	HostConstants getConstants()
	{
		return fConstants;
	}

	HostProjects getProjects()
	{
		return fProjects;
	}

	HostIssueManager getIssueManager()
	{
		return fIssueManager;
	}

	HostIssueService getIssueService()
	{
		return fIssueService;
	}

	HostEvents getEvents()
	{
		return fEvents;
	}

	HostComments getComments()
	{
		return fComments;
	}

	HostAttachments getAttachments()
	{
		return fAttachments;
	}

	HostIssueLinks getLinks()
	{
		return fLinks;
	}

	HostLabels getLabels()
	{
		return fLabels;
	}

	HostWatchers getWatchers()
	{
		return fWatchers;
	}

	HostWorklogs getWorklogs()
	{
		return fWorklogs;
	}

	HostCustomFields getCustomFields()
	{
		return fCustomFields;
	}

	HostFieldScreens getFieldScreens()
	{
		return fFieldScreens;
	}

	HostWorkflows getWorkflows()
	{
		return fWorkflows;
	}

	HostSearch getSearch()
	{
		return fSearch;
	}

	HostMailThreads getMailThreads()
	{
		return fMailThreads;
	}

	HostRenderers getRenderers()
	{
		return fRenderers;
	}

	HostEntityProperties getProperties()
	{
		return fProperties;
	}
}
