/*
 * Binds the Nagios configuration definition to a table and links it to its parent configuration.
 * It also returns the phrase sets whose Nagios configuration reference points back at this row.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHNagiosConfigurationEntityDef;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the Nagios configuration entities
 *
 */
@Table("nagconfig")
public interface JEMHNagiosConfigurationEntity extends JEMHEntity, IJEMHNagiosConfigurationEntityDef
{
    public void setConfiguration(JEMHConfigEntity configuration);
    public JEMHConfigEntity getConfiguration();

    @OneToMany
    public JEMHNagiosPhraseSetEntity[] getRelatedPhraseSets();
}
