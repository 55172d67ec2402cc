/*
 * Holds the filter settings for one page of an audit-table search: page size, offset, an optional
 * record id, profile id or issue key, a date range and the project keys to search. One constructor
 * takes ready-made values. The other two read a page request bean, pick the search type from its
 * type string and copy the query into only the field that type names. Subclasses call one of these
 * constructors first, then fill their own fields from the same bean.
 */
package com.rentavan.jira.emh.rest.ui.auditing.searchdto;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.rest.requestbeans.IncomingMailPageRequestBean;
import com.rentavan.jira.emh.rest.requestbeans.NotificationSourcePageRequestBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A data bean to hold the properties of a search filter from a JIRA web page. 
 */
public class AbstractSearchDto {

	private int pagingSize;	
	private Integer id;
	private int profileId;
	private String issueKey;
	
	private Date afterDate;
	private Date beforeDate;
	private int offset;
	
	private List<String> projectKeys;

	/**
	 * Values that mean no filter keep their defaults: a blank key stays null and a profile id of 0
	 * or less stays 0. The projects list must not be null, since it is iterated to collect each
	 * project's key.
	 */
	public AbstractSearchDto(int pageSize, Integer anId, int aProfileId, String aKey, Date after, Date before, List<Project> projects, int offset) {
		pagingSize = pageSize;
		this.offset = offset;
		
		if (anId != null) {
			id = anId;
		}

		if (aKey != null && aKey.trim().length() > 0) {
			issueKey = aKey;
		}
		
		if (aProfileId > 0) {
			profileId = aProfileId;
		}
		
		afterDate = after;
		beforeDate = before;
		
		List<String> keys = new ArrayList<String>();
		for (Project project : projects) {
			keys.add(project.getKey());
		}
		projectKeys = keys;
	}
	
	public AbstractSearchDto(IncomingMailPageRequestBean pageRequestBean) throws ParseException {
		
		String query = pageRequestBean.getQuery();
		pagingSize = pageRequestBean.getPageSize();
		
		// A null query or a page size of 0 or less is rejected before anything else is read. An
		// empty query is allowed and sets no type-specific filter.
		if (query == null || pagingSize < 1) {
			throw new IllegalArgumentException("Incoming mail audit table filter error: Search Query in the search nox was null or empty!");
		}
		
		pagingSize = pageRequestBean.getPageSize();
		offset = pageRequestBean.getOffset();
		
		projectKeys = Arrays.asList(pageRequestBean.getFilteredProjects());
		
		// The type must name a SearchMethod constant once upper-cased; for example "issue_key"
		// becomes ISSUE_KEY. Any other text makes valueOf throw IllegalArgumentException.
		String type = pageRequestBean.getType().toUpperCase(Locale.ROOT);		
		IncomingMailSearchDto.SearchMethod searchMethodVal = IncomingMailSearchDto.SearchMethod.valueOf(type);
		
		// Only the field matching the search type takes the query: for type PROFILE_ID and query
		// "7", profileId is 7 while id and issueKey stay null. A non-numeric query for ID or
		// PROFILE_ID throws NumberFormatException.
		id = IncomingMailSearchDto.SearchMethod.ID.equals(searchMethodVal) && !query.isEmpty() ? Integer.valueOf(query) : null;
		profileId = IncomingMailSearchDto.SearchMethod.PROFILE_ID.equals(searchMethodVal) && !query.isEmpty() ? Integer.parseInt(query) : 0;
		issueKey = IncomingMailSearchDto.SearchMethod.ISSUE_KEY.equals(searchMethodVal) && !query.isEmpty() ? query : null;

		String before = pageRequestBean.getBefore();
		String after = pageRequestBean.getAfter();
		
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Dates are read as year-month-day at midnight in the JVM's default time zone. A blank
		// string gives no bound, and text that does not start with a date throws ParseException.
		afterDate = after != null && after.trim().length() > 0 ? sdf.parse(after) : null;
		beforeDate = before != null && before.trim().length() > 0 ? sdf.parse(before) : null;
		
		// Moves the before bound from midnight to the last millisecond of that day, so the whole
		// day is included: one millisecond before the next calendar day starts in the local time zone.
		if (beforeDate != null) {
			extendToEndOfDay(beforeDate);
		}
		
	}

	public AbstractSearchDto(NotificationSourcePageRequestBean pageRequestBean) throws ParseException {
		
		String query = pageRequestBean.getQuery();
		pagingSize = pageRequestBean.getPageSize();
		
		if (query == null || pagingSize < 1) {
			throw new IllegalArgumentException("Outbound mail audit table filter error: Search Query in the search nox was null or empty!");
		}
		
		pagingSize = pageRequestBean.getPageSize();
		offset = pageRequestBean.getOffset();
		
		projectKeys = Arrays.asList(pageRequestBean.getFilteredProjects());
		
		// Uses the same selection as the incoming-mail constructor but over OutboundSearchMethod,
		// which has no PROFILE_ID, so profileId always stays 0 here.
		String type = pageRequestBean.getType().toUpperCase(Locale.ROOT);		
		NotificationHistorySearchDto.OutboundSearchMethod searchMethodVal = NotificationHistorySearchDto.OutboundSearchMethod.valueOf(type);
		
		id = NotificationHistorySearchDto.OutboundSearchMethod.ID.equals(searchMethodVal) && !query.isEmpty() ? Integer.valueOf(query) : null;
		issueKey = NotificationHistorySearchDto.OutboundSearchMethod.ISSUE_KEY.equals(searchMethodVal) && !query.isEmpty() ? query : null;

		String before = pageRequestBean.getBefore();
		String after = pageRequestBean.getAfter();
		
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		afterDate = after != null && after.trim().length() > 0 ? sdf.parse(after) : null;
		beforeDate = before != null && before.trim().length() > 0 ? sdf.parse(before) : null;
		
		if (beforeDate != null) {
			extendToEndOfDay(beforeDate);
		}
		
	}

	/**
	 * Changes the given Date in place. Calendar adds one calendar day rather than a fixed 24
	 * hours, so a 23- or 25-hour day across a clock change still ends at its last millisecond:
	 * midnight plus one day minus 1 ms gives 23:59:59.999.
	 */
	private static void extendToEndOfDay(Date date) {
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTime(date);
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		date.setTime(nextDay.getTimeInMillis() - 1);
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getPagingSize() {
		return pagingSize;
	}

	public void setPagingSize(int pagingSize) {
		this.pagingSize = pagingSize;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getAfterDate() {
		return afterDate;
	}

	public void setAfterDate(Date afterDate) {
		this.afterDate = afterDate;
	}

	public Date getBeforeDate() {
		return beforeDate;
	}

	public void setBeforeDate(Date beforeDate) {
		this.beforeDate = beforeDate;
	}

	/**
	 * Boxes the int field, so it never returns null; 0 means no profile filter.
	 */
	public Integer getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}
	
	public String getIssueKey() {
		return issueKey;
	}

	/**
	 * Stores the key trimmed. A null argument is ignored, so it cannot clear a key that is already
	 * set.
	 */
	public void setIssueKey(String anIssueKey) {
		if (anIssueKey != null) {
			this.issueKey = anIssueKey.trim();
		}
	}
	
	public void setProjectKeys(List<String> keys) {
		this.projectKeys = keys;
	}

	public List<String> getProjectKeys() {
		return projectKeys;
	}
	
}
