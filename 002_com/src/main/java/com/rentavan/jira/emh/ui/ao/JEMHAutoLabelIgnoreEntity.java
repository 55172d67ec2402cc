/*
 * Holds one ignore entry per row, linked to its auto-label configuration, which lists all of its
 * ignore entries through getAutoLabelIgnores.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("autolabelignore")
public interface JEMHAutoLabelIgnoreEntity extends JEMHEntity {

    // /CLOVER:OFF
    public void setAutoLabelConfig(final JEMHAutoLabelConfigEntity newAutoLabelConfig);
    // /CLOVER:ON

    public JEMHAutoLabelConfigEntity getAutoLabelConfig();

    // /CLOVER:OFF
    public void setIgnore(final String newIgnore);
    // /CLOVER:ON

    public String getIgnore();
}
