/*
 * Serves JSON lookups under /workflow/rule for a named workflow, used to fill rule-editing
 * choices. Statuses and transitions come back as key/name beans sorted by name, and issue types
 * come back as sorted names. Every lookup goes through the accessor stored at construction, and no
 * other state is shared between calls. A workflow name that does not resolve still gets 200 OK
 * with an empty list, not an error.
 */
package com.rentavan.jira.emh.rest.ui.workflow;

import com.atlassian.jira.board.BoardWorkflowService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST API to return Workflow details
 *
 */
@SuppressWarnings("deprecation")
@Path("/workflow/rule")
@Produces({MediaType.APPLICATION_JSON})
public class Rule {

	// Supplies the workflow, project and issue type managers that every endpoint reads.
	private JiraStaticAccessor fJiraStaticAccessor;
	
	public Rule(JiraStaticAccessor jiraDataAccessor) {
		fJiraStaticAccessor = jiraDataAccessor;
	}

	@GET
	@Path("/statuses")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response getWorkflowStatuses( @QueryParam("wfname") String workflowName ) {
		List<KeyValueBean> beanList = new ArrayList<KeyValueBean>();
		
		// A missing or unknown wfname leaves workflow null, so the empty list is returned as []
		// with status 200.
		JiraWorkflow workflow = fJiraStaticAccessor.getWorkflowManager().getWorkflow(workflowName);
		if ( workflow != null ) {
			List<Status> linkedStatuses = workflow.getLinkedStatusObjects();
			Iterator<Status> iterator = linkedStatuses.iterator();
			while ( iterator.hasNext() ) {
				Status aStatus = iterator.next();
				String name = aStatus.getName();
				// Status ids are already strings, so they go straight into the bean key.
				String id = aStatus.getId();
				beanList.add(new KeyValueBean(id, name));
			}
			
			// Sorting by display name means the client gets alphabetical order whatever order the
			// workflow holds its statuses in.
			beanList.sort(Comparator.comparing(k -> k.getName()));
		}
		
		return Response.ok(beanList).build();
	}

	@GET
	@Path("/issueTypes")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response getWorkflowIssueTypes( @QueryParam("wfname") String workflowName, @QueryParam("projectKey") String projectKey ) {
		List<String> validIssueTypes = new ArrayList<String>();
		
		// A null or unknown projectKey yields no project, which sends the request to the else
		// branch that lists every issue type on the instance.
		Project project = fJiraStaticAccessor.getProjectManager().getProjectObjByKey(projectKey);
		if ( project != null ) {
			BoardWorkflowService workflowService = ComponentAccessor.getComponent(BoardWorkflowService.class);
			Collection<IssueType> projectIssueTypes = project.getIssueTypes();
			for ( IssueType anIssueType : projectIssueTypes ) {
				if ( anIssueType != null ) {
					// For each issue type of the project, this asks which workflows apply to that
					// project and type pair. The type is kept if any of them has exactly the
					// requested name. The match is case-sensitive, so wfname "Support" does not
					// match "support", and a null wfname matches nothing.
					Collection<JiraWorkflow> workflows = workflowService.getJiraWorkflows(project, anIssueType.getId());
					if ( workflows != null && workflows.stream().anyMatch(o -> o.getName().equals(workflowName))) {
						validIssueTypes.add(anIssueType.getName());
					}
				}
			}
		} else {
			//If no project is specified, just retrieve the set of ALL issue types found on the instance...
			Collection<IssueType> allIssueTypesOnInstance = fJiraStaticAccessor.getIssueTypeManager().getIssueTypes();
			// In this branch wfname is ignored entirely, and names repeated across issue types are
			// kept as duplicates.
			validIssueTypes = allIssueTypesOnInstance.stream().map(IssueConstant::getName).collect(Collectors.toList());
		}
		
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(validIssueTypes);		
		return Response.ok(validIssueTypes).build();
	}

	@GET
	@Path("/transitions")
	@Produces({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response getWorkflowTransitions( @QueryParam("wfname") String workflowName ) {
		List<KeyValueBean> beanList = new ArrayList<KeyValueBean>();
		
		JiraWorkflow workflow = fJiraStaticAccessor.getWorkflowManager().getWorkflow(workflowName);
		if ( workflow != null ) {
			Collection<ActionDescriptor> actions = workflow.getAllActions();
			Iterator<ActionDescriptor> iterator = actions.iterator();
			while ( iterator.hasNext() ) {
				ActionDescriptor anAction = iterator.next();
				String name = anAction.getName();
				// Action ids are ints, so they are turned into string keys, for example 11 becomes
				// "11", to fit the same bean shape as statuses.
				int id = anAction.getId();
				beanList.add(new KeyValueBean(""+id,name));
			}
			
			// Sorted by name so that actions with the same name sit next to each other with their
			// distinct ids.
			beanList.sort(Comparator.comparing(k -> k.getName()));
		}
		
		return Response.ok(beanList).build();
	}
	

}
