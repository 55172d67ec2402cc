package com.rentavan.jira.emh.api.integration.beans;

/**
 * A bean that holds a single blacklisted url Regular Expression
 */
public class BlacklistUrlBean
{
    private String fUrlRegexp;
    private String fProjectKey;
    private int fId;
    
    /**
     * As with the other blacklist beans, the values are set once here and there are no setters.
     * The url regex is stored as text without validation.
     */
    public BlacklistUrlBean(String urlRegexp, String projectKey, int id)
    {
        super();
        this.fUrlRegexp = urlRegexp;
        this.fProjectKey = projectKey;
        this.fId = id;
    }
    
    /**
     * Gets a regular expression used to match against the url that is blacklisted
     */
    public String getUrlRegexp()
    {
        return fUrlRegexp;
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
