package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.rest.api.user.UserCreationException;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * This service provides methods for interacting with Jira user-signup process
 * involving releasing messages waiting for a GUID.
 *
 */
public interface IJEMHUserSignupManager {

	public boolean isValidGuid(String guid);

	/**
	 * Declares IllegalArgumentException and UserCreationException, so callers must handle both,
	 * not just an empty list.
	 */
	public List<String> releaseMessages(String guid)
			throws IllegalArgumentException, UserCreationException;

	/**
	 * The GUID depends on the message, the profile id and the from-address parse order.
	 */
	public String generateGuidFor(Message message, int profileId, IJEMHDataTypes.FromAddressParseOrder order) throws MessagingException;

	public JEMHTemplateSetEntity getTemplate(int templateId);

}
