package com.rentavan.jira.emh.engine;

import com.atlassian.jira.service.util.handler.NonQuotedCommentHandler;

import javax.mail.MessagingException;

/**
 * Internal access for stripping quoted lines of text
 */
class AccessibleQuotedCommentHandler extends NonQuotedCommentHandler {
	public AccessibleQuotedCommentHandler() {}
	/**
	 * Exposes the inherited quote stripping so engine code can call it.
	 */
	public String getStrippedBody(String content) throws MessagingException {
		return stripQuotedLines(content);
	}
}
