/* Host stand-in (stubs/): the mail library's SMTPMailServerImpl; only the members this plug-in calls. */
package com.atlassian.mail.server.impl;

public class SMTPMailServerImpl implements com.atlassian.mail.server.SMTPMailServer
{
	private final Long fId;
	private final String fName;
	private final String fDefaultFrom;
	private String fPrefix;
	private final String fLocation;
	private final String fPort;
	private final boolean fTlsRequired;
	private final String fUsername;
	private final String fPassword;

	/**
	 * The description, isSession and protocol arguments are dropped here, so this stub cannot
	 * report them, unlike the library's server, which keeps each of them.
	 */
	public SMTPMailServerImpl(Long id, String name, String description, String from, String prefix, boolean isSession,
			com.atlassian.mail.MailProtocol protocol, String location, String smtpPort, boolean tlsRequired, String username, String password)
	{
		fId = id;
		fName = name;
		fDefaultFrom = from;
		fPrefix = prefix;
		fLocation = location;
		fPort = smtpPort;
		fTlsRequired = tlsRequired;
		fUsername = username;
		fPassword = password;
	}

	@Override
	public Long getId()
	{
		return fId;
	}

	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public String getDefaultFrom()
	{
		return fDefaultFrom;
	}

	@Override
	public String getPrefix()
	{
		return fPrefix;
	}

	@Override
	public void setPrefix(String prefix)
	{
		fPrefix = prefix;
	}

	/**
	 * Sends the mail over SMTP to the host and port of this server, the subject led by the prefix.
	 */
	@Override
	public void send(com.atlassian.mail.Email email) throws com.atlassian.mail.MailException
	{
		try
		{
			javax.mail.Transport.send(toMimeMessage(email), fUsername, fPassword);
		}
		catch (javax.mail.MessagingException e)
		{
			throw new com.atlassian.mail.MailException("Unable to send mail through [" + fName + "]: " + e.getLocalizedMessage());
		}
	}

	/** The mail as a MIME message for this server: its default sender, the subject led by the prefix. */
	protected javax.mail.internet.MimeMessage toMimeMessage(com.atlassian.mail.Email email) throws com.atlassian.mail.MailException
	{
		java.util.Properties props = new java.util.Properties();
		props.put("mail.smtp.host", fLocation == null ? "" : fLocation);
		props.put("mail.smtp.port", fPort == null ? "" : fPort);
		props.put("mail.smtp.starttls.enable", String.valueOf(fTlsRequired));
		props.put("mail.smtp.auth", String.valueOf(fUsername != null && !fUsername.isEmpty()));
		try
		{
			javax.mail.Session session = javax.mail.Session.getInstance(props);
			javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
			String from = email.getFrom() != null ? email.getFrom() : fDefaultFrom;
			message.setFrom(new javax.mail.internet.InternetAddress(from, email.getFromName(), "UTF-8"));
			message.setRecipients(javax.mail.Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(email.getTo() != null ? email.getTo() : ""));
			if (email.getCc() != null)
			{
				message.setRecipients(javax.mail.Message.RecipientType.CC, javax.mail.internet.InternetAddress.parse(email.getCc()));
			}
			if (email.getBcc() != null)
			{
				message.setRecipients(javax.mail.Message.RecipientType.BCC, javax.mail.internet.InternetAddress.parse(email.getBcc()));
			}
			String subject = email.getSubject() != null ? email.getSubject() : "";
			message.setSubject(!email.isExcludeSubjectPrefix() && fPrefix != null && !fPrefix.isEmpty() ? fPrefix + " " + subject : subject, "UTF-8");
			for (java.util.Map.Entry<String, String> header : email.getHeaders().entrySet())
			{
				message.setHeader(header.getKey(), header.getValue());
			}
			if (email.getMultipart() != null)
			{
				message.setContent(email.getMultipart());
			}
			else
			{
				message.setContent(email.getBody() != null ? email.getBody() : "", email.getMimeType() + "; charset=UTF-8");
			}
			return message;
		}
		catch (javax.mail.MessagingException | java.io.UnsupportedEncodingException e)
		{
			throw new com.atlassian.mail.MailException("Unable to send mail through [" + fName + "]: " + e.getLocalizedMessage());
		}
	}
}
