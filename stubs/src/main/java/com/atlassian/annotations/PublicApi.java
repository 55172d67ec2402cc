/* Host stand-in (stubs/): the Atlassian platform's PublicApi; only the members this plug-in calls. */
package com.atlassian.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi
{
}
