package com.rentavan.jira.emh.rest.ui.model.form;

/**
 * Type message for form resutl.
 * 
 * The order (by priority).
 * 
 *
 */
public enum FormMessageType {
    INFO, SUCCESS, WARNING, ERROR
}
