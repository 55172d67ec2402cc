/*
 * Holds on/off fault-injection switches, one per failure point, exposed through the
 * ITErrorProvocateurSettings getters and setters. Each flag is a plain boolean field with its own
 * getter and setter, and every flag starts false, so a new instance injects no fault until a
 * setter turns one on. Whoever holds the instance sees a setter's change on the next getter call.
 */
package com.rentavan.jira.emh.api.integration.beans;

import com.rentavan.jira.emh.api.integration.ITErrorProvocateurSettings;

/**
 * Simple way of storing provocatman parameters.
 * Currently only a single fault of a type can be injected.
 * 
 */
public class ErrorProvocateurBean implements ITErrorProvocateurSettings
{
    private boolean fFolderClosedDuringMessageWrite = false;
    private boolean fMessagingExceptionDuringMessageWrite = false;
    /**
     * Has no initializer, but Java's default for a boolean field makes it false like the others.
     */
    private boolean fMessagingExceptionDuringMessageID;
    private boolean fBlockedOutcomeNullMessage = false;
    private boolean fMessageRemoved = false;
    private boolean fUnhandledException = false;
    
    @Override
    public boolean isFolderClosedDuringMessageWrite()
    {
       return fFolderClosedDuringMessageWrite;
    }

    @Override
    public void setFolderClosedDuringMessageWrite(boolean fail)
    {
        fFolderClosedDuringMessageWrite = fail;
    }

    @Override
    public boolean isMessagingExceptionDuringMessageWrite()
    {
        return fMessagingExceptionDuringMessageWrite;
    }

    @Override
    public void setMessagingExceptionDuringMessageWrite(boolean fail)
    {
        fMessagingExceptionDuringMessageWrite = fail;
    }

    /**
     * This pair reads and writes fMessagingExceptionDuringMessageID, the only field not paired
     * with a same-named getter and setter.
     */
    public boolean isFolderClosedDuringMessageID()
    {
        return fMessagingExceptionDuringMessageID;
    }

    public void setFolderClosedDuringMessageID(boolean fail)
    {
        fMessagingExceptionDuringMessageID = fail;
    }

    @Override
    public boolean isBlockedOutcomeNullMessage()
    {
        return fBlockedOutcomeNullMessage;
    }

    @Override
    public void setBlockedOutcomeNullMessage(boolean fail)
    {
        fBlockedOutcomeNullMessage = fail;
    }

    @Override
    public boolean isMessageRemoved()
    {
        return fMessageRemoved;
    }

    @Override
    public void setMessageRemoved(boolean fail)
    {
        fMessageRemoved = fail;
    }

    /**
     * Like the other flags, this just returns the stored value; turning it on or off has no effect
     * beyond what later getter calls return.
     */
    @Override
    public boolean isUnhandledException()
    {
        return fUnhandledException;
    }

    @Override
    public void setUnhandledException(boolean fail)
    {
        fUnhandledException = fail;
    }

}
