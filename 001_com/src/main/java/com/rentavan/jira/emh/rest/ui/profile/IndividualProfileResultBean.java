/*
 * Reports what happened to one profile during an import, written by JAXB as a profileResult
 * element. The constructor takes every value at once, and the getter and setter pairs expose them
 * as properties. The two counts are numbers supplied by the caller; they are not computed here.
 */
package com.rentavan.jira.emh.rest.ui.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of importing one profile: the restored profile's id and name, the importer's
 * messages, and how many project mappings were left out of the export and of the import.
 */
@XmlRootElement(name = "profileResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class IndividualProfileResultBean
{
    private int profileId;
    private String profileName;
    /**
     * The messages array is stored as passed and returned as the same array, so a caller's later
     * changes to it show up in this bean.
     */
    private String[] messages;
    /**
     * Both counters are plain ints with no range check. A value of 0 means no mapping was left out
     * at that step.
     */
    private int projectMappingsNotExported;
    private int projectMappingsNotImported;

    /**
     * Arguments follow the field order: id, name, messages, then the not-exported and not-imported
     * counts. Swapping the last two ints still compiles but mixes the counts up.
     */
    public IndividualProfileResultBean( int profileId, String profileName, String[] messages,
            int projectMappingsNotExported, int projectMappingsNotImported )
    {
        this.profileId = profileId;
        this.profileName = profileName;
        this.messages = messages;
        this.projectMappingsNotExported = projectMappingsNotExported;
        this.projectMappingsNotImported = projectMappingsNotImported;
    }

    public int getProfileId()
    {
        return profileId;
    }

    public void setProfileId( int profileId )
    {
        this.profileId = profileId;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName( String profileName )
    {
        this.profileName = profileName;
    }

    public String[] getMessages()
    {
        return messages;
    }

    public void setMessages( String[] messages )
    {
        this.messages = messages;
    }

    public int getProjectMappingsNotExported()
    {
        return projectMappingsNotExported;
    }

    public void setProjectMappingsNotExported( int projectMappingsNotExported )
    {
        this.projectMappingsNotExported = projectMappingsNotExported;
    }

    public int getProjectMappingsNotImported()
    {
        return projectMappingsNotImported;
    }

    public void setProjectMappingsNotImported( int projectMappingsNotImported )
    {
        this.projectMappingsNotImported = projectMappingsNotImported;
    }
}
