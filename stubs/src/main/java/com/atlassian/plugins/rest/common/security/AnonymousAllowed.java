/* Host stand-in (stubs/): the plugin framework's AnonymousAllowed; only the members this plug-in calls. */
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnonymousAllowed
{
}
