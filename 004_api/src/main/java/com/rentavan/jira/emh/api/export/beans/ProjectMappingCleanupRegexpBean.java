/*
 * Holds one cleanup regular expression with a type string and an id. It is marshalled as a
 * CleanupRegexp element with children in alphabetical order: id, regexp, type.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Description:  A bean representing a Cleanup Regular Expression rule.
 *
 */
@XmlRootElement(name = "CleanupRegexp")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ProjectMappingCleanupRegexpBean
{
    private String fRegexp = "default";
    /**
     * Null until setType is called, and JAXB writes no type element for a null value.
     */
    private String fType = null;
    private int fId;

    public ProjectMappingCleanupRegexpBean()
    {
        super();
    }

    public String getRegexp()
    {
        return fRegexp;
    }

    public void setRegexp(String regexp)
    {
        this.fRegexp = regexp;
    }

    public void setType(String type)
    {
        this.fType = type;
    }

    public String getType()
    {
        return fType;
    }

    public int getId()
    {
        return fId;
    }

    public void setId(int id)
    {
        this.fId = id;
    }
}
