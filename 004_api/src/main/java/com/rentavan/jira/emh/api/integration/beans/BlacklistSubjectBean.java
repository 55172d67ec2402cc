package com.rentavan.jira.emh.api.integration.beans;

/**
 * Java Bean used to represent a single Subject RegEx blacklist item as 
 * stored in the database.
 */
public class BlacklistSubjectBean
{
    private String fRegexp;
    private String fProjectKey;
    private int fId;
    
    /**
     * Values are fixed once constructed. The subject regex is kept as text whose syntax is not
     * checked here, and projectKey may be null, as the getter's comment allows.
     */
    public BlacklistSubjectBean(String regexp, String projectKey, int id)
    {
        super();
        this.fRegexp = regexp;
        this.fProjectKey = projectKey;
        this.fId = id;
    }

    /**
     * Get the Regular Expression that can be used to detect whether the current
     * subject matches.
     * @return Regexp.
     */
    public String getRegexp()
    {
        return fRegexp;
    }

    /**
     * Get the project key to scope the blacklist to a project.
     * @return project key or null
     */
    public String getScopedProjectKey()
    {
        return fProjectKey;
    }

    /**
     * Gets the database id of the backing Bean
     * @return int database id
     */
    public int getId()
    {
        return fId;
    }
    
    
    
    
}
