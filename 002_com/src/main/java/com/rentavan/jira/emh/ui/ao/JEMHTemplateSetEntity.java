/*
 * Maps a template set: text, HTML and subject templates with name, type, CSS source, theme, issue
 * event, comment header, transport key, description, project and last-used time. Project links and
 * history rows are children reached through the @OneToMany getters, and each points back through
 * its own getTemplateSet().
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("templateset")
public interface JEMHTemplateSetEntity extends JEMHEntity, JEMHVersionedEntity {
    // The template in text format.
    public String getText();
    /**
     * The annotation on the setter makes the text column unbounded; html and subject are handled
     * the same way.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setText(String text);

    // The template in html format.
    public String getHtml();
    @StringLength(StringLength.UNLIMITED)
    public void setHtml(String html);

    public String getSubject();
    @StringLength(StringLength.UNLIMITED)
    public void setSubject(String subject);

    /**
     * CSS source, type, issue event, comment header and theme are bare ints whose meanings come
     * from the code that reads them.
     */
    public void setCssStyleSource(int source);
    public int getCssStyleSource();

    public String getName();
    public void setName(String name);

    public void setType(int type);
    public int getType();

    public void setCreatedByJiraVersion(String version);
    public String getCreatedByJiraVersion();

    public void setIssueEvent(int issueEvent);
    public int getIssueEvent();

    public void setCommentHeader(int commentHeader);
    public int getCommentHeader();

    public void setTransportKey(String key);
    public String getTransportKey();

    public void setDescription(String description);
    public String getDescription();

    public void setProject(String projectKey);
    public String getProject();
    
    @OneToMany
    public JEMHTemplateSetProjectLink[] getProjectLinks();

    @OneToMany
    public JEMHTemplateHistoryEntity[] getHistoryEntities();

    public void setTheme(int theme);
    public int getTheme();
    
    public Timestamp getLastUsed();
    public void setLastUsed(Timestamp t);
}
