/*
 * Pairs a transport key with a recipient string in a mutable bean; with PUBLIC_MEMBER access, XML
 * binding goes through the public getter and setter pairs, and both fields start as null.
 */
package com.rentavan.jira.emh.api.integration.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationRecipientBean {

	private String transportKey;
	private String recipient;
	
	public String getTransportKey() {
		return transportKey;
	}

	public void setTransportKey(String transportKey) {
		this.transportKey = transportKey;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
}
