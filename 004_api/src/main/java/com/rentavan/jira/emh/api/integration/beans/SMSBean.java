package com.rentavan.jira.emh.api.integration.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Represents an SMS message bean. There is no CC, BCC, multiple recipients or adding of
 * files to this bean, and it does not specify a provider.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SMSBean
{
	/**The value of the 'to' field is expected to be the sms address to send the message to.*/
	private String fTo = null;
	private String fFrom = null;
	private String fBody = null;
	/**
	 * A token specific to the provider that allows it to authenticate the message being sent
	 * and associate it with the users account.
	 */
	private String fTokSecret;
	private String fTokSid;

	/**
	 * All five arguments are Strings, so a swapped order compiles silently. The order is sid,
	 * secret, to, from, body. There are no setters, so the values are fixed once the bean is
	 * built.
	 */
	public SMSBean(String tokenSid, String tokenSecret, String to, String from, String body)
	{
		fTokSid = tokenSid;
		fTokSecret = tokenSecret;
		fTo = to;
		fFrom = from;
		fBody = body;
	}

	public String getBody()
	{
		return fBody;
	}

	public String getFrom()
	{
		return fFrom;
	}

	public String getTo()
	{
		return fTo;
	}

	public String getTokenSid()
	{
		return fTokSid;
	}

	public String getTokenSecret()
	{
		return fTokSecret;
	}

}
