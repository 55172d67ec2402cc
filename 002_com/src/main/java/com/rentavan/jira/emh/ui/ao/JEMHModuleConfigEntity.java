package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;

/**
 * Active Objects {@link Entity} for saving module configuration entries
 *
 */
public interface JEMHModuleConfigEntity extends JEMHEntity
{
    public void setModuleType(String moduleType);
    public String getModuleType();

    public void setKey(String key);
    public String getKey();

    /**
     * Value is unlimited text, while moduleType and key use the default string length.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setValue(String value);
    public String getValue();
}
