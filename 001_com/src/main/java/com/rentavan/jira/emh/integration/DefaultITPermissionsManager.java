/*
 * Records, alters and restores the permission schemes assigned to Jira projects through
 * PermissionSchemeService, acting as the given admin user.
 * setupDefaultPermissionsSchemeConfiguration records each project's current scheme.
 * removePermissionFromProjectScheme copies a project's scheme without the matching grants, saves
 * the copy under a per-project name and assigns it, and
 * restoreDefaultPermissionsSchemeConfiguration reassigns the recorded schemes. Setup has to run
 * first, since restore does nothing while no snapshot exists. Service failures are not thrown;
 * they are appended to fErrors, which only setup clears.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionGrant;
import com.atlassian.jira.permission.PermissionScheme;
import com.atlassian.jira.permission.PermissionSchemeInput;
import com.atlassian.jira.permission.PermissionSchemeService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.ITPermissionsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITPermissionsManager implements ITPermissionsManager{

	private static final Logger LOG = Logger
			.getLogger(DefaultITPermissionsManager.class);
	
	private final PermissionSchemeService fPermissionSchemeService;
	private final ProjectManager fProjectManager;
	/**
	 * Snapshot of project to scheme taken by setup; it is null until setup first runs and is
	 * replaced by each later setup. Projects whose lookup failed are absent from it and so are not
	 * restored.
	 */
	private Map<Project, PermissionScheme> fDefaultPermissionSchemeConfig;
	/**
	 * Prefix of the scheme created for a project: for key ABC the name is this text followed
	 * directly by ABC, with the trailing space separating the two.
	 */
	private static final String ITPERMISSION_SCHEME_NAME = "Custom Testing Permission scheme ";
	/**
	 * Every method appends to this list on a service failure; getErrors hands out the same list,
	 * so changes a caller makes to it show up here.
	 */
	private List<String> fErrors;
	
	@Autowired
	public DefaultITPermissionsManager(@ComponentImport final PermissionSchemeService permissionSchemeService){
		super();
		fPermissionSchemeService = permissionSchemeService;
		// Taken from ComponentAccessor when the object is built, while the scheme service is
		// injected.
		fProjectManager = ComponentAccessor.getProjectManager();
		fErrors = new ArrayList<String>();
	}
	
	//Set up map of default permissions scheme to restore later
	public void setupDefaultPermissionsSchemeConfiguration(final ApplicationUser admin) {

		// Clearing here drops errors left by earlier remove or restore calls when a new snapshot
		// starts.
		fErrors.clear();
		fDefaultPermissionSchemeConfig = new HashMap<Project, PermissionScheme>();
		final List<Project> projects = fProjectManager.getProjects();
		if( !projects.isEmpty()){

			for(Project project : projects){
				
				final ServiceOutcome<PermissionScheme> permissionSchemeOutcome = fPermissionSchemeService.getSchemeAssignedToProject(admin, project.getId());

				if(permissionSchemeOutcome.isValid() && permissionSchemeOutcome.get() != null){
					final PermissionScheme aScheme = permissionSchemeOutcome.get();
					fDefaultPermissionSchemeConfig.put(project, aScheme);
				}else{
					LOG.debug(permissionSchemeOutcome.getErrorCollection().getErrorMessages());
					fErrors.addAll(permissionSchemeOutcome.getErrorCollection().getErrorMessages());
				}
			}			
		}
	}
	
	//Breaks down existing permission scheme, rebuild new scheme without specified permission and holder, and assign scheme to project
	public void removePermissionFromProjectScheme(final Project project, final String permission, final String permissionHolder, final ApplicationUser admin) {

		// A null project does nothing and records no error.
		if(project != null){

			final ServiceOutcome<PermissionScheme> permissionSchemeOutcome = fPermissionSchemeService.getSchemeAssignedToProject(admin, project.getId());

			if(permissionSchemeOutcome.isValid() && permissionSchemeOutcome.get() != null){
				final PermissionScheme permissionScheme = permissionSchemeOutcome.get();
				final Collection<PermissionGrant> permissionGrants = permissionScheme.getPermissions();
				final List<PermissionGrant> newPermissions = new ArrayList<PermissionGrant>();
				for (final PermissionGrant permissionGrant : permissionGrants){
					// A grant is dropped when both its permission key and its holder type
					// match. Each is tested as a regex and as a case-insensitive literal, so
					// "BROWSE_.*" drops every key starting with BROWSE_ for that holder type.
					if (!((permissionGrant.getPermission().permissionKey().matches(permission) || permissionGrant.getPermission().permissionKey().equalsIgnoreCase(permission)) && (permissionGrant.getHolder().getType().getKey().matches(permissionHolder) || permissionGrant.getHolder().getType().getKey().equalsIgnoreCase(permissionHolder)))){
						newPermissions.add(permissionGrant);
					}
				}

				// If every grant matched, the list is empty and nothing is created or assigned, so
				// the project keeps its current scheme.
				if(!newPermissions.isEmpty()){

					final String permissionSchemeName = ITPERMISSION_SCHEME_NAME + project.getKey();
					// Deletes the first scheme that already has this name, such as one created by
					// an earlier call for the same project, before a new scheme is created under
					// it.
					deleteOldCustomPermissionSchemes(permissionSchemeName, admin);
					// Starts from the current scheme so its other settings carry over, then
					// replaces the grants, the name and the description.
					final PermissionSchemeInput.Builder permissionSchemeInputBuilder= new PermissionSchemeInput.Builder(permissionScheme);
					permissionSchemeInputBuilder.setOriginalPermissions(newPermissions);
					permissionSchemeInputBuilder.setName(permissionSchemeName);
					permissionSchemeInputBuilder.setDescription("A custom permissions scheme  Description");
					final PermissionSchemeInput schemeInput = permissionSchemeInputBuilder.build();
					final ServiceOutcome<PermissionScheme> newSchemeOutcome = fPermissionSchemeService.createPermissionScheme(admin, schemeInput);
					if(newSchemeOutcome.isValid() && newSchemeOutcome.get() != null){
						// Assignment happens only when creation succeeded and uses the id of the
						// newly created scheme.
						final ServiceResult assignResult = fPermissionSchemeService.assignPermissionSchemeToProject(admin, newSchemeOutcome.get().getId(), project.getId());
						if(!assignResult.isValid()){
							LOG.debug(assignResult.getErrorCollection().getErrorMessages());
							fErrors.addAll(assignResult.getErrorCollection().getErrorMessages());
						}
					}else{
						LOG.debug(newSchemeOutcome.getErrorCollection().getErrorMessages());
						fErrors.addAll(newSchemeOutcome.getErrorCollection().getErrorMessages());
					}
				}
			}else{
				LOG.debug(permissionSchemeOutcome.getErrorCollection().getErrorMessages());
				fErrors.addAll(permissionSchemeOutcome.getErrorCollection().getErrorMessages());
			}
		}
	}

	//Assign the saved default schemes back to their projects
	public void restoreDefaultPermissionsSchemeConfiguration(final ApplicationUser admin) {

		if(fDefaultPermissionSchemeConfig != null){
			
			// Reassigns each recorded scheme to its project by id; schemes created by
			// removePermissionFromProjectScheme are not deleted here.
			for (final Map.Entry<Project, PermissionScheme> entries : fDefaultPermissionSchemeConfig.entrySet()){
				final Project aProject = entries.getKey();
				final PermissionScheme aScheme = entries.getValue();

				final ServiceResult assignPermissionSchemeResult = fPermissionSchemeService.assignPermissionSchemeToProject(admin, aScheme.getId(), aProject.getId());
				if(!assignPermissionSchemeResult.isValid()){
					LOG.debug(assignPermissionSchemeResult.getErrorCollection().getErrorMessages());
					fErrors.addAll(assignPermissionSchemeResult.getErrorCollection().getErrorMessages());
				}
			}
		}
	}
	
	public List<String> getErrors(){
		return fErrors;
	}

	/**
	 * Scans every scheme returned for admin for an exact, case-sensitive name match.
	 */
	private void deleteOldCustomPermissionSchemes(final String name, final ApplicationUser admin){
		final ServiceOutcome<? extends List<PermissionScheme>> allSchemesOutcome = fPermissionSchemeService.getPermissionSchemes(admin);

		if(allSchemesOutcome.isValid() && allSchemesOutcome.get() != null){
			for (final PermissionScheme aScheme : allSchemesOutcome.get()){
				if(aScheme.getName().equals(name)){
					final ServiceResult deleteSchemeOutcome = fPermissionSchemeService.deletePermissionScheme(admin, aScheme.getId());
					if(!deleteSchemeOutcome.isValid()){
						LOG.debug(deleteSchemeOutcome.getErrorCollection().getErrorMessages());
						fErrors.addAll(deleteSchemeOutcome.getErrorCollection().getErrorMessages());
					}
					// Stops at the first match whether or not its deletion succeeded, so at most
					// one scheme is deleted per call.
					return;
				}
			}
		}else{
			LOG.debug(allSchemesOutcome.getErrorCollection().getErrorMessages());
			fErrors.addAll(allSchemesOutcome.getErrorCollection().getErrorMessages());
		}
	}
	
}
