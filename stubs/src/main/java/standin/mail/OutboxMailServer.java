/* Stand-in host (stubs/): the host's default SMTP mail server: it "sends" each mail by writing it as an .eml file into the outbox folder, standing in for an SMTP server. */
package standin.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.impl.SMTPMailServerImpl;

public class OutboxMailServer extends SMTPMailServerImpl
{
	private static final Logger LOG = Logger.getLogger(OutboxMailServer.class);
	private static final AtomicInteger COUNT = new AtomicInteger();

	private final File fOutbox;

	public OutboxMailServer(File outbox, String defaultFrom)
	{
		super(1L, "Outbox", "The host's outbox folder", defaultFrom, null, false, null, null, null, false, null, null);
		fOutbox = outbox;
	}

	@Override
	public void send(Email email) throws MailException
	{
		MimeMessage message = toMimeMessage(email);
		File file = new File(fOutbox, String.format("%d-%04d.eml", System.currentTimeMillis(), COUNT.incrementAndGet()));
		try (OutputStream out = new FileOutputStream(file))
		{
			message.saveChanges();
			// saving gives the mail a new Message-ID: the one the sender set stays, as replies thread by it
			for (java.util.Map.Entry<String, String> header : email.getHeaders().entrySet())
			{
				if (header.getKey().equalsIgnoreCase("Message-ID"))
				{
					message.setHeader("Message-ID", header.getValue());
				}
			}
			message.writeTo(out);
		}
		catch (IOException | MessagingException e)
		{
			throw new MailException("Unable to write mail to the outbox: " + e);
		}
		LOG.info("Mail written to the outbox: " + file.getName() + " to=" + email.getTo() + " subject=" + email.getSubject());
	}
}
