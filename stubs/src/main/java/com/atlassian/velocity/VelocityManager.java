/* Host stand-in (stubs/): the Atlassian platform's VelocityManager; only the members this plug-in calls. */
package com.atlassian.velocity;

public interface VelocityManager
{
	String getEncodedBodyForContent(String content, String baseurl, java.util.Map<String, Object> contextParameters) throws org.apache.velocity.exception.VelocityException;

	java.text.DateFormat getDateFormat();

	void writeEncodedBodyForContent(java.io.Writer writer, String contentFragment, org.apache.velocity.context.Context context) throws org.apache.velocity.exception.VelocityException, java.io.IOException;

	void writeEncodedBody(java.io.Writer writer, String templateDirectory, String template, String encoding, org.apache.velocity.context.Context context) throws org.apache.velocity.exception.VelocityException, java.io.IOException;
}
