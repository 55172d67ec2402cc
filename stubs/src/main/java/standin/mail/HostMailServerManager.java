/* Stand-in host (stubs/): the mail library's MailServerManager: the host's mail servers, the default SMTP server being the outbox. */
package standin.mail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

public class HostMailServerManager implements MailServerManager
{
	private final List<SMTPMailServer> fSmtpServers = new CopyOnWriteArrayList<>();

	public HostMailServerManager(SMTPMailServer defaultServer)
	{
		fSmtpServers.add(defaultServer);
	}

	@Override
	public boolean isDefaultSMTPMailServerDefined()
	{
		return !fSmtpServers.isEmpty();
	}

	@Override
	public SMTPMailServer getDefaultSMTPMailServer()
	{
		return fSmtpServers.isEmpty() ? null : fSmtpServers.get(0);
	}

	@Override
	public List<SMTPMailServer> getSmtpMailServers()
	{
		return fSmtpServers;
	}

	@Override
	public Long create(MailServer mailServer) throws MailException
	{
		if (mailServer instanceof SMTPMailServer)
		{
			fSmtpServers.add((SMTPMailServer) mailServer);
		}
		return mailServer.getId();
	}

	/**
	 * An empty body: unlike the mail library's manager, which stores the changed server, this stub
	 * keeps nothing.
	 */
	@Override
	public void update(MailServer mailServer) throws MailException
	{
	}

	@Override
	public void delete(Long mailServerId) throws MailException
	{
		fSmtpServers.removeIf(s -> mailServerId.equals(s.getId()));
	}
}
