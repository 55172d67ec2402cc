/*
 * Stores one pair of event id and template set id for a single transport row. That transport's
 * getTransportTemplateMappings returns all rows pointing at it.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("LSNR_TRANPRJTMPL")
public interface JEMHLsnTransportTemplMapping extends JEMHEntity
{
    public void setJEMHTransport(JEMHLsnTransportEntity mapping);
    public JEMHLsnTransportEntity getJEMHTransport();

    public void setTemplateSetId(int iTemplateSetId);
    public int getTemplateSetId();

    public void setEventId(int iEventId);
    public int getEventId();
}
