package com.rentavan.jira.emh.api.extension.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.List;
import java.util.Set;

/**
 * Interface used by a JIRA addon to adapt the data received from a listener
 * queue on JEMH before the email update is attempted. If the provider is unable
 * to run due to some configuration or runtime issue, it should return
 * 'usable=false' with a valid reason indicating the usability 'state'
 * 
 * 
 */
public interface IJEMHMailHeaderPreProcTask extends IJEMHModuleProvider {

	/**
	 * Charset name for implementers. filterHeader may get a null, empty or trailing-space value
	 * and returns null to remove the header. Every header named by getHeadersHandled is removed
	 * from the output. filterHeaders changes the given list in place and throws on any failure.
	 * isFilterPostProccessedMail asks for the mail contents after the header update.
	 * filterPostProcessedMail then receives those contents as an EmailHeaderUtil holding the
	 * updated headers. init sets the usable state and pushes errors to the audit state. getOutcome
	 * and getOutcomeReason describe only the last run.
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * prepare this addon for final use. gives the filter an opportunity to indicate
	 * that it can not be used. should set the usable state appropriately, and should
	 * push errors or other information to the audit state.
	 * 
	 * @param config
	 * @param report
	 * @param configFields
	 * @throws InitFailureException
	 */
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> configFields)
	        throws InitFailureException;

	/**
	 * get a set of headers which this method 'handles'. It means that the pre proc
	 * handler will remove all of the headers from the output stream
	 * 
	 * @return
	 */
	public Set<String> getHeadersHandled();

	/**
	 * Performs a filter operation against the contents of a particular header line
	 * header line format is always
	 * 
	 * <code>fHeaderName: fHeaderValue</code>
	 * 
	 * @param headerName
	 *            name of header
	 * @param headerValue
	 *            header value, may contain trailing spaces, may be null, may be
	 *            empty string
	 * 
	 * @param config
	 *            full configuration for this handler
	 * @param configFields
	 *            list of config items for this pre-proc task
	 * 
	 * @return string repesenting filtered input header or null to remove the
	 *         header from the email file
	 * @throws PreProcTaskFailureException
	 */
	public String filterHeader(String headerName, String headerValue, IJEMHRuntimeConfig config, List<ConfigField> configFields)
	        throws PreProcTaskFailureException;

	/**
	 * This method performs a filter a series of headers, any filtering can be
	 * performed in the method and persisted in the headers list for insertion into
	 * the message. The method should throw an exception if any error occurs which
	 * would cause it to fail to work.
	 * 
	 * @param headers
	 * @param emailMessage
	 * @param port
	 * @throws PreProcTaskFailureException
	 */
	public void filterHeaders(List<PreProcHeaderBean> headers, byte[] emailMessage, int port)
	        throws PreProcTaskFailureException;

	/**
	 * return a list of the fields which can be used as config for this preproc task
	 * 
	 * @return
	 */
	public List<ConfigField> getDefaultConfig();

	/**
	 * return a list of the fields which can be used as config for this preproc task
	 * 
	 * @param runtimeId
	 * @return
	 */
	public List<ConfigField> getDefaultConfig(int runtimeId);

	/**
	 * run a self test on this proc task so that the user understands if
	 * there is a problem
	 * 
	 * @param configFields
	 */
	public boolean runSelfTest(List<ConfigField> configFields) throws PreProcTaskFailureException;

	/**
	 * should the output value from the script be used for 'self test' when in fact
	 * it has been created to filter content?
	 */
	public boolean isScriptSelfTest();

	/**
	 * Update this pre proc task so that it can process multiple headers with the
	 * same name.
	 * 
	 * @return
	 */
	public boolean isProcessedMultipleHeaders();

	/**
	 * Update this pre proc task so that it is given the email contents once the
	 * headers have been updated with the new headers.
	 * 
	 * @return
	 */
	public boolean isFilterPostProccessedMail();

	/**
	 * perform a post process filter of the mail once the headers have been updated.
	 * Create a new body for the email which can then be processed
	 * 
	 * @param headerUtil
	 *            utility with the updated headers, including any changes
	 * @param emailBody
	 *            the email body
	 * @return
	 */
	public boolean filterPostProcessedMail(EmailHeaderUtil headerUtil, String emailBody);
	
	/**
	 * get details of what the Header Filter will do
	 * @return  markup wiki text
	 */
	public String getWiki();
	
	/**
	 * Get the last outcome of the header filter.
	 * @return
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome();
	
	/**
	 * Get the last reason for the last outcome of the Header Filter
	 * @return
	 */
	public String getOutcomeReason();

}
