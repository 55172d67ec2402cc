package com.rentavan.jira.emh.api.extension.command;

import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;

/**
 *
 * Information which represents the result of an invocation of a JEMHCommand
 * 
 * 
 */
public class CommandResult {

	/**
	 * Colour hints
	 */
	public static enum COLOUR {
		yellow, red, green, purple, gray, random
	};

	/**
	 * Command status
	 */
	public static enum STATUS {
		ok, fail, unknown
	};

	/**
	 * A new result is plain text until setFormat changes it.
	 */
	private IJEMHTransportProvider.TransportContentType fFormat = IJEMHTransportProvider.TransportContentType.text;

	/**
	 * Starts as unknown, so a result whose status was never set is not taken for success.
	 */
	private STATUS            fStatus = STATUS.unknown;

	/**
	 * This is only a display hint, and it stays green even when the status is fail or unknown.
	 */
	private COLOUR            fColour = COLOUR.green;

	private String fMessage = null;

	/**
	 * create an empty result
	 */
	public CommandResult() {
		super();
	}

	/**
	 * 
	 * @param message
	 */
	public CommandResult(String message) {
		// Sets only the message. Status stays unknown, colour green and format text.
		this.fMessage = message;
	}

	/**
	 * Sets the message to return from the process
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.fMessage = message;
	}

	/**
	 * get the message which has been created as a result of the process
	 * 
	 * @return
	 */
	public String getMessage() {
		return this.fMessage;
	}

	/**
	 * Gets the status of the method
	 * 
	 * @return
	 */
	public STATUS getStatus() {
		return fStatus;
	}

	/**
	 * Sets the status of the method
	 * 
	 * @param status
	 */
	public void setStatus(STATUS status) {
		fStatus = status;
	}

	/**
	 * get the ctype format of the message which has been created as a result of
	 * the process
	 * 
	 * @return
	 */
	public IJEMHTransportProvider.TransportContentType getFormat() {
		return fFormat;

	}

	/**
	 * set the ctype format of the message which has been created as a result of
	 * the process
	 * 
	 * @param format
	 */
	public void setFormat(IJEMHTransportProvider.TransportContentType format) {
		fFormat = format;
	}

	/**
	 * return a hint as to what color this message should be coloured
	 * 
	 * @return
	 */
	public COLOUR getColour() {
		return fColour;
	}

	/**
	 * set a hint as to what color this message should be coloured
	 * 
	 * @param c
	 */
	public void setColour(COLOUR c) {
		fColour = c;
	}
}
