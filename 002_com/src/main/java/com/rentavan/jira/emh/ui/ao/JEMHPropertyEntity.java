/*
 * Maps a key with an unbounded value attached to a JEMHPreProcTaskEntity, so one such task can own
 * many key-value rows.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PROPERTY")
public interface JEMHPropertyEntity extends JEMHEntity {

    public void setPreProcTask(JEMHPreProcTaskEntity task);
    public JEMHPreProcTaskEntity getPreProcTask();

    public String getKey();
    public void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    public String getValue();
    public void setValue(String value);
}
