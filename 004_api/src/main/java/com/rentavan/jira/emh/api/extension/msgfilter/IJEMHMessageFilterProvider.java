package com.rentavan.jira.emh.api.extension.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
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
public interface IJEMHMessageFilterProvider extends IJEMHModuleProvider {

	/**
	 * Charset name for implementers. filter receives a null issue when the message will create an
	 * issue, so implementations must handle null there. init runs before the runtime config is
	 * loaded, so config checks belong in the first filter call. A late-running filter may run
	 * after POST update calls and then only sees fake attachment names.
	 */
	public static final String UTF8 = "UTF-8";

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
	 * perform a filter operation against a complete message object
	 * 
	 * @param email
	 * @param config
	 * @param eh error collector
	 * @param issue Associated issue that the report is going to run against. This will be null if it is a create operation.
	 * @param rpt Inbound Processing report that the filter can update with run information
	 * @return the processing outcome of the filter
	 * 
	 * @throws FilterFailureException
	 */
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome filter(Message email, IJEMHRuntimeConfig config, MessageHandlerErrorCollector eh, Issue issue, IJEMHInboundReport rpt)
			throws FilterFailureException;

	/**
	 * this addon has the possibility to be called 'late'. This could be after POST
	 * update method calls and would therefore only operate on 'fake names on
	 * attachments. It would also be possible that the AO config editor disable late
	 * running filters.
	 * 
	 * @return
	 */
	public boolean isLateRunning();

}
