/*
 * Stores one pair of event id and template set id for a listener project mapping. That mapping
 * reads these rows back through getJiraTemplateMappings.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("LSNR_JPROJ_TMPL")
public interface JEMHLsnJiraProjTemplMapping extends JEMHEntity
{
    public void setJEMHListenerProjMap(JEMHLsnProjMapping mapping);
    public void setTemplateSetId(int iTemplateSetId);
    public int getTemplateSetId();
    public void setEventId(int iEventId);
    public int getEventId();
}
