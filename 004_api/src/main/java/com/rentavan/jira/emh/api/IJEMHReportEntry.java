/*
 * Declares one report entry as plain string properties: the message text, an exception's message,
 * type and stack held as text, and a supplied value alongside the valid values.
 */
package com.rentavan.jira.emh.api;

public interface IJEMHReportEntry {
	public String getMessage();

	public void setMessage(String message);

	public String getExceptionMessage();

	public void setExceptionMessage(String message);

	public String getExceptionType();

	public void setExceptionType(String type);

	public String getExceptionStack();

	public void setExceptionStack(String stack);

	public String getValueSupplied();

	public void setValueSupplied(String valueSupplied);

	public String getValidValues();

	public void setValidValues(String validValues);
}
