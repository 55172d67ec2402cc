package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import javax.mail.Message;

import org.apache.log4j.Logger;

/**
 * Runs the early message filters of a profile over an inbound message and records the stopping
 * filter, or a filter failure, in the audit event.
 */
public class FilterManager {
	private static final Logger LOG = Logger.getLogger(FilterManager.class);
	
	private final IJEMHRuntimeConfig fConfig;
	private final JEMHAuditEventEntity fAuditEvent;
	
	public FilterManager(IJEMHRuntimeConfig config, JEMHAuditEventEntity auditEvent){
		this.fConfig = config;
		this.fAuditEvent = auditEvent;
	}
	
	/**
	 * Holder for the filter that stopped processing. applyFilters writes its fields directly.
	 */
	class FilterResult {
		
		private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome;
		private String filterReason = null;
		private String filterName = null;
		
		public FilterResult(){
			
		}
		
		public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
			return outcome;
		}

		public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
			this.outcome = outcome;
		}

		public String getFilterReason() {
			return filterReason;
		}

		public void setFilterReason(String filterReason) {
			this.filterReason = filterReason;
		}

		public String getFilterName() {
			return filterName;
		}

		public void setFilterName(String filterName) {
			this.filterName = filterName;
		}
	}
	
	/**
     * Runs all enabled, non late-running message filters over the message
     * @param message to send through the pipeline
     * @param context the message handler context
     * @param errorCollector used to report subsequent errors back to requestor
     * @param issue the related issue
     * @param report the inbound report to add messages to
     * @return the result of the filter that stopped processing, or null if processing continues as normal
     * @throws FilterFailureException if filtering fails
     */
    public FilterResult applyFilters(Message message, 
    					MessageHandlerContext context, 
    					MessageHandlerErrorCollector errorCollector,
    					Issue issue,
    					IJEMHInboundReport report) throws FilterFailureException {
    	
    	// Stays null unless a filter stops processing, so null also comes back when the config is
    	// null or no filters are enabled.
    	FilterResult filterResult = null;
        if(fConfig != null) {
            // fetched fresh for each message
            IJEMHMessageFilterProvider[] enabledFilters = fConfig.getEnabledMessageFilters();

            if(enabledFilters != null && enabledFilters.length > 0) {
                for(int i = 0; i < enabledFilters.length; i++) {
                    IJEMHMessageFilterProvider aMessageFilter = enabledFilters[i];
                    try{
                        // Late-running filters are skipped entirely here: no init, no filter call
                        // and no result.
                        if(!aMessageFilter.isLateRunning()) {
                           	LOG.info("Running Message Filter: "+aMessageFilter.getKey()+" : "+aMessageFilter.getName());
                            // init runs again for every message, ahead of filter.
                            aMessageFilter.init();
                            IJEMHFPAuditEventEntiyDef.ProcessingOutcome procOutcome = 
                            		aMessageFilter.filter(message, fConfig, errorCollector, issue, report);
                            // Built before the outcome is known and cleared below when processing
                            // continues, so only a stopping filter's result leaves the loop.
                            filterResult = new FilterResult();
                            filterResult.filterName = aMessageFilter.getName();
                            filterResult.filterReason = aMessageFilter.getReason();
                            filterResult.outcome = procOutcome;
                            // processing continues with the next filter when the outcome is CAN_HANDLE or no outcome was given
                            // note! if the filter throws an exception, its essentially been run (albeit AN unsuccessful run)
                            if(procOutcome != null && procOutcome.equals(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE) == false){
                            	// The first stopping filter wins and later filters are not run.
                            	break; // not-ignore
                            } else {
                                filterResult = null; // ignore, processing as normal
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including one from getName or getReason, ends filtering
                        // at once.
                        LOG.error("filter failed: "+e.getLocalizedMessage());
                        report.addMessage("Exception", e.getLocalizedMessage(), e);
                        
                        // The audit event is marked as a failed, forwarded message before the
                        // early return.
                        this.fAuditEvent.setException(EMHStringUtils.getExceptionSnippet(e));
                        this.fAuditEvent.setProcessedOK(false);
                        this.fAuditEvent.setCanHandle(false);
                        this.fAuditEvent.setForwarded(true);
                        this.fAuditEvent.setFilterAction(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED.name());
                        
                        // Returning from the catch skips the audit update after the loop, so this
                        // case sets no filter name, reason or FILTERED status.
                        filterResult = new FilterResult();
                        filterResult.filterName = aMessageFilter.getName();
                        filterResult.filterReason = e.getLocalizedMessage();
                        filterResult.outcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.INTERNAL_ERROR;
                                               
                        // note: if a filter failed for whatever reason then the message
                        // is marked as forwarded and the internal error result is returned straight away
                        return filterResult;
                    }
                    
                }
            } else {
                // A null or empty filter list is logged and null is returned, so the message is
                // processed as normal.
                LOG.error("No JEMH Profile Filters Defined");
            }
            
            // Audit info fields are only written when a filter stopped processing.
            if(filterResult != null){
            	// a filter stopped processing, ONLY then update info fields
            	
            	this.fAuditEvent.setFilterName(filterResult.filterName);
            	this.fAuditEvent.setFilterReason(filterResult.filterReason);
            	this.fAuditEvent.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.FILTERED.name());
            	this.fAuditEvent.setStatusId(IJEMHFPAuditEventEntiyDef.ProcessingStatus.FILTERED.id());
            	
            	if(filterResult.outcome == null){
            		LOG.info("Filter failed, forwarding.");
            		filterResult.outcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED;
            	}
                
            	// DERIVE FILTER ACTION  
                this.fAuditEvent.setFilterAction(filterResult.outcome.name());
            }
        }

    	return filterResult;
    }
}
