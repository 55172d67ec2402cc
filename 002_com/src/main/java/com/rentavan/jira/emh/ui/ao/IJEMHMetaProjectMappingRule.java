package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;

/**
 * Derived from {@link IJEMHMetaProjectMapping}, defines additional Project
 * Mapping properties relevant for rule based mappings.
 */
public interface IJEMHMetaProjectMappingRule extends IJEMHMetaProjectMapping {

    /**
     * The rule holds the foreign key to its project mapping; a rule with this unset belongs to no
     * mapping.
     */
    public void setProjectConfig(final JEMHProjectMappingEntity newProjectConfig);

    public JEMHProjectMappingEntity getProjectConfig();

    /**
     * Sort index and rule priority are separate ints; changing one does not reorder by the other.
     */
    public void setSortIndex(final int newSortIndex);

    public int getSortIndex();

    public void setRulePriority(final int newRulePriority);

    public int getRulePriority();

    /**
     * The annotation sits on the getter; the column is unbounded.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getDescription();

    public void setDescription(final String newDescription);

}
