package com.rentavan.jira.emh.engine.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * Walks the MIME structure of a message to collect its attachments and the messages it carries
 * inside it (message/rfc822 parts).
 */
public final class MailAttHelper {

	/**
	 * One attachment as found in the message: its content type header, file name (null when the
	 * part names none) and decoded contents.
	 */
	public static class Attachment {
		private final String fContentType;
		private final String fFilename;
		private final byte[] fContents;

		public Attachment(String contentType, String filename, byte[] contents) {
			fContentType = contentType;
			fFilename = filename;
			fContents = contents;
		}

		public String getContentType() {
			return fContentType;
		}

		public String getFilename() {
			return fFilename;
		}

		public byte[] getContents() {
			return fContents;
		}
	}

	private MailAttHelper() {
	}

	/**
	 * A part is an attachment when its disposition says so, when it names a file, or when it is
	 * neither text nor a multipart (inline images, attached messages, unnamed binary parts). Text
	 * parts without a file name are body text.
	 *
	 * @return the attachments in the order they appear, never null
	 */
	public static Attachment[] getAttachments(Message message) throws MessagingException, IOException {
		List<Attachment> found = new ArrayList<Attachment>();
		collectAttachments(message, found);
		return found.toArray(new Attachment[found.size()]);
	}

	/**
	 * @return the messages carried as message/rfc822 parts, at any depth (including messages
	 *         inside carried messages), in the order they appear; never null
	 */
	public static List<Message> getMessageSubParts(Message message) throws MessagingException, IOException {
		List<Message> found = new ArrayList<Message>();
		collectMessages(message, found);
		return found;
	}

	private static void collectAttachments(Part part, List<Attachment> found) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++) {
					collectAttachments(multipart.getBodyPart(i), found);
				}
			}
		} else if (isAttachment(part)) {
			byte[] contents;
			try (InputStream in = part.getInputStream()) {
				contents = IOUtils.toByteArray(in);
			}
			found.add(new Attachment(part.getContentType(), part.getFileName(), contents));
		}
	}

	private static boolean isAttachment(Part part) throws MessagingException {
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null || !part.isMimeType("text/*");
	}

	private static void collectMessages(Part part, List<Message> found) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++) {
					collectMessages(multipart.getBodyPart(i), found);
				}
			}
		} else if (part.isMimeType("message/rfc822")) {
			Object content = part.getContent();
			Message carried = null;
			if (content instanceof Message) {
				carried = (Message) content;
			} else if (content instanceof InputStream) {
				try (InputStream in = (InputStream) content) {
					carried = new MimeMessage(null, in);
				}
			}
			if (carried != null) {
				found.add(carried);
				collectMessages(carried, found);
			}
		}
	}
}
