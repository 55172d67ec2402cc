/* Stand-in host (stubs/): Jira's workflow manager with the one workflow every project uses, built from the settings: a step for each status, and the transitions "id:name:from|*:to[:resolution]" (from * they are global actions); runs the post functions a transition holds. */
package standin.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.atlassian.jira.board.BoardWorkflowService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.module.ModuleFactory;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import standin.HostSettings;

public class HostWorkflows implements WorkflowManager, BoardWorkflowService
{
	private static final Logger LOG = Logger.getLogger(HostWorkflows.class);

	public static final String WORKFLOW_NAME = "jira";

	private final IssueServices fServices;
	private final HostWorkflow fWorkflow;

	HostWorkflows(IssueServices services, HostSettings settings)
	{
		fServices = services;
		fWorkflow = new HostWorkflow(services.getConstants(), settings.get("transitions", ""));
	}

	HostWorkflow getHostWorkflow()
	{
		return fWorkflow;
	}

	@Override
	public JiraWorkflow getWorkflow(String name)
	{
		return WORKFLOW_NAME.equals(name) ? fWorkflow : null;
	}

	@Override
	public Collection<JiraWorkflow> getWorkflows()
	{
		return List.of(fWorkflow);
	}

	@Override
	public Collection<JiraWorkflow> getActiveWorkflows()
	{
		return List.of(fWorkflow);
	}

	@Override
	public JiraWorkflow getDefaultWorkflow()
	{
		return fWorkflow;
	}

	@Override
	public JiraWorkflow getWorkflowFromScheme(AssignableWorkflowScheme scheme, String issueTypeId)
	{
		return fWorkflow;
	}

	@Override
	public Iterable<JiraWorkflow> getWorkflowsFromScheme(Scheme workflowScheme)
	{
		return List.of(fWorkflow);
	}

	/** Each action with the functions run after it: its own and its result's. */
	@Override
	@SuppressWarnings("unchecked")
	public Map<ActionDescriptor, Collection<FunctionDescriptor>> getPostFunctionsForWorkflow(JiraWorkflow workflow)
	{
		Map<ActionDescriptor, Collection<FunctionDescriptor>> ret = new LinkedHashMap<>();
		for (ActionDescriptor action : workflow.getAllActions())
		{
			List<FunctionDescriptor> functions = new ArrayList<>(action.getPostFunctions());
			if (action.getUnconditionalResult() != null)
			{
				functions.addAll(action.getUnconditionalResult().getPostFunctions());
			}
			ret.put(action, functions);
		}
		return ret;
	}

	/**
	 * Runs the post functions of the action an issue has made, as Jira runs them once the issue is stored: each "class" function is
	 * created from the plug-in that holds its class ("class.name") and given the transition's variables (the issue before and after, the action, the user's key and the
	 * comment added with it) and a copy of its arguments, as
	 * text as the saved workflow holds them. A function that fails is logged; the transition stands.
	 */
	@SuppressWarnings("unchecked")
	void runPostFunctions(ActionDescriptor action, Issue issue, Issue original, ApplicationUser user, String comment)
	{
		Map<String, Object> transientVars = new HashMap<>();
		transientVars.put("issue", issue);
		transientVars.put("originalissueobject", original);
		transientVars.put("actionId", action.getId());
		transientVars.put("userKey", user != null ? user.getKey() : null);
		if (comment != null)
		{
			transientVars.put("comment", comment);
		}
		for (FunctionDescriptor function : getPostFunctionsForWorkflow(fWorkflow).get(action))
		{
			if (!"class".equals(function.getType()))
			{
				continue;
			}
			Map<String, Object> args = new HashMap<>();
			((Map<String, Object>) function.getArgs()).forEach((name, value) -> args.put(name, value != null ? value.toString() : null));
			try
			{
				FunctionProvider provider = (FunctionProvider) ComponentAccessor.getComponent(ModuleFactory.class)
						.createModule((String) args.get("class.name"), null);
				LOG.info("Post function " + args.get("class.name") + " runs after " + action.getName() + " on " + issue.getKey());
				provider.execute(transientVars, args, null);
			}
			catch (Exception e)
			{
				LOG.error("Post function " + args.get("class.name") + " of " + action.getName() + " failed on " + issue.getKey(), e);
			}
		}
	}

	/** The workflow's descriptors are the ones held here: a change to them is saved as it is made. */
	@Override
	public void saveWorkflowWithoutAudit(JiraWorkflow workflow)
	{
		if (workflow != fWorkflow)
		{
			throw new IllegalArgumentException("Only the workflow " + WORKFLOW_NAME + " exists");
		}
	}

	/** Moves the issue to the status in the workflow (the stand-in has one workflow) and stores it. */
	@Override
	public void migrateIssueToWorkflow(MutableIssue issue, JiraWorkflow workflow, Status status) throws WorkflowException
	{
		if (!workflow.getLinkedStatusObjects().contains(status))
		{
			throw new WorkflowException();
		}
		HostIssue stored = fServices.getIssueManager().getHostIssue(issue.getId());
		stored.setStatusId(status.getId());
		stored.store();
		if (issue instanceof HostIssue)
		{
			((HostIssue) issue).setStatusId(status.getId());
		}
	}

	@Override
	public JiraWorkflow getWorkflow(Issue issue)
	{
		return fWorkflow;
	}

	@Override
	public JiraWorkflow getWorkflow(Long projectId, String issueTypeId)
	{
		return fWorkflow;
	}

	/** The workflows an issue type of the project uses: the one workflow. */
	@Override
	public Collection<JiraWorkflow> getJiraWorkflows(Project project, String issueTypeId)
	{
		return List.of(fWorkflow);
	}

	/** The workflow: a step for each status, actions from a status and global actions. */
	static class HostWorkflow implements JiraWorkflow
	{
		private final HostConstants fConstants;
		private final Map<String, StepDescriptor> fSteps = new LinkedHashMap<>();
		private final List<ActionDescriptor> fGlobalActions = new ArrayList<>();
		private final Map<Integer, String> fResolutions = new LinkedHashMap<>();

		HostWorkflow(HostConstants constants, String transitions)
		{
			fConstants = constants;
			for (Status status : constants.getStatuses())
			{
				StepDescriptor step = new StepDescriptor();
				step.setId(Integer.parseInt(status.getId()));
				step.setName(status.getName());
				fSteps.put(status.getId(), step);
			}
			for (String transition : transitions.split("\\|"))
			{
				if (transition.trim().isEmpty())
				{
					continue;
				}
				String[] parts = transition.trim().split(":");
				Status to = parts.length < 4 ? null : constants.getStatusByName(parts[3]);
				if (to == null)
				{
					throw new IllegalArgumentException("Not a transition id:name:from|*:to[:resolution] of known statuses: " + transition);
				}
				ActionDescriptor action = new ActionDescriptor();
				action.setId(Integer.parseInt(parts[0]));
				action.setName(parts[1]);
				ResultDescriptor result = new ResultDescriptor();
				result.setStep(Integer.parseInt(to.getId()));
				result.setOldStatus("Finished");
				result.setStatus("Underway");
				action.setUnconditionalResult(result);
				if (parts.length > 4)
				{
					fResolutions.put(action.getId(), parts[4]);
				}
				if ("*".equals(parts[2]))
				{
					fGlobalActions.add(action);
				}
				else
				{
					Status from = constants.getStatusByName(parts[2]);
					if (from == null)
					{
						throw new IllegalArgumentException("No status " + parts[2] + " for the transition " + transition);
					}
					getStep(from.getId()).getActions().add(action);
				}
			}
		}

		private StepDescriptor getStep(String statusId)
		{
			return fSteps.get(statusId);
		}

		/** The status a new issue starts in: the first. */
		Status getInitialStatus()
		{
			return fConstants.getStatuses().iterator().next();
		}

		/** The actions open to an issue in the status: those of its step, then the global ones. */
		@SuppressWarnings("unchecked")
		List<ActionDescriptor> getAvailableActions(String statusId)
		{
			List<ActionDescriptor> ret = new ArrayList<>();
			StepDescriptor step = getStep(statusId);
			if (step != null)
			{
				ret.addAll(step.getActions());
			}
			ret.addAll(fGlobalActions);
			return ret;
		}

		/** The status the action leads to. */
		Status getTargetStatus(ActionDescriptor action)
		{
			return fConstants.getStatus(String.valueOf(action.getUnconditionalResult().getStep()));
		}

		/** The name of the resolution the action sets, or null when it leaves the issue unresolved. */
		String getResolutionName(ActionDescriptor action)
		{
			return fResolutions.get(action.getId());
		}

		/** The event the action raises: closed, resolved, reopened, work started, else the generic event. */
		long getEventTypeId(ActionDescriptor action)
		{
			Status target = getTargetStatus(action);
			if (target.getName().equalsIgnoreCase("Closed"))
			{
				return HostEvents.ISSUE_CLOSED;
			}
			if (getResolutionName(action) != null)
			{
				return HostEvents.ISSUE_RESOLVED;
			}
			if (target.getId().equals(getInitialStatus().getId()))
			{
				return HostEvents.ISSUE_REOPENED;
			}
			return target.getName().equalsIgnoreCase("In Progress") ? HostEvents.ISSUE_WORK_STARTED : HostEvents.ISSUE_GENERICEVENT;
		}

		@Override
		public String getName()
		{
			return WORKFLOW_NAME;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Collection<ActionDescriptor> getAllActions()
		{
			List<ActionDescriptor> ret = new ArrayList<>();
			for (StepDescriptor step : fSteps.values())
			{
				ret.addAll(step.getActions());
			}
			ret.addAll(fGlobalActions);
			return ret;
		}

		@Override
		public List<Status> getLinkedStatusObjects()
		{
			return new ArrayList<>(fConstants.getStatuses());
		}

		@Override
		public Collection<ActionDescriptor> getActionsByName(String name)
		{
			List<ActionDescriptor> ret = new ArrayList<>();
			for (ActionDescriptor action : getAllActions())
			{
				if (action.getName().equals(name))
				{
					ret.add(action);
				}
			}
			return ret;
		}

		@Override
		public StepDescriptor getLinkedStep(Status status)
		{
			return status != null ? getStep(status.getId()) : null;
		}

		@Override
		public boolean isGlobalAction(ActionDescriptor action)
		{
			return fGlobalActions.contains(action);
		}
	}
}
