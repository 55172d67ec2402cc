package com.rentavan.jira.emh.api.extension.attfilter;

import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;
import com.rentavan.jira.emh.api.extension.InitFailureException;

import javax.mail.Message;

/**
 * Interface used by a JIRA addon to adapt the data received from a listener
 * queue on JEMH before the email update is attempted. If the provider is unable
 * to run due to some configuration or runtime issue, it should return
 * 'usable=false' with a valid reason indicating the usability 'state'
 * 
 * 
 */
public interface IJEMHAttachmentFilterProvider extends IJEMHModuleProvider {

	/**
	 * Charset name for implementers. init runs before the runtime config is loaded, so config
	 * checks belong in the first filter call.
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * filter returns one of these for each attachment. Per the filter contract, any outcome other
	 * than replace means the original attachment is used. Without attachment-level configuration,
	 * filter runs once per email with a dummy attachment, so every filter still sees every email.
	 */
	public enum AttachmentOutcome {
		/**
		 * Outcome where this provider instance has chosen to use the attachment
		 * unchanged
		 */
		use,
		/**
		 * Outcome where this provider instance has chosen NOT to use the attachment
		 */
		filter,
		/** Outcome where this provider instance has changed the attachment data */
		replace
	}

	/**
	 * get the reason that this filter is not usable
	 * 
	 * @return reason that this filter is not usable
	 */
	public String getReason();

	/**
	 * prepare this addon for final use. This method is called prior to any
	 * filters.This gives the filter an opportunity to indicate that it can not be
	 * used. Config from the Runtime has not been loaded when this method is called
	 * so any config based checking has to be done on the first filter run.
	 * 
	 * @throws InitFailureException
	 */
	public void init() throws InitFailureException;

	/**
	 * Performs a filter operation against an email attachment. If the filter is
	 * configured to operate at the attachment level then this method is called
	 * one time for each part in the incoming
	 * email which represents an attachment. If the filter is configured to NOT
	 * operate at the attachment level then a single dummy Attachment will be
	 * created and this method will be called once per email to ensure that all of
	 * the filters are called for all emails which are being processed.
	 * 
	 * NOTE - In order to ensure SAFETY in the handler updating the incoming data
	 * structure (att) to change the name or filesize or data will have NO EFFECT
	 * on the JIRA email update process if you wish to change the name size or data
	 * of the attachment which the original att references you must do one of the
	 * following things...
	 * 
	 * <li>update the attachment object that is passed in
	 * <li>return AttachmentOutcome.replace along with a new Attachment
	 * <li>if the returned AttachmentOutcome is not replace then the original object
	 * will be used.
	 * 
	 * @param email EMail object being processed
	 * @param config runtime config
	 * @param rpt Inbound Report Object
	 * @param att the attachement to filter
	 * @return AttachmentOutcome & Attachment(if the AttachmentOutcome is NOT
	 *         replace the original Attachment will be used)
	 * 
	 * @throws AttFilterFailureException
	 */
	public AttachmentOutcome filter(Message email, IJEMHRuntimeConfig config, IJEMHInboundReport rpt, MailUtils.Attachment att)
			throws AttFilterFailureException;
}
