/*
 * Extends the shared audit search filter with the incoming-mail search type and with sender,
 * processing status and outcome filters. The request-bean constructor lets the superclass parse
 * paging, projects, dates and the id, profile id or issue key. It then reads the same type and
 * query again and fills whichever of its own three fields the type selects.
 */
package com.rentavan.jira.emh.rest.ui.auditing.searchdto;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.rest.requestbeans.IncomingMailPageRequestBean;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IncomingMailSearchDto extends AbstractSearchDto {

	public enum SearchMethod {
		ID, ISSUE_KEY, OUTCOME, PROFILE_ID, SENDER, STATUS
	}
	
	private SearchMethod searchMethod;
	private String sender;
	private IJEMHFPAuditEventEntiyDef.ProcessingStatus status;
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome;

	/**
	 * aProfileId must not be null, because it is unboxed into the superclass's int parameter. A
	 * blank sender is left null, while status and outcome are stored as given, null included.
	 */
	public IncomingMailSearchDto(SearchMethod searchMethod, int pageSize, Integer anId, Integer aProfileId, String aKey, String aSender, IJEMHFPAuditEventEntiyDef.ProcessingStatus aStatus, IJEMHFPAuditEventEntiyDef.ProcessingOutcome anOutcome, Date afterDate, Date beforeDate, List<Project> projects, int offset) {
		super(pageSize, anId, aProfileId, aKey, afterDate, beforeDate, projects, offset);
		
		this.searchMethod = searchMethod;
		
		status = aStatus;
		
		outcome = anOutcome;
		
		if (aSender != null && aSender.trim().length() > 0) {
			sender = aSender;
		}
		
	}
	
	public IncomingMailSearchDto(IncomingMailPageRequestBean pageRequestBean) throws ParseException {
		
		super(pageRequestBean);
		
		// The superclass constructor has already thrown on a null query, so query is non-null
		// below.
		String query = pageRequestBean.getQuery();
		
		String type = pageRequestBean.getType().toUpperCase(Locale.ROOT);
		searchMethod = SearchMethod.valueOf(type);

		sender = SearchMethod.SENDER.equals(searchMethod) && !query.isEmpty() ? query : null;
		// Status and outcome queries are upper-cased with the default locale and must match a
		// constant name of their enum, or valueOf throws IllegalArgumentException. For type STATUS
		// only status is set, and sender and outcome stay null.
		status = SearchMethod.STATUS.equals(searchMethod) && !query.isEmpty() ? IJEMHFPAuditEventEntiyDef.ProcessingStatus.valueOf(query.toUpperCase()) : null;
		outcome = SearchMethod.OUTCOME.equals(searchMethod) && !query.isEmpty() ? IJEMHFPAuditEventEntiyDef.ProcessingOutcome.valueOf(query.toUpperCase()) : null;
		
	}

	public SearchMethod getSearchMethod() {
		return searchMethod;
	}
	
	public void setSearchMethod(SearchMethod searchMethod) {
		this.searchMethod = searchMethod;
	}
	
	public IJEMHFPAuditEventEntiyDef.ProcessingStatus getStatus() {
		return status;
	}

	public void setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus status) {
		this.status = status;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
		this.outcome = outcome;
	}

}
