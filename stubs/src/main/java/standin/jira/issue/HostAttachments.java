/* Stand-in host (stubs/): Jira's attachments: each file is copied under the host's attachment folder (<folder>/<project key>/<issue key>/<id>) and described in memory. */
package standin.jira.issue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;

import org.apache.log4j.Logger;

public class HostAttachments implements AttachmentManager
{
	private static final Logger LOG = Logger.getLogger(HostAttachments.class);

	private final IssueServices fServices;
	private final Map<Long, HostAttachment> fAttachments = new ConcurrentHashMap<>();
	private final AtomicLong fNextId = new AtomicLong(10000);

	HostAttachments(IssueServices services)
	{
		fServices = services;
	}

	/** A file attached to an issue. */
	class HostAttachment implements Attachment
	{
		private final Long fId;
		private final Long fIssueId;
		private final String fFilename;
		private final Long fFilesize;
		private final String fMimetype;
		private final String fAuthorKey;
		private final Timestamp fCreated;
		private final File fFile;

		HostAttachment(Long id, Long issueId, String filename, Long filesize, String mimetype, String authorKey, File file)
		{
			fId = id;
			fIssueId = issueId;
			fFilename = filename;
			fFilesize = filesize;
			fMimetype = mimetype;
			fAuthorKey = authorKey;
			fCreated = new Timestamp(System.currentTimeMillis());
			fFile = file;
		}

		@Override
		public Long getId()
		{
			return fId;
		}

		@Override
		public String getFilename()
		{
			return fFilename;
		}

		@Override
		public Long getFilesize()
		{
			return fFilesize;
		}

		@Override
		public String getMimetype()
		{
			return fMimetype;
		}

		@Override
		public Timestamp getCreated()
		{
			return fCreated;
		}

		@Override
		public Issue getIssue()
		{
			return fServices.getIssueManager().getHostIssue(fIssueId);
		}

		public ApplicationUser getAuthorObject()
		{
			return fAuthorKey != null ? ComponentAccessor.getUserManager().getUserByKey(fAuthorKey) : null;
		}

		File getFile()
		{
			return fFile;
		}

		@Override
		public String toString()
		{
			return fFilename;
		}
	}

	/** The folder attachments are kept in: the attachment path manager's, else "data/attachments" in the host's home. */
	private File getFolder()
	{
		AttachmentPathManager paths = ComponentAccessor.getAttachmentPathManager();
		return paths != null ? new File(paths.getDefaultAttachmentPath()) : new File(fServices.getHome(), "data/attachments");
	}

	@Override
	public List<Attachment> getAttachments(Issue issue)
	{
		List<HostAttachment> found = new ArrayList<>();
		for (HostAttachment attachment : fAttachments.values())
		{
			if (attachment.fIssueId.equals(issue.getId()))
			{
				found.add(attachment);
			}
		}
		found.sort((a, b) -> a.getId().compareTo(b.getId()));
		return new ArrayList<>(found);
	}

	@Override
	public void deleteAttachment(Attachment attachment)
	{
		HostAttachment removed = fAttachments.remove(attachment.getId());
		if (removed != null && !removed.getFile().delete())
		{
			LOG.warn("Could not delete the file of attachment " + removed.getId() + ": " + removed.getFile());
		}
	}

	@Override
	public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException
	{
		HostAttachment stored = fAttachments.get(attachment.getId());
		if (stored == null)
		{
			throw new IOException("No attachment " + attachment.getId());
		}
		try (InputStream in = Files.newInputStream(stored.getFile().toPath()))
		{
			return consumer.withInputStream(in);
		}
	}

	@Override
	public Attachment getAttachment(Long id)
	{
		// An unknown id gives null here, as a null one does, whereas Jira's attachment manager
		// throws AttachmentNotFoundException for an id it does not hold.
		return id != null ? fAttachments.get(id) : null;
	}

	@Override
	public boolean attachmentsEnabled()
	{
		// Always true in this stub, whatever the settings hold, whereas Jira returns false when
		// attachments are switched off in its settings.
		return true;
	}

	/** Copies the file under the issue's folder and records it; the change item names the new attachment. */
	@Override
	public ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException
	{
		Issue issue = params.getIssue() != null ? fServices.getIssueManager().getHostIssue(params.getIssue().getId()) : null;
		if (issue == null || params.getFile() == null || !params.getFile().isFile())
		{
			LOG.warn("Cannot attach " + params.getFile() + " to " + params.getIssue() + ": no such file or stored issue");
			throw new AttachmentException();
		}
		Long id = fNextId.getAndIncrement();
		File file = new File(getFolder(), issue.getProjectObject().getKey() + "/" + issue.getKey() + "/" + id);
		try
		{
			file.getParentFile().mkdirs();
			Files.copy(params.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			LOG.warn("Cannot store attachment " + params.getFilename() + ": " + e, e);
			throw new AttachmentException();
		}
		String filename = params.getFilename() != null ? params.getFilename() : params.getFile().getName();
		// The created time is the moment this stub records the attachment; any created time set on
		// the params bean is not read, whereas Jira uses that time when one is given.
		fAttachments.put(id, new HostAttachment(id, issue.getId(), filename, file.length(), params.getContentType(),
				params.getAuthor() != null ? params.getAuthor().getKey() : null, file));
		return new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Attachment", null, null, String.valueOf(id), filename);
	}
}
