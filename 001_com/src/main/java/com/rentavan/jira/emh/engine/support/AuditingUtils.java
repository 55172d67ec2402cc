/*
 * Copies a stored audit event entity into an AuditEventBean, property by property, and can render
 * that bean as a JSON string. The JSON path calls the bean conversion first, so a property appears
 * in the JSON only if it is copied in getAuditEventAsBean. Both methods are static and keep no
 * state between calls, and the private constructor stops the class from being instantiated.
 */
package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * The Class AuditingUtils.
 */
public class AuditingUtils {

	/**
	 * Instantiates a new auditing utils.
	 */
	private AuditingUtils(){}
	
	/**
	 * Converts the passed {@link JEMHAuditEventEntity} instance to an {@link AuditEventBean} instance. 
	 *
	 * @param entity the entity to convert.
	 * @return an {@link AuditEventBean} instance.
	 */
	public static AuditEventBean getAuditEventAsBean(JEMHAuditEventEntity entity){
		// A new bean is built on every call, so callers never share one; the entity must be
		// non-null, because a null one throws a NullPointerException at the first getter below.
		AuditEventBean eventBean = new AuditEventBean();
		//entity values are declared alphabetically to help with ease of syncing setter methods.
		eventBean.setAttachmentCount(entity.getAttachmentCount());
		eventBean.setCcAddress(entity.getCcAddress());
		eventBean.setCommentedCount(entity.getCommentedCount());
		eventBean.setCommentedIssues(entity.getCommentedIssues());
		eventBean.setCreated(entity.getCreated());
		eventBean.setCreatedBy(entity.getCreatedBy());
		eventBean.setCreatedCount(entity.getCreatedCount());
		eventBean.setCreatedIssues(entity.getCreatedIssues());
		eventBean.setEmailSource(entity.getEmailSource());
		eventBean.setEmailSourceUserKey(entity.getEmailSourceUserKey());
		eventBean.setEmailSubject(entity.getEmailSubject());
		eventBean.setException(entity.getException());
		eventBean.setFieldProcessor(entity.getFieldProcessor());
		eventBean.setFieldProcessorKey(entity.getFieldProcessorKey());
		eventBean.setFilterAction(entity.getFilterAction());
		eventBean.setFilterName(entity.getFilterName());
		eventBean.setFilterReason(entity.getFilterReason());
		eventBean.setFromAddress(entity.getFromAddress());
		eventBean.setFromDomain(entity.getFromDomain());
		eventBean.setHintogramRecipient(entity.getHintogramRecipient());
		// The entity's ID is carried over unchanged, so the bean keeps the same identifier as the
		// stored event.
		eventBean.setID(entity.getID());
		// The boolean flags are read through the entity's isX getters and written through the
		// bean's setIsX setters, so both sides must be renamed together.
		eventBean.setIsCanHandle(entity.isCanHandle());
		eventBean.setIsDoDelete(entity.isDoDelete());
		eventBean.setIsForwarded(entity.isForwarded());
		eventBean.setIsHandled(entity.isHandled());
		eventBean.setIsHintSent(entity.isHintSent());
		eventBean.setIsNotifiedSender(entity.isNotifiedSender());
		eventBean.setIsPreprocessed(entity.isPreprocessed());
		eventBean.setIsProcessedOK(entity.isProcessedOK());
		eventBean.setIsRealRun(entity.isRealRun());
		eventBean.setIsRejected(entity.isRejected());
		eventBean.setIsReprocessed(entity.isReprocessed());
		eventBean.setIsSigned(entity.isSigned());
		eventBean.setIssueKey(entity.getIssueKey());
		eventBean.setJemhVersion(entity.getJemhVersion());
		eventBean.setJiraBuildNumber(entity.getJiraBuildNumber());
		eventBean.setJiraVersion(entity.getJiraVersion());
		eventBean.setMappingRuleType(entity.getMappingRuleType());
		eventBean.setMappingRuleValue(entity.getMappingRuleValue());
		eventBean.setMessageSize(entity.getMessageSize());
		// String name of Enum
		eventBean.setProcessingOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.getOutcome(entity.getProcessOutcomeId()).name());
		eventBean.setProcessingTime(entity.getProcessingTime());
		eventBean.setProcessorDetail(entity.getProcessorDetail());
		eventBean.setProfileId(entity.getProfileId());
		eventBean.setProject(entity.getProject());
		eventBean.setRejectedCount(entity.getRejectedCount());
		eventBean.setRejectReason(entity.getRejectReason());
		eventBean.setRelatedIssueId(entity.getRelatedIssueId());
		eventBean.setReport(entity.getReport());
		eventBean.setReprocDate(entity.getReprocDate());
		eventBean.setReprocNextId(entity.getReprocNextId());
		eventBean.setReprocProfileId(entity.getReprocProfileId());
		// String name of Enum 
		eventBean.setStatus(IJEMHFPAuditEventEntiyDef.ProcessingStatus.getStatus(entity.getStatusId()).name());
		eventBean.setToAddress(entity.getToAddress());
		eventBean.setUpdated(entity.getUpdated());
		eventBean.setUpdatedBy(entity.getUpdatedBy());
		eventBean.setUpdatedCount(entity.getUpdatedCount());
		eventBean.setUpdatedIssues(entity.getUpdatedIssues());
		return eventBean;
	}
	
	/**
	 * Get the passed {@link JEMHAuditEventEntity} instance as a JSON String. 
	 *
	 * @param event the entity to convert.
	 * @return a JSON String
	 * @throws IOException
	 */
	public static String getAuditEventAsJSON(JEMHAuditEventEntity event) throws IOException{
		// The JSON always mirrors the bean conversion above, so it carries the enum names rather
		// than the numeric ids.
		AuditEventBean eventBean = getAuditEventAsBean(event);
		// With FAIL_ON_EMPTY_BEANS turned off, Jackson writes an empty object instead of throwing
		// when a value exposes no serializable properties; a fresh mapper is configured on each
		// call.
		ObjectMapper mapper = new ObjectMapper().configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
		// Any IOException raised while writing is passed to the caller rather than handled here.
		return mapper.writeValueAsString(eventBean);
	}
}
