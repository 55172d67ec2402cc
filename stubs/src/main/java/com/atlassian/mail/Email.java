/* Host stand-in (stubs/): the mail library's Email; only the members this plug-in calls. */
package com.atlassian.mail;

public class Email
{
	private String fTo;
	private String fCc;
	private String fBcc;
	private String fFrom;
	private String fFromName;
	/**
	 * Subject and body start as null in this stub, while the mail library's Email starts both as
	 * empty strings.
	 */
	private String fSubject;
	private String fBody;
	private String fMimeType = "text/plain";
	private javax.mail.Multipart fMultipart;
	private boolean fExcludeSubjectPrefix;
	private final java.util.Map<String, String> fHeaders = new java.util.LinkedHashMap<String, String>();

	public Email(String to)
	{
		fTo = to;
	}

	public Email(String to, String cc, String bcc)
	{
		fTo = to;
		fCc = cc;
		fBcc = bcc;
	}

	public String getTo()
	{
		return fTo;
	}

	public Email setTo(String to)
	{
		fTo = to;
		return this;
	}

	public String getCc()
	{
		return fCc;
	}

	public Email setCc(String cc)
	{
		fCc = cc;
		return this;
	}

	public String getBcc()
	{
		return fBcc;
	}

	public String getFrom()
	{
		return fFrom;
	}

	public Email setFrom(String from)
	{
		fFrom = from;
		return this;
	}

	public Email setFromName(String fromName)
	{
		fFromName = fromName;
		return this;
	}

	public String getFromName()
	{
		return fFromName;
	}

	public String getSubject()
	{
		return fSubject;
	}

	public Email setSubject(String subject)
	{
		fSubject = subject;
		return this;
	}

	public String getBody()
	{
		return fBody;
	}

	public Email setBody(String body)
	{
		fBody = body;
		return this;
	}

	public String getMimeType()
	{
		return fMimeType;
	}

	public Email setMimeType(String mimeType)
	{
		fMimeType = mimeType;
		return this;
	}

	public javax.mail.Multipart getMultipart()
	{
		return fMultipart;
	}

	public Email setMultipart(javax.mail.Multipart multipart)
	{
		fMultipart = multipart;
		return this;
	}

	public boolean isExcludeSubjectPrefix()
	{
		return fExcludeSubjectPrefix;
	}

	public void setExcludeSubjectPrefix(boolean excludeSubjectPrefix)
	{
		fExcludeSubjectPrefix = excludeSubjectPrefix;
	}

	/**
	 * The extra headers of the mail; changes to the map change the mail.
	 */
	public java.util.Map<String, String> getHeaders()
	{
		return fHeaders;
	}

	public Email addHeader(String name, String value)
	{
		fHeaders.put(name, value);
		return this;
	}

	public String removeHeader(String name)
	{
		return fHeaders.remove(name);
	}
}
