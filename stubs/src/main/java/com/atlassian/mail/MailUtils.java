/* Host stand-in (stubs/): the mail library's MailUtils; only the members this plug-in calls. */
package com.atlassian.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

public class MailUtils
{
	/**
	 * The text body of a message: the first text/plain part, else the text of the first text/html
	 * part; null when there is neither.
	 */
	public static String getBody(Message message) throws MessagingException
	{
		try
		{
			String plain = findText(message, "text/plain");
			if (plain != null)
			{
				return plain;
			}
			String html = findText(message, "text/html");
			return html != null ? Jsoup.parse(html).text() : null;
		}
		catch (IOException e)
		{
			throw new MessagingException("Unable to read the body: " + e.getMessage(), e);
		}
	}

	private static String findText(Part part, String mimeType) throws MessagingException, IOException
	{
		if (part.isMimeType("multipart/*"))
		{
			Object content = part.getContent();
			if (content instanceof Multipart)
			{
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++)
				{
					String found = findText(multipart.getBodyPart(i), mimeType);
					if (found != null)
					{
						return found;
					}
				}
			}
			return null;
		}
		if (part.isMimeType(mimeType) && !isAttachment(part))
		{
			Object content = part.getContent();
			return content instanceof String ? (String) content : null;
		}
		return null;
	}

	/**
	 * The parts of a message that are attachments (disposition "attachment", or named by a file
	 * name), in the order they appear.
	 */
	public static Attachment[] getAttachments(Message message) throws MessagingException, IOException
	{
		List<Attachment> found = new ArrayList<>();
		collectAttachments(message, found);
		return found.toArray(new Attachment[0]);
	}

	private static void collectAttachments(Part part, List<Attachment> found) throws MessagingException, IOException
	{
		if (part.isMimeType("multipart/*"))
		{
			Object content = part.getContent();
			if (content instanceof Multipart)
			{
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++)
				{
					collectAttachments(multipart.getBodyPart(i), found);
				}
			}
		}
		else if (isAttachment(part))
		{
			try (InputStream in = part.getInputStream())
			{
				found.add(new Attachment(part.getContentType(), part.getFileName(), IOUtils.toByteArray(in)));
			}
		}
	}

	private static boolean isAttachment(Part part) throws MessagingException
	{
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
	}

	/** One attachment of a message: its content type, file name and contents. */
	public static class Attachment
	{
		private final String contentType;
		private final String filename;
		private final byte[] contents;

		public Attachment(String contentType, String filename, byte[] contents)
		{
			this.contentType = contentType;
			this.filename = filename;
			this.contents = contents;
		}

		public String getContentType()
		{
			return contentType;
		}

		public String getFilename()
		{
			return filename;
		}

		public byte[] getContents()
		{
			return contents;
		}
	}
}
