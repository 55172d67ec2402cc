/* Host stand-in (stubs/): the shared access layer (SAL)'s WebSudoRequired; only the members this plug-in calls. */
package com.atlassian.sal.api.websudo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebSudoRequired
{
}
