/* Stand-in host (stubs/): Jira's Velocity services over one Velocity 1.7 engine that loads templates from the class path: the VelocityManager, the VelocityTemplatingEngine, the default parameters of mail templates (VelocityParamFactory) and Jira's own mail templates (TemplateManager: the stand-in holds none). The HTTP server renders the web actions' views with it. */
package standin.http;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.TemplateManager;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.velocity.VelocityManager;

import standin.Host;
import webwork.action.ServletActionContext;

public class HostVelocity implements VelocityManager, VelocityTemplatingEngine, VelocityParamFactory, TemplateManager
{
	private static final String ENCODING = "UTF-8";

	private final Host fHost;
	private final VelocityEngine fEngine = new VelocityEngine();

	public HostVelocity(Host host)
	{
		fHost = host;
		fEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
		fEngine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
		fEngine.setProperty(RuntimeConstants.INPUT_ENCODING, ENCODING);
		fEngine.setProperty(RuntimeConstants.OUTPUT_ENCODING, ENCODING);
		fEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
		fEngine.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "velocity");
		fEngine.init();
	}

	/** Renders the class path template (a leading / is allowed) with the parameters. */
	public void merge(String path, Map<String, Object> parameters, Writer writer)
	{
		fEngine.mergeTemplate(path, ENCODING, new VelocityContext(new HashMap<>(parameters)), writer);
	}

	// VelocityManager

	@Override
	public String getEncodedBodyForContent(String content, String baseurl, Map<String, Object> contextParameters) throws VelocityException
	{
		VelocityContext context = new VelocityContext(new HashMap<>(contextParameters));
		context.put("baseurl", baseurl);
		StringWriter writer = new StringWriter();
		fEngine.evaluate(context, writer, "content", content);
		return writer.toString();
	}

	@Override
	public DateFormat getDateFormat()
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	}

	@Override
	public void writeEncodedBodyForContent(Writer writer, String contentFragment, Context context) throws VelocityException, IOException
	{
		fEngine.evaluate(context, writer, "content", contentFragment);
	}

	@Override
	public void writeEncodedBody(Writer writer, String templateDirectory, String template, String encoding, Context context) throws VelocityException, IOException
	{
		fEngine.mergeTemplate(templateDirectory + template, encoding == null ? ENCODING : encoding, context, writer);
	}

	// VelocityTemplatingEngine

	@Override
	public RenderRequest render(TemplateSource source)
	{
		Map<String, Object> parameters = new HashMap<>();
		return new RenderRequest()
		{
			@Override
			public RenderRequest applying(Map<String, Object> more)
			{
				parameters.putAll(more);
				return this;
			}

			@Override
			public String asHtml()
			{
				StringWriter writer = new StringWriter();
				merge(((TemplateSource.File) source).getPath(), parameters, writer);
				return writer.toString();
			}
		};
	}

	// VelocityParamFactory

	/** The starting parameters over the host's defaults: baseurl, i18n, authcontext and, in a request, req. */
	@Override
	public Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext)
	{
		Map<String, Object> ret = new HashMap<>();
		ret.put("baseurl", fHost.getBaseUrl());
		ret.put("i18n", authenticationContext.getI18nHelper());
		ret.put("authcontext", authenticationContext);
		if (ServletActionContext.getRequest() != null)
		{
			ret.put("req", ServletActionContext.getRequest());
		}
		ret.putAll(startingParams);
		return ret;
	}

	// TemplateManager

	/** The stand-in host ships no mail templates of its own: the plug-in falls back to its own. */
	@Override
	public String getTemplateContent(Long templateId, String templateContentType)
	{
		return null;
	}
}
