/* Host stand-in (stubs/): Jira's RequiresXsrfCheck; only the members this plug-in calls. */
package com.atlassian.jira.security.xsrf;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresXsrfCheck
{
}
