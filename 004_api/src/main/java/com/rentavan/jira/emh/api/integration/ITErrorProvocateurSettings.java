/*
 * Declares five boolean properties, each an is-getter with a matching setter, that name failure
 * conditions for the Error Provocateur testing tool to switch on or off.
 */
package com.rentavan.jira.emh.api.integration;

/**
 * Interface for describing the possible commands from the Error Provocateur
 * testing tool.
 * 
 */
public interface ITErrorProvocateurSettings {

	boolean isFolderClosedDuringMessageWrite();

	void setFolderClosedDuringMessageWrite(boolean folderClosedDuringMessageWrite);

	boolean isMessagingExceptionDuringMessageWrite();

	void setMessagingExceptionDuringMessageWrite(boolean messagingExceptionDuringMessageWrite);

	boolean isBlockedOutcomeNullMessage();

	void setBlockedOutcomeNullMessage(boolean blockedOutcomeNullMessage);

	boolean isMessageRemoved();

	void setMessageRemoved(boolean messageRemoved);

	boolean isUnhandledException();

	void setUnhandledException(boolean unhandledException);
}
