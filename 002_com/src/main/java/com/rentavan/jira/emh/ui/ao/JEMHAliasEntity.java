/*
 * Stores one key and value pair per row in the aliases table, each owned by a configuration
 * through its configuration reference. Nothing here makes keys unique within a configuration.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("aliases")
public interface JEMHAliasEntity extends JEMHEntity {
    // /CLOVER:OFF
    public void setConfiguration(final JEMHConfigEntity newConfiguration);
    // /CLOVER:ON

    public JEMHConfigEntity getConfiguration();

    // /CLOVER:OFF
    public void setKey(final String newKey);
    // /CLOVER:ON

    public String getKey();

    // /CLOVER:OFF
    public void setValue(final String newValue);
    // /CLOVER:ON

    public String getValue();
}
