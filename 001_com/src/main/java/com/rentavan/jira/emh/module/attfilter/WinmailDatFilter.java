/*
 * Drops any attachment named winmail.dat, matched ignoring case, and also drops attachments it
 * cannot inspect. filter() starts from use and switches to filter for a null attachment, a null
 * filename, a winmail.dat name or any exception. Only the winmail.dat case writes a report line
 * and sets the reason that getReason() later returns.
 */
package com.rentavan.jira.emh.module.attfilter;

import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.attfilter.AttFilterFailureException;

import javax.mail.Message;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Discards winmail.dat, since JIRA can NOT use winmail.dat meaningfully and it
 * is just a problem on any number of axis, demonstrating an MS Exchange misconfiguration
 * when emailing non-windows machines.
 * 
 *
 */
public class WinmailDatFilter extends AbstractJEMHAttachmentFilter {

	private static final Logger LOG = Logger.getLogger(WinmailDatFilter.class);

	private static final String WINMAILDAT = "winmail.dat";

	public static final String JEMH_WINMAIL_DAT_FILTER_KEY = "jemh-attfilter-winmaildat";

	private String fReason;

	/**
	 * filter(), discards winmail.dat, if encountered without much fan-fare.
	 */
	@Override
	public AttachmentOutcome filter(Message message, IJEMHRuntimeConfig runtimeConfig, IJEMHInboundReport report, MailUtils.Attachment attachment) throws AttFilterFailureException {

		// The default keeps the attachment, and only the branches below change it; e.g.
		// "report.pdf" stays use while "WINMAIL.DAT" becomes filter.
		AttachmentOutcome outcome = AttachmentOutcome.use;
		try {
			if (attachment == null || attachment.getFilename() == null) {
				// discard on error
				outcome = AttachmentOutcome.filter;
			} else if (WINMAILDAT.equalsIgnoreCase(attachment.getFilename())) {
				outcome = AttachmentOutcome.filter;
				report.addMessage("Attachments", "Filter: [" + this.getName() + "] filtered attachment: " + attachment.getFilename());
				// The reason is stored on the instance and no later call clears it, so getReason()
				// returns null until the first winmail.dat and this text afterwards.
				fReason = "winmail.dat is proprietary to MS email clients, if you see no other attachments present, the sending Exchange server is misconfigured for communication with the rest of the world; http://msexchangeguru.com/2013/10/09/winmail/";
			}
		} catch (Exception e) {
			// discard on error
			outcome = AttachmentOutcome.filter;
			// No failure leaves this method as AttFilterFailureException: the attachment is
			// dropped and the error goes to both the log and the inbound report, so processing of
			// the message can go on.
			LOG.error("IOException during filter: " + e.getLocalizedMessage(), e);
			report.addMessage("Attachments",
					"Filter: [" + this.getName() + "] failed to process given attachment (" + e.getClass().getSimpleName() + ") : " + e.getLocalizedMessage(), e);
		}

		return outcome;
	}

	@Override
	public String getName() {
		return "winmail.dat attachment filter";
	}

	@Override
	public String getReason() {
		return fReason;
	}

	@Override
	public String getKey() {
		return JEMH_WINMAIL_DAT_FILTER_KEY;
	}

	public String getDescription() {
		return "Filters winmail.dat (usable only by MS email clients or 3rd party processing)";
	}
}
