/* Host stand-in (stubs/): Jira's SupportedMethods; only the members this plug-in calls. */
package com.atlassian.jira.security.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.ElementType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface SupportedMethods
{
	RequestMethod[] value();
}
