/*
 * Resolves a text of the form boardName or boardName:sprintName into a sprint ID through the Jira
 * Software API supplied by the accessor. searchForSprint splits the text, finds the board ID with
 * getBoardIdByName, then picks either the first active sprint of that board or the sprint matching
 * the given name. Progress and failures meant for the user go to the inbound report, while
 * API-level problems only go to the log. Every lookup returns null instead of throwing when the
 * API, user, board or sprint cannot be resolved.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJEMHGreenhopperAPI;

import java.util.List;

import org.apache.log4j.Logger;

class AgileUtils {
	
	private static final Logger LOG = Logger.getLogger(AgileUtils.class);

	/**
	 * Receives user-facing messages under the "Jira Software" heading; the lookup helpers below
	 * never write to it, only searchForSprint does.
	 */
	private final IJEMHInboundReport fReport;
	private final APIAccessor fApiAccessor;
	
	public AgileUtils(IJEMHInboundReport report, APIAccessor apiAccessor) {
		fReport = report;
		fApiAccessor = apiAccessor;
	}
		
	/**
	 * Returns the sprint ID, or null when the board is blank or unknown, or when no sprint
	 * matches; every null result is explained by a report message.
	 */
	public Long searchForSprint(ApplicationUser contextUser, String combinedBoardAndSprint, Project project) {
		
		fReport.addMessage("Jira Software", "Using context user [" + contextUser.getName() + "] to lookup sprints");
		
        String sprintName = null;
        
        // check if boardName:sprintName or just boardName is given
    	
        String boardName;
        
        // Only the first colon splits: "Team A : Sprint 5" gives board "Team A" and sprint "Sprint
        // 5", and "A:B:C" gives board "A" and sprint "B:C".
        int splitIdx = combinedBoardAndSprint.indexOf(':');
        if (splitIdx != -1) {
            // we have given sprintName also
            boardName = combinedBoardAndSprint.substring(0, splitIdx).trim();
            // A trailing colon, as in "Team A:", leaves sprintName as an empty string rather than
            // null, so a name lookup runs instead of the active-sprint fallback.
            sprintName = combinedBoardAndSprint.substring(splitIdx+1).trim();
        } else {
        	// only boardName given
        	boardName = combinedBoardAndSprint.trim();
        }
        
        // Catches inputs such as ":Sprint 5" or whitespace only, which trim to an empty board
        // name.
        if (boardName == null || boardName.isEmpty()) {
        	fReport.addMessage("Jira Software", "Cannot lookup sprint, need boardName (minimum, can also be BoardName:SprintName)");
        	return null;
        }
        
        Long boardId = getBoardIdByName(contextUser, boardName, project);
        
        if (boardId == null) {
        	fReport.addMessage("Jira Software", "Cannot lookup sprints, no board with [name=" + boardName + "] found");
        	return null;
        }
        
        Long sprintIdLong;
        
        // sprintName stays null only when the input had no colon.
        if (sprintName == null) {
        	fReport.addMessage("Jira Software", "No sprint name provided, using first found active sprint");
        	// if sprint name not given, get first active sprint
        	sprintIdLong = getActiveSprint(contextUser, boardId);
        	if (sprintIdLong == null) {
        		fReport.addMessage("Jira Software", "No active sprint found to add issue to on board [" + boardName + "]");
        	} else {
        		fReport.addMessage("Jira Software", "Found active sprint with ID [" + sprintIdLong + "]");
        	}
        } else {
        	sprintIdLong = getIdForSprintByName(contextUser, boardId, sprintName);
        	if (sprintIdLong == null) {
        		fReport.addMessage("Jira Software", "The given sprint [" + sprintName + "] cannot be found to add issue to on board [" + boardName + "]");
        	} else {
        		fReport.addMessage("Jira Software", "Using provided sprint name [" + sprintName + "]");
        	}
        }
        	
        return sprintIdLong;     
	}
	
	/**
	 * Takes the first board in the returned page when several share the name; returns null if the
	 * API is missing, the user or name is null, the search is invalid, or the page is empty.
	 */
	private Long getBoardIdByName(ApplicationUser contextUser, String boardName, Project project) {
		Long boardId = null;
		
		IJEMHGreenhopperAPI greenhopperAPI = fApiAccessor.getGreenhopperApi();
		
		if (greenhopperAPI == null) {
			LOG.warn("Greenhopper API unavailable");
			return null;
		}
		if (contextUser == null) {
			LOG.warn("Context user required for Greenhopper API interaction");
			return null;
		}
		if (boardName == null) {
			LOG.warn("Unable to lookup board ID by name because board name is null");
			return null;
		}
		
		// Only the values of this single returned page are examined.
		ServiceOutcome<Page<RapidView>> searchResponse = greenhopperAPI.findRapidViewsByName(contextUser, boardName, project);
		
		if (searchResponse.isValid()) {
			Page<RapidView> pages = searchResponse.get();
			List<RapidView> rapidViews = pages.getValues();
			if (!rapidViews.isEmpty()) {
				boardId = rapidViews.get(0).getId();
			}
		} else {
			LOG.warn("Error searching for Greenhopper boards with name: " + boardName);
		}
		
		return boardId;
	}
	
	/**
	 * Loads the board by ID first because the active-sprint query needs the board object, not its
	 * ID; the first active sprint in page order wins.
	 */
	public Long getActiveSprint(ApplicationUser contextUser, Long boardId) {
		Long activeSprintId = null;
		
		IJEMHGreenhopperAPI greenhopperAPI = fApiAccessor.getGreenhopperApi();
		
		if (greenhopperAPI == null) {
			LOG.warn("Greenhopper API unavailable");
			return null;
		}
		if (contextUser == null) {
			LOG.warn("Context user required for Greenhopper API interaction");
			return null;
		}
		if (boardId == null) {
			LOG.warn("Unable to get active sprint for board because board ID was null");
			return null;
		}
		
		// An invalid outcome here, such as an unknown ID, is logged and yields null.
		ServiceOutcome<RapidView> serviceOutcome = greenhopperAPI.getRapidViewById(contextUser, boardId);
		
		if (serviceOutcome.isValid()) {
			RapidView rapidView = serviceOutcome.get();
			
			ServiceOutcome<Page<Sprint>> sprintServiceOutcome = greenhopperAPI.getActiveSprintsForRapidView(contextUser, rapidView);
			
			if (sprintServiceOutcome.isValid()) {
				Page<Sprint> sprintPages = sprintServiceOutcome.get();
				List<Sprint> sprints = sprintPages.getValues();
				if (!sprints.isEmpty()) {
					activeSprintId = sprints.get(0).getId();
				}				
			} else {
				LOG.warn("Unable to locate active sprints for Greenhopper board with ID: " + rapidView.getId());
			}
		} else {
			LOG.warn("Unable to locate Greenhopper board with ID: " + boardId);
		}
		
		return activeSprintId;
	}
	
	/**
	 * Matches the name case-insensitively against all sprints of the board, not just active ones,
	 * and returns the first match or null.
	 */
	public Long getIdForSprintByName(ApplicationUser contextUser, Long boardId, String sprintName) {
		
		Long sprintId = null;
		
		IJEMHGreenhopperAPI greenhopperAPI = fApiAccessor.getGreenhopperApi();
		
		if (greenhopperAPI == null) {
			LOG.warn("Greenhopper API unavailable");
			return null;
		}
		if (contextUser == null) {
			LOG.warn("Context user required for Greenhopper API interaction");
			return null;
		}
		if (sprintName == null) {
			LOG.warn("Unable to get ID for Sprint by name because Sprint name was null");
		}
		
		ServiceOutcome<RapidView> serviceOutcome = greenhopperAPI.getRapidViewById(contextUser, boardId);
		
		if (serviceOutcome.isValid()) {
			RapidView rapidView = serviceOutcome.get();
		
			ServiceOutcome<Page<Sprint>> sprintServiceOutcome = greenhopperAPI.getAllSprintsForRapidView(contextUser, rapidView);
			
			if (sprintServiceOutcome.isValid()) {
				Page<Sprint> sprintPages = sprintServiceOutcome.get();
				List<Sprint> allSprints = sprintPages.getValues();
				if (!allSprints.isEmpty()) {
					// For example, "sprint 5" matches a sprint named "Sprint 5"; if two sprints
					// share a name ignoring case, the one earlier in the page is chosen.
					Sprint matchingSprint = allSprints.stream().filter((sprint) -> sprint.getName().equalsIgnoreCase(sprintName)).findFirst().orElse(null);
					if (matchingSprint != null) {
						sprintId = matchingSprint.getId();
					}
				}				
			} else {
				LOG.warn("Unable to locate all sprints for Greenhopper board with ID: " + boardId);
			}
		} else {
			LOG.warn("Unable to locate Greenhopper board with ID: " + boardId);
		}
		
		return sprintId;
	}
}
