/*
 * Stores one configuration's automatic labelling settings. These are an enabled flag, a capture
 * mode, and flags for adding suggestions, unique originals and the sender domain. The rest are the
 * sender whitelist and blacklist, the sender domain Cf value, a can-create flag, min and max
 * character counts and a subject delimiter. Ignore words and original-to-substitute pairs live in
 * their own tables and are reached through the two one-to-many getters.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("autolabelconf")
public interface JEMHAutoLabelConfigEntity extends JEMHEntity {
    /**
     * This is an interface constant, not a column, because Active Objects maps only getter and
     * setter methods. Nothing here copies it into the stored subject delimiter.
     */
    public static final String DEFAULT_DELIMITER = "++";

    // /CLOVER:OFF
    public void setConfiguration(final JEMHConfigEntity newConfiguration);
    // /CLOVER:ON

    public JEMHConfigEntity getConfiguration();

    public boolean isEnabled();

    // /CLOVER:OFF
    public void setEnabled(final boolean newEnabled);
    // /CLOVER:ON

    // /CLOVER:OFF
    public void setCaptureMode(final String newCaptureMode);
    // /CLOVER:ON

    public String getCaptureMode();

    public boolean isAddSuggestions();

    // /CLOVER:OFF
    public void setAddSuggestions(final boolean newAddSuggestions);
    // /CLOVER:ON

    public boolean isAddUniqueOriginals();

    // /CLOVER:OFF
    public void setAddUniqueOriginals(final boolean newAddUniqueOriginals);
    // /CLOVER:ON

    public String getAutoLabelSenderStorage();

    // /CLOVER:OFF
    public void setAutoLabelSenderStorage(final String newValue);
    // /CLOVER:ON

    public boolean isAddSenderDomain();

    // /CLOVER:OFF
    public void setAddSenderDomain(final boolean addSenderDomain);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getSenderWhitelist();

    // /CLOVER:OFF
    public void setSenderWhitelist(final String newSenderWhitelist);
    // /CLOVER:ON

    @StringLength(StringLength.UNLIMITED)
    public String getSenderBlacklist();

    // /CLOVER:OFF
    public void setSenderBlacklist(final String newSenderBlacklist);
    // /CLOVER:ON

    public String getSenderDomainCf();

    // /CLOVER:OFF
    public void setSenderDomainCf(final String newSenderDomainCf);
    // /CLOVER:ON

    public boolean isCanCreate();

    // /CLOVER:OFF
    public void setCanCreate(final boolean newCanCreate);
    // /CLOVER:ON

    public int getMinChars();

    // /CLOVER:OFF
    public void setMinChars(final int minChars);
    // /CLOVER:ON

    public int getMaxChars();

    // /CLOVER:OFF
    public void setMaxChars(final int maxChars);
    // /CLOVER:ON

    public String getSubjectDelimiter();

    // /CLOVER:OFF
    public void setSubjectDelimiter(final String newSubjectDelimiter);
    // /CLOVER:ON

    @OneToMany
    public JEMHAutoLabelIgnoreEntity[] getAutoLabelIgnores();

    /**
     * Both arrays are filled by querying the child tables for rows whose auto-label config link
     * points at this row. Setting that link on a child and saving the child is what adds an entry.
     */
    @OneToMany
    public JEMHAutoLabelSubstEntity[] getAutoLabelSubsts();
}
