package com.rentavan.jira.emh.api.integration.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service desk request type: its ids, its customer request type key, the issue type it creates,
 * its name and description. The values are fixed at construction.
 */
@XmlRootElement(name = "RequestType")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class RequestTypeBean {

	private int fId;
	private int fPortalId;
	private String fKey;
	private long fIconId;
	private long fIssueTypeId;
	private String fName;
	private String fDescription;

	public RequestTypeBean(int id, int portalId, String key, long iconId, long issueTypeId,
			String name, String description) {
		fId = id;
		fPortalId = portalId;
		fKey = key;
		fIconId = iconId;
		fIssueTypeId = issueTypeId;
		fName = name;
		fDescription = description;
	}

	public int getId() {
		return fId;
	}

	public int getPortalId() {
		return fPortalId;
	}

	public String getKey() {
		return fKey;
	}

	public long getIconId() {
		return fIconId;
	}

	public long getIssueTypeId() {
		return fIssueTypeId;
	}

	public String getName() {
		return fName;
	}

	public String getDescription() {
		return fDescription;
	}
}
