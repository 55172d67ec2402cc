package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the field processors of a configuration
 *
 */
@Table("fieldproc")
public interface JEMHFieldProcessorEntity extends JEMHEntity
{
    /**
     * Stored as a foreign key column referencing the owning JEMHConfigEntity row by its ID.
     */
    public void setConfiguration(JEMHConfigEntity configuration);
    public JEMHConfigEntity getConfiguration();

    public void setName(String sName);
    public String getName();

    public void setKey(String sKey);
    public String getKey();
}
