/*
 * Holds global switches that make message processing simulate failures, such as a closed folder or
 * an unexpected exception. Each switch lives in a static field: setters and updateFrom write them,
 * delete clears them, and getSettings reads them back into a bean. Each is* query reports a switch
 * as on only when dev mode was on when the class loaded. Since the fields are static, one change
 * affects every caller in the JVM.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.integration.beans.ErrorProvocateurBean;

public class ErrorScenarioProvocateur {

    /**
     * Read once at class initialisation; later changes to dev mode are not seen by this class.
     */
    private static final boolean gDevMode = JEMHDataService.isDevMode();

    public static final String THROWING_FOLDER_CLOSED_MSG = "Throwing FolderClosed";
    public static final String FOLDER_CLOSED_WHILST_READING_MSGID = "Throwing FolderClosed whilst reading MESSAGE_ID";

    // Settings, can be switched on or off
    private static boolean gFolderClosedDuringMessageWrite = false;
    /**
     * All six switches start off; a setter can turn one on even outside dev mode, but the is*
     * queries still report false there.
     */
    private static boolean gMessagingExceptionDuringMessageWrite = false;
    private static boolean gFolderClosedDuringMessageID = false;
    private static boolean gBlockedOutcomeNullMessage = false;
    private static boolean gMessageRemoved = false;
    private static boolean gUnhandledException = false;

    public static boolean isFolderClosedDuringMessageID() {
        return gDevMode && gFolderClosedDuringMessageID;
    }

    public static void setFolderClosedDuringMessageID(boolean fail) {
        ErrorScenarioProvocateur.gFolderClosedDuringMessageID = fail;
    }

    public static boolean isFolderClosedDuringMessageWrite() {
        return gDevMode && gFolderClosedDuringMessageWrite;
    }

    public static void setFolderClosedDuringMessageWrite(boolean fail) {
        ErrorScenarioProvocateur.gFolderClosedDuringMessageWrite = fail;
    }

    public static boolean isMessagingExceptionDuringMessageWrite() {
        return gDevMode && gMessagingExceptionDuringMessageWrite;
    }

    public static void setMessagingExceptionDuringMessageWrite(boolean fail) {
        ErrorScenarioProvocateur.gMessagingExceptionDuringMessageWrite = fail;
    }

    public static boolean isBlockedOutcomeNullMessage() {
        return gDevMode && gBlockedOutcomeNullMessage;
    }

    public static void setBlockedOutcomeNullMessage(boolean gBlockedOutcomeNullMessage) {
        ErrorScenarioProvocateur.gBlockedOutcomeNullMessage = gBlockedOutcomeNullMessage;
    }

    public static boolean isMessageRemoved() {
        return gDevMode && gMessageRemoved;
    }

    public static void setMessageRemove(boolean fail) {
        ErrorScenarioProvocateur.gMessageRemoved = fail;
    }

    public static boolean isUnhandledException() {
        return gDevMode && gUnhandledException;
    }

    public static void setUnhandledException(boolean fail) {
        ErrorScenarioProvocateur.gUnhandledException = fail;

    }

    /**
     * Turns all six switches off regardless of dev mode, unlike updateFrom.
     */
    public static void delete() {

    	gFolderClosedDuringMessageID = false;
    	gFolderClosedDuringMessageWrite = false;
		gMessagingExceptionDuringMessageWrite = false;
		gBlockedOutcomeNullMessage = false;
		gMessageRemoved = false;
		gUnhandledException = false;
    }

	public static void updateFrom(ErrorProvocateurBean bean) {
		// Outside dev mode the bean is ignored entirely, and the current switches stay as they
		// were.
		if (gDevMode) {
			gFolderClosedDuringMessageID = bean.isFolderClosedDuringMessageID();
			gFolderClosedDuringMessageWrite = bean.isFolderClosedDuringMessageWrite();
			gMessagingExceptionDuringMessageWrite = bean.isMessagingExceptionDuringMessageWrite();
			gBlockedOutcomeNullMessage = bean.isBlockedOutcomeNullMessage();
			gMessageRemoved = bean.isMessageRemoved();
			gUnhandledException = bean.isUnhandledException();
		}
	}

	/**
	 * Reports the raw stored switches, not the dev-mode-masked values of the is* queries, so a
	 * switch set outside dev mode shows here as on.
	 */
	public static ErrorProvocateurBean getSettings() {

		ErrorProvocateurBean bean = new ErrorProvocateurBean();

		bean.setFolderClosedDuringMessageID(gFolderClosedDuringMessageID);
		bean.setFolderClosedDuringMessageWrite(gFolderClosedDuringMessageWrite);
		bean.setMessagingExceptionDuringMessageWrite(gMessagingExceptionDuringMessageWrite);
		bean.setBlockedOutcomeNullMessage(gBlockedOutcomeNullMessage);
		bean.setMessageRemoved(gMessageRemoved);
		bean.setUnhandledException(gUnhandledException);

		return bean;
	}

}
