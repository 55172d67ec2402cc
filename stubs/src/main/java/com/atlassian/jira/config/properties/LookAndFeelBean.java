/* Host stand-in (stubs/): Jira's LookAndFeelBean; only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

public class LookAndFeelBean
{
	private static final String LOGO_URL = "jira.lf.logo.url";

	private final ApplicationProperties fApplicationProperties;

	private LookAndFeelBean(ApplicationProperties applicationProperties)
	{
		fApplicationProperties = applicationProperties;
	}

	public static LookAndFeelBean getInstance(ApplicationProperties applicationProperties)
	{
		return new LookAndFeelBean(applicationProperties);
	}

	/**
	 * The site logo, as the look and feel settings hold it (relative to the base URL), or null.
	 */
	public String getLogoUrl()
	{
		return fApplicationProperties.getString(LOGO_URL);
	}
}
