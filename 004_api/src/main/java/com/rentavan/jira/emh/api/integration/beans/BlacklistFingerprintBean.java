package com.rentavan.jira.emh.api.integration.beans;

/**
 * Represents a blacklisted fingerprint.
 */
public class BlacklistFingerprintBean
{

    private String fHash;
    private String fProjectKey;
    private int fId;
    private String fMimeType;
    /**
     * An int, so sizes up to 2,147,483,647 bytes fit.
     */
    private int fFileSize;
    private String fDescription;
    private String fFileName;
    
    /**
     * Arguments follow this order, not the field order, and five of them are Strings, so swapping
     * hash, mimeType, description, projectKey or fileName still compiles. With no setters, the
     * values are fixed once the bean is built.
     */
    public BlacklistFingerprintBean(String hash, String mimeType, int fileSize, String description, String projectKey, int id, String fileName)
    {
        this.fHash = hash;
        this.fMimeType = mimeType;
        this.fFileSize = fileSize;
        this.fDescription = description;
        this.fProjectKey = projectKey;
        this.fId = id;
        this.fFileName = fileName;
    }
    
    /**
     * @return the fingerprint
     */
    public String getFingerprint()
    {
        // The hash is exposed as "fingerprint", and there is no getHash.
        return fHash;
    }

    /**
     * Gets the mime type that this fingerprint represents
     * @return MIME Type
     */
    public String getMimeType()
    {
        return fMimeType;
    }

    /**
     * Gets the size in bytes of the file of the matched fingerprint
     */
    public int getFileSize()
    {
        return fFileSize;
    }

    /**
     * Gets the descritpion of a matched fingerprint
     * @return File Type Description found in configuration
     */
    public String getDescription()
    {
        return fDescription;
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
    
    /**
     * Gets the name of the matched fingerprint's file name
     */
    public String getFileName()
    {
       return fFileName;
    }
    
}
