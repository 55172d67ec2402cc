package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Helper class to lookup mapped Projects
 */
public class ProjectMappingHelper
{
	private static final Logger LOG = Logger.getLogger(ProjectMappingHelper.class);
	private List<Project> fAllProjects;
	
	/**
	 * Basic constructor.
	 */
	public ProjectMappingHelper()
	{
		// The project list is captured once, so regexp matching does not see projects created
		// after this helper is built; exact keys are still looked up live.
		this.fAllProjects = ComponentAccessor.getProjectManager().getProjects();
	}
	
	/**
	 * Gets a list of mapped Projects for supplied mapping
	 * 
	 * @param mapping JEMHLsnProjMapping
	 * @return List<Project> list of matched Projects
	 */
	public List<Project> getMappedProjects(JEMHLsnProjMapping mapping)
	{
		String whitelistProjectKeys = mapping.getProjectKeys();
		String blacklistProjectKey = mapping.getBlacklistProjectKeys();
			
		// Projects defined in mapping may not match any existing Project
		// - which can be used for diagnosing configuration problems
		Map<String, String> rulesWithNoMatches = new HashMap<String, String>();
		Set<Project> whitelistProjects = getMatchingProjects(this.fAllProjects, whitelistProjectKeys, rulesWithNoMatches);
		Set<Project> blacklistProjects = getMatchingProjects(this.fAllProjects, blacklistProjectKey, rulesWithNoMatches);	
		
		List<Project> mappedProjects = new ArrayList<Project>(whitelistProjects);
		// The blacklist wins: with whitelist AB.* and blacklist ABC, project ABC is dropped.
		mappedProjects.removeAll(blacklistProjects);
		
		LOG.debug("getMappedProjects() whitelistNum=" + whitelistProjects.size() +
				", of which blacklistNum=" + blacklistProjects.size() +
				", mappedProjectNum=" + mappedProjects.size());
		
		return mappedProjects;
	}
	
	/**
	 * Returns the Project matching Project key(s).
	 * Multiple project keys can be supplied comma separated.
	 * Each project key can be an regular expression.
	 * 
	 * @param projectKeysCsv Comma separated project keys, it may contain regular expressions
	 * @return Set of Projects matching provided projectKeys
	 */
	public Set<Project> getRegexpMatchProjects(String projectKeysCsv)
	{
		Map<String, String> rulesWithNoMatches = new HashMap<String, String>();
		return getMatchingProjects(this.fAllProjects, projectKeysCsv, rulesWithNoMatches);
	}

	/**
	 * @param allProjects List of all Projects in JIRA
	 * @param projectKeysCsv comma separated project keys string
	 * @param rulesWithNoMatches map to return rules with no matches
	 * @return Set<Project> matches of projectKeysCsv against allProjects
	 */
	public Set<Project> getMatchingProjects(Collection<Project> allProjects, String projectKeysCsv, Map<String, String> rulesWithNoMatches)
	{
		Set<Project> matchingProjects = new HashSet<Project>();
		
		if (projectKeysCsv != null)
		{
			// Entries are trimmed; an empty entry, as in A,,B, is still tried as a key and then as
			// a regexp.
			String[] keys = projectKeysCsv.split(",");
			ProjectManager pm = ComponentAccessor.getProjectManager();
			for (int i = 0; i < keys.length; i++)
			{
				String aKeyOrRegexp = keys[i].trim();
				// The exact key lookup comes first and ignores case, so a valid key is never also
				// treated as a regexp.
				Project p = pm.getProjectObjByKeyIgnoreCase(aKeyOrRegexp);
				
				if(p != null)
				{
					// looks like a regular project key
					matchingProjects.add(p);
				}
				else
				{
					// check for regexp on project key
					try
					{
						boolean match = false;
						// Compiled only to raise PatternSyntaxException before any matching is
						// done.
						Pattern.compile(aKeyOrRegexp); // Check for valid pattern
						for (Project project : allProjects)
						{
							// Regexps must match the whole key and are case-sensitive, so ab.*
							// does not match ABC.
							if (project.getKey().matches(aKeyOrRegexp))
							{
								matchingProjects.add(project);
								match = true;
							}
						}
						if(!match)
						{
							// Keyed by the trimmed entry, so a repeated entry overwrites its
							// earlier message.
							rulesWithNoMatches.put(aKeyOrRegexp, "The Provided Value [" + aKeyOrRegexp + "] isn't a Project Key and as a Regexp, doesn't match one or more existing project Keys");
						}
					}
					catch (PatternSyntaxException pse)
					{
						rulesWithNoMatches.put(aKeyOrRegexp, "The Provided Value [" + aKeyOrRegexp + "] is neither a valid Project Key or a valid regular expression (" + pse.getDescription() + ")");
					}
				}
			}
		}
		
		return matchingProjects;
	}
}
