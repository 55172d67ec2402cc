/* Host stand-in (stubs/): Jira's APKeys; only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

public interface APKeys
{
	String JIRA_BASEURL = "jira.baseurl";

	String JIRA_ATTACHMENT_SIZE = "webwork.multipart.maxSize";

	String WEBWORK_MULTIPART_MAX_SIZE = "webwork.multipart.maxSize";

	String JIRA_DATE_TIME_PICKER_JAVA_FORMAT = "jira.date.time.picker.java.format";

	String JIRA_LF_DATE_COMPLETE = "jira.lf.date.complete";

	String JIRA_OPTION_ALLOWATTACHMENTS = "jira.option.allowattachments";

	String JIRA_TEXT_FIELD_CHARACTER_LIMIT = "jira.text.field.character.limit";
}
