/* Host stand-in (stubs/): Jira's NotNull; only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NotNull
{
}
