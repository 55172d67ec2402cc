package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the Nagios phrase sets related to a configuration
 *
 */
@Table("nagphraseset")
public interface JEMHNagiosPhraseSetEntity extends JEMHEntity
{
    /**
     * Foreign key read by JEMHNagiosConfigurationEntity.getRelatedPhraseSets.
     */
    public void setNagiosConfiguration(JEMHNagiosConfigurationEntity config);
    public JEMHNagiosConfigurationEntity getNagiosConfiguration();

    /**
     * Filled from JEMHNagiosRelatedPhraseEntity rows through setPhraseSet.
     */
    @OneToMany
    public JEMHNagiosRelatedPhraseEntity[] getRelatedPhrases();
}
