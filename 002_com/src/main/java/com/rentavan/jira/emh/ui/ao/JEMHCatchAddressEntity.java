/*
 * Stores one catch address value per row for a configuration, with flags saying whether the value
 * is a regular expression or plain.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CATCH_ADDRESS")
public interface JEMHCatchAddressEntity extends JEMHEntity {

    /**
     * Unlimited length keeps long values from being cut. The regex and plain flags are separate
     * columns, so nothing here stops both, or neither, from being set.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getValue();

    // /CLOVER:OFF
    public void setValue(final String value);
    // /CLOVER:ON

    public boolean isRegex();

    // /CLOVER:OFF
    public void setRegex(final boolean newRegex);
    // /CLOVER:ON

    public boolean isPlain();

    // /CLOVER:OFF
    public void setPlain(final boolean newPlain);
    // /CLOVER:ON

    public JEMHConfigEntity getConfiguration();

    // /CLOVER:OFF
    public void setConfiguration(final JEMHConfigEntity newConfiguration);
    // /CLOVER:ON

}
