package com.rentavan.jira.emh.rest.requestbeans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page request of the outbound notification audit search, as posted by the auditing page: the same
 * fields as the incoming mail request, where type names a NotificationHistorySearchDto.OutboundSearchMethod.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationSourcePageRequestBean extends IncomingMailPageRequestBean {
}
