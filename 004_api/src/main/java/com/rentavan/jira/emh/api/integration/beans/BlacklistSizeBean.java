package com.rentavan.jira.emh.api.integration.beans;

/**
 * A bean to store a single black listed inclusive size with mime type RegEx match
 * 
 */
public class BlacklistSizeBean
{
    private int fMinSize;
    private String fMimeTypeRegexp;
    private String fProjectKey;
    private int fId;
    
    /**
     * With no setters, these four values are fixed at construction. The regex is kept as a plain
     * String and is neither checked nor compiled here.
     */
    public BlacklistSizeBean(int minSize, String mimeTypeRegexp, String projectKey, int id)
    {
        // Same as the implicit call, so removing it changes nothing.
        super();
        this.fMinSize = minSize;
        this.fMimeTypeRegexp = mimeTypeRegexp;
        this.fProjectKey = projectKey;
        this.fId = id;
    }

    /**
     * Get the size above which to detect whether that contenttype should
     * be blacklisted.
     * @return MinSize
     */
    public int getMinSize()
    {
        return fMinSize;
    }

    /**
     * Get the Regular Expression that can be used to detect whether the current
     * content type matches.
     * @return MimeTypeRegexp.
     */
    public String getMimeTypeRegexp()
    {
        return fMimeTypeRegexp;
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
