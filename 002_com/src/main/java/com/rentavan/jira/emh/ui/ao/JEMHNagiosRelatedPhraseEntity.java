package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the Nagios phrases related to a
 * {@link JEMHNagiosPhraseSetEntity}
 *
 */
@Table("nagphrase")
public interface JEMHNagiosRelatedPhraseEntity extends JEMHEntity
{
    /**
     * Foreign key read by JEMHNagiosPhraseSetEntity.getRelatedPhrases.
     */
    public void setPhraseSet(JEMHNagiosPhraseSetEntity phraseSet);
    public JEMHNagiosPhraseSetEntity getPhraseSet();

    public void setPhrase(String sPhrase);
    public String getPhrase();

    public void setMappedPriority(String sMappedPriority);
    public String getMappedPriority();

    /**
     * Only the get and set prefixes are dropped, so the column is IS_OK_PHRASE.
     */
    public void setIsOkPhrase(boolean bIsOkPhrase);
    public boolean getIsOkPhrase();
}
