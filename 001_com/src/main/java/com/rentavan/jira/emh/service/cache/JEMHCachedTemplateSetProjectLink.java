/*
 * Holds a project key and type for one template project link, detached from any template set. It
 * is filled through its setters and serializable.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.service.EntityStub;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;

import java.io.Serializable;

public class JEMHCachedTemplateSetProjectLink extends EntityStub
        implements JEMHTemplateSetProjectLink, Serializable
{
    /**
     * Fixed so that serialized copies stay readable after recompiling; change it only if the
     * stored fields change in a way that breaks older copies.
     */
    private static final long serialVersionUID = -6721873200666902333L;

    private String fProjectKey;
    private int fType;

    @Override
    public void setTemplateSet(JEMHTemplateSetEntity templateSet)
    {
        // Cached links keep no reference to their parent template set
    }

    /**
     * Always returns null, so code that walks from a cached link back to its template set must
     * handle null.
     */
    public JEMHTemplateSetEntity getTemplateSet()
    {
        return null;
    }

    public void setProjectKey(String projectKey)
    {
        this.fProjectKey = projectKey;
    }

    @Override
    public String getProjectKey()
    {
        return fProjectKey;
    }

    public void setType(int type)
    {
        this.fType = type;
    }

    @Override
    public int getType()
    {
        return fType;
    }
}
