/*
 * Wraps a template set entity in a serializable cache copy. The constructor copies its scalar
 * values, keeps the ID only for a net.java.ao Entity source, and turns each project link into a
 * detached JEMHCachedTemplateSetProjectLink. Setters for text, html, subject, name, type,
 * created-by version, issue event, comment header and transport key always throw
 * IllegalArgumentException, so those values are fixed once built. The setters for css style
 * source, description, project, version, theme and last-used time still change the copy. History
 * entities are never reachable from it.
 */
package com.rentavan.jira.emh.service.cache;

import com.rentavan.jira.emh.service.EntityStub;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;

import java.io.Serializable;
import java.sql.Timestamp;

import net.java.ao.Entity;

public class JEMHCachedTemplate extends EntityStub
        implements JEMHTemplateSetEntity, Serializable
{
    /**
     * Fixed so that serialized copies stay readable after recompiling; change it only if the
     * stored fields change in a way that breaks older copies.
     */
    private static final long serialVersionUID = 3747851667227314305L;

    private String fText = null;
    private String fHtml = null;
    private String fSubject = null;
    private String fName = null;
    private String fDescription = null;
    private String fProject = null;
    private int fType = 0;
    private String fCreatedByJiraVer;
    private int fIssueEvent;
    private int fCommentHeader;
    private String fTransportKey;
    /**
     * Stays 0 when the source is not a net.java.ao Entity; no setter exists for it.
     */
    private int fID;
    private int fCssStyleSource;
    /**
     * Left null when the source has no links. For example, a source with 0 links gives a null
     * getProjectLinks(), while one with 2 links gives an array of 2 cached links.
     */
    private JEMHCachedTemplateSetProjectLink[] fProjectLinks;
    private int fVersion;
    private int fTheme;
    /**
     * Not taken from the source by the constructor; it stays null until setLastUsed is called.
     */
    private Timestamp fLastUsed;

    public JEMHCachedTemplate(JEMHTemplateSetEntity tse)
    {
        fText = tse.getText();
        fHtml = tse.getHtml();
        fSubject = tse.getSubject();
        fName = tse.getName();
        fType = tse.getType();
        fDescription = tse.getDescription();
        fCreatedByJiraVer = tse.getCreatedByJiraVersion();
        fIssueEvent = tse.getIssueEvent();
        fCommentHeader = tse.getCommentHeader();
        fTransportKey = tse.getTransportKey();
        fCssStyleSource = tse.getCssStyleSource();
        fProject = tse.getProject();
        fTheme = tse.getTheme();
        fVersion = tse.getVersion();
        // Only a persisted entity carries an ID worth keeping
        if (tse instanceof Entity)
        {
            fID = tse.getID();
        }
        createCachedTemplateProjectLinks(tse);
    }

    /**
     * Builds one cached link per source link in the same order, copying only type and project key,
     * so the cached links hold no back reference to a template set. tse.getProjectLinks() must not
     * return null, because its length is read directly.
     */
    private void createCachedTemplateProjectLinks(JEMHTemplateSetEntity tse)
    {
        JEMHTemplateSetProjectLink[] templateProjectLinks = tse.getProjectLinks();
        if (templateProjectLinks.length > 0)
        {
            fProjectLinks = new JEMHCachedTemplateSetProjectLink[templateProjectLinks.length];
            for (int i = 0; i < templateProjectLinks.length; i++)
            {
                JEMHTemplateSetProjectLink uncachedLink = templateProjectLinks[i];
                JEMHCachedTemplateSetProjectLink cachedLink = new JEMHCachedTemplateSetProjectLink();
                cachedLink.setType(uncachedLink.getType());
                cachedLink.setProjectKey(uncachedLink.getProjectKey());
                fProjectLinks[i] = cachedLink;
            }
        }
    }

    @Override
    public String getText()
    {
        return fText;
    }

    /**
     * Throws for every argument, null included, so the text stays as it was at construction.
     */
    @Override
    public void setText(String template)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public String getHtml()
    {
        return fHtml;
    }

    @Override
    public void setHtml(String template)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public String getSubject()
    {
        return fSubject;
    }

    @Override
    public void setSubject(String template)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public String getName()
    {
        return fName;
    }

    @Override
    public void setName(String template)
    {
        throw new IllegalArgumentException();
    }

    /**
     * Throws like the other fixed-value setters, so the type read by getType never changes after
     * construction.
     */
    @Override
    public void setType(int type)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public int getType()
    {
        return fType;
    }

    @Override
    public void setCreatedByJiraVersion(String version)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public String getCreatedByJiraVersion()
    {
        return fCreatedByJiraVer;
    }

    @Override
    public void setIssueEvent(int eventId)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public int getIssueEvent()
    {
        return fIssueEvent;
    }

    @Override
    public void setCommentHeader(int intValue)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public int getCommentHeader()
    {
        return fCommentHeader;
    }

    @Override
    public void setTransportKey(String key)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public String getTransportKey()
    {
        return fTransportKey;
    }

    /**
     * Returns 0 unless the source passed to the constructor was an Entity.
     */
    @Override
    public int getID()
    {
        return fID;
    }

    /**
     * Unlike the throwing setters above, this one does change the cached copy.
     */
    @Override
    public void setCssStyleSource(int cssStyleSourceId)
    {
        this.fCssStyleSource = cssStyleSourceId;
    }

    @Override
    public int getCssStyleSource()
    {
        return fCssStyleSource;
    }

    @Override
    public void setDescription(String description)
    {
        this.fDescription = description;
    }

    @Override
    public String getDescription()
    {
        return fDescription;
    }

    @Override
    public void setProject(String project)
    {
        this.fProject = project;
    }

    @Override
    public String getProject()
    {
        return fProject;
    }

    /**
     * Returns the internal array itself, or null when the source had no links; writing into it
     * changes the cached copy.
     */
    @Override
    public JEMHTemplateSetProjectLink[] getProjectLinks()
    {
        return fProjectLinks;
    }

    @Override
    public JEMHTemplateHistoryEntity[] getHistoryEntities()
    {
        return new JEMHTemplateHistoryEntity[0]; // We do not allow reference back to these from the
                                                 // cache
    }

    @Override
    public int getVersion()
    {
        return fVersion;
    }

    @Override
    public void setVersion(int version)
    {
        this.fVersion = version;
    }

    @Override
    public int getTheme()
    {
        return fTheme;
    }

    @Override
    public void setTheme(int theme)
    {
        this.fTheme = theme;
    }

    @Override
    public Timestamp getLastUsed()
    {
        return fLastUsed;
    }

    @Override
    public void setLastUsed(Timestamp lastUsed)
    {
        this.fLastUsed = lastUsed;
    }
}
