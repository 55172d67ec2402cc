package com.rentavan.jira.emh.api.extension.transport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Wrapper marker class for indicating the status of a transport provider.
 * 
 */
@XmlRootElement(name = "transportStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TransportStatus {

	/**
	 * UNKNOWN is the state until something sets another value.
	 */
	public enum SERVICE_STATE {
			UNKNOWN,
			DOWN,
			UP
	}

	private SERVICE_STATE serviceState;
	
	/**
	 * Timestamp of the last time the transport provider performed an action by
	 * sending a message.
	 */
	private long lastActivity;
	
	/**
	 * Timestamp of the last time an error occurred.
	 */
	private long lastError;
	
	/**
	 * The error message generated the last time the queue performed an action.
	 */
	private String lastErrorMessage;
	
	/**
	 * JAXB needs this public no-argument constructor to unmarshal the class. Timestamps start at
	 * -1 and the message at null, marking that no activity or error has been recorded yet.
	 */
	public TransportStatus() {
		this.serviceState = SERVICE_STATE.UNKNOWN;
		this.lastActivity = -1;
		this.lastError = -1;
		this.lastErrorMessage = null;
	}
	/**
	 * @return the serviceState
	 */
	public SERVICE_STATE getServiceState() {
		return this.serviceState;
	}

	/**
	 * @param serviceState
	 *            the serviceState to set
	 */
	public void setServiceState(SERVICE_STATE serviceState) {
		this.serviceState = serviceState;
	}

	/**
	 * @return the lastActivity
	 */
	public long getLastActivity() {
		return this.lastActivity;
	}

	/**
	 * @param lastActivity
	 *            the lastActivity to set
	 */
	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	/**
	 * @return the lastError
	 */
	public long getLastError() {
		return this.lastError;
	}

	/**
	 * @param lastError
	 *            the lastError to set
	 */
	public void setLastError(long lastError) {
		this.lastError = lastError;
	}
	
	/**
	 * @return the lastErrorMessage
	 */
	public String getLastErrorMessage() {
		return this.lastErrorMessage;
	}

	/**
	 * @param lastErrorMessage
	 *            the lastErrorMessage to set
	 */
	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}
}
