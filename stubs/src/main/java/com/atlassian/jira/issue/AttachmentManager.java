/* Host stand-in (stubs/): Jira's AttachmentManager; only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.io.IOException;
import java.util.List;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.web.util.AttachmentException;

public interface AttachmentManager
{

	List<Attachment> getAttachments(Issue issue);

	void deleteAttachment(Attachment attachment);

	/** Hands the stored content of the attachment to the consumer and returns what it returns. */
	<T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;

	Attachment getAttachment(Long id);

	boolean attachmentsEnabled();

	ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException;
}
