/*
 * Maps one original text to a substitute for an auto-label configuration. Each row is one pair,
 * and the owning configuration lists the pairs through getAutoLabelSubsts.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("autolabelsubs")
public interface JEMHAutoLabelSubstEntity extends JEMHEntity {

    // /CLOVER:OFF
    public void setAutoLabelConfig(final JEMHAutoLabelConfigEntity newAutoLabelConfig);
    // /CLOVER:ON

    public JEMHAutoLabelConfigEntity getAutoLabelConfig();

    // /CLOVER:OFF
    public void setOriginal(final String newOriginal);
    // /CLOVER:ON

    public String getOriginal();

    // /CLOVER:OFF
    public void setSubstitute(final String newSubstitute);
    // /CLOVER:ON

    public String getSubstitute();
}
