package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * Represents a pre-processor task of a configuration. The task consists of a key,
 * followed by a list of {@link JEMHPropertyEntity} which are the task's properties.
 *
 */
@Table("PRE_PROC_TASK")
public interface JEMHPreProcTaskEntity extends JEMHEntity
{
    /**
     * Foreign key to the owning JEMHConfigEntity; the properties array is loaded from
     * JEMHPropertyEntity rows that reference this task.
     */
    public void setConfiguration(JEMHConfigEntity configuration);
    public JEMHConfigEntity getConfiguration();

    /**
     * Get the key of this task
     * @return the key
     */
    public String getKey();
    /**
     * Set the key of this task
     * @param s the key
     */
    public void setKey(String s);

    /**
     * Get the task properties
     * @return the properties
     */
    @OneToMany
    public JEMHPropertyEntity[] getProperties();
}
