/*
 * Holds a single multiline-disabled flag for a configuration in the colonsufxfpconf table.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("colonsufxfpconf")
public interface JEMHColonSuffixFPEntity extends JEMHEntity {
    // /CLOVER:OFF
    public void setConfiguration(final JEMHConfigEntity configuration);
    // /CLOVER:ON

    public JEMHConfigEntity getConfiguration();

    /**
     * A primitive boolean, so reads never return null.
     */
    public boolean isMultilineDisabled();

    // /CLOVER:OFF
    public void setMultilineDisabled(final boolean multilineDisabled);
    // /CLOVER:ON

}
