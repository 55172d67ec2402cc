/*
 * Holds one string of user macro text, set by the constructor and replaceable through
 * setUserMacros.
 */
package com.rentavan.jira.emh.service.cache;

public class JEMHCachedUserMacros implements IJEMHCachedUserMacro
{
    private static final long serialVersionUID = -9031891203984010661L;

    private String fMacroText = null;

    /**
     * Stores the string as given, null included.
     */
    public JEMHCachedUserMacros(String userMacros)
    {
        fMacroText = userMacros;
    }

    @Override
    public String getUserMacros()
    {
        return fMacroText;
    }

    @Override
    public void setUserMacros(String text)
    {
        fMacroText = text;
    }
}
