/*
 * Stand-in host (stubs/): Jira's JiraAuthenticationContext, the user each thread acts for (the HTTP server sets it from
 * the request's sign-in, the plug-in while it handles mail), with that user's language, texts and time zone
 * (TimeZoneManager); the I18nHelper that components are given, which answers in the language of the user the calling
 * thread acts for; and JiraThreadLocalUtil, which starts and ends a thread's work with no user.
 */
package standin.jira.user;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;

public class HostAuthenticationContext implements JiraAuthenticationContext, I18nHelper, JiraThreadLocalUtil, TimeZoneManager
{
	private final ThreadLocal<ApplicationUser> fUser = new ThreadLocal<>();
	private final HostUserPreferences fPreferences;
	private final I18nHelper.BeanFactory fI18n;

	public HostAuthenticationContext(HostUserPreferences preferences, I18nHelper.BeanFactory i18n)
	{
		fPreferences = preferences;
		fI18n = i18n;
	}

	@Override
	public ApplicationUser getLoggedInUser()
	{
		return fUser.get();
	}

	@Override
	public boolean isLoggedInUser()
	{
		return fUser.get() != null;
	}

	@Override
	public void setLoggedInUser(ApplicationUser user)
	{
		if (user == null)
		{
			fUser.remove();
		}
		else
		{
			fUser.set(user);
		}
	}

	@Override
	public void clearLoggedInUser()
	{
		fUser.remove();
	}

	@Override
	public Locale getLocale()
	{
		return fPreferences.getLocaleFor(getLoggedInUser());
	}

	@Override
	public I18nHelper getI18nHelper()
	{
		return fI18n.getInstance(getLocale());
	}

	@Override
	public String getText(String key)
	{
		return getI18nHelper().getText(key);
	}

	@Override
	public String getText(String key, Object... parameters)
	{
		return getI18nHelper().getText(key, parameters);
	}

	@Override
	public TimeZone getLoggedInUserTimeZone()
	{
		return fPreferences.getTimeZoneFor(getLoggedInUser());
	}

	/** Starts a thread's work (a pooled one may have run another's) with no user. */
	@Override
	public void preCall()
	{
		fUser.remove();
	}

	/** Ends a thread's work: the user it was left acting for, if any, is logged and cleared. */
	@Override
	public void postCall(Logger log, WarningCallback warningCallback)
	{
		if (fUser.get() != null && log != null)
		{
			log.warn("The thread still acts for " + fUser.get() + " at its end; cleared");
		}
		fUser.remove();
	}
}
