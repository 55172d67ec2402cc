/* Host stand-in (stubs/): the Atlassian platform's XsrfProtectionExcluded; only the members this plug-in calls. */
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XsrfProtectionExcluded
{
}
