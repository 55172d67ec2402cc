/*
 * Detail view of one outgoing mail, assembled in the constructor from an audit entry and the mail
 * message. It takes recipients from the audit entry, then all headers from the message, then a
 * body excerpt from the message's text dump. Header reading can throw MessagingException, which
 * aborts construction before the content is set.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data bean for an Outgoing email. Provides additional data to the Auditlog's own Auditlog data. 
 *
 */
@XmlRootElement(name="emailDetail")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EmailDetailEntity {
	/**
	 * Null when the audit entry has no to or cc value, not an empty array.
	 */
	private String[] toArr,ccArr;
	private Map<String,Object> headers;
	private String content;

	public EmailDetailEntity(JEMHAuditEventEntity ae,Message message) throws MessagingException {
		addAddressees(ae);
		addHeaders(message);
		addContent(message);
	}

	/**
	 * Everything from the first blank line (CRLF CRLF) onward is treated as the body. Trimming
	 * removes the separator itself. If no blank line exists, the whole dump is kept. A body of
	 * 15000 characters is cut to its first 10240, followed by the seven-character marker, giving
	 * 10247.
	 */
	private void addContent(Message message) {
		String fullMsg = EMHMailAndUserUtils.dumpMessage(message);
		int idx = fullMsg.indexOf("\r\n\r\n");
		if (idx == -1) {
			this.content = fullMsg;
		} else {
			this.content = fullMsg.substring(idx).trim();
		}
		// cut the content to <=10KB
		if (this.content.length() > 10240) {
			this.content = this.content.substring(0, 10240) + "\n+[...]";
		}
	}

	/**
	 * Uses a HashMap keyed by header name, so when a name repeats, each later value replaces the
	 * earlier one and only the last survives. Key order is not preserved.
	 */
	private void addHeaders(Message message) throws MessagingException {
		this.headers = new HashMap<String,Object>();
		Enumeration<Header> headerEnum = message.getAllHeaders();
		while (headerEnum.hasMoreElements()) {
			Header aHeader = headerEnum.nextElement();
			this.headers.put(aHeader.getName(), CharTypeFilter.filterText(aHeader.getValue()));
		}
	}

	/**
	 * Splits each list on commas and trims every piece. For example, "a, b" becomes ["a", "b"],
	 * and a value without commas becomes a one-element array.
	 */
	private void addAddressees(JEMHAuditEventEntity ae) {
		// addressees
		if (ae.getToAddress() != null) {
			this.toArr = ae.getToAddress().split(",");
			for (int i=0;i<this.toArr.length;i++) {
				this.toArr[i] = this.toArr[i].trim();
			}
		}
		if (ae.getCcAddress() != null) {
			this.ccArr = ae.getCcAddress().split(",");
			for (int i=0;i<this.ccArr.length;i++) {
				this.ccArr[i] = this.ccArr[i].trim();
			}
		}
	}

	public String[] getToArr() {
		return toArr;
	}
	public void setToArr(String[] to) {
		this.toArr = to;
	}
	public String[] getCcArr() {
		return ccArr;
	}
	public void setCcArr(String[] cc) {
		this.ccArr = cc;
	}
	public Map<String, Object> getHeaders() {
		return headers;
	}
	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
