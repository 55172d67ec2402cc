/*
 * Declares the rendering operations that other code calls to turn Velocity templates or raw
 * content into text. The template overloads take a template directory and a name, with either a
 * parameter map or a ready Velocity Context, and some also take a base URL or an output encoding.
 * The content overloads render a fragment given as a string. The write variants send their output
 * to a Writer and can also fail with IOException.
 */
package com.rentavan.jira.emh.service;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Map;

import org.apache.velocity.context.Context;
import org.apache.velocity.exception.VelocityException;

/**
 * Renders velocity templates and content fragments, refusing content that holds blocked strings.
 */
public interface IJEMHVelocityManager {

	public String getExceptionMsg();

	public String getBody(String templateDirectory, String template, Map<String, Object> contextParameters) throws VelocityException;

	public String getBody(String templateDirectory, String template, String baseurl, Map<String, Object> contextParameters) throws VelocityException;

	public String getEncodedBody(String templateDirectory, String template, String encoding, Map<String, Object> contextParameters) throws VelocityException;

	public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Map<String, Object> contextParameters) throws VelocityException;

	/**
	 * This overload takes a Context instead of a map, for callers that have already built one.
	 */
	public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Context context) throws VelocityException;

	public String getEncodedBodyForContent(String content, String baseurl, Map<String, Object> contextParameters) throws VelocityException;

	public DateFormat getDateFormat();

	public void writeEncodedBodyForContent(Writer writer, String contentFragment, Context context) throws VelocityException, IOException;

	public void writeEncodedBody(Writer writer, String templateDirectory, String template, String encoding, Context context) throws VelocityException, IOException;

	public String[] getBlockedContent();
}
