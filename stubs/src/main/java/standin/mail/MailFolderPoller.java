/* Stand-in host (stubs/): Jira's mail fetcher service: polls the mail folder and hands each *.eml file, as a MimeMessage, to the plug-in's message handler (init with the handler parameters of the settings, then handleMessage); the file is deleted when the handler returns true. */
package standin.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;

import standin.Host;

public class MailFolderPoller
{
	private static final Logger LOG = Logger.getLogger(MailFolderPoller.class);

	private final Host fHost;
	private final File fFolder;
	private ScheduledExecutorService fExecutor;
	private MessageHandler fHandler;

	public MailFolderPoller(Host host)
	{
		fHost = host;
		fFolder = host.getSettings().getMailFolder();
	}

	/** Polls every given number of seconds (none when 0). */
	public void start(int seconds)
	{
		if (seconds > 0)
		{
			fExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "host-mail-poller");
				t.setDaemon(true);
				return t;
			});
			fExecutor.scheduleWithFixedDelay(this::pollQuietly, seconds, seconds, TimeUnit.SECONDS);
		}
	}

	public void stop()
	{
		if (fExecutor != null)
		{
			fExecutor.shutdownNow();
		}
	}

	private void pollQuietly()
	{
		try
		{
			poll();
		}
		catch (Exception e)
		{
			LOG.error("Mail poll failed", e);
		}
	}

	/** The message handler of the plug-in's descriptor, created and initialised on first use. */
	public synchronized MessageHandler getHandler()
	{
		if (fHandler == null)
		{
			fHandler = (MessageHandler) fHost.createModule(fHost.getPluginLoader().getModuleClass("message-handler"));
			fHandler.init(fHost.getSettings().getHandlerParameters(), errorCollector());
		}
		return fHandler;
	}

	/** Hands each mail file of the folder to the handler, once; returns how many were deleted. */
	public synchronized int poll() throws Exception
	{
		File[] files = fFolder.listFiles((dir, name) -> name.endsWith(".eml"));
		int deleted = 0;
		if (files == null)
		{
			return 0;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			MimeMessage message;
			try (InputStream in = new FileInputStream(file))
			{
				message = new MimeMessage(Session.getInstance(new Properties()), in);
			}
			boolean delete = getHandler().handleMessage(message, context());
			if (delete && file.delete())
			{
				deleted++;
			}
			LOG.info("Mail " + file.getName() + " handled: " + (delete ? "deleted" : "kept in place"));
		}
		return deleted;
	}

	/** The context Jira's mail service gives the handler: a real run. */
	public static MessageHandlerContext context()
	{
		return () -> true;
	}

	private static MessageHandlerErrorCollector errorCollector()
	{
		return new MessageHandlerErrorCollector()
		{
			@Override
			public void error(String message)
			{
				LOG.error("Mail handler: " + message);
			}

			@Override
			public void error(String message, Throwable throwable)
			{
				LOG.error("Mail handler: " + message, throwable);
			}
		};
	}
}
