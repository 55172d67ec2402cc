/* Host stand-in (stubs/): Jira's JiraWebActionSupport, the base of web actions (webwork): errors, texts, the user, redirects; only the members this plug-in calls. */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import webwork.action.ServletActionContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

public class JiraWebActionSupport implements ErrorCollection
{
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String INPUT = "input";
	public static final String NONE = "none";

	/** The command of the action's URL (Action!command.jspa), set by the host. */
	protected String command;

	private final Map<String, String> errors = new LinkedHashMap<>();
	private final Collection<String> errorMessages = new ArrayList<>();

	/** Runs the action: validation first, then, when no error was found, the command's doCommand method (doExecute without a command). */
	public String execute() throws Exception
	{
		doValidation();
		if (hasAnyErrors())
		{
			return INPUT;
		}
		if (command == null || command.isEmpty())
		{
			return doExecute();
		}
		try
		{
			return (String) getClass().getMethod("do" + Character.toUpperCase(command.charAt(0)) + command.substring(1)).invoke(this);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The command of the action's URL; set by the host before it runs the action. */
	public void setCommand(String command)
	{
		this.command = command;
	}

	protected void doValidation()
	{
	}

	protected String doExecute() throws Exception
	{
		return SUCCESS;
	}

	@Override
	public void addError(String field, String message)
	{
		errors.put(field, message);
	}

	@Override
	public void addErrorMessage(String message)
	{
		errorMessages.add(message);
	}

	public void addError(String field, String message, Reason reason)
	{
		addError(field, message);
	}

	public void addErrorMessage(String message, Reason reason)
	{
		addErrorMessage(message);
	}

	@Override
	public Map<String, String> getErrors()
	{
		return errors;
	}

	@Override
	public Collection<String> getErrorMessages()
	{
		return errorMessages;
	}

	public boolean getHasErrors()
	{
		return !errors.isEmpty();
	}

	public boolean getHasErrorMessages()
	{
		return !errorMessages.isEmpty();
	}

	@Override
	public boolean hasAnyErrors()
	{
		return getHasErrors() || getHasErrorMessages();
	}

	/** Sends the browser to the url unless errors were found; returns the view to render. */
	public String getRedirect(String url)
	{
		if (hasAnyErrors())
		{
			return ERROR;
		}
		HttpServletResponse response = getHttpResponse();
		if (response != null)
		{
			try
			{
				String context = getHttpRequest() == null ? "" : getHttpRequest().getContextPath();
				response.sendRedirect(url.startsWith("/") && context != null ? context + url : url);
			}
			catch (IOException e)
			{
				addErrorMessage(e.getMessage());
				return ERROR;
			}
		}
		return NONE;
	}

	public ApplicationUser getLoggedInUser()
	{
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}

	/** The user's form token, kept in the session. */
	public String getXsrfToken()
	{
		return ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken(getHttpRequest());
	}

	public I18nHelper getI18nHelper()
	{
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
	}

	public String getText(String key)
	{
		return getI18nHelper().getText(key);
	}

	public String getText(String key, Object... parameters)
	{
		return getI18nHelper().getText(key, parameters);
	}

	/** Takes an Object so that the actions' own static htmlEncode(String) helpers overload it. */
	public String htmlEncode(Object text)
	{
		return text == null ? null : StringEscapeUtils.escapeHtml(text.toString());
	}

	public ApplicationProperties getApplicationProperties()
	{
		return ComponentAccessor.getApplicationProperties();
	}

	public ProjectManager getProjectManager()
	{
		return ComponentAccessor.getProjectManager();
	}

	public UserManager getUserManager()
	{
		return ComponentAccessor.getUserManager();
	}

	public HttpServletRequest getHttpRequest()
	{
		return ServletActionContext.getRequest();
	}

	public HttpServletResponse getHttpResponse()
	{
		return ServletActionContext.getResponse();
	}

	public boolean hasProjectPermission(ProjectPermissionKey permissionKey, Project project)
	{
		return ComponentAccessor.getPermissionManager().hasPermission(permissionKey, project, getLoggedInUser());
	}

	/** The command that shows the action's input form. */
	public String doDefault() throws Exception
	{
		return INPUT;
	}
}
