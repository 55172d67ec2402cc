/*
 * Attaches one transport to a listener project mapping by its config id and key. Through its
 * template mapping rows it also holds that transport's per-event choice of template set.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("LSNR_TRANSPRT")
public interface JEMHLsnTransportEntity extends JEMHEntity
{
    public void setProjectMapping(JEMHLsnProjMapping mapping);
    public JEMHLsnProjMapping getProjectMapping();

    public int getTransportConfigId();
    public void setTransportConfigId(int iId);

    public void setTransportKey(String sKey);
    public String getTransportKey();

    @OneToMany
    public JEMHLsnTransportTemplMapping[] getTransportTemplateMappings();
}
