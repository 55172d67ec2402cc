/*
 * Parses a raw MIME message from a stream into a javax.mail MimeMessage, allowing UTF-8 headers by
 * default. The two-argument form does the work, and the one-argument form only supplies the
 * default properties. A null stream returns null rather than throwing. Any parsing failure is
 * logged and rethrown as MessagingException.
 */
package com.rentavan.jira.emh.engine.support;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailMessageLoader
{	
	/**
	 * The constructor throws, so the class is used only through its static methods.
	 */
	private MailMessageLoader() { throw new IllegalStateException("Utility class!"); }
	private static final Logger LOG = Logger.getLogger(MailMessageLoader.class);
	
	/**
	 * @param is
	 * @return
	 * @throws MessagingException
	 */
	public static MimeMessage loadMessage(InputStream is) throws MessagingException
	{		
		final Properties props = new Properties();						
		props.put("mail.mime.allowutf8", true);		
		return loadMessage(is, props);
	}
	
	/**
	 * @param is
	 * @param props
	 * @return
	 * @throws MessagingException
	 */
	public static MimeMessage loadMessage(InputStream is, Properties props) throws MessagingException
	{
		MimeMessage m = null; // Message being constructed
		MessagingException ex = null; // Exception being constructed

		if (is != null)
		{
			// The caller's loader is saved here and restored in finally, so the thread keeps its
			// own loader even when parsing fails.
			ClassLoader tcl = Thread.currentThread().getContextClassLoader();

			try
			{
				// Build the message with the mail library's class loader as context.
				Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
				
				// A null props falls back to the same UTF-8 default as the one-argument form.
				if (props == null)
				{
					props = new Properties();
					props.put("mail.mime.allowutf8", true);
				}
				// A separate session is made for each call, with no authenticator, only to parse
				// the stream.
				Session mailConnection = Session.getInstance(props, null);

				m = new MimeMessage(mailConnection, is);
			}
			catch (MessagingException e)
			{
				LOG.error("Couldn't build Message: " + e.getLocalizedMessage(), e);
				ex = e;	
			}	
			catch (Exception e)
			{
				String msg = "Couldn't build Message (non-message related exception): [" + e.getClass().getName() + "] Exception message: " + e.getLocalizedMessage();
				LOG.error(msg, e);
				// Runtime failures are wrapped, so callers need to handle only MessagingException.
				ex = new MessagingException(msg, e);	
			}
			finally
			{
				// Restore to original thread context
				Thread.currentThread().setContextClassLoader(tcl);
			}

			// Thrown only after the finally block has restored the class loader.
			if (ex != null)
			{
				throw ex;
			}
		}

		return m;
	}
}
