/*
 * Holds one body delimiter regular expression with an id and flags for use on issue creation and
 * on comments. It is marshalled as a BodyDelimRegexp element whose children JAXB writes in
 * alphabetical property order: id, regexp, useOnComment, useOnCreate.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Description:  A bean representing a Body Delimiter Regular Expression rule.
 *
 */
@XmlRootElement(name = "BodyDelimRegexp")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ProjectMappingBodyDelimRegexpBean
{
    /**
     * Starts as the literal text default, so a bean never given setRegexp still exports that value
     * rather than leaving the element out.
     */
    private String fRegexp = "default";
    private boolean fUseOnCreate;
    private boolean fUseOnComment;
    private int fId;

    public ProjectMappingBodyDelimRegexpBean()
    {
        super();
    }

    public boolean isUseOnCreate()
    {
        return fUseOnCreate;
    }

    public void setUseOnCreate(boolean useOnCreate)
    {
        fUseOnCreate = useOnCreate;
    }

    public boolean isUseOnComment()
    {
        return fUseOnComment;
    }

    public void setUseOnComment(boolean userOnComment)
    {
        fUseOnComment = userOnComment;
    }

    public String getRegexp()
    {
        return fRegexp;
    }

    public void setRegexp(String regexp)
    {
        this.fRegexp = regexp;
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
