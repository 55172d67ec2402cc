/*
 * Active Objects columns that pair a limit key with its limit value, both stored as strings.
 */
package com.rentavan.jira.emh.api.ao;

public interface IJEMHLimitEntityDef
{
    public void setLimitKey(String key);
    public String getLimitKey();
    
    public void setLimit(String limit);
    public String getLimit();
}
