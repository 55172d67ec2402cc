package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for storing which features are enabled in the current
 * instance of JEMH.
 *
 */
@Table("ENABLED_FEATURES")
public interface JEMHFeatureEnablementEntity extends JEMHEntity
{
    /**
     * Setter changes stay on the entity proxy until save() is called on it.
     */
    public boolean isIssueAdHocEnabled();
    public void setIssueAdHocEnabled(boolean bValue);

    public boolean isNewUIEnabled();
    public void setNewUIEnabled(boolean bValue);
}
