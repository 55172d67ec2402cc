/* Stand-in host (stubs/): the shared access layer (SAL)'s ApplicationProperties: the host's base URL (Jira's setting) and the version of Jira the stand-in answers for. */
package standin.jira.user;

import java.util.Date;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostSalApplicationProperties implements ApplicationProperties
{
	/** The Jira version the stand-in host answers for, its build number and date. */
	private static final String VERSION = "8.20.0";
	private static final String BUILD_NUMBER = "820000";
	private static final Date BUILD_DATE = new Date(1633046400000L);

	private final com.atlassian.jira.config.properties.ApplicationProperties fJiraProperties;

	public HostSalApplicationProperties(com.atlassian.jira.config.properties.ApplicationProperties jiraProperties)
	{
		fJiraProperties = jiraProperties;
	}

	@Override
	public String getBaseUrl()
	{
		return fJiraProperties.getString(APKeys.JIRA_BASEURL);
	}

	@Override
	public String getBaseUrl(UrlMode urlMode)
	{
		return getBaseUrl();
	}

	@Override
	public String getVersion()
	{
		return VERSION;
	}

	@Override
	public String getBuildNumber()
	{
		return BUILD_NUMBER;
	}

	@Override
	public Date getBuildDate()
	{
		return new Date(BUILD_DATE.getTime());
	}
}
