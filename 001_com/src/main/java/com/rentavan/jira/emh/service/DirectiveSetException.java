/*
 * Checked exception carrying the directive set link entity involved, so a catcher can tell which
 * link failed.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

public class DirectiveSetException extends Exception
{
    /**
     * Transient, so the link is not serialized and reads as null after deserialization.
     */
    private transient JEMHDirectiveSetLinkEntity fLink;

    public DirectiveSetException(final String message, final JEMHDirectiveSetLinkEntity link)
    {
        super(message);
        fLink = link;
    }

    public JEMHDirectiveSetLinkEntity getLink()
    {
        return fLink;
    }
}
