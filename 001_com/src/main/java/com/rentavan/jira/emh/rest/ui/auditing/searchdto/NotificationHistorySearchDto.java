/*
 * Extends the shared audit search filter for the outbound notification table with the outbound
 * search type and a user filter. The superclass parses paging, projects, dates, id and issue key
 * from the request bean; this class then reads the type again to decide whether the query is a
 * user.
 */
package com.rentavan.jira.emh.rest.ui.auditing.searchdto;

import com.rentavan.jira.emh.rest.requestbeans.NotificationSourcePageRequestBean;

import java.text.ParseException;
import java.util.Locale;

/**
 * A data bean to hold the properties of a search filter from a JIRA web page. 
 */
public class NotificationHistorySearchDto extends AbstractSearchDto {

	public enum OutboundSearchMethod {
		ID, ISSUE_KEY, USER
	}
	
	private OutboundSearchMethod outboundSearchMethod;
	private String user;
	
	public NotificationHistorySearchDto(NotificationSourcePageRequestBean pageRequestBean) throws ParseException {
		
		super(pageRequestBean);
		
		String query = pageRequestBean.getQuery();
		
		String type = pageRequestBean.getType().toUpperCase(Locale.ROOT);
		outboundSearchMethod = OutboundSearchMethod.valueOf(type);
		
		// Only a USER search with a non-empty query fills user. ID and ISSUE_KEY were already set
		// by the superclass from the same query, and an unknown type has already failed there.
		user = OutboundSearchMethod.USER.equals(outboundSearchMethod) && !query.isEmpty() ? query : null;
	}



	public OutboundSearchMethod getOutboundSearchMethod() {
		return outboundSearchMethod;
	}



	public void setOutboundSearchMethod(OutboundSearchMethod searchMethod) {
		this.outboundSearchMethod = searchMethod;
	}



	public String getUser() {
		return user;
	}

	public void setUser(String userKey) {
		this.user = userKey;
	}

}
